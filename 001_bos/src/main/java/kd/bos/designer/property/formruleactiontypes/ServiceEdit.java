/*
 * Drives a dialog for choosing and configuring one form rule action. It lists the action types
 * allowed by the caller's metaType and serviceType bit mask, and embeds the chosen type's own
 * editing form in the "formrulepanel" container. It keeps seven event-trigger checkboxes in step
 * with what that type supports. The embedded form's page id is kept in the page cache so later
 * steps can find, check and close it; switching types closes it first and remembers its tree
 * selection per action category. On OK, the embedded editor's output, or else the expression its
 * close callback cached, is parsed and sent to the parent with the id, name, description and a
 * raise-event bit mask.
 */
package kd.bos.designer.property.formruleactiontypes;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.metadata.entity.rule.FillQtyAction;
import kd.bos.metadata.entity.rule.IBizRuleEditor;
import kd.bos.metadata.exception.CheckResultInfo;
import kd.bos.metadata.form.rule.FormRuleActionType;
import kd.bos.metadata.form.rule.FormRuleActionTypeCache;
import kd.bos.mvc.SessionManager;

/**
 * 动作编辑插件
 *
 */
public class ServiceEdit extends AbstractFormPlugin {
	/**
	 * Keys of the seven event-trigger checkbox fields; each pairs with one isSupport* flag of the
	 * action type and one RaiseEventType value.
	 */
	private static final String KEY_RAISE_EVENT_TYPE_FIELD_CHANGED = "fieldchanged";
	private static final String KEY_RAISE_EVENT_TYPE_INITIALIZED = "load";
	private static final String KEY_RAISE_EVENT_TYPE_ITEM_ADDED = "add";
	private static final String KEY_RAISE_EVENT_TYPE_ITEM_RESET = "itemreset";
	private static final String KEY_RAISE_EVENT_TYPE_ITEM_REMOVED = "remove";
	private static final String KEY_RAISE_EVENT_TYPE_RESET = "reset";
	private static final String KEY_RAISE_EVENT_TYPE_SELECT_ROW_CHANGED = "selectedrowchange";
    /**
     * Combo field holding the selected action type id; changes to it are handled in
     * propertyChanged, which swaps the embedded form.
     */
    private static final String KEY_RULE_TYPE = "servicetype";
    private static final String KEY_RULE_DESCRIPTION = "servicedescription";
    /**
     * Page cache key for the JSON expression the embedded form returns through closedCallBack; it
     * is read on OK only when no rule editor supplies output.
     */
    private static final String KEY_EXPRESSION = "expression";
    /**
     * Starting mask with every bit of the low byte set, so a new rule or a switched type begins
     * with every supported event checked.
     */
    private static final int ALL_RAISE_EVENT_TYPE = 255;
    /**
     * Custom parameter keys read from the caller; serviceType is parsed as an int bit mask, and a
     * missing value counts as 0.
     */
    private static final String META_TYPE = "metaType";
    private static final String SERVICE_TYPE = "serviceType";
    /**容器中表单视图的PageId*/
    private static final String FORM_RULE_PANEL_PAGE_ID = "formrulepanel_pageid";
    /**
     * Substrings looked for in action type ids, and also the page cache keys under which the
     * checked tree nodes of that category of embedded form are kept while the user switches types.
     */
    private static final String FIELD_ACTION = "FieldAction";
    private static final String CONTROL_ACTION = "ControlAction";
    private static final String FIELD_DISPLAY_FMT_ACTION = "FieldDisplayfmtAction";
	/**业务字段可否被点击*/
	protected static final String BD_FIELD_CLICKABLE = "bdFieldClickAble";

	@Override
	public void initialize(){
		// In formula-column mode the event panel and the type combo are hidden, leaving only the
		// embedded action form to work with.
		Object formulaType = getView().getFormShowParameter().getCustomParams().get("formulaType");
		if("formulaColumn".equals(formulaType)) {
			getView().setVisible(false, new String[] { "eventpanel","servicetype" });
		}
        // click() casts every event source to Button, which holds because only these two keys are
        // registered.
        this.addClickListeners(new String[]{"btnok", "btncancel"});
	}
	@Override
    public void afterCreateNewData(EventObject e) {
        String ruleId = null;
        String expression = null;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Missing parameters default to an empty metaType and a 0 mask; with mask 0 no type passes
        // the filter in initServiceTypeItems, so the method returns early with an empty combo.
        String metaType = customParams.get(META_TYPE) == null ? "" : customParams.get(META_TYPE).toString();
        int serviceType = customParams.get(SERVICE_TYPE) == null ? 0 : Integer.parseInt(customParams.get(SERVICE_TYPE).toString());
        // "value" is the existing rule when editing; if the map is non-empty, RuleId and
        // Expression must both be present, since toString is called on them directly.
        Map<String, Object> ruleMap = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParams().get("value");
        if (ruleMap != null && ruleMap.size() > 0) {
            ruleId = ruleMap.get("RuleId").toString();
            expression = ruleMap.get("Expression").toString();
        }
        // Fills the combo as a side effect; the returned list is the same filtered set in the same
        // order.
        List<FormRuleActionType> currentFormTypes = this.initServiceTypeItems(metaType, serviceType);
        if (currentFormTypes.isEmpty()) {
            return;
        }

        // Reselects the stored rule's type. If its id is not among the allowed types, or no rule
        // was given, the first allowed type is used; for example, a stored id filtered out by
        // metaType falls back to item 0.
        FormRuleActionType selectedMetaData = null;
        for (FormRuleActionType type : currentFormTypes) {
            if (StringUtils.equals(type.getId(), ruleId)) {
                selectedMetaData = type;
                break;
            }
        }
        if (selectedMetaData == null) {
            selectedMetaData = currentFormTypes.get(0);
        }

        // For an existing rule, the stored RET mask wins: a missing RET keeps 255, and an empty
        // one gives 0, so no event is checked.
        int raiseEventType = ALL_RAISE_EVENT_TYPE;
        String serviceDesc;
        if (ruleMap != null) {
            serviceDesc = ruleMap.get("RuleName") == null ? "" : ruleMap.get("RuleName").toString();
            if (ruleMap.get("RET") != null) {
                raiseEventType = ruleMap.get("RET") == null ? 0
                        : (StringUtils.isEmpty(ruleMap.get("RET").toString()) ? 0 : Integer.parseInt(ruleMap.get("RET").toString()));
            }
        } else {
            // A new rule takes the default mask and description declared by the action type.
            raiseEventType = selectedMetaData.getRaiseEventType();
            serviceDesc = selectedMetaData.getDesc();
        }
        this.getModel().setValue(KEY_RULE_TYPE, selectedMetaData.getId());
        this.getModel().setValue(KEY_RULE_DESCRIPTION, serviceDesc);

        // The checkboxes get their values here, before the embedded form opens; their enabled
        // state is set later in afterBindData.
        this.initRaiseEventValue(selectedMetaData, raiseEventType);
        // No previous type id is passed, so closeServiceForm saves no tree state, and the stored
        // expression is handed to the embedded form as its "value".
        this.showServiceForm(selectedMetaData.getFormid(), selectedMetaData.getId(), null, expression, selectedMetaData.getControlType());
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after binding, so the enabled state of the checkboxes matches the type chosen in
        // afterCreateNewData; an id not found in the cache leaves them as they are.
        String ruleId = ((String) this.getModel().getValue(KEY_RULE_TYPE));
        FormRuleActionType ruleType = FormRuleActionTypeCache.geFormRuleActionType(ruleId);
        if (ruleType != null) {
            this.initRaiseEventEnable(ruleType);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 服务类型 页面值被改变 更新事件触发类型可选项
        if (e.getProperty().getName().equalsIgnoreCase(KEY_RULE_TYPE)) {
            // Only the first change-set entry is read; the old id tells closeServiceForm which
            // category's tree state to save before the old embedded form closes.
            String oldValue = (String)(e.getChangeSet()[0].getOldValue());
            String newValue = (String)(e.getChangeSet()[0].getNewValue());
            FormRuleActionType selectedMetaData = FormRuleActionTypeCache.geFormRuleActionType(newValue);
            if (selectedMetaData != null) {
                this.initRaiseEventEnable(selectedMetaData);
                this.getModel().setValue(KEY_RULE_DESCRIPTION, selectedMetaData.getDesc());
                // Passing null as the expression opens the new type's form empty. The mask is then
                // reset to 255, so every event the new type supports is checked.
                this.showServiceForm(selectedMetaData.getFormid(), newValue, oldValue, null, selectedMetaData.getControlType());
                this.initRaiseEventValue(selectedMetaData, ALL_RAISE_EVENT_TYPE);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        if ("btnok".equalsIgnoreCase(btn.getKey())) {
        	this.closeAndreturnData();
        } else if ("btncancel".equalsIgnoreCase(btn.getKey())) {
            getView().close();
        }
    }

	/**
	 * 回调方法
	 */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (e.getReturnData() == null) {
            return;
        }

        // The cast requires the embedded form to return a map. It replaces any expression cached
        // earlier and is used only if no rule editor supplies output when OK is pressed.
        Map<String, Object> expression = (Map<String, Object>)(e.getReturnData());
        // put到缓存中等待点击按钮时构造动作信息
        this.getPageCache().put(KEY_EXPRESSION, SerializationUtils.toJsonString(expression));
    }

    /**
     * 点击动作窗口确定按钮时触发
     */
    private void closeAndreturnData(){
        // With no embedded form open, validation is skipped and the expression can come only from
        // the page cache.
        String pageId = this.getPageCache().get(FORM_RULE_PANEL_PAGE_ID);
        String expStr = null;
        IBizRuleEditor ruleEditor = null;
        if (pageId != null) {
            IFormView view = this.getView().getView(pageId);
            ruleEditor = this.getBizRuleEditor(view);

            // When the embedded form has a rule editor plugin, a failed check shows its error and
            // returns with both forms still open so the user can correct it.
            if(ruleEditor != null){
                CheckResultInfo resultInfo = ruleEditor.checkConfigAndReturn();
                if(resultInfo != null && !resultInfo.isSuccess())
                {
                    this.getView().showTipNotification(resultInfo.getInfo().getError());
                    return;
                }
                expStr = ruleEditor.getOutConfig();
            }
            // The embedded form is closed before its page cache is read, so a "closeFailed"
            // message recorded during closing stops the dialog from returning data.
            view.close();
            IPageCache childViewPageCache = view.getService(IPageCache.class);
            String closeFailed = childViewPageCache.get("closeFailed");
            if(StringUtils.isNotBlank(closeFailed)){
                this.getView().showErrorNotification(closeFailed);
                return;
            }
        }

        // The combo value must be non-null here, as toString is called on it; an id not in the
        // cache skips the return data and the dialog just closes.
        String ruleType = (this.getModel().getValue(KEY_RULE_TYPE)).toString();
        FormRuleActionType tempMetaData = FormRuleActionTypeCache.geFormRuleActionType(ruleType);
        Map<String, Object> returnData = new HashMap<>();
        if (tempMetaData != null) {
            Map<String, Object> para = new HashMap<>();
            // Output from the rule editor takes precedence over the expression cached by
            // closedCallBack.
            if(expStr == null){
                expStr = this.getPageCache().get(KEY_EXPRESSION);
            }
            //动作未配置
            if(StringUtils.isBlank(expStr)){
            	// A blank value means neither source produced a configuration, so the dialog stays
            	// open and shows a prompt.
            	this.getView().showTipNotification(ResManager.loadKDString("请先将选择好的“源字段”和“目标字段”添加到表格中。",
    					"ServiceEdit_0", "bos-designer-plugin", new Object[0]));
                return;
            }

            // The expression is a JSON object whose values are reshaped per action type below.
            Map<String, Object> expression = SerializationUtils.fromJsonString(expStr, Map.class);
            // These three action types keep each value as its string form; for example {"k":5}
            // becomes "k" -> "5".
            if ("FormulaAction".equalsIgnoreCase(ruleType) || "ClearValueAction".equalsIgnoreCase(ruleType) || FillQtyAction.class.getSimpleName().equalsIgnoreCase(ruleType)) {
                for (Map.Entry<String, Object> exp : expression.entrySet()) {
                    para.put(exp.getKey(), ((String)exp.getValue().toString()));
                }
            } else{
                // Every other type stores each value as a JSON array string, which is parsed back
                // into a list of maps so the final JSON nests it instead of quoting it.
                for (Map.Entry<String, Object> exp : expression.entrySet()) {
                    para.put(exp.getKey(), (List<Map<String, String>>) SerializationUtils.fromJsonString(exp.getValue().toString(), List.class));
                }
            }

            // These two keys are added after the copy, so they overwrite any same-named keys from
            // the expression.
            para.put("_Type_", tempMetaData.getMetaClass());
            para.put("ActionType", tempMetaData.getId());

            // The id and name come from the action type, the description from the form, the event
            // mask from the checkboxes, and the parameters as one JSON string.
            returnData.put("Id", tempMetaData.getId());
            returnData.put("Name", tempMetaData.getName());
            returnData.put("Description", this.getModel().getValue(KEY_RULE_DESCRIPTION));
            returnData.put("RaiseEventType", this.getRaiseEventValue(tempMetaData));
            returnData.put("Expression", SerializationUtils.toJsonString(para));

            this.getView().returnDataToParent(returnData);
        }

        // Reached both after a successful return and when the type id was not found; in the second
        // case the dialog closes without data.
        this.getView().close();
    }

	/**
	 * 加载表单
	 *
	 * @param formId 表单Id
	 * @param serviceTypeId 动作ID
	 * @param expression 动作参数
	 */
    private void showServiceForm(String formId, String serviceTypeId, String oldserviceTypeId, String expression, int controlType) {
        // Any previously open embedded form is closed first, so at most one page id is cached
        // under FORM_RULE_PANEL_PAGE_ID.
        this.closeServiceForm(oldserviceTypeId);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("formrulepanel");
        formShowParameter.setFormId(formId);
        // The formula action form gets a fixed height of 360 inside the container.
        if ("FormulaAction".equals(serviceTypeId)) {
            StyleCss css = new StyleCss();
            css.setHeight("360");
            formShowParameter.getOpenStyle().setInlineStyleCss(css);
        }
        // Design-context parameters are passed through from this dialog's own show parameter, so
        // the embedded form sees the same context.
        formShowParameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
        formShowParameter.getCustomParams().put("controlType", controlType);
        formShowParameter.getCustomParams().put("serviceTypeId", serviceTypeId);
        formShowParameter.getCustomParams().put("value", expression);
        formShowParameter.getCustomParams().put("isEntityDesign", this.getView().getFormShowParameter().getCustomParam("isEntityDesign"));
        formShowParameter.getCustomParams().put("itemId", this.getView().getFormShowParameter().getCustomParam("itemId"));
        formShowParameter.getCustomParams().put("fromTag", this.getView().getFormShowParameter().getCustomParam("fromTag"));
        String selectedStatus = null;
        // Restores the tree selection that closeServiceForm saved for the same category. The first
        // match wins, checking FieldAction, then ControlAction, then FieldDisplayfmtAction; any
        // other id passes null.
        if(serviceTypeId.contains(FIELD_ACTION))
        	selectedStatus = this.getPageCache().get(FIELD_ACTION);
        else if(serviceTypeId.contains(CONTROL_ACTION))
        	selectedStatus = this.getPageCache().get(CONTROL_ACTION);
        else if(serviceTypeId.contains(FIELD_DISPLAY_FMT_ACTION))
        	selectedStatus = this.getPageCache().get(FIELD_DISPLAY_FMT_ACTION);
        formShowParameter.getCustomParams().put("selectedStatus", selectedStatus);
        formShowParameter.getCustomParams().put("InContainer", ShowType.InContainer);
        // The "register" callback routes the embedded form's return data to closedCallBack, which
        // does not check the action id.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "register"));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		formShowParameter.setCustomParam("context", customParams.get("context"));
		formShowParameter.setCustomParam("isReportForm", customParams.get("isReportForm"));
		formShowParameter.setCustomParam("metaType", customParams.get("metaType"));
		formShowParameter.setCustomParam("controlId", customParams.get("controlId"));
		// Parsed the same way as in afterCreateNewData, so a missing mask is forwarded as 0.
		int serviceType = customParams.get(SERVICE_TYPE) == null ? 0 : Integer.parseInt(customParams.get(SERVICE_TYPE).toString());
		formShowParameter.setCustomParam(SERVICE_TYPE, serviceType);
		// Only the precondition design form is told that business fields can be clicked.
		if("ide_preconditiondesign".equalsIgnoreCase(formId)) {
			formShowParameter.setCustomParam(BD_FIELD_CLICKABLE, Boolean.TRUE);
		}
        this.getView().showForm(formShowParameter);
        // The page id is known only after showForm; closeAndreturnData and closeServiceForm later
        // look it up here.
        this.getPageCache().put(FORM_RULE_PANEL_PAGE_ID, formShowParameter.getPageId());
    }

	/**
	 * 关闭容器中表单
	 */
	private void closeServiceForm(String oldserviceTypeId) {
		// 关闭已经打开的容器中表单
        String pageId = this.getPageCache().get(FORM_RULE_PANEL_PAGE_ID);
        // Nothing to do when no embedded form is open, as on the first show.
        if (pageId != null) {
            Map<String, Object> arg = new HashMap<>();
            arg.put("pageId", pageId);
            // Tree state is saved only when an old id of one of the three categories is given, so
            // the call from afterCreateNewData never saves it. The embedded form must have a
            // "treeviewap" tree control for the cast below.
            if(!StringUtils.isBlank(oldserviceTypeId) && (oldserviceTypeId.contains(FIELD_ACTION)
            		|| oldserviceTypeId.contains(CONTROL_ACTION) || oldserviceTypeId.contains(FIELD_DISPLAY_FMT_ACTION))) {
	            //通过ViewId获取View对象
				IFormView settingsFormView = SessionManager.getCurrent().getView(pageId);				
				TreeView tree = (TreeView) settingsFormView.getControl("treeviewap");
				// Checked node ids are stored as a JSON list under the category key, overwriting
				// any earlier selection for that category.
				List<String> selectedStatus = tree.getTreeState().getCheckedNodeIds();
				if(oldserviceTypeId.contains(FIELD_ACTION))
					this.getPageCache().put(FIELD_ACTION, SerializationUtils.toJsonString(selectedStatus));
				else if(oldserviceTypeId.contains(CONTROL_ACTION))
					this.getPageCache().put(CONTROL_ACTION, SerializationUtils.toJsonString(selectedStatus));
				else if(oldserviceTypeId.contains(FIELD_DISPLAY_FMT_ACTION))
					this.getPageCache().put(FIELD_DISPLAY_FMT_ACTION, SerializationUtils.toJsonString(selectedStatus));
            }
            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("closeWindow", arg);
            // Closing is requested through a client action, and the cache entry is removed at once
            // so later calls see no open form.
            this.getPageCache().remove(FORM_RULE_PANEL_PAGE_ID);
        }
	}

	/**
	 * 设置服务类型项，如：字段值自动填充、单据联查、表单打开
	 *
	 * @param metaType 动作参数类型，参数。表单：Form、字段：Field
	 * @param serviceType 服务类型
	 * @return 加载出的动作集合
	 */
	private List<FormRuleActionType> initServiceTypeItems(String metaType, int serviceType) {
        // Filters every registered action type into both the combo items and the returned list,
        // keeping cache order.
        List<FormRuleActionType> formRuleActionTypes = FormRuleActionTypeCache.getAllFormRuleActionTypes();
        ComboEdit comboField = ((ComboEdit) this.getControl(KEY_RULE_TYPE));
        List<ComboItem> comboItems = new ArrayList<ComboItem>(10);
        List<FormRuleActionType> currentFormTypes = new ArrayList<FormRuleActionType>(10);

        String controlAp = (String) this.getView().getFormShowParameter().getCustomParam("controlAp");

        // For example, mask 3 and type bits 2 give 2 and the type stays, while mask 4 and type
        // bits 2 give 0 and it is skipped; metaType must then also match, ignoring case.
        for (FormRuleActionType metaData : formRuleActionTypes) {
            // 根据ActionType的服务类型和传递进来的服务类型来对比，结果不为0，便可将其加入下拉
            if ((serviceType & metaData.getServiceTypes()) == 0) {
                continue;
            }
            if (metaType.equalsIgnoreCase(metaData.getMetaType())) {
            	//forColumn 单据体
            	if("EntryAp".equals(controlAp)) {
            		// Entry panels accept every matching type, including the four format actions.
            		ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(Lang.get().toString(), metaData.getDesc()));
                    comboItem.setValue(metaData.getId());
                    comboItems.add(comboItem);
                    currentFormTypes.add(metaData);
                    continue;
            	}

                //forColumn 单据，不支持格式类动作
                String  id = metaData.getId();
                // Outside entry panels, the four field and row format actions are left out.
                if(!"SetFieldFmtAction".equals(id) && !"DelFieldFmtAction".equals(id) && !"SetRowFmtAction".equals(id) && !"DelRowFmtAction".equals(id)) {
                	ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(Lang.get().toString(), metaData.getDesc()));
                    comboItem.setValue(metaData.getId());
                    comboItems.add(comboItem);
                    currentFormTypes.add(metaData);
                }

            }
        }
        // The combo items are replaced even when the list is empty.
        comboField.setComboItems(comboItems);
        return currentFormTypes;
    }

	/**
	 * 设置事件触发类型的可用状态
	 *
	 * @param type 动作
	 */
	private void initRaiseEventEnable(FormRuleActionType type) {
        // Unsupported events are disabled, and initRaiseEventValue also keeps them unchecked.
        getView().setEnable(type.isSupportFieldChanged(), new String[]{KEY_RAISE_EVENT_TYPE_FIELD_CHANGED});
        getView().setEnable(type.isSupportInitialized(), new String[]{KEY_RAISE_EVENT_TYPE_INITIALIZED});
        getView().setEnable(type.isSupportItemAdded(), new String[]{KEY_RAISE_EVENT_TYPE_ITEM_ADDED});
        getView().setEnable(type.isSupportItemRemoved(), new String[]{KEY_RAISE_EVENT_TYPE_ITEM_REMOVED});
        getView().setEnable(type.isSupportItemReset(), new String[]{KEY_RAISE_EVENT_TYPE_ITEM_RESET});
        getView().setEnable(type.isSupportReset(), new String[]{KEY_RAISE_EVENT_TYPE_RESET});
        getView().setEnable(type.isSupportSelectRowChanged(), new String[]{KEY_RAISE_EVENT_TYPE_SELECT_ROW_CHANGED});

	}

	/**
	 * 根据Action 动态指定哪些事件需要
	 * @param type 动作
	 * @param raiseEventType 事件
	 */
	private void initRaiseEventValue(FormRuleActionType type, int raiseEventType) {
        // A box is checked only when the type supports the event and the event's bit is set in the
        // mask; with 255, every supported box is checked.
        this.getModel().setValue(KEY_RAISE_EVENT_TYPE_FIELD_CHANGED, type.isSupportFieldChanged() && (raiseEventType & RaiseEventType.FieldChanged.getValue()) != 0);
        this.getModel().setValue(KEY_RAISE_EVENT_TYPE_INITIALIZED, type.isSupportInitialized() && (raiseEventType & RaiseEventType.Initialized.getValue()) != 0);
        this.getModel().setValue(KEY_RAISE_EVENT_TYPE_ITEM_ADDED, type.isSupportItemAdded() && (raiseEventType & RaiseEventType.ItemAdded.getValue()) != 0);
        this.getModel().setValue(KEY_RAISE_EVENT_TYPE_ITEM_REMOVED, type.isSupportItemRemoved() && (raiseEventType & RaiseEventType.ItemRemoved.getValue()) != 0);
        this.getModel().setValue(KEY_RAISE_EVENT_TYPE_ITEM_RESET, type.isSupportItemReset() && (raiseEventType & RaiseEventType.ItemReset.getValue()) != 0);
        this.getModel().setValue(KEY_RAISE_EVENT_TYPE_RESET, type.isSupportReset() && (raiseEventType & RaiseEventType.Reset.getValue()) != 0);
        this.getModel().setValue(KEY_RAISE_EVENT_TYPE_SELECT_ROW_CHANGED, type.isSupportSelectRowChanged() && (raiseEventType & RaiseEventType.SelectRowChanged.getValue()) != 0);

	}

	/**
	 * 事件类型
	 *
	 * @param type 动作
	 * @return 事件触发类型值
	 */
	private int getRaiseEventValue(FormRuleActionType type) {
        // Starts from 255 and subtracts an event's value whenever its box is unchecked or the type
        // does not support it. This clears the event's bit as long as each value is a distinct bit
        // within 255; for instance, if only FieldChanged stays checked, every other event's value
        // is removed.
        int raiseEventType = ALL_RAISE_EVENT_TYPE;

        // Each checkbox value is unboxed, so the model must hold a non-null Boolean for all seven
        // fields.
        boolean isFieldChanged = (Boolean) this.getModel().getValue(KEY_RAISE_EVENT_TYPE_FIELD_CHANGED);
        raiseEventType = type.isSupportFieldChanged() && isFieldChanged ? raiseEventType
                : raiseEventType - RaiseEventType.FieldChanged.getValue();

        boolean isLoad = (Boolean) this.getModel().getValue(KEY_RAISE_EVENT_TYPE_INITIALIZED);
        raiseEventType = type.isSupportInitialized() && isLoad ? raiseEventType
                : raiseEventType - RaiseEventType.Initialized.getValue();

        boolean isAdd = (Boolean) this.getModel().getValue(KEY_RAISE_EVENT_TYPE_ITEM_ADDED);
        raiseEventType = type.isSupportItemAdded() && isAdd ? raiseEventType
                : raiseEventType - RaiseEventType.ItemAdded.getValue();

        boolean isItemreset = (Boolean) this.getModel().getValue(KEY_RAISE_EVENT_TYPE_ITEM_RESET);
        raiseEventType = type.isSupportItemReset() && isItemreset ? raiseEventType
                : raiseEventType - RaiseEventType.ItemReset.getValue();

        boolean isRemove = (Boolean) this.getModel().getValue(KEY_RAISE_EVENT_TYPE_ITEM_REMOVED);
        raiseEventType = type.isSupportItemRemoved() && isRemove ? raiseEventType
                : raiseEventType - RaiseEventType.ItemRemoved.getValue();

        boolean isReset = (Boolean) this.getModel().getValue(KEY_RAISE_EVENT_TYPE_RESET);
        raiseEventType = type.isSupportReset() && isReset ? raiseEventType
                : raiseEventType - RaiseEventType.Reset.getValue();

        boolean isSelectedrowchange = (Boolean) this.getModel().getValue(KEY_RAISE_EVENT_TYPE_SELECT_ROW_CHANGED);
        raiseEventType = type.isSupportSelectRowChanged() && isSelectedrowchange ? raiseEventType
                : raiseEventType - RaiseEventType.SelectRowChanged.getValue();

        return raiseEventType;
    }

	/**
	 * 获取动作规则编辑器
	 *
	 * @param editForm 动作表单
	 * @return 动作规则编辑器
	 */
	private IBizRuleEditor getBizRuleEditor(IFormView editForm) {
        // Returns the first plugin of the embedded form that implements IBizRuleEditor, or null
        // when none does; closeAndreturnData then skips validation.
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy) editForm.getService(FormViewPluginProxy.class);
        IBizRuleEditor bizRuleEditor = null;
        for (IFormPlugin plugin : pluginProxy.getPlugIns()) {
            if (plugin instanceof IBizRuleEditor) {
                bizRuleEditor = (IBizRuleEditor) plugin;
                break;
            }
        }
        return bizRuleEditor;
    }
}
