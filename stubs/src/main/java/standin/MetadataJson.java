// Stand-in for the platform host (not the real platform): reads business-object designs from the data file.
package standin;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.entity.rule.BizRule;

/**
 * A design in the data file's "metadata" list: {"id", "key", "bizappId", "inheritPath", "masterId",
 * "isv", "type": "bill"|"base"|"main", "name", "tableName", "pkFieldName", "dbRoute", "trackerTable",
 * "items": [{"type": "entry"|"subentry"|"field", "id", "key", "name", "parentId", "tableName",
 * "pkFieldName", "fieldName", "dataType", "mustInput", "tableGroup", "baseEntity"}], "rules": [{"id",
 * "description", "preCondition", "preDescription", "enabled"}], "operations": [{"id", "key", "name", "operationType",
 * "plugins": [class names]}]}; the root entity's id is the design's id, the rules and operations are the root's.
 */
public class MetadataJson {
    public static EntityMetadata entity(JSONObject json) {
        EntityMetadata meta = new EntityMetadata();
        meta.setId(json.getString("id"));
        meta.setKey(json.getString("key"));
        meta.setBizappId(json.getString("bizappId"));
        meta.setMasterId(json.getString("masterId"));
        if (json.getString("isv") != null) meta.setIsv(json.getString("isv"));
        if (json.getString("inheritPath") != null) meta.setInheritPath(json.getString("inheritPath"));
        String type = json.getString("type");
        MainEntity root = "base".equals(type) ? new BaseEntity() : "main".equals(type) ? new MainEntity() : new BillEntity();
        fill(root, json);
        root.setId(meta.getId());
        root.setKey(meta.getKey());
        if (json.getString("pkFieldName") != null) root.setPkFieldName(json.getString("pkFieldName"));
        root.setdbRoute(json.getString("dbRoute"));
        if (root instanceof BillEntity) ((BillEntity) root).getLinkSet().setTrackerTable(json.getString("trackerTable"));
        if (json.getJSONArray("rules") != null) for (Object o : json.getJSONArray("rules")) root.getRules().add(rule((JSONObject) o));
        if (json.getJSONArray("operations") != null) for (Object o : json.getJSONArray("operations")) root.getOperations().add(operation((JSONObject) o));
        meta.getItems().add(root);
        if (json.getJSONArray("items") != null) {
            for (Object o : json.getJSONArray("items")) meta.addItem(item((JSONObject) o));
        }
        return meta;
    }

    private static EntityItem<?> item(JSONObject json) {
        String type = json.getString("type");
        if ("field".equals(type)) {
            // a design holds fields of the host's kinds: by the data type (text unless said), base data by its entity
            String dataType = json.getString("dataType");
            Field<?> field = json.getString("baseEntity") != null ? new kd.bos.metadata.entity.businessfield.BasedataField()
                    : "decimal".equals(dataType) ? new kd.bos.metadata.entity.commonfield.DecimalField()
                    : "date".equals(dataType) ? new kd.bos.metadata.entity.commonfield.DateField() : new kd.bos.metadata.entity.commonfield.TextField();
            fill(field, json);
            field.setFieldName(json.getString("fieldName"));
            if (json.getString("dataType") != null) field.setBizDataType(json.getString("dataType"));
            field.setEnableNull(!json.getBooleanValue("mustInput"));
            field.setMustInput(json.getBooleanValue("mustInput"));
            field.setTableGroup(json.getString("tableGroup"));
            field.setBaseEntityNumber(json.getString("baseEntity"));
            return field;
        }
        EntryEntity entry = "subentry".equals(type) ? new SubEntryEntity() : new EntryEntity();
        fill(entry, json);
        entry.setTableName(json.getString("tableName"));
        if (json.getString("pkFieldName") != null) entry.setEntryPkFieldName(json.getString("pkFieldName"));
        if (entry instanceof SubEntryEntity) ((SubEntryEntity) entry).setParentEntryId(json.getString("parentId"));
        return entry;
    }

    private static BizRule rule(JSONObject json) {
        BizRule rule = new BizRule();
        rule.setId(json.getString("id"));
        rule.setDescription(new LocaleString(json.getString("description")));
        rule.setPreCondition(json.getString("preCondition"));
        rule.setPreDescription(json.getString("preDescription"));
        rule.setEnabled(!Boolean.FALSE.equals(json.getBoolean("enabled")));
        return rule;
    }

    private static Operation operation(JSONObject json) {
        Operation op = new Operation();
        op.setId(json.getString("id"));
        op.setKey(json.getString("key"));
        op.setName(new LocaleString(json.getString("name")));
        op.setOperationType(json.getString("operationType"));
        if (json.getJSONArray("plugins") != null) {
            for (Object className : json.getJSONArray("plugins")) {
                Plugin plugin = new Plugin();
                plugin.setClassName((String) className);
                op.getPlugins().add(plugin);
            }
        }
        return op;
    }

    private static void fill(EntityItem<?> item, JSONObject json) {
        item.setId(json.getString("id"));
        item.setKey(json.getString("key"));
        item.setParentId(json.getString("parentId"));
        if (json.getString("name") != null) item.setName(new LocaleString(json.getString("name")));
        if (item instanceof kd.bos.metadata.entity.Entity) ((kd.bos.metadata.entity.Entity<?, ?>) item).setTableName(json.getString("tableName"));
    }
}
