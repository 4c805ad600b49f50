/*
 * Configures a regex validation over text fields. The user picks fields from a tree of the form's
 * text fields, chooses a validate type, and for the "cust" type enters a regular expression in
 * FRegex, along with an ignore-blank flag and an optional message. As in the group-unique plugin,
 * afterCreateNewData builds and caches the tree, afterBindData seeds the selection from the stored
 * rule, and each check or removal goes through a newly created SelectedFieldsHelper. afterBindData
 * also sends encoding elements for the fregex field to the client, and beforeFieldPostBack decodes
 * posted values with the configured handler.
 */
package kd.bos.designer.property.validrule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.decode.DecodeHandlerFactory;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.lang.Lang;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.validation.AbstractValidationParamPlugin;
import kd.bos.metadata.entity.validation.RegexValidation;
import kd.bos.metadata.form.rule.FieldId;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

public class RegexValidateOptPlugin extends AbstractValidationParamPlugin<RegexValidation>
        implements TreeNodeCheckListener, F7SelectedListRemoveListener
{

    private final static String KEY_TREENODE = "ffieldtree";
    final static String KEY_SELECTFIELDS = "selectedfields";
    private final static String KEY_REGEX = "FRegex";
    private final static String KEY_VALIDATETYPE = "validatetype";
    private final static String KEY_IGNOREBLANK = "ignoreblank";
    private final static String KEY_MESSAGE = "message";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    /**
     * Assigned only in afterCreateNewData. When it is null, getSelectedHelper uses the cached
     * tree, while checkValidation always reads the cache.
     */
    private TreeNode root = null;

    private SelectedFieldsHelper getSelectedHelper()
    {
        TreeView treeView = this.getControl(KEY_TREENODE);
        F7SelectedList selectedList = this.getControl(KEY_SELECTFIELDS);

        TreeNode node = (root != null ? root : loadCacheTreeNode());
        return new SelectedFieldsHelper(this.getView(), treeView, selectedList, node);
    }

    public void registerListener(EventObject e)
    {
        super.registerListener(e);

        // 为选择框注册事件
        F7SelectedList selectedList = this.getControl(KEY_SELECTFIELDS);
        selectedList.addF7SelectedListRemoveListener(this);
        selectedList.addF7SelectedListRemoveAllListener(this);
        // 为树注册事件
        TreeView treeView = getControl(KEY_TREENODE);
        treeView.addTreeNodeCheckListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);
        // 得到树控件
        TreeView tree = getControl(KEY_TREENODE);

        root = this.buildFieldTree();
        // 设置树模型数据
        tree.addNode(root);
    }

    public void afterBindData(EventObject e)
    {
        List<String> fieldIds = new ArrayList<String>();
        RegexValidation validation = (RegexValidation) this.loadParameter();
        if (validation.getFields() != null && !validation.getFields().isEmpty())
        {
            validation.getFields().forEach(id -> fieldIds.add(id.getId()));
        }
        this.getSelectedHelper().initSelectedFields(fieldIds);

        // The encoding elements for fregex are pushed through the client view proxy after the
        // selection is initialised. They pair with the decoding done in beforeFieldPostBack.
        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        DecodeHandlerFactory.sendValidatorEncodingElements("fregex", clientViewProxy);
    }

    public void treeNodeCheck(TreeNodeCheckEvent e)
    {
        this.getSelectedHelper().onTreeNodeCheck(e.getChecked());
    }

    public void RemoveClick(F7SelectedListRemoveEvent e)
    {
        this.getSelectedHelper().onSelectedListRemoveClick(e);
    }

    @Override
    protected TreeNode buildFieldTree()
    {
        List<Map<String, Object>> items = this.getDesignItems();

        // 加載與編輯的字段树
        EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
        // Only TextField fields match, and basedata reference properties are left out. The local
        // root shadows the field, which the caller afterCreateNewData sets.
        option.addMatchedClassTypes(TextField.class);
        option.setIncludeBDRefProp(false);

        TreeNode root = FormTreeBuilder.buildEntityFieldsTree(items, option);
        root.setIsOpened(true);

        cacheTreeNode(root);

        return root;
    }

    @Override
    public boolean checkValidation(StringBuilder msgBuilder)
    {
        boolean error = false;
        List<FieldId> fieldIds = new ArrayList<FieldId>(10);
        Set<String> entityIds = new HashSet<String>(16);
        // Each selected id is looked up in the cached tree and its parent id is recorded. Ids that
        // are not found still count as fields but add no entity.
        TreeNode root = loadCacheTreeNode();
        for (String id : getSelectedHelper().getSelectedFields())
        {
            fieldIds.add(new FieldId(id));
            TreeNode node = root.getTreeNode(id, 5);
            if (node != null)
            {
                entityIds.add(node.getParentid());
            }
        }
        // More than one distinct parent means the fields come from several entities. For example,
        // two header fields plus one entry field give two parents and fail. The empty-selection
        // message is reported only when this check passes.
        if (entityIds.size() > 1)
        {
            msgBuilder.append(ResManager.loadKDString("本校验器一次只能检查单个实体上的字段，请拆分配置多个校验器", "RegexValidateOptPlugin_0",
                    "bos-designer-plugin", new Object[0]));
            error = true;
        }
        else if (fieldIds.isEmpty())
        {
            msgBuilder.append(ResManager.loadKDString("字段不能为空", "RegexValidateOptPlugin_1", "bos-designer-plugin", new Object[0]));
            error = true;
        }

        // This check is independent of the field checks, so messages accumulate in msgBuilder and
        // every problem is reported in one pass. A blank regex is allowed for any type other than
        // cust.
        String type = (String) this.getModel().getValue(KEY_VALIDATETYPE);
        if ("cust".equalsIgnoreCase(type) && StringUtils.isBlank((String) this.getModel().getValue(KEY_REGEX)))
        {
            msgBuilder.append(ResManager.loadKDString("请填写正则表达式", "RegexValidateOptPlugin_2", "bos-designer-plugin",
                    new Object[0]));
            error = true;
        }
        return !error;
    }

    @Override
    protected void returnValidation(RegexValidation v)
    {
        List<FieldId> fieldIds = new ArrayList<FieldId>(10);
        for (String id : getSelectedHelper().getSelectedFields())
        {
            fieldIds.add(new FieldId(id));
        }
        v.setFields(fieldIds);
        v.setRegex(this.getModel().getValue(KEY_REGEX));
        v.setValidateType((String) this.getModel().getValue(KEY_VALIDATETYPE));
        v.setIgnoreBlank((Boolean) this.getModel().getValue(KEY_IGNOREBLANK));
        // The message is handled only when the form defines a message property. The text is set
        // for the current language only, and the LocaleString is created if missing, so texts in
        // other languages are kept.
        if (this.getModel().getProperty(KEY_MESSAGE) != null)
        {
            String message = (String) this.getModel().getValue(KEY_MESSAGE);
            if (v.getMessage() == null)
            {
                v.setMessage(new LocaleString());
            }
            v.getMessage().setItem(Lang.get().toString(), message);
        }
    }

    @Override
    protected void showValidation(RegexValidation v)
    {
        this.getModel().setValue(KEY_REGEX, v.getRegex());
        // A rule with a blank validate type is shown as cust, so it opens in custom-regex mode.
        this.getModel().setValue(KEY_VALIDATETYPE, (StringUtils.isBlank(v.getValidateType()) ? "cust" : v.getValidateType()));
        this.getModel().setValue(KEY_IGNOREBLANK, v.isIgnoreBlank());
        if (this.getModel().getProperty(KEY_MESSAGE) != null)
        {
            this.getModel().setValue(KEY_MESSAGE, (v.getMessage() == null ? null : v.getMessage().toString()));
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e)
    {
        // Every field postback value is decoded, not only the regex field, using the handler for
        // the form config's KdEncoding type. Decoding happens before the base class handles the
        // event.
        String type = getView().getFormShowParameter().getFormConfig().getKdEncoding();
        e.setValue(DecodeHandlerFactory.getDecodeHandler(type).decode(e.getValue().toString()));
        super.beforeFieldPostBack(e);
    }

    @Override
    protected RegexValidation getNewValidation()
    {
        return new RegexValidation();
    }

    protected IDataEntityType getValidateElementType()
    {
        return DataEntityType.getDataEntityType(RegexValidation.class);
    }

}
