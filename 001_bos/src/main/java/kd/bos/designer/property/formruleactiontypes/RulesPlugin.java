/*
 * Edits the rule list of a designer element in a dialog: a main grid holds one rule per row, and
 * two action grids show the true-branch and false-branch actions of the selected row, or a K-flow
 * reference panel appears in their place. On creation, form rules from the "value" parameter and
 * K-flow rules from the "context" parameter are merged, sorted by Seq and written into rows, with
 * each action list stored as a JSON string column. Lock types for rules inherited by extension
 * metadata are cached in the page cache as JSON and drive row locks and button states. Action
 * dialogs return through closedCallBack, which rebuilds the focused rule's action JSON from the
 * action grid. OK validates every row and returns the rules to the parent; serviceType selects
 * whether K-flow rules are handled at all.
 */
package kd.bos.designer.property.formruleactiontypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.decode.DecodeHandlerFactory;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kflow.api.enums.TriggerTime;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.rule.BizRule;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryAp;
import kd.bos.metadata.form.cardentry.CardEntryRowAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.rule.FormRule;
import kd.bos.metadata.form.rule.FormRuleActionType;
import kd.bos.metadata.form.rule.FormRuleActionTypeCache;
import kd.bos.metadata.kflow.enums.RuleType;
import kd.bos.metadata.list.CardRowPanelAp;
import kd.bos.metadata.list.ListCardViewAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.session.SystemPropertyUtils;

public class RulesPlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener, HyperLinkClickListener, BeforeF7SelectListener {
    /**
     * Written to when the reflective class lookup in attachParameter throws.
     */
    private static final Log log = LogFactory.getLog(RulesPlugin.class);
	/**
	 * 获取服务类型
	 * @return 服务类型
	 */
	public int getServiceType() {
		return serviceType;
	}

	/**
	 * 设置服务类型
	 * @param serviceType 服务类型
	 */
	public void setServiceType(int serviceType) {
		// Read by showKREntrance, renderRuleEntry and loadFirstRowData during afterCreateNewData,
		// so it must be set before that event for the loaded rows to follow it; value 1 enables
		// K-flow handling, and any other value makes every row a form rule.
		this.serviceType = serviceType;
	}

	/**
	 * 服务类型，默认为1
	 */
	private int serviceType = 1;

	/**
	 * Main rule grid; its rows carry rule-level columns, including the true and false action lists
	 * as JSON text that the action grids are rebuilt from on each selection.
	 */
	protected static final String entryKey = "entryentity";
    /**
     * Action grid for the selected rule's true branch; its rows are discarded and recreated
     * whenever a rule row is selected, added or deleted.
     */
    protected static final String trueEntryKey = "trueentryentity";
    /**
     * Optional false-branch action grid; code that touches it first checks that the control or
     * property exists, because some layouts leave it out.
     */
    static final String falseEntryKey = "falseentryentity";
    //条件设置
	private static final String TRUE_ADD = "trueadd";
	private static final String TRUE_UPDATE = "trueupdate";
	private static final String FALSE_ADD = "falseadd";
	private static final String FALSE_UPDATE = "falseupdate";
	/**
	 * Used both as a model field key and as a clickable control key, and as the prefix of the
	 * precondition callback id "predescription&row".
	 */
	private static final String PRE_DESCRIPTION = "predescription";
	private static final String VALUE = "value";
	private static final String DESCRIPTION = "description";
	/**
	 * Lower-case keys name model fields, while the capitalised twins such as this one are keys of
	 * the rule maps exchanged with the parent form.
	 */
	private static final String DESCRIPTION1 = "Description";
	private static final String PRECONDITION = "precondition";
	private static final String PRECONDITION1 = "PreCondition";
	private static final String PRE_DESCRIPTION1 = "PreDescription";
	private static final String ENABLED = "enabled";
	private static final String ENABLED1 = "Enabled";
	private static final String TRUE_ACTIONS = "trueactions";
	private static final String TRUE_ACTIONS1 = "TrueActions";
	private static final String FALSE_ACTIONS = "falseactions";
	private static final String FALSE_ACTIONS1 = "FalseActions";
	private static final String CONTEXT = "context";
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	private static final String META_TYPE = "metaType";
	private static final String EXPRESSION = "Expression";
	private static final String STRING = "请选择规则";
	private static final String RULES_PLUGIN_1 = "RulesPlugin_1";

	private static final String TRUE_RULE_ID = "trueruleid";
	private static final String TRUE_RULE_NAME = "truerulename";
	private static final String TRUE_EXPRESSION = "trueexpression";
	private static final String TRUE_RAISE_EVENT_TYPE = "trueraiseeventtype";
	private static final String RAISE_EVENT_TYPE = "RaiseEventType";
	private static final String FALSE_RULE_NAME = "falserulename";
	private static final String FALSE_RULE_ID = "falseruleid";
	private static final String FALSE_RAISE_EVENT_TYPE = "falseraiseeventtype";
	private static final String FALSE_EXPRESSION = "falseexpression";

	/**
	 * Compared with metadata.getDevType(); initExtensible computes rule locks only for metadata
	 * whose dev type equals this value.
	 */
	private static final String IS_EXT = "2";
	/**
	 * Page-cache key holding a JSON map from rule id to lock type string, filled by initExtensible
	 * and read by renderId, initEntry and lockEntryRowAndDeleteBtn.
	 */
	private static final String LOCK_RULES_CACHE = "lockRules_cache";

	private static final String REF_KFLOW = "ref_kflow";
	private static final String RULE_TYPE = "rule_type";
	private static final String RULE_TYPE1 = "RuleType";
	private static final String TIME_CREATE = "time_create";
	private static final String TIME_LOAD = "time_load";
	private static final String TIME_FIELD_CHANGED = "time_fieldchanged";
	private static final String KFLOW_ID = "kflow_iden";
	private static final String REFERENCE_SETTINGS = "referencesettings";
	private static final String FLOW_TRIGGER_TIME = "flowtriggertime";
	private static final String REFSETTING_AP = "refsettingap";
	/**
	 * Panel holding the true and false action grids; hideFlexAp shows either this panel or the
	 * reference-settings panel, never both.
	 */
	private static final String TRUEORFALSE_FLEXAP = "flexpanelap1";
	private static final String KEY_KFID = "KFId";
	private static final String KEY_TRIGGER_TIME = "TriggerTime";
	private static final String KEY_REF_ID = "RefId";
	private static final String KEY_SCENE = "Scene";
	private static final String OBJECT_ID = "ObjectId";
	private static final String BIZ_APPID = "BizAppId";
	private static final String META_TYPE_FORM = "formmeta";

	private static final String SEQ = "seq";
	private static final String SEQ1 = "Seq";
	private static final String ID = "id";
	private static final String ID1 = "Id";
	private static final String LOCK = "lock";

	private static final String KFLOW_RULES = "KFlowRules";
	private static final String HYPHEN = "-";
	/**
	 * Header fields of the K-flow reference panel; clearKFSetting nulls and re-enables each of
	 * them.
	 */
	private static final String[] FIELDS = {KFLOW_ID, TIME_CREATE, TIME_LOAD, TIME_FIELD_CHANGED};
	/**
	 * Toolbar items disabled together when the selected row's rule is locked and re-enabled
	 * otherwise.
	 */
	private static final String[] ITEM_BUTTON = {"up", "down", "delete", "trueadd", "trueup", "truedown", "trueupdate", "truedelete", "falseadd"};

	private static final String TRACE_TYPE_RULES = "rules";
	/**
	 * Tenant property read by showKREntrance; the K-flow reference entrance is shown only when it
	 * parses as true.
	 */
	private static final String TENANT_PARAM_KEY = "kflow.ref.entrance";

	@Override
	public void initialize()
	{
		// Registering PRE_DESCRIPTION as a click control makes a click on the condition field open
		// the precondition designer through click().
		this.addClickListeners("add", "update", "delete", "up", "down", "btnok", "detail",
				"trueadd", "truedelete", "trueupdate", "falseadd", "falsedelete", "falseupdate", PRE_DESCRIPTION);
		this.addEntryGridRowClickListener(entryKey);
		this.addEntryGridRowClickListener(trueEntryKey);
		// The false grid may be missing from the layout, and getControl then yields null, so its
		// listener is added conditionally.
		if (isEntryGridExist(falseEntryKey)) {
			this.addEntryGridRowClickListener(falseEntryKey);
		}
		this.addItemClickListeners("advcontoolbarap", "advcontoolbarap1", "advcontoolbarap2");

		// The K-flow basedata field may be absent; when present, beforeF7Select narrows the
		// K-flows it can pick.
		BasedataEdit kFlowId = this.getControl(KFLOW_ID);
		if (kFlowId != null) {
			kFlowId.addBeforeF7SelectListener(this);
		}
	}

	/**
	 * Only the main grid gets a hyperlink listener as well, which hyperLinkClick uses to switch
	 * tabs.
	 */
	private void addEntryGridRowClickListener(String entryKey) {
		EntryGrid falseEntryGrid = this.getControl(entryKey);
		falseEntryGrid.addRowClickListener(this);
		// The parameter shadows the static field, so the class-qualified name is needed to compare
		// against the main grid key.
		if (RulesPlugin.entryKey.equals(entryKey)) {
			falseEntryGrid.addHyperClickListener(this);
		}
	}

	/**
	 * getControl returns null when the layout has no control with that key, which is what this
	 * test relies on.
	 */
	private boolean isEntryGridExist(String entryKey) {
		EntryGrid falseEntryGrid = this.getControl(entryKey);
		return falseEntryGrid != null;
	}

	@Override
	public void afterCreateNewData(EventObject e)
	{
		// Runs before the early return path so the entrance can appear even when no rules are
		// loaded.
		showKREntrance();//显示K流引用入口
		// Expected to be a List of rule maps from the parent; checkValue casts it without a type
		// check.
		Object value = this.getView().getFormShowParameter().getCustomParams().get(VALUE);

		// Rules are loaded when the "value" parameter is a non-empty list, or when a form has
		// K-flow rules in its context.
		if(checkValue(value))
		{
			// Must run before renderRuleEntry, because renderId reads the lock cache this call
			// fills.
			initExtensible();
			List<Map<String, Object>> allRules = new ArrayList<>(10);
			this.addFormRule(value, allRules); // 添加表单规则
			this.addKFlowRule(allRules); // 添加K流规则
			// Sorting after the merge lets form rules and K-flow rules interleave by their shared
			// Seq numbers.
			this.orderRules(allRules); // 按Seq排序
			this.renderRuleEntry(allRules); // 渲染规则分录
			// Populates the action grids or the K-flow panel for the focused row, or row 0 when
			// none is focused.
			this.loadFirstRowData();
		}

	}

	/**
	 * Shows the K-flow reference button when the tenant property is true, serviceType is 1,
	 * metaType is "formmeta" and itemId equals the root entity id from context; editing any other
	 * element of the form leaves it hidden.
	 */
	private void showKREntrance()
	{
		Map<String, Object> ruleParams = this.getView().getFormShowParameter().getCustomParams();
		String itemId = (String)ruleParams.get("itemId");
		String metaType = (String)ruleParams.get(META_TYPE);
		String formId = getRootEntityId();

		String tenantParam = SystemPropertyUtils.getProptyByTenant(TENANT_PARAM_KEY, RequestContext.get().getTenantId());
		// parseBoolean yields true just for "true" in any letter case; anything else keeps the
		// entrance hidden.
		boolean showEntrance = StringUtils.isNotBlank(tenantParam) && Boolean.parseBoolean(tenantParam);
		if(showEntrance && getServiceType() == 1 && META_TYPE_FORM.equals(metaType)
			&& StringUtils.isNotBlank(itemId) && itemId.equals(formId))
		{
			this.getView().setVisible(Boolean.TRUE, REF_KFLOW);
		}
	}

	/**
	 * Returns true for a non-blank, non-empty rule list. Otherwise it returns true only for form
	 * metadata whose context carries K-flow rules; for example an empty list with metaType
	 * "entitymeta" returns false and nothing is loaded.
	 */
	private boolean checkValue(Object value)
	{
		if(StringUtils.isBlank(value) || ((List<Map<String, Object>>) value).size() < 1)
		{
			String metaType = (String)this.getView().getFormShowParameter().getCustomParams().get(META_TYPE);
			if(!META_TYPE_FORM.equals(metaType))
			{
				return Boolean.FALSE;
			}
			List<Map<String, Object>> contextKRules = getContextKRules(); // 没有找到规则，查找context中是否有KFlowRules
			if (CollectionUtils.isEmpty(contextKRules))
			{
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * Returns an empty map when the cache entry is absent, so renderId's containsKey checks simply
	 * fail and no lock column is set.
	 */
	private Map<String, Object> getLockRuleIds()
	{
		String lockRules = this.getPageCache().get(LOCK_RULES_CACHE);
		Map<String, Object> lockRuleIds = new HashMap<>(16);
		if (StringUtils.isNotBlank(lockRules))
		{
			lockRuleIds = SerializationUtils.fromJsonString(lockRules, Map.class);
		}
		return lockRuleIds;
	}

	// 添加K流规则
	private void addKFlowRule(List<Map<String, Object>> allRules)
	{
		// getContextKRules returns null rather than an empty list, hence the emptiness check
		// before addAll.
		List<Map<String, Object>> kRules = getContextKRules();
		if (!CollectionUtils.isEmpty(kRules)) {
			allRules.addAll(kRules);
		}
	}

	/**
	 * K-flow rules sit at context[2][0]["KFlowRules"]; a context with fewer than three levels, or
	 * an empty level, yields null.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> getContextKRules()
	{
		List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) this.getView()
				.getFormShowParameter().getCustomParam(CONTEXT);
		if (CollectionUtils.isEmpty(context) || context.size() < 3) {
			return null;
		}
		if (CollectionUtils.isEmpty(context.get(2)) || CollectionUtils.isEmpty(context.get(2).get(0)))
		{
			return null;
		}
		List<Map<String, Object>> kRules = (List<Map<String, Object>>) context.get(2).get(0).get(KFLOW_RULES);
		if (CollectionUtils.isEmpty(kRules)) { // context中没有KFlowRules
			return null;
		}
		return kRules;
	}

	/**
	 * Keeps rules with no RuleType or with FormRule; K-flow entries in "value" are dropped, since
	 * K-flow rules are added from the context by addKFlowRule.
	 */
	private void addFormRule(Object value, List<Map<String, Object>> allRules)
	{
		if(StringUtils.isNotBlank(value) && ((List<Map<String, Object>>) value).size() >= 1)
		{
			List<Map<String, Object>> rules = (List<Map<String, Object>>) value;
			for (Map<String, Object> rule : rules)
			{
				String ruleType = (String)rule.get(RULE_TYPE1);
				if(StringUtils.isBlank(ruleType) || RuleType.FormRule.name().equals(ruleType)) {
					allRules.add(rule);
				}
			}
		}
	}

	/**
	 * Two rules are compared by their Seq values when both carry one, and a pair where either
	 * lacks Seq compares as equal; Seq must be an Integer for the cast to succeed.
	 */
	private void orderRules(List<Map<String, Object>> allRules)
	{
		Collections.sort(allRules, (o1,o2)->{
			if (o1.containsKey(SEQ1) && o2.containsKey(SEQ1)) {
				Integer s1 = (Integer) o1.get(SEQ1);
				Integer s2 = (Integer) o2.get(SEQ1);
				return s1.compareTo(s2);
			}
			return 0;
		});
	}

	private void renderRuleEntry(List<Map<String, Object>> allRules)
	{
		// The span is closed by try-with-resources; tags are added only when the span reports
		// realtime tracing.
		try(EntityTraceSpan span = EntityTracer.create(TRACE_TYPE_RULES, "RulesPlugin.renderRuleEntry"))
		{
			// Properties of the main grid's row type, used to skip optional columns such as
			// description and enabled that a layout may not define.
			DataEntityPropertyCollection props = this.getModel().getEntryEntity(entryKey).getDynamicObjectType().getProperties();
			Map<String, Object> lockRuleIds = getLockRuleIds();
			for(Map<String, Object> rule : allRules) {
				// One new row per rule, in the sorted order, so the row index matches the rule's
				// position in the list.
				int rowKey = this.getModel().createNewEntryRow(entryKey);
				// Checks the model for an "id" property; layouts without it skip both the id and
				// the lock columns.
				if(this.getModel().getProperty(ID) != null) { // 主键id、可编辑标志lock
					this.renderId(rule,rowKey, lockRuleIds);
				}
				if( props.get(DESCRIPTION) != null) { // 动态属性，规则描述
					this.getModel().setValue(DESCRIPTION,rule.get(DESCRIPTION1), rowKey);
				}
				this.getModel().setValue(PRE_DESCRIPTION, rule.get(PRE_DESCRIPTION1), rowKey); // 触发条件描述
				if( props.get(ENABLED) != null) {
					// 规则中无“生效”属性时初始化为true
					this.getModel().setValue(ENABLED,rule.get(ENABLED1) == null ? true : rule.get(ENABLED1), rowKey);
				}

				int serviceType = getServiceType();
				if(serviceType == 1)
				{
					if(span.isRealtime()) {
						span.addLocaleTag("serviceType", 1);
					}

					// A blank RuleType is rendered as a form rule and rule_type stays empty; later
					// selection and save treat blank the same as FormRule.
					String ruleType = (String)rule.get(RULE_TYPE1);
					if(StringUtils.isBlank(ruleType))
					{
						this.renderFormRule(rule, rowKey); // 没有类型的认为是表单规则
						if(span.isRealtime()) {
							span.addLocaleTag("ruleType", ruleType == null? "null" : "emptyString");
						}
						continue;
					}
					// Stored so selectRowEvent, loadFirstRowData and checkKR can branch on the
					// row's rule type later.
					getModel().setValue(RULE_TYPE, ruleType, rowKey);

					// A RuleType other than FormRule or KFlowRule is recorded in rule_type but
					// gets no rendered content.
					if (RuleType.FormRule.name().equals(ruleType))
					{
						this.renderFormRule(rule, rowKey);
					} else if(RuleType.KFlowRule.name().equals(ruleType))
					{
						this.renderKFlowRule(rule, rowKey);
					}
				}
				else
				{
					if(span.isRealtime()) {
						span.addLocaleTag("serviceType", serviceType);
					}
					// With any other service type each rule is rendered as a form rule, whatever
					// its RuleType.
					this.renderFormRule(rule, rowKey);
				}
			}
		}
	}

	/**
	 * Writes the rule id and, when the id is in the lock cache and the row type has a lock column,
	 * sets lock to true for lock type "lock" and false for any other lock type.
	 */
	private void renderId(Map<String, Object> rule, int rowKey, Map<String, Object> lockRuleIds)
	{
		String ruleId = (String) rule.get(ID1);
		this.getModel().setValue(ID, ruleId, rowKey);
		if (lockRuleIds.containsKey(ruleId))
		{
			// 分录无“LOCK”属性时跳过
			DynamicObjectCollection doc = this.getModel().getEntryEntity(entryKey);
			boolean hasIsLockProp = doc.getDynamicObjectType().getProperties().containsKey(LOCK);
			if (hasIsLockProp) {
				if (LOCK.equals(lockRuleIds.get(ruleId)))
				{
					this.getModel().setValue(LOCK, true, rowKey);
				} else {
					this.getModel().setValue(LOCK, false, rowKey);
				}
			}
		}
	}

	/**
	 * Action lists are stored as JSON text; a missing list becomes "[]" so later parsing yields an
	 * empty list instead of failing on null.
	 */
	private void renderFormRule(Map<String, Object> rule, int rowKey)
	{
		this.getModel().setValue(PRECONDITION, rule.get(PRECONDITION1), rowKey);
		this.getModel().setValue(TRUE_ACTIONS,rule.get(TRUE_ACTIONS1) == null ? "[]" : SerializationUtils.toJsonString(rule.get(TRUE_ACTIONS1)), rowKey);

		// Checked against the form's data entity properties, so the false actions column is
		// written only when the false grid exists.
		if(this.getModel().getDataEntityType().getProperties().get(falseEntryKey) != null) {
			this.getModel().setValue(FALSE_ACTIONS,rule.get(FALSE_ACTIONS1) == null ? "[]" : SerializationUtils.toJsonString(rule.get(FALSE_ACTIONS1)), rowKey);
		}
	}

	/**
	 * Writes the reference settings JSON with KFId, TriggerTime and RefId, using "" for each
	 * missing key; a rule with KFId "k1" and no RefId gives RefId "" in the JSON.
	 */
	private void renderKFlowRule(Map<String, Object> rule, int rowKey)
	{
		// 规则描述不可编辑
		this.getView().setEnable(Boolean.FALSE, rowKey, PRE_DESCRIPTION);

		// 设置引用设置
		Map<String,Object> refSetting = new HashMap<>(5);
		refSetting.put(KEY_KFID, rule.get(KEY_KFID) == null ? "" : rule.get(KEY_KFID));
		refSetting.put(KEY_TRIGGER_TIME, rule.get(KEY_TRIGGER_TIME) == null ? "" : rule.get(KEY_TRIGGER_TIME));
		refSetting.put(KEY_REF_ID, rule.get(KEY_REF_ID) == null ? "" : rule.get(KEY_REF_ID));
		this.getModel().setValue(REFERENCE_SETTINGS, SerializationUtils.toJsonString(refSetting), rowKey);

		// 设置触发时机
		this.getModel().setValue(FLOW_TRIGGER_TIME, rule.get(KEY_TRIGGER_TIME), rowKey);
	}

	/**
	 * 加载第一行
	 */
	private void loadFirstRowData()
	{
		EntryGrid grid = this.getControl(entryKey);
		// getFocusRow can be negative when nothing is focused; it is clamped to row 0.
		int currentRow = grid.getEntryState().getFocusRow();
		if (currentRow <= 0)
		{
			currentRow = 0;
		}

		IDataModel model = this.getModel();
		// Without K-flow handling every row is a form rule, so the action grids are filled
		// directly from the row's action columns.
		if(this.getServiceType() != 1)
		{
			Map<String, Object> map = new HashMap<>();
			map.put(TRUE_ACTIONS1, model.getValue(TRUE_ACTIONS, currentRow));
			if(this.getModel().getDataEntityType().getProperties().get(falseEntryKey) != null) {
				map.put(FALSE_ACTIONS1, model.getValue(FALSE_ACTIONS, currentRow));
			}
			// createConditionData parses the JSON strings collected here and creates the action
			// grid rows.
			createConditionData(map);
		}
		else
		{
			String ruleType = (String) model.getValue(RULE_TYPE, currentRow);
			if(StringUtils.isBlank(ruleType) || RuleType.FormRule.name().equals(ruleType))
			{
				Map<String, Object> map = new HashMap<>();
				map.put(TRUE_ACTIONS1, model.getValue(TRUE_ACTIONS, currentRow));
				if(this.getModel().getDataEntityType().getProperties().get(falseEntryKey) != null) {
					map.put(FALSE_ACTIONS1, model.getValue(FALSE_ACTIONS, currentRow));
				}

				createConditionData(map);
			} else if(RuleType.KFlowRule.name().equals(ruleType))
			{
				// A K-flow row shows the reference panel instead of action grids.
				this.selectKFlow(currentRow);
			}
		}
	}

	@Override
	public void afterBindData(EventObject e)
	{
		// Selects the focused row, or row 0 when focus is non-positive, then replays a row click
		// so the action grids and lock state match that row.
		EntryGrid grid = this.getControl(entryKey);
		int currentRow = grid.getEntryState().getFocusRow();
		if (currentRow <= 0)
		{
			currentRow = 0;
			int[] selectRow = {currentRow};
			grid.selectRows(selectRow, currentRow);
		}
		else
		{
			int[] selectRow = {currentRow};
			grid.selectRows(selectRow, currentRow);
		}
		// A synthetic click runs the same selection and lock logic as a user click on the row.
		entryRowClick(new RowClickEvent(grid, currentRow));
		// Locks every cached locked row, while the row click above handled just the selected one.
		initEntry();
		lockAddButton();
		// 获取涉及字段
		IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
		// Sends the main grid's rule encoding elements to the client through the view proxy.
		DecodeHandlerFactory.sendRuleEncodingElements(entryKey, clientViewProxy);
	}

	/**
	 * Disables the "add" button when the element's lock type is "lock": entity metadata is checked
	 * with the BizRule lock type and master id, form metadata with the FormRule lock type and root
	 * entity pk id; other metaTypes leave "add" untouched.
	 */
	private void lockAddButton()
	{
		String metaType = (String) this.getView().getFormShowParameter().getCustomParam(META_TYPE);
		String entityId = (String) this.getView().getFormShowParameter().getCustomParam("itemId");
		if(StringUtils.isBlank(entityId)) {
			return;
		}

		// When itemId does not resolve to entity metadata, the root entity id from the context is
		// tried; if that also fails the button stays enabled.
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
		if(entityMetadata == null)
		{
			entityId = getRootEntityId();
			entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
			if (entityMetadata == null) {
				return;
			}
		}
		String addLockType = "";
		if ("entitymeta".equals(metaType))
		{
			addLockType = ExtensibleDao.getExtLockType(entityMetadata, "BizRule",
					entityMetadata.getModelType(), entityMetadata.getMasterId(), "").toString();
		} else if (META_TYPE_FORM.equals(metaType))
		{
			String pkId = ((EntityMetadata) entityMetadata).getRootEntity().getPkId();
			FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(entityId, MetaCategory.Form);
			addLockType = ExtensibleDao.getExtLockType(formMetadata, "FormRule",
					formMetadata.getModelType(), pkId, "").toString();
		}

		if (LOCK.equals(addLockType))
		{
			this.getView().setEnable(Boolean.FALSE, "add");
		}
	}

	/**
	 * For extension metadata (dev type IS_EXT), gathers the rules of the base metadata named by
	 * parentId, asks for each rule's lock type on the extension, and caches the ruleId-to-lockType
	 * map as JSON in the page cache.
	 */
	private void initExtensible()
	{
		Object value = this.getView().getFormShowParameter().getCustomParams().get(VALUE);
		if(StringUtils.isBlank(value)) {
			return;
		}
		List<Map<String, Object>> ruleValues = (List<Map<String, Object>>) value;

		String metaType = (String) this.getView().getFormShowParameter().getCustomParam(META_TYPE);
		String entityId = (String) this.getView().getFormShowParameter().getCustomParam("itemId");

		// "formmeta" reads form metadata; any other metaType reads entity metadata.
		MetaCategory metaCategory = MetaCategory.Entity;
		if(META_TYPE_FORM.equals(metaType))
		{
			metaCategory = MetaCategory.Form;
		}
		AbstractMetadata metadata = MetadataDao.readMeta(entityId, metaCategory);
		if(metadata == null)
		{
			entityId = getRootEntityId();
			metadata = MetadataDao.readMeta(entityId, metaCategory);
			if(metadata == null)
			{
				return;
			}
		}
		if (!IS_EXT.equals(metadata.getDevType()))
		{
			return;
		}

		if ("entitymeta".equals(metaType))
		{
			// Locks are computed for the rules inherited from the base metadata, not for rules
			// defined on the extension itself.
			EntityMetadata oriEntityMetadata = (EntityMetadata) ExtensibleDao.getBaseMetadata(metadata.getParentId(), MetaCategory.Entity);
			List<EntityItem<?>> entityItems = oriEntityMetadata.getItems();
			List<BizRule> rules = new ArrayList<>(10);
			for (EntityItem entityItem : entityItems)
			{
				if (entityItem instanceof EntryEntity) {
					rules.addAll(((EntryEntity) entityItem).getRules());
				}
			}
			List<BizRule> rootEntityRules = oriEntityMetadata.getRootEntity().getRules();
			rules.addAll(rootEntityRules);
			Map<String,Object> rulesLockType = new HashMap<>(rules.size());
			for (BizRule rule : rules)
			{
				String ruleId = rule.getId();
				ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(metadata, "BizRule",
						metadata.getModelType(), metadata.getMasterId(), ruleId);
				rulesLockType.put(ruleId, lockType.toString());
			}

			if (!rulesLockType.isEmpty()) {
				this.getPageCache().put(LOCK_RULES_CACHE, SerializationUtils.toJsonString(rulesLockType));
			}

		} else if (META_TYPE_FORM.equals(metaType)) {
			FormMetadata oriFormMetadata = (FormMetadata) ExtensibleDao.getBaseMetadata(metadata.getParentId(), MetaCategory.Form);
			List<BizRule> rules = new ArrayList<>(10);
			List<ControlAp<?>> formItems = oriFormMetadata.getItems();
			// Rules are gathered from entry APs, list grid views, card entry rows and card row
			// panels, then from the root AP below.
			for (ControlAp formItem : formItems)
			{
				if (formItem instanceof EntryAp)
				{
					rules.addAll(((EntryAp) formItem).getRules());
				} else if (formItem instanceof ListGridViewAp) {
					rules.addAll(((ListGridViewAp) formItem).getClientRules());
				} else if (formItem instanceof CardEntryRowAp) {
					rules.addAll(((CardEntryRowAp) formItem).getClientRules());
				} else if (formItem instanceof CardRowPanelAp) {
					rules.addAll(((CardRowPanelAp) formItem).getClientRules());
				}
			}
			List<FormRule> rootFormRules = oriFormMetadata.getRootAp().getRules();
			rules.addAll(rootFormRules);

			FormMetadata extFormMetadata = (FormMetadata) MetadataDao.readMeta(entityId, MetaCategory.Form);
			String elementId = ""; // 实体或表单元素pkId
			// The lock lookup key is the extension's root AP pk id when entityId is the form's own
			// entity, and the extension's parent id otherwise.
			if (StringUtils.isNotBlank(entityId) && entityId.equals(extFormMetadata.getEntityId())) {
				elementId = ((FormMetadata) metadata).getRootAp().getPkId();
			} else {
				elementId = extFormMetadata.getParentId();
			}

			Map<String,Object> rulesLockType = new HashMap<>(rules.size());
			for (BizRule ruleValue : rules)
			{
				String ruleId = ruleValue.getId();
				ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(extFormMetadata, "FormRule",
						extFormMetadata.getModelType(), elementId, ruleId);
				rulesLockType.put(ruleId, lockType.toString());
			}
			// The cache is written when at least one base rule exists; with none, no lock map is
			// cached.
			if (!rulesLockType.isEmpty()) {
				this.getPageCache().put(LOCK_RULES_CACHE, SerializationUtils.toJsonString(rulesLockType));
			}
		}
	}

	/**
	 * Locks each main-grid row whose rule id maps to "lock"; Seq is 1-based, so a locked rule at
	 * Seq 3 locks row index 2.
	 */
	private void initEntry()
	{
		String lockRules = this.getPageCache().get(LOCK_RULES_CACHE);
		if(StringUtils.isNotBlank(lockRules))
		{
			List<Integer> lockRows = new ArrayList<>(10);
			Map<String, Object> lockRuleIds = SerializationUtils.fromJsonString(lockRules, Map.class);
			DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(entryKey);
			for (DynamicObject dynamicObject : dynamicObjects)
			{
				String ruleId = dynamicObject.getString(ID);
				Integer row = (Integer) dynamicObject.get(SEQ);
				// Scans the keys for an exact match with the row's rule id and requires that id's
				// lock type to be "lock".
				for (String lockRuleId : lockRuleIds.keySet())
				{
					if (lockRuleId.equals(ruleId) && LOCK.equals(lockRuleIds.get(ruleId)))
					{
						lockRows.add(row - 1);
					}
				}
			}
			if (!lockRows.isEmpty()) {
				Integer[] integers = lockRows.toArray(new Integer[lockRows.size()]);
				// Unboxes the collected indexes into the int array setRowLock expects.
				int[] rows = Arrays.stream(integers).mapToInt(Integer::valueOf).toArray();
				EntryGrid entryGrid = this.getControl(entryKey);
				entryGrid.setRowLock(Boolean.TRUE, rows);
			}
		}
	}

    /**
     * Passes the first context element as "context" and the last element's first map as
     * "controlAp" type and "controlId"; the context must be a non-empty list whose last element
     * holds a map with "Id" and "_Type_".
     */
    protected void attachParameter(FormShowParameter parameter){
        Object context = this.getView().getFormShowParameter()
                .getCustomParams().get(CONTEXT);
        List<List<Map<String, Object>>> contextList =
                (List<List<Map<String, Object>>>)this.getView()
                        .getFormShowParameter().getCustomParams().get(CONTEXT);
        context = contextList.get(0);
        // "_Type_" holds a simple class name that the switch below maps to a metadata package.
        String controlId = contextList.get(contextList.size()-1).get(0).get("Id").toString();
        String clzName = contextList.get(contextList.size()-1).get(0).get("_Type_").toString();
        parameter.setCustomParam("controlAp",clzName);
        parameter.setCustomParam(CONTEXT,context);
        String prefix = null;
        // For example "CardEntryAp" resolves to "kd.bos.metadata.form.cardentry.CardEntryAp"; an
        // unlisted type returns here, with "controlAp" and "context" already set but no
        // "controlId".
        switch (clzName) {
            case "EntryAp" : prefix = "kd.bos.metadata.form.control."; break;
            case "ListGridViewAp" :
            case "CardRowPanelAp" :
            case "ListCardViewAp"   :  prefix =  "kd.bos.metadata.list."; break;
            case "CardEntryRowAp" :
            case "CardEntryAp" :
            case "SubCardEntryAp" :  prefix = "kd.bos.metadata.form.cardentry.";break;
            default: return;
        }
        try {
            // newInstance needs an accessible no-argument constructor; any reflective failure is
            // logged and shown as an error notification.
            Class<?> clz = Class.forName(prefix+clzName);
            Object newInst = clz.newInstance();
            if(newInst instanceof EntryAp
                    || newInst instanceof ListCardViewAp
                    || newInst instanceof ListGridViewAp
                    || newInst instanceof CardRowPanelAp
                    || newInst instanceof CardEntryAp
                    || newInst instanceof CardEntryRowAp) {
                parameter.setCustomParam("controlId", controlId);
            }
        } catch (Exception e) {
        	log.info(e.getMessage());
            this.getView().showErrorNotification(
                    ResManager.loadKDString("规则出现错误。", "RulesPlugin_0",
                            BOS_DESIGNER_PLUGIN, new Object[0]));
        }
    }
	/**
	 * 增加。
	 */
	private void add() {
		// For serviceType 1 the new row is tagged FormRule, the action panel is shown and the
		// K-flow fields are cleared, so nothing from a previously selected K-flow row carries
		// over.
		int rowKey = this.addRule();
		if(this.getServiceType() == 1)
		{
			this.hideFlexAp(REFSETTING_AP);
			this.clearKFSetting();
			this.getModel().setValue(RULE_TYPE, RuleType.FormRule.name(), rowKey);
		}
	}

	private int addRule()
	{
		// The new row is selected both in the entry state and on the client, then both action
		// grids are emptied, since a new rule has no actions yet.
		int rowKey = this.getModel().createNewEntryRow(entryKey);
		EntryGrid grid = this.getView().getControl(entryKey);
		grid.getEntryState().selectRow(rowKey);
		grid.selectRows(rowKey);
		this.getModel().deleteEntryData(trueEntryKey);
		if (isEntryGridExist(falseEntryKey)) {
			this.getModel().deleteEntryData(falseEntryKey);
		}
		// An empty rule id makes lockEntryRowAndDeleteBtn re-enable the toolbar buttons and clear
		// the double-click lock flag.
		lockEntryRowAndDeleteBtn("", grid, rowKey);
		return rowKey;
	}

	private void clearKFSetting()
	{
		IDataModel model = this.getModel();
		// The resets are written in the model's init mode, and the panel is refreshed with
		// updateView afterwards so the client shows the cleared values.
		model.beginInit();
		for(String field : FIELDS)
		{
			model.setValue(field, null);
			this.getView().setEnable(Boolean.TRUE, field);
		}
		model.endInit();
		this.getView().updateView(REFSETTING_AP);
	}

	private void hideFlexAp(String hideApKey)
	{
		// Any key other than REFSETTING_AP hides the action panel and shows the reference panel;
		// REFSETTING_AP does the opposite.
		String hideAp = TRUEORFALSE_FLEXAP;
		String showAp = REFSETTING_AP;
		if (REFSETTING_AP.equals(hideApKey))
		{
			hideAp = REFSETTING_AP;
			showAp = TRUEORFALSE_FLEXAP;
		}
		this.getView().setVisible(Boolean.FALSE, hideAp);
		this.getView().setVisible(Boolean.TRUE, showAp);
	}

	private void refKFlow()
	{
		// Adds a K-flow rule row: the reference panel is shown with cleared fields, and the
		// description is set to "-" and disabled.
		int rowKey = this.addRule();
		this.hideFlexAp(TRUEORFALSE_FLEXAP);
		this.clearKFSetting();
		// The "-" placeholder satisfies generalCheck's required condition description, which a
		// K-flow row never edits.
		this.getModel().setValue(PRE_DESCRIPTION, HYPHEN, rowKey);
		this.getView().setEnable(Boolean.FALSE, rowKey, PRE_DESCRIPTION);
		this.getModel().setValue(RULE_TYPE, RuleType.KFlowRule.name(), rowKey);
	}

	/**
	 * 打开动作编辑界面添加动作
	 * @param key 回调标识
	 */
	protected void ruleAdd(String key)
	{
		// Opens the action editor modally; the callback id is the bare key ("trueadd" or
		// "falseadd"), so closedCallBack appends a row and saveActions reads every row from the
		// grid.
		Map<String, Object> para = new HashMap<>();
		para.put("formId", "ide_serviceedit");
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, key));
		showParameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
		attachParameter(showParameter);
		showParameter.setCustomParam(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
		showParameter.setCustomParam("serviceType", this.getServiceType());
		// Hook for subclasses to mark the parameter before the form is shown.
		this.setFromTag(showParameter);// 设置来源标识

		this.getView().showForm(showParameter);
	}

	protected void setFromTag(FormShowParameter formShowParameter) { // 打开表单前调用，子类可重写
	}

	/**
	 * 条件设置修改。
	 */
	protected void ruleUpdate(String update, String entryKey, String ruleName, String ruleId, String expression, String ret)
	{
		// Sends the focused action row's name, id, expression and RET to the action editor; the
		// callback id "trueupdate&2" for focus row 2 tells closedCallBack and saveActions which
		// row to replace.
		Map<String, Object> currentRow = new HashMap<>();
		AbstractGrid grid = this.getView().getControl(entryKey);
		if(grid == null){
			return;
		}
		int selectRows  = grid.getEntryState().getFocusRow();
		int count = this.getModel().getEntryRowCount(entryKey);

		// A focus of -1 or an empty action grid shows the select-rule tip instead of opening the
		// editor.
		if (selectRows > -1 && count > 0)
		{
			IDataModel rowData = this.getModel();
			if (rowData != null)
			{
				currentRow.put("RuleName", rowData.getValue(ruleName, selectRows));
				currentRow.put("RuleId", rowData.getValue(ruleId, selectRows));
				currentRow.put(EXPRESSION, rowData.getValue(expression, selectRows));
				currentRow.put("RET", rowData.getValue(ret, selectRows));
				FormShowParameter parameter = new FormShowParameter();
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				parameter.setFormId("ide_serviceedit");
				parameter.setCustomParam(VALUE, currentRow);
				parameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
				parameter.setCloseCallBack(new CloseCallBack(this, update + "&" + selectRows));
				attachParameter(parameter);
				parameter.setCustomParam(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
				parameter.setCustomParam("serviceType", this.getServiceType());
				this.setFromTag(parameter);
				this.getView().showForm(parameter);

			} else
				this.getView().showTipNotification(ResManager.loadKDString(STRING, RULES_PLUGIN_1, "bos-designer-plugin", new Object[0]));
		} else
			this.getView().showTipNotification(ResManager.loadKDString(STRING, RULES_PLUGIN_1, "bos-designer-plugin", new Object[0]));
	}

	protected void delete()
	{
		// Clears both action grids before deleting the selected rule rows, so no actions of a
		// deleted rule stay on screen.
		EntryGrid grid = this.getView().getControl(entryKey);
		int[] selectRows = grid.getEntryState().getSelectedRows();
		if (selectRows != null && selectRows.length > 0){

			this.getModel().deleteEntryData(trueEntryKey);
			if (isEntryGridExist(falseEntryKey)) {
				this.getModel().deleteEntryData(falseEntryKey);
			}
			this.getModel().deleteEntryRows(entryKey, selectRows);
			if (this.getServiceType() == 1) {
				this.clearKFSetting();
			}
		}
		else
			this.getView().showTipNotification(ResManager.loadKDString(STRING, RULES_PLUGIN_1, "bos-designer-plugin", new Object[0]));
        // Runs whether or not rows were deleted: it selects the last remaining row, so with 4 rows
        // and one deleted, count 3 selects row 2.
        int count = this.getModel().getEntryRowCount(entryKey);
		if(count > 0)
        {
            count = count - 1;
            selectRowEvent(count);
            // 删除后选中行锁定状态维护
			int[] newSelectRows = grid.getEntryState().getSelectedRows();
            if (newSelectRows == null || newSelectRows.length == 0) {
                return;
            }
            int index = newSelectRows[0];
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
            DynamicObject dynamicObject = (DynamicObject) entryEntity.get(index);
            String currentRuleId = (String) dynamicObject.get(ID);
            lockEntryRowAndDeleteBtn(currentRuleId, grid, index);
        }
	}

	protected void delete(String entryKey)
	{
		// Deletes the selected rows of an action grid; itemClick then calls saveActions to write
		// the shorter list back into the rule row.
		AbstractGrid grid = this.getView().getControl(entryKey);
		int[] selectRows = grid.getEntryState().getSelectedRows();

		if (selectRows != null && selectRows.length > 0){
			this.getModel().deleteEntryRows(entryKey, selectRows);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择规则", "RulesPlugin_2",
					BOS_DESIGNER_PLUGIN, new Object[0]));
		}
	}

	/**
	 * 条件设置上移。
	 * @param entryKey 分录标识
	 */
	private void up(String entryKey)
	{
		// Moves the selected rows up, refusing when nothing is selected, when the first selected
		// row is row 0, or when the row above is locked.
		AbstractGrid grid = this.getView().getControl(entryKey);
		if(grid == null){
			return;
		}

		int[] rowsIndex = grid.getEntryState().getSelectedRows();
		if(rowsIndex.length < 1 || rowsIndex[0] < 0)
		{
			this.getView().showTipNotification(ResManager.loadKDString("请选择单据体项。", "RulesPlugin_3",
					BOS_DESIGNER_PLUGIN, new Object[0]));
		} else if(rowsIndex.length > 0 && rowsIndex[0] == 0)
		{
			this.getView().showTipNotification(ResManager.loadKDString("已经为第一行。", "RulesPlugin_4",
					BOS_DESIGNER_PLUGIN, new Object[0]), 1000);
		} else {
			if (RulesPlugin.entryKey.equals(entryKey)) {
				DynamicObjectCollection doc = this.getModel().getEntryEntity(entryKey);
				boolean hasIsLockProp = doc.getDynamicObjectType().getProperties().containsKey(LOCK);
				// 分录无“lock”属性时跳过
				if (hasIsLockProp) {
					// The lock column must hold a Boolean here; for selected row 3, a true lock on
					// row 2 blocks the move.
					boolean canUp = (boolean) this.getModel().getValue(LOCK, rowsIndex[0] - 1);
					if (canUp) {
						this.getView().showTipNotification(ResManager.loadKDString("上一行已经被锁定，故不能上移。",
								"RulesPlugin_16", BOS_DESIGNER_PLUGIN, new Object[0]), 1000);
						return; // 上移目标行被锁定，提示，不能越过其上移
					}
				}
			}
			// The whole selection moves, though only the row above the first selected row is
			// checked for a lock.
			this.getModel().moveEntryRowsUp(entryKey, rowsIndex);
		}
	}

	private void down(String entryKey){
		AbstractGrid grid = this.getView().getControl(entryKey);
		if(grid == null){
			return;
		}
		// Refuses with a tip when nothing is selected or the grid is empty, and when the first
		// selected row is already the last row.
		int[] rowsIndex = grid.getEntryState().getSelectedRows();
		int rowLength = this.getModel().getEntryRowCount(entryKey);
		if(rowsIndex.length < 1 || rowLength <= 0)
		{
			this.getView().showTipNotification(ResManager.loadKDString("请选择单据体项", "RulesPlugin_5",
					BOS_DESIGNER_PLUGIN, new Object[0]), 1000);
		} else if(rowsIndex.length > 0 && rowsIndex[0] == rowLength - 1)
		{
			this.getView().showTipNotification(ResManager.loadKDString("已经为最后一行", "RulesPlugin_6",
					BOS_DESIGNER_PLUGIN, new Object[0]), 1000);
		} else {

			if (RulesPlugin.entryKey.equals(entryKey)) {
				DynamicObjectCollection doc = this.getModel().getEntryEntity(entryKey);
				boolean hasIsLockProp = doc.getDynamicObjectType().getProperties().containsKey(LOCK);
				// 分录无“lock”属性时跳过
				if (hasIsLockProp) {
					// Checks the row below the first selected row; if its lock column is true the
					// move is refused.
					boolean canUp = (boolean) this.getModel().getValue(LOCK, rowsIndex[0] + 1);
					if (canUp) {
						this.getView().showTipNotification(ResManager.loadKDString("下一行已经被锁定，故不能下移。",
								"RulesPlugin_17", BOS_DESIGNER_PLUGIN, new Object[0]), 1000);
						return; // 下移目标行被锁定，提示，不能越过其下移
					}
				}
			}
			this.getModel().moveEntryRowsDown(entryKey, rowsIndex);
		}
	}

	/**
	 * Builds the precondition designer parameter from the focused rule row's description and
	 * condition; the callback id "predescription&row" lets closedCallBack write the result back to
	 * that row.
	 */
	protected FormShowParameter getFormShowParameter(String condition)
	{
		AbstractGrid entryGrid = this.getView().getControl(entryKey);
		int entrySelRow = entryGrid.getEntryState().getFocusRow();
		Map<String, Object> clientParams = this.getView().getFormShowParameter().getCustomParams();
		Map<String, Object> para = new HashMap<>();
		Map<String, Object> currentPreDate = new HashMap<>();
		currentPreDate.put("RuleDescription", this.getModel().getValue(PRE_DESCRIPTION, entrySelRow));
		currentPreDate.put("RuleCondition", this.getModel().getValue(PRECONDITION, entrySelRow));

		para.put("formId", "ide_preconditiondesign");
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, condition + "&" + entrySelRow));
		showParameter.setCustomParam(VALUE, currentPreDate);
		showParameter.setCustomParam(CONTEXT, clientParams.get(CONTEXT));
		showParameter.setCustomParam(META_TYPE, clientParams.get(META_TYPE));//所属实体or表单等各种标识
		showParameter.setCustomParam("ruleFormId", this.getView().getFormShowParameter().getFormId());//父表单标识

		return  showParameter;
	}

	protected void ruleCondition(String condition)
	{
		IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class); //获得服务

		// Clears the client text of the "TextAreaField" property before the designer opens.
		proxy.setFieldProperty("TextAreaField", "text", "");
		FormShowParameter showParameter = getFormShowParameter(condition);
		this.getView().showForm(showParameter);
	}

	/**
	 * TrueActions must be present and non-null when the map is non-empty, since its string form is
	 * parsed without a null check.
	 */
	private void createConditionData(Map<String, Object> ops)
	{
		if(ops != null && ops.size() > 0)
		{
			List<Map<String, Object>> trueList = SerializationUtils.fromJsonString(ops.get(TRUE_ACTIONS1).toString(), List.class);
			if(trueList != null && trueList.size() > 0)
				this.initEntity(trueList, trueEntryKey, TRUE_RULE_ID, TRUE_RULE_NAME, TRUE_EXPRESSION, TRUE_RAISE_EVENT_TYPE);
			if(this.getModel().getDataEntityType().getProperties().get(falseEntryKey) != null) {
				List<Map<String, Object>> falseList = SerializationUtils.fromJsonString(ops.get(FALSE_ACTIONS1).toString(), List.class);
				if(falseList != null && falseList.size() > 0) {
					this.initEntity(falseList, falseEntryKey, FALSE_RULE_ID, FALSE_RULE_NAME, FALSE_EXPRESSION, FALSE_RAISE_EVENT_TYPE);
				}
			}
		}
	}

	/**
	 * Creates one action row per map; when ActionType is found in FormRuleActionTypeCache the id,
	 * name and RET columns are filled too. Each map needs an "ActionType" entry, because its
	 * string form is taken without a null check.
	 */
	private void initEntity(List<Map<String, Object>> trueList, String entityName, String ruleId, String ruleName, String expName, String retName)
	{
		if (!isEntryGridExist(entityName)) {
			return;
		}

		for(int i=0; i<trueList.size(); i++)
		{
			int rowKey = this.getModel().createNewEntryRow(entityName);
			FormRuleActionType tempMetaData = FormRuleActionTypeCache.geFormRuleActionType(trueList.get(i).get("ActionType").toString());
			if(tempMetaData != null)
			{
				this.getModel().setValue(ruleId, tempMetaData.getId(), rowKey);
				this.getModel().setValue(ruleName, trueList.get(i).get(DESCRIPTION1) == null ? "" : trueList.get(i).get(DESCRIPTION1).toString(), rowKey);
				this.getModel().setValue(retName, trueList.get(i).get("RET") == null ? "" : trueList.get(i).get("RET").toString(), rowKey);
			}
			// The full action map is kept as JSON in the expression column, which saveActions
			// later parses back when rebuilding the rule's action list.
			this.getModel().setValue(expName, SerializationUtils.toJsonString(trueList.get(i)), rowKey);
		}
	}

	private void selectKFlow(int selectRow)
	{
		IDataModel model = this.getModel();

		// Empties both action grids and the K-flow fields so nothing from the previously selected
		// row stays visible.
		model.deleteEntryData(trueEntryKey);
		if (isEntryGridExist(falseEntryKey)) {
			model.deleteEntryData(falseEntryKey);
		}
		this.clearKFSetting();

		this.hideFlexAp(TRUEORFALSE_FLEXAP);
		String refStr = (String)this.getModel().getValue(REFERENCE_SETTINGS, selectRow);
		// Non-blank reference settings take precedence; the row's trigger time alone is used only
		// when no settings JSON is stored.
		if (StringUtils.isNotBlank(refStr))
		{
			Map<String,Object> refSetting = SerializationUtils.fromJsonString(refStr, Map.class);
			initKFRefSetting(refSetting, selectRow);
		} else {
			if (model.getValue(FLOW_TRIGGER_TIME, selectRow) instanceof Integer) { // 无引用设置时按触发时机初始化
				model.beginInit();
				initTriggerTime(model, selectRow);
				model.endInit();
			}
		}

		this.getView().updateView(REFSETTING_AP);
	}

	/**
	 * Tests the trigger time bit flags: Create sets time_create and disables time_load; Load is
	 * checked only when Create is absent and disables time_create; FieldChanged is set
	 * independently.
	 */
	private void initTriggerTime(IDataModel model, int selectRow) {
		int triggerTime = (int)model.getValue(FLOW_TRIGGER_TIME, selectRow);
		boolean isCreate = (triggerTime & TriggerTime.Create.getValue()) != 0;
		if (isCreate) {
			model.setValue(TIME_CREATE, Boolean.TRUE);
			this.getView().setEnable(Boolean.FALSE, TIME_LOAD); // 新建时为true，disable载入时
		} else {
			if ((triggerTime & TriggerTime.Load.getValue()) != 0)
			{
				model.setValue(TIME_LOAD, Boolean.TRUE);
				this.getView().setEnable(Boolean.FALSE, TIME_CREATE); // 载入时为true，disable新建时
			}
		}
		model.setValue(TIME_FIELD_CHANGED,
				Boolean.valueOf((triggerTime & TriggerTime.FieldChanged.getValue()) != 0));
	}

	/**
	 * Sets the K-flow field from KFId, while the trigger checkboxes come from the row's
	 * flowtriggertime column, not from the map's TriggerTime.
	 */
	private void initKFRefSetting(Map<String,Object> refSettingMap, int rowIndex)
	{
		IDataModel model = this.getModel();
		if (!CollectionUtils.isEmpty(refSettingMap))
		{
			model.beginInit();
			model.setValue(KFLOW_ID, refSettingMap.get(KEY_KFID));
			this.initTriggerTime(model, rowIndex);
			model.endInit();
			this.getView().updateView(REFSETTING_AP);
		}
	}

	/**
	 * 保存条件设置
	 */
	protected void saveRulesData()
	{
		// On validation failure the method returns before anything is sent back, leaving the
		// dialog open with the tip shown.
		List<Map<String, Object>> ruleMapList = new ArrayList<>(); // 所有规则
		List<Map<String, Object>> kRuleMapList = new ArrayList<>(); // K流规则
		if(!saveDataHelper(ruleMapList, kRuleMapList)) {
			return;
		}

		List<Map<String, Object>> paraList = new ArrayList<>(2);

		addRulePara(paraList, ruleMapList); // 规则表单参数

		addKRulePara(paraList, kRuleMapList); // K流规则参数

		// The parent receives a list with the all-rules parameter and, for serviceType 1, a K-flow
		// parameter.
		this.getView().returnDataToParent(paraList);
		this.getView().close();
	}

	private boolean saveDataHelper(List<Map<String, Object>> ruleMapList, List<Map<String, Object>> kRuleMapList)
	{
		DynamicObjectCollection collection = this.getModel().getEntryEntity(entryKey);
		// Validation stops at the first failing row; rows already converted are discarded along
		// with the lists.
		for (DynamicObject obj : collection)
		{
			DataEntityPropertyCollection props = obj.getDataEntityType().getProperties();
			Map<String,Boolean> checkMap = checkMustInput(obj, props);
			if (!checkMap.get("result")) {
				return Boolean.FALSE;
			}
			saveAllRules(obj, props, ruleMapList, kRuleMapList, checkMap.get("isKRule"));
		}
		return Boolean.TRUE;
	}

	private Map<String,Boolean> checkMustInput(DynamicObject obj, DataEntityPropertyCollection props)
	{
		// "isKRule" is added only once the general check passes; saveDataHelper never reads it
		// when "result" is false.
		Map<String,Boolean> checkMap = new HashMap<>(2);
		boolean result = generalCheck(obj, props);
		if (!result) {
			checkMap.put("result", Boolean.FALSE);
			return checkMap;
		}

		Map<String,Boolean> map1 = checkKR(obj);
		checkMap.put("result", map1.get("result"));
		checkMap.put("isKRule", map1.get("isKRule"));
		return checkMap;
	}

	private boolean generalCheck(DynamicObject obj, DataEntityPropertyCollection props)
	{
		// When both the condition description and the rule description are blank, the later
		// assignment wins, so the tip names the rule description.
		String mustInputField = "";
		if(StringUtils.isBlank(obj.get(PRE_DESCRIPTION)))
		{
			mustInputField = ResManager.loadKDString("条件设置", "RulesPlugin_14", BOS_DESIGNER_PLUGIN, new Object[0]);
		}
		if(props.get(DESCRIPTION) != null && StringUtils.isBlank(obj.get(DESCRIPTION)))
		{
			mustInputField = ResManager.loadKDString("规则描述", "RulesPlugin_7", BOS_DESIGNER_PLUGIN, new Object[0]);
		}
		if(StringUtils.isNotBlank(mustInputField))
		{
			// The tip names the row by Seq, so row index 0 is reported as row 1.
			this.getView().showTipNotification(String.format(ResManager.loadKDString("第%d行“%s”必填", "RulesPlugin_20",
					BOS_DESIGNER_PLUGIN, new Object[0]), obj.getInt(SEQ), mustInputField), 2000);
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	private Map<String,Boolean> checkKR(DynamicObject obj)
	{
		Map<String,Boolean> map = new HashMap<>(2);
		boolean result = Boolean.TRUE;
		boolean isKRule = Boolean.FALSE;
		// Applies only with serviceType 1 to rows whose rule_type is KFlowRule; every other row
		// passes with isKRule false.
		if (getServiceType() == 1
				&& obj.get(RULE_TYPE) != null
				&& RuleType.KFlowRule.name().equals(obj.get(RULE_TYPE)))
		{
			isKRule = Boolean.TRUE;
			// A trigger time of 0 fails, while a null trigger time skips this check.
			if (obj.get(FLOW_TRIGGER_TIME) != null && 0 == obj.getInt(FLOW_TRIGGER_TIME))
			{
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("第%d行K流引用设置中的“选择触发时机”至少选择一项。", "RulesPlugin_19",
								BOS_DESIGNER_PLUGIN, new Object[0]), obj.getInt(SEQ)));
				result = Boolean.FALSE;
			}

			// Blank reference settings fail only when the trigger time check passed, so one tip is
			// shown per row.
			if(result && StringUtils.isBlank(obj.get(REFERENCE_SETTINGS)) )
			{
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("第%d行K流引用设置中的“选择K流”不允许为空。", "RulesPlugin_18",
								BOS_DESIGNER_PLUGIN, new Object[0]), obj.getInt(SEQ)));
				result = Boolean.FALSE;
			}
		}
		map.put("isKRule", isKRule);
		map.put("result", result);
		return map;
	}

	private void saveAllRules(DynamicObject obj, DataEntityPropertyCollection props,
							  List<Map<String, Object>> ruleMapList, List<Map<String, Object>> kRuleMapList, boolean isKRule)
	{
		// Builds the saved map with Id, Seq, Description and Enabled, then adds K-flow or form
		// fields; every row goes to ruleMapList and K-flow rows also go to kRuleMapList.
		Map<String, Object> dataMap = new HashMap<>();
		if (this.getModel().getProperty(ID) != null)
		{
			String id = getOrCreateRuleId(obj);
			dataMap.put(ID1, id);
		}
		dataMap.put(SEQ1, obj.getInt(SEQ));
		if (props.get(DESCRIPTION) != null)
		{
			dataMap.put(DESCRIPTION1, obj.get(DESCRIPTION));
		}
		// The value is read from "enabled"; when the property is missing the rule is saved as
		// enabled.
		if( props.get(ENABLED) != null)
		{
			// A null enabled value, or a missing enabled column, saves the rule as enabled.
			dataMap.put(ENABLED1, obj.get(ENABLED) == null ? true : obj.get(ENABLED));
		} else {
			// 无“生效”属性时默认为true，即生效
			dataMap.put(ENABLED1, true);
		}

		if (isKRule) // K流规则
		{
			saveKRules(dataMap, obj);
			kRuleMapList.add(dataMap);
		} else {
			saveFormRule(dataMap, obj, props);
		}
		ruleMapList.add(dataMap); // 所有规则均在其中
	}

	/**
	 * A blank id gets a new Uuid16; the generated id goes into the saved map only, and the row's
	 * id column is left unchanged.
	 */
	private String getOrCreateRuleId(DynamicObject obj)
	{
		String id = (String) obj.get(ID);
		if(StringUtils.isEmpty(id)) {
			id = Uuid16.create().toString();
		}
		return id;
	}

	private void saveKRules(Map<String, Object> dataMap, DynamicObject obj)
	{
		// Blank settings leave the map with its common fields only; checkKR normally rejects such
		// rows first.
		if(StringUtils.isBlank(obj.get(REFERENCE_SETTINGS)))
		{
			return;
		}
		Map<String,Object> settingMap = SerializationUtils.fromJsonString((String)obj.get(REFERENCE_SETTINGS), Map.class);
		dataMap.put(KEY_KFID, settingMap.get(KEY_KFID));
		dataMap.put(KEY_REF_ID, settingMap.get(KEY_REF_ID));
		dataMap.put(KEY_TRIGGER_TIME, settingMap.get(KEY_TRIGGER_TIME));
		// K-flow rules are saved with Scene "rule", PreDescription "-" and RuleType KFlowRule,
		// plus ObjectId and BizAppId when those are non-blank.
		dataMap.put(KEY_SCENE, "rule");
		dataMap.put(PRE_DESCRIPTION1, HYPHEN);
		dataMap.put(RULE_TYPE1, RuleType.KFlowRule.name());

		if(StringUtils.isNotBlank(this.getRootEntityId())) {
			dataMap.put(OBJECT_ID, this.getRootEntityId());
		}
		if(StringUtils.isNotBlank(getBizAppId())) {
			dataMap.put(BIZ_APPID, getBizAppId());
		}
	}

	private void saveFormRule(Map<String, Object> dataMap, DynamicObject obj, DataEntityPropertyCollection props)
	{
		dataMap.put(PRECONDITION1, obj.get(PRECONDITION));
		dataMap.put(PRE_DESCRIPTION1, obj.get(PRE_DESCRIPTION));
		dataMap.put(RULE_TYPE1, RuleType.FormRule.name());

		Object trueactions = obj.get(TRUE_ACTIONS);
		if(!StringUtils.isBlank(trueactions))
		{
			// The JSON action strings are parsed back into lists, so the parent receives
			// structured action lists instead of strings.
			dataMap.put(TRUE_ACTIONS1,SerializationUtils.fromJsonString(obj.get(TRUE_ACTIONS).toString(), List.class));
		}
		// The false actions are read only when the row type defines that column.
		if(props.get(FALSE_ACTIONS) != null)
		{
			Object falseactions = obj.get(FALSE_ACTIONS);
			if(!StringUtils.isBlank(falseactions))
			{
				dataMap.put(FALSE_ACTIONS1,SerializationUtils.fromJsonString(obj.get(FALSE_ACTIONS).toString(), List.class));
			}
		}
	}

	private void addRulePara(List<Map<String, Object>> paraList, List<Map<String, Object>> ruleMapList)
	{
		// The all-rules parameter echoes itemId, metaType and propertyName from the incoming
		// parameters together with the rule list and a display alias.
		Map<String, Object> para = new HashMap<>();
		para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
		para.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
		para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
		para.put(VALUE, ruleMapList);

		// An empty alias is replaced by a tab character.
		String alias = getRuleAlias(ruleMapList).equals("") ? "\t" : (String) getRuleAlias(ruleMapList);

		para.put("alias", alias);//别名，显示生效规则的描述
		paraList.add(para);
	}

	private void addKRulePara(List<Map<String, Object>> paraList, List<Map<String, Object>> kRuleMapList)
	{
		// Without K-flow handling no second parameter is added; with it, the K-flow parameter is
		// added even when its list is empty.
		if (getServiceType() != 1) {
			return;
		}

		Map<String, Object> para = new HashMap<>();
		para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
		para.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
		para.put("propertyName", KFLOW_RULES);
		para.put(VALUE, kRuleMapList);
		paraList.add(para);
	}

	private String getBizAppId()
	{
		return (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
	}

	/**
	 * Joins the descriptions of enabled rules with "; ", falling back to PreDescription when
	 * Description is null. For enabled "A", enabled "B" and disabled "C" the result is "A; B";
	 * each map needs a non-null Enabled.
	 */
	protected Object getRuleAlias(List<Map<String, Object>> ruleMapList)
	{
		if (ruleMapList != null && !ruleMapList.isEmpty())
		{
			List<Map<String, Object>> ops = ruleMapList;
			StringBuilder alias = new StringBuilder();
			for (Map<String, Object> op : ops)
			{
				boolean enabled = Boolean.parseBoolean(op.get("Enabled").toString());
				String description = op.get(DESCRIPTION1) == null ?
						op.get(PRE_DESCRIPTION1).toString() : op.get(DESCRIPTION1).toString();
				if (enabled)
				{
					// On the first append the buffer is empty, so an empty string goes before the
					// description instead of the separator.
					alias.append(alias.length() == 0 ? alias.toString() : "; ").append(description);
				}
			}
			return alias.toString();
		}
		return "";
	}

	/**
	 * 按钮点击事件
	 */
	@Override
	public void click(EventObject evt) {
		// "btnok" saves and closes, the condition field opens the precondition designer, and
		// "detail" shows a fixed error notification.
		String key = ((Control) evt.getSource()).getKey();

		if (key.equals("btnok"))
			this.saveRulesData();
		else if (key.equals(PRE_DESCRIPTION))//点击条件设置事件
		{
			this.ruleCondition(PRE_DESCRIPTION);
			return;
		}
		else if (key.equals("detail")) {
			this.getView().showErrorNotification("sd");
		}
	}

	/**
	 * 输入字段过滤
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt)
	{
		// Narrows the K-flow picker using the business app id and the root entity's number through
		// KFlowSelectUtils.
		if (evt.getProperty().getName().equals(KFLOW_ID))
		{

			String appId = getBizAppId();
			String entityNumber = MetadataDao.getNumberById(this.getRootEntityId());
			KFlowSelectUtils.init(appId, entityNumber, evt);
		}
	}

	/**
	 * 字段变化处理
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();

		EntryGrid entryGrid = this.getControl(entryKey);
		if(entryGrid == null){
			return;
		}
		// Changes apply to the focused rule row, clamped to row 0 when focus is non-positive.
		int entryIndex = entryGrid.getEntryState().getFocusRow();
		if(entryIndex <= 0)
		{
			entryIndex = 0;
		}

		// Picking a K-flow rebuilds the reference settings with the trigger time from the current
		// checkboxes.
		if (KFLOW_ID.equals(propName)) {
			updateRef(getKFlowTriggerTime(), entryIndex);
		} else {
			// Create and load exclude each other: checking one disables the other, and every
			// trigger change recomputes the stored trigger time and reference.
			if (TIME_CREATE.equals(propName)) {
				disableTriggerTime(e, TIME_LOAD);
				updateTriggerTime(entryIndex);
			} else if (TIME_LOAD.equals(propName)) {
				disableTriggerTime(e, TIME_CREATE);
				updateTriggerTime(entryIndex);
			} else if (TIME_FIELD_CHANGED.equals(propName)) {
				updateTriggerTime(entryIndex);
			}
		}
	}

	private void updateTriggerTime(int entryIndex)
	{
		// The stored trigger time is written in init mode, then the reference settings are rebuilt
		// with the same value.
		int triggerTime = getKFlowTriggerTime();
		this.getModel().beginInit();
		this.getModel().setValue(FLOW_TRIGGER_TIME, triggerTime, entryIndex);
		this.getModel().endInit();
		updateRef(triggerTime, entryIndex);
	}

	private void disableTriggerTime(PropertyChangedArgs e, String time)
	{
		ChangeData[] changeData = e.getChangeSet();
		// Reads the first change entry; a Boolean true disables the other checkbox and false
		// enables it again.
		Object newValue = changeData[0].getNewValue();
		if (newValue instanceof Boolean)
		{
			this.getView().setEnable(!((Boolean) newValue), time);
		}
	}

	private void updateRef(int triggerTime, int entryIndex)
	{
		// With no K-flow chosen the reference is left as is, so trigger changes made first only
		// update flowtriggertime.
		DynamicObject kflow = (DynamicObject) this.getModel().getValue(KFLOW_ID);
		if (kflow == null) {
			return;
		}
		String kfId = String.valueOf(kflow.get(ID));
		updateRefHelper(kfId, triggerTime, entryIndex);
	}

	private void updateRefHelper(String kfId, int triggerTime, int entryIndex)
	{
		Map<String,Object>refSetting = new HashMap<>(5);
		refSetting.put(KEY_KFID, kfId);
		refSetting.put(KEY_TRIGGER_TIME, triggerTime);
		// A new RefId is generated from "t_kf_reference" on each call, so every K-flow or trigger
		// change replaces the reference id.
		String refId = String.valueOf(DB.genLongId("t_kf_reference"));
		refSetting.put(KEY_REF_ID, refId);
		this.getModel().beginInit();
		this.getModel().setValue(REFERENCE_SETTINGS,
				SerializationUtils.toJsonString(refSetting), entryIndex);
		this.getModel().endInit();
	}

	/**
	 * A null return (the child form closed without data) is ignored; otherwise the callback id
	 * selects the branch: "predescription&row" sets the condition, add ids append an action row,
	 * and update ids overwrite the row named after the "&".
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e)
	{
		if (e.getReturnData() == null){
			return;
		}

		Map<String, Object> ruleMap = (Map<String, Object>) e.getReturnData();
		int rowKey;

		if (this.getView().getControl(trueEntryKey) != null) {
			this.getView().updateView(trueEntryKey);
		}
		if (this.getView().getControl(falseEntryKey) != null) {
			this.getView().updateView(falseEntryKey);
		}

		if (e.getActionId().startsWith(PRE_DESCRIPTION))//条件设置
		{
			// For example "predescription&3" writes the returned description and condition to rule
			// row 3.
			rowKey = Integer.parseInt(e.getActionId().split("&")[1]);
			this.getModel().setValue(PRE_DESCRIPTION, ruleMap.get("RuleDescription"), rowKey);
			this.getModel().setValue(PRECONDITION, ruleMap.get("RuleCondition"), rowKey);
			return;
		}

		if ("trueadd".equalsIgnoreCase(e.getActionId()))
		{
			// Appends the returned action to the grid; saveActions then rebuilds the rule's true
			// actions from every grid row, including this new one.
			rowKey = this.getModel().createNewEntryRow(trueEntryKey);
			this.getModel().setValue(TRUE_RULE_NAME, ruleMap.get(DESCRIPTION1), rowKey);
			this.getModel().setValue(TRUE_RULE_ID, ruleMap.get(ID1), rowKey);
			this.getModel().setValue(TRUE_RAISE_EVENT_TYPE, ruleMap.get(RAISE_EVENT_TYPE), rowKey);
			// Expression must be present in the returned map, since its string form is taken
			// without a null check.
			this.getModel().setValue(TRUE_EXPRESSION, ruleMap.get(EXPRESSION).toString(), rowKey);
			saveColumnData(ruleMap);

			this.saveActions(e.getActionId(), trueEntryKey, ruleMap, TRUE_ACTIONS, TRUE_RULE_NAME, TRUE_EXPRESSION, TRUE_RAISE_EVENT_TYPE);
		}
		else if ("falseadd".equalsIgnoreCase(e.getActionId()))
		{
			rowKey = this.getModel().createNewEntryRow(falseEntryKey);
			this.getModel().setValue(FALSE_RULE_NAME, ruleMap.get(DESCRIPTION1), rowKey);
			this.getModel().setValue(FALSE_RULE_ID, ruleMap.get(ID1), rowKey);
			this.getModel().setValue(FALSE_RAISE_EVENT_TYPE, ruleMap.get(RAISE_EVENT_TYPE), rowKey);
			this.getModel().setValue(FALSE_EXPRESSION, ruleMap.get(EXPRESSION).toString(), rowKey);
			saveColumnData(ruleMap);

			this.saveActions(e.getActionId(), falseEntryKey, ruleMap, FALSE_ACTIONS, FALSE_RULE_NAME, FALSE_EXPRESSION, FALSE_RAISE_EVENT_TYPE);
		}
		else if (e.getActionId().startsWith("trueupdate"))
		{
			// The row index comes from the suffix, so "trueupdate&1" overwrites action row 1.
			rowKey = Integer.parseInt(e.getActionId().split("&")[1]);
			this.getModel().setValue(TRUE_RULE_NAME, ruleMap.get(DESCRIPTION1), rowKey);
			this.getModel().setValue(TRUE_RULE_ID, ruleMap.get(ID1), rowKey);
			this.getModel().setValue(TRUE_RAISE_EVENT_TYPE, ruleMap.get(RAISE_EVENT_TYPE), rowKey);
			this.getModel().setValue(TRUE_EXPRESSION, ruleMap.get(EXPRESSION).toString(), rowKey);
			this.saveActions(e.getActionId(), trueEntryKey, ruleMap, TRUE_ACTIONS, TRUE_RULE_NAME, TRUE_EXPRESSION, TRUE_RAISE_EVENT_TYPE);
		}
		else if (e.getActionId().startsWith("falseupdate"))
		{
			rowKey = Integer.parseInt(e.getActionId().split("&")[1]);
			this.getModel().setValue(FALSE_RULE_NAME, ruleMap.get(DESCRIPTION1), rowKey);
			this.getModel().setValue(FALSE_RULE_ID, ruleMap.get(ID1), rowKey);
			this.getModel().setValue(FALSE_RAISE_EVENT_TYPE, ruleMap.get(RAISE_EVENT_TYPE), rowKey);
			this.getModel().setValue(FALSE_EXPRESSION, ruleMap.get(EXPRESSION).toString(), rowKey);
			this.saveActions(e.getActionId(), falseEntryKey, ruleMap, FALSE_ACTIONS, FALSE_RULE_NAME, FALSE_EXPRESSION, FALSE_RAISE_EVENT_TYPE);
		}
	}

	private int getKFlowTriggerTime()
	{
		// Starts at NormalEvent and adds the value of each checked flag; with field-changed and
		// load checked the result is NormalEvent + FieldChanged + Load. Each checkbox must hold a
		// non-null Boolean.
		int triggerTime = TriggerTime.NormalEvent.getValue();
		boolean isFieldChanged = (boolean) this.getModel().getValue(TIME_FIELD_CHANGED);
		triggerTime = isFieldChanged ? triggerTime + TriggerTime.FieldChanged.getValue() : triggerTime;
		boolean isLoad = (boolean) this.getModel().getValue(TIME_LOAD);
		triggerTime = isLoad ? triggerTime + TriggerTime.Load.getValue() : triggerTime;
		boolean isCreate = (boolean) this.getModel().getValue(TIME_CREATE);
		triggerTime = isCreate ? triggerTime + TriggerTime.Create.getValue() : triggerTime;
		return triggerTime;
	}

	/**
	 * Reads context[0][0]["Id"]; a missing level returns null.
	 */
	private String getRootEntityId()
	{
		List<List<Map<String,Object>>> context = (List<List<Map<String,Object>>>)this.getView()
				.getFormShowParameter().getCustomParam(CONTEXT);
		if (CollectionUtils.isEmpty(context) || CollectionUtils.isEmpty(context.get(0)) || CollectionUtils.isEmpty(context.get(0).get(0)))
		{
			return null;
		}
		return (String)context.get(0).get(0).get(ID1);
	}

	/**
	 * Parses the Expression JSON into a map and overlays Description and RET (from RaiseEventType)
	 * when they are non-blank; a blank Expression returns null.
	 */
	private Map<String, Object> saveColumnData(Map<String, Object> ruleMap)
	{
		Object actions = ruleMap.get(EXPRESSION);
		Map<String, Object> actionMap = null;
		if(!StringUtils.isBlank(actions))
		{
			actionMap = SerializationUtils.fromJsonString(actions.toString(), Map.class);
			if(!StringUtils.isBlank(ruleMap.get(DESCRIPTION1)))
			{
				actionMap.put(DESCRIPTION1, ruleMap.get(DESCRIPTION1));
			}
			if(!StringUtils.isBlank(ruleMap.get(RAISE_EVENT_TYPE)))
			{
				actionMap.put("RET", ruleMap.get(RAISE_EVENT_TYPE));
			}
		}
		return actionMap;
	}

	/**
	 * Rebuilds the focused rule row's action JSON from the action grid. With a key such as
	 * "trueupdate&1" row 1 is replaced by the returned map; other rows are parsed from their
	 * expression column with their name and RET overlaid, and rows with a blank expression are
	 * skipped.
	 */
	void saveActions(String key, String actionEntryKey, Map<String, Object> ruleMap, String actionKey, String ruleName, String expression, String ret)
	{
		List<Map<String, Object>> actionList = new ArrayList<>();

		EntryGrid entryGrid = this.getControl(entryKey);
		if(entryGrid == null){
			return;
		}
		// The result is written to the main grid's focused row, not to a row of the action grid.
		int entryIndex = entryGrid.getEntryState().getFocusRow();
		int rowCount = this.getModel().getEntryRowCount(actionEntryKey);
		for(int i=0; i<rowCount; i++)
		{
			DynamicObject trueObj = this.getModel().getEntryRowEntity(actionEntryKey, i);
			if(key.split("&").length > 1)
			{
				int rowKey = Integer.parseInt(key.split("&")[1]);
				if(i == rowKey)
				{
					Map<String, Object> actionMap = saveColumnData(ruleMap);
					actionList.add(actionMap);
					continue;
				}
			}
			Object trueactions = trueObj.get(expression);
			if(!StringUtils.isBlank(trueactions))
			{
				Map<String, Object> trueMap = SerializationUtils.fromJsonString(trueactions.toString(), Map.class);
				if(!StringUtils.isBlank(trueObj.get(ruleName)))
				{
					trueMap.put(DESCRIPTION1, trueObj.get(ruleName));
				}
				if(!StringUtils.isBlank(trueObj.get(ret)))
				{
					trueMap.put("RET", trueObj.get(ret));
				}
				actionList.add(trueMap);
			}
		}
		this.getModel().setValue(actionKey, SerializationUtils.toJsonString(actionList), entryIndex);
	}

	@Override
	public void itemClick(ItemClickEvent evt)
	{
		String key = evt.getItemKey();

		EntryGrid entryGrid = this.getControl(entryKey);
		int index = entryGrid.getEntryState().getFocusRow();
		int count = this.getModel().getEntryRowCount(entryKey);
		// Every action except "add" and "ref_kflow" needs at least one rule row and a focused row.
		if (!"add".equals(key) && !REF_KFLOW.equals(key))
		{
			if (count < 1)
			{
				this.getView().showTipNotification(ResManager.loadKDString("请添加规则条件。", "RulesPlugin_12",
						BOS_DESIGNER_PLUGIN, new Object[0]));
				return;
			} else if (index < 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择规则行。", "RulesPlugin_13",
						BOS_DESIGNER_PLUGIN, new Object[0]));
				return;
			}
		}

		if ("add".equals(key))
		{
			this.add();
		} else if (REF_KFLOW.equals(key))
		{
			this.refKFlow();
		} else if ("trueadd".equals(key) || "falseadd".equals(key))
		{
			this.ruleAdd(key);
		} else if ("delete".equals(key))
		{
			this.delete();
		} else if ("truedelete".equals(key))
		{
			this.delete(trueEntryKey);

			Map<String, Object> ruleMap = new HashMap<>();
			// Called with an empty map and a key without "&", so the remaining rows are written
			// back without replacement.
			this.saveActions(key, trueEntryKey, ruleMap, TRUE_ACTIONS, TRUE_RULE_NAME, TRUE_EXPRESSION, TRUE_RAISE_EVENT_TYPE);

		} else if ("falsedelete".equals(key))
		{
			this.delete(falseEntryKey);

			Map<String, Object> ruleMap = new HashMap<>();
			this.saveActions(key, falseEntryKey, ruleMap, FALSE_ACTIONS, FALSE_RULE_NAME, FALSE_EXPRESSION, FALSE_RAISE_EVENT_TYPE);
		} else if ("trueupdate".equalsIgnoreCase(key))
		{
			this.ruleUpdate(key, trueEntryKey, TRUE_RULE_NAME, TRUE_RULE_ID, TRUE_EXPRESSION, TRUE_RAISE_EVENT_TYPE);
		} else if ("falseupdate".equalsIgnoreCase(key))
		{
			this.ruleUpdate(key, falseEntryKey, FALSE_RULE_NAME, FALSE_RULE_ID, FALSE_EXPRESSION, FALSE_RAISE_EVENT_TYPE);
		} else if ("up".equals(key))
		{
			this.up(entryKey);
			AbstractGrid grid = this.getView().getControl(entryKey);
			int[] rowsIndex = grid.getEntryState().getSelectedRows();
			// After a move the first selected row is reselected, so the action grids follow the
			// rule that moved.
			selectRowEvent(rowsIndex[0]);

		} else if ("trueup".equalsIgnoreCase(key))
		{
			this.up(trueEntryKey);
		} else if ("falseup".equalsIgnoreCase(key))
		{
			this.up(falseEntryKey);
		} else if ("down".equals(key))
		{
			this.down(entryKey);
			AbstractGrid grid = this.getView().getControl(entryKey);
			int[] rowsIndex = grid.getEntryState().getSelectedRows();
			selectRowEvent(rowsIndex[0]);

		} else if ("truedown".equalsIgnoreCase(key))
		{
			this.down(trueEntryKey);
		} else if ("falsedown".equalsIgnoreCase(key))
		{
			this.down(falseEntryKey);
		}
	}

	private void selectRowEvent(int rowIndex)
	{
		// A negative index, as from an empty selection, is ignored.
		if (rowIndex < 0)
		{
			return;
		}

		if (this.getServiceType() == 1)
		{
			String ruleType = (String) this.getModel().getValue(RULE_TYPE, rowIndex);
			// Blank or FormRule rows show their action grids, KFlowRule rows show the reference
			// panel, and other types are left as they are.
			if (StringUtils.isBlank(ruleType) || RuleType.FormRule.name().equals(ruleType))
			{
				this.selectRule(rowIndex);
			} else if (RuleType.KFlowRule.name().equals(ruleType))
			{
				this.selectKFlow(rowIndex);
			}
		} else {
			selectRule(rowIndex);
		}
	}

	private void selectRule(int rowIndex)
	{
		IDataModel rowData = this.getModel();

		// Both grids are rebuilt from the row's JSON columns; a null or blank column is read as
		// "[]", giving no rows.
		this.getModel().deleteEntryData(trueEntryKey);
		if (isEntryGridExist(falseEntryKey)) {
			this.getModel().deleteEntryData(falseEntryKey);
			Object falseactions = rowData.getValue(FALSE_ACTIONS, rowIndex);
			if(falseactions == null || StringUtils.isBlank(falseactions))
			{
				falseactions = "[]";
			}
			List<Map<String, Object>> falseList = SerializationUtils.fromJsonString(falseactions.toString(), List.class);
			if(falseList != null && falseList.size() > 0) {
				this.initEntity(falseList, falseEntryKey, FALSE_RULE_ID, FALSE_RULE_NAME, FALSE_EXPRESSION, FALSE_RAISE_EVENT_TYPE);
			}
		}
		Object trueactions = rowData.getValue(TRUE_ACTIONS, rowIndex);
		if(trueactions == null || StringUtils.isBlank(trueactions))
		{
			trueactions = "[]";
		}
		List<Map<String, Object>> trueList = SerializationUtils.fromJsonString(trueactions.toString(), List.class);
		if(trueList != null && trueList.size() > 0)
			this.initEntity(trueList, trueEntryKey, TRUE_RULE_ID, TRUE_RULE_NAME, TRUE_EXPRESSION, TRUE_RAISE_EVENT_TYPE);

		// With K-flow handling the K-flow fields are cleared and the action panel is shown in
		// place of the reference panel.
		if (this.getServiceType() == 1) {
			this.clearKFSetting();
			this.hideFlexAp(REFSETTING_AP);
		}
	}

	/**
	 * Reacts to clicks on the main grid only: the action grids follow the clicked row, then the
	 * row's lock state is applied.
	 */
	@Override
	public void entryRowClick(RowClickEvent e) {
		if (e.getSource() != null)
		{
			EntryGrid entryGrid = (EntryGrid) e.getSource();
			if (RulesPlugin.entryKey.equals(entryGrid.getKey())) {
				int rowIndex = e.getRow();
				selectRowEvent(rowIndex);
				String ruleId = (String) this.getModel().getValue(ID, rowIndex);
				lockEntryRowAndDeleteBtn(ruleId, entryGrid, rowIndex);

			}
		}
	}

	/**
	 * 选中行-禁用删除、上移、下移按钮
	 */
	private void lockEntryRowAndDeleteBtn(String ruleId, EntryGrid entryGrid, int row)
	{
		// A blank rule id marks a newly added row, which is never locked, so buttons and the
		// reference panel are enabled.
		if (StringUtils.isBlank(ruleId))
		{
			this.getView().setEnable(Boolean.TRUE, ITEM_BUTTON);
			this.getView().setEnable(Boolean.TRUE, REFSETTING_AP);
			this.getPageCache().put("isLockEntryRowDoubleClick", "false");
			return; // 添加故id为空
		}

		String lockRules = this.getPageCache().get(LOCK_RULES_CACHE);
		// With no lock cache nothing changes, so the enable state set by earlier calls remains.
		if(StringUtils.isNotBlank(lockRules))
		{
			Map<String, Object> lockRuleIds = SerializationUtils.fromJsonString(lockRules, Map.class);
			int[] rows = {row};
			if(lockRuleIds.containsKey(ruleId) && LOCK.equals(lockRuleIds.get(ruleId)))
			{
				this.getView().setEnable(Boolean.FALSE, ITEM_BUTTON);
				entryGrid.setRowLock(Boolean.TRUE, rows);
				this.getView().setEnable(Boolean.FALSE, REFSETTING_AP);
				// The flag stored here is read by entryRowDoubleClick to ignore double clicks on
				// locked rows.
				this.getPageCache().put("isLockEntryRowDoubleClick", "true");
			} else {
				this.getView().setEnable(Boolean.TRUE, ITEM_BUTTON);
				entryGrid.setRowLock(Boolean.FALSE, rows);
				this.getView().setEnable(Boolean.TRUE, REFSETTING_AP);
				this.getPageCache().put("isLockEntryRowDoubleClick", "false");
			}
		}
	}

	/**
	 * Ignored while the last selected rule row is locked; on the main grid it reselects the row,
	 * and on an action grid it opens the update dialog for the focused action.
	 */
	public void entryRowDoubleClick(RowClickEvent e) {
		String isLockEntryRowDoubleClick = this.getPageCache().get("isLockEntryRowDoubleClick");
		if ("true".equals(isLockEntryRowDoubleClick)) {
			return; // 如果为锁定行则不响应
		}

		if (e.getSource() != null) {
			EntryGrid entryGrid = (EntryGrid) e.getSource();
			if (RulesPlugin.entryKey.equals(entryGrid.getKey())) {
				selectRowEvent(e.getRow());
			} else if (RulesPlugin.trueEntryKey.equals(entryGrid.getKey())) {
				ruleUpdate("trueupdate", trueEntryKey, TRUE_RULE_NAME, TRUE_RULE_ID, TRUE_EXPRESSION, TRUE_RAISE_EVENT_TYPE);
			} else if (RulesPlugin.falseEntryKey.equals(entryGrid.getKey())) {
				ruleUpdate("falseupdate", falseEntryKey, FALSE_RULE_NAME, FALSE_RULE_ID, FALSE_EXPRESSION, FALSE_RAISE_EVENT_TYPE);
			}
		}
	}

	/**
	 * Any hyperlink click in the main grid activates the "rule_action" tab of "tabap".
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		Tab tab = this.getView().getControl("tabap");
		tab.activeTab("rule_action");
	}
}
