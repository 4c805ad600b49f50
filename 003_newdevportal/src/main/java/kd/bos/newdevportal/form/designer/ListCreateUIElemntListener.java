/*
 * Validates and converts fields dropped onto a list-form designer into list-view controls,
 * covering grid and card columns, quick, common and scheme filter columns, and mobile filter and
 * sort items. The single event handler resolves the target container into a ControlAp, checks the
 * dragged item against rules for that container, and either shows a tip and stops or picks a
 * control type name. It then builds the control, copies the item's properties into it, and inserts
 * it through the designer. Common filters can also produce a scheme filter column and a checkbox
 * child. Every lookup and serialization uses the model type chosen by setMobList.
 */
package kd.bos.newdevportal.form.designer;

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

/**
 * 列表视图字段创建事件监听类
 */
public class ListCreateUIElemntListener implements CreateUIElemntListener {

    /**
     * Map key holding the control type name; the newItem maps passed to
     * FormMetadataUtil.getControlAp carry only this key.
     */
    private final static String TYPE = "_Type_";
    private final static String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    private final static String MERGE_LIST_COLUMN_AP = "MergeListColumnAp";
    private final static String DATA_TYPE = "DataType";
    private final static String ENCRYPT = "Encrypt";
    private final static String COMMON_FILTER_AP_TYPE = "CommonFilterApType";
    private final static String ENTRY_ENTITY = "EntryEntity";
    private final static String SCHEME_FILTER_AP_TYPE = "SchemeFilterApType";
    private final static String SEQTYPE = "SeqType";
    private final static String BASEDATETYPE = "BaseDateType";

    /**
     * Static set of control type names, filled once in the static block and shared by all
     * instances. Grid, merged-column and column-group containers reject these types, while card
     * row and flex panels keep them under their own type name.
     */
    private static Set<String> exceptControls = new HashSet<>();
    /**
     * Name-segment column types; they are rejected only when the target is a grid, merged column
     * or column group. Card panels do not check them.
     */
    private static final String[] nameSegControls = new String[] { "NameSegTextListColumnAp", "NameSegComboListColumnAp",
            "NameSegBaseDataListColumnAp" };
    static {
        exceptControls.add("CardFlexPanelAp");
        exceptControls.add("CardSelectorAp");
        exceptControls.add("LabelAp");
        exceptControls.add("ButtonAp");
        exceptControls.add("ImageAp");
        exceptControls.add("IconAp");
        exceptControls.add("VectorAp");
    }

    /**
     * Form view used only to show tip notifications when a drop is refused.
     */
    private IFormView view;

    // 标记是否是移动端列表
    private boolean isMobList;

    public ListCreateUIElemntListener(IFormView view) {
        this.view = view;
    }

    /**
     * Chooses between the mobile and card-view model types in getFormModelType. It should be set
     * before events arrive, because container resolution, control creation and serialization all
     * read it.
     */
    protected void setMobList(boolean isMobList) {
        this.isMobList = isMobList;
    }

    /**
     * 设计器创建AP事件
     */
    @Override
    public void createUIElemntByEntityItem(CreateUIElemntByEntityItemEvent e) {
        // The item's "Type" is kept as an Object and compared against type names. Only the
        // card-panel branch casts it to String.
        Object type = e.getItem().get("Type");

        // Whole bill-list or entity items are ignored silently, with no tip shown.
        if (type != null && (type.equals("billList") || type.equals("Entity"))) {
            return;
        }
        // 查询列表表单容器不处理
        if (e.getContainer().get("_Type_") != null && "QueryListFormAp".equals(e.getContainer().get("_Type_").toString())) {
            return;
        }

        // Turns the target container map into its ControlAp under the current model type. The
        // instanceof checks below route on this object.
        ControlAp<?> parent = FormMetadataUtil.getControlAp(getFormModelType(), e.getContainer());
        // Holds only the chosen type name under TYPE. subNewItem stays null unless a checkbox
        // group needs a child control.
        Map<String, Object> newItem = new HashMap<>(1);

        Map<String, Object> subNewItem;
        subNewItem = null;

        // 轻分析视图无法选中没有字段名的字段。
        if (parent instanceof QingViewAp && Boolean.parseBoolean(e.getItem().get("IsFieldPropAliasEmpty").toString())) {
            getView().showTipNotification(ResManager.loadKDString("轻分析视图不支持没有字段名的字段。", "ListCreateUIElemntListener_0", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }

        // Grid-like containers keep the dragged item's own type. The checks run in order: a merged
        // column inside a merged column, then excluded controls, then name-segment columns, then
        // the container-specific limits.
        if (parent instanceof ListGridViewAp || parent instanceof MergeListColumnAp || parent instanceof ListColumnGroupAp) {
            if (MERGE_LIST_COLUMN_AP.equals(type) && parent instanceof MergeListColumnAp) {
                getView().showTipNotification(ResManager.loadKDString("合并列表字段不能嵌套使用。", "ListCreateUIElemntListener_1", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                return;
            } else if (exceptControls.contains(type)) {
                getView().showTipNotification(ResManager.loadKDString("您添加的字段不能用作为列表的列字段。", "ListCreateUIElemntListener_2", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                return;
            } else if (Arrays.asList(nameSegControls).contains(type)) {
                getView().showTipNotification(ResManager.loadKDString("您添加的字段不能用作为列表的列字段。", "ListCreateUIElemntListener_2", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                return;
            }

            if (parent instanceof MergeListColumnAp) {
                if ("ListColumnGroupAp".equals(type)) {
                    getView().showTipNotification(ResManager.loadKDString("合并列表字段不支持列表字段分组。", "ListCreateUIElemntListener_3", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                    return;
                }

                if ("DynamicTextListColumnAp".equals(type)) {
                    getView().showTipNotification(ResManager.loadKDString("合并列表字段不支持动态文本列表字段。", "ListCreateUIElemntListener_4", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                    return;
                }
            } else if (parent instanceof ListColumnGroupAp) {
                if ("MergeListColumnAp".equals(type)) {
                    getView().showTipNotification(ResManager.loadKDString("列表字段分组不支持合并列表字段。", "ListCreateUIElemntListener_5", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                    return;
                } else if (SeqColumnType.EntitySeq.name().equals(e.getItem().get(SEQTYPE))) {
                    getView().showTipNotification(ResManager.loadKDString("列表字段分组不支持序号字段。", "ListCreateUIElemntListener_6", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                    return;
                }
            }
            newItem.put(TYPE, type);
        } else if (parent instanceof CardRowPanelAp || parent instanceof CardFlexPanelAp) {
            if ("ListColumnGroupAp".equals(type)) {
                getView().showTipNotification(ResManager.loadKDString("不支持列表字段分组。", "ListCreateUIElemntListener_7", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                return;
            } else if ("DynamicTextListColumnAp".equals(type)) {
                getView().showTipNotification(ResManager.loadKDString("不支持动态文本列表字段。", "ListCreateUIElemntListener_8", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                return;
            } else if ("MergeListColumnAp".equals(type)) {
                getView().showTipNotification(ResManager.loadKDString("不支持合并列表字段。", "ListCreateUIElemntListener_9", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                return;
            } else if ("ListOperationColumnAp".equals(type)) {
                getView().showTipNotification(ResManager.loadKDString("不支持操作列。", "ListCreateUIElemntListener_10", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                return;
            } else if ("MobFilterPanelAp".equals(type)) {
                getView().showTipNotification(ResManager.loadKDString("不支持移动过滤项。", "ListCreateUIElemntListener_21", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                return;
            } else if ("MobSortPanelAp".equals(type)) {
                getView().showTipNotification(ResManager.loadKDString("不支持移动排序项。", "ListCreateUIElemntListener_20", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                return;
            } else if (exceptControls.contains(type)) {
                newItem.put(TYPE, type);
            } else {
                newItem.put(TYPE, getCardColType((String) type));
            }

        } else if ((parent instanceof FastSearchGridViewAp || parent instanceof MobileSearchAp) && e.getItem().get("FilterApType") != null) {
            if (!"text".equals(e.getItem().get(DATA_TYPE))) {
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("%s字段不支持快速过滤。", "ListCreateUIElemntListener_11", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), e.getItem().get("Name")));
                return;
            }

            // Encrypt is checked for null before unboxing, so a missing flag counts as not
            // encrypted.
            if (e.getItem().get(ENCRYPT) != null && (boolean) e.getItem().get(ENCRYPT)) {
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("%s加密字段不支持快速过滤。", "ListCreateUIElemntListener_12", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), e.getItem().get("Name")));
                return;
            }
            // 多属性基础资料字段不支持过滤
            if (!validateMulBaseData(e)) {
                return;
            }
            newItem.put(TYPE, e.getItem().get("FilterApType"));
        } else if (parent instanceof FilterGridViewAp && e.getItem().get("CommonFilterApType") != null) {
            if (e.getItem().get(ENTRY_ENTITY) != null && (boolean) e.getItem().get(ENTRY_ENTITY)) {
                getView().showTipNotification(ResManager.loadKDString("单据体字段不允许加入常用过滤。", "ListCreateUIElemntListener_13", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                return;
            }

            // 多类别基础资料字段
            if (e.getItem().get("compareGroupId") != null && "8".equals(e.getItem().get("compareGroupId"))) {
                getView().showTipNotification(ResManager.loadKDString("多类别基础资料字段不允许加入常用过滤。", "ListCreateUIElemntListener_14", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                return;
            }

            // A missing or non-false IsBaseData passes this gate, as do date, datetime and enum
            // data types. For example, IsBaseData=false with DataType "text" fails every test and
            // falls to the "not supported" tip in the else branch.
            if (!Boolean.FALSE.equals(e.getItem().get("IsBaseData")) || "date".equals(e.getItem().get(DATA_TYPE)) || "datetime".equals(e.getItem().get(DATA_TYPE))
                    || "enum".equals(e.getItem().get(DATA_TYPE))) {

                if (e.getItem().get(ENCRYPT) != null && (boolean) e.getItem().get(ENCRYPT)) {
                    getView().showTipNotification(
                            String.format(ResManager.loadKDString("%s加密字段不支持常用过滤。", "ListCreateUIElemntListener_16", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), e.getItem().get("Name")));
                    return;
                }

                // This is reached only when IsBaseData is not false. In that case a "time" data
                // type is still refused.
                if ("time".equals(e.getItem().get(DATA_TYPE))) {
                    getView().showTipNotification(
                            String.format(ResManager.loadKDString("%s字段不支持常用过滤。", "ListCreateUIElemntListener_15", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), e.getItem().get("Name")));
                    return;
                }
                // 多属性基础资料字段不支持过滤
                if (!validateMulBaseData(e)) {
                    return;
                }

                // Checkbox-style fields are wrapped. The outer control becomes a
                // CommonCheckBoxGroupFilterColumnAp, and the field's own common filter type
                // becomes its child.
                if ("checkbox".equals(e.getItem().get("ClientType"))) {
                    newItem.put(TYPE, "CommonCheckBoxGroupFilterColumnAp");
                    subNewItem = new HashMap<>(1);
                    subNewItem.put(TYPE, e.getItem().get(COMMON_FILTER_AP_TYPE));
                } else {
                    newItem.put(TYPE, e.getItem().get(COMMON_FILTER_AP_TYPE));
                }
            } else {
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("%s字段不支持常用过滤。", "ListCreateUIElemntListener_15", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), e.getItem().get("Name")));
                return;
            }
        } else if (parent instanceof CommonCheckBoxGroupFilterColumnAp && "checkbox".equals(e.getItem().get("ClientType")) && e.getItem().get(COMMON_FILTER_AP_TYPE) != null) {
            if (e.getItem().get(ENTRY_ENTITY) != null && (boolean) e.getItem().get(ENTRY_ENTITY)) {
                getView().showTipNotification(ResManager.loadKDString("单据体字段不允许加入常用过滤。", "ListCreateUIElemntListener_13", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                return;
            }
            newItem.put(TYPE, e.getItem().get(COMMON_FILTER_AP_TYPE));
        } else if (parent instanceof SchemeFilterViewAp && e.getItem().get(SCHEME_FILTER_AP_TYPE) != null) {
            // The type is chosen before the encryption and multi-attribute checks. If a later
            // check fails, the method returns and the chosen type is discarded.
            if (!"time".equals(e.getItem().get(DATA_TYPE))) {
                newItem.put(TYPE, e.getItem().get(SCHEME_FILTER_AP_TYPE));
            } else {
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("%s字段不支持方案过滤。", "ListCreateUIElemntListener_23", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), e.getItem().get("Name")));
                return;
            }

            // For scheme filters, encryption refuses only date and datetime fields. Other
            // encrypted types pass.
            if (e.getItem().get(ENCRYPT) != null && (boolean) e.getItem().get(ENCRYPT)) {
                if ("date".equals(e.getItem().get(DATA_TYPE)) || "datetime".equals(e.getItem().get(DATA_TYPE))) {
                    getView().showTipNotification(
                            String.format(ResManager.loadKDString("%s加密字段不支持方案过滤。", "ListCreateUIElemntListener_17", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), e.getItem().get("Name")));
                    return;
                }
            }
            // 多属性基础资料字段不支持过滤
            if (!validateMulBaseData(e)) {
                return;
            }
        } else if ((parent instanceof MobFilterPanelAp) || (parent instanceof MobAdvFilterPanelAp)) {
            if (e.getItem().get("MobCommonFilterApType") != null) {
                // 多属性基础资料字段不支持过滤
                if (!validateMulBaseData(e)) {
                    return;
                }
                newItem.put(TYPE, e.getItem().get("MobCommonFilterApType"));
            } else {
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("%s不支持过滤。", "ListCreateUIElemntListener_19", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), e.getItem().get("Name")));
                return;
            }
        } else if (parent instanceof MobSortPanelAp) {
            // The mobile sort panel refuses an item in four cases: it has a SeqType other than
            // "NotSeq", it has no DataType key, its DataType is null, or it is multi-attribute
            // base data. Anything else becomes a MobSortColumnAp.
            if ((e.getItem().containsKey(SEQTYPE) && !"NotSeq".equals(e.getItem().get(SEQTYPE))) || !e.getItem().containsKey(DATA_TYPE)
                    || (e.getItem().containsKey(DATA_TYPE) && e.getItem().get(DATA_TYPE) == null)
                    || (e.getItem().containsKey(BASEDATETYPE) && "MulBaseData".equals(e.getItem().get(BASEDATETYPE)))) {
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("%s不支持排序。", "ListCreateUIElemntListener_22", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), e.getItem().get("Name")));
                return;
            }
            newItem.put(TYPE, "MobSortColumnAp");
        } else if ((parent instanceof MobFilterSortAp) && (("MobFilterPanelAp".equals(type)) || ("MobSortPanelAp".equals(type)))) {
            newItem.put(TYPE, type);
        } else if ("MobAdvFilterPanelAp".equals(type)) {
            newItem.put(TYPE, type);
        } else {
            getView().showTipNotification(ResManager.loadKDString("容器与字段不匹配", "ListCreateUIElemntListener_18", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }

        ControlAp<?> control = null;
        ControlAp<?> subControl = null;
        control = FormMetadataUtil.getControlAp(getFormModelType(), newItem);
        if (subNewItem != null) {
            subControl = FormMetadataUtil.getControlAp(getFormModelType(), subNewItem);
        }

        // An unknown type name yields no control. The method then ends silently, with no tip.
        if (control == null) {
            return;
        }

        // Each new control gets a fresh string id and is parented to the resolved container's id.
        control.setId(DBServiceHelper.genStringId());
        control.setParentId(parent.getId());

        control.setName(new LocaleString((String) e.getItem().get("Name")));
        if (control instanceof ListColumnAp) {
            ListColumnAp listColumnAp = (ListColumnAp) control;
            // setProperties receives the whole item map. The decimal and picture branches below
            // then set the values that need a specific type.
            listColumnAp.setProperties(e.getItem());

            if (control instanceof DecimalListColumnAp) {
                DecimalListColumnAp decimalColumnAp = (DecimalListColumnAp) control;
                decimalColumnAp.setZeroShow((Boolean) e.getItem().get("ZeroShow"));
            }
            if (control instanceof IPictureListColumnAp) {
                IPictureListColumnAp picColAp = (IPictureListColumnAp) control;
                // ThumbnailsParam is serialized to JSON and parsed back, producing a typed list of
                // ThumbnailsParameter.
                String jsonString = SerializationUtils.toJsonString(e.getItem().get("ThumbnailsParam"));
                List<ThumbnailsParameter> parameters = SerializationUtils.fromJsonStringToList(jsonString, ThumbnailsParameter.class);
                picColAp.setThumbnailsParamList(parameters);
            }
        } else if (control instanceof FilterColumnAp) {
            FilterColumnAp filterColumnAp = (FilterColumnAp) control;
            // For a checkbox group, the group takes the item's properties, and filterColumnAp is
            // switched to the child control. The child gets its own id, is parented to the group's
            // id, and takes the same name.
            if (control instanceof CommonCheckBoxGroupFilterColumnAp && subControl != null) {
                CommonCheckBoxGroupFilterColumnAp commonCheckBoxGroupFilterColumnAp = (CommonCheckBoxGroupFilterColumnAp) control;
                commonCheckBoxGroupFilterColumnAp.setProperties(e.getItem());
                filterColumnAp = (CommonCheckBoxFilterColumnAp) subControl;
                filterColumnAp.setParentId(commonCheckBoxGroupFilterColumnAp.getId());
                filterColumnAp.setId(DBServiceHelper.genStringId());
                filterColumnAp.setName(new LocaleString((String) e.getItem().get("Name")));

            } else if (control instanceof CommonCheckBoxFilterColumnAp) {
                filterColumnAp = (CommonCheckBoxFilterColumnAp) control;
            }
            // Whichever filter column filterColumnAp now points to (the group's child, the
            // checkbox column, or the control itself) receives the item's properties.
            filterColumnAp.setProperties(e.getItem());

            // Desktop common filter columns also add a matching scheme filter column. It is
            // inserted before the common filter control itself. Mobile common filter variants are
            // excluded.
            if (control instanceof CommonFilterColumnAp && !(control instanceof MobCommonFilterColumnAp)
                    && !(control instanceof MobCommonDateFilterColumnAp) && !(control instanceof MobCommonBaseDataFilterColumnAp)) {
                ControlAp<?> schemeControl = createToScheme(e.getItem());
                createUIElement((FormDesigner) e.getSource(), e.getContainer(), schemeControl);
            }

            // The type test uses filterColumnAp, but the flag is set on control. The two are the
            // same object unless a checkbox group replaced filterColumnAp with its child.
            if (filterColumnAp instanceof CommonFilterColumnAp && parent instanceof MobAdvFilterPanelAp) {
                CommonFilterColumnAp columnAp = (CommonFilterColumnAp) control;
                columnAp.setAdvField(true);
            }

        } else if (control instanceof MobSortColumnAp) {
            MobSortColumnAp mobSortColumnAp = (MobSortColumnAp) control;
            mobSortColumnAp.setProperties(e.getItem());
        }

        // The serialized map of the inserted control is kept, so that a checkbox child can be
        // inserted inside it.
        Map<String, Object> controlItems = createUIElement((FormDesigner) e.getSource(), e.getContainer(), control);

        if (subControl != null) {
            createUIElement((FormDesigner) e.getSource(), controlItems, subControl);
        }
    }

    private String getFormModelType() {
        return isMobList ? "MobileListModel" : "BillListCardViewModel";
    }

    /**
     * Returns false after showing a tip when BaseDateType is "MulBaseData". Every caller returns
     * at once on false.
     */
    private boolean validateMulBaseData(CreateUIElemntByEntityItemEvent e) {
        // 多属性基础资料字段不支持过滤
        if (e.getItem().containsKey("BaseDateType") && "MulBaseData".equals(e.getItem().get("BaseDateType"))) {
            getView().showTipNotification(
                    String.format(ResManager.loadKDString("%s不支持过滤。", "ListCreateUIElemntListener_19", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), e.getItem().get("Name")));
            return false;
        }
        return true;
    }
    
    private IFormView getView() {
        return view;
    }

    /**
     * Serializes the control with the current model type, passes it to the designer under the
     * given container map, and returns the map so it can serve as a container for children.
     */
    private Map<String, Object> createUIElement(FormDesigner designer, Map<String, Object> container, ControlAp<?> control) {
        Map<String, Object> controlItems = FormMetadataUtil.controlApToMap(getFormModelType(), control);
        designer.createUIElement(controlItems, container);
        return controlItems;
    }

    /**
     * Prefixes the type name with "Card". For example, "TextListColumnAp" becomes
     * "CardTextListColumnAp".
     */
    private String getCardColType(String colType) {
        String cardColType = "Card";
        return cardColType + colType;
    }

    /**
     * Builds the scheme filter column from the item's SchemeFilterApType. It gets a new id, the
     * fixed parent id "schemefilterview", the item's name, and the item's properties.
     */
    private ControlAp<?> createToScheme(Map<String, Object> item) {
        Map<String, Object> newItem;
        newItem = new HashMap<>(1);
        newItem.put(TYPE, item.get(SCHEME_FILTER_AP_TYPE));
        ControlAp<?> control = FormMetadataUtil.getControlAp(getFormModelType(), newItem);
        control.setId(DBServiceHelper.genStringId());
        control.setParentId("schemefilterview");
        control.setName(new LocaleString((String) item.get("Name")));
        SchemeFilterColumnAp schemeFilterColumnAp = (SchemeFilterColumnAp) control;
        schemeFilterColumnAp.setProperties(item);
        return control;
    }
}
