/*
 * Dialog plugin whose OK button sends a fixed result map back to the opening view and then closes
 * the dialog.
 */
package kd.bos.devportal.bizobjext;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IConfirmCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ConfirmPlugin extends AbstractFormPlugin implements ClickListener, IConfirmCallBack {

    private static final Log log = LogFactory.getLog(ConfirmPlugin.class);
    private static final String BIZAPPID = "bizappid";
    private static final String ISDELSVNMETADATA = "isdelsvnmetadata";
    private static final String ISDELGITMETADATA = "isdelgitmetadata";

	private static final String KEY_MESSAGE = "message";
	private static final String KEY_SUCCESS = "success";

	@Override
	public void registerListener(EventObject e) {
		// Only btnok is registered here, and it is the sole key that click() handles.
		addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		// The key is lower-cased before matching, so a control key that differs only in letter
		// case still triggers confirm, while any other key does nothing.
		switch (key.toLowerCase()){
			case "btnok":
				confirm();
				break;
		}
	}

	private void confirm() {
		// The parent receives btnok="ok" and success="success", and the data is handed back before
		// the view closes.
		Map<String, Object> map = new HashMap<>();
		map.put("btnok", "ok");
		map.put(KEY_SUCCESS, "success");
		getView().returnDataToParent(map);
		getView().close();
	}
}
