/*
 * Confirmation dialog for a delete in the entity designer. "Still delete" passes the key, id and
 * originating item from the opener's custom parameters back to the parent and then closes. "Not
 * delete" and the close button close the dialog without returning data. When the "isEntity"
 * parameter is false, the main hint changes to a message saying the field is referenced by a
 * layout.
 */
package kd.bos.newdevportal.entity.designer;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class EntityDesignerDeleteConfirmPlugin extends AbstractFormPlugin implements ClickListener {

	private static final String KEY_BTN_STILL_DELETE = "btn_still_delete";
	private static final String KEY_BTN_NOT_DELETE = "btn_not_delete";
	private static final String KEY_BTN_CLOSE = "btn_close";
	private static final String KEY_LABELAP_MAINHINT = "labelap_mainhint";
	/**
	 * These names serve both as the custom parameter keys read from the show parameter and as the
	 * keys of the map returned to the parent.
	 */
	protected static final String DELETE_CONFIRM_KEY = "key";
	protected static final String DELETE_CONFIRM_ID = "id";
	protected static final String DELETE_CONFIRM_IS_ENTITY = "isEntity";
	protected static final String FROM_ITEM = "fromitem";

	@Override
	public void initialize() {
		this.addClickListeners(new String[] { KEY_BTN_STILL_DELETE, KEY_BTN_NOT_DELETE, KEY_BTN_CLOSE });
	}

	@Override
	public void afterCreateNewData(EventObject evt) {
		Label labelap_mainhint = this.getControl(KEY_LABELAP_MAINHINT);
		Boolean isEntity = (Boolean) this.getView().getFormShowParameter().getCustomParam(DELETE_CONFIRM_IS_ENTITY);
		if (!isEntity) {
			labelap_mainhint
					.setText(ResManager.loadKDString("字段已经被布局引用，不允许删除，如需删除请在引用布局中解除关联后再删除。",
							"EntityDesignerDeleteConfirmPlugin_0", "bos-devportal-new-plugin"));
		}
	}

	@Override
	public void click(final EventObject evt) {
		final Button btn = (Button) evt.getSource();
		// Lowercasing with Locale.ENGLISH keeps the match independent of the default locale; the
		// case labels equal the lowercase button keys.
		switch (btn.getKey().toLowerCase(Locale.ENGLISH)) {
		case "btn_still_delete": {
			this.doOk();
			break;
		}
		case "btn_not_delete":
		case "btn_close": {
			this.getView().close();
			break;
		}
		}
	}

	private void doOk() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> data = new HashMap<>();
		data.put(DELETE_CONFIRM_KEY, formShowParameter.getCustomParam(DELETE_CONFIRM_KEY));
		data.put(DELETE_CONFIRM_ID, formShowParameter.getCustomParam(DELETE_CONFIRM_ID));
		data.put(FROM_ITEM, formShowParameter.getCustomParam(FROM_ITEM));
		// The data is returned before the view closes, so the parent receives it together with the
		// close.
		this.getView().returnDataToParent(data);
		this.getView().close();
	}

}
