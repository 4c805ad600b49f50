/*
 * Dialog plugin for choosing the layout to simulate a form with. On creation it shows the passed
 * form name and fills the layout combo from the passed model type, picking the first option as the
 * default. Changes to the combo are mirrored into the page cache under the combo key. OK returns
 * the passed formId with the cached layout to the parent before closing. The page cache is the
 * state shared between setup, property changes and confirm.
 */
package kd.bos.devportal.bizobjext;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SimulationConfirmPlugin extends AbstractFormPlugin implements ClickListener, IConfirmCallBack {

	private static final Log log = LogFactory.getLog(SimulationConfirmPlugin.class);

	private static final String KEY_SUCCESS = "success";
	private static final String KEY_LAYOUTTYPE = "layouttypecombo";

	private final static String PROJECTNAME= "bos-devportal-plugin";

	@Override
	public void registerListener(EventObject e) {
		addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// formName and modeltype come from the custom parameters set by the opener, and the name
		// is only displayed.
		String formName = (String) this.getView().getFormShowParameter().getCustomParam("formName");
		Label msg = this.getControl("bizobjname");
		msg.setText(formName);
        String modeltype = (String) this.getView().getFormShowParameter().getCustomParam("modeltype");
        //初始化下拉框
		setComboEdit(modeltype);
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		// Keys are lower-cased, so only btnok, in any letter case, reaches confirm.
		switch (key.toLowerCase()){
			case "btnok":
				confirm();
				break;
		}
	}

	private void confirm() {
		String formId = (String) this.getView().getFormShowParameter().getCustomParam("formId");
		Map<String, Object> map = new HashMap<>();
		map.put("btnok", "ok");
		map.put(KEY_SUCCESS, "success");
		map.put("formId",formId);
		// The layout is read from the page cache, not the model, so it relies on setComboEdit or
		// propertyChanged having stored a value first.
		String  layouttype= getPageCache().get(KEY_LAYOUTTYPE);
		map.put(KEY_LAYOUTTYPE,layouttype);
		getView().returnDataToParent(map);
		getView().close();
	}

	/**
	 * 事件监听
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only changes to the layout combo are recorded, and other properties are ignored.
		if (KEY_LAYOUTTYPE.equalsIgnoreCase(e.getProperty().getName()))
		{
			String layouttype = (String) getModel().getValue(KEY_LAYOUTTYPE);
			getPageCache().put(KEY_LAYOUTTYPE, layouttype);
		}
	}

	/**
	 * Desktop model types and PCLayout get four options (form, ListMeta, MobMeta, MobListMeta),
	 * the two mobile types get MobMeta and MobListMeta, and any other type gets an empty combo,
	 * returns null and caches nothing.
	 */
	private String setComboEdit(String modelType) {
		ComboEdit modeltypeCombo = (ComboEdit) this.getView().getControl(KEY_LAYOUTTYPE);
		String appId = this.getView().getFormShowParameter().getAppId();
		List<ComboItem> modleItem = new ArrayList<>();
		modeltypeCombo.setComboItems(modleItem);
		if (("BillFormModel".equals(modelType)) || ("BaseFormModel".equals(modelType)) || ("LayOutModel".equals(modelType)))
        {
            modleItem.add( new ComboItem(new LocaleString(ResManager.loadKDString("表单", "BosExtSimulationTest_0",PROJECTNAME ,  new Object[0])), "form"));
			modleItem.add( new ComboItem(new LocaleString(ResManager.loadKDString("列表", "BosExtSimulationTest_1", PROJECTNAME , new Object[0])), "ListMeta"));
			modleItem.add( new ComboItem(new LocaleString(ResManager.loadKDString("移动表单", "BosExtSimulationTest_2", PROJECTNAME , new Object[0])), "MobMeta"));
			modleItem.add( new ComboItem(new LocaleString(ResManager.loadKDString("移动列表", "BosExtSimulationTest_3", PROJECTNAME , new Object[0])), "MobListMeta"));

        }else  if("PCLayout".equals(modelType))
		{
			modleItem.add( new ComboItem(new LocaleString(ResManager.loadKDString("表单", "BosExtSimulationTest_0", PROJECTNAME  , new Object[0])), "form"));
			modleItem.add( new ComboItem(new LocaleString(ResManager.loadKDString("列表", "BosExtSimulationTest_1", PROJECTNAME , new Object[0])), "ListMeta"));
			modleItem.add( new ComboItem(new LocaleString(ResManager.loadKDString("移动表单", "BosExtSimulationTest_2", PROJECTNAME , new Object[0])), "MobMeta"));
			modleItem.add( new ComboItem(new LocaleString(ResManager.loadKDString("移动列表", "BosExtSimulationTest_3", PROJECTNAME , new Object[0])), "MobListMeta"));
        }
        else if(("MobileBillFormModel".equals(modelType))||("MobileFormModel".equals(modelType)))
		{

			modleItem.add( new ComboItem(new LocaleString(ResManager.loadKDString("移动表单", "BosExtSimulationTest_2", PROJECTNAME  , new Object[0])), "MobMeta"));
			modleItem.add( new ComboItem(new LocaleString(ResManager.loadKDString("移动列表", "BosExtSimulationTest_3", PROJECTNAME  , new Object[0])), "MobListMeta"));
		}
        modeltypeCombo.setComboItems(modleItem);
		// The first item becomes the default, and the cache is also written directly so confirm
		// has a value even if the user never touches the combo; for example, MobileFormModel
		// yields MobMeta in both model and cache, and BillFormModel yields form.
		if (modleItem!= null && modleItem.size() > 0)
        {
            String defaultValue = modleItem.get(0).getValue();
            getModel().setValue(KEY_LAYOUTTYPE,defaultValue);
			if (("MobileBillFormModel".equals(modelType))||("MobileFormModel".equals(modelType)))
			{
				getPageCache().put(KEY_LAYOUTTYPE, "MobMeta");
			}
            else
			{
				getPageCache().put(KEY_LAYOUTTYPE, "form");
			}
            // The chosen default is returned, though afterCreateNewData does not use it.
            return defaultValue;
        }
        return null;
	}
}
