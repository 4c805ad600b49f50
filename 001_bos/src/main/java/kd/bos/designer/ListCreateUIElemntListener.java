/*
 * Checks whether a field or control dropped in the list designer fits the container it was dropped
 * on, and if so builds the matching control metadata and hands it to the designer.
 * createUIElemntByEntityItem resolves the container to a ControlAp parent and tests the item's
 * type and attributes against that parent's kind. It then fills a small type map, plus a second
 * map for a nested checkbox child, and FormMetadataUtil turns each map into a control. Each
 * control gets a new id, its parent id and a name, is filled from the item, then goes back to a
 * map and to the FormDesigner. The isMobList flag picks the form model type used by every
 * conversion, so it should be set before events arrive; most rejections show a localized tip and
 * create nothing.
 */
package kd.bos.designer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.entity.ThumbnailsParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.CreateUIElemntByEntityItemEvent;
import kd.bos.form.control.events.CreateUIElemntListener;
import kd.bos.list.SeqColumnType;
import kd.bos.metadata.filter.CommonCheckBoxFilterColumnAp;
import kd.bos.metadata.filter.CommonCheckBoxGroupFilterColumnAp;
import kd.bos.metadata.filter.CommonFilterColumnAp;
import kd.bos.metadata.filter.FastSearchGridViewAp;
import kd.bos.metadata.filter.FilterColumnAp;
import kd.bos.metadata.filter.FilterGridViewAp;
import kd.bos.metadata.filter.SchemeFilterColumnAp;
import kd.bos.metadata.filter.SchemeFilterViewAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.mcontrol.MToolbarAp;
import kd.bos.metadata.form.mcontrol.MobAdvFilterPanelAp;
import kd.bos.metadata.form.mcontrol.MobCommonBaseDataFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonDateFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobFilterPanelAp;
import kd.bos.metadata.form.mcontrol.MobFilterSortAp;
import kd.bos.metadata.form.mcontrol.MobSortColumnAp;
import kd.bos.metadata.form.mcontrol.MobSortPanelAp;
import kd.bos.metadata.form.mcontrol.MobileSearchAp;
import kd.bos.metadata.list.CardFlexPanelAp;
import kd.bos.metadata.list.CardRowPanelAp;
import kd.bos.metadata.list.DecimalListColumnAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.ListColumnGroupAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.metadata.list.MergeListColumnAp;
import kd.bos.metadata.list.QingViewAp;
import kd.bos.mservice.svc.picture.IPictureListColumnAp;
import kd.bos.servicehelper.DBServiceHelper;

public class ListCreateUIElemntListener implements CreateUIElemntListener {
    /**
     * Key under which item and container maps name their control class; FormMetadataUtil reads it
     * to choose which ControlAp to build.
     */
    private static final String TYPE = "_Type_";
    private static final String  BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String MERGE_LIST_COLUMN_AP = "MergeListColumnAp";
    private final static String DATA_TYPE = "DataType";
    private final static String ENCRYPT = "Encrypt";
    private final static String COMMON_FILTER_AP_TYPE = "CommonFilterApType";
    private static final String ENTRY_ENTITY = "EntryEntity";
    private final static String SCHEME_FILTER_AP_TYPE = "SchemeFilterApType";

    private static final String SEQTYPE = "SeqType";

    private static final String BASEDATETYPE = "BaseDateType";
    private static final  String LOCK_KEY = "LockKey";
    /**
     * Layout and decoration types: rejected as list-grid columns, but kept under their own type
     * (without the Card prefix) when dropped into card panels.
     */
    private static Set<String> exceptControls;

    static {
        exceptControls = new HashSet<>();
        exceptControls.add("CardFlexPanelAp");
        exceptControls.add("CardSelectorAp");
        exceptControls.add("LabelAp");
        exceptControls.add("ButtonAp");
        exceptControls.add("ImageAp");
        exceptControls.add("IconAp");
        exceptControls.add("VectorAp");
    }

    /**
     * Name-segment column types; like exceptControls they are rejected as list-grid columns, but
     * they get no card exception.
     */
    private static final String[] nameSegControls = {"NameSegTextListColumnAp", "NameSegComboListColumnAp", "NameSegBaseDataListColumnAp"};
    private IFormView view;

    /**
     * Defaults to false, which selects the BillListCardViewModel model type.
     */
    private boolean isMobList;

    public ListCreateUIElemntListener(IFormView view) {
        this.view = view;
    }

    /**
     * getFormModelType reads this on every conversion, so changing it between events switches the
     * model used for later controls.
     */
    protected void setMobList(boolean isMobList) {
        this.isMobList = isMobList;
    }

    /**
     * Handles a drop in fixed stages: silent skips, then one branch chosen by parent type that
     * validates and sets the new control type, then control creation, property copying and
     * insertion through the designer.
     */
    @Override
    public void createUIElemntByEntityItem(CreateUIElemntByEntityItemEvent e) {
        // May be null; it is compared only through equals on string literals, so a non-string
        // value never matches a type check.
        Object type = e.getItem().get("Type");
        // Whole entity or bill-list items are ignored without a tip.
        if (type != null && (type.equals("billList") || type.equals("Entity"))) {
            return;
        }
        // Query list forms accept no drops; this also returns silently.
        if (e.getContainer().get(TYPE) != null && "QueryListFormAp".equals(e.getContainer().get(TYPE).toString())) {
            return;
        }
        // A container that converts to no known control matches none of the instanceof branches
        // below.
        ControlAp<?> parent = FormMetadataUtil.getControlAp(getFormModelType(), e.getContainer());

        // Carries only the TYPE key and a few flags FormMetadataUtil needs to build the control;
        // subNewItem is filled only for checkbox common filters.
        Map<String, Object> newItem = new HashMap<>(1);
        Map<String, Object> subNewItem = null;

        // A missing IsFieldPropAliasEmpty flag counts as empty, so such items are rejected from
        // Qing views too.
        if (parent instanceof QingViewAp
            && (e.getItem().get("IsFieldPropAliasEmpty") == null || Boolean
                .parseBoolean(e.getItem().get("IsFieldPropAliasEmpty").toString()))) {
            getView().showTipNotification(ResManager.loadKDString("轻分析视图不支持没有字段名的字段。", "ListCreateUIElemntListener_0", BOS_DESIGNER_PLUGIN));
            return;
        }

        //根节点的处理
        if ("MToolbarAp".equals(type)) {
            // A toolbar is accepted whatever the parent is, because this test comes before every
            // parent check; it is locked and flagged as a multiple toolbar.
            newItem.put(TYPE, type);
            newItem.put(LOCK_KEY, true);
            newItem.put("isMultipleToolbar", true);
            //列表视图
        } else if (parent instanceof ListGridViewAp || parent instanceof MergeListColumnAp
            || parent instanceof ListColumnGroupAp) {

            // Merged columns cannot contain another merged column.
            if (MERGE_LIST_COLUMN_AP.equals(type) && parent instanceof MergeListColumnAp) {
                getView().showTipNotification(ResManager.loadKDString("合并列表字段不能嵌套使用。", "ListCreateUIElemntListener_1", BOS_DESIGNER_PLUGIN));
                return;
            }

            // This runs before the parent-specific rules, so these types are refused under all
            // three grid-like parents.
            if (exceptControls.contains(type) || Arrays.asList(nameSegControls).contains(type)) {
                getView().showTipNotification(ResManager.loadKDString("您添加的字段不能用作为列表的列字段。", "ListCreateUIElemntListener_2", BOS_DESIGNER_PLUGIN));
                return;
            } else if (parent instanceof MergeListColumnAp) {
                if ("ListColumnGroupAp".equals(type)) {
                    getView().showTipNotification(ResManager.loadKDString("合并列表字段不支持列表字段分组。", "ListCreateUIElemntListener_3", BOS_DESIGNER_PLUGIN));
                    return;
                }

                if ("DynamicTextListColumnAp".equals(type)) {
                    getView().showTipNotification(ResManager.loadKDString("合并列表字段不支持动态文本列表字段。", "ListCreateUIElemntListener_4", BOS_DESIGNER_PLUGIN));
                    return;
                }

            } else if (parent instanceof ListColumnGroupAp) {
                if (MERGE_LIST_COLUMN_AP.equals(type)) {
                    getView().showTipNotification(ResManager.loadKDString("列表字段分组不支持合并列表字段。", "ListCreateUIElemntListener_5", BOS_DESIGNER_PLUGIN));
                    return;
                }else if (SeqColumnType.EntitySeq.name().equals(e.getItem().get(SEQTYPE))) {
                    getView().showTipNotification(ResManager.loadKDString("列表字段分组不支持序号字段。", "ListCreateUIElemntListener_6", BOS_DESIGNER_PLUGIN));
                    return;
                }
            }

            // Grid columns keep the item's own type unchanged.
            newItem.put(TYPE, type);

            //卡片分录
        } else if (parent instanceof CardRowPanelAp || parent instanceof CardFlexPanelAp) {

            // Card panels refuse list-only constructs one by one, each with its own tip, before
            // the type is mapped to a card type.
            if ("ListColumnGroupAp".equals(type)) {
                getView().showTipNotification(ResManager.loadKDString("不支持列表字段分组。", "ListCreateUIElemntListener_7", BOS_DESIGNER_PLUGIN));
                return;
            }

            if ("DynamicTextListColumnAp".equals(type)) {
                getView().showTipNotification(ResManager.loadKDString("不支持动态文本列表字段。", "ListCreateUIElemntListener_8", BOS_DESIGNER_PLUGIN));
                return;
            }

            if (MERGE_LIST_COLUMN_AP.equals(type)) {
                getView().showTipNotification(ResManager.loadKDString("不支持合并列表字段。", "ListCreateUIElemntListener_9", BOS_DESIGNER_PLUGIN));
                return;
            }

            if ("ListOperationColumnAp".equals(type)) {
                getView().showTipNotification(ResManager.loadKDString("不支持操作列。", "ListCreateUIElemntListener_10", BOS_DESIGNER_PLUGIN));
                return;
            }
            if ("MobFilterPanelAp".equals(type)) {
                getView().showTipNotification(ResManager.loadKDString("不支持移动过滤项。", "ListCreateUIElemntListener_21", BOS_DESIGNER_PLUGIN));
                return;
            }

            if ("MobSortPanelAp".equals(type)) {
                getView().showTipNotification(ResManager.loadKDString("不支持移动排序项。", "ListCreateUIElemntListener_20", BOS_DESIGNER_PLUGIN));
                return;
            }
            if ("MobAdvFilterPanelAp".equals(type)) {
                getView().showTipNotification(ResManager.loadKDString("不支持高级筛选面板。", "ListCreateUIElemntListener_24", BOS_DESIGNER_PLUGIN));
                return;
            }

            if ("MBarItemAp".equals(type)) {
                getView().showTipNotification(ResManager.loadKDString("容器与字段不匹配", "ListCreateUIElemntListener_18", BOS_DESIGNER_PLUGIN));
                return;
            }

            if ("ApproverListColumnAp".equals(type)) {
                getView().showTipNotification(ResManager.loadKDString("不支持当前审批人字段。", "ListCreateUIElemntListener_26", BOS_DESIGNER_PLUGIN));
                return;
            }

            if ("VoucherNoListColumnAp".equals(type)) {
                getView().showTipNotification(ResManager.loadKDString("不支持凭证号字段。", "ListCreateUIElemntListener_27", BOS_DESIGNER_PLUGIN));
                return;
            }

            // Decoration types stay as they are; any other type is prefixed, e.g.
            // "TextListColumnAp" becomes "CardTextListColumnAp".
            if (exceptControls.contains(type)) {
                newItem.put(TYPE, type);
            } else {
                newItem.put(TYPE, getCardColType((String) type));
            }

            //快速过滤，常用过滤,方案过滤
        } else if ((parent instanceof FastSearchGridViewAp || parent instanceof MobileSearchAp) && e.getItem().get("FilterApType") != null) {

            // Quick search takes only items with DataType "text"; the FilterApType check in the
            // branch condition already sent items without it to the final mismatch branch.
            if (!"text".equals(e.getItem().get(DATA_TYPE))) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%s字段不支持快速过滤。", "ListCreateUIElemntListener_11", BOS_DESIGNER_PLUGIN), e.getItem().get("Name")));
                return;
            }

            // Encrypt must hold a Boolean when present, since it is cast directly.
            if (e.getItem().get(ENCRYPT) != null && (boolean) e.getItem().get(ENCRYPT)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%s加密字段不支持快速过滤。", "ListCreateUIElemntListener_12", BOS_DESIGNER_PLUGIN), e.getItem().get("Name")));
                return;
            }

            // The item supplies its own quick-filter control type.
            newItem.put(TYPE, e.getItem().get("FilterApType"));

        } else if (parent instanceof FilterGridViewAp && e.getItem().get(COMMON_FILTER_AP_TYPE) != null) {

            // Entry-entity fields are refused from common filters, here and again in the
            // checkbox-group branch below.
            if (e.getItem().get(ENTRY_ENTITY) != null && (boolean) e.getItem().get(ENTRY_ENTITY)) {
                getView().showTipNotification(ResManager.loadKDString("单据体字段不允许加入常用过滤。", "ListCreateUIElemntListener_13", BOS_DESIGNER_PLUGIN));
                return;
            }

            // Compared as a string, so only a compareGroupId stored as the text "8" triggers this
            // refusal.
            if (e.getItem().get("compareGroupId") != null && "8".equals(e.getItem().get("compareGroupId"))) {
                getView().showTipNotification(ResManager.loadKDString("多类别基础资料字段不允许加入常用过滤。", "ListCreateUIElemntListener_14", BOS_DESIGNER_PLUGIN));
                return;
            }
            // Refuses only when IsBaseData is exactly Boolean.FALSE and the type is not date,
            // datetime or enum; e.g. IsBaseData false with DataType "text" is refused, with "date"
            // it passes, and a missing IsBaseData skips this check.
            if (Boolean.FALSE.equals(e.getItem().get("IsBaseData"))
                && !"date".equals(e.getItem().get(DATA_TYPE))
                && !"datetime".equals(e.getItem().get(DATA_TYPE))
                && !"enum".equals(e.getItem().get(DATA_TYPE))) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%s字段不支持常用过滤。", "ListCreateUIElemntListener_15", BOS_DESIGNER_PLUGIN), e.getItem().get("Name")));
                return;
            }

            if (e.getItem().get(ENCRYPT) != null && (boolean) e.getItem().get(ENCRYPT)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%s加密字段不支持常用过滤。", "ListCreateUIElemntListener_16", BOS_DESIGNER_PLUGIN), e.getItem().get("Name")));
                return;
            }

            // Time fields are refused separately because this check runs even for base-data items,
            // which pass the test above.
            if ("time".equals(e.getItem().get(DATA_TYPE))) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%s字段不支持常用过滤。", "ListCreateUIElemntListener_15", BOS_DESIGNER_PLUGIN), e.getItem().get("Name")));
                return;
            }

            // A checkbox becomes a checkbox-group column holding a checkbox child; the child type
            // comes from CommonFilterApType and is built after the group.
            if ("checkbox".equals(e.getItem().get("ClientType"))) {
                //常用过滤复选框改为复选框组加复选框，用于多选
                newItem.put(TYPE, "CommonCheckBoxGroupFilterColumnAp");
                subNewItem = new HashMap<>(1);
                subNewItem.put(TYPE, e.getItem().get(COMMON_FILTER_AP_TYPE));
            } else {
                newItem.put(TYPE, e.getItem().get(COMMON_FILTER_AP_TYPE));
            }
            //常用过滤-复选框组
        } else if (parent instanceof CommonCheckBoxGroupFilterColumnAp && "checkbox".equals(e.getItem().get("ClientType"))
            && e.getItem().get(COMMON_FILTER_AP_TYPE) != null) {
            // Adds another checkbox straight into an existing checkbox group; only the
            // entry-entity rule is checked here.
            if (e.getItem().get(ENTRY_ENTITY) != null && (boolean) e.getItem().get(ENTRY_ENTITY)) {
                getView().showTipNotification(ResManager.loadKDString("单据体字段不允许加入常用过滤。", "ListCreateUIElemntListener_13", BOS_DESIGNER_PLUGIN));
                return;
            }
            newItem.put(TYPE, e.getItem().get(COMMON_FILTER_AP_TYPE));
            //方案过滤
        } else if (parent instanceof SchemeFilterViewAp && e.getItem().get(SCHEME_FILTER_AP_TYPE) != null) {
            // Scheme filters refuse time fields outright, but refuse encrypted fields only when
            // they are date or datetime.
            if ("time".equals(e.getItem().get(DATA_TYPE))) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%s字段不支持方案过滤。", "ListCreateUIElemntListener_23", BOS_DESIGNER_PLUGIN), e.getItem().get("Name")));
                return;
            }

            if (e.getItem().get(ENCRYPT) != null && (boolean) e.getItem().get(ENCRYPT) && (
                "date".equals(e.getItem().get(DATA_TYPE)) || "datetime".equals(e.getItem().get(DATA_TYPE)))) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%s加密字段不支持方案过滤。", "ListCreateUIElemntListener_17", BOS_DESIGNER_PLUGIN), e.getItem().get("Name")));
                return;
            }
            // Administrative-division fields reuse the same unsupported-field tip.
            if ("admindivision".equals(e.getItem().get("ClientType"))) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%s字段不支持方案过滤。", "ListCreateUIElemntListener_23", BOS_DESIGNER_PLUGIN), e.getItem().get("Name")));
                return;
            }
            newItem.put(TYPE, e.getItem().get(SCHEME_FILTER_AP_TYPE));
            //移动过滤
        } else if (parent instanceof MobFilterPanelAp || parent instanceof MobAdvFilterPanelAp) {

            // Mobile filter and advanced filter panels need a MobCommonFilterApType; items without
            // one are refused.
            if (e.getItem().get("MobCommonFilterApType") == null) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%s不支持过滤。", "ListCreateUIElemntListener_19", BOS_DESIGNER_PLUGIN), e.getItem().get("Name")));
                return;
            }

            if (e.getItem().get(ENCRYPT) != null && (boolean) e.getItem().get(ENCRYPT) && (
                "date".equals(e.getItem().get(DATA_TYPE)) || "datetime".equals(e.getItem().get(DATA_TYPE)))) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%s加密字段不支持过滤。", "ListCreateUIElemntListener_25", BOS_DESIGNER_PLUGIN), e.getItem().get("Name")));
                return;
            }
            newItem.put(TYPE, e.getItem().get("MobCommonFilterApType"));

            //移动排序
        } else if (parent instanceof MobSortPanelAp) {
            // Since && binds tighter than ||, this refuses a sequence field other than "NotSeq",
            // an item with no DataType key or a null DataType, or a MulBaseData field; e.g.
            // SeqType "NotSeq" with DataType "text" is accepted.
            if (e.getItem().containsKey(SEQTYPE) && !"NotSeq".equals(e.getItem().get(SEQTYPE))
                || !e.getItem().containsKey(DATA_TYPE) || (e.getItem().containsKey(DATA_TYPE)
                && e.getItem().get(DATA_TYPE) == null) || (e.getItem().containsKey(BASEDATETYPE)
                && "MulBaseData".equals(e.getItem().get(BASEDATETYPE)))) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%s不支持排序。", "ListCreateUIElemntListener_22", BOS_DESIGNER_PLUGIN), e.getItem().get("Name")));
                return;
            }
            // All sortable items map to the same sort column type, whatever the field.
            newItem.put(TYPE, "MobSortColumnAp");
        } else if (parent instanceof MobFilterSortAp
            && ("MobFilterPanelAp".equals(type) || "MobSortPanelAp".equals(type) || "MobAdvFilterPanelAp"
            .equals(type))) {
            newItem.put(TYPE, type);
        } else if (parent instanceof MToolbarAp && "MBarItemAp".equals(type)) {
            // Toolbar items are flagged as multiple-toolbar items and inserted in forward mode.
            newItem.put(TYPE, type);
            newItem.put("isMultipleToolbarItem", true);
            newItem.put("insertedmode", "forward");
        } else {
            // Any other pairing of container and item is refused.
            getView().showTipNotification(ResManager.loadKDString("容器与字段不匹配", "ListCreateUIElemntListener_18", BOS_DESIGNER_PLUGIN));
            return;
        }

        ControlAp<?> ctl = null;
        ControlAp<?> ctl2 = null;

        ctl = FormMetadataUtil.getControlAp(getFormModelType(), newItem);

        if (subNewItem != null) {
            // The checkbox child is built here but attached only after the group is inserted, so
            // it can nest inside the group's map.
            ctl2 = FormMetadataUtil.getControlAp(getFormModelType(), subNewItem);
        }

        // When no control class matches the type, nothing is inserted and no tip is shown.
        if (ctl == null) {
            return;
        }

        // Each drop gets a newly generated id, so dropping the same field twice makes two distinct
        // controls.
        ctl.setId(DBServiceHelper.genStringId());
        ctl.setParentId(parent.getId());
        ctl.setName(new LocaleString((String) e.getItem().get("Name")));

        if (ctl instanceof ListColumnAp) {
            ListColumnAp listColumnAp = (ListColumnAp) ctl;
            // Copies the dragged item's attributes onto the column before the subtype-specific
            // settings below.
            listColumnAp.setProperties(e.getItem());

            if (ctl instanceof DecimalListColumnAp) {
                DecimalListColumnAp decimalColumnAp = (DecimalListColumnAp) ctl;
                // ZeroShow is cast to Boolean, so a value of another type throws here.
                decimalColumnAp.setZeroShow((Boolean) e.getItem().get("ZeroShow"));
            }

            if (ctl instanceof IPictureListColumnAp) {
                IPictureListColumnAp picColAp = (IPictureListColumnAp) ctl;
                // The thumbnail parameters are serialized to JSON and parsed back, turning the raw
                // item value into a typed ThumbnailsParameter list.
                String jsonString = SerializationUtils.toJsonString(e.getItem().get("ThumbnailsParam"));
                List<ThumbnailsParameter> parameters =
                    SerializationUtils.fromJsonStringToList(jsonString, ThumbnailsParameter.class);
                picColAp.setThumbnailsParamList(parameters);
            }
        } else if (ctl instanceof FilterColumnAp) {
            FilterColumnAp filterColumnAp = (FilterColumnAp) ctl;
            //修改常用过滤中复选框的父类
            if (ctl instanceof CommonCheckBoxGroupFilterColumnAp && ctl2 != null) {
                CommonCheckBoxGroupFilterColumnAp commonCheckBoxGroupFilterColumnAp =
                    (CommonCheckBoxGroupFilterColumnAp) ctl;
                commonCheckBoxGroupFilterColumnAp.setProperties(e.getItem());
                filterColumnAp = (CommonCheckBoxFilterColumnAp) ctl2;
                filterColumnAp.setParentId(commonCheckBoxGroupFilterColumnAp.getId());
                filterColumnAp.setId(DBServiceHelper.genStringId());
                filterColumnAp.setName(new LocaleString((String) e.getItem().get("Name")));
            } else if (ctl instanceof CommonCheckBoxFilterColumnAp) {
                filterColumnAp = (CommonCheckBoxFilterColumnAp) ctl;
            }
            // In the group case this fills the child, not the group, because filterColumnAp was
            // reassigned above.
            filterColumnAp.setProperties(e.getItem());

            // Desktop common filters also get a paired scheme filter column, inserted into the
            // same container before the common filter itself; the mobile variants are excluded.
            if (ctl instanceof CommonFilterColumnAp && !(ctl instanceof MobCommonFilterColumnAp)
                && !(ctl instanceof MobCommonDateFilterColumnAp)
                && !(ctl instanceof MobCommonBaseDataFilterColumnAp)) {
                ControlAp<?> ctl3 = createToScheme(e.getItem());
                createUIElement((FormDesigner) e.getSource(), e.getContainer(), ctl3);
            }
            // A common filter dropped into the mobile advanced panel is marked as an advanced
            // field.
            if (filterColumnAp instanceof CommonFilterColumnAp&& parent instanceof MobAdvFilterPanelAp){
                CommonFilterColumnAp  columnAp= (CommonFilterColumnAp)ctl;
                columnAp.setAdvField(true);
            }
        } else if (ctl instanceof MobSortColumnAp) {
            MobSortColumnAp mobSortColumnAp = (MobSortColumnAp) ctl;
            mobSortColumnAp.setProperties(e.getItem());
        } else if (ctl instanceof MobAdvFilterPanelAp) {
            // The advanced filter panel and the mobile toolbar get fixed ids in place of the
            // generated one, and the toolbar also gets a fixed key.
            ctl.setId("mobadvfilterpanel");
        } else if (ctl instanceof MToolbarAp) {
            ctl.setId("mtoolbarap");
            ctl.setKey("mtoolbarap");
        }

        // The returned map is the control as given to the designer; it becomes the container for
        // the checkbox child, which nests the child under its group.
        Map<String, Object> controlItems = createUIElement((FormDesigner) e.getSource(), e.getContainer(), ctl);

        if (ctl2 != null) {
            createUIElement((FormDesigner) e.getSource(), controlItems, ctl2);
        }
    }

    /**
     * Selects the metadata model used for every map-to-control and control-to-map conversion in
     * this listener.
     */
    private String getFormModelType() {
        return isMobList ? "MobileListModel" : "BillListCardViewModel";
    }

    private IFormView getView() {
        return this.view;
    }

    /**
     * Converts the control to its map form, asks the designer to insert it into the container, and
     * returns that same map so callers can nest children inside it.
     */
    private Map<String, Object> createUIElement(FormDesigner designer, Map<String, Object> container, ControlAp<?> ctl) {

        Map<String, Object> controlItems = FormMetadataUtil.controlApToMap(getFormModelType(), ctl);

        designer.createUIElement(controlItems, container);

        return controlItems;
    }

    /**
     * Builds a card column type by prefixing "Card", e.g. "DateListColumnAp" becomes
     * "CardDateListColumnAp".
     */
    private String getCardColType(String colType) {
        return "Card" + colType;
    }

    /**
     * Builds the scheme filter column paired with a common filter; the item must carry a
     * SchemeFilterApType that maps to a SchemeFilterColumnAp, since the result is used and cast
     * without a null or type check.
     */
    private ControlAp<?> createToScheme(Map<String, Object> item) {

        Map<String, Object> newItem = null;
        newItem = new HashMap<>(1);
        newItem.put(TYPE, item.get(SCHEME_FILTER_AP_TYPE));
        ControlAp<?> ctl = FormMetadataUtil.getControlAp(getFormModelType(), newItem);
        ctl.setId(DBServiceHelper.genStringId());
        // The parent is the fixed "schemefilterview" id rather than the container the common
        // filter was dropped into.
        ctl.setParentId("schemefilterview");
        ctl.setName(new LocaleString((String) item.get("Name")));
        SchemeFilterColumnAp schemeFilterColumnAp = (SchemeFilterColumnAp) ctl;
        schemeFilterColumnAp.setProperties(item);
        return ctl;
    }
}
