/*
 * Helpers that turn GPT-produced form descriptions into designer metadata: they map field names to
 * base data entity ids, pick decimal scales, add reference properties to base data fields, rename
 * clashing ids and parse loosely formatted JSON. Name-to-id lookup goes through a FuzzyList filled
 * once in the static block, which matches by substring in insertion order. getBaseDataEntityId
 * falls back to metadata lookups when no entry matches. fixJsonKey parses with parseObject and
 * renames repeated ids across the header and entry arrays using one shared counter map.
 */
package kd.bos.newdevportal.gpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.RefProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;

class GPTMockUtil {
    private static Log logger = LogFactory.getLog(GPTMockUtil.class);
    /**
     * Static and filled only in the static block, so every caller shares the same ordered
     * name-to-id entries.
     */
    private static FuzzyList list = new FuzzyList();

    public static final String BILLFORMMODEL_TEMPLATEID = "ab7efc31000010ac";
    public static final String BD_MATERIAL_PURCHASE = "/L50AJRB8IEO";
    public static final String BD_TAX_RATE = "/X+74FVYIPIO";
    private static String PROJECT_BUDGET = "";
    /**
     * Field ids that normalizeField treats as reserved and renames.
     */
    private static Set<String> SYSTEM_ID = new HashSet<>();
    static {
        // Entry order matters because FuzzyList.get returns the value of the first key contained
        // in the query; the first two entries map to the same id.
        list.put(ResManager.loadKDString("物料", "GPTMockUtil_0", "bos-devportal-new-plugin"), BD_MATERIAL_PURCHASE);
        list.put(ResManager.loadKDString("物品", "GPTMockUtil_1", "bos-devportal-new-plugin"), BD_MATERIAL_PURCHASE);
        list.put(ResManager.loadKDString("供应商", "GPTMockUtil_2", "bos-devportal-new-plugin"), "acf957720006c9ac");
        list.put(ResManager.loadKDString("采购组织", "GPTMockUtil_3", "bos-devportal-new-plugin"), "73f9bf0200001dac");
        list.put(ResManager.loadKDString("组织", "GPTMockUtil_4", "bos-devportal-new-plugin"), "73f9bf0200001dac");
        list.put(ResManager.loadKDString("计量单位", "GPTMockUtil_5", "bos-devportal-new-plugin"), "d105b5d2000033ac");
        list.put(ResManager.loadKDString("部门", "GPTMockUtil_6", "bos-devportal-new-plugin"), "PKJP6FA0=V1");
        list.put(ResManager.loadKDString("人员", "GPTMockUtil_7", "bos-devportal-new-plugin"), "68bde9ca00000eac");
        list.put(ResManager.loadKDString("币别", "GPTMockUtil_8", "bos-devportal-new-plugin"), "7e737794000037ac");
        list.put(ResManager.loadKDString("税率", "GPTMockUtil_9", "bos-devportal-new-plugin"), BD_TAX_RATE);
        SYSTEM_ID.add("id");
        SYSTEM_ID.add("entryid");
    }

    /**
     * Resolves an entity id from a field key and name. Both null gives the empty string. An exact
     * match of the localized "项目" text on either argument looks up the form numbered
     * "project_budget". Otherwise the fuzzy lookup is tried on the key, then on the name; for
     * example, a name containing the first entry's text gets BD_MATERIAL_PURCHASE. With no match
     * and a non-blank key, the key is tried as a form number, then as a form name. A blank key
     * with no match returns null.
     */
    public static String getBaseDataEntityId(String key, String name) {
        if (key == null && name == null) {
            return "";
        }
        if (ResManager.loadKDString("项目", "GPTMockUtil_10", "bos-devportal-new-plugin").equals(key) || ResManager.loadKDString("项目", "GPTMockUtil_10", "bos-devportal-new-plugin").equals(name)) {
            String idByNumber = MetadataDao.getIdByNumber("project_budget", MetaCategory.Form);
            // The looked-up id is also kept in a static field shared by all callers.
            PROJECT_BUDGET = idByNumber;
            return idByNumber;
        }
        String mappedId = list.get(key);
        if (mappedId == null) {
            mappedId = list.get(name);
        }

        if (mappedId == null && StringUtils.isNotBlank(key)) {
            String idByNumber = MetadataDao.getIdByNumber(key, MetaCategory.Form);
            if (StringUtils.isBlank(idByNumber)) {
                // Used when the key is not a form number: queries cached bos_formmeta rows whose
                // name equals the key, with type "0" and model type BaseFormModel, and takes the
                // first id found.
                Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache("bos_formmeta", "id", new QFilter[]{new QFilter("name", "=", key).and(new QFilter("type", "=", "0")).and(new QFilter("modeltype", "=", "BaseFormModel"))});
                if (result.values().iterator().hasNext()) {
                    DynamicObject next = result.values().iterator().next();
                    return next.getString("id");
                }
            }
            // May be blank when neither the number lookup nor the name lookup finds a form.
            return idByNumber;
        }

        return mappedId;
    }

    /**
     * 计算小数点精度
     * 价税合计==2
     * 数量 ==0
     * 含“额”字==2
     * 其它 == 4
     */
    public static int getScale(FieldAp fieldAp) {
        // Checks run in order and the first hit wins. Each check compares against both the field
        // key and the display name's string form, so a key match alone is enough, and the contains
        // check runs before the last equals check.
        if (keynameEquals(fieldAp, ResManager.loadKDString("数量", "GPTMockUtil_11", "bos-devportal-new-plugin"))) {
            return 0;
        }
        if (keynameContains(fieldAp, ResManager.loadKDString("额", "GPTMockUtil_12", "bos-devportal-new-plugin"))) {
            return 2;
        }
        if (keynameEquals(fieldAp, ResManager.loadKDString("价税合计", "GPTMockUtil_13", "bos-devportal-new-plugin"))) {
            return 2;
        }
        return 4;
    }

    /**
     * Changes only fields whose base entity id equals, ignoring case, one of the two known ids; a
     * null field or null id returns early. The material id gets "number" as its display property,
     * five reference properties and the business base data flag. The tax rate id gets the
     * "taxrate" property.
     */
    public static void setBaseDataField(BasedataField basedataField) {
        if (basedataField == null)
            return;
        if (basedataField.getBaseEntityId() == null)
            return;
        if (basedataField.getBaseEntityId().equalsIgnoreCase(BD_MATERIAL_PURCHASE)) {
            basedataField.setDisplayProp("number");
            basedataField.getRefProps().add(new RefProp("purchaseunit.number"));
            basedataField.getRefProps().add(new RefProp("purchaseunit.name"));
            basedataField.getRefProps().add(new RefProp("name"));
            basedataField.getRefProps().add(new RefProp("masterid.name"));
            basedataField.getRefProps().add(new RefProp("masterid.modelnum"));
            basedataField.setBizBasedata(true);
        }
        if (basedataField.getBaseEntityId().equalsIgnoreCase(BD_TAX_RATE)) {
            basedataField.getRefProps().add(new RefProp("taxrate"));
        }
    }

    /**
     * Applied to one field's JSON. A field whose name equals the localized unit text becomes a
     * BaseDataEdit pointing at that unit base data. An id of "id" or "entryid" gets "_1" appended,
     * so "id" becomes "id_1".
     */
    public static void normalizeField(JSONObject fieldJson) {
        if (ResManager.loadKDString("计量单位", "GPTMockUtil_5", "bos-devportal-new-plugin").equals(fieldJson.get("name"))) {
            // 修改为基础资料字段
            fieldJson.put("type", "BaseDataEdit");
            fieldJson.put("basedata", ResManager.loadKDString("计量单位", "GPTMockUtil_5", "bos-devportal-new-plugin"));
        }
        if (SYSTEM_ID.contains(fieldJson.get("id"))) {
            fieldJson.put("id", fieldJson.getString("id") + "_1");
        }
    }

    /**
     * Adds the reference property only when no existing one has the same name, so repeated calls
     * leave a single copy.
     */
    private static void addRefProps(BasedataField basedataField, String refPropName) {
        for (RefProp refProp : basedataField.getRefProps()) {
            if (refProp.getName().equals(refPropName)) {
                return;
            }
        }
        basedataField.getRefProps().add(new RefProp(refPropName));
    }

    /**
     * Links a base data property field to the base data field in refBaseData. Nothing happens when
     * refBaseData is null, is not a BasedataField, or has a blank base entity id. A name
     * containing the localized specification text displays masterid.modelnum, and a name
     * containing the material-name text displays masterid.name; each case also adds a property to
     * the referenced field. The link by id is set in every case that passes the early returns.
     */
    public static void setBaseDataProp(BasedataPropField basedataPropField, FieldAp refBaseData, String name) {
        if (refBaseData != null) {
            if (!(refBaseData.getField() instanceof BasedataField)) {
                return;
            } else if (StringUtils.isBlank(((BasedataField) refBaseData.getField()).getBaseEntityId())) {
                return;
            }
            if (name.contains(ResManager.loadKDString("规格", "GPTMockUtil_14", "bos-devportal-new-plugin"))) {
                basedataPropField.setRefDisplayProp("masterid.modelnum");
                addRefProps((BasedataField) refBaseData.getField(), "modelnum");
            }
            if (name.contains(ResManager.loadKDString("物料名称", "GPTMockUtil_15", "bos-devportal-new-plugin"))) {
                basedataPropField.setRefDisplayProp("masterid.name");
                addRefProps((BasedataField) refBaseData.getField(), "masterid.name");
            }
            basedataPropField.setRefBaseFieldId(refBaseData.getId());
        }

    }

    /**
     * Hides only the first control whose key is "attachmentpanel"; the loop stops there.
     */
    public static void hideAttatchmentPanel(FormMetadata formMetadata) {
        for (ControlAp<?> item : formMetadata.getItems()) {
            if ("attachmentpanel".equals(item.getKey())) {
                item.setInvisible(true);
                break;
            }
        }
    }

    private static class Pair<T, U> {
        private T key;
        private U value;

        public Pair(T key, U value) {
            this.key = key;
            this.value = value;
        }

        public T getKey() {
            return key;
        }

        public U getValue() {
            return value;
        }
    }

    /**
     * Substring lookup list. A query matches an entry when the query contains the entry's key, not
     * the other way round, and entries are tried in insertion order.
     */
    private static class FuzzyList {
        List<Pair<String, String>> list = new ArrayList<>();

        public void put(String key, String value) {
            list.add(new Pair<>(key, value));
        }

        public String get(String key) {
            if (key == null) {
                return null;
            }
            for (Pair<String, String> pair : list) {
                // For example, a query that contains both the "采购组织" and "组织" keys returns the
                // value of "采购组织", because it was added first.
                if (key.contains(pair.getKey())) {
                    return pair.getValue();
                }
            }
            return null;
        }
    }

    // 先去掉不间断空格和全角空格，解析失败时把中文引号换成英文引号再解析
    public static JSONObject parseObject(String json) {
        json = json.replaceAll("\\u00A0+", "").replaceAll("\\u3000+", "");
        try {
            // The first attempt uses the input with only the spaces removed.
            return JSONObject.parseObject(json);
        } catch (Exception ex) {
            logger.error("GPTMockUtil.parseObject", ex);
            logger.error("GPTMockUtil.parseObject :DEFAULT_PARSER_FEATURE 989 {}", JSON.DEFAULT_PARSER_FEATURE);
            // Curly double quotes are replaced with straight ones and parsing is retried; if this
            // second parse also fails, its exception reaches the caller.
            if (json.contains("“")) {
                json = json.replaceAll("“", "\"");
            }
            if (json.contains("”")) {
                json = json.replaceAll("”", "\"");
            }
            return JSONObject.parseObject(json);
        }
    }

    private static boolean keynameContains(FieldAp fieldAp, String eq) {
        // getName() is compared through its toString() form, and a hit on either the key or the
        // name is enough.
        return fieldAp.getKey().contains(eq) || fieldAp.getName().toString().contains(eq);
    }

    private static boolean keynameEquals(FieldAp fieldAp, String eq) {
        return fieldAp.getKey().equals(eq) || fieldAp.getName().toString().equals(eq);
    }

    /**
     * Returns the JSON's own "prop" when it is non-blank. Otherwise, a name containing the
     * localized "物料" text yields that text, and anything else yields null.
     */
    public static String guessProp(JSONObject fieldJson) {
        String prop = fieldJson.getString("prop");
        if (StringUtils.isNotBlank(prop)) {
            return prop;
        }
        String name = fieldJson.getString("name");
        if (StringUtils.isBlank(name)) {
            return null;
        }
        if (name.contains(ResManager.loadKDString("物料", "GPTMockUtil_0", "bos-devportal-new-plugin"))) {
            return ResManager.loadKDString("物料", "GPTMockUtil_0", "bos-devportal-new-plugin");
        }
        return null;
    }

    /**
     * A blank or null type becomes "textedit"; other values pass through unchanged.
     */
    public static String fixFieldType(String type) {
        if (StringUtils.isBlank(type)) {
            type = "textedit";
        }
        return type;
    }

    /**
     * 给重复的id追加序号，避免Key名称重复
     */

    public static String fixJsonKey(String json) {
        // The counter map is shared by header and entry, so an id repeated across both arrays is
        // also renamed; missing arrays are skipped.
        JSONObject jsonObject = parseObject(json);
        Map<String, Integer> keyCount = new HashMap<>(16);
        JSONArray header = jsonObject.getJSONArray("header");
        for (int i = 0; header != null && i < header.size(); i++) {
            JSONObject headJson = header.getJSONObject(i);
            duplicateKey(headJson, keyCount);
        }
        JSONArray entry = jsonObject.getJSONArray("entry");
        for (int i = 0; entry != null && i < entry.size(); i++) {
            JSONObject headJson = entry.getJSONObject(i);
            duplicateKey(headJson, keyCount);
        }

        // Re-serializes the parsed object, so the space removal and quote replacement done by
        // parseObject also show in the returned text.
        return jsonObject.toJSONString();
    }

    /**
     * The first sighting of an id records count 0 and keeps the id. A later sighting appends a
     * number taken from the stored count; for example, a second "price" becomes "price1".
     */
    private static void duplicateKey(JSONObject jsonObject, Map<String, Integer> keyCount) {
        String keyValue = jsonObject.getString("id");
        Integer cnt = keyCount.get(keyValue);
        if (cnt != null) {
            cnt++;
            keyCount.put(keyValue, cnt + 1);
            jsonObject.put("id", keyValue + cnt);
        } else {
            keyCount.put(keyValue, 0);
        }
    }
}
