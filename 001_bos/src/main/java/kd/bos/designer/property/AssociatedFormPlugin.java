/*
 * Lets the user pick a form from an F7 list and, for that form, a mobile variant type, then hands
 * the choice back to the opening view. A saved choice arrives as the custom parameter "value" and
 * is restored in afterCreateNewData. Any change to the form field runs setModelType again: it
 * reads the form's model type from bos_formmeta, fills the type combo through setComboEdit and
 * uses the combo's first item as the default. The F7 list is replaced by a form tree list limited
 * to MODEL_TYPES. Pressing btnok packs the form id, number, type and alias with the caller's
 * itemId, metaType and propertyName, then closes the dialog.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

@SuppressWarnings("unused")
public class AssociatedFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String ITEM_ID = "itemId";
    private static final String META_TYPE = "metaType";
    private static final String PROPERTY_NAME = "propertyName";
    private static final String CONTEXT = "context";
    private static final String FORM = "formid";
    private static final String BOS_FORMMETA = "bos_formmeta";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String BTN_OK = "btnok";
    private static final String MOBILE_BILL = "mobilebill";
    private static final String MOBILE_LIST = "mobilelist";
    private static final String MOBILE_BASE = "mobilebase";
    private static final String TYPE = "type";
    /**
     * Model types offered in the F7 list. Each one has a case in setComboEdit, so a form picked
     * through the list always gets at least one type choice.
     */
    private static final Object[] MODEL_TYPES = {"BillFormModel", "BaseFormModel", "MobileFormModel",
            "MobileBillFormModel"};

    @Override
    public void registerListener(EventObject e){
        // Both hooks are required. Without the F7 listener, the form field opens its usual list
        // without the model-type filter. Without the click listener, btnok never reaches click.
        super.registerListener(e);
        BasedataEdit basedataEdit = this.getControl(FORM);
        basedataEdit.addBeforeF7SelectListener(this);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e){
        @SuppressWarnings("unchecked")
        Map<String,Object> value = (Map<String,Object>)this.getView().getFormShowParameter().getCustomParam("value");
        if(value != null){
            Object pkId = value.get("formId");
            if(StringUtils.isNotBlank(pkId)){
                this.getModel().setValue(FORM, pkId);

            }
            String modelType = (String)value.get("type");
            // Passes the saved type on so it is kept. A blank type falls back to the first combo
            // item, and a null formId hides the type field.
            setModelType(pkId,modelType);
        }else{
            // With no saved value there is no form yet, so the type combo stays hidden until one
            // is picked.
            this.getView().setVisible(false,TYPE);
        }
    }

    @Override
    public void afterBindData(EventObject e){

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        if(FORM.equalsIgnoreCase(e.getProperty().getName())) {
            DynamicObject value = (DynamicObject) this.getModel().getValue(FORM);
            if(value == null){
                // The old type value stays in the model, but click only reads it when a form is
                // set.
                this.getView().setVisible(Boolean.FALSE,TYPE);
                return;
            }
            // A null value makes setModelType choose the first combo item, so switching forms
            // resets the type to that form's default.
            setModelType(value.getPkValue(),null);

        }
    }

    @Override
    public void click(EventObject evt){
        String key = ((Control) evt.getSource()).getKey();
        if(BTN_OK.contentEquals(key))
        {
            DynamicObject form = (DynamicObject)this.getModel().getValue(FORM);
            Map<String,Object> returnData = new HashMap<>(9);
            if(form != null){
                String number = form.getString("number");
                String name = form.getString("name");
                Map<String,Object> value = new HashMap<>(6);
                value.put("formId",form.getPkValue());
                Object modelType = this.getModel().getValue(TYPE);
                if(modelType != null){
                    value.put("type", modelType.toString());
                    // Only mobilebill and mobilebase add the suffix. For example, number "demo"
                    // with type mobilebill becomes formNumber "demo_mob", while mobilelist keeps
                    // "demo".
                    if(MOBILE_BILL.equals(modelType) || MOBILE_BASE.equals(modelType)){
                        number += "_mob";
                    }
                }
                value.put("formNumber",number);
                returnData.put("value",value);
                // The alias is taken after the suffix is added, so a form with a blank name gets
                // the suffixed number as its alias.
                returnData.put("alias",StringUtils.isNotBlank(name)? name : number);
            }
            // These three keys are sent even when no form is chosen, so pressing OK on an empty
            // field returns a map without value or alias.
            returnData.put("itemId",this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
            returnData.put("metaType",this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
            returnData.put("propertyName",this.getView().getFormShowParameter().getCustomParams().get(PROPERTY_NAME));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
    /**
     * Shows or hides the type combo and sets its value from the form's model type. A null id, a
     * missing bos_formmeta record or a blank model type all hide the combo; only the blank case
     * also clears the value. A blank value argument is replaced by the first item setComboEdit
     * offers.
     */
    private void setModelType(Object formId,String value){
        if(formId == null){
            this.getView().setVisible(Boolean.FALSE,TYPE);
            return;
        }
        DynamicObject form = BusinessDataServiceHelper.loadSingleFromCache(formId, BOS_FORMMETA, "modeltype");
        if(form == null){
            this.getView().setVisible(Boolean.FALSE,TYPE);
            return;
        }
        String modelType = form.getString("modeltype");
        if(StringUtils.isBlank(modelType)){
            this.getModel().setValue(TYPE,null);
            this.getView().setVisible(Boolean.FALSE,TYPE);
            return;
        }
        // MobileFormModel has one choice, so the combo is hidden but still filled and set to
        // mobileform below.
        if("MobileFormModel".equals(modelType)){
            this.getView().setVisible(Boolean.FALSE,TYPE);
        }else{
            this.getView().setVisible(Boolean.TRUE,TYPE);
        }
        String defaultValue = setComboEdit(modelType);
        if(StringUtils.isBlank(value)){
            //默认值
            value = defaultValue;
        }
        this.getModel().setValue(TYPE,value);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        /* 选择列表界面 */
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // Swaps in the form tree list and adds a modeltype "in" filter, so only forms whose model
        // types setComboEdit handles can be picked.
        formShowParameter.setFormId("bos_devp_formtreelistf7");
        formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("modeltype","in",MODEL_TYPES));
    }

    /**
     * Replaces the type combo's items according to the model type and returns the first item's
     * value as the default. BillFormModel gives mobilebill then mobilelist, so its default is
     * mobilebill. BaseFormModel gives mobilebase then mobilelist. MobileFormModel gives only
     * mobileform. MobileBillFormModel gives mobileform then mobilelist.
     */
    private String setComboEdit(String formType) {
        ComboEdit modelType = this.getView().getControl(TYPE);
        List<ComboItem> modelTypeItem = new ArrayList<>(2);
        switch(formType){
            case "BillFormModel":
                modelTypeItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("移动表单", "AssociatedFormPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0])), MOBILE_BILL));
                modelTypeItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("移动列表", "AssociatedFormPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0])), MOBILE_LIST));
                modelType.setComboItems(modelTypeItem);
                break;
            case "BaseFormModel":
                modelTypeItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("移动表单", "AssociatedFormPlugin_2", BOS_DESIGNER_PLUGIN, new Object[0])), MOBILE_BASE));
                modelTypeItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("移动列表", "AssociatedFormPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0])), MOBILE_LIST));
                modelType.setComboItems(modelTypeItem);
                break;
            case "MobileFormModel":
                modelTypeItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("移动表单", "AssociatedFormPlugin_3", BOS_DESIGNER_PLUGIN, new Object[0])), "mobileform"));
                modelType.setComboItems(modelTypeItem);
                break;
            case "MobileBillFormModel":
                modelTypeItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("移动表单", "AssociatedFormPlugin_3", BOS_DESIGNER_PLUGIN, new Object[0])), "mobileform"));
                modelTypeItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("移动列表", "AssociatedFormPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0])), MOBILE_LIST));
                modelType.setComboItems(modelTypeItem);
                break;
            // Any other model type leaves the existing combo items untouched and returns null.
            // setModelType then stores the passed value, or null if it was blank.
            default :
                break;
        }
        if(!CollectionUtils.isEmpty(modelTypeItem)){
            return modelTypeItem.get(0).getValue();
        }
        return null;
    }

}
