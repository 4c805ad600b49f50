/*
 * Lets the user pick fields from a tree and hands them back to the form that opened it.
 * afterCreateNewData builds the tree in one of two ways: from a TreeNode passed in as JSON, or,
 * chosen by the dsType parameter, from an entity's metadata (1) or from data-source definitions (2
 * join, 3 union, 4 sort). Basedata fields get their children only when the query listener expands
 * them. Node ids join the field key and data type with "$$", and the import methods split them
 * back apart. On OK, click uses the same dsType either to write rows into the parent model or to
 * return fields through returnDataToParent, then closes the view.
 */
package kd.bos.designer.property.report;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.mservice.svc.picture.IPictureField;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class FieldSelectEdit extends AbstractFormPlugin {

    /**
     * Key of the tree control; building, lazy loading and reading the selection must all use this
     * same control.
     */
    private static final String FIELD_TREE = "fieldtree";
    private static final String FUNC_KEY = "funckey";
    /**
     * split takes a regular expression, so the "$$" separator in node ids must be escaped; an id
     * such as "customer.name$$text" splits into ["customer.name", "text"].
     */
    private static final String REGEX = "\\$\\$";
    private static final String PARENT_ID = "parentid";
    /**
     * Entry of the parent model that holds join output rows, and also the collection read from
     * each data-source object when its field list is built.
     */
    private static final String SELECT_ENTRY = "selectentry";

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(new String[] {"btnok","btncancel"});
        // The listener and the selection mode are set during initialize, before afterCreateNewData
        // adds any nodes.
        addTreeQueryListener();

        setSingleSelect();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if("btnok".equals(key)) {
            IFormView parentView = getView().getParentView();
            // With no parent view there is nothing to write to, and the view stays open because
            // close is skipped.
            if(parentView==null){
               return;
            }

            IDataModel parentModel = parentView.getModel();
            TreeView treeView = (TreeView) this.getControl(FIELD_TREE);
            // Checked nodes are used for dsType 1 to 4; the single-select branch below reads the
            // focused node instead.
            List<Map<String, Object>> nodeList = treeView.getTreeState().getCheckedNodes();
            FormShowParameter showParam = getView().getFormShowParameter();
            // Must be the same dsType that afterCreateNewData used, because each import method
            // expects the id format of its own tree.
            String dsType = (String)showParam.getCustomParam("dsType");
            if("1".equals(dsType)){
                importEntryField(nodeList, parentModel);
            }else if("2".equals(dsType)){
               importJoinDSField(nodeList, parentModel);
            }else if("3".equals(dsType)){
                importUnionDSField(nodeList);
            }else if("4".equals(dsType)){
                importSortDSField(nodeList);
            } else {
                // Any other dsType, including none, returns data only in single-select mode: the
                // focused node's raw id, e.g. "customer.name$$text", together with the caller's
                // funckey.
                Boolean singleSelect = (Boolean)showParam.getCustomParam("singleSelect");
                if(singleSelect!=null && singleSelect){
                    String funckey = (String)showParam.getCustomParam(FUNC_KEY);
                    Map<String, Object> rs = new HashMap<>(1);
                    String selectedField = treeView.getTreeState().getFocusNodeId();
                    rs.put("value", selectedField);
                    rs.put(FUNC_KEY, funckey);
                    getView().returnDataToParent(rs);
                }
            }

            // Reached for every dsType, so the view closes even when nothing was returned.
            getView().close();
        }
    }

    private void setSingleSelect() {
        FormShowParameter showParam = getView().getFormShowParameter();
        Boolean singleSelect = (Boolean)showParam.getCustomParam("singleSelect");
        // Only an explicit true switches the tree to single selection; null or false keeps
        // multi-select.
        if(singleSelect!=null && singleSelect){
            TreeView treeView = (TreeView) this.getControl(FIELD_TREE);
            treeView.setMulti(false);
        }
    }

    private void addTreeQueryListener() {
        TreeView treeView = (TreeView) this.getControl(FIELD_TREE);
        treeView.addTreeNodeQueryListener(new TreeNodeQueryListener() {
            @Override
            public void queryTreeNodeChildren(TreeNodeEvent evt) {
                // The expanded node is a basedata field whose id ends with the base entity id,
                // e.g. "customer$$basedata$$<entity id>". The last split part is used to load that
                // entity's runtime metadata.
                String nodeId = (String)evt.getNodeId();
                String[] fs = nodeId.split(REGEX);
                EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta(fs[fs.length-1], MetaCategory.Entity);
                MainEntity entity = (MainEntity)meta.getRootEntity();
                // A new node with the same id and parent is filled and swapped in. Its id prefix
                // "customer" makes the helpers produce ids such as "customer.id$$id" and
                // "customer.name$$text", and nested basedata fields chain further, e.g.
                // "customer.x".
                TreeNode node = new TreeNode();
                node.setId(nodeId);
                node.setText(entity.getName().getLocaleValue());
                node.setParentid((String)evt.getParentNodeId());
                addIdFieldNode(node);  // 添加ID字段
                addPropertyNode(node, entity.getItems());

                TreeView tree = (TreeView)evt.getSource();
                tree.updateNode(node);
                tree.expand(nodeId);
            }
        });
    }

    private void importEntryField(List<Map<String, Object>> nodeList, IDataModel parentModel) {
        FormShowParameter showParam = getView().getFormShowParameter();
        List<DSField> fields = getSelectedFields(nodeList);
        // When no usable node is checked, nothing is returned and the parent stays unchanged.
        if(fields.isEmpty()){
            return;
        }
        String funckey = (String)showParam.getCustomParam(FUNC_KEY);
        Map<String, Object> rs = new HashMap<>(1);
        // The field list is stored under the caller's funckey value itself, whereas the union and
        // sort modes store funckey as its own entry.
        rs.put(funckey, fields);
        getView().returnDataToParent(rs);
    }

    private List<DSField> getDSField(List<Map<String, Object>> nodeList) {
        List<DSField> dsFieldList = new ArrayList<>(10);
        for (Map<String, Object> node : nodeList) {
            String nodeId = (String) node.get("id");
            String parentId = (String)node.get(PARENT_ID);
            // Nodes the tree reports as parents are skipped, so only leaf fields become DSField
            // entries.
            if((Boolean)node.get("isParent")){ // 母节点
                continue;
            }
            LocaleString text = new LocaleString((String) node.get("text"));
            DSField field = new DSField();
            String[] fs = nodeId.split(REGEX);
            field.setFieldKey(fs[0]);
            // The data type is optional here; an id without "$$" yields only a key.
            if(fs.length>1){
                field.setDataType(fs[1]);
            }
            field.setFieldName(text);
            // A data-source field's parentid is the source number set in buildDSFieldTree, so
            // entityId records which source the field came from.
            field.setEntityId(parentId);
            dsFieldList.add(field);
        }

        return dsFieldList;
    }

    private List<DSField> getSelectedFields(List<Map<String, Object>> nodeList){
        List<DSField> fields = new ArrayList<>(10);
        for(Map<String, Object> node : nodeList) {
            String nodeId = (String) node.get("id");
            String parentId = (String)node.get(PARENT_ID);
            LocaleString text = new LocaleString((String) node.get("text"));
            DSField field = new DSField();
            String[] fs = nodeId.split(REGEX);
            // The entity root id is "$$" plus the key, which splits to an empty first part, so the
            // root is skipped even when it is checked.
            if(StringUtils.isEmpty(fs[0])) {
                continue;
            }
            field.setFieldKey(fs[0]);
            // Other entity-tree ids carry a type after "$$"; for "customer$$basedata$$..." the key
            // is "customer" and the type is "basedata".
            field.setDataType(fs[1]);
            field.setFieldName(text);
            field.setEntityId(parentId);
            fields.add(field);
        }
        return fields;
    }

    private void importJoinDSField(List<Map<String, Object>> nodeList, IDataModel parentModel) {
        for(Map<String, Object> node : nodeList) {
            String nodeId = (String) node.get("id");
            String parentNodeName = (String) node.get(PARENT_ID);
            // Data-source roots have no parentid, so they are skipped here along with any node
            // without an id.
            if (StringUtils.isEmpty(nodeId) || StringUtils.isEmpty(parentNodeName)) {
                continue;
            }
            String nodeName = (String) node.get("text");
            String[] fs = nodeId.split(REGEX);
            FormShowParameter showParam = getView().getFormShowParameter();
            Object obj = showParam.getCustomParam("isfilter");
            // In filter mode each checked field adds a filterentry row without any duplicate
            // check. Otherwise a select row is added only if the same source and field are not
            // already listed.
            if (obj != null && (Boolean)obj) {
                int rowIndex = parentModel.createNewEntryRow("filterentry");
                parentModel.setValue("filterfield", fs[0], rowIndex);
            } else {
                if(!existDSField(parentNodeName, fs[0], parentModel)){
                    int rowIndex = parentModel.createNewEntryRow("selectentry");
                    // queryds receives the source number taken from the node's parentid. fieldname
                    // starts out equal to queryfield, and displayname takes the node's text.
                    parentModel.setValue("queryds", parentNodeName, rowIndex);
                    parentModel.setValue("queryfield", fs[0], rowIndex);
                    parentModel.setValue("fieldname", fs[0], rowIndex);
                    parentModel.setValue("displayname", nodeName, rowIndex);
                    parentModel.setValue("datatype", fs[1], rowIndex);
                }
            }

        }
    }

    /**
     * 组装字段，返回给父页面
     */
    private void importUnionDSField(List<Map<String, Object>> nodeList) {
        Map<String, Object> rs = new HashMap<>(1);
        FormShowParameter showParam = getView().getFormShowParameter();
        rs.put(FUNC_KEY, showParam.getCustomParam(FUNC_KEY));
        // Unlike the sort case, the result is returned even when nothing is checked, with an empty
        // ds list.
        rs.put("ds", getDSField(nodeList));

        this.getView().returnDataToParent(rs);
    }

    private void importSortDSField(List<Map<String, Object>> nodeList) {
        Map<String, Object> rs = new HashMap<>(1);
        List<DSField> dsList = getDSField(nodeList);
        // With no selected fields nothing is returned, though click still closes the view.
        if(!dsList.isEmpty()){
            rs.put("SortDS", dsList);
            FormShowParameter showParam = getView().getFormShowParameter();
            rs.put(FUNC_KEY, showParam.getCustomParam(FUNC_KEY));
            this.getView().returnDataToParent(rs);
        }
    }

    private boolean existDSField(String dsName, String fieldName, IDataModel parentModel) {
        int rowCount = parentModel.getEntryRowCount(SELECT_ENTRY);
        for(int i=0; i<rowCount; i++){
            String f = (String)parentModel.getValue("queryfield", i);
            String ds = (String)parentModel.getValue("queryds", i);
            // A row matches only when both the source and the field match, so the same field name
            // from two different sources can both be listed.
            if(dsName.equals(ds) && fieldName.equals(f)){
                return true;
            }
        }
        return false;
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter showParam = getView().getFormShowParameter();

        TreeNode root = null;
        // A ready-made tree passed as JSON takes precedence over dsType; a parse failure is
        // rethrown as a system-error KDException.
        String treeNode = (String)this.getView().getFormShowParameter().getCustomParam("treeNode");
        if(treeNode != null) {
            try {
                root = (TreeNode)JSONUtils.cast(treeNode, TreeNode.class);
            } catch (IOException ex) {
                throw new KDException(ex, BosErrorCode.systemError, new Object[0]);
            }
        }else{
            // For join and union the root only groups the source trees, so it is hidden and each
            // source appears at top level. For an unlisted dsType, root stays null.
            String dsType = (String)showParam.getCustomParam("dsType");
            if("1".equals(dsType)){
                root = buildEntityFieldTree(showParam);
            }else if("2".equals(dsType)) {
                TreeView treeView = (TreeView) this.getControl(FIELD_TREE);
                treeView.setRootVisible(false);
                root = buildJoinFieldTree(showParam);
            }else if("3".equals(dsType)) {
                TreeView treeView = (TreeView) this.getControl(FIELD_TREE);
                treeView.setRootVisible(false);
                root = buildUnionFieldTree(showParam);
            }else if("4".equals(dsType)){
                root = buildSortFieldTree(showParam);
            }
        }

        TreeView treeView = (TreeView) this.getControl(FIELD_TREE);
        treeView.addNode(root);
    }

    private TreeNode buildEntityFieldTree(FormShowParameter showParam) {
        String entityNumber = (String)showParam.getCustomParam("entityid");
        // The entityid parameter holds an entity number, which is turned into the metadata id that
        // readRuntimeMeta needs.
        String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
        EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        MainEntity entity = (MainEntity)meta.getRootEntity();
        TreeNode root = new TreeNode();
        // The leading "$$" leaves an empty first part when split. Top-level fields therefore get
        // their bare key as id, and getSelectedFields ignores the root.
        root.setId("$$" + entity.getKey());
        root.setText(entity.getName().getLocaleValue());
        root.setIsOpened(true); // 默认展开

        addIdFieldNode(root);
        addPropertyNode(root, entity.getItems());
        return root;
    }

    /**
     * 构建关联查询字段树
     */
    private TreeNode buildJoinFieldTree(FormShowParameter showParam) {
        String clientdsJson = (String)showParam.getCustomParam("clientds");
        String clientdsType = (String)showParam.getCustomParam("clientdstype");
        TreeNode clientTree = buildDSFieldTree(clientdsType, clientdsJson);
        String supplierdsJson = (String)showParam.getCustomParam("supplierds");
        String supplierdsType = (String)showParam.getCustomParam("supplierdstype");
        TreeNode supplierTree = buildDSFieldTree(supplierdsType, supplierdsJson);

        TreeNode root = new TreeNode();
        // Either side may be absent, because buildDSFieldTree returns null for empty JSON.
        if(clientTree != null) {
            root.addChild(clientTree);
        }
        if(supplierTree !=null){
            root.addChild(supplierTree);
        }
        root.setIsOpened(true); // 默认展开
        return root;
    }

    /**
     * 构建合并查询字段树
     */
    private TreeNode buildUnionFieldTree(FormShowParameter showParam) {
        List<Map<String,String>> dsList = (List<Map<String,String>>) showParam.getCustomParam("ds");
        TreeNode root = new TreeNode();
        // Each map supplies a source's JSON under "data" and its type under "type"; sources with
        // empty JSON are left out.
        for(Map<String,String> ds : dsList){
            String data = ds.get("data");
            String type = ds.get("type");

            TreeNode tree = buildDSFieldTree(type, data);
            if(tree != null) {
                root.addChild(tree);
            }
        }
        root.setIsOpened(true); // 默认展开
        return root;
    }

    /**
     * 构建排序字段树
     */
    private TreeNode buildSortFieldTree(FormShowParameter showParam) {
        String dsJson= (String)showParam.getCustomParam("data");
        String dsType = (String)showParam.getCustomParam("type");
        // Returns null when no data is passed.
        return buildDSFieldTree(dsType, dsJson);
    }

    private TreeNode buildDSFieldTree(String dsType, String dsJson) {
        if(StringUtils.isEmpty(dsJson)) {
            return null;
        }
        DynamicObject ds = getDS(dsType, dsJson);
        String name = ds.getString("name");
        String number = ds.getString("number");
        TreeNode root = new TreeNode();
        // The root id is the source number, which becomes each field's parentid and, in join mode,
        // the queryds value.
        root.setId(number);
        root.setText(name);
        root.setIsOpened(true); // 默认展开
        for(DynamicObject obj : ds.getDynamicObjectCollection(SELECT_ENTRY)){
            TreeNode node = new TreeNode();
            // Ids follow the same key$$type form as entity fields; for example, fieldname "amount"
            // with datatype "decimal" gives "amount$$decimal".
            node.setId(obj.getString("fieldname")+"$$"+obj.getString("datatype"));
            node.setText(obj.getString("displayname"));
            node.setParentid(number);
            root.addChild(node);
        }

        return root;
    }

    private DynamicObject getDS(String dsType, String dsJson){
        // The source type picks the entity type used to turn the JSON into a DynamicObject, whose
        // selectentry collection lists the fields.
        String clientdsEntityId = DSTypeEdit.getEntityId(dsType);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(clientdsEntityId);
        return DSEditHelper.toDynamicObject(dsJson, entityType);
    }

    private void addPropertyNode(TreeNode root, List<EntityItem<?>> entityItems) {
        for(EntityItem<?> item : entityItems) {
            // Fields go directly under root. Nested entities are walked recursively and their
            // fields flattened onto the same root, so they share the root's id prefix.
            if (item instanceof Field) {
                Field<?> f = (Field) item;
                // 跳过没有字段名的字段
                if(StringUtils.isEmpty(f.getFieldName())){
                    continue;
                }
                addFieldNode(root, f);
            }else if(item instanceof Entity){
                Entity<?, ?> entity = (Entity<?, ?>) item;
                addPropertyNode(root, entity.getItems());
            }
        }
    }

    private void addIdFieldNode(TreeNode root) {
        TreeNode node = new TreeNode();
        String[] parentId = root.getId().split(REGEX);
        // Under the entity root ("$$key") the id becomes "id$$id"; under a basedata node
        // "customer$$basedata$$..." it becomes "customer.id$$id".
        String id =  StringUtils.isEmpty(parentId[0])?"id":parentId[0]+".id";
        id += "$$" + "id";

        String txt = "ID";

        node.setId(id);
        node.setText(txt);
        node.setParentid(root.getId());

        root.addChild(node);
    }

    private void addFieldNode(TreeNode root, Field<?> f) {
        TreeNode node = new TreeNode();
        String[] parentId = root.getId().split(REGEX);
        // The first part of the parent id is the key path. It is empty at the entity root, giving
        // "name", and "customer" under a basedata node, giving "customer.name".
        String id = StringUtils.isEmpty(parentId[0])?f.getKey():parentId[0] + "." + f.getKey();
        String txt = f.getName().getLocaleValue();
        // The first matching check sets the type, so AmountField is tested before DecimalField,
        // and any unmatched field class is treated as text.
        if(f instanceof TextField || f instanceof ComboField){
            id += "$$" +"text";
        }else if(f instanceof IntegerField) {
            id += "$$" +"integer";
        }else if(f instanceof AmountField) {
            id += "$$" +"amount";
        }else if(f instanceof DecimalField) {
            id += "$$" +"decimal";
        }else if(f instanceof DateTimeField) {
            id += "$$" +"date";
        }else if(f instanceof CheckBoxField) {
            id += "$$" +"boolean";
        }else if(f instanceof IPictureField) {
            id += "$$" +"picture";
        }else if(f instanceof FlexField) {
            id += "$$" +"flex";
        }else if(f instanceof BasedataField) {
            BasedataField bf = (BasedataField)f;
            // Basedata ids carry the base entity id as a third part, which queryTreeNodeChildren
            // reads to load that entity's fields.
            id += "$$" +"basedata"+"$$"+bf.getBaseEntityId();
            // The node gets a child entry right away; its real children are built later by
            // queryTreeNodeChildren when it is expanded.
            node.addChild(null);
        }else{
            id += "$$" +"text";
        }

        node.setId(id);
        node.setText(txt);
        node.setParentid(root.getId());

        root.addChild(node);
    }
}
