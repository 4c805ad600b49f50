/*
 * Backs the designer's full-text index list, where each row pairs an entity number with a
 * comma-separated list of indexed fields. Toolbar clicks only raise yes/no confirms;
 * confirmCallBack then runs either initOrCreateIndexes, which builds entity metadata and hands
 * index creation plus a follow-up data sync to a background thread, or syncData, which syncs the
 * selected rows or every index. While a list page loads, the custom data provider refreshes
 * monitorValueMap, and packageData reads that shared map to render the status column per field.
 * Tree-node and list filters narrow rows by business app, cloud or model type, and the viewdata
 * operation opens a modal that shows synced data.
 */
package kd.bos.designer.property;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityInfo;
import kd.bos.entity.MainEntityInfoQuery;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.fulltext.FTStatuEnum;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.MonitorValue;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.dataentity.FullTextSync;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.FullTextIndex;
import kd.bos.orm.query.fulltext.FullTextIndexQuery;
import kd.bos.service.ITimeService;
import kd.bos.servicehelper.FullTextIndexHelper;

/**
 * 全文检索设计器
 *
 */
public class FullTextIndexTreeListPlugin extends AbstractEntityTreePlugin implements IConfirmCallBack {
    /**
     * Button keys, also reused as confirm callback ids so confirmCallBack can tell which action
     * was confirmed.
     */
    protected static final String BTNINITORCREATEINDEXES = "initorcreateindexes";
    protected static final String BTNSYNCDATA = "syncdata";
    private static final String FFIELD_NAME = "ffieldname";
	private static final String FENTITY_NUMBER_NUMBER = "fentitynumber.number";
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    /**
     * Monitor statuses keyed by entity number; replaced in getData for each loaded page that has
     * entity numbers, read by packageData, and null until such a page loads.
     */
    Map<String, List<MonitorValue>> monitorValueMap;

    /**
     * Batch-loads the selected rows by primary key, keyed by that key; callers treat an empty map
     * as "nothing selected".
     */
    private Map<Object, DynamicObject> getSelectedObjectMap(ListSelectedRowCollection listSelectedRowCollection) {
        List<Object> pkObjects = new ArrayList<>();
        for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
            pkObjects.add(listSelectedRow.getPrimaryKeyValue());
        }
        List<String> properties = new ArrayList<>();
        properties.add("id");
        properties.add(FFIELD_NAME);
        properties.add(FENTITY_NUMBER_NUMBER);
        // A sub type with only id, field names and entity number makes the batch load read just
        // those three properties.
        DynamicObjectType subDataEntityType = EntityMetadataCache.getSubDataEntityType(((IListView) getView()).getListModel().getDataEntityType().getName(), properties);
        return getModel().loadReferenceDataBatch(subDataEntityType, pkObjects.toArray(new Object[0]));
    }

    /**
     * Turns the selected index rows into main entity infos via their entity numbers, queried in
     * the current request language.
     */
    private List<MainEntityInfo> getSelectedMainEntityInfos() {
        ListSelectedRowCollection listSelectedRowCollection = ((IListView) getView()).getSelectedRows();
        Map<Object, DynamicObject> dynamicObjectMap = getSelectedObjectMap(listSelectedRowCollection);
        List<String> entityNames = new ArrayList<>(10);
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            String entityNumber = entry.getValue().getString(FENTITY_NUMBER_NUMBER);
            entityNames.add(entityNumber);
        }

        MainEntityInfoQuery mainEntityInfoQuery = new MainEntityInfoQuery();
        return mainEntityInfoQuery.getMainEntityInfoList(entityNames.toArray(new String[0]), RequestContext.get().getLang());
    }

    /**
     * Creates indexes off the UI thread and writes them into newFullTextIndexs, the same list the
     * barrier action later syncs; the barrier's single party means await trips at once and runs
     * that action on this thread.
     */
    class InitOrCreateIndexesThread extends Thread {
        CyclicBarrier cyclicBarrier;
        RequestContext requestContext;
        List<FullTextIndex> fullTextIndexs;
        List<FullTextIndex> newFullTextIndexs;
        Map<String, MainEntityType> mainEntityTypeMap;

        public InitOrCreateIndexesThread(List<FullTextIndex> newFullTextIndexs,
                                         List<FullTextIndex> fullTextIndexs, RequestContext requestContext,
                                         CyclicBarrier cyclicBarrier, Map<String, MainEntityType> mainEntityTypeMap) {
            this.newFullTextIndexs = newFullTextIndexs;
            this.fullTextIndexs = fullTextIndexs;
            this.requestContext = requestContext;
            this.cyclicBarrier = cyclicBarrier;
            this.mainEntityTypeMap = mainEntityTypeMap;
        }

        @Override
        public void run() {
            Map<String, String> errorInfoMap = new HashMap<>();
            List<String> successInfo = new ArrayList<>();
            List<String> errorInfo = new ArrayList<>();
            // The worker thread starts without the caller's request context, so it is set here
            // before any helper call.
            RequestContext.set(requestContext);
            // Appends to the list shared with the barrier action; that action runs only after this
            // call returns.
            newFullTextIndexs.addAll(FullTextIndexHelper.initOrCreateIndexes(fullTextIndexs, successInfo,
                    errorInfo, errorInfoMap, mainEntityTypeMap));
            Log log = LogFactory.getLog(this.getClass().getSimpleName());
            try {
                log.info(String.format("本次成功同步数据%s条,失败%s条",
                        successInfo.size(), errorInfo.size()));
                for (Map.Entry<String, String> entry : errorInfoMap.entrySet()) {
                    log.error(String.format("%s:%s", entry.getKey(), entry.getValue()));
                }
                // With one party this call runs the barrier action (the data sync) here and then
                // returns; it is reached only after the logging above.
                cyclicBarrier.await();
            } catch (InterruptedException | BrokenBarrierException e) {
                log.error("InitOrCreateIndexesThread:" + e.getMessage());
            }
        }
    }

    /**
     * Every main entity, used when nothing is selected.
     */
    private static List<MainEntityInfo> getMainEntityInfoList() {
        MainEntityInfoQuery mainEntityInfoQuery = new MainEntityInfoQuery();
        return mainEntityInfoQuery.getMainEntityInfoList();
    }

    /**
     * 未选择索引，或者非查询的元数据实体，全部索引重建。
     *
     * @param mainEntityInfos
     * @return List<MainEntityInfo>
     */
    private List<MainEntityInfo> copyOrGetAllMainEntityInfos(List<MainEntityInfo> mainEntityInfos) {
        List<MainEntityInfo> newMainEntityInfos = new ArrayList<>();
        // An empty selection widens the run to all main entities; either way a new list is
        // returned, so the input is never modified.
        if (mainEntityInfos.isEmpty()) {
            newMainEntityInfos = getMainEntityInfoList();
        } else {
            newMainEntityInfos.addAll(mainEntityInfos);
        }
        return newMainEntityInfos;
    }

    /**
     * Ensures bill-number indexes exist, gathers existing indexes and entity types, then starts
     * the worker thread; it returns before any index work is done.
     */
    private void initOrCreateIndexes() {
        List<FullTextIndex> newFullTextIndexs = new ArrayList<>();
        FullTextIndexQuery fullTextIndexQuery = new FullTextIndexQuery();
        //全文索引不存在时，先创建全部单据编号索引。
        if (!fullTextIndexQuery.isFullTextIndexesExist()) {
            // With no full-text indexes at all, bill-number indexes for all entities are created
            // first, synchronously.
            FullTextSync.createAllBillNoIndex();
        }

        Map<String, MainEntityType> mainEntityTypeMap = new HashMap<>();
        // The action fetches the view's time service and syncs only the indexes the worker
        // created, reusing the entity types gathered below.
        CyclicBarrier cyclicBarrier = new CyclicBarrier(1, () -> {
            ITimeService timeService = (ITimeService) getView().getService(ITimeService.class);
            FullTextIndexHelper.syncData(newFullTextIndexs, timeService, mainEntityTypeMap);
        });
        // Existing index definitions, handed to the worker to initialize or recreate.
        List<FullTextIndex> fullTextIndexs = fullTextIndexQuery.getFullTextIndexes();
        List<MainEntityInfo> newMainEntityInfos = copyOrGetAllMainEntityInfos(getSelectedMainEntityInfos());
        Log log = LogFactory.getLog("FullTextIndexTreeListPlugin");

        // Builds the entity-type map with sub types holding just the number and name fields;
        // entities whose type cannot be loaded are logged and skipped, and the first type per
        // entity id is kept.
        for (MainEntityInfo mainEntityInfo : newMainEntityInfos) {
            MainEntityType mainEntityType = null;
            Collection<String> properties = new ArrayList<>();
            properties.add(mainEntityInfo.getNumberFieldKey());
            properties.add(mainEntityInfo.getNameFieldKey());
            try {
                mainEntityType = (MainEntityType) EntityMetadataCache.getSubDataEntityType(
                        mainEntityInfo.getId(), properties);
            } catch (Exception e) {
                log.error("获取主实体类型失败" + mainEntityInfo.getId());
                //忽略，继续处理其它实体。
            }
            if (mainEntityType != null &&
                    !mainEntityTypeMap.containsKey(mainEntityInfo.getId())) {
                mainEntityTypeMap.put(mainEntityInfo.getId(), mainEntityType);
            }
        }
        //开启多线程，开始创建索引，同步数据
        InitOrCreateIndexesThread initOrCreateIndexes = new InitOrCreateIndexesThread(newFullTextIndexs,
                fullTextIndexs, RequestContext.get(), cyclicBarrier, mainEntityTypeMap);
        // Runs asynchronously, so confirmCallBack shows its "started" message before creation
        // finishes.
        initOrCreateIndexes.start();
    }

    /**
     * Syncs on the calling thread: with a selection, each row becomes an index from its entity
     * number and field list, carrying the row id; with no selection, every existing index is
     * synced. An empty type map is passed, unlike the init path.
     */
    private void syncData() {

        ITimeService timeService = (ITimeService) getView().getService(ITimeService.class);
        List<FullTextIndex> fullTextIndexs = new ArrayList<>();
        ListSelectedRowCollection listSelectedRowCollection = ((IListView) getView()).getSelectedRows();
        Map<Object, DynamicObject> dynamicObjectMap = getSelectedObjectMap(listSelectedRowCollection);
        //选中数据为空时，同步全部索引数据。
        if (dynamicObjectMap.isEmpty()) {
            FullTextIndexQuery fullTextIndexQuery = new FullTextIndexQuery();
            fullTextIndexs = fullTextIndexQuery.getFullTextIndexes();
        } else {
            for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
                String selectFields = entry.getValue().getString(FFIELD_NAME);
                String entityNumber = entry.getValue().getString(FENTITY_NUMBER_NUMBER);
                Long pkId = entry.getValue().getLong("id");
                FullTextIndex fullTextIndex = new FullTextIndex(entityNumber, selectFields);
                fullTextIndex.setId(pkId);
                fullTextIndexs.add(fullTextIndex);
            }
        }

        FullTextIndexHelper.syncData(fullTextIndexs, timeService, new HashMap<>());
    }

    /**
     * Only asks for confirmation; the real work starts in confirmCallBack, keyed by the callback
     * id given here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if (BTNINITORCREATEINDEXES.equalsIgnoreCase(evt.getItemKey()))
        {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(BTNINITORCREATEINDEXES, this);
            getView().showConfirm(ResManager.loadKDString("初始化或重建需要较长时间并影响现有搜索功能，确定需要进行初始化或重建吗？", "FullTextIndexTreeListPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]), MessageBoxOptions.YesNo, confirmCallBackListener);
        } else if (BTNSYNCDATA.equalsIgnoreCase(evt.getItemKey())) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(BTNSYNCDATA, this);
            getView().showConfirm(ResManager.loadKDString("同步数据需要较长时间并影响现有搜索功能，确定需要进行同步数据吗？", "FullTextIndexTreeListPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]), MessageBoxOptions.YesNo, confirmCallBackListener);
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        // Hides new, edit and delete, so index rows cannot be maintained from this list.
        getView().setVisible(false, "btnnew", "btnedit", "btndel");
        super.afterBindData(e);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

        // Wraps the default provider: after each page loads, the non-null entity numbers on it are
        // sent to the full-text monitor and the result replaces monitorValueMap; a page with no
        // entity numbers leaves the previous map in place.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection dynamicObjectCollection = super.getData(start, limit);
                List<String> entityNumbers = new ArrayList<>();
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    if (dynamicObject.getString(FENTITY_NUMBER_NUMBER) != null) {
                        entityNumbers.add(dynamicObject.getString(FENTITY_NUMBER_NUMBER));
                    }
                }
                if (!entityNumbers.isEmpty()) {
                    monitorValueMap = FullTextFactory.getFullTextMonitor().entityNamesMonitor(entityNumbers.toArray(new String[0]));
                }
                return dynamicObjectCollection;
            }
        });
        super.beforeCreateListDataProvider(args);
    }

    /**
     * Null gives an empty string; any enum value not listed below keeps the localized "unknown"
     * text.
     */
    private String convertStatusToChinese(FTStatuEnum ftStatus) {
        if (ftStatus == null) {
            return "";
        }
        String status = ResManager.loadKDString("未知", "FullTextIndexTreeListPlugin_2", BOS_DESIGNER_PLUGIN, new Object[0]);
        switch (ftStatus) {

            case ADDED:
                status = ResManager.loadKDString("新增索引完成", "FullTextIndexTreeListPlugin_3", BOS_DESIGNER_PLUGIN, new Object[0]);
                break;
            case ADDING:
                status = ResManager.loadKDString("添加索引中", "FullTextIndexTreeListPlugin_4", BOS_DESIGNER_PLUGIN, new Object[0]);
                break;
            case ADDERROR:
                status = ResManager.loadKDString("新增索引失败", "FullTextIndexTreeListPlugin_5", BOS_DESIGNER_PLUGIN, new Object[0]);
                break;
            case DELETED:
                status = ResManager.loadKDString("删除完成", "FullTextIndexTreeListPlugin_6", BOS_DESIGNER_PLUGIN, new Object[0]);
                break;
            case DELETING:
                status = ResManager.loadKDString("删除索引中", "FullTextIndexTreeListPlugin_7", BOS_DESIGNER_PLUGIN, new Object[0]);
                break;
            case DELETEERROR:
                status = ResManager.loadKDString("删除索引失败", "FullTextIndexTreeListPlugin_8", BOS_DESIGNER_PLUGIN, new Object[0]);
                break;
            default:
                break;
        }
        return status;
    }

    @Override
    public void packageData(PackageDataEvent e) {

        String entityNumber = e.getRowData().getString(FENTITY_NUMBER_NUMBER);
        String selectFields = e.getRowData().getString(FFIELD_NAME);
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        if ("fstatus".equalsIgnoreCase(columnDesc.getFieldKey()) && monitorValueMap != null &&
                monitorValueMap.containsKey(entityNumber)) {
            StringBuilder stringBuilder = new StringBuilder();
            List<MonitorValue> monitorValues = monitorValueMap.get(entityNumber);
            Map<String, List<String>> map = new HashMap<>();
            for (String selectField : selectFields.split(",")) {
                for (MonitorValue monitorValue : monitorValues) {
                    packageRowData(map, selectField, monitorValue);
                }
            }
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                stringBuilder.append(String.format("%s%s ", String.join(",", entry.getValue()), entry.getKey()));
            }
            e.setFormatValue(stringBuilder);
        }
        super.packageData(e);
    }

    /**
     * Adds the field under its status key when the monitor value matches it; a value named
     * field_py is recorded as field_py, any other match as the bare field. The key is the enum's
     * toString unless the language is zh_CN, where the localized text is used.
     */
    private void packageRowData(Map<String, List<String>> map, String selectField, MonitorValue monitorValue) {
        if (hasStatus(selectField, monitorValue)) {
            String propertyName;
            if (monitorValue.getPropertyName().equalsIgnoreCase(selectField + "_py"))
                propertyName = selectField + "_py";
            else
                propertyName = selectField;
            String convertStatusToChinese = monitorValue.getStatus().toString();
            if ("zh_CN".equals(RequestContext.get().getLang().name()))
                convertStatusToChinese = convertStatusToChinese(monitorValue.getStatus());
            if (map.containsKey(convertStatusToChinese)) {
                List<String> numbers = map.get(convertStatusToChinese);
                numbers.add(propertyName);
                // When a field and its pinyin variant share a status, both entries collapse into
                // one localized "(with pinyin)" entry, whichever arrived first. Example: name
                // ADDED then name_py ADDED gives [name, name_py], which becomes one merged entry.
                if (numbers.contains(selectField + "_py") && numbers.contains(selectField)) {
                    numbers.remove(selectField + "_py");
                    numbers.remove(selectField);
                    numbers.add(String.format(ResManager.loadKDString("%s(含拼音)", "FullTextIndexTreeListPlugin_9", BOS_DESIGNER_PLUGIN, new Object[0]), selectField));
                }
                map.put(convertStatusToChinese, numbers);
            } else {
                List<String> numbers = new ArrayList<>();
                numbers.add(propertyName);
                map.put(convertStatusToChinese, numbers);
            }
        }
    }

    /**
     * Case-insensitive match of the monitor property name against field_<language>, field_py (only
     * when the language is zh_CN), or the bare field. Example: with en_US and field "name",
     * "name_en_US" and "name" match but "name_py" does not.
     */
    private boolean hasStatus(String selectField, MonitorValue monitorValue) {
        return monitorValue.getPropertyName().equalsIgnoreCase(selectField + "_" + RequestContext.get().getLang().name()) ||
                monitorValue.getPropertyName().equalsIgnoreCase(selectField + "_py") && "zh_CN".equals(RequestContext.get().getLang().name()) ||
                monitorValue.getPropertyName().equalsIgnoreCase(selectField);
    }

    @Override
    protected QFilter getModelFilter(String nodeId) {

        QFilter qFilter = null;

        ORM orm = ORM.create();
        boolean isCloud = orm.exists("bos_devportal_bizcloud", nodeId);

        if (nodeId.equals("-1")) {
            qFilter = new QFilter("fentitynumber.dentityid", "is not null", "");
        } else if (isCloud) {
            JSONArray units = getUnitIdsByCloudId(nodeId);
            qFilter = new QFilter("fentitynumber.bizappid", "in", units);
        } else {
            qFilter = new QFilter("fentitynumber.bizappid", "=", nodeId);
        }

        return qFilter;

    }


    @Override
    public void setFilter(SetFilterEvent e) {
        // Hides the row whose entity number is all_billno; filters already in the event are kept
        // and this one is appended.
        e.getQFilters().add(new QFilter("fentitynumber.number", "<>", "all_billno"));
    }

    @Override
    protected QFilter filter() {

        // Limits rows to entities whose model type is in the set from getModelFilterContent.
        return new QFilter("fentitynumber.modeltype", "in", getModelFilterContent());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("viewdata".equals(afterDoOperationEventArgs.getOperateKey())) {
            ListSelectedRowCollection listSelectedRowCollection = ((IListView) getView()).getSelectedRows();
            Map<Object, DynamicObject> dynamicObjectMap = getSelectedObjectMap(listSelectedRowCollection);
            // The row opened is the focused one. If it is not among the selected rows, it is
            // loaded on its own.
            Object focusRowPkId = ((IListView) getView()).getFocusRowPkId();
            DynamicObject dynamicObject = dynamicObjectMap.get(focusRowPkId);
            if (dynamicObject == null && focusRowPkId != null) {
                ListSelectedRowCollection focusRows = new ListSelectedRowCollection();
                focusRows.add(new ListSelectedRow(focusRowPkId));
                dynamicObject = getSelectedObjectMap(focusRows).get(focusRowPkId);
            }
            // No focus row, or one whose data cannot be loaded, opens nothing.
            if (dynamicObject == null) {
                return;
            }
            // The modal query form reads these two custom params to search the index for this
            // entity and field list.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bos_syncdataquery");
            formShowParameter.setCustomParam("entityNumber", dynamicObject.getString(FENTITY_NUMBER_NUMBER));
            formShowParameter.setCustomParam("selectFields", dynamicObject.getString(FFIELD_NAME));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(formShowParameter);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            if (BTNINITORCREATEINDEXES.equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())) {
                initOrCreateIndexes();
                getView().showMessage(ResManager.loadKDString("初始化任务已启动，请刷新页面查看同步结果", "FullTextIndexTreeListPlugin_10", BOS_DESIGNER_PLUGIN, new Object[0]));
            } else if (BTNSYNCDATA.equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())) {
                syncData();
                getView().showMessage(ResManager.loadKDString("数据同步任务已启动，请刷新页面查看同步结果", "FullTextIndexTreeListPlugin_11", BOS_DESIGNER_PLUGIN, new Object[0]));
            }
        }
    }

}
