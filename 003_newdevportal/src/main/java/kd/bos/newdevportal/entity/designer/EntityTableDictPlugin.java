/*
 * Builds a form that lists, for each database table behind one entity, a captioned grid of that
 * table's columns, and can export the result to Excel. getTables reads the entity's runtime
 * metadata once and caches its table descriptors. Every later step walks that cached list and uses
 * each table's position as a key suffix. loadCustomControlMetas sends the layout to the client.
 * getEntityType registers a matching entry property per table. beforeBindData builds the same
 * layout as server controls, and afterCreateNewData writes one grid row per column.
 */
package kd.bos.newdevportal.entity.designer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;

/**
 * 实体字典
 */
public class EntityTableDictPlugin extends AbstractFormPlugin {
	
	/**
	 * Logger used only by itemClick to record a failed export.
	 */
	private static Log log = LogFactory.getLog(EntityTableDictPlugin.class);
	
	/** 录入区域Entry Key的前缀 **/
	private static final String PREFIXKEY_ENTRYGRID = "mtb_gridview";
	/**
	 * Each prefix below gets the table index appended, e.g. table 2 uses "mtb_fieldkey2". The same
	 * prefix+index must appear in the control metadata, the dynamic entity properties and the
	 * model writes, or values won't reach their grid column.
	 */
	private static final String PREFIXKEY_FIELDKEY = "mtb_fieldkey";
	private static final String PREFIXKEY_FIELDNAME = "mtb_fieldname";
	private static final String PREFIXKEY_FIELDNAMEDES = "mtb_fieldnamedes";
	private static final String PREFIXKEY_FIELDDBTYPE = "mtb_fielddbtype";
	private static final String PREFIXKEY_MUSTINPUT = "mtb_mustinput";
	private static final String PREFIXKEY_ISPRIMARY = "mtb_isprimary";
	private static final String PREFIXKEY_FIELDLENGHT = "mtb_fieldlenght";

	/**
	 * Prefix of the flex panel that wraps each table's grid, suffixed with the table index like
	 * the column keys.
	 */
	private static final String PREFIXKEY_ENTRYFLEX = "mtb_flex";
	private static final String PREFIXKEY_ENTRYNAMETAG = "mtb_entrynametag";
	
	/**
	 * Status list given to every column as its lock setting, so cells are locked in the new, edit
	 * and view states.
	 */
	private static final String LOCKVALUE = "new,edit,view";
	/**
	 * Status list given as the visibility setting to each column except the field-key column,
	 * which receives an empty string instead.
	 */
	private static final String VISITVALUE = "init,new,edit,view,submit,audit";

	private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

	/**
	 * Reads the "entityId" custom parameter. When it is blank, it falls back to the id looked up
	 * for entity number "zytest_ttt111".
	 */
	private String getEntityId(FormShowParameter show) {
		String entityId = (String) show.getCustomParam("entityId");
		return StringUtils.isBlank(entityId) ? MetadataDao.getIdByNumber("zytest_ttt111", MetaCategory.Entity)
				: entityId;
	}

	/**
	 * Cache filled on the first getTables call. Every later event reuses it, so all of them see
	 * the same tables in the same order.
	 */
	@SuppressWarnings("rawtypes")
	private List<EntityTableDictUtil.EntityTableData> tables = null;
	/**
	 * 获取表格信息
	 */
	@SuppressWarnings("rawtypes")
	private List<EntityTableDictUtil.EntityTableData> getTables(String entityId) {
		// Once the cache is filled, it is returned whatever entityId is passed.
		if (tables != null) {
			return tables;
		}
		// Each entity in the metadata contributes whatever list getTableInfo returns. The order of
		// addition fixes the index that becomes the key suffix for that table.
		EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
		tables = new ArrayList<>();
		for (Entity<?, ?> entity : meta.getEntitys()) {
			List<EntityTableDictUtil.EntityTableData> tableList = EntityTableDictUtil.getTableInfo(meta, entity, false);
			tables.addAll(tableList);
		}
		return tables;
	}

	/**
	 * 动态加载自定义控件元数据
	 */
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		// The event source is the form's show parameter, which carries the entityId custom
		// parameter.
		FormShowParameter show = (FormShowParameter) e.getSource();
		List<EntityTableDictUtil.EntityTableData> alltables = getTables(getEntityId(show));
		// One entry targets the container with id "advconchildpanelap"; its items are the
		// control-metadata maps, one per table.
		Map<String, Object> mapHead = new HashMap<>();
		mapHead.put("id", "advconchildpanelap");
		mapHead.put("items", createEntryMeta(alltables));
		e.getItems().add(mapHead);
	}

	@SuppressWarnings("rawtypes")
	private List<Map<String, Object>> createEntryMeta(List<EntityTableDictUtil.EntityTableData> alltables) {
		// Table i's metadata is built with suffix i, keeping getTables order so client keys match
		// the server controls and the entity properties.
		List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>(alltables.size());
		for (int i = 0; i < alltables.size(); i++) {
			datas.add(createTableContainerAp(alltables.get(i), i).createControl());
		}
		return datas;
	}
	
	private void fillProp(Field<?> field,String key){
		field.setKey(key);
	}
	
	/**
	 * Copies the binding, key, width, caption, visibility and lock settings onto a column
	 * appearance. visit and lock are comma-separated status lists such as VISITVALUE and
	 * LOCKVALUE.
	 */
	private void fillFieldAp(FieldAp ap,String key,Field<?> field, LocaleString width,LocaleString name,String visit,String lock){
		ap.setField(field);
		ap.setKey(key);
		ap.setWidth(width);
		ap.setName(name);
		ap.setVisible(visit);
		ap.setLock(lock);
	}

	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
	}

	/**
	 * Server-side counterpart of loadCustomControlMetas. It builds the same containers as runtime
	 * controls and appends them to the form root, so the view can find the grids by key during
	 * binding.
	 */
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormRoot root = (FormRoot) getView().getRootControl();
		@SuppressWarnings("rawtypes")
		List<EntityTableDictUtil.EntityTableData> datas = getTables(getEntityId(getView().getFormShowParameter()));
		root.getItems().addAll(creatControl(datas));
	}

	@SuppressWarnings("rawtypes")
	private List<Container> creatControl(List<EntityTableDictUtil.EntityTableData> datas) {
		List<Container> controls = new ArrayList<Container>(1);
		int max = datas.size();
		for (int index = 0; index < max; index++) {
			// Built from the same appearance tree that loadCustomControlMetas sends, so both sides
			// carry identical keys.
			Container container = (Container) createTableContainerAp(datas.get(index), index).buildRuntimeControl();
			setView(container, getView());
			controls.add(container);
		}
		return controls;
	}

	/**
	 * Recursively gives every control in the tree the view and its model. Entry grids also get
	 * their own key as entry key, which ties grid mtb_gridview+i to the entry property of the same
	 * name registered in registDynamicProps.
	 */
	private void setView(Control control, IFormView view) {
		control.setView(view);
		control.setModel(view.getModel());
		if (control instanceof EntryGrid) {
			((EntryGrid) control).setEntryKey(control.getKey());
		}
		if (control instanceof Container) {
			for (Control ctl : ((Container) control).getItems()) {
				setView(ctl, view);
			}
		}
	}
	
	/**
	 * Vertical, non-wrapping flex panel whose children stretch across and stack from the start.
	 * The style is applied only when non-null.
	 */
	private FlexPanelAp createFlexPanel(String key,Style style){
		FlexPanelAp flex = new FlexPanelAp();
		flex.setKey(key);
		if(style != null){
			flex.setStyle(style); 
		}
		flex.setAlignItems("stretch");
		flex.setJustifyContent("flex-start");
		flex.setDirection("column");
		flex.setWrap(false);
		return flex;
	}

	/**
	 * For table i, builds outerflex i holding labelflex i (the caption) above mtb_flex i (the
	 * grid).
	 */
	@SuppressWarnings("rawtypes")
	private ContainerAp createTableContainerAp(EntityTableDictUtil.EntityTableData info, int i) {
		/*   FlexPanelAp
		 *  Label+entrygrid */
		Style outerFlexStyle = new Style();
		// Top and bottom padding of 10px and 15px separate consecutive tables.
		Padding pad = new Padding();
		pad.setTop("10px");
		pad.setBottom("15px");
		outerFlexStyle.setPadding(pad);
		FlexPanelAp outerFlex = createFlexPanel("outerflex"+i,outerFlexStyle);
		
		FlexPanelAp labelFlex = createFlexPanel("labelflex"+i,null);
		// Grow and shrink of 0 keep the caption panel at its natural size, while the grid's grow
		// of 1 takes the remaining space.
		labelFlex.setShrink(0);
		labelFlex.setGrow(0);
		
		FlexPanelAp entryFlex = createFlexPanel(PREFIXKEY_ENTRYFLEX+i,null);
		
		/*****Caption******/
		LabelAp captionAp = new LabelAp();
		// The caption text is the table name from the descriptor.
		captionAp.setKey("mtb_caption"+i);
		captionAp.setName(new LocaleString(info.tableName));
		captionAp.setFontSize(15);
		captionAp.setFontWeight("bold");
		/*样式*/
		Style captionStyle = new Style();
		Padding captionPad = new Padding();
		Border captionBorder = new Border();
		Margin margin = new Margin();
		margin.setBottom("5px");
		captionBorder.setLeft("4px_solid_#cccccc");
		captionStyle.setMargin(margin);
		captionAp.setStyle(captionStyle);
		captionPad.setLeft("10px");
		captionPad.setBottom("2px");
		captionStyle.setPadding(captionPad);
		captionStyle.setBorder(captionBorder);
		
		labelFlex.getItems().add(captionAp);
		
		/*******EntryGrid******/
		EntryAp entryAp = new EntryAp();
		entryAp.setGrow(1);
		/*分录字段*/
		FieldAp fieldKeyAp = new EntryFieldAp();
		Field<TextProp> fieldKey = new TextField();
		fillProp(fieldKey,PREFIXKEY_FIELDKEY+i);
		// This column alone gets an empty visibility string; the others use VISITVALUE.
		fillFieldAp(fieldKeyAp, PREFIXKEY_FIELDKEY+i, fieldKey, new LocaleString("16.6%"), new LocaleString(ResManager.loadKDString("实体字段标识", "EntityTableDictPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0])), "", LOCKVALUE);
		
		FieldAp fieldNameAp = new EntryFieldAp();
		Field<TextProp> fieldName = new TextField();
		fillProp(fieldName,PREFIXKEY_FIELDNAME+i);
		fillFieldAp(fieldNameAp, PREFIXKEY_FIELDNAME+i, fieldName, new LocaleString("16.6%"), new LocaleString(ResManager.loadKDString("字段编码", "EntityTableDictPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0])), VISITVALUE, LOCKVALUE);
		
		FieldAp fieldNameDesAp = new EntryFieldAp();
		Field<TextProp> fieldNameDes = new TextField();
		fillProp(fieldNameDes,PREFIXKEY_FIELDNAMEDES+i);
		fillFieldAp(fieldNameDesAp, PREFIXKEY_FIELDNAMEDES+i, fieldNameDes, new LocaleString("16.6%"), new LocaleString(ResManager.loadKDString("实体字段名称", "EntityTableDictPlugin_2", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0])), VISITVALUE, LOCKVALUE);
		
		FieldAp fieldDBTypeAp = new EntryFieldAp();
		Field<TextProp> fieldDBType = new TextField();
		fillProp(fieldDBType,PREFIXKEY_FIELDDBTYPE+i);
		fillFieldAp(fieldDBTypeAp, PREFIXKEY_FIELDDBTYPE+i, fieldDBType, new LocaleString("16.6%"), new LocaleString(ResManager.loadKDString("字段类型", "EntityTableDictPlugin_3", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0])), VISITVALUE, LOCKVALUE);
		
		FieldAp mustInputAp = new EntryFieldAp();
		Field<BooleanProp> mustInput = new CheckBoxField();
		fillProp(mustInput,PREFIXKEY_MUSTINPUT+i);
		fillFieldAp(mustInputAp, PREFIXKEY_MUSTINPUT+i, mustInput, new LocaleString("16.6%"), new LocaleString(ResManager.loadKDString("必填", "EntityTableDictPlugin_4", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0])), VISITVALUE, LOCKVALUE);
		
		
		FieldAp fieldLenghtAp = new EntryFieldAp();
		Field<TextProp> fieldLenght = new TextField();
		fillProp(fieldLenght,PREFIXKEY_FIELDLENGHT+i);
		fillFieldAp(fieldLenghtAp, PREFIXKEY_FIELDLENGHT+i, fieldLenght, new LocaleString("16.6%"), new LocaleString(ResManager.loadKDString("字段长度", "EntityTableDictPlugin_5", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0])), VISITVALUE, LOCKVALUE);
		
		FieldAp primaryAp = new EntryFieldAp();
		Field<BooleanProp> primary = new CheckBoxField();
		fillProp(primary,PREFIXKEY_ISPRIMARY+i);
		fillFieldAp(primaryAp, PREFIXKEY_ISPRIMARY+i, primary, new LocaleString("16.6%"), new LocaleString(ResManager.loadKDString("是否主键", "EntityTableDictPlugin_6", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0])), VISITVALUE, LOCKVALUE);
		
		
		entryAp.setKey(PREFIXKEY_ENTRYGRID+i);
		
		// Display order differs from construction order: key, description, name, type, length,
		// required, primary key. Binding is by key, so reordering here changes only the layout.
		entryAp.getItems().add(fieldKeyAp);
		entryAp.getItems().add(fieldNameDesAp);
		entryAp.getItems().add(fieldNameAp);
		entryAp.getItems().add(fieldDBTypeAp);
		entryAp.getItems().add(fieldLenghtAp);
		entryAp.getItems().add(mustInputAp);
		entryAp.getItems().add(primaryAp);
		
		entryFlex.getItems().add(entryAp);
		
		outerFlex.getItems().add(labelFlex);
		outerFlex.getItems().add(entryFlex);
		
		return outerFlex;
	}

	/**
	 * Only the "toolbar" control is registered, so its items (including export) reach itemClick.
	 */
	public void registerListener(EventObject e) {
		/** 添加事件监听，在此添加控件的事件监听 **/
		this.addItemClickListeners("toolbar");
	}

	/**
	 * Fills each grid in getTables order, so fill index i lands on grid mtb_gridview+i. It then
	 * sets the "caption" field to the entity's number.
	 */
	public void afterCreateNewData(EventObject e) {
		@SuppressWarnings("rawtypes")
		List<EntityTableDictUtil.EntityTableData> alltables = getTables(getEntityId(getView().getFormShowParameter()));
		int i = 0;
		for (EntityTableDictUtil.EntityTableData tableInfo : alltables) {
			fillEntryInfo(tableInfo, i);
			i++;
		}
		String entityId = getEntityId(getView().getFormShowParameter());
		this.getModel().setValue("caption", String.format(ResManager.loadKDString("实体： %s", "EntityTableDictPlugin_7", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),
				MetadataDao.getEntityNumberById(entityId)));
	}

	@SuppressWarnings("rawtypes")
	private void fillEntryInfo(EntityTableDictUtil.EntityTableData info, int index) {
		// Clears existing rows, then creates exactly one row per column, so row i holds info.cols
		// element i; e.g. a table with 5 columns gets rows 0 to 4.
		this.getModel().deleteEntryData(PREFIXKEY_ENTRYGRID+index);
		this.getModel().batchCreateNewEntryRow(PREFIXKEY_ENTRYGRID+index, info.cols.size());
		int i = 0;
		for (EntityTableDictUtil.ColumnDesc col : info.cols) {
			// Each property name written here exists on the entry only because registDynamicProps
			// registered it with the same prefix+index.
			this.getModel().setValue(PREFIXKEY_FIELDKEY+index, col.key, i);
			this.getModel().setValue(PREFIXKEY_FIELDNAME+index, col.fieldName, i);
			this.getModel().setValue(PREFIXKEY_FIELDNAMEDES+index, col.des, i);
			this.getModel().setValue(PREFIXKEY_FIELDDBTYPE+index, col.typeName, i);
			this.getModel().setValue(PREFIXKEY_MUSTINPUT+index, col.mustInput, i);
			this.getModel().setValue(PREFIXKEY_ISPRIMARY+index, col.isPrimary, i);
			this.getModel().setValue(PREFIXKEY_FIELDLENGHT+index, col.length, i);
			i++;
		}
		// Asks the view to refresh these keys so the newly written values are shown.
		this.getView().updateView("tablecaption"+index);
		this.getView().updateView(PREFIXKEY_ENTRYGRID+index);
	}

	/**
	 * Only the "export" item is handled. An IOException is logged and shown as an error
	 * notification rather than rethrown.
	 */
	public void itemClick(ItemClickEvent evt) {
		/** 事件处理代码，在此根据事件决定处理逻辑 **/
		if ("export".equals(evt.getItemKey())) {
			try {
				doExport();
			} catch (IOException e) {
				log.error(e);
				this.getView().showErrorNotification(ResManager.loadKDString("导出失败", "EntityTableDictPlugin_16", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
			}
		}
	}
	
	/**
	 * The platform asks for the form's entity type. Per-table entries are registered on a clone
	 * rather than on the original object, and the clone is handed back as the new type.
	 */
	public void getEntityType(GetEntityTypeEventArgs e) {
		MainEntityType oldMainType = e.getOriginalEntityType();
        // 动态注册新的扩展属性到实体中
		MainEntityType newMainType = null;
		try {
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException exp) {
			// A failed clone is wrapped in a KDException with error code "DynamicCreateCardEntry".
			throw new KDException(exp, new ErrorCode("DynamicCreateCardEntry",
                            exp.getMessage()));
		}
		this.registDynamicProps(newMainType);
        // 把新的EntityType保存至事件的对象中
		e.setNewEntityType(newMainType);
	}
	
	@SuppressWarnings("rawtypes")
	private void registDynamicProps(MainEntityType newMainType) {
		// Uses the cached tables, so the number of entries registered equals the number of grids
		// built in beforeBindData.
		List<EntityTableDictUtil.EntityTableData> datas = getTables(getEntityId(getView().getFormShowParameter()));
		for(int i=0; i<datas.size(); i++) {
		    // Reuses an entry type already present under this key. Otherwise it creates one,
		    // marked dbIgnore with an empty alias, and registers it as a collection property on
		    // the main type.
		    EntryType entryType = (EntryType)newMainType.getAllEntities().get(PREFIXKEY_ENTRYGRID+i);
		    if(entryType == null) {
		        entryType = new EntryType();
		        ((EntryType)entryType).setName(PREFIXKEY_ENTRYGRID+i);
		        ((EntryType)entryType).setAlias("");
		        ((EntryType)entryType).setDbIgnore(true);
		        EntryProp prop = new EntryProp(PREFIXKEY_ENTRYGRID+i, ((EntryType)entryType));
		        // Zero default rows: the rows come from fillEntryInfo, which creates one per
		        // column.
		        prop.setDefaultRows(0);
		        newMainType.registerCollectionProperty(prop);
		    }
		   
	        // Every column property is named prefix+i to match the FieldAp key of its grid column.
	        // Each is marked dbIgnore with an empty alias by the creat helpers.
	        TextProp fieldkey = creatTextProp(PREFIXKEY_FIELDKEY+i, ResManager.loadKDString("字段编码", "EntityTableDictPlugin_8", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
	        ((EntryType)entryType).registerSimpleProperty(fieldkey);
	        
	        TextProp fieldname = creatTextProp(PREFIXKEY_FIELDNAME+i, ResManager.loadKDString("字段名", "EntityTableDictPlugin_9", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
	        ((EntryType)entryType).registerSimpleProperty(fieldname);
	        
	        TextProp fieldnamedes = creatTextProp(PREFIXKEY_FIELDNAMEDES+i, ResManager.loadKDString("字段描述", "EntityTableDictPlugin_10", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
	        ((EntryType)entryType).registerSimpleProperty(fieldnamedes);
	        
	        TextProp fielddbtype = creatTextProp(PREFIXKEY_FIELDDBTYPE+i, ResManager.loadKDString("字段类型", "EntityTableDictPlugin_11", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
	        ((EntryType)entryType).registerSimpleProperty(fielddbtype);
	        
	        TextProp fieldlenght = creatTextProp(PREFIXKEY_FIELDLENGHT+i, ResManager.loadKDString("字段长度", "EntityTableDictPlugin_12", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
	        ((EntryType)entryType).registerSimpleProperty(fieldlenght);
	        
	        BooleanProp isprimary = creatBooleanProp(PREFIXKEY_ISPRIMARY+i, ResManager.loadKDString("主键", "EntityTableDictPlugin_13", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
	        ((EntryType)entryType).registerSimpleProperty(isprimary);
	        
	        BooleanProp mustinput = creatBooleanProp(PREFIXKEY_MUSTINPUT+i, ResManager.loadKDString("必录", "EntityTableDictPlugin_14", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
	        ((EntryType)entryType).registerSimpleProperty(mustinput);
	        
	        /*序号*/
	        BigIntProp seqProp = new BigIntProp();
	         seqProp.setName("seq");
	         seqProp.setDbIgnore(true);
	         seqProp.setDisplayName(new LocaleString(ResManager.loadKDString("序号", "EntityTableDictPlugin_15", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0])));
	         seqProp.setAlias("");
	        ((EntryType)entryType).registerSimpleProperty(seqProp);
		}
	}
	
	/**
	 * Builds a dbIgnore boolean property named key with name as its display text; used for the
	 * required and primary-key columns.
	 */
	private BooleanProp creatBooleanProp(String key,String name) {
		BooleanProp booleanProp = new BooleanProp();
		booleanProp.setName(key);
		booleanProp.setDisplayName(new LocaleString(name));
		booleanProp.setDbIgnore(true);
		booleanProp.setAlias("");
		return booleanProp;
	}
	
	/**
	 * Builds a dbIgnore text property named key with name as its display text; used for the five
	 * text columns.
	 */
	private TextProp creatTextProp(String key,String name) {
		TextProp textProp = new TextProp();
		textProp.setName(key);
        textProp.setDisplayName(new LocaleString(name));
        textProp.setDbIgnore(true);
        textProp.setAlias("");
        return textProp;
	}
	
	/**
	 * Exports only the current entity: its id goes in a one-element list and again as the third
	 * argument. An IOException is passed back to itemClick.
	 */
	private void doExport() throws IOException {
		List<String> entityList = new ArrayList<String>();
		entityList.add(getEntityId(getView().getFormShowParameter()));
		DataExportUtil.exportExcel(getView(), entityList, getEntityId(getView().getFormShowParameter()));
    }

}
