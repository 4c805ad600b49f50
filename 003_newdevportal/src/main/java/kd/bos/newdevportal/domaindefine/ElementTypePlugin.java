/*
 * Edits one element type definition, held as XML in the xml_tag field, with one entry row per
 * property and a category picked from the categories of the chosen model types. getElementType
 * re-parses that XML on each call; each edit changes the parsed object and writes it back, so the
 * entry rows and the XML are kept in step by hand. Modify mode (opened with an "xml" custom
 * parameter) returns the XML to the opener instead of saving. Extend mode (an "extend" parameter,
 * or issys true) locks the identity fields and marks inherited rows. Child forms for picking
 * properties, editing a property or choosing a base element report back through closedCallBack by
 * action id.
 */
package kd.bos.newdevportal.domaindefine;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.isv.ISVService;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.domainmodel.Category;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 元素定义
 *
 */
public class ElementTypePlugin extends DomainDefineBasePlugin {

	/**
	 * Field holding the serialized element type; every read of the element's properties goes
	 * through this value.
	 */
	public static final String XML = "xml_tag";
	public static final String ENTRYENTITY = "entryentity";
	public static final String PROPERTYNUMBER = "propertynumber";
	/**
	 * Per-row flag for an inherited property: such rows cannot open the property picker, cannot be
	 * deleted in extend mode, and only get the view action.
	 */
	public static final String EXPAND = "expand";
	public static final String PACKAGENAME = "packagename";
	public static final String NAME = "name";
	public static final String NUMBER = "number";
	public static final String PARENT = "parent";
	/**
	 * Custom parameter whose mere presence puts the form in modify mode.
	 */
	public static final String PARM_XML = "xml";
	public static final String SAVE = "save";
	public static final String BOS_DEVP_PROPERPTY = "bos_devp_properpty";
	/**
	 * Comma-separated model type ids that the element applies to, used outside extend mode.
	 */
	public static final String APPLYNUMBER = "applynumber";
	public static final String CATEGORY = "category";
	public static final String EXTENDCLASS = "extendclass";// 继承类
	private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
	/**
	 * Single model type id, used only in extend mode.
	 */
	private static final String MODELTYPE = "modeltype";
	/**
	 * Model type assumed when no model type has been chosen.
	 */
	private static final String DYNAMIC_FORM_MODEL = "DynamicFormModel";
	private static final String OPERATIONCOLUMNAP = "operationcolumnap";
	private static final String ISSYS = "issys";
	private static final String CATEGORYNUMBER = "categorynumber";
	private static final String VIEWPROPERTY = "viewproperty";
	private static final String BOS_DEVP_ELEMENT = "bos_devp_element";
	private static final String MODIFYPROPERTY = "modifyproperty";
	private static final String SELPROPERTY = "selproperty";
	private static final String SELECTELEMENTTYPE = "selectelementtype";
	/**
	 * Cached in registerListener so click can tell this field's clicks apart by reference.
	 */
	private TextEdit propertyNumberEdit;
	private static final String BTN_NEW = "btnnewentry";
	private static final String BTN_DELETE = "btndeleteentry";

	public ElementTypePlugin() {
		this.canSetISV = true;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Adding the click listener here is what routes clicks on the property-number field into
		// click.
		propertyNumberEdit = (TextEdit) this.getView().getControl(PROPERTYNUMBER);
		propertyNumberEdit.addClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if (evt.getSource() == propertyNumberEdit) {
			// 系统的元素的属性，不能修改，只能打开看
			Object value = this.getModel().getValue(EXPAND);
			// Boolean.TRUE.equals treats a null flag as not inherited, so the picker still opens.
			if (Boolean.TRUE.equals(value)) {
				return;
			}
			// The filter leaves out numbers already present in the element's XML, so a property
			// cannot be added twice; with properties a and b, the list offers every number except
			// a and b.
			ListShowParameter lsp = ShowFormHelper.createShowListForm(BOS_DEVP_PROPERPTY, false);
			ListFilterParameter filterParameter = new ListFilterParameter();

			List<String> existsProperty = new ArrayList<>();
			getElementType().getProperties().forEach(o -> {
				existsProperty.add(o.getPropertyName());
			});
			QFilter filter = new QFilter(NUMBER, "not in", existsProperty.toArray());
			filterParameter.setFilter(filter);
			lsp.setListFilterParameter(filterParameter);
			// The chosen row comes back to closedCallBack under SELPROPERTY, which hands its XML
			// to replaceProperty.
			lsp.setCloseCallBack(new CloseCallBack(this, SELPROPERTY));
			this.getView().showForm(lsp);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 模型类型
		List<DomainModelType> domainModelTypeList = DomainModelTypes.getDomainModelTypeList();
		List<ComboItem> list = new ArrayList<>(domainModelTypeList.size());
		for (DomainModelType domainModelType : domainModelTypeList) {
			list.add(new ComboItem(domainModelType.getName(), domainModelType.getId()));
		}
		// Extend mode uses the single model type combo and locks number, name, package and
		// category, and the category choices come from that one model type.
		if (isExtendMode()) {
			// 扩展初始化
			ComboEdit cmb = (ComboEdit) this.getView().getControl(MODELTYPE);
			cmb.setComboItems(list);
			this.getView().setVisible(false, new String[] { APPLYNUMBER });
			this.getView().setEnable(false, new String[] { NUMBER, NAME, PACKAGENAME, CATEGORY });
			String modeltype = (String) this.getModel().getValue(MODELTYPE);
			if (StringUtils.isBlank(modeltype)) {
				modeltype = DYNAMIC_FORM_MODEL;
			}
			DomainModelType domainModelType = DomainModelTypeFactory.getDomainModelType(modeltype, true);
			initCategoryComoItems(domainModelType);
		} else {
			MulComboEdit ctl = (MulComboEdit) this.getView().getControl(APPLYNUMBER);
			ctl.setComboItems(list);
			this.getView().setVisible(false, new String[] { MODELTYPE });
			String modeltypes = (String) this.getModel().getValue(APPLYNUMBER);
			if (StringUtils.isBlank(modeltypes)) {
				modeltypes = DYNAMIC_FORM_MODEL;
			}

			// Blank pieces are skipped, so ",DynamicFormModel,BillFormModel," yields two model
			// types whose categories are merged into the category combo.
			String[] split = modeltypes.split(",");

			List<DomainModelType> listModelType = new ArrayList<>(16);
			for (String s : split) {
				if (!StringUtils.isBlank(s)) {
					DomainModelType domainModelType = DomainModelTypeFactory.getDomainModelType(s, true);
					listModelType.add(domainModelType);
				}
			}
			initCategoryComoItems(listModelType.toArray(new DomainModelType[] {}));
		}

		// Opened to modify an element: hide all editing buttons and replace the client
		// setFormStatus action with the value 5.
		if (isModifyMode()) {
			this.getView().setVisible(false, new String[] { SAVE,PARENT,APPLYNUMBER,"advconbaritemap",BTN_NEW,BTN_DELETE,
					OPERATIONCOLUMNAP,"btnsel",ISSYS});
			
			this.getView().getService(IClientViewProxy.class).removeAction("setFormStatus");
			this.getView().getService(IClientViewProxy.class).addAction("setFormStatus","5");
 		}
		String isv = ISVService.getISVInfo().getId();
		// A record whose isv differs from the current ISV, including a null isv, is made
		// read-only.
		if (!isv.equals(this.getModel().getValue("isv"))) {
			// 如果ISV不相等，只能打开和查看
			this.getView().setVisible(Boolean.FALSE, new String[] { SAVE });
			this.getView().setVisible(Boolean.FALSE, new String[] { "btnsel" });
			this.getView().setEnable(Boolean.FALSE, new String[] { BTN_NEW, BTN_DELETE });
			checkCurrentIsv(null);
		}
		// Runs last so the per-row operation column reflects the bound flags and the ISV check.
		hideModifyProperty();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The opener passes the model type, element XML and category; fillParent true also copies
		// number, name and package from the XML, and every row's flag starts as isExtendMode().
		if (isModifyMode()) {
			String modeltype = (String) this.getView().getFormShowParameter().getCustomParam(MODELTYPE);
			this.getModel().setValue(APPLYNUMBER, modeltype);
			String xml = (String) this.getView().getFormShowParameter().getCustomParam(PARM_XML);
			String categorynumber = (String) this.getView().getFormShowParameter().getCustomParam(CATEGORYNUMBER);
			ElementType elementType = fillDataByElementXml(xml, categorynumber, true);

			// 业务逻辑，选的元素对应的分组，所在的模型必须是模型类型文本中的实体。
			// 1取所有的分组上，包含这个模型类型的分组
			// 2取这些分组上，启用的元素
			// 3判断 所有元素都是系统的元素，并且 扩展标识位 是true。那么不能修改这个元素时，相同编号的系统元素
			// 4判断 所有元素有一个是自定义的元素，那么它内部的所有属性，都可以被修改。
			QFilter qFilter = new QFilter(APPLYNUMBER, "like", "%," + modeltype + "%");
			// A model type matches when it sits after a comma in the applynumber list or equals
			// the single modeltype; with number and enable filters, this finds enabled definitions
			// of the same element.
			qFilter.or(new QFilter(MODELTYPE, "=", modeltype));
			QFilter qFilterNumber = new QFilter(NUMBER, "=", elementType.getId());
			QFilter qFilterEnable = new QFilter("enable", "=", "1");
			QFilter[] filter1 = new QFilter[] { qFilter, qFilterNumber, qFilterEnable };
			// Selecting entry fields yields one result row per element and property, each with its
			// own issys and expand values.
			DynamicObjectCollection rs = QueryServiceHelper.query(BOS_DEVP_ELEMENT,
					"category,number,issys,entryentity.propertynumber,entryentity.expand", filter1);
			// No stored definition: rows keep the flag set while filling.
			if (rs == null || rs.isEmpty()) {
				return;
			}
			boolean isNew = false;
			Set<String> propertySet = new HashSet<>(16);
			// Any custom definition stops the scan. Otherwise non-inherited property numbers are
			// collected; with system rows (p1, expand false) and (p2, expand true), only p1's form
			// row is made editable.
			for (DynamicObject row : rs) {
				if (!row.getBoolean(ISSYS)) {
					isNew = true;
					break;
				} else {
					if (!row.getBoolean("entryentity.expand")) {
						propertySet.add(row.getString("entryentity.propertynumber"));
					}
				}
			}

			// A custom definition exists, so every property becomes editable.
			if (isNew) {
				int entryRowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
				for (int i = 0; i < entryRowCount; i++) {
					this.getModel().setValue(EXPAND, false, i);
				}
			} else {
				int entryRowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
				for (int i = 0; i < entryRowCount; i++) {
					String propertyNumber = (String) this.getModel().getValue(PROPERTYNUMBER, i);
					if (propertySet.contains(propertyNumber)) {
						this.getModel().setValue(EXPAND, false, i);
					}
				}
			}

		} else {
			// New record outside modify mode: issys is seeded from extend mode, and isExtendMode
			// reads it back later, so extend mode persists.
			this.getModel().setValue(ISSYS, isExtendMode());
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Opens the element picker modally; its answer arrives as SELECTELEMENTTYPE and is applied
		// by doSelectElement.
		if ("btnsel".equals(evt.getItemKey())) {
			FormShowParameter fsp = new FormShowParameter();
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setFormId("bos_devp_elementtypef7");
			fsp.setCustomParam("isextend", isExtendMode());
			fsp.setCloseCallBack(new CloseCallBack(this, SELECTELEMENTTYPE));
			this.getView().showForm(fsp);
		}
	}

	public void beforeItemClick(BeforeItemClickEvent evt) {
		if (SAVE.equals(evt.getItemKey())) {
			// Only a plain new definition is validated: number, ISV, then at least one property,
			// with the first failure cancelling save.
			if (!isModifyMode() && !isExtendMode()) {
				if (!checkNumber()) {
					evt.setCancel(true);
					return;
				}
				if (!checkIsv()) {
					evt.setCancel(true);
					return;
				}
				if (!getPropertyNumber()) {// 至少要选择一个属性
					evt.setCancel(true);
					return;
				}
			}
			// Header edits live only in the form fields, so id, name and package are written into
			// the parsed element and re-serialized before saving.
			ElementType elementType = this.getElementType();
			elementType.setId((String) this.getModel().getValue(NUMBER));
			elementType.setName(this.getLocaleString(NAME));
			elementType.setPackageName((String) this.getModel().getValue(PACKAGENAME));
			
			String xml = this.toXml(elementType, null);
			this.getModel().setValue(XML, xml);

			//生成分组xml
			String categorynumber = (String) this.getModel().getValue(CATEGORY);
			// A category is required; the message depends on whether the user is extending an
			// element or creating one.
			if (StringUtils.isBlank(categorynumber)) {
				if (isExtendMode()) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择需要扩展的元素。",
							"ElementTypePlugin_1", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("请录入所属分组。",
							"ElementTypePlugin_2", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
				}
				
				evt.setCancel(true);
				return;
			}
			// Resolves the category object from the current model types; a number not found among
			// them cancels the save.
			Category category = getCategory(categorynumber);
			if (category == null) {
				this.getView().showTipNotification(ResManager.loadKDString("无法匹配到合适的分组，请检查。", "ElementTypePlugin_3",
						BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
				evt.setCancel(true);
				return;
			}
			// 把这个分组克隆一份出来，新建一个，把元素列表的内容去除
			Category c = new Category();
			this.cloneEntity(category, c);
			c.getElementTypes().clear();

			this.getModel().setValue("categoryname", c.getName());
			this.getModel().setValue("categoryxml", this.toXml(c, null));

		}
	}

	/**
	 * Returns true only if some entry row has a non-blank property number; no rows and all-blank
	 * rows give different messages, e.g. two blank rows fail on the second check.
	 */
	private boolean getPropertyNumber() {
		DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
		if (rows.size() < 1) {
			this.getView().showTipNotification(ResManager.loadKDString("元素属性不能为空。",
					"ElementTypePlugin_0", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
			return false;
		}

		Iterator<DynamicObject> next = rows.iterator();
		List<String> list = new ArrayList<>(10);
		while (next.hasNext()) {
			DynamicObject property = next.next();
			String propertynumber = property.getString(PROPERTYNUMBER);
			if (StringUtils.isNotBlank(propertynumber)) {
				list.add(propertynumber);
			}
		}
		if (list.size() < 1) {
			this.getView().showTipNotification(ResManager.loadKDString("元素属性不能为空。",
					"ElementTypePlugin_4", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * 根据当前模型类型，找分组。
	 */
	private Category getCategory(String categoryNumber) {
		// Model types are scanned in listed order and the first category with a matching id wins,
		// so a shared category id resolves to the earliest model type.
		String modeltypes = null;
		if (isExtendMode()) {
			modeltypes = (String) this.getModel().getValue(MODELTYPE);
		} else {
			modeltypes = (String) this.getModel().getValue(APPLYNUMBER);
			if (StringUtils.isBlank(modeltypes)) {
				modeltypes = DYNAMIC_FORM_MODEL;
			}
		}
		String[] split = modeltypes.split(",");
		for (String s : split) {
			if (!StringUtils.isBlank(s)) {
				DomainModelType domainModelType = DomainModelTypeFactory.getDomainModelType(s, true);
				for (Category category : domainModelType.getCategories()) {
					if (category.getId().equals(categoryNumber)) {
						return category;
					}
				}
			}
		}
		return null;
	}

	private boolean isModifyMode() {
		// Only non-null matters; the parameter's content is not inspected here.
		return this.getView().getFormShowParameter().getCustomParam(PARM_XML) != null;
	}

	private boolean isExtendMode() {
		// Short-circuits: when the "extend" parameter exists, issys is not read.
		return this.getView().getFormShowParameter().getCustomParam("extend") != null
				|| (Boolean) this.getModel().getValue(ISSYS);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		// 如果是修改模式，那么保存时不走父类逻辑，仅返回xml.
		if (SAVE.equals(operate.getOperateKey()) && isModifyMode()) {
			args.setCancel(true);
			this.getModel().setDataChanged(false);
			this.getView().returnDataToParent(this.getModel().getValue(XML));
			this.getView().close();
		}
		if ("deleteentry".equals(operate.getOperateKey())) {
			// Reads the flag of the current row; inherited rows may not be deleted while
			// extending.
			Boolean expand = (Boolean) this.getModel().getValue(EXPAND);
			if (expand != null && expand == true && isExtendMode()) {
				args.setCancel(true);
				this.getView().showErrorNotification(ResManager.loadKDString("不能删除继承元素属性。",
						"ElementTypePlugin_23", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
				return;
			}

		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// After a row is deleted, the XML drops the property and the operation column is
		// recomputed, since row indexes have shifted.
		if ("deleteentry".equals(args.getOperateKey())) {
			refreshXmlByDeleteEntry();
			hideModifyProperty();
		}
		if (MODIFYPROPERTY.equals(args.getOperateKey()) || VIEWPROPERTY.equals(args.getOperateKey())) {
			// The current row's property is found in the XML by name and the first match is
			// opened; if none matches, nothing opens.
			boolean isView = VIEWPROPERTY.equals(args.getOperateKey());
			ElementType elementType = this.getElementType();
			String number = (String) this.getModel().getValue(PROPERTYNUMBER);
			Optional<Property> first = elementType.getProperties().stream()
					.filter(o -> o.getPropertyName().equals(number)).findFirst();
			if (first.isPresent()) {
				String xml = this.toXml(first.get(), null);
				BaseShowParameter parameter = new BaseShowParameter();
				OpenStyle openStyle = new OpenStyle();
				openStyle.setShowType(ShowType.Modal);
				parameter.setOpenStyle(openStyle);
				parameter.setCustomParam(PARM_XML, xml);
				parameter.setCustomParam("viewmode", isView);
				parameter.setFormId(BOS_DEVP_PROPERPTY);
				// Only modify registers a callback, so a view-only editor never writes changes
				// back.
				if (!isView) {
					parameter.setCloseCallBack(new CloseCallBack(this, MODIFYPROPERTY));
				}
				this.getView().showForm(parameter);
			}
		}

	}

	/**
	 * Keeps only the properties whose names still appear in some entry row, then stores the XML
	 * again.
	 */
	private void refreshXmlByDeleteEntry() {
		DynamicObject data = this.getModel().getDataEntity(true);
		DynamicObjectCollection rows = data.getDynamicObjectCollection(ENTRYENTITY);
		Set<String> set = new HashSet<>(16);
		for (DynamicObject row : rows) {
			String number = row.getString(PROPERTYNUMBER);
			if (number != null) {
				set.add(number);
			}
		}
		ElementType elementType = this.getElementType();
		elementType.getProperties().removeIf(o -> !set.contains(o.getPropertyName()));
		String xml = this.toXml(elementType, null);
		this.getModel().setValue(XML, xml);
	}

	/**
	 * Returns a new object parsed from the XML field on each call, or an empty element when the
	 * XML is blank; changes to it last only if re-serialized into XML.
	 */
	private ElementType getElementType() {
		ElementType elementType = new ElementType();
		String xml = (String) this.getModel().getValue(XML);
		if (!StringUtils.isBlank(xml)) {
			fromXML(xml, elementType);
		}
		return elementType;
	}

	/**
	 * 隐藏修改按钮
	 */
	private void hideModifyProperty() {
		EntryGrid grid = (EntryGrid) this.getView().getControl(ENTRYENTITY);
		FieldEdit fld = (FieldEdit) this.getView().getControl(PROPERTYNUMBER);
		List<String> opModifyList = new ArrayList<>();
		opModifyList.add(MODIFYPROPERTY);
		List<String> opViewList = new ArrayList<>();
		opViewList.add(VIEWPROPERTY);
		String isv = ISVService.getISVInfo().getId();
		DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
		for (int i = 0; i < rows.size(); i++) {
			if (!rows.get(i).getBoolean(EXPAND) && isv.equals(this.getModel().getValue("isv"))) {
				grid.hideOperateItems(OPERATIONCOLUMNAP, i, opViewList);
			} else {
				grid.hideOperateItems(OPERATIONCOLUMNAP, i, opModifyList);
				fld.setEnable("", false, i);
			}
		}
	}

	/**
	 * 根据选择的元素XML生成等效的实体数据,不保存
	 *
	 * @param elmentXml      元素xml
	 * @param categoryNumber 分组信息
	 * @param fillParent     是否需要覆盖顶层元素信息
	 */
	private ElementType fillDataByElementXml(String elmentXml, String categoryNumber, boolean fillParent) {
		ElementType elementType = new ElementType();
		elementType = fromXML(elmentXml, elementType);
		if (fillParent) {
			this.getModel().setValue(NUMBER, elementType.getId());
			this.getModel().setValue(NAME, elementType.getName());
			this.getModel().setValue(PACKAGENAME, elementType.getPackageName());
		}
		this.getModel().setValue(CATEGORY, categoryNumber);
		this.getModel().setValue(XML, elmentXml);

		// Existing rows are cleared first so that choosing another element replaces the rows
		// rather than adding to them.
		this.getModel().deleteEntryData(ENTRYENTITY);
		if (!elementType.getProperties().isEmpty()) {
			this.getModel().batchCreateNewEntryRow(ENTRYENTITY, elementType.getProperties().size());
			int i = 0;
			for (Property property : elementType.getProperties()) {
				this.getModel().setValue(PROPERTYNUMBER, property.getPropertyName(), i);
				this.getModel().setValue("propertyname", property.getName(), i);
				this.getModel().setValue("type", getPropertyType(property), i);
				// Every row gets the same flag: inherited when extending, editable when copying.
				this.getModel().setValue(EXPAND, isExtendMode(), i);
				i++;
			}
		}
		// Pushes the batch of model changes to the client in one refresh.
		this.getView().updateView();
		return elementType;
	}

	/**
	 * Maps the editor's "type" entry to a localized caption; a missing editor or type gives "-"
	 * and an unknown type is returned as it is. refeditbtn shares the text caption and key.
	 */
	private String getPropertyType(Property property) {
		Map<String, Object> editor = property.getEditor();
		if (editor != null) {
			String type = (String) editor.get("type");
			if (type == null) {
				return "-";
			}
			switch (type) {
			case "text":
				return ResManager.loadKDString("文本", "ElementTypePlugin_6",
						BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
			case "dimension":
				return ResManager.loadKDString("尺寸", "ElementTypePlugin_7",
						BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
			case "checkbox":
				return ResManager.loadKDString("复选框", "ElementTypePlugin_8",
						BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
			case "integer":
				return ResManager.loadKDString("整型", "ElementTypePlugin_9",
						BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
			case "color":
				return ResManager.loadKDString("颜色", "ElementTypePlugin_10",
						BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
			case "slider":
				return ResManager.loadKDString("滑动块", "ElementTypePlugin_11",
						BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
			case "btnedit":
				return ResManager.loadKDString("复杂对象", "ElementTypePlugin_12",
						BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
			case "combo":
				return ResManager.loadKDString("下拉列表", "ElementTypePlugin_13",
						BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
			case "mcombo":
				return ResManager.loadKDString("多选下拉列表", "ElementTypePlugin_14",
						BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
			case "refcombo":
				return ResManager.loadKDString("引用下拉列表", "ElementTypePlugin_15",
						BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
			case "date":
				return ResManager.loadKDString("日期", "ElementTypePlugin_16",
						BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
			case "daterange":
				return ResManager.loadKDString("日期范围", "ElementTypePlugin_17",
						BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
			case "decimal":
				return ResManager.loadKDString("精度", "ElementTypePlugin_18",
						BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
			case "position":
				return ResManager.loadKDString("位置", "ElementTypePlugin_19",
						BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
			case "radius":
				return ResManager.loadKDString("圆角", "ElementTypePlugin_20",
						BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
			case "refeditbtn":
				return ResManager.loadKDString("文本", "ElementTypePlugin_6",
						BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
			case "ecombo":
				return ResManager.loadKDString("元素下拉列表", "ElementTypePlugin_21",
						BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
			case "refmcombo":
				return ResManager.loadKDString("引用下拉列表", "ElementTypePlugin_22",
						BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
			default:
				return type;
			}
		}
		return "-";
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		if (MODIFYPROPERTY.equals(evt.getActionId())) {
			String xml = (String) evt.getReturnData();
			// An empty return means the editor closed without saving, so the element is left as it
			// was.
			if (!StringUtils.isEmpty(xml)) {
				this.getView()
						.showSuccessNotification(ResManager.loadKDString("保存成功", "ElementTypePlugin_5",
								BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
				replaceProperty(xml);
			}
		}
		if (SELPROPERTY.equals(evt.getActionId())) {
			ListSelectedRowCollection rs = (ListSelectedRowCollection) evt.getReturnData();
			if (rs == null) {
				return;
			}
			// Only the first selected row is used; its stored property XML fills the current row
			// through replaceProperty.
			String propertyNumber = rs.get(0).getNumber();
			Map<String, DynamicObject> map = loadDataByNumber(BOS_DEVP_PROPERPTY, new String[] { propertyNumber },
					null);
			if (map.size() > 0) {
				DynamicObject data = map.values().iterator().next();
				String xml = data.getString(XML);
				replaceProperty(xml);
			}
		}
		if (SELECTELEMENTTYPE.equals(evt.getActionId())) {
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) evt.getReturnData();
			if (map != null) {
				doSelectElement(map.get("modeltype"), map.get(CATEGORYNUMBER), map.get("elementNumber"));
			}
		}
	}

	/**
	 * 删除行
	 */
	private void removeProperty(int rowIndex) {
		ElementType elementType = getElementType();
		List<Property> properties = elementType.getProperties();
		// Removal is by property name: properties no longer named by any entry row are dropped.
		Set<String> numbers = new HashSet<>(16);
		for (DynamicObject row : this.getModel().getEntryEntity(ENTRYENTITY)) {
			String number = row.getString(PROPERTYNUMBER);
			if (StringUtils.isNotBlank(number)) {
				numbers.add(number);
			}
		}
		properties.removeIf(o -> !numbers.contains(o.getPropertyName()));
		this.getModel().setValue(PROPERTYNUMBER, "", rowIndex);
		this.getModel().setValue("propertyname", "", rowIndex);
		this.getModel().setValue("type", "", rowIndex);
		this.getModel().setValue(XML, toXml(elementType, null));

		this.getView().updateView();
	}

	/**
	 * 选择元素后，按所选元素填充数据
	 */
	private void doSelectElement(String modeltypeid, String categorynumber, String elementId) {
		DomainModelType modeltype = null;
		if (isExtendMode()) {
			modeltype = DomainModelTypeFactory.getDomainModelTypeSys(modeltypeid, true);
			this.getModel().setValue(MODELTYPE, modeltypeid);
			this.getModel().setValue("modeltypename", modeltype.getName());
		} else {
			modeltype = DomainModelTypeFactory.getDomainModelType(modeltypeid, true);
		}

		ElementType elementType = DomainModelTypes.getElementType(modeltype, categorynumber, elementId);
		if (elementType == null) {
			return;
		}
		initCategoryComoItems(new DomainModelType[] { modeltype });
		String xml = toXml(elementType, null);
		// 复制基类时，需要复制一份
		if (!isExtendMode()) {
			elementType = new ElementType();
			elementType = fromXML(xml, elementType);
			elementType.getProperties().forEach(o -> {
				o.setHide(null);
			});
			xml = toXml(elementType, null);
		}
		fillDataByElementXml(xml, categorynumber, isExtendMode());
	}

	/**
	 * 设置模型类型可选分组
	 */
	private void initCategoryComoItems(DomainModelType... modeltypes) {
		ComboEdit comboEdit = (ComboEdit) this.getView().getControl(CATEGORY);
		List<ComboItem> list = new ArrayList<>(16);
		Set<String> set = new HashSet<>();

		for (DomainModelType modeltype : modeltypes) {
			modeltype.getCategories().forEach(o -> {
				if (!set.contains(o.getId())) {
					list.add(new ComboItem(o.getName(), o.getId()));
					set.add(o.getId());
				}
			});
		}
		comboEdit.setComboItems(list);

	}

	private void replaceProperty(String propertyXml) {
		Property property = new Property();
		fromXML(propertyXml, property);
		ElementType elementType = getElementType();
		List<Property> properties = elementType.getProperties();
		String oldPropertyName = (String) this.getModel().getValue(PROPERTYNUMBER);
		// Starting at the list size means "not found": for properties [a,b,c] and current row b,
		// index 1 is replaced; a blank current row appends the property.
		int currentRow = properties.size();
		for (int i = 0; i < properties.size(); i++) {
			if (properties.get(i).getPropertyName().equals(oldPropertyName)) {
				currentRow = i;
				break;
			}
		}
		if (currentRow < properties.size()) {
			// 原位替换属性
			properties.set(currentRow, property);
		} else {
			// 新增属性
			elementType.getProperties().add(property);
		}
		// The current row then shows the new property's number, name and type, so a renamed
		// property moves with its row.
		this.getModel().setValue(PROPERTYNUMBER, property.getPropertyName());
		this.getModel().setValue("propertyname", property.getName());
		this.getModel().setValue("type", getPropertyType(property));
		this.getModel().setValue(XML, toXml(elementType, null));
		this.getView().updateView();

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Clearing a property number removes that property from the element.
		if (PROPERTYNUMBER.equalsIgnoreCase(name)) {
			String value = (String) this.getModel().getValue(PROPERTYNUMBER);
			if (StringUtils.isBlank(value)) {
				// 移除属性
				removeProperty(this.getModel().getEntryCurrentRowIndex(ENTRYENTITY));
			}
		} else if (APPLYNUMBER.equalsIgnoreCase(name)) {
			String applyNumberStr = (String) getModel().getValue(APPLYNUMBER);
			if (StringUtils.isBlank(applyNumberStr)) {
				this.getModel().setValue("applynumbername", "");
				return;
			}
			// Builds the caption list with "、" and trims the last separator, e.g. ids A,B named
			// X,Y give "X、Y", then limits the category choices to those model types.
			String[] split = applyNumberStr.split(",");
			List<DomainModelType> domainModelTypeList = DomainModelTypes.getDomainModelTypeList();
			List<DomainModelType> selectDomainModelTypeList = new ArrayList<>();
			StringBuilder sbd = new StringBuilder();
			for (String applyNumber : split) {
				if (StringUtils.isNotBlank(applyNumber)) {
					DomainModelType modelType = domainModelTypeList.stream()
							.filter(domainModelType -> domainModelType.getId().equalsIgnoreCase(applyNumber))
							.findFirst().get();
					if (null != modelType) {
						sbd.append(modelType.getName()).append("、");
						selectDomainModelTypeList.add(DomainModelTypeFactory.getDomainModelType(applyNumber, true));
					}
				}
			}
			String applyNumberName = sbd.substring(0, sbd.lastIndexOf("、"));
			this.getModel().setValue("applynumbername", applyNumberName);
			// 同步选择的分组
			initCategoryComoItems(selectDomainModelTypeList.toArray(new DomainModelType[] {}));
		} else if ("modeltype".equals(name) && isExtendMode()) {
			String modeltype = (String) this.getModel().getValue("modeltype");
			DomainModelType domainModelType = DomainModelTypeFactory.getDomainModelType(modeltype, false);
			this.getModel().setValue("applynumbername", domainModelType.getName());
		}
	}
}
