/*
 * Builds a mobile bill form layout on top of an existing bill entity from a configuration map, and
 * saves it under an application's business unit. builderMetadata starts from a blank layout form
 * bound to the entity. It adds one field control under the root for each chosen header field. When
 * entry fields are chosen, it also adds one card entry control under the root, with one card field
 * control per entry field. createFieldAp gives each control a freshly generated id and copies the
 * key, name and field id of the chosen field. saveMetadata writes the form with the metadata
 * writer and, only on success, records the form-to-unit relation row.
 */
package kd.bos.devportal.formtemplate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.MetaDataUtil;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryAp;
import kd.bos.metadata.form.cardentry.CardEntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 移动单据模板（bos_devp_tplmobbill）：在所选单据实体上构建移动表单布局，所选表头字段放在表单上，
 * 所选分录字段放在分录的卡片里；保存后挂到应用的业务单元下。
 */
public class MobBillFormTemplateUtil extends FormTemplateUtil {

    /**
     * The same model type is passed to the blank-form builder and to the metadata writer, so
     * building and saving use one model.
     */
    private static final String MODEL_TYPE = "MobileBillFormModel";

    /**
     * metaInfo: name, number, pagemetaid（单据实体ID）, billfield/entryfield（[{"Field": 字段}]）, entryentityid
     */
    @Override
    @SuppressWarnings("unchecked")
    public AbstractMetadata builderMetadata(Map<String, Object> metaInfo) {
        Map<String, Object> parameters = new HashMap<>(8);
        parameters.put("modelType", MODEL_TYPE);
        // The configured number becomes the new form's id, and pagemetaid names the entity that
        // the blank layout is built on.
        parameters.put("id", metaInfo.get("number"));
        parameters.put("name", metaInfo.get("name"));
        parameters.put("entityId", metaInfo.get("pagemetaid"));
        parameters.put("islayout", Boolean.TRUE);
        FormMetadata formMeta = new MetaDataUtil().createBlankMetadata(parameters);
        // Header field controls and the card entry control are all parented to this root id; entry
        // field controls are parented to the card entry instead.
        String rootId = formMeta.getRootAp().getId();

        // 表头字段
        List<Object> billFields = (List<Object>) metaInfo.get("billfield");
        if (billFields != null) {
            // Each element must be a JSON object whose Field value is already a Field instance; a
            // missing billfield list simply adds no header controls.
            for (Object billField : billFields) {
                formMeta.getItems().add(createFieldAp(new FieldAp(), (Field<?>) ((JSONObject) billField).get("Field"), rootId));
            }
        }

        // 分录字段放在分录卡片里，分录未指定时取字段所在的分录
        List<Object> entryFields = (List<Object>) metaInfo.get("entryfield");
        if (entryFields != null && !entryFields.isEmpty()) {
            String entryId = (String) metaInfo.get("entryentityid");
            // Without an explicit entry id, the entry comes from the parent id of the first chosen
            // entry field; for example, fields whose parent is entryentity put the card on
            // entryentity.
            if (StringUtils.isBlank(entryId)) {
                entryId = ((Field<?>) ((JSONObject) entryFields.get(0)).get("Field")).getParentId();
            }
            EntryEntity entry = formMeta.getEntityMetadata().getEntryById(entryId);
            CardEntryAp entryAp = new CardEntryAp();
            // The card control gets its own generated id, separate from the entry id set below
            // that links it to the entity's entry.
            entryAp.setId(DBServiceHelper.genStringId());
            entryAp.setKey(entry.getKey());
            entryAp.setName(entry.getName());
            entryAp.setEntryId(entryId);
            entryAp.setParentId(rootId);
            formMeta.getItems().add(entryAp);
            for (Object entryField : entryFields) {
                formMeta.getItems().add(createFieldAp(new CardEntryFieldAp(), (Field<?>) ((JSONObject) entryField).get("Field"), entryAp.getId()));
            }
        }
        // Binding and indexing run once, after every control has been added, so they see the
        // complete item list.
        formMeta.bindEntityMetadata(formMeta.getEntityMetadata());
        formMeta.createIndex(true);
        return formMeta;
    }

    /**
     * Returns the same object it was given, so callers can pass either a plain FieldAp or a
     * CardEntryFieldAp and add the result directly.
     */
    private static FieldAp createFieldAp(FieldAp fieldAp, Field<?> field, String parentId) {
        fieldAp.setId(DBServiceHelper.genStringId());
        fieldAp.setKey(field.getKey());
        fieldAp.setName(field.getName());
        fieldAp.setFieldId(field.getId());
        fieldAp.setParentId(parentId);
        return fieldAp;
    }

    /**
     * 保存移动表单，并登记到应用（bizapp）的业务单元（bizunit）
     */
    @Override
    public void saveMetadata(AbstractMetadata metadata, Map<String, Object> params) {
        Map<String, Object> result = new MetadataWriter(MODEL_TYPE).save(new AbstractMetadata[] {metadata});
        // Any result whose success entry is not Boolean.TRUE, including a missing entry, aborts
        // before the relation row is written. The message is the first error's text, or the form
        // key when no errors are listed.
        if (!Boolean.TRUE.equals(result.get("success"))) {
            List<ErrorInfo> errors = (List<ErrorInfo>) result.get("errors");
            throw new KDBizException(errors == null || errors.isEmpty() ? metadata.getKey() : errors.get(0).getError());
        }
        // The relation row links the form id to the bizapp and bizunit values exactly as they
        // arrive in params; no existence check is made here.
        DynamicObject unitRelForm = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
        unitRelForm.set("bizapp", params.get("bizapp"));
        unitRelForm.set("bizunit", params.get("bizunit"));
        unitRelForm.set("form", metadata.getId());
        SaveServiceHelper.save(new DynamicObject[] {unitRelForm});
    }
}
