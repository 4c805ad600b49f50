/*
 * Edits one operation business rule in a dialog. afterCreateNewData rebuilds the rule from the
 * JSON "service" parameter, fills the form fields and embeds the rule type's own settings form in
 * the frulepanel container. The type and precondition pickers open modally and report back through
 * closedCallBack, which tells them apart by the type of the returned object. The page cache holds
 * the embedded settings page id, so that page can be closed when the type changes and asked for
 * its parameter on OK. returnData validates the input, rejects a key used by another rule in the
 * parent list and returns an OpBizRuleElement.
 */
package kd.bos.designer.property.opbizrule;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.bizrule.OpBizRuleType;
import kd.bos.entity.operate.bizrule.OpBizRuleTypeLoader;
import kd.bos.entity.operate.bizrule.OpBizRuleTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.entity.operation.IOpBizRuleParameterEdit;
import kd.bos.metadata.entity.operation.OpBizRuleElement;

public class OpBizRuleEditPlugin
  extends AbstractFormPlugin
{
  private static final String SERVICE_TYPE = "fruletype";
  
  private static final String SERVICE_TYPENAME = "fruletypename";
  
  private static final String SERVICE_KEY = "frulekey";
  
  private static final String SERVICE_NAME = "frulename";
  
  private static final String SERVICE_PRECON = "fprecondition";
  
  private static final String SERVICE_PRECON_DESC = "fpreconditiondesc";
  
  private static final String SERVICE_DESC = "fdesc";
  
  private static final String BTN_OK = "btnok";
  
  private static final String OPEN_FORM_ZONE = "frulepanel";
  
  private static final String LIST_FORMID = "ide_opbizruleselectlist";
  
  private static final String SET_PAGE_ID = "ServiceType_PageId";
  
  private static final String CLEAR_PRECONDITION = "btnclearprecond";
  
  private static final String SERVICE = "service";
  
  private static final String META_CONTEXT = "MetaContext";
  
  private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
  
  /**
   * Rule types indexed by id, loaded on first use by getOpBizRuleTypes and kept for the life of
   * this plugin instance.
   */
  private Map<String, OpBizRuleType> opBizRuleTypes = null;
  
  private Map<String, OpBizRuleType> getOpBizRuleTypes()
  {
    if (this.opBizRuleTypes == null)
    {
      this.opBizRuleTypes = new HashMap(16);
      OpBizRuleTypes types = OpBizRuleTypeLoader.load();
      for (OpBizRuleType type : types.getRuleTypes()) {
        this.opBizRuleTypes.put(type.getId(), type);
      }
    }
    return this.opBizRuleTypes;
  }
  
  /**
   * Rebuilds the rule being edited from the JSON in the "service" custom parameter; null, meaning
   * a new rule, is returned when the parameter is absent or parses to null. Name and precondition
   * description are wrapped as LocaleString from plain strings.
   */
  private OpBizRuleElement getOriOpBizRule()
  {
    Object serviceObj = getView().getFormShowParameter().getCustomParam("service");
    if (serviceObj == null) {
      return null;
    }
    Map<String, Object> ruleValues = (Map)SerializationUtils.fromJsonString(serviceObj.toString(), Map.class);
    if (ruleValues == null) {
      return null;
    }
    OpBizRuleElement opBizRule = new OpBizRuleElement();
    opBizRule.setId((String)ruleValues.get("Id"));
    opBizRule.setRuleType((String)ruleValues.get("RuleType"));
    opBizRule.setKey((String)ruleValues.get("Key"));
    opBizRule.setName(new LocaleString((String)ruleValues.get("Name")));
    opBizRule.setPrecondition((String)ruleValues.get("Precondition"));
    opBizRule.setPreconditionDesc(new LocaleString((String)ruleValues.get("PreconditionDesc")));
    opBizRule.setParameter((String)ruleValues.get("Parameter"));
    return opBizRule;
  }
  
  public void registerListener(EventObject e)
  {
    // Only these four controls route their clicks to click.
    addClickListeners(new String[] { "fruletypename", "fpreconditiondesc", "btnok", "btnclearprecond" });
  }
  
  public void afterCreateNewData(EventObject evt)
  {
    OpBizRuleElement opBizRule = getOriOpBizRule();
    if (opBizRule == null) {
      return;
    }
    // The rule type can be chosen only for a rule that has none yet; an existing rule keeps its
    // type.
    getView().setEnable(Boolean.valueOf(StringUtils.isBlank(opBizRule.getRuleType())), new String[] { "fruletypename" });
    IDataModel model = getModel();
    String ruleTypeId = opBizRule.getRuleType();
    OpBizRuleType ruleType = null;
    if (StringUtils.isNotBlank(ruleTypeId)) {
      ruleType = (OpBizRuleType)getOpBizRuleTypes().get(ruleTypeId);
    }
    model.setValue("fruletype", ruleTypeId);
    // When the type id is not among the loaded types, the id itself is shown as both name and
    // description.
    model.setValue("fruletypename", (ruleType == null) || (ruleType.getName() == null) ? ruleTypeId : ruleType.getName().toString());
    model.setValue("fdesc", (ruleType == null) || (ruleType.getDesc() == null) ? ruleTypeId : ruleType.getDesc().toString());
    

    model.setValue("frulekey", opBizRule.getKey());
    model.setValue("frulename", opBizRule.getName() == null ? "" : opBizRule.getName().toString());
    Object preCondition = opBizRule.getPrecondition();
    if (StringUtils.isBlank(preCondition))
    {
      model.setValue("fprecondition", "");
      model.setValue("fpreconditiondesc", "");
    }
    else
    {
      // The stored precondition is JSON; only its RuleDescription is displayed, while the raw JSON
      // stays in fprecondition for the designer and for returnData.
      Map<String, Object> preCondMap = (Map)SerializationUtils.fromJsonString((String)preCondition, Map.class);
      
      model.setValue("fprecondition", preCondition);
      model.setValue("fpreconditiondesc", preCondMap.get("RuleDescription"));
    }
    // Only a recognised type gets its settings form, seeded with the rule's saved parameter.
    if (ruleType != null) {
      showServiceOption(ruleType.getSettingFormId(), opBizRule.getParameter());
    }
  }
  
  public void afterBindData(EventObject e) {}
  
  public void click(EventObject evt) {
    Control ctl = (Control)evt.getSource();
    switch (ctl.getKey()) {
      // Opens the type picker modally with the current type id; the choice returns through
      // closedCallBack as an OpBizRuleType.
      case "fruletypename": 
        FormShowParameter param = new FormShowParameter();
        
        param.setFormId("ide_opbizruleselectlist");
        param.getOpenStyle().setShowType(ShowType.Modal);
        
        param.setCloseCallBack(new CloseCallBack(this, "selectOpService"));
        param.setCustomParam("RuleTypeId", getModel().getValue("fruletype"));
        
        getView().showForm(param);
        break;
      case "fpreconditiondesc": 
        FormShowParameter showPreConditionPara = new FormShowParameter();
        
        showPreConditionPara.getOpenStyle().setShowType(ShowType.Modal);
        showPreConditionPara.setFormId("ide_preconditiondesign");
        
        List<List<Map<String, Object>>> context = (List)getView().getFormShowParameter().getCustomParams().get("MetaContext");
        
        showPreConditionPara.setCustomParam("context", context);
        Object preCondition = getModel().getValue("FPreCondition");
        // The designer receives the current precondition parsed back into a map, or an empty map
        // when there is none.
        showPreConditionPara.setCustomParam("value", StringUtils.isNotBlank(preCondition) ? SerializationUtils.fromJsonString((String)preCondition, Map.class) : new HashMap());
        
        showPreConditionPara.setCustomParam("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
        
        showPreConditionPara.setCloseCallBack(new CloseCallBack(this, "setPreCondition"));
        
        getView().showForm(showPreConditionPara);
        break;
      case "btnok": 
        returnData();
        break;
      case "btnclearprecond": 
        getModel().setValue("fprecondition", "");
        getModel().setValue("fpreconditiondesc", "");
    }
  }
  
  /**
   * Callbacks are not told apart by action id: an OpBizRuleType result is a type choice, and any
   * other result is treated as a precondition map from the designer.
   */
  public void closedCallBack(ClosedCallBackEvent e)
  {
    if (e.getReturnData() == null) {
      return;
    }
    Object data = e.getReturnData();
    IDataModel model = getModel();
    if ((data instanceof OpBizRuleType)) {
      OpBizRuleType type = (OpBizRuleType)data;
      
      model.setValue("fruletype", type.getId());
      model.setValue("fruletypename", type.getName());
      
      // Choosing a type resets key and name to the type's id and name, and the settings form is
      // reopened without a parameter, so earlier settings are discarded.
      model.setValue("frulekey", type.getId());
      model.setValue("frulename", type.getName());
      model.setValue("fdesc", type.getDesc() == null ? type.getId() : type.getDesc().getLocaleValue());
      
      showServiceOption(type.getSettingFormId(), null);
    } else {
      Map<String, Object> rule = (Map)data;
      
      // The map is stored back as JSON, the same form afterCreateNewData and the precondition
      // click parse.
      model.setValue("fprecondition", SerializationUtils.toJsonString(data));
      model.setValue("fpreconditiondesc", rule.get("RuleDescription"));
    }
  }
  
  /**
   * Closes the previously embedded settings page, if the cache holds one, before showing the next,
   * so at most one settings page is tracked; a blank formId only closes the old page.
   */
  private void showServiceOption(String formId, Object parameter)
  {
    String pageId = (String)getPageCache().get("ServiceType_PageId");
    if (pageId != null)
    {
      Map<String, Object> arg = new HashMap();
      arg.put("pageId", pageId);
      ((IClientViewProxy)getView().getService(IClientViewProxy.class)).addAction("closeWindow", arg);
      
      getPageCache().remove("ServiceType_PageId");
    }
    if (StringUtils.isNotBlank(formId))
    {
      List<Map<String, Object>> formContext = (List)getView().getFormShowParameter().getCustomParams().get("MetaContext");
      
      FormShowParameter paraSettings = new FormShowParameter();
      paraSettings.getOpenStyle().setShowType(ShowType.InContainer);
      paraSettings.getOpenStyle().setTargetKey("frulepanel");
      
      paraSettings.setFormId(formId);
      paraSettings.setCustomParam("MetaContext", formContext);
      paraSettings.setCustomParam("Parameter", parameter);
      paraSettings.setCustomParam("service", getView().getFormShowParameter().getCustomParam("service"));
      
      getView().showForm(paraSettings);
      // The page id is cached after showForm because returnData reads it to reach the settings
      // plugins.
      getPageCache().put("ServiceType_PageId", paraSettings.getPageId());
    }
  }
  
  private void returnData()
  {
    if (getModel().getValue("fruletype") == null)
    {
      getView().showTipNotification(ResManager.loadKDString("请选择服务类型。", "OpBizRuleEditPlugin_0", "bos-designer-plugin", new Object[0]));
      
      return;
    }
    if (getModel().getValue("frulename") == null)
    {
      getView().showTipNotification(ResManager.loadKDString("服务标识不能空白。", "OpBizRuleEditPlugin_1", "bos-designer-plugin", new Object[0]));
      
      return;
    }
    OpBizRuleElement opBizRule = getOriOpBizRule();
    if (opBizRule == null) {
      opBizRule = new OpBizRuleElement();
    }
    // A new rule gets a fresh id; an edited rule keeps the id from the service parameter, which
    // the duplicate check below relies on.
    if (StringUtils.isBlank(opBizRule.getId())) {
      opBizRule.setId(Uuid16.create().toString());
    }
    opBizRule.setRuleType((String)getModel().getValue("fruletype"));
    opBizRule.setKey((String)getModel().getValue("frulekey"));
    opBizRule.setName(new LocaleString((String)getModel().getValue("frulename")));
    
    IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
    // A parent row with the same key, ignoring case, conflicts only if its service JSON names a
    // different Id. Editing rule X with key k1 passes a row K1 whose Id is X but stops on a row k1
    // whose Id is Y. Rows with a blank service are skipped.
    if ((parentView != null) && (StringUtils.equalsIgnoreCase(parentView.getEntityId(), "ide_opbizrulelist")))
    {
      DynamicObjectCollection ruleRows = parentView.getModel().getEntryEntity("entryentity");
      for (DynamicObject ruleRow : ruleRows)
      {
        String key = ruleRow.getString("fkey");
        if (StringUtils.equalsIgnoreCase(key, opBizRule.getKey()))
        {
          String service = ruleRow.getString("fservice");
          if (StringUtils.isNotBlank(service))
          {
            Map<String, Object> ruleValues = (Map)SerializationUtils.fromJsonString(service, Map.class);
            if (!StringUtils.equalsIgnoreCase(opBizRule.getId(), (String)ruleValues.get("Id")))
            {
              getView().showTipNotification(ResManager.loadKDString("服务标识不允许重复。", "OpBizRuleEditPlugin_2", "bos-designer-plugin", new Object[0]));
              
              return;
            }
          }
        }
      }
    }
    opBizRule.setPrecondition((String)getModel().getValue("fprecondition"));
    opBizRule.setPreconditionDesc(new LocaleString((String)getModel().getValue("fpreconditiondesc")));
    String pageId = (String)getPageCache().get("ServiceType_PageId");
    String parameter = null;
    // The parameter comes from the embedded settings page's plugin that implements
    // IOpBizRuleParameterEdit; if several do, the last one's value is used, and with no settings
    // page it stays null.
    if (pageId != null)
    {
      IFormView settingsFormView = getView().getView(pageId);
      
      FormViewPluginProxy pluginProxy = (FormViewPluginProxy)settingsFormView.getService(FormViewPluginProxy.class);
      for (IFormPlugin plugin : pluginProxy.getPlugIns()) {
        if ((plugin instanceof IOpBizRuleParameterEdit))
        {
          IOpBizRuleParameterEdit edit = (IOpBizRuleParameterEdit)plugin;
          // A failed check sends the settings view's pending actions to the client and aborts,
          // leaving this dialog open.
          if (!edit.checkParameter())
          {
            getView().sendFormAction(settingsFormView);
            return;
          }
          parameter = edit.getParameter();
        }
      }
    }
    opBizRule.setParameter(parameter);
    // The rule object is returned to the parent before the dialog closes.
    getView().returnDataToParent(opBizRule);
    getView().close();
  }
}
