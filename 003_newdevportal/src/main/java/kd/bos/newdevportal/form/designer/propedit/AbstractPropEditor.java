/*
 * Base editor for one property on a designer property page. The page forwards its events to
 * fireEditorEvent, which dispatches by event class. Depending on the event, the editor builds the
 * control's metadata map, registers a field for the property on the page's new entity type, hands
 * out the edit control, writes the current or default value into the page model, or hides the
 * control before binding when the property is marked hidden. The setters must run first: getKey
 * reads the property, and createControl and bindData dereference the view. Subclasses change the
 * editing style by overriding createAp, creatField, fillFieldProp, registerEntityProp,
 * createControl and getDefaultValue.
 */
package kd.bos.newdevportal.form.designer.propedit;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.newdevportal.form.designer.propedit.event.BeforBindEditorDataEvent;
import kd.bos.newdevportal.form.designer.propedit.event.CreateEditorDateEvent;
import kd.bos.newdevportal.form.designer.propedit.event.GetEditorControlEvent;
import kd.bos.newdevportal.form.designer.propedit.event.GetEditorEntityTypeEvent;
import kd.bos.newdevportal.form.designer.propedit.event.LoadEditorMetaEvent;

/**
 * 属性编辑器的基类：属性页上一项属性（领域模型中元素类型的属性描述）的编辑控件。
 * 页面的事件经 fireEditorEvent 分派：加载控件元数据（字段外观与字段）、向页面实体类型注册字段属性、取控件、
 * 新建数据时写入属性当前值（或缺省值）、绑定前按属性设置控件可见。子类按编辑方式覆盖各步
 */
public abstract class AbstractPropEditor implements IFormPropEditor {

    /** 所编辑元素（表单元素或实体元素）当前的属性值 */
    protected Map<String, Object> focusPropData;
    /** 所编辑元素的类型 */
    protected ElementType elementType;

    /**
     * Property description being edited; its name, lowercased, is the key of the page field, the
     * control and the entity property.
     */
    private Property property;
    private EntityMetadata entityMeta;
    private FormMetadata formMeta;
    private IFormView formView;
    /**
     * Both item-data maps start empty so the getters do not return null unless a setter is given
     * null; the setters store the caller's map itself.
     */
    private Map<String, Map<String, Object>> formItemDatas = new LinkedHashMap<>();
    private Map<String, Map<String, Object>> entityItemDatas = new LinkedHashMap<>();

    public void setProperty(Property property) {
        this.property = property;
    }

    public Property getProperty() {
        return property;
    }

    public void setItemData(Map<String, Object> itemData) {
        // A null map is replaced by an empty one so that lookups by property name return null
        // instead of failing. getValue and bindData still guard against null because this setter
        // may never be called.
        this.focusPropData = itemData == null ? new LinkedHashMap<>() : itemData;
    }

    public void setEntityMeta(EntityMetadata entityMeta) {
        this.entityMeta = entityMeta;
    }

    public EntityMetadata getEntityMeta() {
        return entityMeta;
    }

    public void setFormMeta(FormMetadata formMeta) {
        this.formMeta = formMeta;
    }

    public FormMetadata getFormMeta() {
        return formMeta;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public IFormView getView() {
        return formView;
    }

    public void setElementType(ElementType elementType) {
        this.elementType = elementType;
    }

    public void setFormItemDatas(Map<String, Map<String, Object>> formItemDatas) {
        this.formItemDatas = formItemDatas;
    }

    public Map<String, Map<String, Object>> getFormItemDatas() {
        return formItemDatas;
    }

    public void setEntityItemDatas(Map<String, Map<String, Object>> entityItemDatas) {
        this.entityItemDatas = entityItemDatas;
    }

    public Map<String, Map<String, Object>> getEntityItemDatas() {
        return entityItemDatas;
    }

    /**
     * 编辑控件（及页面字段）的标识：属性名的小写
     */
    protected String getKey() {
        // Example: property name "ShowTitle" gives key "showtitle". Values in focusPropData stay
        // under the original-case name.
        return property.getPropertyName().toLowerCase();
    }

    /**
     * 所编辑的是实体元素（字段、实体），而不是表单元素
     */
    protected boolean isEntityElement() {
        // Without a package name the class cannot be resolved, so the element counts as a form
        // element.
        if (elementType == null || StringUtils.isBlank(elementType.getPackageName())) {
            return false;
        }
        try {
            // The element type id is taken as the simple class name under its package; any
            // EntityItem subclass counts as an entity element.
            Class<?> type = Class.forName(elementType.getPackageName() + "." + elementType.getId());
            return EntityItem.class.isAssignableFrom(type);
        } catch (ClassNotFoundException e) {
            // When the class cannot be loaded, the element is judged by its package prefix alone.
            return elementType.getPackageName().startsWith("kd.bos.metadata.entity");
        }
    }

    @Override
    public void fireEditorEvent(EventObject eventObject) {
        // Each event class is handled by one branch. Other events, such as click registration,
        // pass through this base unhandled.
        if (eventObject instanceof LoadEditorMetaEvent) {
            ((LoadEditorMetaEvent) eventObject).setMeta(createMeta());
        } else if (eventObject instanceof GetEditorEntityTypeEvent) {
            EntityType newType = ((GetEditorEntityTypeEvent) eventObject).getArgs().getNewEntityType();
            // Registering only when the key is absent keeps a repeated event, or another editor
            // with the same key, from adding the property twice.
            if (newType != null && newType.getProperty(getKey()) == null) {
                registerEntityProp(newType);
            }
        } else if (eventObject instanceof GetEditorControlEvent) {
            ((GetEditorControlEvent) eventObject).setControl(createControl());
        } else if (eventObject instanceof CreateEditorDateEvent) {
            bindData();
        } else if (eventObject instanceof BeforBindEditorDataEvent) {
            // Only an explicit TRUE hides the control. Null or FALSE leaves visibility untouched,
            // and nothing happens when no view is set.
            if (Boolean.TRUE.equals(property.getHide()) && getView() != null) {
                getView().setVisible(Boolean.FALSE, getKey());
            }
        }
    }

    /**
     * 属性的当前值：页面上有这项属性的字段时取字段值，否则取元素当前的属性值
     */
    @Override
    public Object getValue() {
        // The page model wins when its entity type carries this key, so edits made on the page are
        // returned. Otherwise the value the element had when loaded is returned.
        IDataModel model = getView() == null ? null : getView().getModel();
        if (model != null && model.getDataEntityType() != null && model.getDataEntityType().getProperty(getKey()) != null) {
            return model.getValue(getKey());
        }
        // Looked up by the original property name, not the lowercased key.
        return focusPropData == null ? null : focusPropData.get(property.getPropertyName());
    }

    /**
     * 控件的元数据：字段外观（标识、名称、可见、锁定）与其字段
     */
    protected Map<String, Object> createMeta() {
        // The appearance is filled before its key and name are copied into the map; the same key
        // is used for both id and key.
        ControlAp<?> ap = createAp();
        fillControlProp(ap);
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("id", ap.getKey());
        meta.put("key", ap.getKey());
        // Example: the default FieldAp gives type "FieldAp", and the default TextField later gives
        // fieldType "TextField".
        meta.put("type", ap.getClass().getSimpleName());
        meta.put("name", ap.getName() == null ? null : ap.getName().toString());
        meta.put("vi", ap.getVisible());
        meta.put("l", ap.getLock());
        // A subclass returning null leaves fieldType and mustInput out of the map.
        Field<?> field = creatField();
        if (field != null) {
            field.setKey(getKey());
            field.setName(property.getName());
            // Key and name are set before the hook, so a subclass can read or replace them.
            fillFieldProp(field);
            meta.put("fieldType", field.getClass().getSimpleName());
            meta.put("mustInput", field.isMustInput());
        }
        return meta;
    }

    protected ControlAp createAp() {
        return new FieldAp();
    }

    protected Field<?> creatField() {
        return new TextField();
    }

    /**
     * 字段外观的标识、名称与提示（属性说明）
     */
    protected void fillControlProp(ControlAp fieldAp) {
        fieldAp.setKey(getKey());
        fieldAp.setId(getKey());
        fieldAp.setName(property.getName());
    }

    protected void fillFieldProp(Field<?> field) {
    }

    /**
     * 在页面的实体类型上注册这项属性的字段；缺省为不存库的文本字段
     */
    protected void registerEntityProp(EntityType parent) {
        // Default entity property: a text property named by the key and shown with the property's
        // name, with dbIgnore set and an empty alias.
        TextProp textProp = new TextProp();
        textProp.setName(getKey());
        textProp.setDisplayName(property.getName());
        textProp.setDbIgnore(true);
        textProp.setAlias("");
        parent.registerSimpleProperty(textProp);
    }

    protected void registerControl(Container parent) {
        // Each call creates a fresh control, so calling twice appends two instances.
        parent.getItems().add(createControl());
    }

    @SuppressWarnings("unchecked")
    protected <T extends Control> T createControl() {
        // The default control is a text edit bound to the page field of the same key. The view
        // must be set, since its model is read here.
        TextEdit edit = new TextEdit();
        edit.setKey(getKey());
        edit.setFieldKey(getKey());
        edit.setView(getView());
        edit.setModel(getView().getModel());
        return (T) edit;
    }

    /**
     * 缺省值：属性编辑器设置的 default，没有时为空
     */
    protected Object getDefaultValue() {
        return null;
    }

    /**
     * 把属性的当前值（没有时为缺省值）写入页面的字段
     */
    protected void bindData() {
        IDataModel model = getView().getModel();
        // Skip when the page entity type exists but has no field for this key. A missing entity
        // type still falls through to setValue.
        if (model.getDataEntityType() != null && model.getDataEntityType().getProperty(getKey()) == null) {
            return;
        }
        Object value = focusPropData == null ? null : focusPropData.get(property.getPropertyName());
        // Null, whether the key is absent or stored as null, is replaced by getDefaultValue, which
        // is null in this base.
        if (value == null) {
            value = getDefaultValue();
        }
        model.setValue(getKey(), value);
    }
}
