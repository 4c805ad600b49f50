/*
 * Backs a designer dialog where a user builds a condition expression by clicking operator buttons,
 * picking fields from a tree and inserting functions, and it returns that expression to the parent
 * form. afterCreateNewData builds the field tree and caches it as JSON under "fieldTree"; tree
 * clicks, search, function setting, translation and closeAndReturn all read that cache, so they
 * depend on that step having run. Every edit of the expression is re-translated into a readable
 * form with field captions in place of variable names. In "InContainer" mode, beforeClosed returns
 * only {"Expression": text}; otherwise the OK button returns a full rule map.
 */
package kd.bos.designer.property.formruleactiontypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.decode.DecodeHandlerFactory;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.designer.property.clientrules.RuleTriggerContainer;
import kd.bos.designer.tree.BillListRuleTreeProcessor;
import kd.bos.designer.tree.DefaultRuleTreeProcessor;
import kd.bos.designer.tree.IRuleTreeProcessor;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextAreaEdit;
import kd.bos.form.func.FuncSettingHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.bos.metadata.entity.rule.IBizRuleEditor;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 条件属性编辑的表单插件
 */

public class PreConditionEdit extends AbstractFormPlugin implements TreeNodeClickListener, IBizRuleEditor, SearchEnterListener {
	/**
	 * Each key is the control key of an operator button and also the key passed to operation; the
	 * value is the text inserted at the cursor. The values "CLR" and "Backspace" are commands
	 * rather than text.
	 */
	static final Map<String, String> operationCharacter = new HashMap<String, String>() {
		private static final long serialVersionUID = -6264470238648123248L;

		{
			put("plus", "+");
			put("subtract", "-");
			put("multiple", "*");
			put("divide", "/");
			put("equal", "=");
			put("less", "<");
			put("lessequal", "<=");
			put("leftparentheses", "(");
			put("greater", ">");
			put("greaterequal", ">=");
			put("squarebrackets", "<>");
			put("rightparentheses", ")");
			put("and", "and");
			put("in", "IN");
			put("notin", "NOT IN");
			put("not", "NOT");
			put("like", "LIKE");
			put("notlike", "NOT LIKE");
			put("or", "or");
			put("clr", "CLR");
			put("backspace", "Backspace");
		}
	};

	static final String Key_ExpressionText = "textareafield";
	static final String Key_btnFunction = "btnfunction";
	
	/**
	 * Model field that shows the translated, caption-based form of the expression and is sent back
	 * as "RuleTransExpr".
	 */
	public static final String Key_FTranExpr = "ftranexpr";

	private static final String BTN_OK = "btnok";
	private static final String BTN_CANCEL = "btncancel";
	private static final String IN_CONTAINER = "InContainer"; 
	private static final String TEXT_AREA_FIELD ="TextAreaField";
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	private static final String EXPRESSION = "Expression";
	private static final String CONDITION_DESCRIPT ="ConditionDescript";
	private static final String FIELD_TREE = "fieldTree";
	private static final String TYPE = "_Type_";
	private static final String CONTEXT = "context";
	private static final String FORM_META = "formmeta";
	private static final String SEARCH_AP = "searchap";


	@Override
	public void initialize() {
		Button btn = null;
		// Every key of operationCharacter must name a button on the form, because each one is
		// fetched and given this plugin as its click listener.
		for (Map.Entry<String, String> entry : operationCharacter.entrySet()) {
			String key = entry.getKey().toLowerCase();
			btn = this.getControl(key);
			btn.addClickListener(this);
		}

		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// The function button is hidden when the rule is triggered from a List or Card container.
		if (customParams != null && (RuleTriggerContainer.List.toString().equals(customParams.get("triggerContainer")) ||(RuleTriggerContainer.Card.toString().equals(customParams.get("triggerContainer"))))) {
			getView().setVisible(false, new String[] { Key_btnFunction });
		}
		this.addClickListeners(new String[] {Key_btnFunction, BTN_OK, BTN_CANCEL });
		TreeView treeview = (TreeView) this.getView().getControl("TreeViewAp");
		treeview.addTreeNodeClickListener(this);
		Search searchEdit = getControl(SEARCH_AP);
		searchEdit.addEnterListener(this);
	}
	
	@Override
	public void click(EventObject evt) {
		Button btn = (Button) evt.getSource();
		String key = btn.getKey();
		if (BTN_OK.equalsIgnoreCase(key)) {
			closeAndReturn();
		} else if (BTN_CANCEL.equalsIgnoreCase(key)) {
			this.getView().close();
		} else if (Key_btnFunction.equalsIgnoreCase(key)) {
			showFuncSetting();
		} else {
			// Any other button key is treated as an operator key from operationCharacter.
			if (key != null) {
				operation(key);
			}
		}
	}
 
	 
	
 
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
		// Sends rule encoding elements to the client for the description and expression fields,
		// using their lower-cased control keys.
		DecodeHandlerFactory.sendRuleEncodingElements(CONDITION_DESCRIPT.toLowerCase(),clientViewProxy);
		DecodeHandlerFactory.sendRuleEncodingElements(Key_ExpressionText.toLowerCase(),clientViewProxy);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Only results from the function-setting dialog, opened with action id Key_btnFunction,
		// are handled here. A blank result means nothing was chosen.
		if (StringUtils.equals(closedCallBackEvent.getActionId(), Key_btnFunction)) {
			if (StringUtils.isBlank(closedCallBackEvent.getReturnData())) {
				return;
			}

			receiveFuncSetting((String) closedCallBackEvent.getReturnData());
		}
	}

	/**
	 * Maps a button key to its symbol. For example, "lessequal" inserts "<=" at the cursor, "clr"
	 * empties the expression and puts the cursor at 0, and "backspace" removes text through
	 * FormulaEditHelper.
	 */
	public void operation(String operationKey) {
		String character = operationCharacter.get(operationKey);
		 
		if (character.equalsIgnoreCase("clr")) {
			this.getModel().setValue(Key_ExpressionText, "");
			FormulaEditHelper.setCursorIndex(this.getView(), Key_ExpressionText, 0);	
		}else if("backspace".equalsIgnoreCase(character)){
			FormulaEditHelper.backSpaceExpression(this.getView(),operationKey,Key_ExpressionText);
		}
		else
			FormulaEditHelper.insertExpression(this.getView(), operationKey, Key_ExpressionText, character);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent close) {
		// Only the embedded-container mode returns data on close. It parses the expression first,
		// and on a parse error it shows the message and returns without sending data.
		String inContainer = (String)this.getView().getFormShowParameter().getCustomParams().get(IN_CONTAINER); 
		if( inContainer != null){
			Map<String, Object> expField = new HashMap<>();
			String expression = getModel().getValue(TEXT_AREA_FIELD).toString();
			try {
				 FormulaEngine.parseFormula(expression);			
			}catch (Exception e) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("表达式有误:%s", "PreConditionEdit_0",BOS_DESIGNER_PLUGIN, new Object[0]), e.getMessage()));
				return ;
			}
			expField.put(EXPRESSION, expression);
			this.getView().returnDataToParent(expField);
		}
	}

	/**
	 * Builds the result for the OK button. Embedded-container mode returns nothing here because
	 * beforeClosed handles it.
	 */
	private void closeAndReturn() {
		Map<String, Object> textMap = new HashMap<String, Object>();
		String textAreaField = null;
		String conditionDescript = null;
		
		if(this.getView().getFormShowParameter().getCustomParams().get(IN_CONTAINER)!=null){
			return ;
		}
		
		// If the description and the expression are both null, the dialog closes without returning
		// data. A null description with an expression present, or a null expression with a
		// description present, shows a tip and keeps the dialog open.
		if(getModel().getValue(CONDITION_DESCRIPT)!=null){
			if(getModel().getValue(TEXT_AREA_FIELD)!=null){
				// Collapses runs of spaces into one and strips newlines. For example, "a  =\n 1"
				// becomes "a = 1".
				textAreaField = getModel().getValue(TEXT_AREA_FIELD).toString().replaceAll(" +", " ").replaceAll("\n", "");
				if(StringUtils.isBlank(textAreaField)){
					this.getView().showTipNotification(ResManager.loadKDString("表达式不能为空", "PreConditionEdit_1", BOS_DESIGNER_PLUGIN, new Object[0]));
					return;
				}
				// The cached field tree exists only if afterCreateNewData got past its context and
				// metaType check.
				Object fieldTree = this.getPageCache().get(FIELD_TREE);
				if(fieldTree == null)
				{
					this.getView().showTipNotification(ResManager.loadKDString("请先添加字段", "PreConditionEdit_2", BOS_DESIGNER_PLUGIN, new Object[0]));
					return;
				}
				TreeNode root = (TreeNode) SerializationUtils.fromJsonString((String) fieldTree, TreeNode.class);
				root.getId();
				conditionDescript = getModel().getValue(CONDITION_DESCRIPT).toString();
				textMap.put("Id", DBServiceHelper.genStringId());
				textMap.put(TYPE, "PreCondition");
				// A blank description falls back to the normalized expression text.
				if(StringUtils.isBlank(conditionDescript)){
					conditionDescript = textAreaField;
				}
				textMap.put("RuleDescription", conditionDescript);
				textMap.put("RuleCondition", textAreaField);
				Object transExpr = this.getModel().getValue(Key_FTranExpr);
				if(transExpr!=null) {
					textMap.put("RuleTransExpr", transExpr);
				}
				Object propName = getView().getFormShowParameter().getCustomParam("propertyName");
				// For the must-input condition property, the rule map is wrapped with itemId,
				// metaType and propertyName from the show parameters under "value".
				if ("MustInputCondition".equals(propName)) {
					List<Map<String, Object>> returnList = new ArrayList<>();
					Map<String, Object> data = new HashMap<String, Object>(9);
					data.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
					data.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
					data.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));
					data.put("value", textMap);
					if (returnList.size() != 0) {
						returnList.add(data);
						getView().returnDataToParent(returnList);
					} else {
						getView().returnDataToParent(data);
					}
				} else {
					this.getView().returnDataToParent(textMap);
				}

		       this.getView().close();
			}else{
				this.getView().showTipNotification(ResManager.loadKDString("表达式不能为空", "PreConditionEdit_1", BOS_DESIGNER_PLUGIN, new Object[0]));
			}
		}else if(getModel().getValue(TEXT_AREA_FIELD)==null){
			getView().close();
		}else{
			this.getView().showTipNotification(ResManager.loadKDString("条件描述不能为空", "PreConditionEdit_3", BOS_DESIGNER_PLUGIN, new Object[0]));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterCreateNewData(EventObject e) {
		// Runs once when the dialog's data is created. It needs both "context" and "metaType"; if
		// either is missing, it only shows a tip and leaves the tree and the page cache empty.
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		Object triggerContainer = params.get("triggerContainer");
		String metaType = params.get("metaType") == null ? null : params.get("metaType").toString();
		String ruleFormId = params.get("ruleFormId") == null ? null : params.get("ruleFormId").toString();
		if (params.get(CONTEXT) == null || params.get("metaType")==null) {
			this.getView().showTipNotification(ResManager.loadKDString("数据为空,请重试", "PreConditionEdit_4", BOS_DESIGNER_PLUGIN, new Object[0]));
			return;
		}
		Object prop = params.get("propertyName");
		boolean isFromMustInputCondition = false;
		
		if (prop instanceof String) {
			if("MustInputCondition".equals((String)prop)){
				isFromMustInputCondition = true;
			}
		}
		
		IRuleTreeProcessor processor;
		// The bill-list tree processor is used only when all three match: the trigger container is
		// BillList, metaType is "formmeta" (ignoring case), and ruleFormId is
		// "ide_billlistclientrules".
		if (RuleTriggerContainer.BillList.toString().equals(triggerContainer) && FORM_META.equalsIgnoreCase(metaType)
				&& "ide_billlistclientrules".equals(ruleFormId)) {
			processor = new BillListRuleTreeProcessor();
		} else {
			processor = new DefaultRuleTreeProcessor();
		}
		TreeNode root = processor.initTree(this.getView());
		TreeView tree = (TreeView) this.getView().getControl("TreeViewAp");
		root.setIsOpened(true);
		tree.addNode(root);
		// Caches the tree as JSON so that later events can rebuild it without building it again.
		this.getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
		Object valueOb = params.get("value");
		// For the must-input condition, the stored value can arrive as a JSON string, so it is
		// parsed into a map before use.
		if (isFromMustInputCondition && valueOb instanceof String && StringUtils.isNotBlank(valueOb)) {
			valueOb = SerializationUtils.fromJsonString((String)valueOb, Map.class);
		}
		if (StringUtils.isNotBlank(valueOb)) {
			String expre = "";
			String transExpr = "";
			// In container mode the value is a JSON string holding "Expression". In the other mode
			// it is used as a map that already holds "RuleDescription" and "RuleCondition".
			if(params.get(IN_CONTAINER) != null){
				Map<String, Object> value = (Map<String, Object>) SerializationUtils.fromJsonString((String)valueOb, Map.class);
				if (value.containsKey(EXPRESSION)) {
					String aString = (String)value.get(EXPRESSION);
					expre=aString;
				}
			}else{
				Map<String, Object> value = (Map<String, Object>) valueOb;
				this.getModel().setValue(CONDITION_DESCRIPT, value.get("RuleDescription"));
				expre = (String)value.get("RuleCondition");
			}
			
			try {
				transExpr = tranExpression(expre);
			} catch (FormulaException exp) {
				// A translation failure shows the cause's message, or the exception's own message,
				// in the translated field instead of stopping the load.
				transExpr = exp.getCause() != null?exp.getCause().getMessage():exp.getMessage();
			}
			
			this.getModel().setValue(TEXT_AREA_FIELD, expre);
			this.getModel().setValue(Key_FTranExpr, transExpr);
			Object clickAble = params.get("bdFieldClickAble");
			// A hover tip about must-input conditions is added only when "bdFieldClickAble" is
			// Boolean true.
			boolean flag = clickAble instanceof Boolean && (Boolean)clickAble;
			if (flag) {
				TextAreaEdit expression = (TextAreaEdit)this.getControl(Key_ExpressionText);

				String content = String.format(ResManager.loadKDString("1. 必录条件设置时，会将表达式中字段的即时更新自动开启，请勿再手动关闭。%s2. 赋值对象不允许携带后缀，如user.id = 张三，正确写法为user = 张三。", "PreConditionEdit_5", BOS_DESIGNER_PLUGIN, new Object[0]), "\r\n");

				Tips tips = new Tips("text", new LocaleString(""), new LocaleString(content), false, null);
				tips.setTriggerType("hover");
				expression.addTips(tips);
			}
		}
	}

	@Override
	public void treeNodeDoubleClick(TreeNodeEvent e) {
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		TreeNode root = (TreeNode) SerializationUtils.fromJsonString((String) this.getPageCache().get("fieldTree"),
				TreeNode.class);
		String ruleFormId = (String) this.getView().getFormShowParameter().getCustomParam("ruleFormId");
		if (e.getNodeId() != null && !"".equals(e.getNodeId().toString().trim())) {
			TreeNode node = root.getTreeNode((String) e.getNodeId(), 16);
			Object param = this.getView().getFormShowParameter().getCustomParam("bdFieldClickAble");
			boolean clickAble = param instanceof Boolean && (Boolean) param;
			// Leaf nodes can always be inserted. When bdFieldClickAble is true, nodes with
			// children can be inserted too, unless their parent is the root.
			if ((StringUtils.isBlank(node.getChildren())
					|| (clickAble && !node.getParentid().equalsIgnoreCase(root.getId())))) {
				String character = e.getNodeId().toString();
				// For the client-rule forms, dots in the id become underscores. For example,
				// "org.name" is inserted as "org_name".
				if ("ide_listclientrules".equals(ruleFormId) || "ide_clientrules".equals(ruleFormId)) {
					character = character.replaceAll("\\.", "_");
				}
				FormulaEditHelper.insertExpression(this.getView(), "treeviewap", Key_ExpressionText, character);
			}
		}
	}

	@Override
	public boolean checkConfig() {
		String expression = getModel().getValue(TEXT_AREA_FIELD).toString();
		try {
			 FormulaEngine.parseFormula(expression);			
		}catch (Exception e) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("表达式有误:%s", "PreConditionEdit_0", BOS_DESIGNER_PLUGIN, new Object[0]), e.getMessage()));
			return false;
		}
		return true;
	}

	@Override
	public String getOutConfig() {
		Map<String, Object> expField = new HashMap<>();
		String expression = getModel().getValue(TEXT_AREA_FIELD).toString();
		expField.put(EXPRESSION, expression);
		return SerializationUtils.toJsonString(expField);
	}

	private void showFuncSetting() {
		FunctionTypes functionTypes = FunctionTypes.get();
		String jsonNode = this.getPageCache().get("fieldTree");
		TreeNode root = (TreeNode) SerializationUtils.fromJsonString(jsonNode, TreeNode.class);
		List<Map<String, Object>> entityItems = getDesignItems();
		// The callback id matches Key_btnFunction so that closedCallBack routes the chosen
		// function text into the expression.
		CloseCallBack closeCallBack = new CloseCallBack(PreConditionEdit.this, Key_btnFunction);
		FuncSettingHelper.show(functionTypes, entityItems, root, null, getView(), closeCallBack);
	}

	private void receiveFuncSetting(String funcSetting) {
		FormulaEditHelper.insertExpression(this.getView(), Key_btnFunction, Key_ExpressionText, funcSetting);
	}

	
	@SuppressWarnings("unchecked")
	private List<Map<String,Object>> getDesignItems(){
		
		PropertyEditHelper helper = new PropertyEditHelper();
		List<Map<String, Object>> items = helper.getEntityMeta(getView());
		boolean isProFormDesign = Boolean.parseBoolean((String)this.getView().getFormShowParameter().getCustomParam("isproformdesign"));
		boolean isEntityDesign = Boolean.parseBoolean((String)this.getView().getFormShowParameter().getCustomParam("isEntityDesign"));
		if(items == null) {
			items = (List<Map<String, Object>>)this.getView().getFormShowParameter().getCustomParams().get(CONTEXT);
			if(isProFormDesign){
				String entityStr = (String) this.getView().getFormShowParameter().getCustomParam("proEntityStr");
				items = SerializationUtils.fromJsonStringToList(entityStr, Map.class);
			}
			if(isEntityDesign){
				// 实体设计时，context 的第一个元素才是字段列表
				List<Object> context = (List<Object>)this.getView().getFormShowParameter().getCustomParam(CONTEXT);
				items = (List<Map<String, Object>>) context.get(0);
			}
		}
		return items;
	}
	
	
	@Override
	public void propertyChanged(PropertyChangedArgs  e) {
		// Re-translates the expression on every change to it. A FormulaException shows its cause's
		// message, and any other exception shows a fixed parse-failure message.
		if(e.getProperty().getName().equalsIgnoreCase(Key_ExpressionText)) {
			String expression = (String)this.getModel().getValue(Key_ExpressionText);		
			String tranExpr = "";
			try {
				tranExpr = tranExpression(expression);			
			} catch (FormulaException exp) {
				tranExpr = exp.getCause() != null?exp.getCause().getMessage():exp.getMessage();
			}catch(Exception exp) {
				tranExpr = ResManager.loadKDString("表达式语法解析错误，自动翻译失败", "FormulaEdit_1", BOS_DESIGNER_PLUGIN, new Object[0]);
			}
			this.getModel().setValue(Key_FTranExpr, tranExpr);
		}
	}
	
	/**
	 * Turns an expression into readable text by replacing each variable with its field caption
	 * from the cached tree. A blank expression returns "", and an expression with no variables, or
	 * a blank first variable, is returned unchanged.
	 */
	protected String tranExpression(String expression) {
		if(StringUtils.isBlank(expression)) {
			return "";
		}
		 
		String expressionDesc = expression;
		String[] vars = new String[0];;
		vars = FormulaEngine.extractVariables(expression);
		if (vars.length == 0 || StringUtils.isBlank(vars[0])) {
			return expressionDesc;
		}
		
		String json = (String) this.getPageCache().get(FIELD_TREE);
		TreeNode rootNode = new TreeNode();
		// With no cached tree, an empty root is used, so every lookup fails and variables keep
		// their own names.
		if (StringUtils.isNotBlank(json)) {
			rootNode = (TreeNode) SerializationUtils.fromJsonString(json, TreeNode.class);
		} 
		List<String> orderVars = new ArrayList<String>(10);
		for (String var : vars) {
			orderVars.add(var);
		}

		// 长变量名优先替换，避免短变量名是长变量名的子串时被误替换
		orderVars.sort(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				if (o1.length() > o2.length()) {
					return -1;
				} else if (o1.length() < o2.length()) {
					return 1;
				}
				// Variables of equal length are ordered in reverse lexicographic order, which
				// keeps the sort order fixed.
				return o2.compareTo(o1);
			}
		});

		Map<String, String> tmpVariables = new HashMap<String, String>(16);
		int i = 1;
		for (String var : orderVars) {			
			// Each variable is first swapped for a numbered placeholder so that a caption inserted
			// earlier is never matched by a later variable name. For example, "ab+a" with "ab"
			// sorted first becomes "###1###+a" and then "###1###+###2###". The placeholder's
			// closing "###" stops "###1###" from matching inside "###10###".
			String tempVariable = String.format("###%s###", String.valueOf(i));
			String	varCaption = var;
			TreeNode node = rootNode.getTreeNode(var, 5);
			if (node != null) {
				varCaption = node.getText();
				// Captions are cut at their last "(". For example, "Amount(amt)" becomes "Amount".
				if (varCaption.lastIndexOf("(") != -1) {
					varCaption = varCaption.substring(0, varCaption.lastIndexOf("("));					
				}
			}
			tmpVariables.put(tempVariable, varCaption);
			expressionDesc = expressionDesc.replace(var, tempVariable);
			i ++;
		}
		
		// The placeholders are unique, so the order of replacement in this pass does not change
		// the result.
		for(Map.Entry<String, String> tmpVariable : tmpVariables.entrySet()) {
			expressionDesc = expressionDesc.replace(tmpVariable.getKey(),tmpVariable.getValue());
		}
		return expressionDesc;
	}
	

	@Override
	public void search(SearchEnterEvent evt) {
		String searchText = evt.getText();
		TreeNode rootNode = (TreeNode) SerializationUtils.fromJsonString((String) this.getPageCache().get(FIELD_TREE),TreeNode.class);
		FieldTreeSearchUtil.doSearch(searchText, rootNode, getView());
	}

}
