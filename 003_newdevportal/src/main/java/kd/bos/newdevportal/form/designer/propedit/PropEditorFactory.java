/*
 * Builds the editor object that the form designer uses for one property of a metadata element.
 * getPropEditor picks a nested AbstractPropEditor subclass from the property's read-only flag and
 * the "type" entry of its editor map, then hands it the property, the item data, both metadata
 * objects and Id-keyed maps of their serialized items. Each subclass supplies its own metadata
 * field and FieldAp layout element, plus the runtime entity property and edit control that match
 * its value type. BtnPropEditor opens a modal form on click and writes the returned value back
 * into the view model. The combo editors build their drop-down items from the editor map, the form
 * metadata or the focused item's data.
 */
package kd.bos.newdevportal.form.designer.propedit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.newdevportal.form.designer.propedit.event.RegisterEditorClickListenerEvent;

/**
 * 获取属性编辑控件
 *
 */
public class PropEditorFactory {

    /**
     * 获取属性编辑控件对应的编辑控件
     * @param formView 视图
     * @param elementType 模型类型
     * @param prop 聚合根属性
     * @param item 元数据项
     * @param entityMetadata 实体元数据
     * @param formMetadata 表单元数据
     * @return IFormPropEditor
     */
	public static IFormPropEditor getPropEditor(IFormView formView,ElementType elementType,Property prop, Map<String,Object> item, EntityMetadata entityMetadata, FormMetadata formMetadata) {
		// The concrete subclass is chosen first, and all later setters act on that one instance,
		// so the caller gets back the fully populated editor.
		AbstractPropEditor editor = getPropEditor(prop);
		editor.setProperty(prop);
		editor.setItemData(item);
		editor.setEntityMeta(entityMetadata);
		// Each binder is set up before serializeToMap, so the locale and inherit flag apply to the
		// map it produces; the "Items" list of that map is then indexed by each item's "Id"
		// string.
		MetadataSerializer entitySer = new MetadataSerializer(entityMetadata.getModelType());
		DomainModelBinder entityBinder = (DomainModelBinder)entitySer.getBinder();
		entityBinder.setLCId("zh_CN");
		entityBinder.setWriteInheritFlag(true);
		Map<String,Object> entityData = entitySer.serializeToMap(entityMetadata);
		List<Map<String,Object>> entityItems = (List<Map<String,Object>>)entityData.get("Items");
		// LinkedHashMap keeps the serialized order, so values() later yields items in the same
		// order as "Items"; if two items share an Id, the later one wins. A missing "Items" list
		// or a null Id throws NullPointerException here.
		Map<String,Map<String,Object>> entityItemMap = new LinkedHashMap<>(entityItems.size());
		for(Map<String,Object> it: entityItems){
			entityItemMap.put(it.get("Id").toString(),it);
		}
		// The form metadata is turned into an Id-keyed map in the same way as the entity metadata
		// above.
		MetadataSerializer formSer = new MetadataSerializer(formMetadata.getModelType());
		DomainModelBinder binder = (DomainModelBinder)formSer.getBinder();
		binder.setLCId("zh_CN");
		binder.setWriteInheritFlag(true);
		Map<String,Object> formData = formSer.serializeToMap(formMetadata);
		List<Map<String,Object>> formItems = (List<Map<String,Object>>)formData.get("Items");
		Map<String,Map<String,Object>> formItemMap = new LinkedHashMap<>(formItems.size());
		for(Map<String,Object> it: formItems){
			formItemMap.put(it.get("Id").toString(),it);
		}
		// buildValue, EComboPropEditor and RefComboPropEditor read these two maps back through
		// getFormItemDatas and getEntityItemDatas.
		editor.setFormItemDatas(formItemMap);
		editor.setEntityItemDatas(entityItemMap);
		editor.setElementType(elementType);
		editor.setFormView(formView);
		editor.setFormMeta(formMetadata);
		return editor;
	}
	
	/**
	 * The read-only flag takes priority over any editor configuration, and a property with no
	 * editor map is treated as "text". Otherwise the editor map's "type" is used, and a blank or
	 * missing type becomes an empty string.
	 */
	private static AbstractPropEditor getPropEditor(Property prop) {
		String type = "";
		if(prop.isReadOnly()) {
			type="readonly";
		}else if(prop.getEditor() == null) {
			type = "text";
		}else{
            type = StringUtils.isBlank(prop.getEditor().get("type")) ? "" : prop.getEditor().get("type").toString();
        }
		// DefaultPropEditor is assigned up front, so an empty or unknown type such as "slider"
		// falls through the default branch and keeps it; that class adds nothing to the base
		// class.
		AbstractPropEditor editor = new DefaultPropEditor();
		// The type is lowercased with the ENGLISH locale, so "ComboBox"-style casing like "ECombo"
		// still matches "ecombo" whatever the server's default locale is.
		switch(type.toLowerCase(Locale.ENGLISH)) {
			// "refeditbtn" has no body of its own and falls through, so it gets the same
			// TextPropEditor as "text".
			case "refeditbtn":
			case "text" : editor = new TextPropEditor();break;
			case "btnedit" : editor = new BtnPropEditor();break;
			case "combo" : editor = new ComboPropEditor();break;
			case "ecombo" : editor = new EComboPropEditor();break;
			case "checkbox" : editor = new CheckBoxPropEditor();break;
			case "daterange" : editor = new DateRangePorpEditor();break;
			case "decimal" : editor = new DecimalPropEditor();break;
			case "integer" : editor = new IntegerPropEditor();break;
		    case "readonly" : editor = new ReadOnlyPropEditor();break;
		    case "refcombo": editor = new RefComboPropEditor();break;
			default : break;
		}		
		return editor;
	}
	
	/**
	  * 默认属性编辑控件
	 */
	static class DefaultPropEditor extends AbstractPropEditor{
	}
	
	/**
	 * 文本属性编辑控件
	 */
	static class TextPropEditor extends AbstractPropEditor{

		@Override
		protected ControlAp createAp() {
			return new FieldAp();
		}

		@Override
		protected Field<?> creatField() {
			return new TextField();
		}

		/**
		 * The runtime property is registered under getKey, is marked dbIgnore, has an empty alias,
		 * and shows the designer property's name as its caption.
		 */
		@Override
		protected void registerEntityProp(EntityType parent) {
			TextProp textProp = new TextProp();
	        textProp.setName(this.getKey());
	        textProp.setDisplayName(this.getProperty().getName());
	        textProp.setDbIgnore(true);
	        textProp.setAlias("");
	        // The editor map is checked for null because getPropEditor also picks this class when
	        // the property has no editor map at all.
	        if(this.getProperty().getEditor() != null && this.getProperty().getEditor().get("default") != null) {
	        	textProp.setDefValue(this.getProperty().getEditor().get("default").toString());
	        }
	        parent.registerSimpleProperty(textProp);
			
		}

		@Override
		protected Object getDefaultValue() {
	    	// Returns the editor's "default" as a string, for example "abc"; without an editor map
	    	// or a default, the base class value is used.
	    	if(this.getProperty().getEditor() != null && this.getProperty().getEditor().get("default") != null) {
	    		return this.getProperty().getEditor().get("default").toString();
	    	}
	    	return super.getDefaultValue();
		}

		/**
		 * registerControl adds a TextEdit to the parent container, and createControl returns one
		 * without attaching it. Both are bound to the same key and to the view's model.
		 */
		@Override
		protected void registerControl(Container parent) {
			TextEdit edit = new TextEdit();
			edit.setKey(this.getKey());
			edit.setFieldKey(this.getKey());
			edit.setView(this.getView());
			edit.setModel(this.getView().getModel());
			parent.getItems().add(edit);
			
		}

		@Override
		protected <T extends Control> T createControl() {
			TextEdit edit = new TextEdit();
			edit.setKey(this.getKey());
			edit.setFieldKey(this.getKey());
			edit.setView(this.getView());
			edit.setModel(this.getView().getModel());
			return (T) edit;
		}
		
	}

	/**
	 * btnedit属性编辑控件
	 */
	static class BtnPropEditor extends AbstractPropEditor{
		/**
		 * Property names whose field layout gets setVisible("") in fillControlProp.
		 */
		private static String[] hideProps = new String[] {"PermissionItems","Rules","PermissionControl","Operations"};
		/**
		 * A second name list that leads to the same setVisible("") call in fillControlProp.
		 */
		private static String[] nofixedProp = new String[] {"CompareTypeConfig","OrgRelation"};
			@Override
		protected ControlAp createAp() {
			FieldAp ap = new FieldAp();

			return ap;
		}

		@Override
		protected Field<?> creatField() {
			final TextField textField = new TextField();
			textField.setEditStyle(1);
			return textField;
		}

		/**
		 * The base fill runs first; the first name that matches in either list sets visibility to
		 * empty and returns at once.
		 */
		@Override
		protected void fillControlProp(ControlAp fieldAp) {
			super.fillControlProp(fieldAp);
			for(String propName: hideProps) {
				if(propName.equals(this.getProperty().getPropertyName())) {
					fieldAp.setVisible("");
					return;
				}
			}

			for(String propName: nofixedProp) {
				if(propName.equals(this.getProperty().getPropertyName())) {
					fieldAp.setVisible("");
					return;
				}
			}
		}

		@Override
		protected void registerEntityProp(EntityType parent) {
			TextProp textProp = new BtneditTextProp();
	        textProp.setName(this.getKey());
	        textProp.setDisplayName(this.getProperty().getName());
	        textProp.setDbIgnore(true);
	        textProp.setAlias("");
	        textProp.setMustInput(isMustInput());
	        parent.registerSimpleProperty(textProp);
		}
		
		/**
		 * String.valueOf turns a missing "required" into "null", which parses as false, so only a
		 * value of "true" (in any case) makes the field required. The editor map is present
		 * because this class is chosen only from the editor's "btnedit" type.
		 */
		private boolean isMustInput() {
			return Boolean.parseBoolean(String.valueOf(this.getProperty().getEditor().get("required")));
		}

		@Override
		protected void registerControl(Container parent) {
			Control edit = createControl();
			parent.getItems().add(edit);
			
		}

		@Override
		protected <T extends Control> T createControl() {
			TextEdit edit = new TextEdit();
			edit.setKey(this.getKey());
			edit.setFieldKey(this.getKey());
			edit.setView(this.getView());
			edit.setModel(this.getView().getModel());
			return (T) edit;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void fireEditorEvent(EventObject eventObject) {
			// The base handling runs first. Nothing more happens when there is no view or the view
			// has no plugins.
			super.fireEditorEvent(eventObject);
			if(this.getView() == null) {return;}
			FormViewPluginProxy proxy = (FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
			if(proxy.getPlugIns().isEmpty()) {return;}
			// The same designer plugin instance becomes the click listener and the close-callback
			// target.
			IFormPlugin plugin = (IFormPlugin) proxy.getPlugin("kd.bos.newdevportal.form.designer.BaseInfoPagePlugin");
			if(eventObject instanceof RegisterEditorClickListenerEvent) {
				// The control is looked up by property name rather than by getKey.
				TextEdit edit  = (TextEdit) this.getView().getControl(this.getProperty().getPropertyName());
				edit.addClickListener(plugin);				
			}else if(eventObject instanceof ClickEvent) {
    			Map<String,Object> editParams = this.getProperty().getEditor();
                // String.valueOf makes both the string "false" and Boolean.FALSE block the popup;
                // a missing "editable" gives "null" and lets it open.
                if(StringUtils.equals("false",String.valueOf(editParams.get("editable")))){
                    return;
                }
				// The popup form id is read from the editor's "form" map, e.g.
				// {"form":{"formId":"x"}} opens form x modally.
				String formId = ((Map<String, Object>)editParams.get("form")).get("formId").toString();
				FormShowParameter show = new FormShowParameter();
				show.setFormId(formId);
				show.getOpenStyle().setShowType(ShowType.Modal);
				// The popup receives the focused item's Id, the designer page id, the model type
				// from the designer's own "formModelType" parameter, the metadata side, the
				// property name and its current value in focusPropData.
				show.setCustomParam("itemId", focusPropData.get("Id"));
				show.setCustomParam("designerPageId", this.getView().getPageId());
				show.setCustomParam("modelType", this.getView().getFormShowParameter().getCustomParam("formModelType"));
				show.setCustomParam("metaType",isEntityElement() ? "entitymeta" : "formmeta");
				show.setCustomParam("propertyName", this.getProperty().getPropertyName());
				show.setCustomParam("value", focusPropData.get(this.getProperty().getPropertyName()));
				// When buildValue returns null (no usable "extenddata"), every serialized form
				// item is sent as context instead.
				if(buildValue() == null) {
					show.setCustomParam("context", this.getFormItemDatas().values());
				}else{
					show.setCustomParam("context", buildValue());
				}
				show.setParentFormId(this.getView().getFormShowParameter().getFormId());
				@SuppressWarnings("rawtypes")
				String bizappid = (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
				show.setCustomParam("bizappid",bizappid);
				// 关闭弹出页面时回调
    			CloseCallBack closeCallBack = new CloseCallBack(plugin, "propertyedit");
    			show.setCloseCallBack(closeCallBack);

    			this.getView().showForm(show);
			}else if(eventObject instanceof kd.bos.form.events.ClosedCallBackEvent) {
				ClosedCallBackEvent cbevent = (ClosedCallBackEvent) eventObject;
				// 保存设计器属性编辑结果
				Object cbData = cbevent.getReturnData();
				if(cbData instanceof List){
					List<Map<String,Object>> data = (List<Map<String,Object>>)cbData;
					if(data.isEmpty()) {return;}
					Object value = data.get(0).get("value");
					if(isSimpleProperty()) {
						this.getView().getModel().setValue(this.getProperty().getPropertyName(),value);
					}else {
						// A complex, non-simple property is stored as JSON text in the model,
						// matching the text property registered for it.
						this.getView().getModel().setValue(this.getProperty().getPropertyName(),SerializationUtils.toJsonString(value));
					}
				}else if(cbData instanceof Map){
					Map<String,Object> data = (Map<String,Object>)cbData;
					Object value = data.get("value");
					if(isSimpleProperty()) {
						this.getView().getModel().setValue(this.getProperty().getPropertyName(),value);
					}else {
						this.getView().getModel().setValue(this.getProperty().getPropertyName(),SerializationUtils.toJsonString(value));
					}
				}

			}

		}

		@Override
		protected void bindData() {
			IDataModel model = this.getView().getModel();
			// Nothing is bound when the model has no property under this editor's key.
			if(model.getDataEntityType().getProperty(this.getKey())==null){return;}
			if(this.isSimpleProperty()) {
				super.bindData();
			}else {
				// A simple property binds through the base class; a complex value in focusPropData
				// is written as JSON text, and a null value leaves the field untouched.
				if(focusPropData.get(this.getProperty().getPropertyName()) != null) {
					model.setValue(this.getKey(),SerializationUtils.toJsonString(focusPropData.get(this.getKey())));
				}				
			}
		}
		
		private boolean isSimpleProperty() {
			// The property is looked up by name in elementType's data entity type; an unknown name
			// gives null, which is not an ISimpleProperty, so it counts as complex.
			IDataEntityProperty dt = elementType.getDataEntityType().getProperties().get(this.getProperty().getPropertyName());
			return (dt instanceof ISimpleProperty);
		}
		
		/**
		 * "extenddata" as a list keeps one context entry per group. For example,
		 * [{type:item},{type:formmeta}] gives [[focusPropData], all form item maps]. As a map, the
		 * entries are flattened: {type:formmeta} gives a flat list of form item maps.
		 */
		@SuppressWarnings("unchecked")
		private Object buildValue() {
			Object extenddata = this.getProperty().getEditor().get("extenddata");
			// Only Map elements of the list are read; other elements and unknown types add
			// nothing.
			if( extenddata instanceof List) {
				List<Object> list =(List<Object>)extenddata;
				List<Object> context =new ArrayList<>();
				for(Object extitem: list) {
					if(extitem instanceof Map) {
						String type = (String) ((Map<String,String>)extitem).get("type");
						switch(type){
							case "item":	// 本身
								List<Object> it = new ArrayList<>();
								it.add(focusPropData);
								context.add(it);
								break;
							case "formmeta":	// 表单元数据
							case "formrootitem":
								context.add(this.getFormItemDatas().values());
								break;
							case "entitymeta":	// 实体元数据
							case "entityrootitem":
								context.add(this.getEntityItemDatas().values());
								break;
							case "entityparentitem":	// 实体字段父元数据
								// With no ParentId, an empty list takes the group's place, so the
								// context still has an entry for this group.
								if(StringUtils.isBlank(focusPropData.get("ParentId"))) {
									context.add(new ArrayList<>());
									break;
								}
								// The parent is looked up in the entity metadata and treated as an
								// Entity. Each child's serialized map is added directly, not as a
								// nested group, and a child id missing from the map adds null.
								Entity<?, ?> pitem = (Entity<?, ?>)this.getEntityMeta().getItemById((String) focusPropData.get("ParentId").toString());
								for(EntityItem<?> cit: pitem.getItems()) {
									context.add(this.getEntityItemDatas().get(cit.getId()));
								}
								break;
							case "formparentitem":	// 表单字段父元数据
								if(StringUtils.isBlank(focusPropData.get("ParentId"))) {
									context.add(new ArrayList<>());
									break;
								}
								// The form-side counterpart of the case above: the parent is found
								// by ParentId in the form metadata and treated as a ContainerAp,
								// and its children's serialized maps are added one by one.
								ContainerAp<?> pitem1 = (ContainerAp<?>)this.getFormMeta().getItem((String) focusPropData.get("ParentId").toString());
								for(ControlAp<?> citem: pitem1.getItems()) {
									context.add(this.getFormItemDatas().get(citem.getId()));
								}
								break;
						}
					}
				}
				return context;
			}else if(extenddata instanceof Map) {
				Map<String,Object> map =(Map<String,Object>)extenddata;
				String type = (String) map.get("type");
				List<Object> context =new ArrayList<>();
				if(StringUtils.isNotBlank(type)) {
					switch(type){
						case "item":	// 本身
							context.add(focusPropData);
							break;
						case "formmeta":	// 表单元数据
						case "formrootitem":
							context.addAll(this.getFormItemDatas().values());
							break;
						case "entitymeta":	// 实体元数据
						case "entityrootitem":
							context.addAll(this.getEntityItemDatas().values());
							break;
						case "entityparentitem":	// 实体字段父元数据
							if(StringUtils.isBlank(focusPropData.get("ParentId"))) {
								context = new ArrayList<>();
								break;
							}
							Entity<?, ?> pitem = (Entity<?, ?>)this.getEntityMeta().getItemById((String) focusPropData.get("ParentId").toString());
							for(EntityItem<?> cit: pitem.getItems()) {
								context.add(this.getEntityItemDatas().get(cit.getId()));
							}
							break;
						case "formparentitem":	// 表单字段父元数据
							if(StringUtils.isBlank(focusPropData.get("ParentId"))) {
								context = new ArrayList<>();
								break;
							}
							ContainerAp<?> pitem1 = (ContainerAp<?>)this.getFormMeta().getItem((String) focusPropData.get("ParentId").toString());
							for(ControlAp<?> citem: pitem1.getItems()) {
								context.add(this.getFormItemDatas().get(citem.getId()));
							}
							break;
						default :
							;
					}
				}
				return context;
			}
			// null is returned only when "extenddata" is absent or neither a list nor a map.
			return null;
		}
		
	}
	
	/**
	 * combo属性编辑控件
	 */
	static class ComboPropEditor extends AbstractPropEditor{
		@Override
		protected ControlAp createAp() {
			return new FieldAp();
		}

		@Override
		protected Field<?> creatField() {
			return new ComboField();
		}

		/**
		 * The metadata combo items come from the editor's "items" rows with sequence numbers
		 * counted from 0, e.g. [{id:"a",name:"A"},{id:"b",name:"B"}] gives (0,"A","a") and
		 * (1,"B","b").
		 */
		@Override
		protected void fillFieldProp(Field<?> field) {
			ComboField combo = (ComboField) field;
			combo.getItems().addAll(getDesignerComboItem());
		}

		@Override
		protected void registerEntityProp(EntityType parent) {
			ComboProp comboProp = new ComboProp();
			comboProp.setName(this.getKey());
			comboProp.setDisplayName(this.getProperty().getName());
			comboProp.setDbIgnore(true);
	        comboProp.setAlias("");
	        // isMustInput marks the combo required exactly when the editor map has a non-blank
	        // "default".
	        comboProp.setMustInput(isMustInput());
	        parent.registerSimpleProperty(comboProp);			
		}

		/**
		 * getComboItem is overridable, so EComboPropEditor and RefComboPropEditor supply their
		 * items through this method. The control's items are set only when the list is non-empty.
		 */
		@Override
		protected void registerControl(Container parent) {
			ComboEdit edit = new ComboEdit();
			edit.setKey(this.getKey());
			edit.setFieldKey(this.getKey());
			edit.setView(this.getView());
			edit.setModel(this.getView().getModel());
			List<kd.bos.form.field.ComboItem> comboItemList = getComboItem();
			if(!comboItemList.isEmpty()){
				edit.setComboItems(getComboItem());
			}
			parent.getItems().add(edit);
			
		}

		/**
		 * Unlike registerControl, the control returned here gets no combo items.
		 */
		@Override
		protected <T extends Control> T createControl() {
			ComboEdit edit = new ComboEdit();
			edit.setKey(this.getKey());
			edit.setFieldKey(this.getKey());
			edit.setView(this.getView());
			edit.setModel(this.getView().getModel());
			return (T) edit;
		}

		protected List<kd.bos.metadata.entity.commonfield.ComboItem> getDesignerComboItem() {
			List<kd.bos.metadata.entity.commonfield.ComboItem> list = new ArrayList<>(10);
			List<Map<String, Object>> oriData = (List<Map<String, Object>>) this.getProperty().getEditor().get("items");
			int i = 0;
			for(Map<String, Object> row: oriData) {
				list.add(new kd.bos.metadata.entity.commonfield.ComboItem(i++, new LocaleString(row.get("name").toString()), row.get("id").toString()));
			}
			return list;
		}
		
		private boolean isMustInput() {
			return StringUtils.isNotBlank(this.getProperty().getEditor().get("default"));
		}

		/**
		 * The runtime items carry the same captions and values as getDesignerComboItem, but
		 * without sequence numbers.
		 */
		protected List<kd.bos.form.field.ComboItem> getComboItem() {
			List<ComboItem> list = new ArrayList<>(10);
			List<Map<String, Object>> oriData = (List<Map<String, Object>>) this.getProperty().getEditor().get("items");
			for(Map<String, Object> row: oriData) {
				list.add(new ComboItem(new LocaleString(row.get("name").toString()), row.get("id").toString()));
			}
			return list;
		}

		@Override
		protected Object getDefaultValue() {
			// The default is returned as a string id, which should match one of the "items" ids.
			if(this.getProperty().getEditor().get("default") != null) {
	    		return this.getProperty().getEditor().get("default").toString();
	    	}
	    	return super.getDefaultValue();
		}
		
	}
	/**
	 * ecombo属性编辑控件，下拉项取自表单元数据中指定类型的控件
	 */
	static class EComboPropEditor extends ComboPropEditor{
		@Override
		protected List<kd.bos.form.field.ComboItem> getComboItem(){
			List<String> types = (List<String>)this.getProperty().getEditor().get("types");
			String scope = (String)this.getProperty().getEditor().get("scope");
			List<kd.bos.form.field.ComboItem> comboItems =new ArrayList<>();
			List<ControlAp<?>> enableSelect = new ArrayList<>();
			// The focused item is found in the form metadata by its "Id"; the "child" and "ps"
			// scopes start from it.
			ControlAp<?> item = this.getFormMeta().getItem((String) focusPropData.get("Id").toString());
			// A missing scope behaves like "global": every layout element of the form is a
			// candidate.
			scope = scope == null ? "default" : scope;
			switch(scope) {
				case "global":
					for(ControlAp<?> it: this.getFormMeta().getItems()){
						enableSelect.add(it);
					}
					break;
				case "sibling":
					break;
				case "child":
					if(item instanceof ContainerAp) {
						for(Object it: ((ContainerAp<?>)item).getItems()) {
							enableSelect.add((ControlAp<?>) it);
						}
					}
					break;
				// "ps" takes the children of the grandparent: for a field F in panel P inside
				// container T, the candidates are P and T's other children. It stops early, with
				// no candidates, when a parent id is blank.
				case "ps":
					String pid = item.getParentId();
					if(StringUtils.isBlank(pid)) {
						break;
					}
					ControlAp<?> pItem = this.getFormMeta().getItem(pid);
					String ppid = pItem.getParentId();
					if(StringUtils.isBlank(ppid)) {
						break;
					}
					ControlAp<?> ppItem = this.getFormMeta().getItem(ppid);
					if(ppItem instanceof ContainerAp) {
						for(Object it: ((ContainerAp<?>)ppItem).getItems()) {
							if(ppItem.getId() == ((ControlAp<?>)it).getId()) {continue;}
							enableSelect.add((ControlAp<?>) it);
						}
					}
					break;
				// 默认 全局
				default:
					for(ControlAp<?> it: this.getFormMeta().getItems()){
						enableSelect.add(it);
					}
					break;
			}
			for(ControlAp<?> it: enableSelect) {
				// The match is on getSimpleName, so a type list ["FieldAp"] keeps FieldAp
				// instances but not instances of its subclasses.
				if(types.contains(it.getClass().getSimpleName())) {
					comboItems.add(new ComboItem(it.getName(),it.getId()));
				}
			}
			return comboItems;
		}
	}

	/**
	 * checkbox属性编辑控件
	 */
	static class CheckBoxPropEditor extends AbstractPropEditor{

		@Override
		protected ControlAp createAp() {
			return new FieldAp();
		}

		@Override
		protected Field<?> creatField() {
			return new CheckBoxField();
		}

		/**
		 * The boolean runtime property is registered, like the text one, under getKey with
		 * dbIgnore set.
		 */
		@Override
		protected void registerEntityProp(EntityType parent) {
			BooleanProp booleanProp = new BooleanProp();
			booleanProp.setName(this.getKey());
			booleanProp.setDisplayName(this.getProperty().getName());
			booleanProp.setDbIgnore(true);
	        booleanProp.setAlias("");
	        parent.registerSimpleProperty(booleanProp);			
		}

		@Override
		protected void registerControl(Container parent) {
			// registerControl reuses createControl, so both produce the same FieldEdit bound to
			// getKey and the view's model.
			parent.getItems().add(createControl());			
		}

		@Override
		protected <T extends Control> T createControl() {
			FieldEdit edit = new FieldEdit();
			edit.setKey(this.getKey());
			edit.setFieldKey(this.getKey());
			edit.setView(this.getView());
			edit.setModel(this.getView().getModel());
			return (T) edit;
		}

		@Override
		protected void fillControlProp(ControlAp fieldAp) {
			super.fillControlProp(fieldAp);
		}

		@Override
		protected Object getDefaultValue() {
			// The "default" string is parsed as a boolean: "true" in any case gives true, and any
			// other value gives false.
			if(this.getProperty().getEditor().get("default") != null) {
	    		return Boolean.parseBoolean(this.getProperty().getEditor().get("default").toString());
	    	}
	    	return super.getDefaultValue();
		}

	}
	
	/**
	 * daterange属性编辑控件
	 */
	static class DateRangePorpEditor extends AbstractPropEditor{

		/**
		 * This editor only supplies the FieldAp layout element and a DateRangeField; it overrides
		 * no entity property or control method.
		 */
		@Override
		protected ControlAp createAp() {
			return new FieldAp();
		}

		@Override
		protected Field<?> creatField() {
			return new DateRangeField();
		}	
    }

	/**
	 * decimal属性编辑控件
	 */
	static class DecimalPropEditor extends AbstractPropEditor{

		@Override
		protected ControlAp createAp() {
			return new FieldAp();
		}

		@Override
		protected Field<?> creatField() {
			return new DecimalField();
		}

		/**
		 * A DecimalProp is registered with the same key, caption, dbIgnore and alias settings as
		 * the text editor, but without a default value.
		 */
		@Override
		protected void registerEntityProp(EntityType parent) {
			 DecimalProp textProp = new DecimalProp();
		        textProp.setName(this.getKey());
		        textProp.setDisplayName(this.getProperty().getName());
		        textProp.setDbIgnore(true);
		        textProp.setAlias("");

		        parent.registerSimpleProperty(textProp);			
		}

		/**
		 * registerControl and createControl each build their own DecimalEdit with identical
		 * bindings.
		 */
		@Override
		protected void registerControl(Container parent) {
			DecimalEdit edit = new DecimalEdit();
			edit.setKey(this.getKey());
			edit.setFieldKey(this.getKey());
			edit.setView(this.getView());
			edit.setModel(this.getView().getModel());
			parent.getItems().add(edit);
		}

		@Override
		protected <T extends Control> T createControl() {
			DecimalEdit edit = new DecimalEdit();
			edit.setKey(this.getKey());
			edit.setFieldKey(this.getKey());
			edit.setView(this.getView());
			edit.setModel(this.getView().getModel());
			return (T) edit;
		}

	}

	/**
	 * integer属性编辑控件
	 */
	static class IntegerPropEditor extends AbstractPropEditor{

		@Override
		protected ControlAp createAp() {
			return new FieldAp();
		}

		@Override
		protected Field<?> creatField() {
			return new IntegerField();
		}

		/**
		 * An IntegerProp is registered in the same way as the decimal one, with no default value
		 * or required flag.
		 */
		@Override
		protected void registerEntityProp(EntityType parent) {

			 IntegerProp textProp = new  IntegerProp();
		        textProp.setName(this.getKey());
		        textProp.setDisplayName(this.getProperty().getName());
		        textProp.setDbIgnore(true);
		        textProp.setAlias("");

		        parent.registerSimpleProperty(textProp);			
		}

		/**
		 * registerControl appends an IntegerEdit bound to the key and model; createControl returns
		 * an identical one without attaching it.
		 */
		@Override
		protected void registerControl(Container parent) {
			IntegerEdit edit = new IntegerEdit();
			edit.setKey(this.getKey());
			edit.setFieldKey(this.getKey());
			edit.setView(this.getView());
			edit.setModel(this.getView().getModel());
			parent.getItems().add(edit);			
		}

		@Override
		protected <T extends Control> T createControl() {
			IntegerEdit edit = new IntegerEdit();
			edit.setKey(this.getKey());
			edit.setFieldKey(this.getKey());
			edit.setView(this.getView());
			edit.setModel(this.getView().getModel());
			return (T) edit;
		}

	}
	
	/**
	 * readonly属性编辑控件
	 */
	static class ReadOnlyPropEditor extends TextPropEditor{

		/**
		 * Chosen whenever the property is read-only, whatever its editor type. The text field is
		 * locked in the new, edit and view states through the lock string "new,edit,view".
		 */
		@Override
		protected void fillControlProp(ControlAp fieldAp) {
			super.fillControlProp(fieldAp);
			fieldAp.setLock("new,edit,view");
		}
	}

	/**
	 * refcombo属性编辑控件
	 */
	static class RefComboPropEditor extends ComboPropEditor{

		@Override
		protected List<kd.bos.form.field.ComboItem> getComboItem(){
			List<ComboItem> list = new ArrayList<>();
			Map<String, Object> map = (Map<String, Object>)this.getProperty().getEditor().get("ref");
			String type = (String)map.get("type");
			String name = (String)map.get("name");
			Map<String, Object> displayItem = (Map<String, Object>)map.get("displayItem");
			if("entityparentitem".equals(type)) {
				// For "entityparentitem", the rows come from the serialized map of the focused
				// item's parent in the entity metadata; a blank parent id returns an empty list.
				String pid = this.getEntityMeta().getItemById((String) this.focusPropData.get("Id")).getParentId();
				if(StringUtils.isBlank(pid)) {return list;}
				Object comboSrc = this.getEntityItemDatas().get(pid).get(name);
				if(comboSrc instanceof List) {
					for(Map<String, Object> it: (List<Map<String, Object>>)comboSrc) {
						Object caption = it.get(displayItem.get("caption"));
						Object v = it.get(displayItem.get("value"));
						if(v == null) {continue;}
						list.add(new ComboItem(new LocaleString(String.valueOf(caption)),v.toString()));
					}
				}else if(comboSrc instanceof Map) {
					
				}
			}else {
				// Any other ref type reads the named field from the focused item's own data.
				Object comboSrc = this.focusPropData.get(name);
				if(comboSrc instanceof List) {
					for(Map<String, Object> it: (List<Map<String, Object>>)comboSrc) {
						Object caption = it.get(displayItem.get("caption"));
						Object v = it.get(displayItem.get("value"));
						if(v == null) {continue;}
						list.add(new ComboItem(new LocaleString(String.valueOf(caption)),v.toString()));
					}
				}else if(comboSrc instanceof Map) {
					
				}
			}
			return list;
		}
	}
}
