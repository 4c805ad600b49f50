/*
 * Builds a new bill form's metadata from the GPT JSON. The constructor does all the work: it
 * creates blank bill metadata whose key is gpt plus a timestamp and records its design meta. It
 * then changes that same object by hiding the attachment panel, naming the tables, adding the
 * header and entry fields, and rebuilding the indexes. Finally it records the design meta again.
 * Both design maps are built in zh_CN and returned as they are by the getters.
 */
package kd.bos.newdevportal.gpt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.designer.dao.DesignerData;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

public class FormMetadataBuilder {

    private final static String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    private final Map<String, Object> blankDesignMeta;
    private final Map<String, Object> formDesignMeta;
    private final FormMetadata formMetadata;

    public FormMetadataBuilder(String bizAppId, JSONObject ocrResult) {


        FormMetadata blankMetdata = createBlankMetadata(bizAppId, ocrResult.getString("title"));

        // This must run before createFormMetadata, which changes and returns the same instance, so
        // that the blank design reflects the form without generated fields.
        this.blankDesignMeta = blankMetdata.buildDesignMeta("zh_CN");

        this.formMetadata = createFormMetadata(blankMetdata, ocrResult);

        this.formDesignMeta = formMetadata.buildDesignMeta("zh_CN");
    }

    private FormMetadata createBlankMetadata(String bizAppId, String title) {

        // The key is gpt followed by 14 timestamp digits, so two builds within the same second
        // produce the same key.
        String yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        if (StringUtils.isBlank(title)) {
            title = ResManager.loadKDString("GPT生成单据", "FormMetadataBuilder_0", BOS_DEVPORTAL_NEW_PLUGIN);
        }
        String key = "gpt" + yyyyMMddHHmmss;
        String modelType = "BillFormModel";
        String parentId = "ab7efc31000010ac";

        Map<String, Object> params = new HashMap<>(16);
        params.put("id", key);
        params.put("name", title);
        params.put("parentId", parentId);
        params.put("modelType", modelType);
        params.put("bizappid", bizAppId);

        return new DesignerData().createBlankMetadata(params);
    }

    private FormMetadata createFormMetadata(FormMetadata blankMetada, JSONObject ocrResult) {

        GPTMockUtil.hideAttatchmentPanel(blankMetada);

        // The first entity item is taken as the bill head, whose table is t_ plus the form key.
        Entity<?, ?> billEntity = (Entity<?, ?>) blankMetada.getEntityMetadata().getItems().get(0);
        String tableName = "t_" + blankMetada.getKey();
        billEntity.setTableName(tableName);

        // Entry tables are suffixed in order: the first entry gets t_key_e, the second t_key_e1
        // and the third t_key_e2.
        String tableNamePosfix = "_e";
        int seq = 1;
        for (EntityItem<?> item : blankMetada.getEntityMetadata().getItems()) {
            if (item instanceof EntryEntity) {
                tableName = "t_" + blankMetada.getKey() + tableNamePosfix;
                ((EntryEntity) item).setTableName(tableName);
                tableNamePosfix = "_e" + seq;
                seq++;
            }
        }

        addGPTFields(blankMetada, ocrResult);
        // Indexes are rebuilt for the form and its entity after the new items are added, and then
        // the entity metadata is bound again.
        blankMetada.createIndex(true);
        blankMetada.getEntityMetadata().createIndex(true);
        blankMetada.bindEntityMetadata(blankMetada.getEntityMetadata());
        return blankMetada;
    }


    private void addGPTFields(FormMetadata formMetadata, JSONObject gpt) {
        // Seeding the set with the existing control keys makes any generated field whose key
        // already exists get skipped.
        Set<String> controlSet = new HashSet<>(16);
        formMetadata.getItems().forEach(o -> controlSet.add(o.getKey()));
        // 创建control, 绑定Field
        List<ControlAp<?>> controlApList = createControl(controlSet, formMetadata, gpt);

        for (ControlAp<?> controlAp : controlApList) {
            controlSet.add(controlAp.getKey());
            formMetadata.getItems().add(controlAp);

            if (controlAp instanceof FieldAp) {
                // Each new field control's Field is also added to the entity metadata so the field
                // is stored.
                formMetadata.getEntityMetadata().getItems().add(((FieldAp) controlAp).getField());
            }
        }
    }

    private List<ControlAp<?>> createControl(Set<String> existsControl, FormMetadata formMetadata, JSONObject gpt) {

        Object header = gpt.getOrDefault("header", null);
        List<ControlAp<?>> list = new ArrayList<>(16);
        if (header != null) {
            JSONArray jsonArray = (JSONArray) header;

            // Header fields are placed under the fs_baseinfo control, or get an empty parent id if
            // it is absent.
            String parentId = "";
            for (ControlAp<?> item : formMetadata.getItems()) {
                if (item.getKey().equals("fs_baseinfo")) {
                    parentId = item.getId();
                    break;
                }
            }
            // Header and entry share one list, so an entry's basedataprop field can refer to a
            // header base data field.
            addFieldApToList(existsControl, list, jsonArray, parentId, false);
        }

        Object entry = gpt.getOrDefault("entry", null);
        if (entry != null) {
            JSONArray jsonArray = (JSONArray) entry;
            String parentId = "";
            for (ControlAp<?> item : formMetadata.getItems()) {
                // Entry fields are parented to the entryentity control.
                if (item.getKey().equals("entryentity")) {
                    parentId = item.getId();
                    break;
                }
            }
            addFieldApToList(existsControl, list, jsonArray, parentId, true);
            return list;
        }
        return list;
    }

    private void addFieldApToList(Set<String> existsControl, List<ControlAp<?>> list, JSONArray jsonArray, String parentId, boolean isEntry) {
        for (Object o : jsonArray) {
            JSONObject f = (JSONObject) o;

            // normalizeField runs before id, type and name are read from the same object.
            GPTMockUtil.normalizeField(f);

            // The check uses the ISV-prefixed key, the same one that is stored.
            String key = DevportalUtil.autoIsvNumber(f.getString("id"));
            // A repeated id in the JSON is skipped, but only after an earlier field with that key
            // was built successfully.
            if (!existsControl.contains(key)) {
                String type = (String) f.get("type");
                FieldAp fieldAp = isEntry ? new EntryFieldAp() : new FieldAp();
                fieldAp.setId(Uuid8.generateShortUuid());
                // The field id equals the control id, and createField gives the Field the same id.
                fieldAp.setFieldId(fieldAp.getId());
                fieldAp.setKey(key);
                fieldAp.setName(new LocaleString((String) f.get("name")));
                fieldAp.setParentId(parentId);
                // The list passed in holds only the controls built before this one.
                Field<?> field = FieldTypeFactory.createField(type, fieldAp, f, list);

                if (field != null) {
                    if (isEntry) {
                        // Only entry fields get the parent id on the Field itself as well as on
                        // the control.
                        field.setParentId(parentId);
                    }
                    list.add(fieldAp);
                    existsControl.add(key);
                }
            }
        }
    }

    public Map<String, Object> getBlankDesignMeta() {
        return blankDesignMeta;
    }

    public Map<String, Object> getFormDesignMeta() {
        return formDesignMeta;
    }

    public FormMetadata getFormMetadata() {
        return formMetadata;
    }

}
