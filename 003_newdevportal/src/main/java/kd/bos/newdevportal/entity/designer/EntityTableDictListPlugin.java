/*
 * Drives a tree-plus-list page over the table dictionary: the left tree of clouds and apps narrows
 * the list of tables, and each row shows which entities reference that table. A custom list
 * provider fills the shared providerContext map (table name to comma-joined entity numbers) on
 * every page load, and a package-data listener reads that map to fill the "refnums" column. Table
 * metadata can be resynced: after a confirm dialog and a distributed-lock check, a background job
 * is dispatched and a modal progress form is shown. Its close callback reports the result and
 * refreshes the list. Tables can be exported as Excel, either all tables under the focused tree
 * node or the single focused row.
 */
package kd.bos.newdevportal.entity.designer;

import java.io.IOException;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.events.ListHyperLinkClickListener;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 数据表查询插件
 */
public class EntityTableDictListPlugin extends StandardTreeListPlugin implements ListHyperLinkClickListener, HyperLinkClickListener, IConfirmCallBack {
	
	/**
	 * Control, column, toolbar-item and operation keys that the handlers below compare against.
	 */
	private static String Key_BillListCtl = "billlistap";
	private static String Key_ToolBarCtl = "toolbarap";
	private static String Key_TableName = "tablename";
	private static String Key_ToolbarItem_Export = "export";
	private static String Key_ToolbarItem_Sync = "sync";
	private static String OpKey_Export = "export";
	private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
	

	/**
	 * The same map instance is handed to EntityTableListProvider, which clears and refills it on
	 * each getData call; the refnums listener reads it afterwards, so it only holds the rows of
	 * the current page.
	 */
	private Map<String, String> providerContext = new HashMap<>();

	private Map<String, String> getProviderContext() {
		return providerContext;
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		// The view argument is passed on, but the two-argument constructor only keeps the map.
		args.setListDataProvider(new EntityTableListProvider(getProviderContext(), this.getView()));
	}

	@Override
	public void initializeTree(EventObject e) {
		// Hides the tree button panel.
		this.getView().setVisible(false, new String[] { "flexpanel_treebtn" });
		// Builds the runtime app tree; the root is then relabelled as the localized "All" node, so
		// selecting it applies no cloud or app filter.
		TreeNode root = (TreeNode) BizAppServiceHelp.getRuntimeSubsysTree(null, null, null, "app");
		// 添加一个全部
		TreeView treeView = this.getView().getControl("treeview");
		root.setText(ResManager.loadKDString("全部", "EntityTableDictListPlugin_0", "bos-devportal-new-plugin"));
		treeView.addNode(root);
		// The root is put into the tree model and focused, so the first list load and later node
		// lookups start from this node.
		this.getTreeListView().getTreeModel().setRoot(root);
		this.getTreeListView().getTreeView().focusNode(root);
		
	}

	//保持选中状态
	@Override
	public void afterBindData(EventObject e) {
		
		//刷新树时判断
		if(StringUtils.isBlank(getPageCache().get("needNotifySync"))) {
			
			// Runs only while the page cache has no "needNotifySync" flag, so the three row counts
			// are taken once per page rather than on every rebind.
			int refCount =(int) DB.query(DBRoute.meta,"select count(1) from t_meta_tableref;",null,rs->{
				int count = 0;
				while(rs.next()) {
					count = rs.getInt(1);
				}
				return count;
			});
			
			int dictCount =(int) DB.query(DBRoute.meta,"select count(1) from t_meta_tabledict;",null,rs->{
				int count = 0;
				while(rs.next()) {
					count =rs.getInt(1); 
				}
				return count;
			});
			
			int entitycount =(int) DB.query(DBRoute.meta,"select count(1) from t_meta_entityinfo ;",null,rs->{
				int count = 0;
				while(rs.next()) {
					count =rs.getInt(1); 
				}
				return count;
			});
			
			// Prompts when the dictionary is empty or when reference rows minus entity rows fall
			// below the system property tabledict.check.count (default 0); e.g. 100 refs and 105
			// entities gives -5 < 0, so the sync prompt appears.
			if(refCount-entitycount<Integer.getInteger("tabledict.check.count",0)||dictCount==0) {
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("needsync", this);
				this.getView().showConfirm(ResManager.loadKDString("系统检测到有新增数据表，请确定是否同步？本次同步大约耗时6分钟。", "EntityTableDictListPlugin_1",
						BOS_DEVPORTAL_NEW_PLUGIN), MessageBoxOptions.YesNo,confirmCallBacks);
			}
			// Set whether or not the prompt was shown, so refreshes after a sync do not ask again.
			getPageCache().put("needNotifySync","false");
		}
		TreeNode currNode = null;
		// Restores the previously focused node after binding: the tree-state map is turned into a
		// TreeNode by a JSON round trip, and the root is used when no state exists.
		Map<String, Object> currNodeMap = this.getTreeListView().getTreeView().getTreeState().getFocusNode();// 将map转换为TreeNode
		if (currNodeMap == null) {// 如果树状态获取失败，获取模型的根节点
			currNode = this.getTreeModel().getRoot();
		} else {
			currNode = (TreeNode) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(currNodeMap),
					TreeNode.class);
		}
		this.getTreeListView().getTreeView().focusNode(currNode);
		
		
		
	}

	@Override
	public void buildTreeListFilter(BuildTreeListFilterEvent e) {
		super.buildTreeListFilter(e);
		// 获取当前树形结构下的选中的根节点
		String nodeId = e.getNodeId() == null ? "rootNode" : e.getNodeId().toString();
		// A null node id is treated as "rootNode"; the node is searched up to depth 10, and its
		// data ("cloud" or "app") decides the filter. Any other value, such as the root, adds no
		// filter.
		TreeNode node = this.getTreeListView().getTreeModel().getRoot().getTreeNode(nodeId, 10);
		Object type = node.getData();
		if (StringUtils.equalsIgnoreCase("cloud", String.valueOf(type))) {
			e.addQFilter(new QFilter("entryentity.mainentity.bizapp.bizcloud.id", "=", nodeId));
		} else if (StringUtils.equalsIgnoreCase("app", String.valueOf(type))) {
			e.addQFilter(new QFilter("entryentity.mainentity.bizapp.id", "in", getAppIdsBy(nodeId)));
		}
	}

	/**
	 * Returns the ids of every version of the given app: the app's master is the app itself when
	 * its type is "0", otherwise its masterid. All apps whose id or masterid equals that master
	 * are then collected. E.g. an app B with masterid A yields A plus every app mastered by A, B
	 * included. An unknown id yields an empty list.
	 */
	private List<String> getAppIdsBy(String appId) {
		// 获取所有应用
		DynamicObjectCollection allApps = BizAppServiceHelp.getAllBizApps();
		// 找到当前应用的masterId
		final String masterId = allApps.stream().filter((obj) -> StringUtils.equals(appId, obj.getString("id")))
				.findFirst().map((app) -> {
					String tType = app.getString("type");
					if (StringUtils.equals("0", tType)) {
						return app.getString("id");
					}
					return app.getString("masterid");
				}).orElse("");
		if (StringUtils.isBlank(masterId)) {
			return new ArrayList<>();
		}
		// 归属同一个主版本
		return allApps.stream().filter((obj) -> {
			String tId = obj.getString("id");
			String tMasterId = obj.getString("masterid");
			return StringUtils.equals(masterId, tId) || StringUtils.equals(masterId, tMasterId);
		}).map((obj) -> {
			return obj.getString("id");
		}).collect(Collectors.toList());
	}



	@Override
	public void initialize() {
		super.initialize();
		BillList billList = this.getControl(Key_BillListCtl);
		// 关联实体编码列显示数据源中缓存的实体编码
		billList.addPackageDataListener((t) -> {
			Object src = t.getSource();
			if (src instanceof DynamicTextColumnDesc && "refnums".equals(((AbstractColumnDesc) src).getKey())) {
				String tableName = t.getRowData().getString(Key_TableName);
				String refEntityNums = this.getProviderContext().get(tableName);
				t.setFormatValue(refEntityNums);
			}
		});
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BillList billList = this.getControl(Key_BillListCtl);
		//注册单据列表超链接事件
		billList.addListHyperLinkClickListener(this);
		//注册打开数据表详情事件
		billList.addHyperClickListener(this);
		// Routes toolbar clicks, export and sync, to itemClick.
		this.addItemClickListeners(new String[] { Key_ToolBarCtl });
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if (Key_ToolbarItem_Export.equals(itemKey)) {
			// Export acts only when a tree node is focused; otherwise nothing happens.
			String nodeId = this.getTreeListView().getTreeView().getTreeState().getFocusNodeId();
			if (!StringUtils.isBlank(nodeId)) {
				TreeNode node = this.getTreeModel().getRoot().getTreeNode(nodeId, 10);
				QFilter[] filters = null;
				QFilter[] tableFilter = null;
				// Entity metadata and the table dictionary are filtered by different paths: bizapp
				// directly for entities, entryentity.mainentity.bizapp for tables. For app nodes
				// the table filter covers all versions of the app, while the entity filter uses
				// only the node's own id. Any other node type leaves both filters null, so
				// everything is exported.
				switch (String.valueOf(node.getData())) {
				case "cloud":
					filters = new QFilter[] { new QFilter("bizapp.bizcloud.id", "=", node.getId()) };
					tableFilter = new QFilter[] { new QFilter("entryentity.mainentity.bizapp.bizcloud.id", "=", node.getId()) };
					break;
				case "app":
					filters = new QFilter[] { new QFilter("bizapp.id", "=", node.getId()) };
					tableFilter = new QFilter[] { new QFilter("entryentity.mainentity.bizapp.id", "in", getAppIdsBy(node.getId())) };
					break;
				default:
					filters = null;
					break;
				}
				DynamicObjectCollection col = QueryServiceHelper.query("bos_entitymeta", "id", filters);
				List<String> entityId = new ArrayList<>();
				for (DynamicObject row : col) {
					entityId.add(row.getString("id"));
				}
				ORM orm = ORM.create();
				// The set de-duplicates table names, since one table may appear in several
				// dictionary rows.
				Set<String> tableNames = new HashSet<>(16);
				try (DataSet dts = orm.queryDataSet(this.getClass().getName(), "bos_devp_tabledict", "id,tablename", tableFilter, null, -1,
						WithDistinctable.get())) {
					while (dts.hasNext()) {
						Row row = dts.next();
						tableNames.add(row.getString("tablename"));
					}
				}
				try {
					Date date = new Date();
					// The export file name ends in a 14-digit timestamp of the click time.
					DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
					DataExportUtil.exportExcel(getView(), entityId, tableNames,
							String.format(ResManager.loadKDString("批量导出-%s", "EntityTableDictListPlugin_2", "bos-devportal-new-plugin"), df.format(date)));
				} catch (Exception e1) {
					this.getView().showErrorNotification(e1.getMessage());
				}

			}
		}else if(Key_ToolbarItem_Sync.equals(itemKey)) {
			// A manual sync always asks for confirmation first; the answer is handled in
			// confirmCallBack under the id "sync".
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("sync", this);
			this.getView().showConfirm(ResManager.loadKDString("本次同步大约耗时6分钟，请确认是否同步。", "EntityTableDictListPlugin_3",
					BOS_DEVPORTAL_NEW_PLUGIN), MessageBoxOptions.YesNo,confirmCallBacks);
		}
	}

	public void confirmCallBack(MessageBoxClosedEvent event) {
		// Both the manual "sync" and the automatic "needsync" prompts end here; answering No stops
		// without syncing.
		if (event.getResult() == MessageBoxResult.No) {
	         return;
	       } 
		 if("sync".equals(event.getCallBackId())||"needsync".equals(event.getCallBackId())) {
		   // The lock is only used to detect a sync already running. If it cannot be acquired
		   // within 2000 ms the user is told to retry; otherwise the lock is closed when this try
		   // block ends, before doSyncData is called.
		   try(DLock lock = DLock.create("entitydesignerplugin_tableinfo_sync")) {
			   //加锁等待2秒，未获取到锁说明已有同步任务
			   if(!lock.tryLock(2000)) {
				   this.getView().showTipNotification(ResManager.loadKDString("已有同步任务正在运行，请稍后重试。"
						   , "EntityTableDictListPlugin_4", BOS_DEVPORTAL_NEW_PLUGIN));
				   return;
			   }
		   }
		   doSyncData();
		 }
	}

	/**
	 * Dispatches EntityTableSyncTask as a realtime "bos" job with a timeout of 7200. It then opens
	 * the progress form modally, passing the returned taskId, and the form's close triggers
	 * closedCallBack with the action id "synccallback".
	 */
	private void doSyncData() {
		FormShowParameter show = new FormShowParameter();
    	show.setFormId("bos_devpn_opprogress");
    	JobInfo job = new JobInfo();
		job.setAppId("bos");
		job.setJobType(JobType.REALTIME);
		job.setTimeout(7200);
		job.setTaskClassname(EntityTableSyncTask.class.getName());
		//异步执行同步任务
        Map<String,Object> map = new HashMap<>(1);//一个字段
        // The job is dispatched before the form opens, so the taskId is in the custom params from
        // the start.
        String taskId = JobClient.dispatch(job);
        map.put("taskId", taskId);
        OpenStyle style = new OpenStyle();
        style.setShowType(ShowType.Modal);
        show.setOpenStyle(style);
        show.setCustomParams(map);
        show.setShowTitle(false);
    	CloseCallBack cb = new CloseCallBack(this, "synccallback");
    	show.setCloseCallBack(cb);
        this.getView().showForm(show);
	}


	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancels the list's default hyperlink handling; the table detail form is opened by
		// hyperLinkClick(HyperLinkClickEvent) instead.
		args.setCancel(true);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		// The progress form returns JSON with "msg" and "msgType": "error" and "success" show the
		// matching notification, other types show nothing. Either way the tree is refocused on the
		// collapsed root and the list is refreshed.
		if ("synccallback".equals(event.getActionId())) {
			Object data = event.getReturnData();
			if(StringUtils.isNotBlank(data)) {
				Map<String,Object> returnData = SerializationUtils.fromJsonString(data.toString(),Map.class);
				Object msg = returnData.get("msg");
				Object msgType = returnData.get("msgType");
				if (StringUtils.isBlank(data) || StringUtils.isBlank(msgType)) {
					return;
				} else {
					switch (msgType.toString()) {
					case "error":
						this.getView().showErrorNotification(msg.toString());
						break;
					case "success":
						this.getView().showSuccessNotification(msg.toString());
						break;
					default:
						break;
					}
				}
			}
			this.getTreeListView().focusRootNode();
			this.getTreeModel().getRoot().setExpend(false);
			this.getView().invokeOperation("refresh");
		}
	}

	/**
	 * 数据表查询的数据源获取类
	 */
	static class EntityTableListProvider extends ListDataProvider {
		/**
		 * Replaced by the constructor with the plugin's shared providerContext map.
		 */
		private Map<String, String> refEntityNums = new HashMap<String, String>(16);

		public EntityTableListProvider(Map<String, String> refEntityNums) {
			this.refEntityNums = refEntityNums;
		}

		public EntityTableListProvider(Map<String, String> refEntityNums, IFormView view) {
			this(refEntityNums);
		}

		@Override
		public int getMaxReturnData() {
			return 10000;
		}

		@Override
		public int getRealCount() {
			// Counts distinct ids under the current entity and filters, so duplicate joined rows
			// are counted once.
			ORM orm = ORM.create();
			try (DataSet dts = orm.queryDataSet(this.getClass().getName(), this.getQueryBuilder().getEntityName(), "id", this.getQueryBuilder().getFilters(), null, -1,
					WithDistinctable.get())) {
				return dts.count("id", true);
			}
		}

		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			// Caps a page at 10000 rows to match getMaxReturnData; start is clamped to the same cap, so a
			// start beyond the cap fetches from the cap rather than past it.
			limit = Math.min(limit, 10000);
			start = Math.min(start, 10000);
			DynamicObjectCollection cols = super.getData(start, limit);
			// Cleared before refilling so that only the tables on the current page remain mapped.
			this.refEntityNums.clear();
			List<Object> pkIds = new ArrayList<>(cols.size());
			for (DynamicObject dyn : cols) {
				pkIds.add(dyn.getPkValue());
			}
			// An empty page skips the query, because an IN clause needs at least one id.
			if (!pkIds.isEmpty()) {
				SqlBuilder sb = new SqlBuilder();
				// Joins each dictionary row through its reference rows to the entity design,
				// giving one row per table and referencing entity number.
				sb.append(
						" select t1.ftablename tablename,t3.fnumber number from t_meta_tabledict t1 inner join t_meta_tableref t2 on t1.fid=t2.fid inner join t_meta_entitydesign t3 on t2.fmainentityid = t3.fid where  ");
				sb.appendIn("t1.fid", pkIds.toArray());
				DB.query(DBRoute.meta,sb,(rs)->{
					while(rs.next()) {
							String tableName = rs.getString("tablename");
							// Builds a comma-joined list per table: the first row for a table
							// stores its number (e.g. "A"), and later rows append to it ("A,B").
							String old = this.refEntityNums.putIfAbsent(tableName, "");
							if(old==null) {
								this.refEntityNums.put(tableName, rs.getString("number"));
							}else {
								this.refEntityNums.put(tableName, String.join(",",old,rs.getString("number")));
							}
					}
					return null;
				});
			}
			return cols;
		}
	}

	@Override
	public void refreshNode(RefreshNodeEvent e) {
		// Looks up the node twice, at depth 20 to decide whether to expand it and at depth 5 to
		// supply its children from the in-memory tree model.
		String nodeId = e.getNodeId().toString();
		
		TreeNode root = getTreeModel().getRoot();
		TreeNode parent = root.getTreeNode(nodeId, 20);
		TreeNode cnode = root.getTreeNode(nodeId, 5);
		e.setChildNodes(cnode.getChildren());
		if(parent!=null) {
			this.getTreeListView().getTreeView().expand(nodeId);
		}

	}


	@Override
	public void hyperLinkClick(ListHyperLinkClickEvent e) {
		
	}

    /**
     * 打开数据表详情
     */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		// Loads the focused row's header to get its table name and opens the detail form in a new
		// tab of the main view. Without a main view it opens as a modal dialog over this page.
		FormShowParameter show = new FormShowParameter();
		BillList billList = this.getControl(Key_BillListCtl);
		Object pk =  billList.getFocusRowPkId();
		DynamicObject obj =BusinessDataReader.loadHead(pk,EntityMetadataCache.getDataEntityType("bos_devp_tabledict"));
		String tableName= obj.getString(Key_TableName);
		show.setFormId("bos_devpn_tabledetail");
		show.setCustomParam(Key_TableName, tableName);
		show.getOpenStyle().setShowType(ShowType.NewTabPage);
		show.getOpenStyle().setTargetKey("_submaintab_");
		if(this.getView().getMainView()!=null) {
			this.getView().getMainView().showForm(show);
			// The form is shown through the main view, so its pending actions are sent to that
			// view's client.
			this.getView().sendFormAction(this.getView().getMainView());
		}else {
			show.getOpenStyle().setShowType(ShowType.Modal);
			show.getOpenStyle().setTargetKey("");
			this.getView().showForm(show);
		}
		
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		BillList billList = this.getControl(Key_BillListCtl);
		// Only the "export" operation of a Donothing type is handled; it exports the single
		// focused table.
		if(args.getSource() instanceof Donothing) {
			Donothing op = (Donothing)args.getSource();
			if (OpKey_Export.equals(op.getOperateKey())){
				//导出当前选中的数据表
				Object pk =  billList.getFocusRowPkId();
				DynamicObject obj =BusinessDataReader.loadHead(pk,EntityMetadataCache.getDataEntityType("bos_devp_tabledict"));
				String tableId = obj.getPkValue().toString();
				Map<String,List<String>> entityTableMapping = new HashMap<>();
				SqlBuilder sb = new SqlBuilder();
				// The table id is passed as a bound parameter rather than concatenated into the
				// SQL.
				SqlParameter pkValueParameter = new SqlParameter(":fid", Types.VARCHAR,tableId);
				Object[] params = {pkValueParameter};
				sb.append("select t1.ftablename, t2.FMAINENTITYID from t_meta_tabledict t1 inner join t_meta_tableref t2 on t1.fid = t2.fid "
						+ " where t1.fid = ?",params);// 查表对应实体
				// Maps the table name to the ids of every main entity that references it; since
				// the filter is one fid, there is at most one table key.
				entityTableMapping.putAll(DB.query(DBRoute.meta, sb, (rs) -> {
					Map<String,List<String>> mapping = new HashMap<>();
					while (rs.next()) {
						String tableName1 = rs.getString("FTABLENAME");
						mapping.putIfAbsent(tableName1, new ArrayList<>());
						mapping.get(tableName1).add(rs.getString("FMAINENTITYID"));
					}
					return mapping;
				}));
				try {
					if (!entityTableMapping.isEmpty()) {
					List<EntityTableDictUtil.EntityTableData> tbs = new ArrayList<>();
					String fielName ="";
					for (Map.Entry<String, List<String>> row : entityTableMapping.entrySet()) {
						// Only the first referencing entity's runtime metadata is read. Its
						// entities and their table infos are walked until one matches the table
						// name case-insensitively, and the found flag then ends the outer loop.
						EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta(row.getValue().get(0),
								MetaCategory.Entity);
						String tableName = row.getKey();
						boolean found = false;
							for (@SuppressWarnings("rawtypes") Entity<?, ?> it :meta.getEntitys()) {
								if (found) {
									break;
								}
								for (EntityTableDictUtil.EntityTableData tableInfo : EntityTableDictUtil.getTableInfo(meta,it, false)) {
									if (StringUtils.equalsIgnoreCase(tableInfo.tableName, tableName)) {
										tbs.add(tableInfo);
										fielName = tableName;
										found = true;
										break;
									}
								}
							}
					}
					// The export file is named after the matched table; if nothing matched, the
					// list is empty and the name is blank.
					DataExportUtil.exportExcelByTable(getView(), tbs,fielName);
				}
			}catch (IOException e){
					this.getView().showErrorNotification(ResManager.loadKDString("导出失败", "EntityTableDictListPlugin_5",
							BOS_DEVPORTAL_NEW_PLUGIN));
			}
			}
		}
	}
}
