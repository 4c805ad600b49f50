/*
 * Validates that fields in an entity's metadata carry the references they depend on. Quantity
 * fields need a unit field, and multi-category, basedata, basedata-property and multi-select
 * basedata fields need a type. Every other item triggers the exchange-rate control check. check
 * runs the base check, then checkDependField walks each entity item and hands it to a per-type
 * method that returns a fresh CheckItem; at most one passing and one failing result are kept per
 * category. checkCount then drops the passing quantity, multi-category or exchange-rate result
 * when that category also failed. The getFieldById and getEntryById lookups come from
 * DefaultCheck.
 */
package kd.bos.devportal.metamerge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.ItemClassField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.ExchangeRateGroupCheckUtil;

public class DependFieldCheck extends DefaultCheck {

    @Override
    public List<CheckItem> check(FormMetadata formMetadata, EntityMetadata entityMetadata, FormMetadata oldFormMetadata, EntityMetadata oldEntityMetadata) {
        // The base check's return value is discarded; only the dependency results built below are
        // returned.
        super.check(formMetadata, entityMetadata, oldFormMetadata, oldEntityMetadata);
        return checkDependField(formMetadata, entityMetadata);
    }

    /**
     * Each category has a counter and a result flag. A passing item is kept only while the counter
     * is still zero, and a failing item only while the flag is still true, so a category yields at
     * most one pass and one failure. Example: quantity fields A (pass), B (fail) and C (fail) add
     * A, then add B and set qtyRes false, and skip C; checkCount later removes A.
     */
    private List<CheckItem> checkDependField(FormMetadata formMetadata, EntityMetadata entityMetadata) {
        List<CheckItem> checkItems = new ArrayList<>(10);
        int qtyCount = 0;
        int itemClassCount = 0;
        int exchangeCount = 0;
        int baseDataCount = 0;
        int baseDataPropCount = 0;
        int mulBaseDataCount = 0;

        boolean qtyRes = true;
        boolean itemClassRes = true;
        boolean exchangeRes = true;
        boolean baseDataRes = true;
        boolean baseDataPropRes = true;
        boolean mulBaseDataRes = true;
        // With no entity there is nothing to inspect, so an empty list is returned before any
        // indexing or binding.
        if (entityMetadata == null) {
            return checkItems;
        }
        // Both metadata objects are indexed and the entity is bound to the form before the
        // per-item checks run; the exchange-rate branch passes both objects to
        // ExchangeRateGroupCheckUtil.
        formMetadata.createIndex();
        entityMetadata.createIndex();
        formMetadata.bindEntityMetadata(entityMetadata);
        List<EntityItem<?>> items = entityMetadata.getItems();
        // Branch order matters: ItemClassField and BasedataPropField are tested before the plain
        // basedata branch, so those items never reach it.
        for (EntityItem<?> item : items) {
            if (item instanceof QtyField) {// 数量字段
                CheckItem checkItem = checkQtyField((QtyField) item);
                if (checkItem.isStatus() && (qtyCount == 0)) {
                    checkItems.add(checkItem);
                    qtyCount++;
                } else if (!checkItem.isStatus() && qtyRes) {
                    checkItems.add(checkItem);
                    qtyRes = false;
                    qtyCount++;
                }
            } else if (item instanceof ItemClassField) {// 多类别基础资料
                CheckItem checkItem = checkItemClassField((ItemClassField) item);
                if (checkItem.isStatus() && (itemClassCount == 0)) {
                    checkItems.add(checkItem);
                    itemClassCount++;
                } else if (!checkItem.isStatus() && itemClassRes) {
                    checkItems.add(checkItem);
                    itemClassRes = false;
                    itemClassCount++;
                }
            } else if (item instanceof BasedataPropField) {// 基础资料属性字段
                CheckItem checkItem = checkBaseDataPropField((BasedataPropField) item);
                if (checkItem.isStatus() && (baseDataPropCount == 0)) {
                    checkItems.add(checkItem);
                    baseDataPropCount++;
                } else if (!checkItem.isStatus() && baseDataPropRes) {
                    checkItems.add(checkItem);
                    baseDataPropRes = false;
                    baseDataPropCount++;
                }
            } else if (item.getClass().equals(BasedataField.class)) {
                CheckItem checkItem = checkBaseDataField((BasedataField) item);
                if (checkItem.isStatus() && (baseDataCount == 0)) {
                    checkItems.add(checkItem);
                    baseDataCount++;
                } else if (!checkItem.isStatus() && baseDataRes) {
                    checkItems.add(checkItem);
                    baseDataRes = false;
                    baseDataCount++;
                }
            } else if (item instanceof MulBasedataField) {// 多选基础资料字段
                CheckItem checkItem = checkMulBaseDataField((MulBasedataField) item);
                if (checkItem.isStatus() && (mulBaseDataCount == 0)) {
                    checkItems.add(checkItem);
                    mulBaseDataCount++;
                } else if (!checkItem.isStatus() && mulBaseDataRes) {
                    checkItems.add(checkItem);
                    mulBaseDataRes = false;
                    mulBaseDataCount++;
                }
            } else {
                CheckItem checkItem = new CheckItem();
                checkItem.setName(ResManager.loadKDString("依赖字段完整性", "DefaultCheck_2",
                        "bos-devportal-plugin"));
                checkItem.setDescription(ResManager.loadKDString("汇率控件完整性检查", "DefaultCheck_5",
                        "bos-devportal-plugin"));
                this.checkExchangeRateGroupField(formMetadata, entityMetadata, checkItem);
                if (checkItem.isStatus() && (exchangeCount == 0)) {
                    checkItems.add(checkItem);
                    exchangeCount++;
                } else if (!checkItem.isStatus() && exchangeRes) {
                    checkItems.add(checkItem);
                    exchangeRes = false;
                    exchangeCount++;
                }
            }
        }
        // Only the quantity, multi-category and exchange-rate flags are passed, so only those
        // categories lose their passing item after a failure.
        this.checkCount(checkItems, qtyRes, itemClassRes, exchangeRes);
        return checkItems;
    }

    /**
     * Fails when the field has no base entity id and names the field in the detail; otherwise the
     * item is returned with its status untouched.
     */
    private CheckItem checkBaseDataField(BasedataField field) {
        CheckItem checkItem = new CheckItem();
        checkItem.setName(ResManager.loadKDString("依赖字段完整性", "DefaultCheck_2",
                "bos-devportal-plugin"));
        checkItem.setDescription(ResManager.loadKDString("基础资料字段需要关联基础资料类型", "DependFieldCheck_0",
                "bos-devportal-plugin"));
        String baseEntityId = field.getBaseEntityId();
        if (StringUtils.isBlank(baseEntityId)) {
            String detail = checkItem.getDetail();
            checkItem.setStatus(false);
            String errorInfo = String.format(ResManager.loadKDString("基础资料【%s】的基础资料类型未设置\r\n",
                    "DependFieldCheck_1", "bos-devportal-plugin"), field.getName());
            // The message is appended to any detail already present, or starts the detail when
            // there is none; the same pattern recurs in every check below.
            errorInfo = detail == null ? errorInfo : checkItem.getDetail() + errorInfo;
            checkItem.setDetail(errorInfo);
        }
        return checkItem;
    }

    /**
     * Same shape as checkBaseDataField, but the dependency tested is the referenced basedata field
     * id.
     */
    private CheckItem checkBaseDataPropField(BasedataPropField field) {
        CheckItem checkItem = new CheckItem();
        checkItem.setName(ResManager.loadKDString("依赖字段完整性", "DefaultCheck_2",
                "bos-devportal-plugin"));
        checkItem.setDescription(ResManager.loadKDString("基础资料属性字段需要关联基础资料类型", "DependFieldCheck_2",
                "bos-devportal-plugin"));
        String refBaseFieldId = field.getRefBaseFieldId();
        if (StringUtils.isBlank(refBaseFieldId)) {
            String detail = checkItem.getDetail();
            checkItem.setStatus(false);
            String errorInfo = String.format(ResManager.loadKDString("基础资料属性【%s】的基础资料类型未设置\r\n",
                    "DependFieldCheck_3", "bos-devportal-plugin"), field.getName());
            errorInfo = detail == null ? errorInfo : checkItem.getDetail() + errorInfo;
            checkItem.setDetail(errorInfo);
        }
        return checkItem;
    }

    /**
     * Same shape again, this time testing the multi-select field's base entity id.
     */
    private CheckItem checkMulBaseDataField(MulBasedataField field) {
        CheckItem checkItem = new CheckItem();
        checkItem.setName(ResManager.loadKDString("依赖字段完整性", "DefaultCheck_2",
                "bos-devportal-plugin"));
        checkItem.setDescription(ResManager.loadKDString("多选基础资料字段需要关联基础资料类型", "DependFieldCheck_4",
                "bos-devportal-plugin"));
        String refBaseFieldId = field.getBaseEntityId();
        if (StringUtils.isBlank(refBaseFieldId)) {
            String detail = checkItem.getDetail();
            checkItem.setStatus(false);
            String errorInfo = String.format(ResManager.loadKDString("多选基础资料【%s】的基础资料类型未设置\r\n",
                    "DependFieldCheck_5", "bos-devportal-plugin"), field.getName());
            errorInfo = detail == null ? errorInfo : checkItem.getDetail() + errorInfo;
            checkItem.setDetail(errorInfo);
        }
        return checkItem;
    }

    /**
     * Removes passing items whose description matches a category whose flag is false, so a failed
     * category reports only its failure. Descriptions are compared against the same localized
     * strings the check methods set, so these resource keys must stay in step with them.
     */
    private void checkCount(List<CheckItem> checkItems, boolean qtyRes, boolean itemClassRes, boolean exchangeRes) {
        String qty = ResManager.loadKDString("数量字段需要关联计量单位", "DefaultCheck_3",
                "bos-devportal-plugin");
        String itemClass = ResManager.loadKDString("多类别基础资料字段需要关联基础资料类型", "DefaultCheck_4",
                "bos-devportal-plugin");
        String exchange = ResManager.loadKDString("汇率控件完整性检查", "DefaultCheck_5",
                "bos-devportal-plugin");
        // A raw Iterator is used so that items can be removed during the walk.
        for (Iterator iterator = checkItems.iterator(); iterator.hasNext(); ) {
            CheckItem item = (CheckItem) iterator.next();
            if (!qtyRes && qty.equals(item.getDescription()) && item.isStatus()) {
                iterator.remove();
            }
            if (!itemClassRes && itemClass.equals(item.getDescription()) && item.isStatus()) {
                iterator.remove();
            }
            if (!exchangeRes && exchange.equals(item.getDescription()) && item.isStatus()) {
                iterator.remove();
            }
        }
    }

    /**
     * Two failure cases: the unit field id is blank, or it is set but getFieldById cannot resolve
     * it. The message includes the entry's name when the parent id resolves to an entry, and uses
     * a shorter form otherwise.
     */
    private CheckItem checkQtyField(QtyField field) {
        CheckItem checkItem = new CheckItem();
        checkItem.setName(ResManager.loadKDString("依赖字段完整性", "DefaultCheck_2",
                "bos-devportal-plugin"));
        checkItem.setDescription(ResManager.loadKDString("数量字段需要关联计量单位", "DefaultCheck_3",
                "bos-devportal-plugin"));
        String unitFieldId = field.getUnitFieldId();
        String parentId = field.getParentId();
        // The field key stands in for the display name when the name is null.
        String name = field.getName() == null ? field.getKey() : field.getName().getLocaleValue();
        String detail = checkItem.getDetail();
        if (StringUtils.isBlank(unitFieldId)) {
            checkItem.setStatus(false);
            EntryEntity entryById = this.getEntryById(parentId);
            if (entryById != null) {
                LocaleString entryLocaleName = entryById.getName();
                // An entry without a name contributes an empty string to the message.
                String entryName = entryLocaleName == null ? "" : entryLocaleName.getLocaleValue();
                String errorInfo = String.format(ResManager.loadKDString("%1$s中的“%2$s”需要关联“计量单位”\r\n",
                        "DefaultCheck_10", "bos-devportal-plugin"), entryName, name);
                errorInfo = detail == null ? errorInfo : checkItem.getDetail() + errorInfo;
                checkItem.setDetail(errorInfo);
            } else {
                String errorInfo = String.format(ResManager.loadKDString("“%s”需要关联“计量单位”\r\n",
                        "DefaultCheck_11", "bos-devportal-plugin"), name);
                errorInfo = detail == null ? errorInfo : checkItem.getDetail() + errorInfo;
                checkItem.setDetail(errorInfo);
            }
            // Returning early keeps a blank id from ever being passed to getFieldById.
            return checkItem;
        }
        Field fld = this.getFieldById(unitFieldId);
        if (fld == null) {
            checkItem.setStatus(false);
            EntryEntity entryEntity = this.getEntryById(parentId);
            if (entryEntity != null) {
                LocaleString entryLocaleName = entryEntity.getName();
                String entryName = entryLocaleName == null ? "" : entryLocaleName.getLocaleValue();
                String errorInfo = String.format(ResManager.loadKDString("%1$s中的“%2$s”关联的“计量单位”字段不存在\r\n",
                        "DefaultCheck_12", "bos-devportal-plugin"), entryName, name);
                errorInfo = detail == null ? errorInfo : checkItem.getDetail() + errorInfo;
                checkItem.setDetail(errorInfo);
            } else {
                String errorInfo = String.format(ResManager.loadKDString("“%s”关联的“计量单位”字段不存在\n",
                        "DefaultCheck_13", "bos-devportal-plugin"), name);
                errorInfo = detail == null ? errorInfo : checkItem.getDetail() + errorInfo;
                checkItem.setDetail(errorInfo);
            }
        }
        return checkItem;
    }

    /**
     * Fails when the type field id does not resolve to a field through getFieldById; there is no
     * separate blank-id test.
     */
    private CheckItem checkItemClassField(ItemClassField field) {
        CheckItem checkItem = new CheckItem();
        checkItem.setName(ResManager.loadKDString("依赖字段完整性", "DefaultCheck_2",
                "bos-devportal-plugin"));
        checkItem.setDescription(ResManager.loadKDString("多类别基础资料字段需要关联基础资料类型", "DefaultCheck_4",
                "bos-devportal-plugin"));
        String typeFieldId = field.getTypeFieldId();
        Field fld = this.getFieldById(typeFieldId);
        String errorInfo = null;
        String detail = checkItem.getDetail();
        if (fld == null) {
            checkItem.setStatus(false);
            errorInfo = String.format(ResManager.loadKDString("多类别基础资料【%s】的基础资料类型未设置\r\n",
                    "DefaultCheck_14", "bos-devportal-plugin"), field.getName());
            errorInfo = detail == null ? errorInfo : checkItem.getDetail() + errorInfo;
            checkItem.setDetail(errorInfo);
        }
        return checkItem;
    }

    /**
     * Uses the entity's build-error list as the channel for ExchangeRateGroupCheckUtil. The list
     * is emptied first so only errors from this run are read, and emptied again at the end so they
     * neither remain on the entity nor carry into the next call.
     */
    private void checkExchangeRateGroupField(FormMetadata formMetadata, EntityMetadata entityMetadata, CheckItem checkItem) {
        String errorInfo = null;
        entityMetadata.getBuildErrors().clear();
        ExchangeRateGroupCheckUtil.checkExchangeRateGroupField(formMetadata, entityMetadata);
        FormAp rootAp = formMetadata.getRootAp();
        // For bill forms, the mobile form metadata, when present, is checked against the same
        // entity, and its errors join the same list.
        if (rootAp instanceof BillFormAp) {
            FormMetadata mobMeta = ((BillFormAp) rootAp).getMobMeta();
            if (mobMeta != null) {
                ExchangeRateGroupCheckUtil.checkExchangeRateGroupField(mobMeta, entityMetadata);
            }
        }
        List<ErrorInfo> buildErrors = entityMetadata.getBuildErrors();
        // Each build error marks the item failed and adds one line to its detail.
        for (ErrorInfo error : buildErrors) {
            checkItem.setStatus(false);
            errorInfo = error.getError() + "\r\n";
            String detail = checkItem.getDetail();
            errorInfo = detail == null ? errorInfo : checkItem.getDetail() + errorInfo;
            checkItem.setDetail(errorInfo);
        }
        entityMetadata.getBuildErrors().clear();
    }
}
