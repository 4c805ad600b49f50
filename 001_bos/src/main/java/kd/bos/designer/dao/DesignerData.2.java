package kd.bos.designer.dao;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.isv.ISVService;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.list.BillListAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import org.apache.commons.collections4.map.CaseInsensitiveMap;

public class DesignerData {

    /**
     * Fixed locale used for new names and for building the returned design map.
     */
    private String localeId = "zh_CN";
    private static String checkNumber;

    @SuppressWarnings({"unchecked"})
    public Map<String, Object> createOriginalLayout(Map<String, Object> parameters) {
        String modelType = (String) parameters.get("modelType");
        String key = (String) parameters.get("id");
        Object objName = parameters.get("name");
        // A missing value becomes "null" and parses as false.
        boolean isRuntime = Boolean.parseBoolean(String.valueOf(parameters.get("isRuntime")));
        LocaleString name = null;
        // Accepts a LocaleString, an OrmLocaleValue copied per locale, or a plain String under
        // localeId. Any other type fails the cast.
        if (objName instanceof LocaleString) {
            name = (LocaleString) objName;
        } else if (objName instanceof OrmLocaleValue) {
            Map<String, String> localNameMap = new HashMap<>(16);
            for (String loId : ((OrmLocaleValue) objName).keySet()) {
                localNameMap.put(loId, ((OrmLocaleValue) objName).get(loId));
            }
            name = LocaleString.fromMap(localNameMap);
        } else {
            name = new LocaleString(this.localeId, (String) objName);
        }
        String parentId = (String) parameters.get("parentId");
        Object layoutObj = parameters.get("islayout");
        String bizappid = (String) parameters.get("bizappid");
        String devType = (String) parameters.get("devType");
        // A blank devType defaults to "0".
        devType = StringUtils.isBlank(devType) ? "0" : devType;
        boolean isLayout = false;
        boolean isPc = true;
        if (layoutObj != null) {
            // When present, the value must be a Boolean.
            isLayout = ((Boolean) layoutObj).booleanValue();
        }
        // Without a parent, mobile lists and reports inherit from fixed template layouts. Mobile
        // lists are never treated as layouts, and mobile forms are marked non-PC.
        if (StringUtils.isBlank(parentId)) {
            if ("MobileListModel".equals(modelType)) {
                parentId = "766c473d000001ac";
                isLayout = false;
                isPc = false;
            } else if ("ReportFormModel".equals(modelType)) {
                parentId = "1b760aa100003bac";
            } else if ("MobileFormModel".equals(modelType) || "MobileBillFormModel".equals(modelType)) {
                isPc = false;
            }
        }
        FormMetadata formMeta = null;
        String entityId = (String) parameters.get("entityId");
        IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
        if (StringUtils.isBlank(parentId)) {
            // Only PC layouts start from the entity's default layout. Otherwise, or when none
            // exists, the model-type template is used.
            if (isLayout && isPc) {
                formMeta = (FormMetadata) MetadataDao.readDefaultLayout(entityId, isRuntime);
            }
            if (formMeta == null) {
                formMeta = template.getFormMetadata();
            } else {
                String id = DBServiceHelper.genStringId();
                formMeta.setParentId(formMeta.getId());
                formMeta.setInheritPath(formMeta.getInheritPath() + "," + formMeta.getId());
                formMeta.setId(id);
                formMeta.setModelType(modelType);
                formMeta.setDevType(devType);
            }
        } else {
            // The parent layout is cloned under a new id and its inherit path is extended by
            // parentId. A blank path becomes "P"; "A" becomes "A,P".
            formMeta = (FormMetadata) MetadataDao.readDefaultLayout(parentId, isRuntime);
            formMeta.setId(DBServiceHelper.genStringId());
            String inheritPath = formMeta.getInheritPath();
            formMeta.setModelType(modelType);
            formMeta.setParentId(parentId);
            // Compare against the parent layout's devType before line 113 overwrites it. A devType
            // "2" layout built on a parent that is not "2" records that parent as its master.
            if("2".equals(devType) && !"2".equals(formMeta.getDevType())){
                formMeta.setMasterId(parentId);
            }
            formMeta.setDevType(devType);
            // Always true here, since parentId is not blank in this branch.
            if (!StringUtils.isEmpty(parentId)) {
                if (StringUtils.isBlank(inheritPath)) {
                    inheritPath = parentId;
                } else {
                    inheritPath = inheritPath + ',' + parentId;
                }
                formMeta.setInheritPath(inheritPath);
                // Items copied from the parent are marked inherited.
                setInheritFlag(formMeta.getItems());
            }
        }
        formMeta.setKey(key);
        formMeta.setName(new LocaleString(this.localeId, name));
        EntityMetadata entityMeta;
        if (StringUtils.isNotBlank(entityId)) {
            // Layouts bind the runtime entity metadata; new forms bind the design-time metadata.
            entityMeta = isLayout?(EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity):(EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
        } else if (StringUtils.isNotBlank(parentId)) {
            // The entity comes from the parent layout's entity but is re-identified with the new
            // form id. After this, entityId equals the form id, so the form owns its own entity
            // copy.
            entityMeta = isLayout? (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity):(EntityMetadata) MetadataDao.readMeta(formMeta.getEntityId(), MetaCategory.Entity);
            entityMeta.setParentId(parentId);
            entityMeta.setId(formMeta.getId());
            entityMeta.setModelType(modelType);
            entityMeta.getRootEntity().setTemplate(false);
            setInheritFlag(entityMeta.getItems());
            entityId = formMeta.getId();
            String mobListEntityId = (String) parameters.get("mobListEntityId");
            if (StringUtils.isNotBlank(mobListEntityId)) {
                // This override applies only when the form has a list control with this fixed key.
                BillListAp billListAp = (BillListAp) formMeta.getItem("1DRUs1sCNW");
                if (billListAp != null) {
                    billListAp.setEntityId(mobListEntityId);
                }
            }
        } else {
            // No entity and no parent: the template's entity is used and given the form's id, so
            // the form owns it.
            entityMeta = template.getEntityMetadata();
            entityId = formMeta.getId();
            entityMeta.setId(entityId);
        }
        // Only a form that owns its entity renames it and needs a business app. A blank bizappid
        // throws, and the database route is copied from that app.
        if (!isLayout) {
            entityMeta.setKey(key);
            entityMeta.setName(new LocaleString(this.localeId, name));
            entityMeta.getRootEntity().setKey(key);

            if (!StringUtils.isNotBlank(bizappid)) {
                throw new KDException(BosErrorCode.bOS, new Object[]
                        { String.format("Error:%s", ResManager.loadKDString("bizappid为空。", "DesignerData_0", "bos-designer-plugin", new Object[0])) });
            }

            DynamicObject bizapp = BusinessDataServiceHelper.loadSingle(bizappid, "bos_devportal_bizapp", "dbroute");
            String dbRoute = bizapp.getString("dbroute");
            entityMeta.getRootEntity().setdbRoute(dbRoute);
        }
        if (StringUtils.isNotBlank(parameters.get("srcBizObjId"))) {
            formMeta.setSrcBizObjId(parameters.get("srcBizObjId").toString());
        }
        createMetaBuildContext(formMeta);
        formMeta.setBizappId(bizappid);
        entityMeta.setBizappId(bizappid);
        formMeta.bindEntityMetadata(entityMeta);
        formMeta.setEntityId(entityId);

        // Creation is refused until the current data center has a registered ISV.
        String currentIsv = ISVService.getISVInfo().getId();
        if (StringUtils.isBlank(currentIsv)) {
            throw new KDException(BosErrorCode.bOS, new Object[]
                    { ResManager.loadKDString(
                            ResManager.loadKDString(
                                    "当前数据中心未注册开发商，请用超级用户登录并注册开发商。", "DesignerData_105", "bos-designer-plugin", new Object[0]),
                            "DesignerData_1", "bos-designer-plugin", new Object[0]) });
        }
        formMeta.setIsv(currentIsv);
        return formMeta.buildDesignMeta(this.localeId);
    }

    private void checkMetaMapping(FormMetadata formMetadata, EntityMetadata entityMetadata) {
        if ((formMetadata.getModelType() != "BaseFormModel") && (formMetadata.getModelType() != "BillFormModel")
                && (formMetadata.getModelType() != "MobileBillFormModel")) {
            return;
        }
        // Reads a JVM system property. Setting it to true skips the mapping check entirely.
        if (Boolean.getBoolean("ide.formdesigner.metamappingcheck.ignore")) {
            return;
        }
        // Walks up the parentId chain to the nearest Entity. Returns null when the item is null,
        // the id is blank, or an id is not found in the metadata.
        BiFunction<EntityItem, EntityMetadata, Entity> getParentEntryFunc = (it, meta) -> {
            if (it == null) {
                return null;
            }
            String parentId = it.getParentId();
            Entity parent = null;
            while ((StringUtils.isNotBlank(parentId)) && (parent == null)) {
                EntityItem p = meta.getItemById(parentId);
                if ((p instanceof Entity)) {
                    parent = (Entity) p;
                    break;
                }
                if (p == null) {
                    break;
                }
                parentId = p.getParentId();
            }
            return parent;
        };
        validateEntityItemMapping(entityMetadata.getRootEntity(), entityMetadata, getParentEntryFunc);
        validateControlMapping((ContainerAp) formMetadata.getRootAp(), entityMetadata.getRootEntity().getKey(),
                formMetadata, entityMetadata, getParentEntryFunc);
    }

    private void checkParentEntryAp(FormMetadata formMetadata, EntityMetadata entityMetadata) {
        for (Entity it : entityMetadata.getEntitys()) {
            if ((it instanceof SubEntryEntity)) {
            }
        }
        // Entry controls are grouped by entry key. Sub-entry controls are also grouped under their
        // parent entry's key, so a parent entry with no control of its own can be reported for
        // each of its sub-entry controls.
        Map<String, List<EntryAp>> subEntryMap = new HashMap();
        Map<String, List<EntryAp>> allEntryApMap = new HashMap(10);
        for (ControlAp ctl : formMetadata.getItems()) {
            if ((ctl instanceof EntryAp)) {
                EntryAp entryAp = (EntryAp) ctl;
                EntryEntity entry = entityMetadata.getEntryById(entryAp.getEntryId());
                if (entry != null) {
                    List<EntryAp> entryApList = (List) allEntryApMap.get(entry.getKey());
                    if (entryApList == null) {
                        entryApList = new ArrayList(2);
                        allEntryApMap.put(entry.getKey(), entryApList);
                    }
                    entryApList.add((EntryAp) ctl);
                    if ((entry instanceof SubEntryEntity)) {
                        String parentEntityId = ((SubEntryEntity) entry).getParentId();
                        EntryEntity entity = entityMetadata.getEntryById(parentEntityId);
                        if (entity != null) {
                            List<EntryAp> subList = (List) subEntryMap.get(entity.getKey());
                            if (subList == null) {
                                subList = new ArrayList();
                                subEntryMap.put(entity.getKey(), subList);
                            }
                            subList.add(entryAp);
                        }
                    }
                }
            }
        }
        for (Map.Entry<String, List<EntryAp>> ent : subEntryMap.entrySet()) {
            String parentEntryKey = (String) ent.getKey();
            if (allEntryApMap.get(parentEntryKey) == null) {
                for (EntryAp subAp : (List<EntryAp>) ent.getValue()) {
                    addBuildError(1, subAp.getName().getLocaleValue(),
                            MessageFormat.format(
                                    ResManager.loadKDString("请添加子单据体{0}对应的父单据体，以确保数据的正常录入及展示。",
                                            "DesignerData_83", "bos-designer-plugin", new Object[0]),
                                    new Object[]
                                    { subAp.getName().getLocaleValue() }),
                            entityMetadata);
                }
            }
        }
    }

    /**
     * Recursive. Each field control must bind a field whose owning entity key matches the key of
     * the enclosing entry control, or the root entity key at the top. Fields with no resolvable
     * owner are not reported.
     */
    private void validateControlMapping(ContainerAp entryAp, String currenEntryKey, FormMetadata formMetadata,
                                        EntityMetadata entityMetadata, BiFunction<EntityItem, EntityMetadata, Entity> getParentFunc) {
        List<ControlAp> items = entryAp.getItems();
        for (ControlAp ctl : items) {
            Entity entry;
            if ((ctl instanceof FieldAp)) {
                entry = (Entity) getParentFunc.apply(((FieldAp) ctl).getField(), entityMetadata);
                if ((entry != null) && (!StringUtils.equalsIgnoreCase(entry.getKey(), currenEntryKey))) {
                    addBuildError(2, ctl.getName().getLocaleValue(),
                            MessageFormat.format(
                                    ResManager.loadKDString("“{0}”{1}的控制字段不在符合要求的实体上。", "DesignerData_127",
                                            "bos-designer-plugin", new Object[0]),
                                    new Object[]
                                    { ctl.getName().getLocaleValue(), ctl.getKey() }),
                            entityMetadata);
                }
            } else if ((ctl instanceof EntryAp)) {
                // An entry control with no bound entry is reported and its children are not
                // checked.
                if (((EntryAp) ctl).getEntry() == null) {
                    addBuildError(2, ctl.getName().getLocaleValue(),
                            MessageFormat.format(ResManager.loadKDString("“{0}”{1}未绑定实体。", "DesignerData_84",
                                    "bos-designer-plugin", new Object[0]), new Object[]
                                    { ctl.getName().getLocaleValue(), ctl.getKey() }),
                            entityMetadata);
                } else {
                    validateControlMapping((ContainerAp) ctl, ((EntryAp) ctl).getEntry().getKey(), formMetadata,
                            entityMetadata, getParentFunc);
                }
            }
        }
    }

    private void validateEntityItemMapping(Entity entity, EntityMetadata entityMetadata, BiFunction<EntityItem, EntityMetadata, Entity> getParentFunc) {
        // Keys are matched case-insensitively. A field on an entry may take its control field from
        // the root, from the entry itself or from any entry above it.
        Map<String, String> acceptedEntityKeys = new CaseInsensitiveMap(3);
        Map<EntityItem, Field> controlFields = new LinkedHashMap(10);
        acceptedEntityKeys.put(entityMetadata.getRootEntity().getKey(), entityMetadata.getRootEntity().getKey());
        if ((entity instanceof EntryEntity)) {
            acceptedEntityKeys.put(entity.getKey(), entity.getKey());
            for (Entity p = (Entity) getParentFunc.apply(entity, entityMetadata); p != null; p = (Entity) getParentFunc.apply(p, entityMetadata)) {
                acceptedEntityKeys.put(p.getKey(), p.getKey());
            }
        }
        List<EntityItem<?>> items = entity.getItems();
        // This loop has no braces, so its body is the whole if/else chain. Nested entries are
        // validated recursively before this level's control fields are checked below.
        for (EntityItem item : items)
            if ((item instanceof BasedataPropField)) {
                Field controlField = ((Field) item).getControlField();
                if (controlField != null) {
                    controlFields.put(item, controlField);
                }
            } else if ((item instanceof EntryEntity)) {
                validateEntityItemMapping((Entity) item, entityMetadata, getParentFunc);
            }
        Object entry;
        for (Map.Entry<EntityItem, Field> it : controlFields.entrySet()) {
            entry = (Entity) getParentFunc.apply(it.getValue(), entityMetadata);
            // Only BasedataPropField items are collected into controlFields, so this is always
            // true here.
            boolean isBasePropField = it.getKey() instanceof BasedataPropField;
            Entity basePropEntry = null;
            if (isBasePropField) {
                basePropEntry = (Entity) getParentFunc.apply(it.getKey(), entityMetadata);
            }
            // The control field must sit on an accepted entity. A base-data property field must
            // additionally sit on exactly the same entity as its control field.
            if ((entry != null) && (acceptedEntityKeys.get(((Entity) entry).getKey()) != null)) {
                if ((isBasePropField) && (
                        (basePropEntry == null) || (!StringUtils.equalsIgnoreCase(((Entity) entry).getKey(), basePropEntry.getKey())))) {
                    addBuildError(2, it.getValue().getName().getLocaleValue(),
                            MessageFormat.format(ResManager.loadKDString(
                                    "基础资料属性字段“{0}”{1}的绑定的基础资料字段不在当前实体上。", "DesignerData_87", "bos-designer-plugin", new Object[0]),
                                    new Object[]
                                    { ((BasedataPropField) it.getKey()).getName().getLocaleValue(), it.getKey().getKey() }),
                            entityMetadata);
                }
            } else {
                addBuildError(2, it.getValue().getName().getLocaleValue(),
                        MessageFormat.format(ResManager.loadKDString("“{0}”{1}的控制字段不在当前实体或上层实体上。", "DesignerData_85",
                                "bos-designer-plugin", new Object[0]), new Object[]
                                { it.getKey().getName().getLocaleValue(), it.getKey().getKey() }),
                        entityMetadata);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> createPrintModel(Map<String, Object> parameters) {
        Map<String, Object> tMap = new HashMap();
        String modelType = (String) parameters.get("modelType");
        String key = (String) parameters.get("id");
        String bizappid = (String) parameters.get("bizappid");
        // When present, the value must be an Integer. A missing subSystem is returned as 1 and a
        // missing bizappid as an empty string.
        Integer subSystemId = (Integer) parameters.get("subSystem");
        Object objName = parameters.get("name");
        LocaleString name = null;
        if (objName instanceof LocaleString) {
            name = (LocaleString) objName;
        } else if (objName instanceof OrmLocaleValue) {
            Map<String, String> localNameMap = new HashMap<>(16);
            for (String loId : ((OrmLocaleValue) objName).keySet()) {
                localNameMap.put(loId, ((OrmLocaleValue) objName).get(loId));
            }
            name = LocaleString.fromMap(localNameMap);
        } else {
            name = new LocaleString(this.localeId, (String) objName);
        }
        EntityMetadata entityMeta;
        IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
        // The model type must map to a PrintFormTemplate or this cast fails. Unlike form creation,
        // the ISV id is not checked for blank here.
        PrintMetadata formMeta = ((PrintFormTemplate) template).getPrintMetadata();
        formMeta.setIsv(ISVService.getISVInfo().getId());
        formMeta.setKey(key);
        formMeta.setName(name);
        String entityId = (String) parameters.get("entityId");
        // Print models always bind the runtime entity metadata.
        if (StringUtils.isNotBlank(entityId)) {
            entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        } else {
            entityMeta = template.getEntityMetadata();
            entityId = formMeta.getId();
            entityMeta.setId(entityId);
        }
        formMeta.setEntityId(entityId);

        tMap = formMeta.buildDesignMeta(this.localeId);
        tMap.put("modelType", modelType);
        tMap.put("bizappid", bizappid == null ? "" : bizappid);
        tMap.put("subSystem", subSystemId == null ? Integer.valueOf(1) : subSystemId);
        return tMap;
    }

    /**
     * Marks every given element as inherited from the parent.
     */
    private void setInheritFlag(List<? extends AbstractElement> els) {
        for (AbstractElement el : els) {
            el.setInherit(true);
        }
    }

    public boolean checkNumber(String number) {
        return MetadataDao.checkNumber(number);
    }

    public static String getMasterId(String id) {
        return MetadataDao.getMasterId(id);
    }

    public static String getNumberById(String id) {
        return MetadataDao.getNumberById(id);
    }

    public static String getEntityNumberById(String id) {
        return MetadataDao.getEntityNumberById(id);
    }

    public boolean checkName(String name) {
        return MetadataDao.checkName(name);
    }

    /**
     * Saves as non-draft with no previous content.
     */
    public Map<String, Object> save(Map<String, Object> content) {
        return saveDesignMetadata(content, false);
    }
    public Map<String,Object> save(Map<String,Object> content,Map<String,Object> oldContent){
    	return saveDesignMetadata(content,oldContent,false);
    }
    public Map<String, Object> save(Map<String, Object> content, boolean isDraft) {
        return saveDesignMetadata(content, isDraft);
    }

    @SuppressWarnings("unchecked")
    public List<AbstractDesignMeta> getDesignerMeatadata(Map<String, Object> content) {
        Map<String, Object> formMeta = (Map) content.get("formmeta");
        String modelType = (String) formMeta.get("ModelType");
        AbstractMetadata metadata = convertTo(content, modelType);
        MetadataWriter writer = new MetadataWriter(metadata.getModelType());
        if ((metadata instanceof FormMetadata)) {
            EntityMetadata entityMetadata = ((FormMetadata) metadata).getEntityMetadata();
            FormMetadata formMetadata = (FormMetadata) metadata;
            // Entity metadata is written alongside the form only when the form owns it, which is
            // when the form and entity ids are equal, as set up at line 136 or 146.
            if (!formMetadata.getId().equals(formMetadata.getEntityId())) {
                return writer.convertToDesignMeta(new AbstractMetadata[]
                        { metadata });
            }
            return writer.convertToDesignMeta(new AbstractMetadata[]
                    { metadata, entityMetadata });
        }
        return writer.convertToDesignMeta(new AbstractMetadata[]
                { metadata });
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getMeatadata(Map<String, Object> content, String lang) {
        Map<String, Object> formMeta = (Map) content.get("formmeta");
        String modelType = (String) formMeta.get("ModelType");
        AbstractMetadata metadata = convertTo(content, modelType);
        return metadata.buildDesignMeta(lang);
    }

    public Map<String, Object> saveDesignMetadata(Map<String, Object> content,
    		boolean isDraft) {
    	// A null previous content means there is nothing earlier to compare against.
    	return saveDesignMetadata(content,null,isDraft);
    }
}
