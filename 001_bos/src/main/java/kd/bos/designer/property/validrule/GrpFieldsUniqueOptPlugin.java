/*
 * Configures a group-fields-uniqueness validation. The user ticks fields in an entity field tree,
 * the chosen ones show in a selected-fields list, and extra options (empty values, all entities,
 * multilanguage, custom prompt, checkadata) sit in plain model fields. afterCreateNewData builds
 * the tree, caches it and keeps it in root, then afterBindData seeds the selection from the stored
 * rule. Tree checks and list removals go through a SelectedFieldsHelper that is created fresh on
 * every call over the same tree. checkValidation requires at least one field, and returnValidation
 * writes the selection and options back into the rule.
 */
package kd.bos.designer.property.validrule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.entity.validation.AbstractValidationParamPlugin;
import kd.bos.metadata.entity.validation.GrpfieldsuniqueValidation;
import kd.bos.metadata.form.rule.FieldId;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.mservice.svc.attach.IAttachmentMetaProxy;
import kd.bos.mservice.svc.picture.IPictureMetaProxy;
import kd.bos.service.ServiceFactory;

public class GrpFieldsUniqueOptPlugin extends AbstractValidationParamPlugin<GrpfieldsuniqueValidation>
        implements TreeNodeCheckListener, F7SelectedListRemoveListener
{

    final static String KEY_TREENODE = "ffieldtree";
    final static String KEY_SELECTFIELDS = "selectedfields";

    /**
     * Set when the tree is built. When it is null, getSelectedHelper falls back to the tree that
     * buildFieldTree cached, so the cached copy stands in whenever this instance has not built the
     * tree itself.
     */
    private TreeNode root = null;

    private SelectedFieldsHelper getSelectedHelper()
    {
        TreeView treeView = this.getControl(KEY_TREENODE);
        F7SelectedList selectedList = this.getControl(KEY_SELECTFIELDS);

        // Each direct child of the root gets the root's id as its parent id before the helper sees
        // the tree. This runs on every call, so the links are set whether the tree came from root
        // or from the cache.
        TreeNode node = (root != null ? root : loadCacheTreeNode());
        for (TreeNode n : node.getChildren())
        {
            n.setParentid(node.getId());
        }

        return new SelectedFieldsHelper(this.getView(), treeView, selectedList, node);
    }

    public void registerListener(EventObject e)
    {
        super.registerListener(e);

        // 为选择框注册事件
        F7SelectedList selectedList = (F7SelectedList) this.getView().getControl(KEY_SELECTFIELDS);
        // This plugin is registered for both remove and remove-all on the list and for check
        // changes on the tree, so each selection change is routed through the helper.
        selectedList.addF7SelectedListRemoveListener(this);
        selectedList.addF7SelectedListRemoveAllListener(this);

        // 为树注册事件
        TreeView treeView = (TreeView) getControl(KEY_TREENODE);
        treeView.addTreeNodeCheckListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);
        TreeView tree = getControl(KEY_TREENODE);
        root = this.buildFieldTree();
        // 设置树模型数据
        tree.addNode(root);
    }

    public void afterBindData(EventObject e)
    {
        // A rule with null or empty fields yields an empty id list, so the selection starts empty
        // instead of failing.
        List<String> fieldIds = new ArrayList<String>();
        GrpfieldsuniqueValidation validation = (GrpfieldsuniqueValidation) this.loadParameter();
        if (validation.getFields() != null && !validation.getFields().isEmpty())
        {
            validation.getFields().forEach(id -> fieldIds.add(id.getId()));
        }
        this.getSelectedHelper().initSelectedFields(fieldIds);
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
    public boolean checkValidation(StringBuilder msgBuilder)
    {
        // FieldId objects are built here only to be counted. An empty selection is the only
        // failure, and it is reported with the localized "fields cannot be empty" text.
        List<FieldId> fieldIds = new ArrayList<FieldId>(10);
        for (String id : getSelectedHelper().getSelectedFields())
        {
            fieldIds.add(new FieldId(id));
        }
        if (fieldIds.isEmpty())
        {
            msgBuilder.append(ResManager.loadKDString("字段不能为空", "GrpFieldsUniqueOptPlugin_0", "bos-designer-plugin",
                    new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    protected void returnValidation(GrpfieldsuniqueValidation v)
    {
        // The ids follow the order returned by getSelectedFields, and this list replaces the
        // rule's previous fields entirely.
        List<FieldId> fieldIds = new ArrayList<FieldId>(10);
        SelectedFieldsHelper helper = this.getSelectedHelper();
        for (String id : helper.getSelectedFields())
        {
            fieldIds.add(new FieldId(id));
        }
        v.setFields(fieldIds);

        IDataModel dataModel = getModel();
        // The option checkboxes are read by casting to Boolean. custompromp is read as a plain
        // string and wrapped in a new LocaleString built from it.
        v.setIsCheckEmptyValue((Boolean) dataModel.getValue("ischeckemptyvalue"));
        v.setIsCheckAllEntity((Boolean) dataModel.getValue("ischeckallentity"));
        v.setIsCheckMultilang((Boolean) dataModel.getValue("ischeckmultilang"));
        v.setCustomPromp(new LocaleString((String) dataModel.getValue("custompromp")));
        v.setCheckadata((Boolean) dataModel.getValue("checkadata"));
    }

    @Override
    protected void showValidation(GrpfieldsuniqueValidation v)
    {
        // Only the option fields are filled here. The field selection is restored separately in
        // afterBindData from loadParameter.
        IDataModel dataModel = getView().getModel();
        dataModel.setValue("ischeckallentity", v.getIsCheckAllEntity());
        dataModel.setValue("ischeckemptyvalue", v.getIsCheckEmptyValue());
        dataModel.setValue("ischeckmultilang", v.getIsCheckMultilang());
        dataModel.setValue("custompromp", v.getCustomPromp());
        dataModel.setValue("checkadata", v.isCheckadata());
    }

    @Override
    protected GrpfieldsuniqueValidation getNewValidation()
    {
        return new GrpfieldsuniqueValidation();
    }

    protected IDataEntityType getValidateElementType()
    {
        return DataEntityType.getDataEntityType(GrpfieldsuniqueValidation.class);
    }

    @Override
    protected TreeNode buildFieldTree()
    {
        // The picture and attachment field classes come from services looked up at runtime. They
        // are excluded together with multi-basedata, date range, time range, flex, multi-combo and
        // basedata property fields, so none of these types can be picked.
        IAttachmentMetaProxy attachmentService = (IAttachmentMetaProxy) ServiceFactory.getService("IAttachmentMetaProxy");
        IPictureMetaProxy pictureService = (IPictureMetaProxy) ServiceFactory.getService(IPictureMetaProxy.class);

        // 临时元数据服务
        PropertyEditHelper helper = new PropertyEditHelper();
        List<Map<String, Object>> entityMetadata = helper.getEntityMeta(getView());

        // 加載與編輯的字段树
        EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
        option.addInvalidClassTypes(MulBasedataField.class);
        option.addInvalidClassTypes(DateRangeField.class);
        option.addInvalidClassTypes(TimeRangeField.class);
        option.addInvalidClassTypes(FlexField.class);
        option.addInvalidClassTypes(MulComboField.class);
        option.addInvalidClassTypes(pictureService.getPictureFieldClass());
        option.addInvalidClassTypes(attachmentService.getAttachmentFieldClass());
        option.addInvalidClassTypes(BasedataPropField.class);

        // Besides returning the tree, this assigns it to root and caches it. getSelectedHelper
        // relies on one of those two copies.
        root = FormTreeBuilder.buildEntityFieldsTree(entityMetadata, option);
        root.setIsOpened(true);

        cacheTreeNode(root);

        return root;
    }
}
