package kd.bos.designer.dao;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.common.extplugin.IDesignerDataExtPlugin;
import kd.bos.devportal.common.extplugin.PluginProxyImpl;
import kd.bos.devportal.common.extplugin.event.DesignerDataCheckEvent;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.control.UrlUtil;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.balance.checker.BalanceTbChecker;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.HyperlinkAp;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 设计器的数据
 */
public class DesignerData {
    private static final Log log = LogFactory.getLog(DesignerData.class);
    private static String checkNumber;

    enum MetaType {
        Form(1),
        List(2),
        MobForm(3),
        MobList(4);
        private short nCode;

        private MetaType(int _nCode) {
            this.nCode = (short) _nCode;
        }

        public short getValue() {
            return nCode;
        }
    }

    protected Map<String, Object> saveDesignMetadata(Map<String, Object> content, Map<String, Object> oldContent, boolean isDraft) {
        Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
        String modelType = (String) formMeta.get("ModelType");
        AbstractMetadata metadata = this.convertTo(content, modelType);
        AbstractMetadata oldMetadata = metadata;
        if (oldContent != null) {
            oldMetadata = this.convertTo(oldContent, modelType);
        }

        MetadataWriter writer = this.getMetadataWriter(modelType);
        Map<String, Object> result = null;
        List<String> warnInfo = new ArrayList();

        //检查全局定义的isv标识
        String currentIsv = ISVService.getISVInfo().getId();
        if (StringUtils.isBlank(currentIsv)) {
            result = new HashMap(2);
            ((Map) result).put("success", false);
            List<ErrorInfo> errors = new ArrayList();
            ErrorInfo errInfo = new ErrorInfo();
            errInfo.setError(ResManager.loadKDString(ResManager.loadKDString("当前数据中心未注册开发商，请用超级用户登录并注册开发商。", "DesignerData_105", "bos-designer-plugin", new Object[0]), "DesignerData_1", "bos-designer-plugin", new Object[0]));
            errors.add(errInfo);
            ((Map) result).put("errors", errors);
            return result;
        }
        String metadataIsv = metadata.getIsv();
        //开发商跟平台一致且元数据未设置开发商时，补上当前开发商
        if ("kingdee".equalsIgnoreCase(currentIsv) && StringUtils.isBlank(metadataIsv)) {
            metadata.setIsv(currentIsv);
        }
        // 设置isv签名
        if (metadata instanceof FormMetadata && !"2".equals(metadata.getDevType())) {
            metadata.setIsvSign(ISVService.getIsvSign(((FormMetadata) metadata).getKey()));
        }
        //后台验证isv一致性
        result = checkIsv(content, metadata, currentIsv);
        if (result != null) {
            return result;
        }
        if (metadata instanceof FormMetadata) {
            if (!checkNumber((FormMetadata) metadata)) {
                result = new HashMap(2);
                ((Map) result).put("success", false);
                ((Map) result).put("errors", metadata.getBuildErrors());
                return result;
            }
            if (!checkUrl((FormMetadata) metadata)) {
                result = new HashMap(2);
                ((Map) result).put("success", false);
                ((Map) result).put("errors", metadata.getBuildErrors());
                return result;
            }
            result = this.extPluginCheck(metadata, oldMetadata, modelType, warnInfo);
            if (result != null) {
                return result;
            }
            EntityMetadata entityMetadata = ((FormMetadata) metadata).getEntityMetadata();
            EntityMetadata oldentityMetadata = ((FormMetadata) oldMetadata).getEntityMetadata();
            if (entityMetadata != null) {
                entityMetadata.setIsvSign(metadata.getIsvSign());
                if (!isDraft) {
                    this.checkFormName((FormMetadata) metadata);
                    this.checkEntityId(metadata);
                    this.checkFieldKey(metadata);
                    this.checkEmptyFieldId(metadata, entityMetadata, new ArrayList());
                    FormAp rootAp = ((FormMetadata) metadata).getRootAp();
                    if (rootAp instanceof BillFormAp) {
                        FormMetadata listMeta = ((BillFormAp)rootAp).getListMeta();
                        this.checkEmptyFieldId(listMeta, entityMetadata, new ArrayList());
                    }
                    this.checkExtIsChangeTemplate(entityMetadata, oldentityMetadata);
                    this.checkBillType(entityMetadata);
                    this.checkNameVersionControl(entityMetadata, (FormMetadata) metadata);
                    this.checkFieldName(entityMetadata, modelType);
                    this.checkForm(entityMetadata, oldentityMetadata, modelType);
                    this.checkEncryptField(entityMetadata, oldentityMetadata);
                    this.checkInShardingOrIndicesField(entityMetadata, oldentityMetadata, modelType);
                    this.checkItemClassType(entityMetadata);
                    this.checkGroupField(entityMetadata);
                    this.checkAmountSummaryField(entityMetadata);
                    this.checkRepeatFieldName(entityMetadata);
                    this.checkParentEntryAp((FormMetadata) metadata, entityMetadata);
                    this.checkNumberConstraint((FormMetadata) metadata, entityMetadata, ResManager.getLocaleString("表单", "MetaIsvCheck_0", "bos-designer-plugin"),
                            MetaType.Form);
                    this.checkControlStrategyConstraint(entityMetadata);
                    this.checkDateRangeStartEndName(entityMetadata);
                    this.checkTimeRangeStartEndName(entityMetadata);
                    this.checkDateTimeRangeStartEndKey(entityMetadata);
                    if ("BalanceModel".equals(modelType)) {
                        BalanceTbChecker checker = new BalanceTbChecker(entityMetadata);
                        checker.checkMetadata();
                    }
                    this.checkDataDimension(entityMetadata);
                    this.checkExchangeRateGroupField((FormMetadata) metadata, entityMetadata);
                    this.checkTableAndFieldChange(entityMetadata, oldentityMetadata, modelType);
                    this.checkPkTypeChange(entityMetadata, oldentityMetadata, modelType);
                }

                if (!entityMetadata.getBuildErrors().isEmpty() ) {
                    if (!entityMetadata.getBuildErrors().stream().allMatch((error) -> {
                        return error.getLevel() == 1;
                    })) {
                        List<ErrorInfo> errors = (List)entityMetadata.getBuildErrors().stream().filter((error) -> {
                            return error.getLevel() == 2;
                        }).collect(Collectors.toList());
                        result = new HashMap(2);
                        ((Map) result).put("success", false);
                        ((Map) result).put("errors", errors);
                        return result;
                    }

                    entityMetadata.getBuildErrors().stream().forEach((e) -> {
                        warnInfo.add(e.getError());
                    });
                }
            }
            FormMetadata formMetadata = (FormMetadata) metadata;
            if (!formMetadata.getId().equals(formMetadata.getEntityId())) {
                result = writer.save(Boolean.valueOf(isDraft), new AbstractMetadata[]{metadata});
            } else {
                result = writer.save(Boolean.valueOf(isDraft), new AbstractMetadata[]{metadata, entityMetadata});
            }
        } else if (metadata instanceof PrintMetadata) {
            String key = (String) formMeta.get("Key");
            boolean isExistNumber = MetadataDao.checkNumber(key, metadata.getId());
            if (isExistNumber) {
                ErrorInfo info = new ErrorInfo();
                info.setItemId(metadata.getId());
                info.setPropertyName("Key");
                info.setType("formmeta");
                info.setLevel(2);
                info.setError(ResManager.loadKDString("表单标识已存在。", "DesignerData_4", "bos-designer-plugin", new Object[0]));
                metadata.addError(info);
                result = new HashMap(2);
                ((Map) result).put("success", false);
                ((Map) result).put("errors", metadata.getBuildErrors());
                return result;
            }

            if (StringUtils.isBlank(metadata.getBizappId())) {
                String entityId = ((PrintMetadata) metadata).getEntityId();
                DynamicObject appInfo = BizAppServiceHelp.getBizAppByFormID(entityId);
                String appId = (String) appInfo.getPkValue();
                metadata.setBizappId(appId);
                String formId = metadata.getId();
                String sql = String.format("update %s set  fbizappid = ? where fformid = ?", "t_meta_bizunitrelform");
                SqlParameter[] params = new SqlParameter[]{new SqlParameter("fbizappid", 12, appId), new SqlParameter("fformid", 12, formId)};

                try {
                    TXHandle txHandle = TX.required();
                    Throwable primaryError = null;
                    try {
                        DB.execute(DBRoute.meta, sql, params);
                    } catch (Throwable error) {
                        primaryError = error;
                        throw error;
                    } finally {
                        if (txHandle != null) {
                            if (primaryError != null) {
                                try {
                                    txHandle.close();
                                } catch (Throwable closeError) {
                                    primaryError.addSuppressed(closeError);
                                }
                            } else {
                                txHandle.close();
                            }
                        }
                    }
                } catch (Exception err) {
                    if (err instanceof KDException) {
                        throw (KDException) err;
                    }
                    if (err instanceof OrmException) {
                        throw (OrmException) err;
                    }
                    throw new KDException(err, BosErrorCode.sQL, new Object[]{String.format("Error:%s.", err.getMessage())});
                }
            }

            result = writer.save(Boolean.valueOf(isDraft), new AbstractMetadata[]{metadata});
        } else {
            result = writer.save(Boolean.valueOf(isDraft), new AbstractMetadata[]{metadata});
        }
        this.clearSubRuntimeMeta(metadata);

        try {
            List<ErrorInfo> saveError = (List) ((Map) result).get("errors");
            if (saveError != null) {
                for (ErrorInfo errorInfo : saveError) {
                    if (errorInfo.getLevel() == 1) {
                        warnInfo.add(errorInfo.getError());
                    }
                }
            }
        } catch (Exception err) {
            log.error("DesignerData.save err, msg: " + err.getMessage(), err);
        }

        if (!warnInfo.isEmpty()) {
            ((Map) result).put("id", metadata.getId());
            ((Map) result).put("warning", true);
            ((Map) result).put("message", ((Map) result).get("message") + String.join(" ", warnInfo));
        }

        return (Map) result;
    }

    protected Map<String, Object> checkIsv(Map<String, Object> content, AbstractMetadata metadata, String currentIsv) {
        //开发者模式忽略isv校验
        if ((content.get("isDeveloper") == null || !(Boolean) content.get("isDeveloper")) && !currentIsv.equalsIgnoreCase(metadata.getIsv())) {
            Map<String, Object> result = new HashMap(2);
            result.put("success", false);
            List<ErrorInfo> errors = new ArrayList();
            ErrorInfo errInfo = new ErrorInfo();
            String message = "";
            if (metadata.getModelType().equals("PrintModel")) {
                message = String.format(ResManager.loadKDString("您修改的打印模板不属于当前开发商%s，不能保存. 可复制该元数据后再进行修改、保存.", "DesignerData_2", "bos-designer-plugin", new Object[0]), currentIsv);
            } else {
                message = String.format(ResManager.loadKDString("您修改的元数据不属于当前开发商%s，不能保存。如需修改请扩展该元数据再进行修改。", "DesignerData_3", "bos-designer-plugin", new Object[0]), currentIsv);
            }

            errInfo.setError(message);
            errors.add(errInfo);
            result.put("errors", errors);
            return result;
        } else {
            return null;
        }
    }

    protected MetadataWriter getMetadataWriter(String modelType) {
        return new MetadataWriter(modelType);
    }

    private Map<String, Object> extPluginCheck(AbstractMetadata metadata, AbstractMetadata oldMetadata 
    		, String modelType, List<String> warnInfo) {
        PluginProxy<IDesignerDataExtPlugin> extPluginPluginProxy = (new PluginProxyImpl()).create((Object) null, IDesignerDataExtPlugin.class);
        DesignerDataCheckEvent event = new DesignerDataCheckEvent((FormMetadata) metadata, (FormMetadata) oldMetadata, modelType);
        extPluginPluginProxy.callReplace((plugin) -> {
            return _lambda$extPluginCheck$4(event, (IDesignerDataExtPlugin) plugin);
        });
        List<ErrorInfo> errorInfoList = (List)metadata.getBuildErrors().stream().filter((error) -> {
            return error.getLevel() == 2;
        }).collect(Collectors.toList());
        if (!errorInfoList.isEmpty()) {
            Map<String, Object> result = new HashMap(2);
            result.put("success", false);
            result.put("errors", errorInfoList);
            return result;
        } else {
            metadata.getBuildErrors().stream().forEach((e) -> {
                warnInfo.add(e.getError());
            });
            return null;
        }
    }
    
    private void checkPkTypeChange(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata, String modelType) {
        if (oldEntityMetadata != null) {
            if ("BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType)) {
                int pkType = entityMetadata.getRootEntity().getPkType();
                int oldPkType = oldEntityMetadata.getRootEntity().getPkType();
                if (pkType != oldPkType) {
                    this.addBuildError(1, "PkType", ResManager.loadKDString("主键类型已发生变化，请确认是否和数据表一致。", "DesignerData_96", "bos-designer-plugin", new Object[0]),
                            entityMetadata);
                }
            }
        }
    }
    
    private void checkBillType(EntityMetadata entityMetadata) {
        if (entityMetadata.getRootEntity() instanceof BillEntity) {
            BillEntity billEntity = (BillEntity) entityMetadata.getRootEntity();
            if (billEntity.getBusinessControl().isBillType()) {
                String defaultPageSetting = billEntity.getDefaultPageSetting();
                if (StringUtils.isNotBlank(defaultPageSetting)) {
                    Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(defaultPageSetting, Map.class);
                    if (map.values().stream().anyMatch(StringUtils::isNotBlank)) {
                        this.addBuildError(2, "DefaultPageSetting",
                                ResManager.loadKDString("不能同时设置单据类型（业务控制）和默认布局（实体属性）。", "DesignerData_95", "bos-designer-plugin", new Object[0]), entityMetadata);
                    }
                }
            }

        }
    }

    private void checkNameVersionControl(EntityMetadata entityMetadata, FormMetadata formMetadata) {
        if (entityMetadata.getRootEntity() instanceof BillEntity) {
            BillEntity billEntity = (BillEntity)entityMetadata.getRootEntity();
            String versionControlId = (String)billEntity.getCustomProperties().get("VersionControl");
            if (versionControlId != null) {
                for (ControlAp<?> item : formMetadata.getItems()) {
                    if (item instanceof FieldAp) {
                        FieldAp fieldAp = (FieldAp)item;
                        if (fieldAp.getFieldId().equals(versionControlId) && !fieldAp.isFireUpdEvt()) {
                            this.addBuildError(1, "FireUpdEvt", String.format(ResManager.loadKDString("名称历史控制字段配置日期字段后，建议开启【%s】的【即时触发值更新】属性。", "DesignerData_97", "bos-designer-plugin", new Object[0]), fieldAp.getName()), entityMetadata);
                            return;
                        }
                    }
                }

            }
        }
    }

    private boolean checkUrl(FormMetadata metadata) {
        for (ControlAp<?> item : metadata.getItems()) {
            if (item instanceof HyperlinkAp) {
                String url = ((HyperlinkAp)item).getLinkUrl();
                if (!UrlUtil.checkUrl(url)) {
                    ErrorInfo info = new ErrorInfo();
                    info.setItemId(metadata.getId());
                    info.setPropertyName(item.getKey());
                    info.setType("formmeta");
                    info.setLevel(2);
                    String name = item.getName() == null ? item.getKey() : item.getName().getLocaleValue();
                    info.setError(String.format(ResManager.loadKDString("超链接:%s 的链接地址格式不合法，请重新输入。", "DesignerData_78", "bos-designer-plugin", new Object[0]), name));
                    metadata.addError(info);
                    return false;
                }
            }
        }

        return true;
    }

    private void checkFormName(FormMetadata metadata){
        LocaleString name = metadata.getName();
        if(null == name || StringUtils.isBlank(name.getLocaleValue())){
            this.addBuildError(2, "Name", ResManager.loadKDString("页面名称不能为空", "DesignerData_106", "bos-designer-plugin", new Object[0]), metadata.getEntityMetadata());
        }
    }
}
