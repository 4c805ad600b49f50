/*
 * Serves as the base for mobile base-data F7 list pages: it builds the query filters when the page
 * is created, runs keyword searches inside those filters, and returns the chosen rows to the
 * parent page. Extension handlers are loaded once per plugin instance for the subclass's case
 * number. They can add filters and search fields, supply name and sort properties, rewrite the
 * data sent to the client, and veto closing. Filters live in an instance list, while the optional
 * id ranges and the list config are stored as JSON in the page cache and read back on later
 * requests. Subclasses supply the entity, the list key, the data binding and the remote query.
 */
package kd.bos.entity.mobilelist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.mobile.AbstractBaseDataMobileExtendHandler;
import kd.bos.base.mobile.AbstractUserMobileExtendHandler;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.pojo.MobEventType;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.events.BackPressedEvent;
import kd.bos.list.events.EndSelectEvent;
import kd.bos.list.events.ItemSelectEvent;
import kd.bos.list.events.ListSelectedListener;
import kd.bos.list.events.QueryListEvent;
import kd.bos.list.events.SelectEvent;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 基础资料列表型移动端F7插件 <br />
 * 如有其他特殊化的业务，可以继承{@link AbstractBaseDataMobileExtendHandler}做扩展，扩展插件按业务案例特征注册
 *
 */
public abstract class AbstractBaseMobListPlugin extends AbstractMobListPlugin implements ListSelectedListener {
    protected static final Log log = LogFactory.getLog(AbstractBaseMobListPlugin.class);
    /**
     * 缓存ID范围
     */
    private static final String CACHE_ID_RANGE = "mobileListIdRange";
    /**
     * 缓存组织ID范围
     */
    private static final String CACHE_ORG_ID_RANGE = "mobileListOrgIdRange";
    /**
     * 缓存列表基础配置
     */
    private static final String CACHE_CONFIG = "mobileListConfig";
    /**
     * 开始匹配
     */
    private static final String SEARCH_TYPE_START_WITH = "2";
    /**
     * 自定义插件扩展业务
     */
    private List<AbstractBaseDataMobileExtendHandler> extendHandlers;
    /**
     * 页面查询过滤
     */
    private List<QFilter> filters = new ArrayList<>();
    /**
     * 界面名称属性
     */
    private String nameProperty;
    /**
     * 页面组织名称属性
     */
    private String orgNameProperty;
    /**
     * 名称排序
     */
    private String orderBy;
    /**
     * 组织排序
     */
    private String orgOrderBy;
    /**
     * 范围ids
     */
    private List<Long> rangeIds;
    /**
     * 范围orgIds
     */
    private List<Long> rangeOrgIds;
    /**
     * 缓存的组织树节点
     */
    private OrgMobileTree orgTree;

    /**
     * 获取业务自定义处理插件的案例特征
     * @return 案例特征，用于插件注册
     */
    protected abstract String getBizExtCaseNumber();

    /**
     * 获取基础资料界面对应的实体标识
     * @return string
     */
    protected abstract String getEntityNumber();

    /**
     * 新建数据后初始化过滤条件，再回调{@link #afterCreateNewMobData(EventObject)}
     * @param e 事件消息
     */
    @Override
    public final void afterCreateNewData(EventObject e) {
        // Calling getExtendHandlers here loads and memoizes the handlers before initFilter uses
        // them; the method is final, so filters are built before the subclass hook runs.
        log.info("【移动端F7】注册自定义插件数量：" + getExtendHandlers().size());
        // 处理并缓存过滤条件
        initFilter();
        // 初始化参数
        afterCreateNewMobData(e);
    }

    /**
     * 子类可实现该方法处理初始化动作 <br/>
     * 增加定制扩展插件：可以继承{@link AbstractBaseDataMobileExtendHandler}植入组件，实现需要的功能
     * @param e 事件消息
     */
    protected void afterCreateNewMobData(EventObject e) {

    }

    /**
     * 初始化过滤条件
     */
    private void initFilter() {
        // 请求参数
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        log.info("【移动端F7】自定义参数：" + formShowParameter.getCustomParams());
        // 其他过滤条件参数
        Object otherFiltersParam = formShowParameter.getCustomParam("_otherFilters_");
        // 自定义查询过滤条件
        QFilter otherFilters = MobileListPluginUtils.analysisCustomParam(otherFiltersParam);
        // A null result, from an absent or blank parameter, is dropped by addFilter.
        addFilter(otherFilters);
        log.info("【移动端F7】自定义过滤条件：" + otherFilters);

        // 限定范围
        List<Object> paramIds = formShowParameter.getCustomParam("range");
        // The "rang" key is read only when "range" is absent, so "range" wins if both are sent.
        if (paramIds == null) {
            paramIds = formShowParameter.getCustomParam("rang");
        }

        // 排除数据id
        List<Long> excludeIds = getExcludeIds();

        // A supplied range takes precedence: excluded ids are removed from it, and the "not in"
        // filter is used only when no range is given. For example, range ["1","2","3"] with
        // excludes [2] gives id in (1, 3).
        if (paramIds != null) {
            List<Long> ids = new ArrayList<>(paramIds.size());
            for (Object o : paramIds) {
                // Each element may be a string or a number; its text is parsed, so a non-numeric
                // value throws NumberFormatException.
                ids.add(Long.valueOf(o.toString()));
            }
            // 去除需要排除的数据
            if (excludeIds != null) {
                ids.removeAll(excludeIds);
            }
            addFilter(new QFilter("id", "in", ids));
        } else if (excludeIds != null) {
            addFilter(new QFilter("id", "not in", excludeIds));
        }

        // 业务定制查询条件
        for (AbstractBaseDataMobileExtendHandler customMobListPlugin : getExtendHandlers()) {
            // Handlers receive the live filter list, not a copy, so whatever they add or remove
            // changes the page's filters directly. They run before cacheInitFilter, so any cached
            // range reflects their filters too.
            customMobListPlugin.addFilter(this.filters);
        }

        // 可将需要缓存数据ID范围的过滤条件缓存
        cacheInitFilter();
    }

    /**
     * 过滤条件初始化完成后回调，子类可在此调用{@link #cacheIdRange(boolean, String)}缓存数据范围，默认不缓存<br/>
     * 使用示例：<br/>
     * <pre>
     *     <code>
     *         addFilter(QFilter.of("status = 'A'")); // 添加过滤条件
     *         return cacheIdRange(true, "org"); // 缓存id范围和组织id范围
     *     </code>
     * </pre>
     * @return 返回查询的id范围
     */
    protected Set<Long> cacheInitFilter() {
        // The default caches nothing, so searches stay unrestricted by id range; initFilter
        // ignores the returned set.
        return new HashSet<>(0);
    }

    /**
     * 需要排除的数据ID范围，默认不排除
     * @return id值列表
     */
    protected List<Long> getExcludeIds() {
        // Null means no exclusion; initFilter then adds no id filter unless a range parameter was
        // given.
        return null;
    }

    /**
     * 列表数据key
     * @return 列表数据key
     */
    protected abstract String getDataListKey();

    /**
     * 获取组织树视图
     * @return 组织树视图
     */
    protected OrgMobileTree getOrgTree() {
        // Built on the first call and kept for the life of this plugin instance, using the view
        // id, org name property and org sort resolved at that moment.
        if (orgTree == null) {
            orgTree = new OrgMobileTree(getView(), getOrgViewId(), getOrgNameProperty(), getOrgOrderBy());
        }
        return orgTree;
    }

    /**
     * 绑定普通数据
     * @param data 事件数据
     */
    protected abstract void bindData(Object data);

    /**
     * 选择事件，绑定事件数据
     * @param event 事件
     */
    @Override
    public void select(SelectEvent event) {
        Object data = event.getData();
        bindData(data);
    }

    /**
     * 点击返回按钮时回调，{@link #backPressedData(Object)}返回null时关闭界面，否则绑定返回的数据
     * @param event 事件
     */
    @Override
    public void backPressed(BackPressedEvent event) {
        Object data = event.getData();
        data = backPressedData(data);
        // A null from backPressedData closes the page without returning data to the parent; any
        // other value is rebound and the page stays open.
        if (data == null) {
            getView().close();
        } else {
            bindData(data);
        }
    }

    /**
     * 点击返回事件数据回调，可修改返回值
     * @param data 返回的事件数据
     * @return 处理之后的事件数据参数
     */
    protected Object backPressedData(Object data) {
        return data;
    }

    /**
     * 列表项点击事件，绑定事件数据
     * @param event 事件
     */
    @Override
    public void itemSelect(ItemSelectEvent event) {
        Object data = event.getData();
        bindData(data);
    }

    /**
     * 页面结束选择时回调，扩展插件可取消关闭，否则将选择的数据返回父页面并关闭
     * @param event 事件
     */
    @Override
    public void endSelect(EndSelectEvent event) {
        Object data = event.getData();
        // Any payload that is not a selected-row collection, including null, is replaced by an
        // empty collection with its clear flag set before it is returned.
        if (!(data instanceof ListSelectedRowCollection)) {
            data = new ListSelectedRowCollection();
            ((ListSelectedRowCollection) data).setClearFlag(true);
        }

        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)data;

        List<AbstractBaseDataMobileExtendHandler> extendHandlers = this.getExtendHandlers();
        // All handlers share one BeforeDoOperationEventArgs, so a later handler sees an earlier
        // one's cancel flag; the loop does not stop early, and every handler's beforeClosed runs
        // before the flag is checked.
        if (!extendHandlers.isEmpty()) {
            BeforeDoOperationEventArgs eventArgs = new BeforeDoOperationEventArgs(getView().getFormShowParameter());
            eventArgs.setListSelectedData(selectedRows);

            for (AbstractBaseDataMobileExtendHandler plugin : extendHandlers) {
                plugin.beforeClosed(eventArgs);
            }
            // On cancel the page stays open with the cancel message shown, and
            // beforeDndSelectClosed is not called.
            if (eventArgs.isCancel()) {
                getView().showTipNotification(eventArgs.getCancelMessage());
                return;
            }
        }

        // Subclasses get the final collection before it is sent to the parent and the page closes.
        this.beforeDndSelectClosed(selectedRows);
        getView().returnDataToParent(selectedRows);
        getView().close();
    }

    /**
     * 结束选择事件，返回数据给父页面之前回调
     * @param selectedRows 选择的数据
     */
    protected void beforeDndSelectClosed(ListSelectedRowCollection selectedRows) {
    }

    /**
     * 搜索框搜索内容时，回调
     * @param queryEvent 查询事件
     */
    @Override
    public void query(QueryListEvent queryEvent) {
        Object selectObj = queryEvent.getData();
        // Blank search text returns without querying, leaving the list as it was.
        if (StringUtils.isBlank(selectObj)) {
            return;
        }
        // The query result passes through the handlers' modifySearchData before it reaches the
        // list control.
        setLookUpListValue(getDataListKey(), query(getSearchFilter(selectObj.toString())), MobEventType.SEARCH);
    }

    /**
     * 远程查询数据
     * @param searchFilter 搜索的过滤条件
     * @return 查询结果
     */
    protected abstract Object query(QFilter searchFilter);

    /**
     * 构造搜索过滤条件，并限定在缓存的ID范围内
     * @param searchText 搜索框文本内容
     * @return 构造的搜索过滤条件
     */
    private QFilter getSearchFilter(String searchText) {
        // The keyword filter may be null when no search properties remain; then the id range
        // alone, or null, is returned.
        QFilter filter = getSearchKeyFilter(searchText);
        List<Long> cacheIdRange = getCacheIdRange();
        // The id range restricts the search only when a range (of ids or, for subclasses that
        // search by org, of org ids) was cached for this page; else the search is not restricted.
        if (cacheIdRange != null && (this.getPageCache().get(CACHE_ID_RANGE) != null
                || this.getPageCache().get(CACHE_ORG_ID_RANGE) != null)) {
            QFilter rangeFilter = new QFilter("id", "in", cacheIdRange);
            if (filter == null) {
                filter = rangeFilter;
            } else {
                filter = filter.and(rangeFilter);
            }
        }
        return filter;
    }

    /**
     * 构造模糊搜索
     * @param searchText 搜索框文本内容
     * @return 构造的模糊搜索
     */
    private QFilter getSearchKeyFilter(String searchText) {
        // Starts with number and the resolved name property; handlers may add or remove entries,
        // and an emptied set yields null, so no keyword condition is applied.
        Set<String> customSearchProperties = new HashSet<>(8);
        customSearchProperties.add("number");
        customSearchProperties.add(getNameProperty());

        for (AbstractBaseDataMobileExtendHandler customMobListPlugin : this.getExtendHandlers()) {
            customMobListPlugin.addSearchProperties(customSearchProperties);
        }
        if (customSearchProperties.isEmpty()) return null;

        // The entity's searchtype bill parameter chooses the pattern: "2" gives a prefix match, so
        // "ab" becomes "ab%", and any other value gives "%ab%".
        Object queryType = SystemParamServiceHelper.getBillParameter(this.getEntityNumber(), "searchtype");
        String queryKey;
        if (SEARCH_TYPE_START_WITH.equals(queryType)) {
            queryKey = searchText + "%";
        } else {
            queryKey = "%" + searchText + "%";
        }

        QFilter filter = null;
        QFilter proFilter;
        // Each property gets its own LIKE and the LIKEs are OR-ed, so a row matches if any one
        // property matches; the set is a HashSet, so the OR order is unspecified.
        for (String property : customSearchProperties) {
            proFilter = QFilter.like(property, queryKey);
            if (filter == null) {
                filter = proFilter;
            } else {
                filter = filter.or(proFilter);
            }
        }
        return filter;
    }

    /**
     * 获取组织树视图模版ID，默认为1
     * @return viewId
     */
    protected long getOrgViewId() {
        return 1L;
    }

    /**
     * 获取界面名称，默认为name
     * @return String
     */
    protected String getDefaultNameProperty() {
        return "name";
    }

    /**
     * 获取名称属性
     * @return 名称属性
     */
    protected String getNameProperty() {
        // The resolved value is kept in the field, so handlers are consulted only until a value is
        // set. When several handlers give one, the last in list order wins, and a blank result
        // falls back to getDefaultNameProperty.
        if (nameProperty != null) {
            return nameProperty;
        }
        for (AbstractBaseDataMobileExtendHandler customMobListPlugin : getExtendHandlers()) {
            if (StringUtils.isNotBlank(customMobListPlugin.getNameProperty())) {
                this.nameProperty = customMobListPlugin.getNameProperty();
            }
        }
        if (StringUtils.isBlank(nameProperty)) {
            nameProperty = this.getDefaultNameProperty();
        }
        return nameProperty;
    }

    /**
     * 获取排序方式
     * @return 排序方式字符串，若不排序返回null
     */
    protected String getOrderBy() {
        // Unlike the name property there is no default: if no handler gives a value, null is
        // returned and the handlers are scanned again on the next call.
        if (this.orderBy != null) {
            return this.orderBy;
        }
        for (AbstractBaseDataMobileExtendHandler customMobListPlugin : this.getExtendHandlers()) {
            if (StringUtils.isNotBlank(customMobListPlugin.getOrderBy())) {
                this.orderBy = customMobListPlugin.getOrderBy();
            }
        }
        return orderBy;
    }

    /**
     * 获取界面组织名称
     */
    private String getOrgNameProperty() {
        // User handlers contribute their department name property and other handlers their plain
        // name property; the last non-blank value wins. Otherwise the org display property for
        // bos_org is looked up through MobileListPluginUtils.
        if (orgNameProperty != null) {
            return orgNameProperty;
        }
        for (AbstractBaseDataMobileExtendHandler customMobListPlugin : this.getExtendHandlers()) {
            if (customMobListPlugin instanceof AbstractUserMobileExtendHandler) {
                AbstractUserMobileExtendHandler userMobilePlugin = (AbstractUserMobileExtendHandler)customMobListPlugin;
                if (StringUtils.isNotBlank(userMobilePlugin.getDptNameProperty())) {
                    this.orgNameProperty = userMobilePlugin.getDptNameProperty();
                }
            } else {
                if (StringUtils.isNotBlank(customMobListPlugin.getNameProperty())) {
                    this.orgNameProperty = customMobListPlugin.getNameProperty();
                }
            }
        }
        if (StringUtils.isBlank(orgNameProperty)) {
            this.orgNameProperty = MobileListPluginUtils.getOrgNameDisplayPro(getView(), "bos_org");
        }
        return orgNameProperty;
    }

    /**
     * 获取组织排序
     */
    private String getOrgOrderBy() {
        // Uses the same precedence as getOrgNameProperty but has no fallback, so the result can be
        // null.
        if (orgOrderBy != null) {
            return orgOrderBy;
        }
        for (AbstractBaseDataMobileExtendHandler customMobListPlugin : this.getExtendHandlers()) {
            if (customMobListPlugin instanceof AbstractUserMobileExtendHandler) {
                AbstractUserMobileExtendHandler userMobilePlugin = (AbstractUserMobileExtendHandler)customMobListPlugin;
                if (StringUtils.isNotBlank(userMobilePlugin.getDptOrderBy())) {
                    this.orgOrderBy = userMobilePlugin.getDptOrderBy();
                }
            } else {
                if (StringUtils.isNotBlank(customMobListPlugin.getOrderBy())) {
                    this.orgOrderBy = customMobListPlugin.getOrderBy();
                }
            }
        }
        return orgOrderBy;
    }

    /**
     * 添加自定义过滤条件
     * @param filter 自定义过滤条件
     */
    protected void addFilter(QFilter filter) {
        // Null filters are ignored, so callers can pass parser results directly.
        if (filter != null) this.filters.add(filter);
    }

    /**
     * 获取查询过滤条件
     * @return 查询过滤条件
     */
    protected List<QFilter> getFilters() {
        // Returns a copy, so changes to the returned list do not affect the stored filters.
        return new ArrayList<>(this.filters);
    }

    /**
     * 按当前过滤条件查询并缓存ID范围，搜索在此范围内进行<br/>
     * 前提条件：{@link #addFilter(QFilter)}已经完成调用<br/>
     * @param cacheId 是否缓存ID
     * @param orgField 组织字段标识，为空时不缓存组织ID
     * @return 返回缓存Id范围
     */
    protected Set<Long> cacheIdRange(boolean cacheId, String orgField) {
        // ids stays null when cacheId is false, and that null is what the method then returns;
        // orgIds stays null for a blank orgField.
        Set<Long> ids = null;
        Set<Object> orgIds = null;
        StringJoiner selectFields = new StringJoiner(",");
        if (cacheId) {
            selectFields.add("id");
            ids = new HashSet<>();
        }
        if (StringUtils.isNotBlank(orgField)) {
            // The org field is aliased to "org", so the row reader below does not need its real
            // name.
            selectFields.add(orgField + " " + "org");
            orgIds = new HashSet<>();
        }

        // The query uses every filter added so far, so call this only after all addFilter calls,
        // for example from cacheInitFilter. try-with-resources closes the DataSet even if reading
        // fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.bos.entity.mobilelist.AbstractBaseMobListPlugin.cacheIdRange",
                this.getEntityNumber(), selectFields.toString(), this.getFilters().toArray(new QFilter[0]), "")) {
            for (Row row : dataSet) {
                if (ids != null) {
                    ids.add(row.getLong("id"));
                }
                if (orgIds != null) {
                    // Org values are kept as raw objects; getCacheOrgIdRange later parses each
                    // one's text into a Long.
                    orgIds.add(row.get("org"));
                }
            }
        }
        // Ids and org ids go to separate page-cache keys as JSON, and getSearchFilter checks for
        // either key.
        if (ids != null) {
            this.getPageCache().put(CACHE_ID_RANGE, SerializationUtils.toJsonString(ids));
        }
        if (orgIds != null) {
            this.getPageCache().put(CACHE_ORG_ID_RANGE, SerializationUtils.toJsonString(orgIds));
        }
        return ids;
    }

    /**
     * 获取缓存ID范围
     * @return id list
     */
    protected List<Long> getCacheIdRange() {
        // The result, including an empty list when nothing is cached, is kept in rangeIds, so
        // later calls do not reread the page cache.
        this.rangeIds = getCacheIdRange(this.rangeIds, CACHE_ID_RANGE);
        return this.rangeIds;
    }

    /**
     * 获取缓存组织ID范围
     * @return id list
     */
    protected List<Long> getCacheOrgIdRange() {
        this.rangeOrgIds = getCacheIdRange(this.rangeOrgIds, CACHE_ORG_ID_RANGE);
        return this.rangeOrgIds;
    }

    /**
     * 获取ID范围，已加载时直接返回，否则从页面缓存读取
     * @param ids 已加载的id列表
     * @param cacheKey 页面缓存key
     * @return id列表，无缓存时返回空列表
     */
    private List<Long> getCacheIdRange(List<Long> ids, String cacheKey) {
        // Cached JSON comes back as a list of generic values, and each is converted through its
        // text, so 5 stored as a number or as a string both give 5L.
        if (ids != null) {
            return ids;
        }
        String cacheIdRange = this.getPageCache().get(cacheKey);
        if (cacheIdRange == null) {
            return new ArrayList<>();
        }
        List<Object> cacheIds = SerializationUtils.fromJsonString(cacheIdRange, List.class);
        ids = new ArrayList<>(cacheIds.size());
        for (Object id : cacheIds) {
            ids.add(Long.valueOf(id.toString()));
        }
        return ids;
    }

    /**
     * 本地缓存基础资料数据查询配置<br/>
     * <p>
     *     Map结构如下：<br/>
     *     <ul>
     *         <li>isMulti：是否多选</li>
     *         <li>mustInput：是否必录</li>
     *         <li>selected：选择状态的值，由{@link #convertSelected(List)}转换</li>
     *     </ul>
     * </p>
     * @return Map
     */
    protected Map<String, Object> getConfig() {
        // A non-blank cached config is returned as deserialized from JSON; only the first call
        // builds it from the custom parameters.
        String configCache = this.getPageCache().get(CACHE_CONFIG);
        if (StringUtils.isNotBlank(configCache)) {
            return SerializationUtils.fromJsonString(configCache, Map.class);
        }
        Map<String, Object> config = new HashMap<>(4);

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Values are parsed from their text, so true or "true" in any case gives true, and
        // anything else, including a missing key, gives false.
        Object isMulti = customParams.getOrDefault("isMulti", false);
        config.put("isMulti", Boolean.parseBoolean(isMulti.toString()));

        Object mustInput = customParams.getOrDefault("mustInput", false);
        config.put("mustInput", Boolean.parseBoolean(mustInput.toString()));

        // The selected parameter is converted to Long ids and then passed through convertSelected,
        // which subclasses may override to reshape it.
        config.put("selected", convertSelected(convertType(getView().getFormShowParameter().getCustomParam("selected"))));

        this.getPageCache().put(CACHE_CONFIG, SerializationUtils.toJsonString(config));
        return config;
    }

    /**
     * 转换成对应的数据类型
     * @param paramList 参数值列表
     * @return id列表
     */
    protected List<Long> convertType(List<Object> paramList) {
        // Null or empty input gives an immutable empty list; blank entries are skipped, and a
        // non-numeric entry throws NumberFormatException.
        if (CollectionUtils.isEmpty(paramList)) {
            return Collections.emptyList();
        }
        // 转换成对应的数据类型
        List<Long> result = new ArrayList<>(paramList.size());
        for (Object id : paramList) {
            if (StringUtils.isBlank(id)) {
                continue;
            }
            result.add(Long.parseLong(id.toString()));
        }
        return result;
    }

    /**
     * 转换选择的值，默认直接返回id列表
     * @param selectedIds 选择的id列表
     * @return id
     */
    protected Object convertSelected(List<Long> selectedIds) {
        return selectedIds;
    }

    /**
     * 更新页面控件状态
     * @param data 数据
     * @param type 事件类型
     */
    protected void updateControlStates(Object data, MobEventType type) {
        // The data goes through the handlers for its event type before the "u" action is queued on
        // the client view proxy.
        this.getClientViewProxy().addAction("u", this.modifyData(data, type));
    }

    /**
     * 更新列表控件的数据
     * @param key 控件key
     * @param data 数据
     * @param type 事件类型
     */
    protected void setLookUpListValue(String key, Object data, MobEventType type) {
        // The control receives a map with a single "data" entry, after the handlers have modified
        // it for the given event type.
        Map<String, Object> dataMap = new HashMap<>(1);
        dataMap.put("data", data);
        this.getClientViewProxy().invokeControlMethod(key, "setLookUpListValue", new Object[]{modifyData(dataMap, type)});
    }

    /**
     * 获取客户端视图代理
     * @return IClientViewProxy
     */
    private IClientViewProxy getClientViewProxy() {
        return getView().getService(IClientViewProxy.class);
    }

    /**
     * 由扩展插件按事件类型修改返回前端的数据
     *
     * @param data 查询的数据
     * @param type 事件类型
     * @return Object
     */
    private Object modifyData(Object data, MobEventType type) {
        // Null data and the NONE type bypass the handlers entirely.
        if (data == null || type == MobEventType.NONE) {
            return data;
        }
        if (!this.getExtendHandlers().isEmpty()) {
            // A JSON round trip turns the data into a fresh Map, so handlers edit a copy rather
            // than the caller's object; each handler in order edits that same map, so later
            // handlers see earlier changes.
            Map<String, Object> dataMap = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(data), Map.class);
            for (AbstractBaseDataMobileExtendHandler plugin : this.getExtendHandlers()) {
                switch (type) {
                    case HOME:
                        plugin.modifyHomeData(dataMap);
                        break;
                    case PAGE:
                        plugin.modifyPageData(dataMap);
                        break;
                    case SEARCH:
                        plugin.modifySearchData(dataMap);
                        break;
                    default:
                        break;
                }
            }
            return dataMap;
        }
        // With no handlers, the original object is returned without conversion.
        return data;
    }

    /**
     * 获取自定义扩展的业务处理
     * @return 自定义扩展的业务处理列表
     */
    private List<AbstractBaseDataMobileExtendHandler> getExtendHandlers() {
        // Loaded once and memoized, even when empty; each plugin receives the current form show
        // parameter before it is added.
        if (extendHandlers != null) {
            return extendHandlers;
        }
        // 定制业务缓存
        extendHandlers = new ArrayList<>();
        PluginProxy<AbstractBaseDataMobileExtendHandler> pluginProxy =
                PluginProxy.create(AbstractBaseDataMobileExtendHandler.class, getBizExtCaseNumber());
        List<AbstractBaseDataMobileExtendHandler> proxyPlugins = pluginProxy.getPlugins();
        if (proxyPlugins == null || proxyPlugins.isEmpty()) {
            return extendHandlers;
        }
        proxyPlugins.forEach(plugin -> {
            plugin.setFormShowParameter(getView().getFormShowParameter());
            extendHandlers.add(plugin);
        });
        return extendHandlers;
    }
}
