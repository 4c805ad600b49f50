/*
 * Backs a formula editor dialog in which clicks on a field tree and on operator buttons write text
 * into the "formulatxt" field at the cursor through FormulaEditHelper. The tree comes either from
 * a serialized "treeNode" parameter or from the entity metadata in "context", limited to header
 * fields. initialize registers a listener on one button for each operationCharacter key, and click
 * sends each of those keys to operation. OK checks the text with FormulaEngine.parseFormula, but
 * only when no "treeNode" was given. It then returns the trimmed text together with the caller's
 * identifying parameters.
 */
package kd.bos.designer.property.formruleactiontypes;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.metadata.entity.rule.IBizRuleEditor;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class FormulaEdit extends AbstractFormPlugin implements TreeNodeClickListener, IBizRuleEditor {
    /**
     * Model field key that holds the formula text being edited.
     */
    private static final String formulatxt = "formulatxt";
    private static final String[] OPERATER = new String[] { "=", "+", "-", "*", "/", "<", ">" };
    private static final String BACKSPACE = "backspace";

    /**
     * Maps each operator button key to the text it inserts. The "clr" and backspace entries are
     * commands that operation handles instead of inserting.
     */
    static final Map<String, String> operationCharacter = new HashMap<String, String>() {

        private static final long serialVersionUID = 2684322634410225042L;
        {
            put("plus", "+");
            put("subtract", "-");
            put("multiple", "*");
            put("divide", "/");
            put("equal", "=");
            put("less", "<");
            put("greater", ">");
            put("lessequal", "<=");
            put("greaterequal", ">=");
            put("squarebrackets", "<>");
            put("leftparentheses", "(");
            put("rightparentheses", ")");
            put("and", "AND");
            put("or", "OR");
            put("if", "IF(,,)");
            put("clr", "CLR");
            put(BACKSPACE, "Backspace");
        }
    };
    private static final String META_TYPE = "metaType";
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    @Override
    public void initialize() {
        Button btn = null;
        for (Map.Entry<String, String> entry : operationCharacter.entrySet()) {
            // Every key in the map must match a Button control on the form, because each one is
            // cast and given a listener.
            String key = entry.getKey().toLowerCase();
            btn = (Button) getControl(key);
            btn.addClickListener(this);
        }
        btn = (Button) getControl("btnok");
        btn.addClickListener(this);
        btn = (Button) getControl("btncancel");
        btn.addClickListener(this);
        TreeView tree = (TreeView) getView().getControl("treeviewap");
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        TreeNode root = null;
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object treeNode = showParameter.getCustomParam("treeNode");
        TreeView tree = (TreeView) getView().getControl("treeviewap");
        if (treeNode instanceof String) {
        	// "true" hides the root node. A missing value parses as false, which leaves the root
        	// visible.
        	String hideRootNode = (String)showParameter.getCustomParam("hideRootNode");
        	tree.setRootVisible(!Boolean.parseBoolean(hideRootNode));
            try {
                root = (TreeNode) JSONUtils.cast((String) treeNode, TreeNode.class);
            } catch (IOException ex) {
                // A tree JSON that fails to parse is rethrown as a system error.
                throw new KDException(ex, BosErrorCode.systemError, new Object[0]);
            }
        } else {
            // Without a supplied tree both "context" and "metaType" are needed. Otherwise the
            // dialog shows no tree and no initial formula.
            if ((this.getView().getFormShowParameter().getCustomParam("context") == null) || (this.getView().getFormShowParameter().getCustomParam(META_TYPE) == null)) {
                getView().showTipNotification(ResManager.loadKDString("数据为空,请重试", "FormulaEdit_3", BOS_DESIGNER_PLUGIN, new Object[0]));
                return;
            }
            List<Map<String, Object>> context = getEntityItems();
            // The tree built from metadata lists header fields only.
            boolean isOnlyHeader = true;
            EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
            option.setOnlyBillHead(isOnlyHeader);
            root = FormTreeBuilder.buildEntityFieldsTree(context, option);
            // The context JSON is kept in the page cache under "context".
            this.getPageCache().put("context", SerializationUtils.toJsonString(context));
        }
        root.setIsOpened(true);
        tree.addNode(root);
        // The text field is prefilled with the incoming config, cast to String.
        Object formula = this.getInputConfig();
        this.getModel().setValue(formulatxt, (String) formula);// 加载参数
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        String key = btn.getKey();
        // OK and cancel are matched ignoring case; any other button key goes to operation.
        if ("btnok".equalsIgnoreCase(key)) {
            closeAndReturn();
        } else if ("btncancel".equalsIgnoreCase(key)) {
            getView().close();
        } else if (key != null)
            operation(key);
    }

    public void treeNodeDoubleClick(TreeNodeEvent e) {

    }

    public void treeNodeClick(TreeNodeEvent e) {
        // Blank node ids are ignored. Otherwise the node id itself is the text inserted into the
        // formula.
        if ((e.getNodeId() != null) && (!"".equals(e.getNodeId().toString().trim()))) {
            String character = e.getNodeId().toString();
            FormulaEditHelper.insertExpression(getView(), "treeviewap", formulatxt, character);
        }
    }

    public boolean checkConfig() {
        // An empty formula is accepted; a non-empty one is trimmed and parsed, and the parser
        // message is shown on failure.
        Object formula = this.getModel().getValue(formulatxt);
        if (!StringUtils.isEmpty((String) formula)) {
            String expression = ((String) formula).trim();
            try {
                FormulaEngine.parseFormula(expression);
            } catch (Exception e) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("表达式有误:%s", "FormulaEdit_4", BOS_DESIGNER_PLUGIN, new Object[0]), e.getMessage()));
                return false;
            }
        }
        return true;
    }

    @Override
    public String getOutConfig() {
        // Returns the raw text, which is not trimmed, unlike the value closeAndReturn sends.
        return (String) this.getModel().getValue(formulatxt);
    }

    /**
     * 操作
     *
     */
    public void operation(String key) {
        String character = operationCharacter.get(key);
        // "CLR" empties the text and puts the cursor back at position 0, so the next insert starts
        // at the beginning.
        if (character.equalsIgnoreCase("clr")) {
            getModel().setValue(formulatxt, "");
            FormulaEditHelper.setCursorIndex(getView(), formulatxt, 0);
        } else if (BACKSPACE.equalsIgnoreCase(character)) {
            // Backspace passes the button key where insertExpression receives a control key.
            FormulaEditHelper.backSpaceExpression(getView(), key, formulatxt);
        } else
            FormulaEditHelper.insertExpression(getView(), key, formulatxt, character);

    }

    private void closeAndReturn() {
        Object formula = this.getModel().getValue(formulatxt);
        if (!StringUtils.isEmpty((String) formula)) {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Object treeNode = showParameter.getCustomParam("treeNode");
            String expression = ((String) formula).trim();

            // The parse check runs only for the metadata-built tree; with a caller-supplied tree
            // the expression is returned unchecked.
            if (treeNode == null) {
                try {
                    FormulaEngine.parseFormula(expression);
                } catch (Exception e) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("表达式有误:%s", "FormulaEdit_4", BOS_DESIGNER_PLUGIN, new Object[0]), e.getMessage()));
                    return;
                }
            }

            // The caller's item, meta type, property, row and field parameters are echoed back so
            // the parent can place the value.
            Map<String, Object> para = new HashMap<String, Object>();
            FormShowParameter parameter = getView().getFormShowParameter();
            para.put("itemId", parameter.getCustomParam("itemId"));
            para.put(META_TYPE, parameter.getCustomParam(META_TYPE));
            para.put("propertyName", parameter.getCustomParam("propertyName"));
            para.put("rowIndex", parameter.getCustomParam("rowIndex"));
            para.put("fieldKey", parameter.getCustomParam("fieldKey"));
            para.put("value", expression);
            getView().returnDataToParent(para);
            getView().close();
        } else {
            // An empty formula keeps the dialog open and shows a tip.
            this.getView().showTipNotification(ResManager.loadKDString("表达式不能为空", "FormulaEdit_5", BOS_DESIGNER_PLUGIN, new Object[0]));
        }
    }

}
