/*
 * Runs the "base info" tab of a form designer by handing each designer event to a per-property
 * editor built by PropEditorFactory. The properties are those in group "13" (base) or "14"
 * (advanced) of the form's root layout element and, for DynamicFormModel, the root entity element.
 * Each editor receives its element's property map, read from the page cache entry "currentdata"
 * or, when that is absent, built by serializing the form and entity metadata. Model changes write
 * editor values back into that snapshot and clear the "synchronized" flag. On tab switch, close or
 * merge, required fields are checked and the property values are passed to the main designer.
 */
package kd.bos.newdevportal.form.designer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.designer.dao.FormTemplateFactory;
import kd.bos.designer.dao.IFormTemplate;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.lang.Lang;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.IFormController;
import kd.bos.newdevportal.designer.AbstractFormDesignerTabPlugin;
import kd.bos.newdevportal.designer.DesignerTabCloseEvent;
import kd.bos.newdevportal.designer.DesignerTabReLoadEvent;
import kd.bos.newdevportal.designer.DesignerTabRefreshEvent;
import kd.bos.newdevportal.designer.MergeDesignerTabDataEvent;
import kd.bos.newdevportal.designer.SwitchDesignerTabEvent;
import kd.bos.newdevportal.form.designer.propedit.IFormPropEditor;
import kd.bos.newdevportal.form.designer.propedit.PropEditorFactory;
import kd.bos.newdevportal.form.designer.propedit.event.BeforBindEditorDataEvent;
import kd.bos.newdevportal.form.designer.propedit.event.CreateEditorDateEvent;
import kd.bos.newdevportal.form.designer.propedit.event.GetEditorControlEvent;
import kd.bos.newdevportal.form.designer.propedit.event.GetEditorEntityTypeEvent;
import kd.bos.newdevportal.form.designer.propedit.event.LoadEditorMetaEvent;
import kd.bos.newdevportal.form.designer.propedit.event.RegisterEditorClickListenerEvent;

public class BaseInfoPagePlugin extends AbstractFormDesignerTabPlugin {

    /**
     * Keys of each map built by getTabPageData, one map per property sent to the designer as a
     * set-property action.
     */
    private static final String ITEM_ID = "itemId";
    private static final String META_TYPE = "metaType";
    private static final String PROPERTY_NAME = "propertyName";
    private static final String VALUE = "value";
    /**
     * Page-cache key whose JSON maps element id to that element's property map; beforeBindData
     * removes it and cacheCurrentPageData writes it.
     */
    private static final String CACHE_KEY_CURRENTDATA = "currentdata";
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    //dto cache，用于封装layout参数渲染
    private Map<String, Map<String, Object>> elementItemDatas=null;

    /**
     * Serializes the form's root layout with the form-model template and the root entity with the
     * entity-model template. Each result is keyed by the simple class name of its root object, the
     * same name getElementType passes to DomainModelType.getElementType, so getItemData can look
     * it up by element id.
     */
    private Map<String, Map<String,Object>> getOriFormItemData(FormShowParameter showParameter){
        Map<String, Map<String,Object>> data=new HashMap<>();
        IFormTemplate template= FormTemplateFactory.createTemplate(getFormModelType(showParameter));
        FormMetadata formMetadata=getFormMeta(showParameter,getMetaViewId(showParameter));
        EntityMetadata entityMetadata=getEntityMeta(showParameter);
        // The binder's language is set before serializing the layout root, so multilingual values
        // in that map are in the language being edited.
        template.getBinder().setLCId(getEditLang().toString());
        data.put(formMetadata.getRootAp().getClass().getSimpleName(),template.serializeToMap(formMetadata.getRootAp()));
        template=FormTemplateFactory.createTemplate(getEntityModelType(showParameter));
        data.put(entityMetadata.getRootEntity().getClass().getSimpleName(),template.serializeToMap(entityMetadata.getRootEntity()));
        return data;
    }
    private Map<String,Object> getItemData(FormShowParameter showParameter,String elementId){
        // The cache wins over the field: each call deserializes the JSON again and replaces
        // elementItemDatas, so a snapshot stored by cacheCurrentPageData in an earlier request is
        // seen here.
        if(getPageCache()!=null && StringUtils.isNotBlank(getPageCache().get(CACHE_KEY_CURRENTDATA))){
            elementItemDatas=SerializationUtils.fromJsonString(getPageCache().get(CACHE_KEY_CURRENTDATA),Map.class);
        }
        // With no cached JSON but a filled field, the in-memory map is used. The result is null
        // when elementId is not one of its keys.
        if(elementItemDatas!=null)
            return elementItemDatas.get(elementId);
        // 缓存中没有数据时，从原始的模型初始化
        elementItemDatas=getOriFormItemData(showParameter);
        // The map built from metadata is kept in the field, so later calls on this instance skip
        // the serialization until a cached snapshot appears.
        return elementItemDatas.get(elementId);

    }

    // prop 到 元素的映射
    private Map<String, ElementType> propElementDict = null;
    /**
     * Builds the property-name to element map once per plugin instance from getEditElementTypes.
     * The result is null for a property outside groups "13" and "14".
     */
    private ElementType getElementByPageProp(FormShowParameter fsp, Property prop) {
        if (propElementDict == null) {
            propElementDict = new HashMap<>();
            getCurrentPageProps(getEditElementTypes(fsp), propElementDict);
        }
        return propElementDict.get(prop.getPropertyName());
    }


    private List<Property> getCurrentPageProps() {
        return getCurrentPageProps(getElementType(), null);
    }

    /**
     * Keeps only group "13" and "14" properties, keyed by name in first-seen order. When two
     * elements declare the same name, the earlier element in the list wins, both for the returned
     * property and in the optional map. For example, if the layout root and entity root both
     * declare "Name", the layout root's copy is kept. The map argument may be null.
     */
    private List<Property> getCurrentPageProps(List<ElementType> elementTypes, Map<String, ElementType> propElementDict) {
        Map<String, Property> data = new LinkedHashMap<>(10);
        for (ElementType elementType : elementTypes) {
            for (Property prop : elementType.getProperties()) {
                if (StringUtils.equals("13", prop.getGroupId()) || StringUtils.equals("14", prop.getGroupId())) {
                    // 跳过已存在的 prop
                    if (!data.containsKey(prop.getPropertyName())) {
                        data.put(prop.getPropertyName(), prop);
                        // 如果需要，保存 prop 到 元素的映射
                        if (propElementDict != null) {
                            propElementDict.put(prop.getPropertyName(), elementType);
                        }
                    }

                }
            }
        }

        // Copy of the values, still in first-seen order.
        return new ArrayList<>(data.values());
    }

    /**
     * Lists the element types whose properties appear on the page: the layout root and then the
     * entity root for DynamicFormModel, only the layout root for any other model type. This order
     * decides which element wins a duplicated property name.
     */
    private List<ElementType> getElementType(FormShowParameter showParameter) {
        List<ElementType> data=new ArrayList<>(2);
        String modelType=getFormModelType(showParameter);
        DomainModelType domainModelType = DomainModelType.getDomainModelType(modelType);

        String[] elementIds;
        if (StringUtils.equals("DynamicFormModel",getFormModelType(showParameter))) {
            elementIds=new String[]{getFormMeta(showParameter,getMetaViewId(showParameter)).getRootAp().getClass().getSimpleName(),
                    getEntityMeta(showParameter).getRootEntity().getClass().getSimpleName()};
        } else {
            elementIds=new String[]{getFormMeta(showParameter,getMetaViewId(showParameter)).getRootAp().getClass().getSimpleName()};
        }

        for (String id:elementIds) {
            data.add(domainModelType.getElementType(id));
        }
        return data;
    }



    /**
     * Uses the view's own show parameter, for events that carry none.
     */
    private List<ElementType> getElementType() {
        return getElementType(getView().getFormShowParameter());
    }

    /**
     * Builds the tab's controls as two fieldsets, "basefieldset" for group "13" and
     * "advpropfieldset" for everything else, which here can only be group "14". Each property's
     * editor adds the control metadata it produces through a LoadEditorMetaEvent.
     */
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        FormShowParameter param = (FormShowParameter) e.getSource();
        // 需要设置parentPageId属性。
        if(param.getParentPageId()==null){
            // Falls back to the root page id so the parameter has a parent page before any editor
            // is created from it.
            param.setParentPageId(param.getRootPageId());
        }
        List<Property> baseProps = new ArrayList<>();
        List<Property> advProps = new ArrayList<>();
        List<Property> baseNavBarProps = getCurrentPageProps(getElementType((FormShowParameter) e.getSource()), null);
        for (Property prop : baseNavBarProps) {
            if (StringUtils.equals("13", prop.getGroupId())) {
                baseProps.add(prop);
            } else {
                advProps.add(prop);
            }
        }

        // 按照groupSubSeq属性升序排列
        List<Property> sortedBaseProps = baseProps.stream().sorted((first, second) -> {
            int aseq = first.getGroupSubSeq();
            int bseq = second.getGroupSubSeq();
            return aseq - bseq;
        }).collect(Collectors.toList());

        List<Property> sortedAdvProps = advProps.stream().sorted((first, second) -> {
            int aseq = first.getGroupSubSeq();
            int bseq = second.getGroupSubSeq();
            return aseq - bseq;
        }).collect(Collectors.toList());


        Map<String, Object> baseHead = new HashMap<>();
        Map<String, Object> advHead = new HashMap<>();
        List<Map<String, Object>> baseFlexItem = new ArrayList<>(10);
        List<Map<String, Object>> advFlexItem = new ArrayList<>(10);

        baseHead.put("id", "basefieldset");
        baseHead.put("items", baseFlexItem);
        advHead.put("id", "advpropfieldset");
        advHead.put("items", advFlexItem);
        // Both heads are added before their item lists are filled. Each head holds a reference to
        // its list, so items added later appear in the output.
        e.getItems().add(baseHead);
        e.getItems().add(advHead);

        // One event object is shared by all editors, and each editor's metadata is read right
        // after its own firing.
        LoadEditorMetaEvent metaEvent = new LoadEditorMetaEvent(this, e);
        FormShowParameter fsp = (FormShowParameter) e.getSource();
        for (Property prop : sortedBaseProps) {
            // getElementByPageProp is built from getEditElementTypes, which picks the same
            // elements as getElementType, so each property here has a source element.
            ElementType srcElement = getElementByPageProp(fsp, prop);
            IFormPropEditor editor = PropEditorFactory.getPropEditor(
                    getView()
                    , srcElement
                    , prop
                    , getItemData(fsp,srcElement.getId())
                    , getEntityMeta(fsp)
                    , getFormMeta(fsp,getMetaViewId(fsp)));
            editor.fireEditorEvent(metaEvent);
            baseFlexItem.add(metaEvent.getMeta());
        }

        for (Property prop : sortedAdvProps) {
            ElementType srcElement =getElementByPageProp((FormShowParameter) e.getSource(),prop);
            IFormPropEditor editor = PropEditorFactory.getPropEditor(
                        getView()
                        , srcElement
                        , prop
                        , getItemData((FormShowParameter) e.getSource(),srcElement.getId())
                        , getEntityMeta((FormShowParameter) e.getSource())
                        , getFormMeta(fsp,getMetaViewId(fsp)));
            editor.fireEditorEvent(metaEvent);
            advFlexItem.add(metaEvent.getMeta());
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        fillFromShowParameter();
    }

    /**
     * Clones the original main entity type and installs the clone as the new type before any
     * editor runs, so every editor's GetEditorEntityTypeEvent carries the args that already hold
     * the clone. A clone failure is rethrown as KDException with the code
     * "DynamicCreateCardEntry".
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("DynamicCreateCardEntry", exp.getMessage()));
        }
        e.setNewEntityType(newMainType);
        FormShowParameter fsp = getView().getFormShowParameter();

        for (Property prop : getCurrentPageProps()) {
            ElementType srcElement =getElementByPageProp(fsp,prop);
            IFormPropEditor editor = PropEditorFactory.getPropEditor(
                    getView()
                    , srcElement
                    , prop
                    , getItemData(fsp,srcElement.getId())
                    , getEntityMeta(fsp)
                    ,getFormMeta(fsp,getMetaViewId(fsp)));
            editor.fireEditorEvent( new GetEditorEntityTypeEvent(this, e));
        }
    }

    /**
     * Matches the requested control key, ignoring case, against each page property name. Only the
     * first match's editor is asked; the args get its control only when it returns one, and the
     * search stops either way. Keys matching no property leave the args untouched.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        FormShowParameter fsp = getView().getFormShowParameter();
        for (Property prop : getCurrentPageProps()) {
            if (StringUtils.equalsIgnoreCase(e.getKey(), prop.getPropertyName().toLowerCase())) {
                ElementType srcElement =getElementByPageProp(fsp,prop);
                IFormPropEditor editor = PropEditorFactory.getPropEditor(
                        getView()
                        , srcElement
                        , prop
                        , getItemData(fsp,srcElement.getId())
                        , getEntityMeta(fsp)
                        , getFormMeta());
                GetEditorControlEvent controlEvent = new GetEditorControlEvent(this, e);
                editor.fireEditorEvent(controlEvent);
                if (controlEvent.getControl() != null) {
                    e.setControl(controlEvent.getControl());
                }
                return;
            }
        }
    }

    /**
     * After the base registration, each page property's editor gets a
     * RegisterEditorClickListenerEvent.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FormShowParameter show=getView().getFormShowParameter();
        for (Property prop : getCurrentPageProps()) {
            ElementType srcElement = getElementByPageProp(getView().getFormShowParameter(), prop);
            IFormPropEditor editor = PropEditorFactory.getPropEditor(getView()
                    , srcElement
                    , prop
                    , getItemData(getView().getFormShowParameter(),srcElement.getId())
                    , getEntityMeta(show)
                    ,getFormMeta());
            editor.fireEditorEvent( new RegisterEditorClickListenerEvent(this));
        }
    }

    /**
     * Lets each editor fill the new model data, and records each property's lower-case control
     * key, such as "name" for "Name". The mapping is saved to the page cache so
     * getPropNameByCtlKey can read it in later requests.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter show=getView().getFormShowParameter();
        for (Property prop : getCurrentPageProps()) {
            ElementType srcElement =getElementByPageProp(show,prop);
            IFormPropEditor editor = PropEditorFactory.getPropEditor(getView(),srcElement,prop,getItemData(show,srcElement.getId()),getEntityMeta(show), getFormMeta());
            editor.fireEditorEvent( new CreateEditorDateEvent(this));
            ctlPropMapping.put(prop.getPropertyName().toLowerCase(), prop.getPropertyName());
        }

        getPageCache().put("ctlPropMapping", SerializationUtils.toJsonString(ctlPropMapping));

        // The title defaults to the form-layout text and switches to the list-layout text when the
        // meta view id is "listmeta". It is read in the edit language, with the LocaleString's
        // default text as fallback when that language has none.
        LocaleString localeTitle = ResManager.getLocaleString("PC表单布局", "BaseInfoPagePlugin_3", BOS_DEVPORTAL_NEW_PLUGIN);
        if ("listmeta".equals(getMetaViewId())) {
            localeTitle = ResManager.getLocaleString("PC列表布局", "BaseInfoPagePlugin_2", BOS_DEVPORTAL_NEW_PLUGIN);
        }
        String title = localeTitle.get(getEditLang().toString());
        if (StringUtils.isBlank(title)) {
            title = localeTitle.toString();
        }
        getModel().setValue("textfield", title);
        getView().getPageCache().put("synchronized", "true");// 将状态设置成已同步, 不需要再调用设置属性接口。
        // Freshly created data is marked synchronized, so no set-property action is sent for it,
        // and the page is flagged initialized.
        getPageCache().put("initialized","true");
        // Takes the first snapshot of the editors' values into the page cache.
        cacheCurrentPageData();
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Removing the snapshot first makes getItemData fall back to this instance's field or, if
        // that is null, to a fresh serialization of the metadata, so binding is not based on the
        // earlier cached edits.
        getPageCache().remove(CACHE_KEY_CURRENTDATA);

        FormRoot root = (FormRoot) getView().getRootControl();
        FormShowParameter show=getView().getFormShowParameter();

        BeforBindEditorDataEvent bindEvent = new BeforBindEditorDataEvent(this);
        bindEvent.setContainer(root);//传递屏蔽/裁剪的容器。

        for (Property prop : getCurrentPageProps()) {
            ElementType srcElement =getElementByPageProp(show,prop);
            IFormPropEditor editor = PropEditorFactory.getPropEditor(getView()
                    , srcElement
                    , prop
                    , getItemData(getView().getFormShowParameter(),srcElement.getId())
                    , getEntityMeta(show)
                    ,getFormMeta());
            editor.fireEditorEvent(bindEvent);
        }
    }

    /**
     * Handles only the "propertyedit" callback. The return data may be a list of maps, where the
     * first map's "propertyName" is used, or a single map. Null data, an empty list or a blank
     * name end the call. The first page property whose name matches, ignoring case, gets the
     * event.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("propertyedit".equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }

            String propName = null;
            if (returnData instanceof List) {
                List<Map<String,Object>> data = (List<Map<String,Object>>) returnData;
                if (data.isEmpty()) {
                    return;
                } else {
                    propName = data.get(0).get("propertyName").toString();
                }
            } else if (returnData instanceof Map) {
                propName = ((Map<String, String>) returnData).get("propertyName").toString();
            }
            if (StringUtils.isBlank(propName)) {
                return;
            }
            FormShowParameter fsp = getView().getFormShowParameter();
            for (Property prop : getCurrentPageProps()) {
                if (StringUtils.equalsIgnoreCase(propName, prop.getPropertyName())) {
                    ElementType srcElement =getElementByPageProp(fsp,prop);
                    IFormPropEditor editor = PropEditorFactory.getPropEditor(getView()
                            , srcElement
                            , prop
                            , getItemData(fsp,srcElement.getId())
                            , getEntityMeta(fsp)
                            , getFormMeta());
                    editor.fireEditorEvent(closedCallBackEvent);
                    return;
                }
            }
        }
    }

    @Override
    public void click(EventObject evt){
        // Custom params from the parent view are copied into the show parameter before it is used
        // to build editors.
        fillFromShowParameter();
        FormShowParameter fsp=getView().getFormShowParameter();
        // Events from non-control sources are ignored; otherwise only the first property whose
        // name equals the control key, ignoring case, gets the event.
        if (!(evt.getSource() instanceof Control)) {
            return;
        }

        for (Property prop : getCurrentPageProps()) {
            if (StringUtils.equalsIgnoreCase(prop.getPropertyName(), (((Control) evt.getSource()).getKey()))) {
                ElementType srcElement =getElementByPageProp(fsp,prop);
                IFormPropEditor editor = PropEditorFactory.getPropEditor(getView()
                        , srcElement
                        , prop
                        , getItemData(fsp,srcElement.getId())
                        , getEntityMeta(fsp)
                        , getFormMeta());
                editor.fireEditorEvent(evt);
                return;
            }
        }
    }
    /**
     * Lower-case control key to property name, filled in afterCreateNewData and persisted as JSON
     * under "ctlPropMapping".
     */
    private Map<String,String> ctlPropMapping = new HashMap<>(16);

    /**
     * A new plugin instance starts with an empty map, so the first lookup reloads it from the page
     * cache. Unknown keys return null.
     */
    private String getPropNameByCtlKey(String ctlKey) {
        if (ctlPropMapping.isEmpty()) {
            String str = getPageCache().get("ctlPropMapping");
            ctlPropMapping.putAll(SerializationUtils.fromJsonString(str, Map.class));
        }
        return ctlPropMapping.get(ctlKey);
    }
    @Override
    public void afterBindData(EventObject e) {
        // 数据绑定后，关闭key文本框，设置为只读
        getView().setEnable(false, "key");
    }
    /**
     * Updates the per-element property snapshot (the element's data, its Id kept) with the editors'
     * current values and stores it in the page cache as JSON. getItemData reads this snapshot back
     * on later requests, so it must run after every model change.
     */
    private void cacheCurrentPageData() {
        // Walks every property of each element, not only groups "13" and "14", so every non-blank
        // value an editor reports reaches the snapshot. With no view, one is created from the show
        // parameter for the editors.
        FormShowParameter showParameter= getView().getFormShowParameter();
        List<ElementType> elementTypes = getElementType(showParameter);
        // 先从缓存的数据初始化
        Map<String, Map<String,Object>> currentData = elementItemDatas==null?getOriFormItemData(showParameter):elementItemDatas;
        for (final ElementType elementType : elementTypes) {
            for (Property prop : elementType.getProperties()) {
                IFormPropEditor editor = PropEditorFactory.getPropEditor(getView()==null?showParameter.createView():getView()
                        , elementType
                        , prop
                        , currentData.get(elementType.getId())
                        , getEntityMeta(showParameter)
                        , getFormMeta(showParameter,getMetaViewId(showParameter)));
                Object value=editor.getValue();
                // Only non-blank values are stored over the element's former ones.
                if(StringUtils.isNotBlank(value)){
                    // Needs a map for each element id; getOriFormItemData supplies one for each
                    // root it serializes.
                    currentData.get(elementType.getId()).put(prop.getPropertyName(), value);
                }
            }
        }
        // The whole map, every element included, replaces the cached JSON.
        getPageCache().put(CACHE_KEY_CURRENTDATA, SerializationUtils.toJsonString(currentData));
    }

    // 表示是否切换语言失败
    private boolean switchFailure = false;

    /**
     * Each change marks the tab unsynchronized and refreshes the snapshot before any language
     * handling.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 表示要和页面已有数据同步
        setSynchronized(false);
        cacheCurrentPageData();

        if ("Language".equalsIgnoreCase(e.getProperty().getName()) && !switchFailure) {
            // If switching to the chosen language fails, the old value is restored between
            // beginInit and endInit, so the restore does not fire another property change, and the
            // field is redrawn. Once switchFailure is set, no further language switch is tried on
            // this plugin instance.
            boolean result = switchLang(Lang.valueOf(getModel().getValue("Language").toString()));
            if (!result) {
                switchFailure = true;
                getModel().beginInit();
                getModel().setValue(e.getProperty().getName(), e.getChangeSet()[0].getOldValue());
                getModel().endInit();
                getView().updateView(e.getProperty().getName());
            }
        }
    }


    /**
     * Passes at once when synchronized. Otherwise "name" is always required and "key" too unless
     * the view is "listmeta". Each page property whose model field is mandatory, or whose name is
     * already required, is added with its FieldProp. Required keys the entity type lacks are
     * skipped. The first blank value fails the check; a message naming the field is appended only
     * when its FieldProp was collected. Set iteration order decides which blank field is reported.
     */
    private boolean check(StringBuilder errBuild ) {
        if (isSynchronized()) {
            return true;
        }

        MainEntityType type = getModel().getDataEntityType();
        Map<String, FieldProp> props = new HashMap<>(10);
        Set<String> mustInputKeys = new HashSet<>();
        if ("listmeta".equals(getMetaViewId(getView().getFormShowParameter()))) {
            mustInputKeys.add("name");
        } else {
            mustInputKeys.add("name");
            mustInputKeys.add("key");
        }
        for (Property p : getCurrentPageProps()) {
            // Model field keys are looked up in lower case, while page properties use their
            // declared case.
            IDataEntityProperty prop = type.findProperty(p.getPropertyName().toLowerCase());
            if (prop instanceof FieldProp
                    && (((FieldProp) prop).isMustInput()
                    || mustInputKeys.contains(prop.getName()))) {

                mustInputKeys.add(prop.getName());
                props.put(prop.getName(), (FieldProp) prop);
            }

        }
        for (String key : mustInputKeys) {
            if (type.findProperty(key) == null) {
                continue;
            }

            Object propValue = getModel().getValue(key);
            if (StringUtils.isBlank(propValue)) {
                FieldProp property = props.get(key);
                if (property != null) {
                    String name= property.getDisplayName() == null ? "" : property.getDisplayName().getLocaleValue();
                    errBuild.append("“").append(name).append("”").append(ResManager.loadKDString("不能为空。", "BaseInfoPagePlugin_1", BOS_DEVPORTAL_NEW_PLUGIN));
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Builds one map per page property present in the model: the element snapshot's "Id" as item
     * id, "entitymeta" when the element's class is an EntityItem and "formmeta" otherwise, the
     * property name, its value, and the meta view id.
     */
    private List<Map<String,Object>> getTabPageData(){
        List<Map<String, Object>> paras = new ArrayList<>(10);
        FormShowParameter fsp=getView().getFormShowParameter();
        List<ElementType> types = getEditElementTypes(getView().getFormShowParameter());
        Map<String, ElementType> entityElements=new HashMap<>(2);
        for (ElementType type : types) {
            String className = type.getClassName();
            // An instance is created only to test its class against EntityItem.
            Object elementInstance = TypesContainer.createInstance(className);
            if (EntityItem.class.isAssignableFrom(elementInstance.getClass())) {
                entityElements.put(type.getId(),type);
            }
        }
        for (Property prop : getCurrentPageProps()) {
            if (getModel().getDataEntityType().findProperty(prop.getPropertyName()) == null) {
                continue;
            }
            Map<String, Object> data = new HashMap<>(5);
            data.put(ITEM_ID, getItemData(fsp,getElementByPageProp(fsp,prop).getId()).get("Id"));
            data.put(META_TYPE, entityElements.get(getElementByPageProp(getView().getFormShowParameter(),prop).getId())==null?"formmeta":"entitymeta");

            data.put(PROPERTY_NAME, prop.getPropertyName());
            if ("Language".equals(prop.getPropertyName())) {
                // "Language" reports the edit language rather than the model value.
                data.put(VALUE, getEditLang());
            } else {
                data.put(VALUE, getModel().getValue(prop.getPropertyName()));
            }
            data.put("designerMetaTypeId", getMetaViewId());
            paras.add(data);
        }
        return paras;
    }
    // 页面离开时（页签切换、Tab页关闭）, 获取在当前页面发生变化的属性
    private List<Map<String, Object>> getUnsynchronizedData() {
        // Returns an empty list when synchronized, so nothing is sent to the designer.
        if (isSynchronized()) {
            return Collections.emptyList();
        }
        return getTabPageData();
    }


    /**
     * Picks the same elements as getElementType: layout root and entity root for DynamicFormModel,
     * only the layout root otherwise.
     */
    private List<ElementType> getEditElementTypes(FormShowParameter showParameter) {
        String modelType = getFormModelType(showParameter);
        DomainModelType domainModelType = DomainModelType.getDomainModelType(modelType);
        List<ElementType> types = new ArrayList<>(2);
        String[] elementIds;
        if (StringUtils.equals("DynamicFormModel", getFormModelType(showParameter))) {
            elementIds=new String[]{getFormMeta(showParameter,getMetaViewId(showParameter)).getRootAp().getClass().getSimpleName(),
                    getEntityMeta(showParameter).getRootEntity().getClass().getSimpleName()};
        } else {
            elementIds=new String[]{getFormMeta(showParameter,getMetaViewId(showParameter)).getRootAp().getClass().getSimpleName()};
        }

        for (String id:elementIds) {
            types.add(domainModelType.getElementType(id));
        }
        return types;
    }


    @Override
    protected void fireRefreshTabEvent(DesignerTabRefreshEvent e) {
        // Without a form controller nothing happens. Otherwise "initialized" is cleared before the
        // data is reloaded, and the tab's pending form actions are sent through the main designer
        // view.
        IFormController formController = (IFormController) getView().getService(IFormController.class);
        if (formController == null) {
            return;
        }
        getPageCache().put("initialized","false");
        formController.loadData();
        e.getMainDesignView().sendFormAction(getView());
    }

    @Override
    protected void fireTabCloseEvent(DesignerTabCloseEvent e) {
        // Close events for another meta menu are ignored.
        if (!isCurrentMenuType(e.getMetaMenuId())) {
            return;
        }

        StringBuilder errBuils = new StringBuilder();
        if (!check(errBuils)) {
            // A failed check cancels the close with the collected message.
            e.setCancel(true, errBuils.toString());
            return;
        }

        if (isSynchronized()) {
            return;
        }

        // Pending values are attached as set-property actions and the flag is set first, so a
        // later switch or close does not send them again.
        e.addSetPropActionData(getUnsynchronizedData());
        setSynchronized(true);
        IFormView tabView = getView();
        e.getMainDesignView().sendFormAction(tabView);
    }

    @Override
    protected void fireMergeTabDataEvent(MergeDesignerTabDataEvent e) {
        if (!isCurrentMenuType(e.getMetaMenuId())) {
            return;
        }

        // Merging is skipped until the model has loaded data.
        if (!getView().getModel().isDataLoaded()) {
            return;
        }
        StringBuilder errBuils = new StringBuilder();
        if (!check(errBuils)) {
            e.setCancel(true, errBuils.toString());
            return;
        }

        // Unlike switch and close, merging always sends the full tab data, whatever the
        // synchronized flag says, then copies name and key into the form metadata.
        mergeFormMeta(e.getProDesignerContent(), getTabPageData());
        afterMergeFormMeta(e.getProDesignerContent());
    }

    @Override
    protected void fireTabReloadEvent(DesignerTabReLoadEvent e) {
    }

    @Override
    protected void fireSwitchTabEvent(SwitchDesignerTabEvent e) {
        // Same steps as closing the tab, but the set-property actions only ride on the event; no
        // form action is sent here.
        if (!isCurrentMenuType(e.getMetaMenuId())) {
            return;
        }

        StringBuilder errBuils = new StringBuilder();
        if (!check(errBuils)) {
            e.setCancel(true, errBuils.toString());
            return;
        }

        if (isSynchronized()) {
            return;
        }

        e.addSetPropActionData(getUnsynchronizedData());
        setSynchronized(true);
    }

    /**
     * Also true when there is no view or the model has no data yet, so nothing is checked or sent
     * before loading.
     */
    private boolean isSynchronized() {
        return getView() == null
                || Boolean.parseBoolean(getView().getPageCache().get("synchronized"))
                || !getView().getModel().isDataLoaded();
    }

    private void setSynchronized(boolean sign) {
        getView().getPageCache().put("synchronized", String.valueOf(sign));
        // Saved right away so the flag persists beyond this request.
        getView().getPageCache().saveChanges();
    }
    /**
     * Takes the content stored under this tab's meta view id. When present, its "formmeta" map
     * gets "Name" and "Key" from the model, each only when the model declares that property.
     */
    private void afterMergeFormMeta(Map<String, Object> allMetaMenuData) {
        String metaMenuId = getMetaViewId();
        Map<String,Object> content= (Map<String, Object>) allMetaMenuData.get(metaMenuId);

        if( content == null) {
            return;
        }
        Map<String,Object> formMetaMap = (Map<String, Object>) content.get("formmeta");
        MainEntityType type = getModel().getDataEntityType();
        if (type.findProperty("name") != null) {
            formMetaMap.put("Name", getModel().getValue("name"));
        }
        if (type.findProperty("key") != null) {
            formMetaMap.put("Key", getModel().getValue("Key"));
        }
    }

    @Override
    protected String getTabId() {
        return "baseinfo";
    }


    /**
     * Does nothing without a parent view. Otherwise it merges the JSON params the parent cached
     * under "<formId>_subFormShowParameter" into this view's custom params. It also records this
     * page id under "baseinfo_<metaMenuId>" in the parent's designer-bar page map; for metaMenuId
     * "formmeta" the key is "baseinfo_formmeta".
     */
    private void fillFromShowParameter() {
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            String formId = getView().getFormShowParameter().getFormId();
            String subFormShowParameterStr = parentView.getPageCache().get(String.format("%s_%s", formId, "subFormShowParameter"));
            if (StringUtils.isNotBlank(subFormShowParameterStr)) {
                Map<String, Object> subFormShowParameter = SerializationUtils.fromJsonString(subFormShowParameterStr, Map.class);
                getView().getFormShowParameter().getCustomParams().putAll(subFormShowParameter);
            }

            // 将页签的pageId 传给父视图缓存
            String json = parentView.getPageCache().get("proformdesigner.designerbar.page");
            Map<String,String> designerBarPage = null;
            if (StringUtils.isNotBlank(json)) {
                designerBarPage = SerializationUtils.fromJsonString(json, Map.class);
            } else {
                designerBarPage = new HashMap<>(1);
            }
            String metaMenuId = (String)getView().getFormShowParameter().getCustomParam("metaMenuId");
            String pageKey = String.format("baseinfo_%s", metaMenuId);
            designerBarPage.put(pageKey, getView().getPageId());
            parentView.getPageCache().put("proformdesigner.designerbar.page", SerializationUtils.toJsonString(designerBarPage));
        }
    }

    /**
     * Resolves a blank id from this page's cache and then to "formmeta". Only "listmeta" maps to
     * "devpn_baseinfo_list"; any other id gives "devpn_baseinfo".
     */
    private String getBaseInfoFormId(String metaMenutId) {
        if (StringUtils.isBlank(metaMenutId)) {
            metaMenutId = getPageCache().get("metaMenuId");
        }

        String formId = "devpn_baseinfo";
        if (StringUtils.isBlank(metaMenutId)) {
            metaMenutId = "formmeta";
        }

        if ("listmeta".equals(metaMenutId)) {
            formId = "devpn_baseinfo_list";
        }
        return formId;
    }

    /**
     * An event belongs to this tab only when its meta menu's form id equals this view's form id; a
     * "listmeta" event reaching a "devpn_baseinfo" tab returns false.
     */
    private boolean isCurrentMenuType(String metaMenueId) {
        // metaMenueId为空时，从父视图缓存中获取
        if (StringUtils.isBlank(metaMenueId) && getView().getParentView() != null) {
            metaMenueId = getView().getParentView().getPageCache().get("metaMenuId");
        }
        String formId = getBaseInfoFormId(metaMenueId);
        String currentFormId = getView().getFormShowParameter().getFormId();

        if (!currentFormId.equals(formId)) {
            return false;
        }
        return true;
    }

    /**
     * Takes the form id from the parent's cached "id", or else the "entityId" custom param, and
     * returns false when both are blank. It is true only when the stored design row's entity id
     * equals the form id and its model type is BillFormModel or BaseFormModel.
     */
    private boolean isDefaultLayout() {
        String formId = "";
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            formId = parentView.getPageCache().get("id");
        }

        if (StringUtils.isBlank(formId)) {
            formId = (String) getView().getFormShowParameter().getCustomParam("entityId");
        }

        if (StringUtils.isBlank(formId)) {
            return false;
        }

        SqlBuilder sqlBuilder = new SqlBuilder();
        // SQL type 12 is VARCHAR in java.sql.Types.
        sqlBuilder.append("select fid,fentityid,fmodeltype from t_meta_formdesign where fid = ?", new Object[]{new SqlParameter(":fid", 12, formId)});
        // Only the first row is read; with no row the map stays empty and the method returns
        // false.
        Map<String, String> form = DB.query(DBRoute.meta, sqlBuilder, rs -> {
            Map<String,String> map = new HashMap<>(2);
            if (rs.next()) {
                String entityIdValue = rs.getString("fentityid");
                String modelTypeValue = rs.getString("fmodeltype");

                map.put("entityId", entityIdValue);
                map.put("modelType", modelTypeValue);
            }
            return map;
        });
        if (form == null || form.isEmpty()) {
            return false;
        }

        String entityId = form.get("entityId");
        String modelType = form.get("modelType");
        if (entityId.equals(formId) && (modelType.equals("BillFormModel") || modelType.equals("BaseFormModel"))) {
            return true;
        }
        return false;
    }
}
