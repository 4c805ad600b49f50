/*
 * Validates a list form designer's layout by finding fields placed more than once in its filter
 * and sort panels, and returns the problems as one localized message. The entry method rebuilds a
 * FormMetadata from the designer JSON and first checks the PC fast-search, filter-grid and scheme
 * filter views. If they pass, it checks the mobile filter, advanced filter and sort panels. Filter
 * panels also reject two non-combo, non-checkbox, non-date subfields of the same basedata parent.
 * That test resolves referenced properties through a basedata entity type cache kept on the
 * instance.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.IBasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.filter.FastSearchGridViewAp;
import kd.bos.metadata.filter.FilterColumnAp;
import kd.bos.metadata.filter.FilterGridViewAp;
import kd.bos.metadata.filter.SchemeFilterViewAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.mcontrol.MobAdvFilterPanelAp;
import kd.bos.metadata.form.mcontrol.MobCommonBaseDataFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobFilterPanelAp;
import kd.bos.metadata.form.mcontrol.MobSortColumnAp;
import kd.bos.metadata.form.mcontrol.MobSortPanelAp;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless apart from the basedata type cache, so one instance can validate several forms,
 * reusing types already resolved.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class ListDesignerValidator {

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    // Key written into the first JSON item so the mobile layout is rebuilt with the mobile list
    // form type.
    private static final String TYPE = "_Type_";
    private static final String FORM_META = "formmeta";

    /**
     * 描述: 校验过滤排序中字段是否重复
     */
    @Nullable
    public String validate(Map<String, Object> content, String propName, List<Map<String, Object>> context) {
        // The content must hold a "formmeta" map with an "Items" list, and the list must be
        // non-empty when propName is "MobListMeta", or these casts and get(0) fail.
        Map<String, Object> map = (Map) content.get(FORM_META);
        List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("Items");
        if ("MobListMeta".equals(propName)) {
            list.get(0).put(TYPE, "MobileListFormAp");
        }

        // Indexing is built before the lookups below; getItem finds controls by key, and a missing
        // key gives null, which checkRepeat skips.
        FormMetadata formMetadata = FormMetadataUtil.getFormMetadata(list);
        formMetadata.createIndex(true);

        ControlAp<?> fastSearchGridAp = formMetadata.getItem("fastsearchgridview");
        ControlAp<?> filterGridAp = formMetadata.getItem("filtergridview");
        ControlAp<?> schemeGridAp = formMetadata.getItem("schemefilterview");
        String validate = checkRepeat(new ControlAp[] {fastSearchGridAp, filterGridAp, schemeGridAp}, context);
        // Mobile panels are only checked when every PC panel passes, so at most one group of
        // messages is returned at a time.
        if (!validate.equals("")) {
            return validate;
        }
        // 再校验移动端下的字段是否重复
        validate = checkMobFilterSortPanel(formMetadata.getItems(), context);
        if (StringUtils.isNotBlank(validate)) {
            return validate;
        }
        // Null, not an empty string, signals that no duplicates were found.
        return null;
    }

    /**
     * 处理过滤面板下字段名称重复问题
     * @return true：同一父字段下有重复的字段
     */
    private boolean checkFilterColumnAp(ControlAp<?> ap, ControlAp<?> refprop, List<ControlAp<?>> parentList,
        List<String> list, Set<String> repeateList, Set<ControlAp<?>> baseDataRepeatList,
        EntityMetadata entityMetadata) {
        // Callers pass only FilterColumnAp items, so the cast holds; a null field name is still
        // recorded in list, so a second null-named column counts as a duplicate.
        String fieldName = ((FilterColumnAp)refprop).getFieldName();
        // filterGrid或者移动过滤
        if (ap instanceof FilterGridViewAp || ap instanceof MobAdvFilterPanelAp || ap instanceof MobFilterPanelAp) {
            // Only PC filter grids and mobile filter panels apply the sibling basedata rule;
            // fast-search and scheme views skip straight to the plain duplicate test.
            if (fieldName != null && checkControlRepeat(parentList, fieldName, entityMetadata, baseDataRepeatList, refprop)) {
                return true;
            }
        }
        // 面板下的控件不能有字段重复的情况
        if (list.contains(fieldName)) {
            // The display name of the later duplicate is collected; the first occurrence stays in
            // list and is not reported.
            repeateList.add(refprop.getName().getLocaleValue());
        } else {
            if (fieldName != null) {
                // parentList holds only columns with a real key, since checkControlRepeat splits
                // each stored key and would fail on null.
                parentList.add(refprop);
            }
            list.add(fieldName);
        }
        return false;
    }

    /**
     * 获取字段key的父字段key
     * @param fieldName 字段key
     */
    private String getParentKey(String fieldName) {
        // Splits at the last dot, e.g. "customer.group.number" gives "customer.group" and "number"
        // gives "".
        int lastIndexOf = fieldName.lastIndexOf('.');
        String parentKey = "";
        if(lastIndexOf > -1){
            parentKey = fieldName.substring(0,lastIndexOf);
        }
        return parentKey;
    }

    /**
     * 校验过滤面板中同一父字段下是否有多个非下拉、复选、日期的字段
     * @param parentList 已经在过滤面板中的字段
     * @param fieldKey 被校验字段的key
     * @param entityMetadata 实体元数据
     * @param baseDataRepeatList 基础资料中已有和现有字段为同一父字段的字段
     * @param refprop 被校验的字段
     * @return  true：有重复，false：不重复
     */
    private boolean checkControlRepeat(List<ControlAp<?>> parentList, String fieldKey, EntityMetadata entityMetadata,
        Set<ControlAp<?>> baseDataRepeatList, ControlAp<?> refprop) {
        // 获取当前被校验字段的父字段key
        String parentKey = getParentKey(fieldKey);
        // A key with no dot is a field of the form's own entity and cannot clash with a sibling
        // subfield.
        if ("".equals(parentKey)) {
            // 这是简单字段不需要校验
            return false;
        }

        // 判断当前字段是否不是下拉、复选、日期字段
        boolean notCombo = isNotCombo(fieldKey, entityMetadata);
        for (ControlAp<?> controlAp : parentList) {
            String fieldName = ((FilterColumnAp)controlAp).getFieldName();
            // 判断当前字段的父key，和过滤面板中的字段父key是否相同
            if (parentKey.equals(getParentKey(fieldName))) {
                // Both fields must be plain references; e.g. "customer.number" and "customer.name"
                // clash, while "customer.status" as a combo beside "customer.number" does not.
                if (notCombo && isNotCombo(fieldName, entityMetadata)) {
                    // 父key值相同的一对基础资料子的key字段，存入baseDataRepeatList
                    baseDataRepeatList.add(controlAp);
                    baseDataRepeatList.add(refprop);
                    // Returns on the first clash, so at most one pair is reported per panel and
                    // the caller stops scanning.
                    return true;
                }
            }
        }
        return false;
    }

    // Keyed by basedata entity number; filled lazily by isNotCombo and never cleared, so it lasts
    // as long as this validator.
    private Map<String, BasedataEntityType> basedataEntityTypeCacheMap = new HashMap<>();

    // Returns true unless the resolved field is a combo, checkbox or date field; an unknown first
    // segment gives a null preField, which also yields true.
    private boolean isNotCombo(String fieldKey, EntityMetadata entityMetadata) {
        // 1.预先获取第一层字段
        String[] split = fieldKey.split("\\.");
        int length = split.length;
        Field<?> preField = entityMetadata.getFieldByKey(split[0]);
        IDataEntityProperty findProperty = null;
        // 基础资料且层级字段大于1,获取下层引用的字段
        if (preField instanceof IBasedataField) {
            IBasedataField basedataField = (IBasedataField)preField;
            // The basedata entity number is resolved from the field's base entity id; if there is
            // no number, the test falls back to preField itself.
            String number = MetadataDao.getEntityNumberById(basedataField.getBaseEntityId());
            if (number != null) {
                BasedataEntityType dt = basedataEntityTypeCacheMap.get(number);
                if (dt == null) {
                    // Loads the basedata entity type restricted to the field's runtime reference
                    // properties.
                    dt = (BasedataEntityType) EntityMetadataCache.getSubDataEntityType(number, basedataField.getRuntimeRefProps());
                    basedataEntityTypeCacheMap.put(number, dt);
                }
                if (length > 1) {
                    // For "customer.status" this looks up "status" on the customer basedata type.
                    findProperty = dt.findProperty(fieldKey.split("\\.")[1]);
                }
                // A third segment is followed only when the second is itself basedata; segments
                // beyond the third are ignored, and if the second is not basedata its own type
                // decides.
                if (length > 2 && findProperty instanceof BasedataProp) {
                    BasedataProp basedataProp = (BasedataProp) findProperty;
                    BasedataEntityType complexType = (BasedataEntityType) basedataProp.getComplexType();
                    findProperty = complexType.findProperty(fieldKey.split("\\.")[2]);
                }
            }
        }
        // 基础资料的引用字段
        if (findProperty != null) {
            // When a referenced property was found, its runtime property class decides instead of
            // the designer field class.
            return !( findProperty instanceof ComboProp
                || findProperty instanceof BooleanProp
                || findProperty instanceof DateTimeProp);
        }
        return !( preField instanceof ComboField
            || preField instanceof CheckBoxField
            || preField instanceof DateTimeField);
    }

    private void checkFilterViewAp(ControlAp<?> ap, List<ControlAp<?>> items, String format,
        List<String> repeateMessages, List<Map<String, Object>> context) {
        // Fresh per call, so duplicates are only detected within a single panel.
        List<String> list = new ArrayList<>();
        Set<String> repeateList = new HashSet<>();
        Set<ControlAp<?>> baseDataRepeatList = new HashSet<>();
        List<ControlAp<?>> parentList = new ArrayList<>();
        // The entity metadata comes from the designer context and is shared by every column test
        // in this panel.
        EntityMetadata entityMetadata = EntityMetadataUtil.getEntityMetadata(context);
        for (ControlAp<?> refprop : items) {
            if (refprop instanceof FilterColumnAp) {
                if (checkFilterColumnAp(ap, refprop, parentList, list, repeateList, baseDataRepeatList, entityMetadata)) {
                    // Stopping after the first basedata clash also skips plain duplicate checks
                    // for the remaining columns.
                    break;
                }
            }
        }
        if (!baseDataRepeatList.isEmpty()) {
            List<String> baseDataRepeatNameList = new ArrayList<>(10);
            for (ControlAp<?> controlAp : baseDataRepeatList) {
                baseDataRepeatNameList.add(controlAp.getName().getLocaleValue());
            }
            // Both members of the clashing pair are named, in the HashSet's iteration order.
            repeateMessages.add(String.format(ResManager.loadKDString("%1$s不支持放两个相同的基础资料:%2$s", "BillListCDWDesignerPlugin_10", BOS_DESIGNER_PLUGIN), ap.getName(), String.join(",", baseDataRepeatNameList)));
        }
        if (!repeateList.isEmpty()) {
            repeateMessages.add(String.format(format, ap.getName(), String.join(",", repeateList)));
        }
    }

    /**
     * 常规过滤面板的重复校验
     * @param aps 需要验证的过滤面板
     * @param context JSON对象
     * @return 错误信息字符串
     */
    private String checkRepeat(ControlAp<?>[] aps, List<Map<String, Object>> context) {
        List<String> repeateMessages  = new ArrayList<>();
        List<ControlAp<?>> items = null;
        // Loaded once, shared by all three panels; %1$s is the panel name and %2$s the duplicate
        // column names.
        String format = ResManager.loadKDString("%1$s的字段%2$s重复。", "BillListCDWDesignerPlugin_11", BOS_DESIGNER_PLUGIN);
        for (ControlAp<?> ap : aps) {
            // 每个面板只校验自己的字段
            items = null;
            if (ap instanceof FastSearchGridViewAp) {
                FastSearchGridViewAp sFilterViewAp = (FastSearchGridViewAp)ap;
                items = sFilterViewAp.getItems();
            } else if (ap instanceof SchemeFilterViewAp) {
                SchemeFilterViewAp sFilterViewAp = (SchemeFilterViewAp)ap;
                items = sFilterViewAp.getItems();
            } else if (ap instanceof FilterGridViewAp) {
                FilterGridViewAp sFilterViewAp = (FilterGridViewAp)ap;
                items = sFilterViewAp.getItems();
            }
            if (items != null && !items.isEmpty()) {
                checkFilterViewAp(ap, items, format, repeateMessages, context);
            }
        }
        // Messages are joined with CRLF; no messages yields "", which validate tests for.
        return String.join("\r\n", repeateMessages);
    }

    /**
     * 校验移动端高级过滤面板/过滤面板/排序面板中的字段是否有重复
     * @param items 字段集合
     * @param context JSON对象
     * @return 错误信息字符串
     */
    private String checkMobFilterSortPanel(List<ControlAp<?>> items, List<Map<String, Object>> context) {
        List<ControlAp<?>> mobAdvFilterPanelItems = new ArrayList<>(10);
        List<ControlAp<?>> mobFilterPanelApItems = new ArrayList<>(10);
        List<ControlAp<?>> mobSortPanelApItems = new ArrayList<>(10);
        // If several advanced panels exist, this ends up holding the last one found.
        MobAdvFilterPanelAp mobAdvFilterPanelAp = null;
        int count = 0;
        // Items of all panels of the same kind are merged, so a field repeated across two sort
        // panels also counts as a duplicate.
        for (ControlAp<?> ap : items) {
            if (ap instanceof MobAdvFilterPanelAp) {
                mobAdvFilterPanelAp = (MobAdvFilterPanelAp)ap;
                mobAdvFilterPanelItems.addAll(mobAdvFilterPanelAp.getItems());
                count++;
            }
            if (ap instanceof MobFilterPanelAp) {
                MobFilterPanelAp mobFilterPanelAp = (MobFilterPanelAp)ap;
                mobFilterPanelApItems.addAll(mobFilterPanelAp.getItems());
            }
            if (ap instanceof MobSortPanelAp) {
                MobSortPanelAp mobSortPanelAp = (MobSortPanelAp)ap;
                mobSortPanelApItems.addAll(mobSortPanelAp.getItems());
            }
        }
        // 用于消息提醒
        List<String> repeatMessages = new ArrayList<>();
        // 校验过滤面板重复字段
        checkMobRepeatField(mobFilterPanelApItems, repeatMessages, ResManager.loadKDString("过滤字段“%s”重复，请移除重复过滤字段。", "BillListCDWDesignerPlugin_15", BOS_DESIGNER_PLUGIN));
        // 校验排序面板重复字段
        checkMobRepeatField(mobSortPanelApItems, repeatMessages, ResManager.loadKDString("排序字段“%s”重复，请移除重复排序字段。", "BillListCDWDesignerPlugin_16", BOS_DESIGNER_PLUGIN));
        // 校验高级过滤面板字段是否重复，以及是否与过滤面板字段重复
        checkMobAdvFilterPanel(count, mobAdvFilterPanelAp, mobAdvFilterPanelItems, mobFilterPanelApItems, repeatMessages, context);
        // All mobile findings share one list and are joined with CRLF in the order filter, sort,
        // advanced.
        return String.join("\r\n", repeatMessages);
    }

    /**
     * 校验移动端过滤面板字段/排序字段是否有重复
     * @param filterSortItems 过滤/排序字段集合
     * @param repeatMessages 消息提示集合
     * @param message 消息提示内容
     */
    private void checkMobRepeatField(List<ControlAp<?>> filterSortItems, List<String> repeatMessages, String message) {
        StringBuilder filterSortMessage = new StringBuilder();
        // Maps each field key to the first control that used it.
        Map<String, String> filterItemsName = new HashMap<>(16);
        for (ControlAp<?> filterSortAp : filterSortItems) {
            String fieldName;
            if (filterSortAp instanceof FilterColumnAp) {
                FilterColumnAp filterColumnAp = (FilterColumnAp)filterSortAp;
                fieldName = filterColumnAp.getFieldName();
            } else if (filterSortAp instanceof MobSortColumnAp) {
                MobSortColumnAp mobSortColumnAp = (MobSortColumnAp)filterSortAp;
                fieldName = mobSortColumnAp.getFieldName();
            } else {
                continue;
            }
            if (filterItemsName.containsKey(fieldName)) {
                // Each later duplicate appends its control name and field key followed by a space,
                // e.g. "Sort2amount ".
                filterSortMessage.append(filterSortAp.getName().toString()).append(fieldName).append(' ');
            } else {
                filterItemsName.put(fieldName, filterSortAp.getName().toString());
            }
        }
        if (StringUtils.isNotBlank(filterSortMessage.toString())) {
            // All duplicates of one list are reported in a single message with the combined text.
            repeatMessages.add(String.format(message, filterSortMessage.toString()));
        }
    }

    /**
     * 校验移动端高级过滤面板字段是否有重复，以及是否与过滤面板字段重复
     * @param count 高级过滤面板的个数，大于1时提示只能添加一个
     * @param mobAdvFilterPanelAp 高级过滤面板
     * @param mobAdvFilterPanelItems 高级过滤面板中的字段集合
     * @param mobFilterPanelApItems 过滤面板中的字段集合
     * @param repeatMessages 消息提示集合
     * @param context JSON对象
     */
    private void checkMobAdvFilterPanel(int count, MobAdvFilterPanelAp mobAdvFilterPanelAp, List<ControlAp<?>> mobAdvFilterPanelItems,
        List<ControlAp<?>> mobFilterPanelApItems, List<String> repeatMessages, List<Map<String, Object>> context) {
        // 有高级过滤面板且有字段
        if (mobAdvFilterPanelAp == null || CollectionUtils.isEmpty(mobAdvFilterPanelItems)) {
            // Nothing to check without an advanced panel that has fields.
            return;
        }
        if (count > 1) {
            repeatMessages.add(
                ResManager.loadKDString("只能添加一个高级筛选面板。", "BillListCDWDesignerPlugin_12", BOS_DESIGNER_PLUGIN));
            // With more than one advanced panel, only this message is added and the field checks
            // are skipped.
            return;
        }
        // 校验高级过滤面板字段是否有重复
        String format = ResManager.loadKDString("%1$s的字段%2$s重复。", "BillListCDWDesignerPlugin_11", BOS_DESIGNER_PLUGIN);
        // Because the panel is a MobAdvFilterPanelAp, the basedata sibling rule also applies
        // inside it.
        checkFilterViewAp(mobAdvFilterPanelAp, mobAdvFilterPanelItems, format, repeatMessages, context);
        EntityMetadata entityMetadata = EntityMetadataUtil.getEntityMetadata(context);
        // 过滤面板字段按字段key索引，基础资料子字段取父字段key
        Map<String, ControlAp<?>> filterItems = mobFilterPanelApItems.stream().collect(
            Collectors.toMap(filterColumnAp -> {
                    String fieldKey1 = ((FilterColumnAp)filterColumnAp).getFieldName();
                    // Basedata filter columns on a plain reference are indexed by parent key, so
                    // "customer.number" and "customer.name" both become "customer".
                    if (((FilterColumnAp)filterColumnAp) instanceof MobCommonBaseDataFilterColumnAp) {
                        if (isNotCombo(fieldKey1, entityMetadata)) {
                            fieldKey1 = getParentKey(fieldKey1);
                        }
                    }
                    return fieldKey1;
                }, Function.identity(),
                (key1, key2) -> key2));

        // 当被校验的字段在过滤面板中存在时，向set添加数据
        Set<String> repeatList = new HashSet<>();
        for (ControlAp<?> mobAdvFilterPanelItem : mobAdvFilterPanelItems) {
            // Every advanced panel item must be a FilterColumnAp, as in the map above.
            String fieldKey = ((FilterColumnAp)mobAdvFilterPanelItem).getFieldName();
            if (mobAdvFilterPanelItem instanceof MobCommonBaseDataFilterColumnAp) {
                // The same key reduction as the map is applied, so an advanced "customer.name"
                // matches a filter "customer.number" on the parent "customer".
                if (isNotCombo(fieldKey, entityMetadata)) {
                    fieldKey = getParentKey(fieldKey);
                }
            }
            if (filterItems.containsKey(fieldKey)) {
                // Names are gathered in a set, so each advanced column is reported at most once.
                repeatList.add(mobAdvFilterPanelItem.getName().toString());
            }
        }
        if (CollectionUtils.isNotEmpty(repeatList)) {
            // 提示高级过滤面板与过滤面板有重复字段
            format = ResManager.loadKDString("%1$s的字段%2$s与移动过滤项中的重复。", "BillListCDWDesignerPlugin_14", BOS_DESIGNER_PLUGIN);
            // Reported under the advanced panel's name, appended after any duplicate messages from
            // that panel.
            repeatMessages.add(String.format(format, mobAdvFilterPanelAp.getName(), String.join(",", repeatList)));
        }
    }
}
