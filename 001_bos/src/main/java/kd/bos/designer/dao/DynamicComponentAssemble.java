/*
 * Builds the default layout and data model that a new form gets when it is created from one of the
 * bill or base-data templates whose fixed ids are declared below. For the two bill templates,
 * genNewBillTemplate adds an advanced panel that holds an entry grid with modifier and modify-date
 * columns, adds the matching entity items and add/delete row operations, restyles the PC layout,
 * and then extends the mobile form and mobile list metadata held by the BillFormAp. For base-data
 * templates, genNewBaseTemplate restyles the layout and, when the parent inherits from the base
 * template, adjusts the name field and network control. Every method changes the passed
 * FormMetadata and EntityMetadata in place. Controls and entity items are linked by sharing
 * generated ids, so the order in which ids are created and read matters.
 */
package kd.bos.designer.dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.ModifierField;
import kd.bos.metadata.entity.businessfield.ModifyDateField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.operation.EntryOpParameter;
import kd.bos.metadata.entity.operation.NetCtrlOperation;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.AdvConAp;
import kd.bos.metadata.form.container.AdvConBarItemAp;
import kd.bos.metadata.form.container.AdvConChildPanelAp;
import kd.bos.metadata.form.container.AdvConSummaryPanelAp;
import kd.bos.metadata.form.container.AdvConToolbarAp;
import kd.bos.metadata.form.container.LayoutFlexAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.mcontrol.MBarItemAp;
import kd.bos.metadata.form.mcontrol.MToolbarAp;
import kd.bos.metadata.form.mcontrol.MobFilterPanelAp;
import kd.bos.metadata.form.mcontrol.MobFilterSortAp;
import kd.bos.metadata.form.mcontrol.MobSortPanelAp;
import kd.bos.metadata.list.CardFlexPanelAp;
import kd.bos.metadata.list.CardListColumnAp;
import kd.bos.metadata.list.CardRowPanelAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicComponentAssemble {
	private static final String BOS_BILLTPL = "00305e8b000006ac";//单据模版
	private static final String BOS_BILLORGTPL = "ab7efc31000010ac";//单据组织模版
    private static final String BOS_BSASETPL = "1942c188000065ac";//基础资料模板
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";//应用id
	private static final String BOS_BASEGROUPORGTPL = "6138b0d200000eac";//基础资料组织分组模板
	private static final String BOS_BASEGROUPTPL = "5f7203ba00002eac";//基础资料分组模板
	private static final String BOS_BASEORGTPL = "ab7efc31000015ac";//基础资料组织模板
	private static final String BOS_BASETREEORGTPL = "b0d31cea000006ac";//基础资料所属组织树模板
	private static final String BOS_BASETREETPL = "b0d31cea000001ac";//基础资料树形模板
	/**
	 * Fixed id of the PC form's content panel. adjustmentLayout looks it up, and the new advanced
	 * panel is placed under it as a child.
	 */
	private static final String CONTENT_PANEL_ID = "sb5ReliwR1";
	/**
	 * Fixed id of the basic-info panel; adjustmentLayout looks it up and gives it a white
	 * background.
	 */
	private static final String BSINFO_PANEL_ID = "mqK0FWAH2I";
	/**
	 * Fixed id of the attachment panel. adjustmentLayout looks it up only if present and moves it
	 * below the advanced panel.
	 */
	private static final String ATTACHMENT_PANEL_ID = "rrz4n5821A";

	/**
	 * 动态组装<br/>
	 * 【使用说明】
	 * <p/>
	 * 1、分录<br/>
	 * 2、修改人<br/>
	 * 3、修改时间<br/>
	 * @param formMeta
	 * @param entityMeta
	 * @param parentId
	 */
	protected static void genNewBillTemplate(FormMetadata formMeta,
			EntityMetadata entityMeta, String modelType, String parentId) {
		// Only the plain bill template and the bill-organisation template continue past this
		// check. Any other parent, a blank parent, or missing metadata leaves both metadata
		// objects untouched.
		if (formMeta == null || entityMeta == null || StringUtils.isBlank(parentId)
				|| !(BOS_BILLTPL.equals(parentId) || BOS_BILLORGTPL.equals(parentId))) return;
		//高级面板
		// 定义分录entry
		String advconapId = Uuid16.create().toString();
		// The panel's id is generated up front because addControl uses it as the parent id of
		// every child container it creates.
		AdvConAp advconap = new AdvConAp();

		advconap.setKey("advconap");
		advconap.setName(ResManager.getLocaleString("分录", "DynamicComponentAssemble_0",BOS_DESIGNER_PLUGIN));
		advconap.setId(advconapId);
		// Index 2 within the content panel. adjustmentLayout later gives the attachment panel
		// index 3 so that it follows this panel.
		advconap.setIndex(2);
		advconap.setParentId(CONTENT_PANEL_ID);
		advconap.setCollapsible(true);
		advconap.setGrow(0);
		advconap.setShrink(0);

		//创建高级面板子控件容器
		addControl(formMeta, entityMeta, advconap);
		//调整布局结构
		adjustmentLayout(formMeta, advconap);
		//生成移动表单
		genMobBillFormTemplate(formMeta, parentId);
		//生成移动列表表单 1、生成移动卡片列表 2、过滤面板
		genMobListBillFormTemplate(formMeta, parentId);
	}

	/**
	 * 基础资料参考单据模板
	 * @param formMeta
	 * @param entityMeta
	 * @param modelType
	 * @param parentId
	 */
	protected static void genNewBaseTemplate(FormMetadata formMeta,
			EntityMetadata entityMeta, String modelType, String parentId){
		// Unlike the bill path, entityMeta is not part of this guard and is passed straight on to
		// isAdjustNetCtrlOperation.
		if (formMeta == null || StringUtils.isBlank(parentId)) return;
		boolean isBaseTpl = false;

		// The layout is restyled only when the parent is one of these six base-data template ids.
		// The entity adjustment below is decided separately, by the inherit path.
		if(BOS_BSASETPL.equals(parentId) || BOS_BASEGROUPORGTPL.equals(parentId) || BOS_BASEGROUPTPL.equals(parentId) ||
				BOS_BASEORGTPL.equals(parentId) || BOS_BASETREEORGTPL.equals(parentId) || BOS_BASETREETPL.equals(parentId))
			isBaseTpl = true;
		if(isBaseTpl){
			adjsutMentBaseTplLayout(formMeta);
		}

		// Runs whether or not the layout step ran, so a parent outside the six ids still gets the
		// entity changes if it inherits from the base template.
		isAdjustNetCtrlOperation(parentId, entityMeta, modelType);
	}
	
	/**
	 * Decides whether the parent is the base-data template itself or inherits from it. Only in
	 * that case are the entity name field and network control adjusted.
	 */
	private static void isAdjustNetCtrlOperation(String parentId,
			final EntityMetadata entityMeta, String modelType) {
		// 继承自基础资料模板时调整实体属性及网控操作
		boolean isBaseTpl = false;
		if (BOS_BSASETPL.equals(parentId)) {
			isBaseTpl = true;
		} else {
			// Loads only the id and inheritpath of the parent form metadata, through the cache.
			// For example, a parent whose inheritpath string includes the base template id counts
			// as a base template even though parentId differs.
			DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(parentId, "bos_formmeta", "id,inheritpath");
			String inheritpath = parent.getString("inheritpath");
			if (StringUtils.isNotBlank(inheritpath) && inheritpath.contains(BOS_BSASETPL)) {// 基础资料模板
				isBaseTpl = true;
			}
		}
		if (isBaseTpl) {
			adjsutMentBaseEntity(entityMeta, modelType);
		}
	}
	//修改实体基本属性
	private static void adjsutMentBaseEntity(EntityMetadata entityMeta, String modelType) {
		List<EntityItem<?>> entityList = entityMeta.getItems();
		/*修改名称属性*/
		MuliLangTextField nameField = (MuliLangTextField) entityMeta.getItemById("8oq6R4m9CF");
		nameField.setGL(true);
		// The field is already an item of the entity, so it is only added when it is missing
		// from the list.
		if (!entityList.contains(nameField)) {
			entityList.add(nameField);
		}
		// There is no check for an existing submit entry, so each call with this model type
		// appends one more NetCtrlOperation with the same fixed id and key.
		if (StringUtils.equals("BaseFormModel", modelType)) {
			List<NetCtrlOperation> networkControl = entityMeta.getRootEntity().getNetworkControl();
			NetCtrlOperation submitCtrl = new NetCtrlOperation();
			submitCtrl.setGroupId("default_netctrl");
			submitCtrl.setOperationKey("submit");
			submitCtrl.setId("c91d5125000034ac");
			submitCtrl.setKey("default_netctrl_submit");
			submitCtrl.setInherit(true);
			networkControl.add(submitCtrl);
		}
	}
	
	/**
	 * 调整基础资料模板布局
	 * @param formMeta
	 */
	private static void adjsutMentBaseTplLayout(FormMetadata formMeta) {
		// The root and title background colours are set before any null checks below, so they
		// always apply. The border is applied only when the content panel already has both a Style
		// and a Padding.
		FormAp formAp = formMeta.getRootAp();
		formAp.setBackColor("#E2E7EF");

		// Both panels are looked up by fixed id and used without a null check, so the template
		// must contain them.
		ControlAp titlepanel = formMeta.getItem("LL4BVAnADa");
		titlepanel.setBackColor("#ffffff");


		ControlAp conentpanel = formMeta.getItem("PxNfkkak4s");
		conentpanel.setGrow(0);
		conentpanel.setBackColor("#ffffff");

		Style conentpanelStyle = conentpanel.getStyle();
		if (conentpanelStyle == null){
			return;
		}
		Padding conentpanelPadding = conentpanelStyle.getPadding();
		if (conentpanelPadding == null)return;
		conentpanelPadding.setLeft("2px");
		conentpanelPadding.setRight("");

		// A new Border replaces whatever border the content panel's style had: all four sides get
		// 10px in the same grey as the form background.
		Border conentpanelBorder = new Border();
		conentpanelBorder.setBottom("10px_solid_#E2E7EF");
		conentpanelBorder.setLeft("10px_solid_#E2E7EF");
		conentpanelBorder.setRight("10px_solid_#E2E7EF");
		conentpanelBorder.setTop("10px_solid_#E2E7EF");
		conentpanelStyle.setBorder(conentpanelBorder);
	}
	
	//添加控件
	private static void addControl(FormMetadata formMeta, EntityMetadata entityMeta,AdvConAp advconap) {
		// Items are appended to the form's live item list, so they become part of formMeta
		// directly. Each control's parentId is taken from a container created earlier in this
		// method, which fixes the order in which they are built.
		List<ControlAp<?>> list = formMeta.getItems();
		//高级面板摘要容器
		AdvConSummaryPanelAp advconSummarypanelAp = new AdvConSummaryPanelAp();
		advconSummarypanelAp.setId(Uuid16.create().toString());
		advconSummarypanelAp.setKey("advconsummarypanelap");
		advconSummarypanelAp.setName(ResManager.getLocaleString("高级面板摘要容器", "DynamicComponentAssemble_1",BOS_DESIGNER_PLUGIN));
		// The summary panel is given no index, unlike the toolbar (1) and the child panel (2).
		advconSummarypanelAp.setParentId(advconap.getId());

//		高级面板工具栏
		AdvConToolbarAp advConToolbarAp = new AdvConToolbarAp();
		advConToolbarAp.setId(Uuid16.create().toString());
		advConToolbarAp.setKey("advcontoolbarap");
		advConToolbarAp.setName(ResManager.getLocaleString("高级面板工具栏", "DynamicComponentAssemble_2",BOS_DESIGNER_PLUGIN));
		advConToolbarAp.setParentId(advconap.getId());
		advConToolbarAp.setIndex(1);

//		高级面板子容器
		AdvConChildPanelAp advConChildPanelAp = new AdvConChildPanelAp();
		advConChildPanelAp.setId(Uuid16.create().toString());
		advConChildPanelAp.setKey("advconchildcanelap");
		advConChildPanelAp.setName(ResManager.getLocaleString("高级面板子容器", "DynamicComponentAssemble_3",BOS_DESIGNER_PLUGIN));
		advConChildPanelAp.setParentId(advconap.getId());
		advConChildPanelAp.setIndex(2);

		// The child panel stacks its content vertically, does not wrap, and stretches children
		// across the width so that the entry grid fills the panel.
		advConChildPanelAp.setDirection("column");
		advConChildPanelAp.setWrap(false);
		advConChildPanelAp.setAlignItems("stretch");

		//增行
		AdvConBarItemAp tbNew = new AdvConBarItemAp();
		tbNew.setId(Uuid16.create().toString());
		tbNew.setKey("tb_new");
		tbNew.setName(ResManager.getLocaleString("增行", "DynamicComponentAssemble_4",BOS_DESIGNER_PLUGIN));
		tbNew.setOperationKey("newentry");
		tbNew.setParentId(advConToolbarAp.getId());
		tbNew.setIndex(0);
		//删行
		AdvConBarItemAp tbDel = new AdvConBarItemAp();
		tbDel.setId(Uuid16.create().toString());
		tbDel.setKey("tb_del");
		tbDel.setName(ResManager.getLocaleString("删行", "DynamicComponentAssemble_5",BOS_DESIGNER_PLUGIN));
		tbDel.setOperationKey("deleteentry");
		tbDel.setParentId(advConToolbarAp.getId());
		// Both toolbar buttons are given index 0 within the toolbar.
		tbDel.setIndex(0);

		//高级面板分录
		EntryAp entryAp = new EntryAp();

		entryAp.setKey("entryentity");
		entryAp.setName(ResManager.getLocaleString("单据体", "DynamicComponentAssemble_6",BOS_DESIGNER_PLUGIN));
		entryAp.setParentId(advConChildPanelAp.getId());
		entryAp.setId(Uuid16.create().toString());
		entryAp.setShowSeq(true);
		entryAp.setShowSelChexkbox(true);

		// Both grid columns are hidden. Their generated ids are reused below as the ids of the
		// ModifierField and ModifyDateField entity items.
		EntryFieldAp modifierAp = createEntryFieldAp("modifierfield", ResManager.getLocaleString("修改人","DynamicComponentAssemble_7",BOS_DESIGNER_PLUGIN), 0, entryAp.getId());
		EntryFieldAp modifyDateAp = createEntryFieldAp("modifydatefield", ResManager.getLocaleString("修改时间", "DynamicComponentAssemble_8",BOS_DESIGNER_PLUGIN), 1, entryAp.getId());

		list.add(advconap);
		list.add(advconSummarypanelAp);
		list.add(advConToolbarAp);
		list.add(advConChildPanelAp);
		list.add(tbNew);
		list.add(tbDel);
		list.add(entryAp);
		list.add(modifierAp);
		list.add(modifyDateAp);

		EntryEntity entryEntity = new EntryEntity();
		// The entry entity takes the grid control's id, and the grid points back to it through
		// entryId. The same id therefore names both the layout control and the data entry.
		entryEntity.setId(entryAp.getId());
		entryAp.setEntryId(entryEntity.getId());
		
		entryEntity.setKey("entryentity");
		entryEntity.setName(ResManager.getLocaleString("单据体", "DynamicComponentAssemble_6",BOS_DESIGNER_PLUGIN));
		entryEntity.setParentId(entityMeta.getRootEntity().getId());

		ModifierField modifier = new ModifierField();
		// Sharing the column control's id ties this field to the modifierAp column;
		// createEntryFieldAp also set that column's fieldId to the same id.
		modifier.setId(modifierAp.getId());
		modifier.setName(ResManager.getLocaleString("修改人", "DynamicComponentAssemble_7",BOS_DESIGNER_PLUGIN));
		modifier.setParentId(entryEntity.getId());
		modifier.setNumberProp("number");
		modifier.setKey("modifierfield");
		modifier.setFieldName("fmodifierfield");
		modifier.setEditSearchProp("number");
		modifier.setDisplayProp("name");
		// The modifier field references a fixed base entity id and is searched by number and shown
		// by name.
		modifier.setBaseEntityId("68bde9ca00000eac");

		ModifyDateField modifierDate = new ModifyDateField();
		modifierDate.setId(modifyDateAp.getId());
		modifierDate.setKey("modifydatefield");
		modifierDate.setName(ResManager.getLocaleString("修改时间", "DynamicComponentAssemble_8",BOS_DESIGNER_PLUGIN));
		modifierDate.setParentId(entryEntity.getId());
		modifierDate.setFieldName("fmodifydatefield");

		Operation newEntry = new Operation();
		newEntry.setId(Uuid16.create().toString());
		newEntry.setKey("newentry");
		newEntry.setName(ResManager.getLocaleString("新增分录", "DynamicComponentAssemble_9",BOS_DESIGNER_PLUGIN));
		newEntry.setOperationType("newentry");

		// Each operation's parameter binds it to the new entry entity's id, so add-row and
		// delete-row act on this grid.
		EntryOpParameter newOpParam = new EntryOpParameter();
		newOpParam.setEntryId(entryEntity.getId());
		newEntry.setParameter(newOpParam);

		Operation deleteEntry = new Operation();
		deleteEntry.setId(Uuid16.create().toString());
		deleteEntry.setKey("deleteentry");
		deleteEntry.setName(ResManager.getLocaleString("删除分录", "DynamicComponentAssemble_10",BOS_DESIGNER_PLUGIN));
		deleteEntry.setOperationType("deleteentry");

		EntryOpParameter delOpParam = new EntryOpParameter();
		delOpParam.setEntryId(entryEntity.getId());
		deleteEntry.setParameter(delOpParam);

		// The entry entity is appended before its two fields. All three go into the flat item list
		// and are linked only by parentId.
		List<EntityItem<?>> entityList = entityMeta.getItems();
		entityList.add(entryEntity);
		entityList.add(modifier);
		entityList.add(modifierDate);

		List<Operation> operations = entityMeta.getRootEntity().getOperations();
		operations.add(newEntry);
		operations.add(deleteEntry);
	}

	//调整布局结构
	private static void adjustmentLayout(FormMetadata formMeta,AdvConAp advconap) {

		// Gives the form a grey background and white panels, with 10px grey borders and margins
		// that show as gaps between the panels.
		FormAp formAp = formMeta.getRootAp();
		formAp.setBackColor("#E2E7EF");

		ControlAp contentPanelAp = formMeta.getItem(CONTENT_PANEL_ID);
		contentPanelAp.setBackColor("");

		// Changes the content panel's existing border in place, so the panel must already have a
		// Style with a Border.
		Border contentPanelBorder = contentPanelAp.getStyle().getBorder();
		contentPanelBorder.setBottom("10px_solid_#E2E7EF");
		contentPanelBorder.setTop("10px_solid_#E2E7EF");
		contentPanelBorder.setLeft("10px_solid_#E2E7EF");
		contentPanelBorder.setRight("10px_solid_#E2E7EF");

		ControlAp bsinfoAp = formMeta.getItem(BSINFO_PANEL_ID);
		bsinfoAp.setBackColor("#ffffff");

		ControlAp attachmentpanel = formMeta.getItem(ATTACHMENT_PANEL_ID);
		if (attachmentpanel != null) {
			// Both the Style and the Margin are created when missing, so the attachment panel
			// always ends up with a 10px top margin.
			Style attachStyle =
					attachmentpanel.getStyle() == null ? new Style() : attachmentpanel.getStyle();
			Margin attachMargin =
					attachStyle.getMargin() == null ? new Margin() : attachStyle.getMargin();
			attachMargin.setTop("10px");
			attachStyle.setMargin(attachMargin);
			attachmentpanel.setStyle(attachStyle);
			attachmentpanel.setBackColor("#ffffff");
			// 附件面板放到高级面板下面
			attachmentpanel.setIndex(3);
		}

		// A fresh Style replaces any style the advanced panel had. It adds a 10px top gap above
		// the panel.
		Style advStyle = new Style();
		Margin advMargin = new Margin();
		advMargin.setTop("10px");
		advStyle.setMargin(advMargin);

		advconap.setBackColor("#ffffff");
		advconap.setStyle(advStyle);
	}

	/**
	 * Fills the mobile form kept inside the bill form's root. It groups fields into two flex
	 * containers, restyles the save button, and adds a submit button. For the organisation
	 * template it also adds an organisation field.
	 */
	private static void genMobBillFormTemplate(FormMetadata formMeta, String parentId) {
		if (formMeta == null || formMeta.getRootAp() == null) return;
		FormAp formAp = formMeta.getRootAp();
		if (!(formAp instanceof BillFormAp)) return;
		FormMetadata mobMeta = ((BillFormAp) formAp).getMobMeta();
		List<ControlAp<?>> mobListItems = mobMeta.getItems();
		String mobRootId = mobMeta.getRootAp().getId();

		// Mobile controls are indexed by key. If two controls share a key, the one later in the
		// list wins.
		Map<String,ControlAp> mobKeyMap = new HashMap<>(mobListItems.size());
		for (ControlAp control : mobMeta.getItems()) {
			mobKeyMap.put(control.getKey(),control);
		}

		// The two containers sit at indexes 0 and 1 under the mobile root. Only the second gets a
		// 10px top margin, which separates the groups.
		LayoutFlexAp layoutFlexAp = createLayoutFlexAp("layoutflexap", ResManager.getLocaleString("字段布局容器", "DynamicComponentAssemble_11",BOS_DESIGNER_PLUGIN), 0, mobRootId);
		LayoutFlexAp layoutFlexAp1 = createLayoutFlexAp("layoutflexap1", ResManager.getLocaleString("字段布局容器", "DynamicComponentAssemble_11",BOS_DESIGNER_PLUGIN), 1, mobRootId);
		Style layoutFlexStyle = new Style();
		Margin layoutFlexMargin = new Margin();
		layoutFlexMargin.setTop("10px");
		layoutFlexStyle.setMargin(layoutFlexMargin);
		layoutFlexAp1.setStyle(layoutFlexStyle);
		mobListItems.add(layoutFlexAp);
		mobListItems.add(layoutFlexAp1);

		// If the mobile form already has a billno control, it is moved into the first container.
		// Otherwise the PC control with the fixed id is copied in its place at the same index 0.
		FieldAp billNoFiledAp = (FieldAp) mobKeyMap.get("billno");
		if (billNoFiledAp != null) {
			billNoFiledAp.setParentId(layoutFlexAp.getId());
			billNoFiledAp.setIndex(0);
			billNoFiledAp.setMobFieldPattern(1);
		} else {
			// ControlConvertFieldAp copies the key, name and field id from the PC form's control.
			// It gives the copy a new id, so the mobile control is separate but bound to the same
			// field.
			mobListItems.add(ControlConvertFieldAp(formMeta,"l0yky0Xm63", layoutFlexAp.getId(),0));
		}

		mobListItems.add(ControlConvertFieldAp(formMeta,"6q69iznvHX", layoutFlexAp.getId(),1));

		FieldAp auditorFieldAp = ControlConvertFieldAp(formMeta,"GnxpBjqGJ5", layoutFlexAp1.getId(),0);
		mobListItems.add(auditorFieldAp);

		mobListItems.add(ControlConvertFieldAp(formMeta,"mGJPp5Qux7", layoutFlexAp1.getId(),1));

		//修改工具栏样式
		MToolbarAp mToolbarAp = (MToolbarAp) mobKeyMap.get("tbmain");
		mToolbarAp.setGrow(0);
		mToolbarAp.setShrink(0);
		mToolbarAp.setItemStyle(1);
		mToolbarAp.setTextStyle(0);
		//保存按钮
		MBarItemAp saveBarItemAp = (MBarItemAp) mobKeyMap.get("bar_save");
		saveBarItemAp.setBackColor("#ffffff");
		saveBarItemAp.setForeColor("#212121");
		saveBarItemAp.setFontSize(14);
		saveBarItemAp.setRadius("4px");
		Style savebtApStyle = new Style();
		Border saveBarItemAPBorder = new Border();
		saveBarItemAPBorder.setBottom("0.5px_solid_#cccccc");
		saveBarItemAPBorder.setTop("0.5px_solid_#cccccc");
		saveBarItemAPBorder.setLeft("0.5px_solid_#cccccc");
		saveBarItemAPBorder.setRight("0.5px_solid_#cccccc");
		savebtApStyle.setBorder(saveBarItemAPBorder);
		Margin saveBarItemAPMargin = new Margin();
		saveBarItemAPMargin.setLeft("6px");
		saveBarItemAPMargin.setRight("6px");
		savebtApStyle.setMargin(saveBarItemAPMargin);
		saveBarItemAp.setStyle(savebtApStyle);
		//提交按钮
		MBarItemAp mBarItemAp = new MBarItemAp();
		mBarItemAp.setId(Uuid16.create().toString());
		mBarItemAp.setKey("bar_submit");
		mBarItemAp.setName(ResManager.getLocaleString("提交", "DynamicComponentAssemble_12",BOS_DESIGNER_PLUGIN));
		mBarItemAp.setOperationKey("submit");
		mBarItemAp.setIndex(1);
		mBarItemAp.setParentId(mToolbarAp.getId());
		mBarItemAp.setFontSize(14);
		mBarItemAp.setRadius("4px");
		Style submitbtApStyle = new Style();
		Margin submitBtApMargin = new Margin();
		submitBtApMargin.setLeft("6px");
		submitBtApMargin.setRight("6px");
		submitbtApStyle.setMargin(submitBtApMargin);
		mBarItemAp.setStyle(submitbtApStyle);
		mobListItems.add(mBarItemAp);

		//BillEntityType_Org 单据组织类型
		if (BOS_BILLORGTPL.equals(parentId)) {
			LayoutFlexAp layoutFlexAp2 = createLayoutFlexAp("layoutflexap2", ResManager.getLocaleString("字段布局容器", "DynamicComponentAssemble_11",BOS_DESIGNER_PLUGIN), 1, mobRootId);
			layoutFlexAp2.setStyle(layoutFlexStyle);
			layoutFlexAp1.setIndex(2);
			mobListItems.add(layoutFlexAp2);

			FieldAp orgFieldAp = ControlConvertFieldAp(formMeta,"MwLyMGIJQa", layoutFlexAp2.getId(),0);
			mobListItems.add(orgFieldAp);
		}

	}

	//生成移动列表--过滤面板，卡片布局容器，卡片行容器 3、其他控件根据模板定 不会自动生成
	private static void genMobListBillFormTemplate(FormMetadata formMeta, String parentId) {
		if (formMeta == null || formMeta.getRootAp() == null) return;
		FormAp formAp = formMeta.getRootAp();
		if (!(formAp instanceof BillFormAp)) return;
		FormMetadata mobListMeta = ((BillFormAp) formAp).getMobListMeta();
		List<ControlAp<?>> mobListItems = mobListMeta.getItems();

		// Unlike the mobile form, list controls are indexed and matched by id, not by key.
		Map<String, ControlAp<?>> mobListMapIdItems = new HashMap<>(mobListItems.size());
		MobFilterSortAp mobfiltersort = null;
		for (ControlAp control : mobListMeta.getItems()) {
			mobListMapIdItems.put(control.getId(), control);
			// mobfiltersort stays null if no control has this id. The new filter panel then gets
			// an empty parent id.
			if (control instanceof MobFilterSortAp && "mobfiltersort".equals(control.getId())) {
				mobfiltersort = (MobFilterSortAp) control;
			} else if (control instanceof MobFilterPanelAp && "mobfilterpanel".equals(control.getId())) {
				// The sort panel is placed first at index 0 and the existing filter panel at index
				// 1. The filter panel added below takes index 2.
				control.setIndex(1);
				control.setName(ResManager.getLocaleString("过滤面板1", "DynamicComponentAssemble_13",BOS_DESIGNER_PLUGIN));
			} else if (control instanceof MobSortPanelAp && "mobsortpanel".equals(control.getId())) {
				control.setIndex(0);
				control.setName(ResManager.getLocaleString("排序面板1", "DynamicComponentAssemble_14",BOS_DESIGNER_PLUGIN));
			} else if (control instanceof CardListColumnAp && "b1fbc6f800000cac".equals(control.getId())) {
				((CardListColumnAp) control).setWidth(new LocaleString("100%"));//单号文本宽度
			}
		}
		//卡片行容器
		CardRowPanelAp cardRowPanelAp = (CardRowPanelAp) mobListMapIdItems.get("b1fbc6f800000bac");
		cardRowPanelAp.setDirection("column");// 方向
		cardRowPanelAp.setWrap(false);// 是否自动换行
		// The height is cleared so that the row grows with the stacked columns inside it.
		cardRowPanelAp.setHeight(null);
		cardRowPanelAp.setBackColor("#ffffff");
		Border cardRowBorder = new Border();
		cardRowBorder.setBottom("0px_solid_#e5e5e5");
		cardRowBorder.setLeft("0px_solid_#e5e5e5");
		cardRowBorder.setRight("0px_solid_#e5e5e5");
		cardRowBorder.setTop("0px_solid_#e5e5e5");
		Padding cardRowPadding = new Padding();
		cardRowPadding.setLeft("12px");
		Style cardRowStyle = new Style();
		cardRowStyle.setBorder(cardRowBorder);
		cardRowStyle.setPadding(cardRowPadding);
		cardRowPanelAp.setStyle(cardRowStyle);
		cardRowPanelAp.setShrink(0);
		cardRowPanelAp.setJustifyContent("flex-start");// 对其方式
		cardRowPanelAp.setAlignItems("stretch");// 侧轴对齐方式

		//过滤面板2 新增过滤面板
		MobFilterPanelAp mobfilterpanelap = new MobFilterPanelAp();
		mobfilterpanelap.setId(Uuid16.create().toString());
		mobfilterpanelap.setKey("mobfilterpanelap1");
		mobfilterpanelap.setName(ResManager.getLocaleString("过滤面板2", "DynamicComponentAssemble_15",BOS_DESIGNER_PLUGIN));
		mobfilterpanelap.setIndex(2);
		mobfilterpanelap.setParentId(mobfiltersort != null ? mobfiltersort.getId() : "");
		mobListItems.add(mobfilterpanelap);
		//添加卡片布局容器
		String cardflexpanelapParentId = cardRowPanelAp == null ? "b1fbc6f800000bac" :
				cardRowPanelAp.getId();
		CardFlexPanelAp cardflexpanelap = new CardFlexPanelAp();
		cardflexpanelap.setId(Uuid16.create().toString());
		cardflexpanelap.setName(ResManager.getLocaleString("卡片布局容器", "DynamicComponentAssemble_16",BOS_DESIGNER_PLUGIN));
		cardflexpanelap.setKey("cardflexpanelap");
		cardflexpanelap.setIndex(0);
		cardflexpanelap.setParentId(cardflexpanelapParentId);
		Style cardflexpanelapStyle = new Style();
		Padding cardflexpanelapPadding = new Padding();
		cardflexpanelapPadding.setBottom("13px");
		cardflexpanelapPadding.setTop("11px");
		cardflexpanelapPadding.setRight("12");
		cardflexpanelapStyle.setPadding(cardflexpanelapPadding);
		Border cardflexpanelapBorder = new Border();
		cardflexpanelapBorder.setBottom("1px_solid_#e5e5e5");
		cardflexpanelapStyle.setBorder(cardflexpanelapBorder);
		cardflexpanelap.setStyle(cardflexpanelapStyle);
		cardflexpanelap.setDirection("column");
		cardflexpanelap.setWrap(false);
		cardflexpanelap.setJustifyContent("flex-start");
		cardflexpanelap.setAlignItems("stretch");
		mobListItems.add(cardflexpanelap);

		//取出单号CardListColumnAp
		CardListColumnAp billNoAp = (CardListColumnAp) mobListMapIdItems.get("b1fbc6f800000cac");
		// The bill number column is moved into the new card container and restyled as a 16px dark
		// title without a label. Its width and height are cleared so that the container sizes it.
		if(billNoAp != null){
			billNoAp.setParentId(cardflexpanelap.getId());
			billNoAp.setFontSize(16);
			billNoAp.setForeColor("#212121");
			Style billNoStyle = new Style();
			Margin billNoMargin = new Margin();
			billNoMargin.setBottom("5px");
			billNoStyle.setMargin(billNoMargin);
			billNoAp.setStyle(billNoStyle);
			billNoAp.setShrink(0);
			billNoAp.setAutoTextWrap(true);
			billNoAp.setFieldFontSize(16);
			billNoAp.setFieldForeColor("#212121");
			billNoAp.setWidth(null);
			billNoAp.setHeight(null);
			billNoAp.setShowTitle(false);
		}

		//定义状态创建卡片类
		mobListItems.add(createCardListColumnAp("cardlistcolumnap1", ResManager.getLocaleString("单据状态", "DynamicComponentAssemble_17",BOS_DESIGNER_PLUGIN), 1, cardflexpanelap.getId(), "billstatus"));

		// Through genNewBillTemplate, parentId is always one of these two ids, so exactly one
		// third column is added at index 2. That column shows the creator's name or the
		// organisation's name.
		if (BOS_BILLTPL.equals(parentId)) {
			mobListItems.add(createCardListColumnAp("cardlistcolumnap2", ResManager.getLocaleString("创建人.姓名", "DynamicComponentAssemble_18",BOS_DESIGNER_PLUGIN), 2, cardflexpanelap.getId(), "creator.name"));//creator.name
		} else if (BOS_BILLORGTPL.equals(parentId)) {
			mobListItems.add(createCardListColumnAp("cardlistcolumnap2", ResManager.getLocaleString("组织.名称", "DynamicComponentAssemble_19",BOS_DESIGNER_PLUGIN), 2, cardflexpanelap.getId(), "org.name"));//org.name
		}
	}

	/**
	 * Builds a hidden grid column whose fieldId equals its own new id. addControl relies on this
	 * to give the matching entity field the same id.
	 */
	private static EntryFieldAp createEntryFieldAp(String key, LocaleString name,int index,String parentId) {
		EntryFieldAp fieldAp = new EntryFieldAp();
		fieldAp.setId(Uuid16.create().toString());
		fieldAp.setFieldId(fieldAp.getId());
		fieldAp.setKey(key);
		fieldAp.setName(name);
		fieldAp.setIndex(index);
		fieldAp.setParentId(parentId);
		fieldAp.setHidden(true);
		return fieldAp;
	}

	/**
	 * Builds a card column bound to listFieldId, shown in 14px grey with no title. Grow and shrink
	 * are 0, so it keeps its natural size.
	 */
	private static CardListColumnAp createCardListColumnAp(String key, LocaleString name,int index,String parentId,String listFieldId) {
		CardListColumnAp columnAp = new CardListColumnAp();
		columnAp.setId(Uuid16.create().toString());
		columnAp.setKey(key);
		columnAp.setName(name);
		columnAp.setIndex(index);
		columnAp.setParentId(parentId);
		columnAp.setListFieldId(listFieldId);
		columnAp.setFontSize(14);
		columnAp.setGrow(0);
		columnAp.setShrink(0);
		columnAp.setFieldFontSize(14);
		columnAp.setForeColor("#999999");
		columnAp.setFieldForeColor("#999999");
		columnAp.setShowTitle(false);
		return columnAp;
	}

	/**
	 * Builds a flex container under parentId with grow and shrink both 0, so it neither stretches
	 * nor compresses.
	 */
	private static LayoutFlexAp createLayoutFlexAp(String key, LocaleString name,int index,String parentId){
		LayoutFlexAp layoutFlexAp = new LayoutFlexAp();
		layoutFlexAp.setKey(key);
		layoutFlexAp.setId(Uuid16.create().toString());
		layoutFlexAp.setName(name);
		layoutFlexAp.setIndex(index);
		layoutFlexAp.setGrow(0);
		layoutFlexAp.setParentId(parentId);
		layoutFlexAp.setShrink(0);//返回布局容器
		return layoutFlexAp;
	}

	/**
	 * 控件转字段
	 * @param formMeta
	 * @param id 控件id
	 * @param parentId 父控件id
	 * @param index 位置
	 * @return
	 */
	private static FieldAp ControlConvertFieldAp(FormMetadata formMeta, String id,String parentId,int index){
		// The PC form must contain an item with this id, and it must be a FieldAp; a missing item
		// fails on getKey and another type fails on the cast.
		ControlAp control = formMeta.getItem(id);
		FieldAp fieldAp = new FieldAp();
		fieldAp.setId(Uuid16.create().toString());
		fieldAp.setKey(control.getKey());
		fieldAp.setName(control.getName());
		fieldAp.setFieldId(((FieldAp)control).getFieldId());
		fieldAp.setParentId(parentId);
		fieldAp.setIndex(index);
		// Pattern 1 matches the setting given to an existing billno control in
		// genMobBillFormTemplate, so copied and reused fields display the same way.
		fieldAp.setMobFieldPattern(1);
		return fieldAp;
	}
}
