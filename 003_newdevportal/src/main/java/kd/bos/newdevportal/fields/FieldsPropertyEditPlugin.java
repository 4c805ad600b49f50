/*
 * Backs the property sub-forms that the field edit form embeds. New data is built from the
 * "initxml" custom parameter when one is passed, a blank column name is filled from the "number"
 * parameter, and the parent's "billstatus" is forwarded to the client as a setFormStatus action.
 * Clicking "items" opens a modal combo-items editor whose result is stored back as JSON in the
 * same field.
 */
package kd.bos.newdevportal.fields;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;

public class FieldsPropertyEditPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 下拉连接，配置下拉项
		TextEdit ctl = (TextEdit) this.getControl("items");
		if (ctl != null) {
			ctl.addClickListener(this);
		}
	}

	/**
	 * 根据传入的initxml生成数据包
	 */
	@Override
	public void createNewData(BizDataEventArgs e) {
		super.createNewData(e);
		String xml = (String) this.getView().getFormShowParameter().getCustomParam("initxml");
		// Blank XML, or XML that yields null, keeps the default new data entity.
		if (!StringUtils.isBlank(xml)) {
			DynamicObject o = XmlSerializerUtil.toDynamicObject(this.getModel().getDataEntityType(), xml);
			if (o != null) {
				e.setDataEntity(o);
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
		// Any pending setFormStatus action is removed first, so only the current bill status is
		// sent.
		clientViewProxy.removeAction("setFormStatus");
		clientViewProxy.addAction("setFormStatus",
				this.getView().getFormShowParameter().getCustomParam("billstatus"));

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctl = (Control) evt.getSource();
		if ("items".equals(ctl.getKey())) {
			showComboItemsEdit();
		}
	}

	private void showComboItemsEdit() {
		FormShowParameter fsp = new FormShowParameter();
		String value = (String) getModel().getValue("items");
		if(StringUtils.isNotBlank(value)) {
			// The stored JSON is parsed so the editor receives structured items rather than a
			// string.
			Object o = SerializationUtils.fromJsonString(value, Object.class);
			fsp.setCustomParam("value", o);
		}

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(16);
		Map<String, Object> map = new HashMap<String, Object>(16);
		map.put("Id", "33BZQFLLQ817");
		list.add(map);

		fsp.setCustomParam("itemId", "");
		fsp.setCustomParam("context", list);
		fsp.setFormId("ide_comboitemsedit");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCloseCallBack(new CloseCallBack(this, "items"));
		getView().showForm(fsp);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String fieldName = (String)this.getModel().getValue("fieldname");
		String number = (String)this.getView().getFormShowParameter().getCustomParam("number");
		// Runs after createNewData, so a column name restored from init XML is kept. The rule
		// matches the parent form's: isv "abc" with number "name" gives "fk_abc_name", and a blank
		// or reserved ISV id gives "fname".
		if(StringUtils.isBlank(fieldName) && StringUtils.isNotBlank(number)) {
			String isv = ISVService.getISVInfo().getId();
			fieldName = "f";
			if (!"kingdee".equalsIgnoreCase(isv) && StringUtils.isNotBlank(isv)) {
				fieldName += "k_";
				if(!number.startsWith(isv.toLowerCase(Locale.ENGLISH) + "_")) {
					fieldName += (isv + "_");
				}
			}
			fieldName += number;
			
			getModel().setValue("fieldname", fieldName);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		if ("items".equals(evt.getActionId())) {
			if (evt.getReturnData() != null) {
				Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
				Object value = returnData.get("value");
				// Closing the editor without data, or with a null value, leaves the items
				// unchanged; otherwise the value is serialized back to JSON for storage.
				if (value != null) {
					getModel().setValue("items", SerializationUtils.toJsonString(value));
				}
			}
		}
	}

}
