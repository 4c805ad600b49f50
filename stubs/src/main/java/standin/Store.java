// Stand-in for the platform host (not the real platform): the one in-memory store of the host's data.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The host's data: settings, users, permissions and the rows of each entity, seeded from a JSON
 * data file ({"settings":{}, "currentUser":id, "users":[], "permissions":[{"user","entity","item"}],
 * "data":{"entity":[rows]}}) and changed by the program's own writes.
 */
public class Store {
    private static Store current = new Store();
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final Map<String, DynamicObjectCollection> data = new LinkedHashMap<>();
    private final JSONArray permissions = new JSONArray();
    private final AtomicLong ids = new AtomicLong(100000);
    private long currentUser = 1;

    public static Store get() { return current; }

    public static Store load(Path file) throws IOException {
        return load(Files.readString(file, StandardCharsets.UTF_8));
    }

    /** Replaces the current store by one seeded from the JSON text. */
    public static Store load(String json) {
        Store store = new Store();
        JSONObject root = JSON.parseObject(json);
        JSONObject settings = root.getJSONObject("settings");
        if (settings != null) settings.forEach((k, v) -> store.settings.put(k, v == null ? null : v.toString()));
        if (settings != null) settings.forEach((k, v) -> { if (v instanceof JSONObject) store.objectSettings.put(k, v); });
        if (root.containsKey("currentUser")) store.currentUser = root.getLongValue("currentUser");
        JSONArray users = root.getJSONArray("users");
        if (users != null) users.forEach(u -> store.rows("bos_user").add(store.toObject("bos_user", (JSONObject) u)));
        if (root.getJSONArray("permissions") != null) store.permissions.addAll(root.getJSONArray("permissions"));
        if (root.getJSONArray("sql") != null) store.sql.addAll(root.getJSONArray("sql").toJavaList(String.class));
        if (root.getJSONArray("metadata") != null) {
            for (Object m : root.getJSONArray("metadata")) {
                kd.bos.metadata.entity.EntityMetadata meta = MetadataJson.entity((JSONObject) m);
                store.metadata.put(meta.getId(), meta);
            }
        }
        JSONObject rows = root.getJSONObject("data");
        if (rows != null) {
            for (String entity : rows.keySet()) {
                store.rows(entity); // an entity the data file names is known to the host even without rows
                for (Object row : rows.getJSONArray(entity)) store.rows(entity).add(store.toObject(entity, (JSONObject) row));
            }
        }
        current = store;
        return store;
    }

    public static void reset() { current = new Store(); }

    /** Turns a JSON row into a data object: objects become references, arrays of objects entries. */
    public DynamicObject toObject(String entity, JSONObject row) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONObject && !((JSONObject) v).isEmpty() && ((JSONObject) v).keySet().stream().allMatch(k -> k.matches("[a-z]{2}_[A-Z]{2}"))) {
                // text in several languages, as {"zh_CN": ..., "en_US": ...}
                kd.bos.dataentity.entity.OrmLocaleValue text = new kd.bos.dataentity.entity.OrmLocaleValue();
                ((JSONObject) v).forEach((k, t) -> text.put(k, t == null ? null : t.toString()));
                obj.set(e.getKey(), text);
            } else if (v instanceof JSONObject) {
                obj.set(e.getKey(), toObject(e.getKey(), (JSONObject) v));
            } else if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject) {
                DynamicObjectCollection entry = obj.getDynamicObjectCollection(e.getKey());
                for (Object r : (JSONArray) v) entry.add(toObject(e.getKey(), (JSONObject) r));
            } else {
                // a numeric primary key is the host's long
                obj.set(e.getKey(), "id".equals(e.getKey()) && v instanceof Integer ? Long.valueOf((Integer) v) : v);
            }
        }
        return obj;
    }

    public long currentUserId() { return currentUser; }
    public DynamicObject currentUser() { return user(currentUser); }
    public DynamicObject user(long id) { return find("bos_user", id); }

    public String setting(String key, String def) { return settings.getOrDefault(key, def); }
    public void setSetting(String key, String value) { settings.put(key, value); }

    public boolean hasPermission(long user, String entity, String item) {
        for (Object o : permissions) {
            JSONObject p = (JSONObject) o;
            if (p.getLongValue("user") == user && entity.equals(p.getString("entity"))
                    && (item == null || item.equals(p.getString("item")) || "*".equals(p.getString("item")))) {
                return true;
            }
        }
        return false;
    }

    /** The rows of an entity, made empty on first use. */
    public DynamicObjectCollection rows(String entity) {
        if (entity != null) entity = SAME_TABLE.getOrDefault(entity, entity);
        return data.computeIfAbsent(entity, k -> new DynamicObjectCollection(new DynamicObjectType(k), null));
    }

    public Map<String, DynamicObjectCollection> entities() { return data; }

    /** Whether the entity's rows refer by this property to rows of long ids (an unset one's id is then the host's 0). */
    public boolean longReference(String entity, String property) {
        for (DynamicObject row : data.getOrDefault(entity, new DynamicObjectCollection())) {
            if (row.getValues().get(property) instanceof DynamicObject && ((DynamicObject) row.getValues().get(property)).getPkValue() instanceof Number) return true;
        }
        return false;
    }

    public DynamicObject find(String entity, Object id) {
        for (DynamicObject row : rows(entity)) {
            if (row.getPkValue() != null && id != null && row.getPkValue().toString().equals(id.toString())) return row;
        }
        return null;
    }

    /** The reference properties of the host's own entities (property to the entity referred to). */
    private static final Map<String, Map<String, String>> REFERENCES = Map.of("bos_bizextmeta", Map.of("bizcloud", "bos_devportal_bizcloud",
            "bizapp", "bos_devportal_bizapp", "modifier", "bos_user", "creator", "bos_user"));

    /** Inserts the row, or replaces the row with its id; a row without id gets a new one. */
    public DynamicObject save(String entity, DynamicObject row) {
        // as the host's ORM, a reference set by its id is kept as the row referred to
        REFERENCES.getOrDefault(entity, Map.of()).forEach((key, ref) -> {
            Object v = row.get(key);
            if (v != null && !(v instanceof DynamicObject) && find(ref, v) != null) row.set(key, find(ref, v));
        });
        Object pk = row.getPkValue();
        if (pk == null || "0".equals(pk.toString()) || pk.toString().isEmpty()) {
            row.setPkValue(newId());
        }
        DynamicObjectCollection rows = rows(entity);
        DynamicObject old = find(entity, row.getPkValue());
        if (old != null) rows.set(rows.indexOf(old), row); else rows.add(row);
        return row;
    }

    public boolean delete(String entity, Object id) {
        DynamicObject old = find(entity, id);
        return old != null && rows(entity).remove(old);
    }

    public long newId() { return ids.incrementAndGet(); }

    private final java.util.List<String> sql = new java.util.ArrayList<>();

    /** The data file's "sql" statements, run on the stand-in's database after its schema. */
    public java.util.List<String> sql() { return sql; }

    private final Map<String, Object> metadata = new LinkedHashMap<>();

    /** The designs (metadata) of the host, by id, as the program's own writes or a test put them. */
    public Map<String, Object> metadata() { return metadata; }
    public java.util.Set<String> settingKeys() { return settings.keySet(); }


    private final Map<String, Map<String, Object>> objects = new LinkedHashMap<>();

    /** Plain objects of the host (e.g. designer metadata), by kind and id, as the program's writes left them. */
    public void putObject(String kind, Object id, Object object) { objects.computeIfAbsent(kind, k -> new LinkedHashMap<>()).put(String.valueOf(id), object); }
    public Object findObject(String kind, Object id) { Map<String, Object> m = objects.get(kind); return m == null ? null : m.get(String.valueOf(id)); }
    public Map<String, Object> objects(String kind) { return objects.computeIfAbsent(kind, k -> new LinkedHashMap<>()); }
    private final Map<String, Object> objectSettings = new java.util.HashMap<>();
    /** A setting the data file gives as a JSON object (a map), else null. */
    public Object settingObject(String key) { return objectSettings.get(key); }

    /** Entities of the host kept in another entity's table: their rows are that entity's rows. */
    private static final Map<String, String> SAME_TABLE = Map.of("bos_devpn_formmeta", "bos_formmeta");
}
