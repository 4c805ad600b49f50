/*
 * Shared base for the domain-definition form plugins: it validates the number, developer id and
 * preset flag of the record in the form model, reports each failure as a view notification, and
 * loads, creates or logs related entity data. Domain model types are kept in a static map shared
 * by every instance and handed out only as XML-serialized copies, so callers may change what they
 * receive without touching the cache. Subclasses set canSetISV before data is created; that flag
 * decides whether afterCreateNewData stamps the current developer id and whether checkIsv checks
 * anything.
 */
package kd.bos.newdevportal.domaindefine;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IClientViewProxy;
import kd.bos.isv.ISVService;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 领域定义基类
 */
public class DomainDefineBasePlugin extends AbstractBasePlugIn {
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String ISV = "isv";

    //region 序列化/反序列化
    /**
     * 把xml字符串转换为对象
     *
     * @param xml string类型字符串
     * @param t   指定类型对象
     * @param <T> 数据类型
     * @return 对应数据类型的强类型对象
     */
    protected <T> T fromXML(String xml, T t) {
        // Deserializes the XML into the given instance through a binder built with an empty type
        // list; the returned object is cast to the type of t without a check.
        ArrayList<IDataEntityType> dts = new ArrayList<>();
        DcxmlSerializer ser = new DcxmlSerializer(new ListDcxmlBinder(true, dts));
        return (T) ser.deserializeFromString(xml, t);
    }

    /**
     * 把对象转换成xml字符串
     *
     * @param t          指定类型对象
     * @param baseEntity 基准对象
     * @param <T>        数据类型
     * @return 对应数据类型的xml字符串
     */
    protected <T> String toXml(T t, T baseEntity) {
        // Uses the same binder setup as fromXML and serializes t against baseEntity; cloneEntity
        // passes null as the base.
        ArrayList<IDataEntityType> dts = new ArrayList<>();
        DcxmlSerializer ser = new DcxmlSerializer(new ListDcxmlBinder(true, dts));

        return ser.serializeToString(t, baseEntity);
    }

    /**
     * 通过序列化克隆对象
     *
     * @param <T>       数据类型
     * @param t         指定类型对象
     * @param newEntity 目标对象
     */
    protected <T> void cloneEntity(T t, T newEntity) {
        // Makes a deep copy by round-tripping through XML: t is serialized with no base and the
        // text is read back into newEntity, which is filled in place while nothing is returned.
        String xml = toXml(t, null);
        fromXML(xml, newEntity);
    }
    //endregion

    private static Map<String, DomainModelType> domainModelTypeCache = new ConcurrentHashMap<>();

    /**
     * 获取领域模型类型(从缓存读取)
     *
     * @param modelType 领域模型id
     * @return 领域模型类型
     */
    protected DomainModelType getDomainModelTypeCache(String modelType) {

        // The first request for an id loads the system definition through the factory and keeps it
        // for the life of the class, so later requests from any plugin instance reuse it.
        // ConcurrentHashMap lets several instances do this at once without corrupting the map.
        DomainModelType data = domainModelTypeCache.computeIfAbsent(modelType, key -> DomainModelTypeFactory.getDomainModelTypeSys(key, true));

        // A fresh copy is returned on every call, so edits made by the caller never reach the
        // cached definition.
        DomainModelType cloneData = new DomainModelType();
        cloneEntity(data, cloneData);
        return cloneData;
    }

    /**
     * 清除领域模型缓存
     *
     * @param modelType 领域模型id
     */
    protected void clearDomainModelCache(String modelType) {
        // Drops the cached definition so that the next getDomainModelTypeCache call loads it from
        // the factory again.
        domainModelTypeCache.remove(modelType);
    }

    protected LocaleString getLocaleString(String name) {
        return getLocaleString(name, -1);
    }

    protected LocaleString getLocaleString(Object value) {
        if (value instanceof OrmLocaleValue) {
            // Copies each language key and its text from the ORM value into a plain map and builds
            // the LocaleString from that map. Any value that is not an OrmLocaleValue is rejected
            // with a localized runtime error that names its class.
            Map<String, String> map = new HashMap<>(16);

            for (String loId : ((OrmLocaleValue) value).keySet()) {
                map.put(loId, ((OrmLocaleValue) value).get(loId));
            }
            return LocaleString.fromMap(map);

        } else {
            throw new RuntimeException(ResManager.loadKDString("无效的类型：%s。", "DomainDefineBasePlugin_0", BOS_DEVPORTAL_NEW_PLUGIN, value.getClass().getName()));
        }
    }

    protected LocaleString getLocaleString(String name, int rowIndex) {

        Object value = this.getModel().getValue(name, rowIndex);

        return getLocaleString(value);
    }

    /**
     * A blank number passes here. Any other number must pass the pattern check, then the duplicate
     * check, then the developer-prefix check, in that order, and the first failure shows a tip and
     * returns false.
     */
    protected boolean checkNumber() {

        String number = (String) this.getModel().getValue(NUMBER);
        if (StringUtils.isBlank(number)) {
            return true;
        }

        // The first character must be a letter or digit and the rest letters, digits or
        // underscores: "ab_1" passes, while "_ab" and "ab-1" fail.
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9]+[a-zA-Z0-9_]*$");
        if (!pattern.matcher(number).matches()) {
            this.getView().showTipNotification(ResManager.loadKDString("编码必须以字母和数字开头且由字母、数字或下划线组成。", "DomainDefineBasePlugin_1", BOS_DEVPORTAL_NEW_PLUGIN));
            return false;
        }
        if (!checkDuplicateNumber(number)) {
            return false;
        }

        // For developer ids other than the two excluded here, the number must start with the id as
        // stored or with the id's first letter upper-cased; for id "abc", both "abc_x" and "Abc_x"
        // pass but "x_abc" fails.
        String isvId = ISVService.getISVInfo().getId();
        if (!(isvId.equals("kingdee") || isvId.equals(""))) {
            String upIsv = Character.toString(isvId.trim().charAt(0)).toUpperCase() + isvId.substring(1);
            if (!number.startsWith(isvId) && !number.startsWith(upIsv)) {
                this.getView().showTipNotification(ResManager.loadKDString("编码不符合规范，请使用开发商标识前缀：<开发商标识>编码。", "DomainDefineBasePlugin_2", BOS_DEVPORTAL_NEW_PLUGIN));
                return false;
            }
        }

        return true;
    }

    protected boolean checkDuplicateNumber(String number) {
        QFilter[] filter = new QFilter[1];
        filter[0] = new QFilter(NUMBER, "=", number);

        // Looks up every cached record of the form's own entity type that has the same number.
        Map<Object, DynamicObject> data = BusinessDataReader.loadFromCache(getModel().getDataEntityType().getName(), filter);

        // 排除当前对象自身后仍有同编码数据则视为重复
        if (data != null) {
            data.remove(getModel().getValue(ID));

            if (data.size() > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("编码重复。", "DomainDefineBasePlugin_3", BOS_DEVPORTAL_NEW_PLUGIN));

                return false;
            }
        }

        return true;
    }

    // region 数据权限校验
    protected boolean canSetISV = false;

    /**
     * When canSetISV is false, every record passes. Otherwise a record whose isv is blank or
     * equals the current developer id passes, and any other record shows a tip and fails.
     */
    protected boolean checkIsv() {

        if (canSetISV) {
            String isvId = (String) this.getModel().getValue(ISV);

            if (!StringUtils.isBlank(isvId) && !isvId.equals(ISVService.getISVInfo().getId())) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("非本开发商创建不可修改。", "DomainDefineBasePlugin_4",
                                BOS_DEVPORTAL_NEW_PLUGIN));
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Reads the preset flag issys; a preset record shows an error notification and returns false.
     */
    protected boolean checkSys() {
        Boolean isSys = (Boolean) this.getModel().getValue("issys");

        if (isSys) {
            this.getView().showErrorNotification(ResManager.loadKDString("不能修改预设数据。", "DomainDefineBasePlugin_5", BOS_DEVPORTAL_NEW_PLUGIN));
            return false;
        }

        return true;
    }

    /**
     * When the record's isv differs from the current developer id, the form is made read-only: the
     * optional button is hidden, the client's setFormStatus action is removed and the view is put
     * in VIEW status. A null btn skips only the hiding step.
     */
    protected void checkCurrentIsv(String btn) {
        String isv = ISVService.getISVInfo().getId();
        if (!isv.equals(getModel().getValue(ISV))) {
            if (btn != null) {
                this.getView().setVisible(Boolean.FALSE, new String[]{btn});
            }

            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).removeAction("setFormStatus");
            this.getView().setStatus(OperationStatus.VIEW);
        }

    }

    /**
     * 从缓存加载单个实体数据
     *
     * @param pkValue    主键值
     * @param entityType 实体类型
     * @return 业务实体数据
     */
    protected DynamicObject loadSingleFromCache(Object pkValue, DynamicObjectType entityType) {
        // Returns null when no cached record has that primary key.
        Map<Object, DynamicObject> ret = BusinessDataReader.loadFromCache(new Object[]{pkValue}, entityType);
        return ret.get(pkValue);
    }

    /**
     * 初始化isv
     *
     * @param args 数据参数
     */
    @Override
    public void afterCreateNewData(EventObject args) {
        // Stamps the current developer id into a new record only when the subclass has enabled
        // canSetISV; checkIsv later accepts such a record because the ids match.
        if (canSetISV) {
            this.getModel().setValue("isv", ISVService.getISVInfo().getId());
        }
    }
    //endregion

    /**
     * 获取模型 isv
     *
     * @param entityName 实体 编码
     * @param number     编码
     * @return isv
     */
    public static String loadIsv(String entityName, String number) {
        // Returns the isv of the cached record with that number, or null when none is found.
        QFilter qFilter = new QFilter("number", "=", number);
        QFilter[] qFilters = {qFilter};
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(entityName, qFilters);
        return object == null ? null : object.getString("isv");
    }

    /**
     * 该编码是否已经存在
     * @param entityName 实体 编码
     * @param number 编码
     * @return 是否存在
     */
    public static boolean isExist(String entityName, String number) {
        // Unlike loadIsv, this asks QueryServiceHelper.exists and loads no record.
        QFilter qFilter = new QFilter("number", "=", number);
        QFilter[] qFilters = {qFilter};
        return QueryServiceHelper.exists(entityName, qFilters);
    }

    /**
     * 构建日志对象
     * @param formId 表单id
     * @param msg 操作名称
     * @param description 操作描述
     */
    public static void buildLog(String formId, String msg, String description) {
        // Fills an application log entry for the current request. User, organization, client type
        // and IP come from RequestContext, the app id is looked up by the app number "mdl", the
        // time is now, and msg and description become the operation name and description.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = new AppLogInfo();

        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        logInfo.setBizAppID(BizAppServiceHelp.getAppIdByAppNumber("mdl"));
        logInfo.setBizObjID(formId);
        logInfo.setOrgID(RequestContext.get().getOrgId());
        logInfo.setOpTime(new Date());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(msg);
        logInfo.setOpDescription(description);

        logService.addLog(logInfo);
    }

    /**
     * 从缓存加载单个实体数据
     *
     * @param pkValue    主键值
     * @param entityType 实体类型
     * @return 业务实体数据
     */
    protected DynamicObject loadSingleFromCache(Object pkValue, String entityType) {

        // Resolves the entity name to its metadata type, then loads the record as the overload
        // taking a DynamicObjectType does; the result is null when the key is absent.
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityType);
        Map<Object, DynamicObject> ret = BusinessDataReader.loadFromCache(new Object[]{pkValue}, type);
        return ret.get(pkValue);
    }

    /**
     * 从缓存加载单个实体数据
     *
     * @param entityType 实体类型
     * @param qFilters   过滤条件
     * @return 业务实体数据
     */
    protected DynamicObject loadSingleFromCache(String entityType, QFilter[] qFilters) {

        Map<Object, DynamicObject> ret = BusinessDataReader.loadFromCache(entityType, qFilters);
        // Returns the first record the result map yields, or null when the map is null or empty.
        // When several records match, which one comes first depends on the map's iteration order.
        return ret == null ? null : (ret.values().iterator().hasNext() ? ret.values().iterator().next() : null);
    }

    /**
     * 根据编码读取数据，如果不存在并提供了添加方法则添加一条，并保存
     *
     * @param entityType  业务实体
     * @param numberList  编码集合
     * @param funcSaveObj 保存方法
     * @return 编码:数据映射集合
     */
    protected Map<String, DynamicObject> loadDataByNumber(String entityType, String[] numberList, Function<String, DynamicObject> funcSaveObj) {
        // Existing records are fetched in one cached query with an "in" filter and then indexed by
        // number.
        QFilter[] qFilters = {new QFilter("number", "in", numberList)};
        Map<Object, DynamicObject> data = BusinessDataReader.loadFromCache(entityType, qFilters);
        Map<String, DynamicObject> ret = new HashMap<>(16);
        for (DynamicObject value : data.values()) {
            ret.put(value.getString("number"), value);
        }

        // Without a factory function, the result holds only the numbers that already exist. With
        // one, each missing number is built by the function, all of them are saved in a single
        // SaveServiceHelper call, and the saved objects are added under their number. Example: for
        // numbers a, b, c where only a and c exist, the function is called once with b and the map
        // ends with a, b and c.
        if (funcSaveObj != null) {
            List<DynamicObject> notExistsData = new ArrayList<>(16);
            for (String s : numberList) {
                if (!ret.containsKey(s)) {
                    notExistsData.add(funcSaveObj.apply(s));
                }
            }

            if (notExistsData.size() > 0) {
                Object[] saveResults = SaveServiceHelper.save(notExistsData.toArray(new DynamicObject[notExistsData.size()]));

                for (Object saveResult : saveResults) {
                    DynamicObject o = (DynamicObject) saveResult;
                    ret.put(o.getString("number"), o);
                }
            }
        }

        return ret;
    }
}
