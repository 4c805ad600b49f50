/*
 * Builds the data a rule designer needs from serialized entity and form metadata maps.
 * getRuleDesignMeta filters the entity items and builds a navigation tree of RuleNavTreeNode with
 * buildRulesTree. It uses the service types found in that tree to choose the rule action types,
 * then walks the tree with buildTreeMap. For each node, the walk records the ids of field or
 * control trees for the precondition and for each action type. Those trees are kept in one
 * "treeMap" inside the result, and a per-walk map from tree id to BuildOption lets equal options
 * share one tree. Separate helpers add function types and operators, read rule lock types for
 * extension metadata, look up one function type, and fetch design items from a form plugin's view.
 */
package kd.bos.newdevportal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.dao.DesignerData;
import kd.bos.designer.dao.FormTemplateFactory;
import kd.bos.designer.dao.IFormTemplate;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.function.FunctionGroup;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.rule.BizRule;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.filter.FilterContainerAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryRowAp;
import kd.bos.metadata.form.cardentry.CardEntryViewAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.FlatFieldAp;
import kd.bos.metadata.form.rule.FormRule;
import kd.bos.metadata.form.rule.FormRuleActionType;
import kd.bos.metadata.form.rule.FormRuleActionTypeCache;
import kd.bos.metadata.list.CardListColumnAp;
import kd.bos.metadata.list.CardRowPanelAp;
import kd.bos.metadata.list.ListCardViewAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.ListColumnGroupAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.metadata.report.ReportCommFilterPanelAp;
import kd.bos.metadata.report.ReportFilterAp;
import kd.bos.metadata.report.ReportMoreFilterPanelAp;
import kd.bos.metadata.treebuilder.BuildOption;
import kd.bos.metadata.treebuilder.ControlsTreeBuildOption;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

public class RuleDesignMetaHelper {

    public static final String KEY_SET_DESIGN_META = "setDesignMeta";


    /**
     * Despite its value, this is the result key under which getRuleDesignMeta stores the filtered
     * list of action types; globalServiceType carries the numeric service type.
     */
    private final static String RULES_DESIGN_META_ENTITY_META = "serviceType";
    private final static String KEY_GLOBAL_SERVICE_TYPE = "globalServiceType";
    private final static String RULES_DESIGN_META_FUNCTION_TYPES = "functionTypes";
    private final static String RULES_DESIGN_META_FUNCTION_OPERATIONS = "functionOperations";
    /**
     * Result key for the map from generated tree id to TreeNode. Every tree builder in this class
     * writes into that one map and creates it on first use.
     */
    private final static String RULES_DESIGN_META_TREE_MAP = "treeMap";
    /**
     * Result key for the navigation tree. For the list service the value is the root's child list
     * rather than the root node.
     */
    private final static String RULES_DESIGN_META_RULES_TREE = "rulesTree";
    /**
     * Result key for the map from node id (entity id or control id) to a map of PreCondition and
     * action type id, each pointing at a tree id in treeMap.
     */
    private final static String RULES_DESIGN_META_ENTITY = "entity";
    /**
     * Key inside each per-node map for the precondition tree id; action trees sit beside it under
     * their action type ids.
     */
    private final static String RULES_DESIGN_META_PRECONDITION = "PreCondition";
    private final static String META_TYPE_FORM_META = "formmeta";
    private final static String META_TYPE_ENTITY_META = "entitymeta";
    private final static String META_RULES = "Rules";
    private final static String META_CLIENT_RULES = "ClientRules";
    private final static String ITEMS = "Items";
    /**
     * Holds the same values as META_TYPE_ENTITY_META and META_TYPE_FORM_META. These are used to
     * read the two sections of metaDataContent and to compare metaType, so a metaType must be one
     * of these strings to reach the matching branches.
     */
    private final static String ENTITY_META = "entitymeta";
    private final static String FORM_META = "formmeta";
    private final static String CARD_ENTRY_AP = "CardEntryAp";
    private final static String SUB_CARD_ENTRY_AP = "SubCardEntryAp";
    private final static String ENTRY_AP = "EntryAp";
    private final static String ENTRY_ENTITY = "EntryEntity";
    private final static String SUB_ENTRY_ENTITY = "SubEntryEntity";
    private final static String CARD_ENTRY_VIEW_AP = "CardEntryViewAp";
    private final static String CARD_ENTRY_ROW_AP = "CardEntryRowAp";
    private final static String LIST_GRID_VIEW_AP = "ListGridViewAp";
    private final static String CARD_ROW_PANEL_AP = "CardRowPanelAp";
    /**
     * Keys of the serialized metadata item maps. Id is the internal id stored as node data,
     * EntryId links a form control to its entity, and ParentId links an item to its container or
     * parent entity.
     */
    private final static String ID = "Id";
    private final static String ENTRY_ID = "EntryId";
    private final static String FIELD_TYPE = "FieldType";
    private final static String PARENT_ENTRY_ID = "ParentEntryId";
    /**
     * Key holding an item's serialized type name, such as "EntryAp" or "ListGridViewAp". Most
     * filters in this class compare it case-insensitively.
     */
    private final static String TYPE = "_Type_";
    private final static String LIST_META = "ListMeta";
    private final static String PARENT_ID = "ParentId";
    /**
     * Used only by newTreeId to draw a fallback id when the hash-based id is already taken in
     * treeMap.
     */
    private static SecureRandom random = new SecureRandom();

    /**
     * Service types are bit flags. An action type is kept when, for some collected service type t,
     * (t & mask) == t. For example, a mask of 3 (form and card) fits t = 2 because 2 & 3 = 2,
     * while t = 8 gives 0 and does not fit.
     */
    private final static int SERVICE_TYPE_FORM = 0x00000001;
    private final static int SERVICE_TYPE_CARD = 0x00000002;
    private final static int SERVICE_TYPE_REPORT = 0x00000004;
    private final static int SERVICE_TYPE_LIST = 0x00000008;
    /**
     * -1 has every bit set, so a mask of -1 passes the (t & mask) == t test for any t.
     */
    private final static int SERVICE_TYPE_ALL = -1;

    /**
     * metaDataContent must hold both an entitymeta and a formmeta section, each with an Items
     * list; if either section is missing, the get calls below throw a NullPointerException. The
     * result carries metaType, the rules tree, the chosen action types, globalServiceType, the
     * entity map, treeMap, the function catalog and the operator table, plus lockRules in the case
     * checked below.
     */
    public static Map<String, Object> getRuleDesignMeta(String metaType, int serviceType, Map<String, Object> metaDataContent, boolean isProFormDesign,
                                                        String xmlFuncs) {
        Map<String, Object> ret = new HashMap<>();
        ret.put("metaType", metaType);
        List<String> entityKeys = getEntityKeys();
        Map<String, Object> entityMeta = (Map<String, Object>) metaDataContent.get(ENTITY_META);
        List<Map<String, Object>> entityContext = (List<Map<String, Object>>) entityMeta.get(ITEMS);
        Map<String, Object> formMeta = (Map<String, Object>) metaDataContent.get(FORM_META);
        List<Map<String, Object>> formItems = (List<Map<String, Object>>) formMeta.get(ITEMS);
        // Keeps only items whose _Type_ is one of the entity kinds from getEntityKeys and drops
        // plain fields. buildRulesTree takes its first survivor as the head entity on the entity
        // path, so item order matters.
        List<Map<String, Object>> entityItems = entityContext.stream().filter(c -> entityKeys.contains((String) c.get("_Type_")))
                .collect(Collectors.toList());
        String entityDevType = (String) entityMeta.get("DevType");
        String formDevType = (String) formMeta.get("DevType");
        // When either section's DevType is "2", lockRules is added: a map from rule id to lock
        // type name built by getRulesLockTypeMap from stored metadata.
        if ("2".equals(entityDevType) || "2".equals(formDevType)) {
            ret.put("lockRules", getRulesLockTypeMap(metaType, entityMeta, formMeta, entityContext));
        }
        // A null parent asks buildRulesTree for a root node. It can return null, for example when
        // the form path has no form items.
        RuleNavTreeNode rulesTree = buildRulesTree(metaType, serviceType, entityItems, formItems, null);
        // Collects the service type of every node, so card-row or list-grid nodes inside a form
        // widen the set of action types offered. The caller's own type is added next in case the
        // tree is null.
        Set<Integer> serviceTypes = getServiceTypes(rulesTree, null);
        serviceTypes.add(serviceType);
        // The list service also admits card-only action types and hands the client only the root's
        // children, which are the grid and card nodes, not the ListMeta root.
        if (serviceType == SERVICE_TYPE_LIST) {
            serviceTypes.add(SERVICE_TYPE_CARD);
            ret.put(RULES_DESIGN_META_RULES_TREE, rulesTree.getChildren());
        } else {
            ret.put(RULES_DESIGN_META_RULES_TREE, rulesTree);
        }

        List<FormRuleActionType> formRuleActionTypes = FormRuleActionTypeCache.getFormRuleActionTypesWithoutExt();
        List<FormRuleActionType> currentFormTypes = new ArrayList<>(10);
        // Filters action types in two steps: the meta type must match ignoring case, then at least
        // one collected service type must be covered by the type's mask. For example, with
        // serviceTypes {1, 2}, a mask of 2 fits on t = 2 even though 1 & 2 = 0.
        for (FormRuleActionType actionType : formRuleActionTypes) {
            if (!metaType.equalsIgnoreCase(actionType.getMetaType())) {
                continue;
            }
            boolean fit = false;
            for (Integer type : serviceTypes) {
                if ((type & actionType.getServiceTypes()) == type) {
                    fit = true;
                    break;
                }
            }
            if (fit) {
                // Marks which raise events start out selected by decoding the type's raise-event
                // bits through parseRet.
                actionType.setChecked(parseRet(actionType, actionType.getRaiseEventType()));
                currentFormTypes.add(actionType);
            }
        }
        ret.put(RULES_DESIGN_META_ENTITY_META, currentFormTypes);
        ret.put(KEY_GLOBAL_SERVICE_TYPE, serviceType);
        // In the list service each grid or card node is walked as its own root. Each walk gets a
        // fresh option cache, and all walks merge their per-node maps into the same "entity" map.
        if (serviceType == SERVICE_TYPE_LIST) {
            for (TreeNode node : rulesTree.getChildren()) {
                buildTreeMap(ret, currentFormTypes, metaType, serviceType, metaDataContent, entityItems, formItems, isProFormDesign, (RuleNavTreeNode) node);
            }
        } else {
            buildTreeMap(ret, currentFormTypes, metaType, serviceType, metaDataContent, entityItems, formItems, isProFormDesign, rulesTree);
        }
        // Uses the function catalog built from the given XML when it is non-blank, otherwise the
        // default catalog.
        FunctionTypes functionTypes = null;
        if (StringUtils.isNotBlank(xmlFuncs)) {
            functionTypes = FunctionTypes.get(xmlFuncs);
        } else {
            functionTypes = FunctionTypes.get();
        }
        // Sorts groups and types by ascending seq in place, then removes the function type with id
        // SetFieldFmtAction (ignoring case) before it is turned into JSON.
        functionTypes.getFunctionGroups().sort((o1, o2) -> o1.getSeq() - o2.getSeq());
        functionTypes.getFunctionTypes().sort((o1, o2) -> o1.getSeq() - o2.getSeq());
        functionTypes.getFunctionTypes().removeIf(t -> "SetFieldFmtAction".equalsIgnoreCase(t.getId()));
        ret.put(RULES_DESIGN_META_FUNCTION_TYPES, parseToJsonObject(functionTypes));
        // The shared static operator map is placed into the result as is, not copied.
        ret.put(RULES_DESIGN_META_FUNCTION_OPERATIONS, operationCharacter);
        return ret;
    }

    /**
     * For entitymeta, this loads the extension by its Id and the base metadata by its ParentId,
     * and gathers the rules of each base EntryEntity followed by the root entity's rules. For
     * formmeta, it gathers rules of entry controls, client rules of grid, card-row and
     * card-row-panel controls, then the root control's rules. Each rule id then maps to its lock
     * type name from ExtensibleDao. Later duplicates of an id overwrite earlier ones, and any
     * other metaType yields an empty map.
     */
    private static Map<String, Object> getRulesLockTypeMap(String metaType, Map<String, Object> entityMeta, Map<String, Object> formMeta, List<Map<String, Object>> entityContext) {
        Map<String, Object> rulesLockType = new HashMap<>(16);
        String modelType = (String) entityMeta.get("ModelType");
        String masterId = (String) entityMeta.get("MasterId");
        if (ENTITY_META.equals(metaType)) {
            String parentId = (String) entityMeta.get(PARENT_ID);
            // The extension is read by the section's own Id, while the base metadata comes from
            // its ParentId. Rules are listed from the base, and lock types are asked of the
            // extension.
            EntityMetadata extEntityMetadata = (EntityMetadata) MetadataDao.readMeta((String) entityMeta.get(ID), MetaCategory.Entity);
            EntityMetadata oriEntityMetadata = (EntityMetadata) ExtensibleDao.getBaseMetadata(parentId, MetaCategory.Entity);
            List<EntityItem<?>> items = oriEntityMetadata.getItems();
            List<BizRule> rules = new ArrayList<>(10);
            for (EntityItem entityItem : items) {
                if (entityItem instanceof EntryEntity) {
                    rules.addAll(((EntryEntity) entityItem).getRules());
                }
            }
            List<BizRule> rootEntityRules = oriEntityMetadata.getRootEntity().getRules();
            rules.addAll(rootEntityRules);
            for (BizRule rule : rules) {
                String ruleId = rule.getId();
                // For entity rules the lock is looked up under element type "BizRule" with the
                // entity's MasterId as the element id.
                ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(extEntityMetadata, "BizRule", modelType, masterId, ruleId);
                rulesLockType.put(ruleId, lockType.toString());
            }
        }
        if (FORM_META.equals(metaType)) {
            String parentId = (String) formMeta.get(PARENT_ID);
            FormMetadata extFormMetadata = (FormMetadata) MetadataDao.readMeta((String) formMeta.get(ID), MetaCategory.Form);
            FormMetadata oriFormMetadata = (FormMetadata) ExtensibleDao.getBaseMetadata(parentId, MetaCategory.Form);
            List<BizRule> rules = new ArrayList<>(10);
            List<ControlAp<?>> items = oriFormMetadata.getItems();
            // The instanceof chain stops at the first match, so an item is read through only one
            // of these rule getters.
            for (ControlAp formItem : items) {
                if (formItem instanceof EntryAp) {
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

            String elementId = "";
            // When the form section's Id equals the extension's entity id, the root control's pkId
            // is the lock element. Otherwise the extension's parent id is used. Either way, each
            // form rule is looked up under element type "FormRule".
            if (StringUtils.isNotBlank(formMeta.get(ID)) && formMeta.get(ID).equals(extFormMetadata.getEntityId())) {
                elementId = extFormMetadata.getRootAp().getPkId();
            } else {
                elementId = extFormMetadata.getParentId();
            }
            for (BizRule rule : rules) {
                String ruleId = rule.getId();
                ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(extFormMetadata, "FormRule", modelType, elementId, ruleId);
                rulesLockType.put(ruleId, lockType.toString());
            }
        }
        return rulesLockType;
    }

    /**
     * Picks the catalog the same way as getRuleDesignMeta and returns the first function type
     * whose id equals functionId ignoring case, or null when none matches.
     */
    public static FunctionType getFunctionType(String functionId, String xmlFuncs) {
        FunctionTypes functionTypes = null;
        if (StringUtils.isNotBlank(xmlFuncs)) {
            functionTypes = FunctionTypes.get(xmlFuncs);
        } else {
            functionTypes = FunctionTypes.get();
        }
        Optional<FunctionType> first = functionTypes.getFunctionTypes().stream().filter(f -> f.getId().equalsIgnoreCase(functionId)).findFirst();
        if (first.isPresent()) {
            return first.get();
        }
        return null;
    }

    /**
     * Fills one per-node map for the given root and then recurses through its children. Each map
     * holds the precondition tree id and, per action type, the tree id or source/target pair from
     * buildActionTypeTree. The option cache is created here, so tree sharing spans one root's
     * walk. A null root adds nothing beyond an empty entity map.
     */
    private static void buildTreeMap(Map<String, Object> ret, List<FormRuleActionType> currentFormTypes,
                                     String metaType, int serviceType,
                                     Map<String, Object> metaDataContent, List<Map<String, Object>> entityItems, List<Map<String, Object>> formItems,
                                     boolean isProFormDesign, RuleNavTreeNode rulesTree) {
        Map<String, Object> entityMap = new HashMap<>(10);
        Map<String, BuildOption> treeId2optionMap = new HashMap<>(10);
        if (rulesTree != null) {
            // On the entity path the root's data is the head entity id, and that id becomes the
            // key of its map. The child walker keys each descendant by its entity id too.
            if (META_TYPE_ENTITY_META.equalsIgnoreCase(metaType)) {
                String headEntityId = (String) rulesTree.getData();
                boolean isMainEntity = true;/*是否根实体 isMainEntity*/
                Map<String, Object> entityItemMap = new HashMap<>(10);
                entityItemMap.put(RULES_DESIGN_META_PRECONDITION, buildPreConditionTree(metaType, ret, metaDataContent, headEntityId, null, null, isProFormDesign, treeId2optionMap));
                for (FormRuleActionType actionType : currentFormTypes) {
                    // Only here is isMainEntity true. That restricts the TakeBaseProAction and
                    // SetEqutionAction trees to header fields.
                    Object actionTree = buildActionTypeTree(metaType, ret, headEntityId, null, isMainEntity, serviceType, serviceType, actionType, metaDataContent, isProFormDesign
                            , treeId2optionMap);
                    // Action types for which no tree applies return null and get no key, so the
                    // client must treat a missing key as "no target tree".
                    if (actionTree != null) {
                        entityItemMap.put(actionType.getId(), actionTree);
                    }
                }
                entityMap.put(headEntityId, entityItemMap);
                if (rulesTree.getChildren() != null) {
                    for (TreeNode child : rulesTree.getChildren()) {
                        buildTreeMap_Entity_Child(child, null, metaType, serviceType, entityItems, formItems, ret, entityMap, treeId2optionMap, currentFormTypes, metaDataContent, isProFormDesign);
                    }
                }
            } else {
                // On the form path the root is the form control, and its children are routed by
                // node type in buildTreeMap_Form_Child.
                String headEntityId = (String) rulesTree.getData();
                boolean isMainEntity = true;/*是否根实体 isMainEntity*/
                Map<String, Object> entityItemMap = new HashMap<>(10);
                entityItemMap.put(RULES_DESIGN_META_PRECONDITION, buildPreConditionTree(metaType, ret, metaDataContent, headEntityId, null, null, isProFormDesign, treeId2optionMap));
                String controllId = null;
                // In the list service the root passed in is a grid or card node, so its data id
                // doubles as the control id. Form action trees are then built for that control.
                if (serviceType == SERVICE_TYPE_LIST) {
                    controllId = headEntityId;
                }
                for (FormRuleActionType actionType : currentFormTypes) {
                    Object actionTree = buildActionTypeTree(metaType, ret, headEntityId, controllId, isMainEntity, serviceType, serviceType, actionType, metaDataContent, isProFormDesign
                            , treeId2optionMap);
                    if (actionTree != null) {
                        entityItemMap.put(actionType.getId(), actionTree);
                    }
                }
                entityMap.put(headEntityId, entityItemMap);
                if (rulesTree.getChildren() != null) {
                    for (TreeNode child : rulesTree.getChildren()) {
                        buildTreeMap_Form_Child((RuleNavTreeNode) child, null, metaType, serviceType, entityItems, formItems, ret, entityMap, treeId2optionMap, currentFormTypes, metaDataContent, isProFormDesign);
                    }
                }
            }
        }

        // Merging into an existing "entity" map lets the per-child calls of the list service add
        // up. A node id seen twice keeps the later map.
        if (ret.containsKey(RULES_DESIGN_META_ENTITY)) {
            Map<String, Object> oldEntityMap = (Map<String, Object>) ret.get(RULES_DESIGN_META_ENTITY);
            oldEntityMap.putAll(entityMap);
        } else {
            ret.put(RULES_DESIGN_META_ENTITY, entityMap);
        }
    }

    /**
     * Depth-first walk of the entity tree. Each node's data is an entity id used both as the
     * field-tree target and as the key in entityMap. Parents and children are excluded by the
     * option settings, except for precondition and FormulaAction, which include parent fields.
     */
    private static void buildTreeMap_Entity_Child(TreeNode child, TreeNode parent, String metaType, int serviceType, List<Map<String, Object>> entityItems, List<Map<String, Object>> formItems, Map<String, Object> ret, Map<String, Object> entityMap, Map<String, BuildOption> treeId2optionMap, List<FormRuleActionType> currentFormTypes, Map<String, Object> metaDataContent, boolean isProFormDesign) {
        String entityId = (String) child.getData();
        boolean isMainEntity = false;/*是否根实体 isMainEntity*/
        Map<String, Object> entityItemMap = new HashMap<>(10);
        entityItemMap.put(RULES_DESIGN_META_PRECONDITION, buildPreConditionTree(metaType, ret, metaDataContent, entityId, null, null, isProFormDesign, treeId2optionMap));
        for (FormRuleActionType actionType : currentFormTypes) {
            Object actionTree = buildActionTypeTree(metaType, ret, entityId, null, isMainEntity, serviceType, serviceType, actionType, metaDataContent, isProFormDesign
                    , treeId2optionMap);
            if (actionTree != null) {
                entityItemMap.put(actionType.getId(), actionTree);
            }
        }
        entityMap.put(entityId, entityItemMap);
        if (child.getChildren() != null) {
            for (TreeNode childChild : child.getChildren()) {
                buildTreeMap_Entity_Child(childChild, child, metaType, serviceType, entityItems, formItems, ret, entityMap, treeId2optionMap, currentFormTypes, metaDataContent, isProFormDesign);
            }
        }
    }

    /**
     * Handles one form tree node according to its type. Entry and card-entry kinds take the entity
     * or entry id from longNumber and the control id from the node data. Grid and card-row-panel
     * nodes have no entity and use only the control id. Each map is keyed by the node's data id.
     * Node types not listed here add nothing.
     */
    private static void buildTreeMap_Form_Child(RuleNavTreeNode child, TreeNode parent, String metaType, int serviceType, List<Map<String, Object>> entityItems, List<Map<String, Object>> formItems, Map<String, Object> ret, Map<String, Object> entityMap, Map<String, BuildOption> treeId2optionMap, List<FormRuleActionType> currentFormTypes, Map<String, Object> metaDataContent, boolean isProFormDesign) {
        String type = child.getType();
        String id = (String) child.getData();
        // The node's own service type is passed as realServiceType and becomes the serviceType of
        // the recursion below. For example, card-entry-row nodes carry 2, so
        // buildActionTypeTree_Form builds a controls tree for that row instead of a form field
        // tree.
        int realServiceType = child.getServiceType();
        if (ENTRY_AP.equalsIgnoreCase(type)) {
            String entityId = child.getLongNumber();
            boolean isMainEntity = false;/*是否根实体 isMainEntity*/
            Map<String, Object> entityItemMap = new HashMap<>(10);
            // Entry and sub-entry nodes build their precondition from the entity fields of the
            // bound entry, because no control id is passed.
            entityItemMap.put(RULES_DESIGN_META_PRECONDITION, buildPreConditionTree(metaType, ret, metaDataContent, entityId, null, ENTRY_AP, isProFormDesign, treeId2optionMap));
            for (FormRuleActionType actionType : currentFormTypes) {
                Object actionTree = buildActionTypeTree(metaType, ret, entityId, id, isMainEntity, serviceType, realServiceType, actionType, metaDataContent, isProFormDesign
                        , treeId2optionMap);
                if (actionTree != null) {
                    entityItemMap.put(actionType.getId(), actionTree);
                }
            }
            entityMap.put(id, entityItemMap);
            if (child.getChildren() != null) {
                for (TreeNode childChild : child.getChildren()) {
                    buildTreeMap_Form_Child((RuleNavTreeNode) childChild, child, metaType, realServiceType, entityItems, formItems, ret, entityMap, treeId2optionMap, currentFormTypes, metaDataContent, isProFormDesign);
                }
            }
        } else if (SUB_ENTRY_ENTITY.equalsIgnoreCase(type)) {
            String entityId = child.getLongNumber();
            boolean isMainEntity = false;/*是否根实体 isMainEntity*/
            Map<String, Object> entityItemMap = new HashMap<>(10);
            entityItemMap.put(RULES_DESIGN_META_PRECONDITION, buildPreConditionTree(metaType, ret, metaDataContent, entityId, null, SUB_ENTRY_ENTITY, isProFormDesign, treeId2optionMap));
            for (FormRuleActionType actionType : currentFormTypes) {
                Object actionTree = buildActionTypeTree(metaType, ret, entityId, id, isMainEntity, serviceType, realServiceType, actionType, metaDataContent, isProFormDesign
                        , treeId2optionMap);
                if (actionTree != null) {
                    entityItemMap.put(actionType.getId(), actionTree);
                }
            }
            entityMap.put(id, entityItemMap);
            if (child.getChildren() != null) {
                for (TreeNode childChild : child.getChildren()) {
                    buildTreeMap_Form_Child((RuleNavTreeNode) childChild, child, metaType, realServiceType, entityItems, formItems, ret, entityMap, treeId2optionMap, currentFormTypes, metaDataContent, isProFormDesign);
                }
            }
        } else if (CARD_ENTRY_AP.equalsIgnoreCase(type)) {
            // Card entry nodes key their map by the control id, while precondition and action
            // trees target the entry id found in longNumber.
            String controlId = id;
            String entryId = child.getLongNumber();
            boolean isMainEntity = false;/*是否根实体 isMainEntity*/
            Map<String, Object> entityItemMap = new HashMap<>(10);
            entityItemMap.put(RULES_DESIGN_META_PRECONDITION, buildPreConditionTree(metaType, ret, metaDataContent, entryId, null, CARD_ENTRY_AP, isProFormDesign, treeId2optionMap));
            for (FormRuleActionType actionType : currentFormTypes) {
                Object actionTree = buildActionTypeTree(metaType, ret, entryId, controlId, isMainEntity, serviceType, realServiceType, actionType, metaDataContent, isProFormDesign
                        , treeId2optionMap);
                if (actionTree != null) {
                    entityItemMap.put(actionType.getId(), actionTree);
                }
            }
            entityMap.put(controlId, entityItemMap);
            if (child.getChildren() != null) {
                for (TreeNode childChild : child.getChildren()) {
                    buildTreeMap_Form_Child((RuleNavTreeNode) childChild, child, metaType, realServiceType, entityItems, formItems, ret, entityMap, treeId2optionMap, currentFormTypes, metaDataContent, isProFormDesign);
                }
            }
        } else if (SUB_CARD_ENTRY_AP.equalsIgnoreCase(type)) {
            String controlId = id;
            String entryId = child.getLongNumber();
            boolean isMainEntity = false;/*是否根实体 isMainEntity*/
            Map<String, Object> entityItemMap = new HashMap<>(10);
            entityItemMap.put(RULES_DESIGN_META_PRECONDITION, buildPreConditionTree(metaType, ret, metaDataContent, entryId, null, SUB_CARD_ENTRY_AP, isProFormDesign, treeId2optionMap));
            for (FormRuleActionType actionType : currentFormTypes) {
                Object actionTree = buildActionTypeTree(metaType, ret, entryId, controlId, isMainEntity, serviceType, realServiceType, actionType, metaDataContent, isProFormDesign
                        , treeId2optionMap);
                if (actionTree != null) {
                    entityItemMap.put(actionType.getId(), actionTree);
                }
            }
            entityMap.put(controlId, entityItemMap);
            if (child.getChildren() != null) {
                for (TreeNode childChild : child.getChildren()) {
                    buildTreeMap_Form_Child((RuleNavTreeNode) childChild, child, metaType, realServiceType, entityItems, formItems, ret, entityMap, treeId2optionMap, currentFormTypes, metaDataContent, isProFormDesign);
                }
            }
        } else if (CARD_ENTRY_ROW_AP.equalsIgnoreCase(type)) {
            // Card entry rows carry SERVICE_TYPE_CARD and the EntryId of their enclosing card
            // entry in longNumber, set by buildRulesTree. They have no children to walk.
            String controlId = id;
            String entryId = child.getLongNumber();
            boolean isMainEntity = false;/*是否根实体 isMainEntity*/
            Map<String, Object> entityItemMap = new HashMap<>(10);
            entityItemMap.put(RULES_DESIGN_META_PRECONDITION, buildPreConditionTree(metaType, ret, metaDataContent, entryId, null, CARD_ENTRY_ROW_AP, isProFormDesign, treeId2optionMap));
            for (FormRuleActionType actionType : currentFormTypes) {
                Object actionTree = buildActionTypeTree(metaType, ret, entryId, controlId, isMainEntity, serviceType, realServiceType, actionType, metaDataContent, isProFormDesign
                        , treeId2optionMap);
                if (actionTree != null) {
                    entityItemMap.put(actionType.getId(), actionTree);
                }
            }
            entityMap.put(controlId, entityItemMap);
        } else if (LIST_GRID_VIEW_AP.equalsIgnoreCase(type)) {
            String controlId = id;
            boolean isMainEntity = false;/*是否根实体 isMainEntity*/
            Map<String, Object> entityItemMap = new HashMap<>(10);
            entityItemMap.put(RULES_DESIGN_META_PRECONDITION, buildPreConditionTree(metaType, ret, metaDataContent, null, controlId, LIST_GRID_VIEW_AP, isProFormDesign, treeId2optionMap));
            for (FormRuleActionType actionType : currentFormTypes) {
                // Skips action types whose mask is exactly card. For example, a mask of 2 is
                // skipped here but a mask of 3 is kept.
                if (actionType.getServiceTypes() == SERVICE_TYPE_CARD) {
                    continue;
                }
                Object actionTree = buildActionTypeTree(metaType, ret, null, controlId, isMainEntity, serviceType, realServiceType, actionType, metaDataContent, isProFormDesign
                        , treeId2optionMap);
                if (actionTree != null) {
                    entityItemMap.put(actionType.getId(), actionTree);
                }
            }
            entityMap.put(controlId, entityItemMap);
        } else if (CARD_ROW_PANEL_AP.equalsIgnoreCase(type)) {
            String controlId = id;
            boolean isMainEntity = false;/*是否根实体 isMainEntity*/
            Map<String, Object> entityItemMap = new HashMap<>(10);
            entityItemMap.put(RULES_DESIGN_META_PRECONDITION, buildPreConditionTree(metaType, ret, metaDataContent, null, controlId, CARD_ROW_PANEL_AP, isProFormDesign, treeId2optionMap));
            for (FormRuleActionType actionType : currentFormTypes) {
                // The mirror of the grid case: action types whose mask is exactly list (8) are
                // left out for the card row panel.
                if (actionType.getServiceTypes() == SERVICE_TYPE_LIST) {
                    continue;
                }
                Object actionTree = buildActionTypeTree(metaType, ret, null, controlId, isMainEntity, serviceType, realServiceType, actionType, metaDataContent, isProFormDesign
                        , treeId2optionMap);
                if (actionTree != null) {
                    entityItemMap.put(actionType.getId(), actionTree);
                }
            }
            entityMap.put(controlId, entityItemMap);
        }
    }


    /**
     * Works in two modes. With a null parent it returns the root node (or null). With a parent it
     * adds that parent's children recursively and returns null. Each node's data is the item Id,
     * its id is the Key, its text is the Name, and its longText is "Name(n)" with n rules. For
     * example, "Order" with three Rules entries shows as "Order(3)".
     */
    private static RuleNavTreeNode buildRulesTree(String metaType, int serviceType,
                                                  List<Map<String, Object>> entityItems, List<Map<String, Object>> formItems, TreeNode parentNode) {
        if (META_TYPE_ENTITY_META.equalsIgnoreCase(metaType)) {
            List<Map<String, Object>> childItems = entityItems;
            if (parentNode != null) {
                String parentId = (String) parentNode.getData();
                // isMain holds for a node with a blank parentid. Children made here always get
                // their parent's data as parentid, so it marks the node the tree started from.
                boolean isMain = StringUtils.isBlank(parentNode.getParentid());
                childItems = entityItems.stream().filter(i -> parentId.equalsIgnoreCase((String) i.get(PARENT_ID)))
                        .collect(Collectors.toList());
                // If no entity names the head as its ParentId, the head falls back to taking every
                // EntryEntity and TreeEntryEntity item as a child. SubEntryEntity items are not
                // part of this fallback.
                if (childItems.size() == 0 && isMain) {
                    childItems = entityItems.stream().filter(i -> ENTRY_ENTITY.equalsIgnoreCase((String) i.get(TYPE))
                            || "TreeEntryEntity".equalsIgnoreCase((String) i.get(TYPE))).collect(Collectors.toList());
                }
                for (Map<String, Object> entityItem : childItems) {
                    String entityId = (String) entityItem.get(ID);
                    // Skips the parent itself, so an item whose ParentId equals its own Id does
                    // not recurse endlessly.
                    if (entityId.equalsIgnoreCase(parentId)) {
                        continue;
                    }
                    RuleNavTreeNode theNode = new RuleNavTreeNode();
                    theNode.setData(entityId);
                    theNode.setParentid("");
                    theNode.setId((String) entityItem.get("Key"));
                    theNode.setText((String) entityItem.get("Name"));
                    theNode.setServiceType(serviceType);
                    ArrayList rules = (ArrayList) entityItem.get(META_RULES);
                    int ruleCount = rules == null ? 0 : rules.size();
                    theNode.setLongText(theNode.getText() + "(" + ruleCount + ")");
                    theNode.setParentid(parentId);
                    parentNode.addChild(theNode);
                    buildRulesTree(metaType, serviceType, entityItems, formItems, theNode);
                }
                return null;
            } else {
                // With no entity items, the first form item becomes a bare root with no children
                // and no rule count.
                if (childItems == null || childItems.size() == 0) {
                    if (formItems.size() > 0) {
                        Map<String, Object> formAp = formItems.get(0);
                        RuleNavTreeNode rootNode = new RuleNavTreeNode();
                        rootNode.setId((String) formAp.get("Key"));
                        rootNode.setData(formAp.get(ID));
                        rootNode.setText((String) formAp.get("Name"));
                        rootNode.setServiceType(serviceType);
                        return rootNode;
                    }
                    return null;
                }
                // The first filtered entity item is taken as the head entity, so the caller's item
                // order decides the root.
                Map<String, Object> headEntry = childItems.get(0);
                RuleNavTreeNode rootNode = new RuleNavTreeNode();
                rootNode.setId((String) headEntry.get("Key"));
                rootNode.setData(headEntry.get(ID));
                rootNode.setText((String) headEntry.get("Name"));
                rootNode.setServiceType(serviceType);
                ArrayList rules = (ArrayList) headEntry.get(META_RULES);
                int ruleCount = rules == null ? 0 : rules.size();
                rootNode.setLongText(rootNode.getText() + "(" + ruleCount + ")");
                buildRulesTree(metaType, serviceType, entityItems, formItems, rootNode);
                return rootNode;
            }
        } else {
            // The list service ignores parentNode. It builds a ListMeta-typed root from the first
            // form item, with a grid child and a card-row-panel child taken from that item's
            // ListMeta items. The card child is flagged SERVICE_TYPE_CARD. The root's count is
            // always shown as (0), and without either child the method returns null.
            if (serviceType == SERVICE_TYPE_LIST) {
                Map<String, Object> formAp = formItems.get(0);
                String formApId = (String) formAp.get(ID);
                RuleNavTreeNode rootNode = new RuleNavTreeNode();
                rootNode.setId((String) formAp.get("Key"));
                rootNode.setData(formApId);
                rootNode.setText((String) formAp.get("Name"));
                rootNode.setServiceType(serviceType);
                rootNode.setType(LIST_META);
                int rootRuleCount = 0;
                Map<String, Object> listGridViewAp = getListGridViewAp(formItems);
                if (listGridViewAp != null) {
                    String listGridViewApId = (String) listGridViewAp.get(ID);
                    RuleNavTreeNode listGridNode = new RuleNavTreeNode();
                    listGridNode.setData(listGridViewApId);
                    listGridNode.setId((String) listGridViewAp.get("Key"));
                    listGridNode.setText((String) listGridViewAp.get("Name"));
                    listGridNode.setType(LIST_GRID_VIEW_AP);
                    listGridNode.setServiceType(serviceType);
                    rootNode.addChild(listGridNode);
                }

                Map<String, Object> listCardViewAp = getListCardViewAp(formItems);
                if (listCardViewAp != null) {
                    String listCardViewApId = (String) listCardViewAp.get(ID);
                    RuleNavTreeNode listCardNode = new RuleNavTreeNode();
                    listCardNode.setData(listCardViewApId);
                    listCardNode.setId((String) listCardViewAp.get("Key"));
                    listCardNode.setText((String) listCardViewAp.get("Name"));
                    listCardNode.setType(CARD_ROW_PANEL_AP);
                    listCardNode.setServiceType(SERVICE_TYPE_CARD);
                    rootNode.addChild(listCardNode);
                }
                rootNode.setLongText(rootNode.getText() + "(" + rootRuleCount + ")");
                if (!rootNode.getChildren().isEmpty()) {
                    return rootNode;
                } else {
                    return null;
                }
            }
            List<Map<String, Object>> childItems = formItems;
            if (parentNode != null) {
                String parentId = (String) parentNode.getData();
                String parentEntryId = parentNode.getLongNumber();
                String parentNodeType = parentNode.getType();
                // Children of the form root come in four groups, in this order: entry controls
                // bound to an EntryEntity or TreeEntryEntity, CardEntryAp items, SubCardEntryAp
                // items, and ListGridViewAp items.
                if ("FormAp".equalsIgnoreCase(parentNodeType)) {
                    // getEntryFieldType reads the control's FieldType or, failing that, the type
                    // of the entity it is bound to, so sub-entry controls are held back for their
                    // own entry's level.
                    childItems = formItems.stream().filter(i -> ENTRY_AP.equalsIgnoreCase((String) i.get(TYPE)) &&
                            ("TreeEntryEntity".equalsIgnoreCase(getEntryFieldType(i, entityItems)) || ENTRY_ENTITY.equalsIgnoreCase(getEntryFieldType(i, entityItems))))
                            .collect(Collectors.toList());
                    for (Map<String, Object> entityItem : childItems) {
                        String id = (String) entityItem.get(ID);
                        if (id.equalsIgnoreCase(parentId)) {
                            continue;
                        }
                        RuleNavTreeNode theNode = new RuleNavTreeNode();
                        theNode.setData(id);
                        theNode.setLongNumber((String) entityItem.get(ENTRY_ID));
                        theNode.setParentid("");
                        theNode.setId((String) entityItem.get("Key"));
                        theNode.setText((String) entityItem.get("Name"));
                        theNode.setType(ENTRY_AP);
                        theNode.setServiceType(serviceType);
                        ArrayList rules = (ArrayList) entityItem.get(META_RULES);
                        int ruleCount = rules == null ? 0 : rules.size();
                        theNode.setLongText(theNode.getText() + "(" + ruleCount + ")");
                        theNode.setParentid(parentId);
                        parentNode.addChild(theNode);
                        buildRulesTree(metaType, serviceType, entityItems, formItems, theNode);
                    }
                    // Card entry nodes keep their own _Type_, which routes them to the card branch
                    // in buildTreeMap_Form_Child. Recursion then adds their card entry rows.
                    childItems = formItems.stream().filter(i -> CARD_ENTRY_AP.equalsIgnoreCase((String) i.get(TYPE)))
                            .collect(Collectors.toList());
                    for (Map<String, Object> entityItem : childItems) {
                        RuleNavTreeNode theNode = new RuleNavTreeNode();
                        theNode.setData((String) entityItem.get(ID));
                        theNode.setParentid("");
                        theNode.setId((String) entityItem.get("Key"));
                        theNode.setText((String) entityItem.get("Name"));
                        theNode.setLongNumber((String) entityItem.get(ENTRY_ID));
                        theNode.setType((String) entityItem.get(TYPE));
                        theNode.setServiceType(serviceType);
                        ArrayList rules = (ArrayList) entityItem.get(META_RULES);
                        int ruleCount = rules == null ? 0 : rules.size();
                        theNode.setLongText(theNode.getText() + "(" + ruleCount + ")");
                        theNode.setParentid(parentId);
                        parentNode.addChild(theNode);
                        buildRulesTree(metaType, serviceType, entityItems, formItems, theNode);
                    }
                    childItems = formItems.stream().filter(i -> SUB_CARD_ENTRY_AP.equalsIgnoreCase((String) i.get(TYPE)))
                            .collect(Collectors.toList());
                    for (Map<String, Object> entityItem : childItems) {
                        RuleNavTreeNode theNode = new RuleNavTreeNode();
                        theNode.setData((String) entityItem.get(ID));
                        theNode.setParentid("");
                        theNode.setId((String) entityItem.get("Key"));
                        theNode.setText((String) entityItem.get("Name"));
                        theNode.setLongNumber((String) entityItem.get(ENTRY_ID));
                        theNode.setType((String) entityItem.get(TYPE));
                        theNode.setServiceType(serviceType);
                        ArrayList rules = (ArrayList) entityItem.get(META_RULES);
                        int ruleCount = rules == null ? 0 : rules.size();
                        theNode.setLongText(theNode.getText() + "(" + ruleCount + ")");
                        theNode.setParentid(parentId);
                        parentNode.addChild(theNode);
                        buildRulesTree(metaType, serviceType, entityItems, formItems, theNode);
                    }
                    // Grid nodes are flagged SERVICE_TYPE_LIST whatever the form's service type
                    // is, count ClientRules instead of Rules, and get no children.
                    childItems = formItems.stream().filter(i -> LIST_GRID_VIEW_AP.equalsIgnoreCase((String) i.get(TYPE)))
                            .collect(Collectors.toList());
                    for (Map<String, Object> entityItem : childItems) {
                        RuleNavTreeNode theNode = new RuleNavTreeNode();
                        theNode.setData(entityItem.get(ID));
                        theNode.setParentid("");
                        theNode.setId((String) entityItem.get("Key"));
                        theNode.setText((String) entityItem.get("Name"));
                        theNode.setType(LIST_GRID_VIEW_AP);
                        theNode.setServiceType(SERVICE_TYPE_LIST);
                        ArrayList rules = (ArrayList) entityItem.get(META_CLIENT_RULES);
                        int ruleCount = rules == null ? 0 : rules.size();
                        theNode.setLongText(theNode.getText() + "(" + ruleCount + ")");
                        theNode.setParentid(parentId);
                        parentNode.addChild(theNode);
                    }
                } else if (ENTRY_AP.equalsIgnoreCase(parentNodeType)) {
                    childItems = formItems.stream().filter(i -> ENTRY_AP.equalsIgnoreCase((String) i.get(TYPE))
                            && SUB_ENTRY_ENTITY.equalsIgnoreCase(getEntryFieldType(i, entityItems)))
                            .collect(Collectors.toList());
                    for (Map<String, Object> entityItem : childItems) {
                        String id = (String) entityItem.get(ID);
                        String entityId = (String) entityItem.get(ENTRY_ID);
                        if (!StringUtils.equalsIgnoreCase(parentEntryId, getParentEntityId(entityId, entityItems))) {
                            continue;
                        }
                        RuleNavTreeNode theNode = new RuleNavTreeNode();
                        theNode.setData(id);
                        theNode.setParentid("");
                        theNode.setId((String) entityItem.get("Key"));
                        theNode.setText((String) entityItem.get("Name"));
                        theNode.setLongNumber(entityId);
                        theNode.setType(SUB_ENTRY_ENTITY);
                        theNode.setServiceType(serviceType);
                        ArrayList rules = (ArrayList) entityItem.get(META_RULES);
                        int ruleCount = rules == null ? 0 : rules.size();
                        theNode.setLongText(theNode.getText() + "(" + ruleCount + ")");
                        theNode.setParentid(parentId);
                        parentNode.addChild(theNode);
                    }
                } else if (CARD_ENTRY_AP.equalsIgnoreCase(parentNodeType)) {
                    childItems = formItems.stream().filter(i -> CARD_ENTRY_ROW_AP.equalsIgnoreCase((String) i.get(TYPE))
                            && parentId.equalsIgnoreCase(getCardEntryApId(i, formItems)))
                            .collect(Collectors.toList());
                    for (Map<String, Object> entityItem : childItems) {
                        String entityId = (String) entityItem.get(ID);
                        RuleNavTreeNode theNode = new RuleNavTreeNode();
                        theNode.setData(entityId);
                        theNode.setParentid("");
                        theNode.setId((String) entityItem.get("Key"));
                        theNode.setText((String) entityItem.get("Name"));
                        theNode.setLongNumber(getCardEntryApEntityId(entityItem, formItems));
                        theNode.setType(CARD_ENTRY_ROW_AP);
                        theNode.setServiceType(SERVICE_TYPE_CARD);
                        ArrayList rules = (ArrayList) entityItem.get(META_CLIENT_RULES);
                        int ruleCount = rules == null ? 0 : rules.size();
                        theNode.setLongText(theNode.getText() + "(" + ruleCount + ")");
                        theNode.setParentid(parentId);
                        parentNode.addChild(theNode);
                        buildRulesTree(metaType, serviceType, entityItems, formItems, theNode);
                    }
                    childItems = formItems.stream().filter(i -> ENTRY_AP.equalsIgnoreCase((String) i.get(TYPE)) &&
                            ENTRY_ENTITY.equalsIgnoreCase(getEntryFieldType(i, entityItems))).collect(Collectors.toList());
                    for (Map<String, Object> entityItem : childItems) {
                        String id = (String) entityItem.get(ID);
                        String entityId = (String) entityItem.get(ENTRY_ID);
                        if (!StringUtils.equalsIgnoreCase(parentEntryId, entityId)) {
                            continue;
                        }
                        RuleNavTreeNode theNode = new RuleNavTreeNode();
                        theNode.setData(id);
                        theNode.setParentid("");
                        theNode.setId((String) entityItem.get("Key"));
                        theNode.setText((String) entityItem.get("Name"));
                        theNode.setLongNumber(entityId);
                        theNode.setType(ENTRY_ENTITY);
                        theNode.setServiceType(serviceType);
                        ArrayList rules = (ArrayList) entityItem.get(META_RULES);
                        int ruleCount = rules == null ? 0 : rules.size();
                        theNode.setLongText(theNode.getText() + "(" + ruleCount + ")");
                        theNode.setParentid(parentId);
                    }
                } else if (SUB_CARD_ENTRY_AP.equalsIgnoreCase(parentNodeType)) {
                    // Sub card entries gather their card entry rows by the same ancestor lookup as
                    // card entries.
                    childItems = formItems.stream().filter(i -> CARD_ENTRY_ROW_AP.equalsIgnoreCase((String) i.get(TYPE))
                            && parentId.equalsIgnoreCase(getCardEntryApId(i, formItems)))
                            .collect(Collectors.toList());
                    for (Map<String, Object> entityItem : childItems) {
                        String entityId = (String) entityItem.get(ID);
                        RuleNavTreeNode theNode = new RuleNavTreeNode();
                        theNode.setData(entityId);
                        theNode.setParentid("");
                        theNode.setId((String) entityItem.get("Key"));
                        theNode.setText((String) entityItem.get("Name"));
                        theNode.setLongNumber(getCardEntryApEntityId(entityItem, formItems));
                        theNode.setType(CARD_ENTRY_ROW_AP);
                        theNode.setServiceType(SERVICE_TYPE_CARD);
                        ArrayList rules = (ArrayList) entityItem.get(META_CLIENT_RULES);
                        int ruleCount = rules == null ? 0 : rules.size();
                        theNode.setLongText(theNode.getText() + "(" + ruleCount + ")");
                        theNode.setParentid(parentId);
                        parentNode.addChild(theNode);
                        buildRulesTree(metaType, serviceType, entityItems, formItems, theNode);
                    }

                    childItems = formItems.stream().filter(i -> ENTRY_AP.equalsIgnoreCase((String) i.get(TYPE)) &&
                            SUB_ENTRY_ENTITY.equalsIgnoreCase(getEntryFieldType(i, entityItems))).collect(Collectors.toList());
                    for (Map<String, Object> entityItem : childItems) {
                        String id = (String) entityItem.get(ID);
                        String entityId = (String) entityItem.get(ENTRY_ID);
                        if (!StringUtils.equalsIgnoreCase(parentEntryId, entityId)) {
                            continue;
                        }
                        RuleNavTreeNode theNode = new RuleNavTreeNode();
                        theNode.setData(id);
                        theNode.setParentid("");
                        theNode.setId((String) entityItem.get("Key"));
                        theNode.setText((String) entityItem.get("Name"));
                        theNode.setLongNumber(entityId);
                        theNode.setType(SUB_ENTRY_ENTITY);
                        theNode.setServiceType(serviceType);
                        ArrayList rules = (ArrayList) entityItem.get(META_RULES);
                        int ruleCount = rules == null ? 0 : rules.size();
                        theNode.setLongText(theNode.getText() + "(" + ruleCount + ")");
                        theNode.setParentid(parentId);
                    }
                }
                // In child mode the result is only what was added to parentNode.
                return null;
            } else {
                // The root is the first form item, whatever its _Type_. It is typed "FormAp" so
                // that the recursion takes the FormAp branch for its children.
                if (childItems == null || childItems.size() == 0) {
                    return null;
                }
                Map<String, Object> headEntry = childItems.get(0);
                RuleNavTreeNode rootNode = new RuleNavTreeNode();
                rootNode.setId((String) headEntry.get("Key"));
                rootNode.setData(headEntry.get(ID));
                rootNode.setText((String) headEntry.get("Name"));
                rootNode.setType("FormAp");
                rootNode.setServiceType(serviceType);
                ArrayList rules = (ArrayList) headEntry.get(META_RULES);
                int ruleCount = rules == null ? 0 : rules.size();
                rootNode.setLongText(rootNode.getText() + "(" + ruleCount + ")");
                buildRulesTree(metaType, serviceType, entityItems, formItems, rootNode);
                return rootNode;
            }
        }
    }


    /**
     * Returns the Id of the nearest CardEntryAp or SubCardEntryAp, which may be the item itself,
     * or null when none is found.
     */
    private static String getCardEntryApId(Map cardEntryRowApMap, List<Map<String, Object>> formItems) {
        Map<String, Object> map = getCardEntryApMap(cardEntryRowApMap, formItems);
        if (map != null) {
            return (String) map.get(ID);
        }
        return null;
    }

    /**
     * Same lookup as getCardEntryApId, but returns that card entry's EntryId, which is the entity
     * its rows belong to.
     */
    private static String getCardEntryApEntityId(Map cardEntryRowApMap, List<Map<String, Object>> formItems) {
        Map<String, Object> map = getCardEntryApMap(cardEntryRowApMap, formItems);
        if (map != null) {
            return (String) map.get(ENTRY_ID);
        }
        return null;
    }

    /**
     * Climbs the ParentId links through formItems until it reaches a card entry type. For example,
     * row, then view, then CardEntryAp. It returns null at a blank ParentId or at a parent id that
     * matches no item.
     */
    private static Map<String, Object> getCardEntryApMap(Map cardEntryRowApMap, List<Map<String, Object>> formItems) {
        if (cardEntryRowApMap == null) {
            return null;
        }
        String type = (String) cardEntryRowApMap.get(TYPE);
        if (CARD_ENTRY_AP.equalsIgnoreCase(type) || SUB_CARD_ENTRY_AP.equalsIgnoreCase(type)) {
            return cardEntryRowApMap;
        } else {
            String parentId = (String) cardEntryRowApMap.get(PARENT_ID);
            if (StringUtils.isBlank(parentId)) {
                return null;
            }
            Optional<Map<String, Object>> first = formItems.stream().filter(i -> parentId.equalsIgnoreCase((String) i.get(ID)))
                    .findFirst();
            if (first.isPresent()) {
                Map<String, Object> parentObjectMap = first.get();
                return getCardEntryApMap(parentObjectMap, formItems);
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the id of a tree stored in treeMap. A non-blank control id yields a form field tree
     * for that control, otherwise an entity field tree for entityId is used.
     */
    private static String buildPreConditionTree(String metaType, Map<String, Object> ret, Map<String, Object> metaDataContent, String entityId, String controlId, String apType, boolean isProFormDesign, Map<String, BuildOption> treeId2optionMap) {
        if (StringUtils.isNotBlank(controlId)) {
            // For card entry rows the entity tree and the card tree are combined. The card tree's
            // top-level children are appended to the entity tree object itself, which is already
            // stored under entityTreeId, and that same object is then stored again under a new id.
            if (CARD_ENTRY_ROW_AP.equalsIgnoreCase(apType)) {
                String entityTreeId = buildPreConditionTree_Entity(ret, metaDataContent, controlId, isProFormDesign, treeId2optionMap);
                String cardTreeId = buildPreConditionTree_Form(ret, metaDataContent, controlId, apType, isProFormDesign, treeId2optionMap);
                Map<String, Object> entityNode = (Map<String, Object>) ret.get(RULES_DESIGN_META_TREE_MAP);
                TreeNode entityTree = (TreeNode) entityNode.get(entityTreeId);
                TreeNode cardTree = (TreeNode) entityNode.get(cardTreeId);
                if (cardTree != null && cardTree.getChildren() != null) {
                    if (entityTree.getChildren() == null) {
                        entityTree.setChildren(cardTree.getChildren());
                    } else {
                        entityTree.getChildren().addAll(cardTree.getChildren());
                    }
                }
                String treeId = newTreeId(entityNode, entityTree);
                entityNode.put(treeId, entityTree);
                return treeId;
            }
            return buildPreConditionTree_Form(ret, metaDataContent, controlId, apType, isProFormDesign, treeId2optionMap);
        }
        return buildPreConditionTree_Entity(ret, metaDataContent, entityId, isProFormDesign, treeId2optionMap);
    }

    /**
     * The entity precondition tree leaves out multilingual text fields and properties and basedata
     * property fields, and also flat field controls in pro form design. It lists the current
     * entity together with its parents but not its children. An equal option already built in this
     * walk is reused.
     */
    private static String buildPreConditionTree_Entity(Map<String, Object> ret, Map<String, Object> metaDataContent, String entityId, boolean isProFormDesign, Map<String, BuildOption> treeId2optionMap) {
        EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
        boolean includeParentEntity = true;
        boolean isOnlyHeader = false;
        option.addInvalidClassTypes(MuliLangTextField.class);
        option.addInvalidClassTypes(MuliLangTextProp.class);
        option.addInvalidClassTypes(BasedataPropField.class);
        if (isProFormDesign) {
            option.addInvalidClassTypes(FlatFieldAp.class);
        }
        option.setCurrentEntity(entityId);
        option.setIncludeChildEntity(false);
        option.setIncludeParentEntity(includeParentEntity);
        option.setOnlyBillHead(isOnlyHeader);
        String existTreeId = findExistTree(option, treeId2optionMap);
        if (existTreeId != null) {
            return existTreeId;
        }
        return buildEntityFieldsTree(metaDataContent, option, ret, treeId2optionMap);
    }

    /**
     * Same exclusions as the entity version, but targets a form control. For card entry rows
     * parent entities are left out.
     */
    private static String buildPreConditionTree_Form(Map<String, Object> ret, Map<String, Object> metaDataContent, String controlId, String apType, boolean isProFormDesign, Map<String, BuildOption> treeId2optionMap) {
        FormFieldTreeBuildOption formOption = new FormFieldTreeBuildOption();
        boolean includeParentEntity = true;
        if (CARD_ENTRY_ROW_AP.equalsIgnoreCase(apType)) {
            includeParentEntity = false;
        }
        boolean isOnlyHeader = false;
        formOption.addInvalidClassTypes(MuliLangTextField.class);
        formOption.addInvalidClassTypes(MuliLangTextProp.class);
        formOption.addInvalidClassTypes(BasedataPropField.class);
        if (isProFormDesign) {
            formOption.addInvalidClassTypes(FlatFieldAp.class);
        }
        formOption.setCurrentEntityId(controlId);
        formOption.setIncludeChildEntity(false);
        formOption.setIncludeParentEntity(includeParentEntity);
        formOption.setOnlyBillHead(isOnlyHeader);
        String existTreeId = findExistTree(formOption, treeId2optionMap);
        if (existTreeId != null) {
            return existTreeId;
        }
        return buildFormFieldTree(metaDataContent, formOption, ret, treeId2optionMap);
    }


    /**
     * Chooses between entity and form action trees by metaType. Only the form variant uses the
     * control id and realServiceType.
     */
    private static Object buildActionTypeTree(String metaType, Map<String, Object> ret, String entityId, String controllId, boolean isMainEntity, int serviceType, int realServiceType, FormRuleActionType actionType, Map<String, Object> metaDataContent, boolean isProFormDesign,
                                              Map<String, BuildOption> treeId2optionMap) {
        if (ENTITY_META.equalsIgnoreCase(metaType)) {
            return buildActionTypeTree_Entity(ret, entityId, isMainEntity, serviceType, actionType, metaDataContent, isProFormDesign
                    , treeId2optionMap);
        } else {
            return buildActionTypeTree_Form(ret, entityId, controllId, isMainEntity, serviceType, realServiceType, actionType, metaDataContent, treeId2optionMap);
        }
    }

    /**
     * Builds the tree for four action ids and returns null for any other. FormulaAction is set up
     * exactly like the entity precondition option, so findExistTree hands back the precondition
     * tree's id. TakeBaseProAction needs a source and a target tree. SetEqutionAction and
     * ClearValueAction each use one tree limited to the current entity.
     */
    private static Object buildActionTypeTree_Entity(Map<String, Object> ret, String entityId, boolean isMainEntity, int serviceType, FormRuleActionType actionType, Map<String, Object> metaDataContent, boolean isProFormDesign
            , Map<String, BuildOption> treeId2optionMap) {
        EntityFieldTreeBuildOption option = null;
        EntityFieldTreeBuildOption entityOption_source = null;
        EntityFieldTreeBuildOption entityOption_target = null;
        boolean includeParentEntity = true;
        boolean isOnlyHeader = false;
        /*FormulaAction*/
        if ("FormulaAction".equalsIgnoreCase(actionType.getId())) {
            option = new EntityFieldTreeBuildOption();
            option.setCurrentEntity(entityId);
            option.setIncludeChildEntity(false);
            option.setIncludeParentEntity(includeParentEntity);
            option.setOnlyBillHead(isOnlyHeader);
            option.addInvalidClassTypes(MuliLangTextField.class);
            option.addInvalidClassTypes(MuliLangTextProp.class);
            option.addInvalidClassTypes(BasedataPropField.class);
            if (isProFormDesign) {
                option.addInvalidClassTypes(FlatFieldAp.class);
            }
        } else if ("TakeBaseProAction".equalsIgnoreCase(actionType.getId())) {
            entityOption_source = new EntityFieldTreeBuildOption();
            entityOption_source.setCurrentEntity(entityId);
            // For the head entity only header fields are listed. Other entities exclude both
            // parent and child entities.
            if (isMainEntity) {
                entityOption_source.setOnlyBillHead(true);
            } else {
                entityOption_source.setIncludeParentEntity(false);
                entityOption_source.setIncludeChildEntity(false);
            }
            // The source tree lists only basedata fields and dynamic properties, with basedata
            // reference properties. The target lists all fields except basedata property fields
            // and leaves out reference properties, so a value read from basedata can be written to
            // a plain field.
            entityOption_source.addMatchedClassTypes(BasedataField.class);
            entityOption_source.setIncludeBDRefProp(true);
            entityOption_source.addMatchedClassTypes(DynamicProperty.class);

            entityOption_target = new EntityFieldTreeBuildOption();
            entityOption_target.setCurrentEntity(entityId);
            if (isMainEntity) {
                entityOption_target.setOnlyBillHead(true);
            } else {
                entityOption_target.setIncludeParentEntity(false);
                entityOption_target.setIncludeChildEntity(false);
            }
            entityOption_target.setIncludeBDRefProp(false);
            entityOption_target.addInvalidClassTypes(BasedataPropField.class);
        } else if ("SetEqutionAction".equalsIgnoreCase(actionType.getId())) {
            option = new EntityFieldTreeBuildOption();
            option.setCurrentEntity(entityId);
            if (isMainEntity) {
                option.setOnlyBillHead(true);
            } else {
                option.setIncludeParentEntity(false);
                option.setIncludeChildEntity(false);
            }
            option.setIncludeBDRefProp(false);
            option.addInvalidClassTypes(BasedataPropField.class);
        } else if ("ClearValueAction".equalsIgnoreCase(actionType.getId())) {
            option = new EntityFieldTreeBuildOption();
            option.setCurrentEntity(entityId);
            /*ClearValueAction业务数据不包括基础资料引用属性*/
            option.setIncludeBDRefProp(false);
            option.addInvalidClassTypes(MuliLangTextField.class);
            option.addInvalidClassTypes(BasedataPropField.class);
            /*ClearValueAction不包括父实体*/
            option.setIncludeParentEntity(false);
            option.setIncludeChildEntity(false);
        }

        // The return type depends on the action: a tree id string for a single option, a map with
        // source and target tree ids for the pair, or null.
        if (option != null) {
            String existTreeId = findExistTree(option, treeId2optionMap);
            if (existTreeId != null) {
                return existTreeId;
            }
            return buildEntityFieldsTree(metaDataContent, option, ret, treeId2optionMap);
        } else if (entityOption_source != null && entityOption_target != null) {
            String sourceExistTreeId = findExistTree(entityOption_source, treeId2optionMap);
            if (sourceExistTreeId == null) {
                sourceExistTreeId = buildEntityFieldsTree(metaDataContent, entityOption_source, ret, treeId2optionMap);
            }
            String targetExistTreeId = findExistTree(entityOption_target, treeId2optionMap);
            if (targetExistTreeId == null) {
                targetExistTreeId = buildEntityFieldsTree(metaDataContent, entityOption_target, ret, treeId2optionMap);
            }
            Map<String, String> stMap = new HashMap<>(2);
            stMap.put("source", sourceExistTreeId);
            stMap.put("target", targetExistTreeId);
            return stMap;
        }
        return null;
    }


    /**
     * controlType 1 targets fields. Any list or card service type, from the caller or the node,
     * builds a controls tree rooted at the control, and other cases build a form field tree for
     * the control without parents or flat fields. controlType 2 lists the whole form's controls,
     * except form, field, tab page, filter and report filter controls. Any other value yields
     * null.
     */
    private static Object buildActionTypeTree_Form(Map<String, Object> ret, String entityId, String controllId, boolean isMainEntity, int serviceType, int realServiceType, FormRuleActionType actionType, Map<String, Object> metaDataContent, Map<String, BuildOption> treeId2optionMap) {
        int controlType = actionType.getControlType();
        if (controlType == 1) {
            if (serviceType == SERVICE_TYPE_LIST || serviceType == SERVICE_TYPE_CARD || realServiceType == SERVICE_TYPE_LIST || realServiceType == SERVICE_TYPE_CARD) {
                return buildControlsTreeWithControlId(metaDataContent, ret, serviceType, realServiceType, controllId, controlType);
            } else {
                FormFieldTreeBuildOption option = new FormFieldTreeBuildOption();
                option.addInvalidClassTypes(FlatFieldAp.class);
                option.setCurrentEntityId(controllId);
                option.setIncludeParentEntity(false);
                String existTreeId = findExistTree(option, treeId2optionMap);
                if (existTreeId != null) {
                    return existTreeId;
                }
                return buildFormFieldTree(metaDataContent, option, ret, treeId2optionMap);
            }
        } else if (controlType == 2) {
            ControlsTreeBuildOption option = new ControlsTreeBuildOption();
            option.addInvalidClassTypes(FormAp.class);
            option.addInvalidClassTypes(FieldAp.class);
            option.addInvalidClassTypes(TabPageAp.class);
            option.addInvalidClassTypes(FilterContainerAp.class);
            option.addInvalidClassTypes(ReportFilterAp.class);
            option.addInvalidClassTypes(ReportCommFilterPanelAp.class);
            option.addInvalidClassTypes(ReportMoreFilterPanelAp.class);
            String existTreeId = findExistTree(option, treeId2optionMap);
            if (existTreeId != null) {
                return existTreeId;
            }
            return buildControlsTree(metaDataContent, option, ret, treeId2optionMap);
        }
        return null;
    }

    /**
     * Deserializes form metadata and makes a tree whose root is the control with id controlId,
     * with the fields or columns that sit directly in it as children. The list service reads the
     * metadata from the first form item's ListMeta items, and other services convert the whole
     * content with DesignerData. controlId must name an existing item, because getItem's result is
     * used without a check.
     */
    private static String buildControlsTreeWithControlId(Map<String, Object> metaDataContent, Map<String, Object> ret, int serviceType, int realServiceType, String controlId, int controlType) {
        Map<String, Object> formMeta = (Map<String, Object>) metaDataContent.get(FORM_META);
        DesignerData designerData = new DesignerData();
        TreeNode root = new TreeNode();
        root.setParentid("");
        String entryText = null;
        FormMetadata formMetadata = null;
        if (serviceType == SERVICE_TYPE_LIST) {
            List<Map<String, Object>> formItems = (List<Map<String, Object>>) formMeta.get(ITEMS);
            Map<String, Object> listMeta = (Map<String, Object>) formItems.get(0).get(LIST_META);
            List<Map<String, Object>> listMetaItems = (List<Map<String, Object>>) listMeta.get(ITEMS);
            formMetadata = getFormMetadata(listMetaItems);
            formMetadata.createIndex();
            if (controlType != 1) {
                Map<String, Object> listGridViewAp = getListGridViewAp(formItems);
                if (listGridViewAp != null) {
                    String listGridViewApId = (String) listGridViewAp.get(ID);
                    entryText = (String) listGridViewAp.get("Name");
                    TreeNode gridTree = new TreeNode();
                    gridTree.setText(entryText);
                    gridTree.setLongText(entryText);
                    gridTree.setData(listGridViewApId);
                    gridTree.setId((String) listGridViewAp.get("Key"));
                    gridTree.setText(entryText);
                    root.addChild(gridTree);
                }
                Map<String, Object> listCardViewAp = getListCardViewAp(formItems);
                if (listCardViewAp != null) {
                    String listCardViewApId = (String) listCardViewAp.get(ID);
                    entryText = (String) listCardViewAp.get("Name");
                    TreeNode cardTree = new TreeNode();
                    cardTree.setText(entryText);
                    cardTree.setLongText(entryText);
                    cardTree.setData(listCardViewApId);
                    cardTree.setId((String) listCardViewAp.get("Key"));
                    cardTree.setText(entryText);
                    root.addChild(cardTree);
                }
                if (root.getChildren().isEmpty()) {
                    return null;
                }
            }
        } else {
            formMetadata = (FormMetadata) designerData.convertTo(metaDataContent, (String) formMeta.get(TYPE));
            formMetadata.createIndex();
        }
        // The root node takes the control's name as its text, its Id as data and its Key as id.
        // Its name doubles as the parent label in each child's longText.
        ControlAp<?> controllAp = formMetadata.getItem(controlId);
        entryText = controllAp.getName().toString();
        root.setText(entryText);
        root.setLongText(entryText);
        root.setData(controllAp.getId());
        root.setId(controllAp.getKey());
        // Looks at every entry, grid, list-card and card-entry-view control. For card views the
        // first CardRowPanelAp or CardEntryRowAp child takes the view's place, and its contents
        // are copied only when that child's id equals controlId. Containers are flattened by
        // getContainer.
        for (ControlAp<?> control : formMetadata.getItems()) {
            if (control instanceof EntryAp || control instanceof ListGridViewAp || control instanceof ListCardViewAp || control instanceof CardEntryViewAp) {
                if (control instanceof ListCardViewAp) {
                    Optional<ControlAp<?>> op = ((ContainerAp<?>) control).getItems().stream().filter(item -> item instanceof CardRowPanelAp).findFirst();
                    if (op.isPresent()) {
                        control = op.get();
                        for (ControlAp<?> controlAp : ((ContainerAp<?>) control).getItems()) {
                            if (control.getId().equals(controlId) && (controlAp instanceof ContainerAp || controlAp instanceof FieldAp || controlAp instanceof ListColumnAp)) {
                                if (controlAp instanceof ContainerAp) {
                                    getContainer(root, (ContainerAp) controlAp, entryText);
                                } else {
                                    addNode(controlAp, root, entryText);
                                }
                            }
                        }
                    }
                } else if (control instanceof CardEntryViewAp) {
                    Optional<ControlAp<?>> op = ((ContainerAp<?>) control).getItems().stream().filter(item -> item instanceof CardEntryRowAp).findFirst();
                    if (op.isPresent()) {
                        control = op.get();
                        for (ControlAp<?> controlAp : ((ContainerAp<?>) control).getItems()) {
                            if (control.getId().equals(controlId) && (controlAp instanceof ContainerAp || controlAp instanceof FieldAp)) {
                                if (controlAp instanceof ContainerAp) {
                                    getContainer(root, (ContainerAp) controlAp, entryText);
                                } else {
                                    addNode(controlAp, root, entryText);
                                }
                            }
                        }
                    }
                } else {
                    // For entry and grid controls only direct children of the matching control
                    // that are fields, list columns or column groups are copied. One that is a
                    // ContainerAp becomes an intermediate node filled by getContainer.
                    for (ControlAp<?> controlAp : ((ContainerAp<?>) control).getItems()) {
                        if (control.getId().equals(controlId) && (controlAp instanceof FieldAp || controlAp instanceof ListColumnAp || controlAp instanceof ListColumnGroupAp)) {
                            if (controlAp instanceof ContainerAp) {
                                TreeNode treeNode = new TreeNode();
                                treeNode.setId(controlAp.getKey());
                                treeNode.setText(controlAp.getName().toString());
                                treeNode.setParentid(control.getKey());
                                getContainer(treeNode, (ContainerAp) controlAp, entryText);
                                root.addChild(treeNode);
                            } else {
                                addNode(controlAp, root, entryText);
                            }
                        }
                    }
                }
            }
        }
        if (root != null) {
            // The tree is stored under a fresh id with no option recorded, so each call builds and
            // stores its own tree.
            Map<String, Object> entityNode = (Map<String, Object>) ret.get(RULES_DESIGN_META_TREE_MAP);
            if (entityNode == null) {
                entityNode = new HashMap<>(10);
                ret.put(RULES_DESIGN_META_TREE_MAP, entityNode);
            }
            String treeId = newTreeId(entityNode, root);
            entityNode.put(treeId, root);
            return treeId;
        }
        return null;
    }

    /**
     * Uses the string form of the tree's hashCode as its id. If that key is already in treeMap, it
     * draws random numbers from 0 to 999999 until one is free, so an id never replaces a stored
     * tree.
     */
    private static String newTreeId(Map<String, Object> entityNode, TreeNode root) {
        String treeId = String.valueOf(root.hashCode());
        if (entityNode.containsKey(treeId)) {
            // on collision, draw random ids until one is free
            while (entityNode.containsKey(treeId)) {
                treeId = String.valueOf(random.nextInt(1000000));
            }
        }
        return treeId;
    }

    /**
     * Adds one leaf: id is the control Key, data is its Id, and type is its simple class name. The
     * text is "Name(Key)", but list columns show their list field id in place of the Key. The
     * longText is prefixed with the parent label. For example, parent "Grid", name "Qty" and key
     * "qty" give text "Qty(qty)" and longText "Grid.Qty(qty)". A null name gives text "" and
     * longText "Grid.".
     */
    private static void addNode(ControlAp<?> controlAp, TreeNode root, String parentText) {
        TreeNode fieldNode = new TreeNode();
        fieldNode.setParentid(root.getId());
        fieldNode.setId(controlAp.getKey());
        fieldNode.setData(controlAp.getId());
        fieldNode.setType(controlAp.getClass().getSimpleName());

        String longText = controlAp.getName() == null ? "" : controlAp.getName() + "(" + controlAp.getKey() + ")";
        if (controlAp instanceof ListColumnAp) {
            ListColumnAp listColumnAp = (ListColumnAp) controlAp;
            fieldNode.setText(controlAp.getName() == null ? "" : controlAp.getName() + "(" + listColumnAp.getListFieldId() + ")");
        } else {
            fieldNode.setText(longText);
        }
        if (StringUtils.isNotBlank(parentText)) {
            longText = parentText + "." + longText;
        }
        fieldNode.setLongText(longText);
        root.addChild(fieldNode);
    }

    /**
     * Flattens a container into entryNode. Fields, list columns and card list columns become
     * leaves, and nested containers become child nodes only if they end up with children. The same
     * parentText labels every level.
     */
    private static void getContainer(TreeNode entryNode, ContainerAp<?> control, String parentText) {
        for (ControlAp<?> controlAp : control.getItems()) {
            if (controlAp instanceof FieldAp || controlAp instanceof ListColumnAp || controlAp instanceof CardListColumnAp) {
                addNode(controlAp, entryNode, parentText);
            } else if (controlAp instanceof ContainerAp) {
                TreeNode treeNode = new TreeNode();
                treeNode.setId(controlAp.getKey());
                treeNode.setText(controlAp.getName().toString());
                treeNode.setParentid(control.getKey());
                getContainer(treeNode, (ContainerAp) controlAp, parentText);
                if (treeNode.getChildren() != null && treeNode.getChildren().size() > 0) {
                    entryNode.addChild(treeNode);
                }
            }
        }
    }

    /**
     * Decides whether two build options would produce the same tree, so findExistTree can reuse
     * one. The class must match exactly, and the matched and invalid class-type collections must
     * be equal. Each option type then adds its own fields. Form field options compare only the
     * current entity id here, so two that differ only in includeParentEntity count as equal.
     */
    private static boolean equalsOption(BuildOption source, BuildOption target) {
        if (source == target) {
            return true;
        }
        if (source == null || target == null) {
            return false;
        }
        if (source.getClass() != target.getClass()) {
            return false;
        }
        if (source.getMatchedClassTypes().size() != target.getMatchedClassTypes().size()) {
            return false;
        }
        if (!source.getMatchedClassTypes().equals(target.getMatchedClassTypes())) {
            return false;
        }

        if (source.getInvalidClassTypes().size() != target.getInvalidClassTypes().size()) {
            return false;
        }
        if (!source.getInvalidClassTypes().equals(target.getInvalidClassTypes())) {
            return false;
        }

        if (source instanceof EntityFieldTreeBuildOption) {
            EntityFieldTreeBuildOption src = (EntityFieldTreeBuildOption) source,
                    tgr = (EntityFieldTreeBuildOption) target;
            if (!StringUtils.equalsIgnoreCase(src.getCurrentEntity(), tgr.getCurrentEntity())) {
                return false;
            }
            if (src.isIncludeChildEntity() != tgr.isIncludeChildEntity()) {
                return false;
            }
            if (src.isIncludeParentEntity() != tgr.isIncludeParentEntity()) {
                return false;
            }
            if (src.isOnlyBillHead() != tgr.isOnlyBillHead()) {
                return false;
            }
            if (src.isIncludeBDRefProp() != tgr.isIncludeBDRefProp()) {
                return false;
            }
        }

        if (source instanceof FormFieldTreeBuildOption) {
            FormFieldTreeBuildOption src = (FormFieldTreeBuildOption) source,
                    tgr = (FormFieldTreeBuildOption) target;
            if (!StringUtils.equalsIgnoreCase(src.getCurrentEntityId(), tgr.getCurrentEntityId())) {
                return false;
            }
        }

        if (source instanceof ControlsTreeBuildOption) {
            ControlsTreeBuildOption src = (ControlsTreeBuildOption) source,
                    tgr = (ControlsTreeBuildOption) target;
            if (src.isOutKey() != tgr.isOutKey()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans the cache for the first id whose option equalsOption accepts and returns it, or null.
     * Since the cache is a HashMap, the order among several equal entries is not fixed.
     */
    private static String findExistTree(BuildOption option, Map<String, BuildOption> treeId2optionMap) {
        Optional<Map.Entry<String, BuildOption>> exit = treeId2optionMap.entrySet().stream()
                .filter(o -> equalsOption(o.getValue(), option)).findFirst();
        if (exit.isPresent()) {
            return exit.get().getKey();
        }
        return null;
    }

    /**
     * Builds an entity field tree from the entitymeta items, stores it in treeMap under a new id,
     * and records the option under that id so that later equal options reuse it.
     */
    private static String buildEntityFieldsTree(Map<String, Object> metaDataContent, EntityFieldTreeBuildOption option,
                                                Map<String, Object> ret, Map<String, BuildOption> treeId2optionMap) {
        Map<String, Object> entityMeta = (Map<String, Object>) metaDataContent.get(ENTITY_META);
        List<Map<String, Object>> entityItems = (List<Map<String, Object>>) entityMeta.get(ITEMS);
        TreeNode tree = FormTreeBuilder.buildEntityFieldsTree(entityItems, option);
        Map<String, Object> entityNode = (Map<String, Object>) ret.get(RULES_DESIGN_META_TREE_MAP);
        if (entityNode == null) {
            entityNode = new HashMap<>(10);
            ret.put(RULES_DESIGN_META_TREE_MAP, entityNode);
        }
        String treeId = newTreeId(entityNode, tree);
        entityNode.put(treeId, tree);
        treeId2optionMap.put(treeId, option);
        return treeId;
    }

    /**
     * Same as buildEntityFieldsTree, but builds from both the form items and the entity items so
     * that form controls can be resolved to their fields.
     */
    private static String buildFormFieldTree(Map<String, Object> metaDataContent, FormFieldTreeBuildOption option,
                                             Map<String, Object> ret, Map<String, BuildOption> treeId2optionMap) {
        Map<String, Object> entityMeta = (Map<String, Object>) metaDataContent.get(ENTITY_META);
        List<Map<String, Object>> entityItems = (List<Map<String, Object>>) entityMeta.get(ITEMS);
        Map<String, Object> formMeta = (Map<String, Object>) metaDataContent.get(FORM_META);
        List<Map<String, Object>> formItems = (List<Map<String, Object>>) formMeta.get(ITEMS);
        TreeNode tree = FormTreeBuilder.buildFormFieldTree(formItems, entityItems, option);
        Map<String, Object> entityNode = (Map<String, Object>) ret.get(RULES_DESIGN_META_TREE_MAP);
        if (entityNode == null) {
            entityNode = new HashMap<>(10);
            ret.put(RULES_DESIGN_META_TREE_MAP, entityNode);
        }
        String treeId = newTreeId(entityNode, tree);
        entityNode.put(treeId, tree);
        treeId2optionMap.put(treeId, option);
        return treeId;
    }

    /**
     * Builds a controls tree from the form items alone and caches it under its option like the
     * field-tree builders.
     */
    private static String buildControlsTree(Map<String, Object> metaDataContent, ControlsTreeBuildOption option,
                                            Map<String, Object> ret, Map<String, BuildOption> treeId2optionMap) {
        Map<String, Object> formMeta = (Map<String, Object>) metaDataContent.get(FORM_META);
        List<Map<String, Object>> formItems = (List<Map<String, Object>>) formMeta.get(ITEMS);
        TreeNode tree = FormTreeBuilder.buildControlsTree(formItems, option);
        Map<String, Object> entityNode = (Map<String, Object>) ret.get(RULES_DESIGN_META_TREE_MAP);
        if (entityNode == null) {
            entityNode = new HashMap<>(10);
            ret.put(RULES_DESIGN_META_TREE_MAP, entityNode);
        }
        String treeId = newTreeId(entityNode, tree);
        entityNode.put(treeId, tree);
        treeId2optionMap.put(treeId, option);
        return treeId;
    }

    /**
     * Decodes an event bitmask into event names, keeping only events the action type supports. For
     * example, a value with the FieldChanged and Initialized bits on a type that supports only
     * FieldChanged yields ["FieldChanged"]. retVal must not be null, because unboxing it for the &
     * would throw.
     */
    public static List<String> parseRet(FormRuleActionType ruleType, Integer retVal) {
        List<String> checkedList = new ArrayList<>(10);
        if (ruleType.isSupportFieldChanged() && (retVal & RaiseEventType.FieldChanged.getValue()) != 0) {
            checkedList.add(RaiseEventType.FieldChanged.name());
        }
        if (ruleType.isSupportInitialized() && (retVal & RaiseEventType.Initialized.getValue()) != 0) {
            checkedList.add(RaiseEventType.Initialized.name());
        }
        if (ruleType.isSupportItemAdded() && (retVal & RaiseEventType.ItemAdded.getValue()) != 0) {
            checkedList.add(RaiseEventType.ItemAdded.name());
        }
        return checkedList;
    }


    /**
     * These _Type_ values count as entities when the items are filtered in getRuleDesignMeta, and
     * every other item type is dropped.
     */
    private static List<String> getEntityKeys() {
        List<String> entityKeys = new ArrayList<>(3);
        entityKeys.add("MainEntity");
        entityKeys.add("BaseEntity");
        entityKeys.add("EntryEntity");
        entityKeys.add("TreeEntryEntity");
        entityKeys.add("BillEntity");
        entityKeys.add("SubEntryEntity");
        return entityKeys;
    }

    /**
     * LinkedHashMap keeps insertion order, so the client gets the operators in the order listed.
     * Each key is the operator's name and each value the text it inserts. The anonymous subclass
     * created by the double-brace initializer is why a serialVersionUID is declared.
     */
    final static Map<String, String> operationCharacter = new LinkedHashMap<String, String>(21) {
        private static final long serialVersionUID = -1374110809763668419L;

        {
            put("plus", "+");// +
            put("subtract", "-");// -
            put("multiple", "*");// *
            put("divide", "/");// /
            put("equal", "=");// =
            put("squarebrackets", "<>");// <>
            put("less", "<");// <
            put("lessequal", "<=");// <=
            put("greater", ">");// >
            put("greaterequal", ">=");// >=
            put("leftparentheses", "(");// (
            put("rightparentheses", ")");// )
            put("and", "and");// and
            put("or", "or");// or
            put("not", "NOT");// not
            put("in", "IN");// In
            put("notin", "NOT IN");// not In
            put("like", "LIKE");// like
            put("notlike", "NOT LIKE");// not like
            put("clr", "CLR");// clr
            put("backspace", "Backspace");
        }
    };

    /**
     * Converts the function catalog into a JSON array of visible groups sorted by seq. Each group
     * holds its function types, matched by group id ignoring case and also sorted by seq. Hidden
     * groups are left out with their types, as is any type whose group id matches no visible
     * group.
     */
    private static JSONArray parseToJsonObject(FunctionTypes functionTypes) {
        JSONArray data = new JSONArray();
        List<FunctionGroup> functionGroups = functionTypes.getFunctionGroups();
        Collections.sort(functionGroups, new Comparator<FunctionGroup>() {
            @Override
            public int compare(FunctionGroup o1, FunctionGroup o2) {
                return o1.getSeq() - o2.getSeq();
            }
        });
        for (FunctionGroup functionGroup : functionGroups) {
            if (functionGroup.isVisible()) {
                JSONObject group = new JSONObject();
                group.put("id", functionGroup.getId());
                group.put("name", functionGroup.getName().toString());
                group.put("seq", functionGroup.getSeq());
                group.put("expend", functionGroup.isExpend());
                List<FunctionType> types = functionTypes.getFunctionTypes().stream().filter(t -> functionGroup.getId().equalsIgnoreCase(t.getGroupId()))
                        .collect(Collectors.toList());
                Collections.sort(types, new Comparator<FunctionType>() {
                    @Override
                    public int compare(FunctionType o1, FunctionType o2) {
                        return o1.getSeq() - o2.getSeq();
                    }
                });
                JSONArray typesData = new JSONArray();
                for (FunctionType functionType : types) {
                    JSONObject type = new JSONObject();
                    type.put("id", functionType.getId());
                    type.put("name", functionType.getName().toString());
                    type.put("def", functionType.getDef());
                    type.put("returnType", functionType.getReturnType());
                    String desc = functionType.getDesc().toString();
                    // Replaces each literal backslash-n pair in the description with a real line
                    // break. A blank description is passed through unchanged.
                    type.put("desc", StringUtils.isBlank(desc) ? desc : desc.replace("\\n", "\n"));
                    type.put("runClass", functionType.getRunClass());
                    type.put("settingFormId", functionType.getSettingFormId());
                    type.put("seq", functionType.getSeq());
                    typesData.add(type);
                }
                group.put("types", typesData);
                data.add(group);
            }
        }
        return data;
    }

    /**
     * Returns the first ListGridViewAp among the first form item's ListMeta items, or null. The
     * first item must carry a ListMeta section with Items, or this throws.
     */
    private static Map<String, Object> getListGridViewAp(List<Map<String, Object>> formItems) {
        Map<String, Object> listMeta = (Map<String, Object>) formItems.get(0).get(LIST_META);
        List<Map<String, Object>> listMetaItems = (List<Map<String, Object>>) listMeta.get(ITEMS);
        Optional<Map<String, Object>> first = listMetaItems.stream().filter(i -> LIST_GRID_VIEW_AP.equalsIgnoreCase((String) i.get(TYPE))).findFirst();
        if (first.isPresent()) {
            return first.get();
        }
        return null;
    }

    /**
     * Despite its name, this looks for the first CardRowPanelAp in the first form item's ListMeta
     * items, which is the node that stands for the list's card view.
     */
    private static Map<String, Object> getListCardViewAp(List<Map<String, Object>> formItems) {
        Map<String, Object> listMeta = (Map<String, Object>) formItems.get(0).get(LIST_META);
        List<Map<String, Object>> listMetaItems = (List<Map<String, Object>>) listMeta.get(ITEMS);
        Optional<Map<String, Object>> first = listMetaItems.stream().filter(i -> CARD_ROW_PANEL_AP.equalsIgnoreCase((String) i.get(TYPE))).findFirst();
        if (first.isPresent()) {
            return first.get();
        }
        return null;
    }

    /**
     * Returns the ParentEntryId of the entity item whose Id equals entityId ignoring case. It
     * returns null for a blank id or when no item matches.
     */
    private static String getParentEntityId(String entityId, List<Map<String, Object>> entityItems) {
        if (StringUtils.isNotBlank(entityId)) {
            Optional<Map<String, Object>> first = entityItems.stream().filter(i -> entityId.equalsIgnoreCase((String) i.get(ID)))
                    .findFirst();
            if (first.isPresent()) {
                Map<String, Object> parentEntityMap = first.get();
                return (String) parentEntityMap.get(PARENT_ENTRY_ID);
            }
        }
        return null;
    }

    /**
     * Prefers the control's own FieldType, even a null value, whenever that key exists. Otherwise
     * it returns the _Type_ of the entity item bound through EntryId, or through the item's own Id
     * when EntryId is blank, and null when none matches.
     */
    private static String getEntryFieldType(Map itemMap, List<Map<String, Object>> entityItems) {
        if (itemMap.containsKey(FIELD_TYPE)) {
            return (String) itemMap.get(FIELD_TYPE);
        } else {
            String entryId = (String) itemMap.get(ENTRY_ID);
            if (StringUtils.isBlank(entryId)) {
                entryId = (String) itemMap.get(ID);
            }
            String finalEntryId = entryId;
            Optional<Map<String, Object>> first = entityItems.stream().filter(i -> finalEntryId.equalsIgnoreCase((String) i.get(ID)))
                    .findFirst();
            if (first.isPresent()) {
                Map<String, Object> map = first.get();
                return (String) map.get(TYPE);
            }
            return null;
        }
    }

    /**
     * Collects the service types of a node and all its descendants into one set, depth first. A
     * null root with no set passed in gives an empty set, and child nodes must be RuleNavTreeNode
     * instances.
     */
    private static Set<Integer> getServiceTypes(RuleNavTreeNode rulesTreeNode, Set<Integer> r) {
        if (r == null) {
            r = new HashSet<>(10);
            if (rulesTreeNode != null) {
                r.add(rulesTreeNode.getServiceType());
            }
        } else {
            r.add(rulesTreeNode.getServiceType());
        }
        if (rulesTreeNode != null && rulesTreeNode.getChildren() != null) {
            for (TreeNode child : rulesTreeNode.getChildren()) {
                getServiceTypes((RuleNavTreeNode) child, r);
            }
        }
        return r;
    }

    /**
     * Wraps the list metadata items into a FormMetadata map and chooses the model type from the
     * first item's _Type_, with DynamicFormModel as the fallback. The form template for that model
     * then deserializes it.
     */
    private static FormMetadata getFormMetadata(List<Map<String, Object>> formContext) {
        Map<String, Object> formMeta = new HashMap<>();
        formMeta.put(ITEMS, formContext);
        formMeta.put(TYPE, "FormMetadata");
        String modelType = "DynamicFormModel";
        String type = formContext.get(0).get(TYPE).toString();
        if ("MobileBillFormAp".equalsIgnoreCase(type)) {
            modelType = "MobileBillFormModel";
        }else if("BasedataFormAp".equalsIgnoreCase(type)){
            modelType = "BaseFormModel";
        }else if("BillFormAp".equalsIgnoreCase(type)){
            modelType = "BillFormModel"; 
        }else if("MobileListFormAp".equalsIgnoreCase(type)){
            modelType="MobileListModel";
        }else if("FormAp".equalsIgnoreCase(type)){
            modelType="DynamicFormModel";
        }else if("MobileFormAp".equalsIgnoreCase(type)){
            modelType="MobileFormModel";
        }else if ("ReportFormAp".equalsIgnoreCase(type)) {
            modelType = "ReportFormModel";
        }else if ("CardAp".equalsIgnoreCase(type)) {
            modelType = "CardModel";
        }
        IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
        return (FormMetadata) template.deserializeFromMap(formMeta, null);
    }

    /**
     * Returns the entity items for the designer view. It first asks PropertyEditHelper for the
     * view's entity metadata, and only if that is null falls back to custom parameters. The two
     * flags are read with Boolean.parseBoolean, so a missing parameter counts as false.
     */
    public static List<Map<String, Object>> getDesignItems(AbstractFormPlugin plugin) {
        PropertyEditHelper helper = new PropertyEditHelper();
        /*  获得实体的元数据*/
        List<Map<String, Object>> items = helper.getEntityMeta(plugin.getView());
        boolean isProFormDesign = Boolean
                .parseBoolean((String) plugin.getView().getFormShowParameter().getCustomParam("isproformdesign"));
        boolean isEntityDesign = Boolean
                .parseBoolean((String) plugin.getView().getFormShowParameter().getCustomParam("isEntityDesign"));
        // Each fallback below overrides the one before. With both flags set, the entity-design
        // context wins over proEntityStr.
        if (items == null) {
            /*老实体设计器取context*/
            items = (List<Map<String, Object>>) plugin.getView().getFormShowParameter().getCustomParams().get("context");
            if (isProFormDesign) {
                /*平台化设计器proEntityStr*/
                String entityStr = (String) plugin.getView().getFormShowParameter().getCustomParam("proEntityStr");
                items = SerializationUtils.fromJsonStringToList(entityStr, Map.class);
            }
            if (isEntityDesign) {
                /*新实体设计器*/
                List<Map<String, Object>> context = (List<Map<String, Object>>) plugin.getView().getFormShowParameter()
                        .getCustomParam("context");
                // Under entity design, "context" is a list whose first element is itself the item
                // list.
                items = (List<Map<String, Object>>) context.get(0);
            }

        }
        return items;
    }

}
