/*
 * Runs a dialog that commits developer-portal metadata files to a personal Git repository, and for
 * applications, pushes them too. A serialized GitContext in the "gitContext" form parameter
 * supplies the repository, root path, branch, target type and id. Page, script, cloud and
 * conversion-rule types fill the file grid at once. The app type first shows a tree of function
 * groups and a metadata grid; checked ids build up in the page cache, and the next step turns them
 * into file rows. Each file row holds the current deploy content, which is compared with the last
 * committed version; the compare link opens a diff or merge form whose callbacks write content
 * back. Commit writes unsaved rows to the local repository, commits every listed file, logs,
 * returns a result map to the parent and closes.
 */
package kd.bos.devportal.git.pluginnew;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.git.GitContext;
import kd.bos.devportal.business.git.GitDiffContext;
import kd.bos.devportal.business.git.GitOperateHandler;
import kd.bos.devportal.business.git.GitOperationUtils;
import kd.bos.devportal.business.git.GitSaveFileHandler;
import kd.bos.devportal.business.hosting.GITCodeHostingServiceImpl;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.git.GitUtil;
import kd.bos.devportal.git.proxy.GitAppPluginProxy;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridColAllCheckedListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * Handles hyperlink clicks in the file grid, select-all and bind events of the grids, and tree
 * node clicks in the app flow.
 */
@SuppressWarnings("rawtypes")
public class GitCommitPlugin extends AbstractFormPlugin implements HyperLinkClickListener, EntryGridColAllCheckedListener, EntryGridBindDataListener, TreeNodeClickListener {

	/**
	 * Only written to when reading a file back from the local repository fails.
	 */
	private static final Log log = LogFactory.getLog(GitCommitPlugin.class);
	
	private static final String KEY_GITURL = "giturl";
    private static final String KEY_GITBRANCH = "gitbranch";
    private static final String KEY_ANNOTATION = "annotation";
    private static final String KEY_GITREPOSITORY = "gitrepository";
    private static final String KEY_GITROOTPATH = "gitrootpath";
    /**
     * Page cache key for the JSON list of form ids that nextStep captures and fillEntryEntity()
     * reads.
     */
    private static final String KEY_PAGEIDS = "pageids";

    private static final String COMMIT = "commit";
    private static final String COMMIT_PUSH = "commitpush";
    private static final String PULL = "pull";
    private static final String TOOL_BARAP = "toolbarap";
    private static final String IMAGEAP = "imagepanel";
    
    private static final String EXPAND = "expand" ;
    /**
     * Page cache key for the image panel state, which holds PICTURE_EXPAND or PICTURE_COLLAPSE.
     */
    private static final String PICTURE_STATUS = "pictureStatus" ;
    
    private static final String PICTURE_EXPAND = "0" ;
    private static final String PICTURE_COLLAPSE = "1" ;
    private static final String FILE_STATUS = "filestatus";
    /**
     * Hyperlink column of the file grid; clicking it starts a compare, and packageData disables it
     * on unchanged rows.
     */
    private static final String OPERATE = "operate" ;
    
    public static final String GITBRANCH = "gitbranch";
    
    public static final String PERSONALGITREPOSITORY = "personalgitrepository";
    
    /**
     * Grid of files that will be committed; its rows are built by addToEntryRow.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    
    /**
     * Grid of forms and scripts that can be chosen in the app flow, built per tree node by
     * fillEntryEntity(String).
     */
    private static final String META_ENTRY_ENTITY = "metaentryentity";
    
    private static final String COMMIT_PANEL = "commitfilepanel";
    
    private static final String COMMIT_MESSAGE_PANEL = "commitmessagepanel";
    
    private static final String CHOOSE_FILE_PANEL = "choosepanel";
    
    private static final String LAST_STEP = "laststep";
    
    private static final String NEXT_STEP = "nextstop";
    
    private static final String BIZAPPID = "bizappid";
    
    private static final String SELECT = "select";
    
    private static final String NAME = "name";
    
    private static final String NUMBER = "number";
    
    private static final String MODIFY_DATE = "modifydate";
    
    private static final String ID = "id";
    
    private static final String UNIT_ID = "unitid";
    
    private static final String UNIT_NAME = "unitname";
    
    private static final String CHOOSE_FILE_STATUS = "choosefilestatus";
    
    private static final String FILE_NAME = "filename";
    
    private static final String TYPE = "type";
    
    private static final String PAGE = "page";
    
    /**
     * Type marker given to script rows; any other type value is treated as a form.
     */
    private static final String KS = "ks";
    
    private static final String LAST = "last";
    
    private static final String CURRENT = "current";
    
    private static final String CONTENT = "content";
    
    private static final String TXT_SCRIPTNUMBER = "txt_scriptnumber";
    
    private static final String KEY_NUMBER = "number";
    
    private static final String CLOUD = "cloud";
    
    private static final String APP = "app";
    
    /**
     * Row flag set when the row's content is already in the local repository, so commitChooseFile
     * does not write it again.
     */
    private static final String IS_SAVE = "issave";
    
    private static final String COMMIT_ID = "commitId";
    
    private static final String CURRENT_COMMIT_ID = "currentCommitId";
    
    private static final String ADDRESS = "address";
    
    private static final String BRANCH = "branch";
    
    private static final String TREEVIEWAP = "treeviewap";
    
    /**
     * Page cache keys holding JSON id lists of checked forms and scripts, so checks survive
     * switching between tree nodes.
     */
    private static final String SELECT_PAGE = "selectPage";
    
    private static final String SELECT_SCRIPT = "selectScript";
    
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    
	@Override
    public void initialize() {
		// Registered here so that each file row's hyperlink state can be set as the row data is
		// packaged for the client.
		EntryGrid entryGrid = getView().getControl(ENTRY_ENTITY);
		entryGrid.addPackageDataListener(this::packageData);
    }
	
	@Override
    public void registerListener(EventObject e){
      
    	// Commit and commit-push are reachable both as buttons here and as toolbar items, and both
    	// paths end in commit(key).
    	this.addClickListeners(new String[] { EXPAND, COMMIT, COMMIT_PUSH, NEXT_STEP, LAST_STEP, PULL });

        this.addItemClickListeners(TOOL_BARAP);
        
        EntryGrid entryGrid = getView().getControl(ENTRY_ENTITY);
		entryGrid.addHyperClickListener(this);
		
		TreeView treeView = getView().getControl(TREEVIEWAP);
		treeView.addTreeNodeClickListener(this);
    }
	
	@SuppressWarnings("unchecked")
	@Override
    public void afterCreateNewData(EventObject e) {
		// The image panel starts expanded, so the first expandAndCollapse call hides it.
		getPageCache().put(PICTURE_STATUS, PICTURE_EXPAND);
		
		// 隐藏排序和过滤图标
		hideSelectOrderAndFilter();
		
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    	  
		// Later steps parse this same parameter again through getGitContext and
		// getLastCommitFileContent rather than holding this object.
		String gitContext = (String) formShowParameter.getCustomParam("gitContext");
        GitContext context = SerializationUtils.fromJsonString(gitContext, GitContext.class);
        // 切换页面显隐
        switchViewVisible();
        String gitRepository = context.getPersonalGitRepository();
        GitUtil.getMetadataRootPath(context.getGitRootPath());
        String gitBranch = context.getGitBranch();
        Label addressLabel = getView().getControl(ADDRESS);
        Label branchLabel = getView().getControl(BRANCH);
        addressLabel.setText(gitRepository);
        branchLabel.setText(gitBranch);
        String type = context.getType();
        List<DeployFile> list;
        
        String id = context.getId();
        // The target type picks where deploy files come from; an unknown type adds no rows, so the
        // compare below has nothing to check.
        if (PAGE.equals(type)) {
        	list = MetadataDao.getFormDeployFile(id);
        	// 过滤忽略文件
            list = list.stream().filter(f -> !GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());
            addToEntryRow(list, 0);
        } else if ("script".equals(type)) {
        	// 脚本类型
        	List<DeployFile> deployFileList = MetadataDao.getScriptDeployFile(new String[] {id});
        	DeployFile df = deployFileList.get(0);
        	String fileName = df.getFileName();
        	getModel().batchCreateNewEntryRow(ENTRY_ENTITY, 1);
        	getModel().setValue(FILE_NAME, fileName, 0);
        	getModel().setValue("status", ResManager.loadKDString("待提交", "GITCommitPlugin_0", BOS_DEVPORTAL_PLUGIN), 0);
        	getModel().setValue(FILE_STATUS, ResManager.loadKDString("未合并", "GitCommitPlugin_10", BOS_DEVPORTAL_PLUGIN), 0);
        	getModel().setValue(OPERATE, ResManager.loadKDString("比较", "GitCommitPlugin_7", BOS_DEVPORTAL_PLUGIN), 0);
        	getModel().setValue(CONTENT, df.getFileContent(), 0);
        } else if (APP.equals(type)) {
        	// 应用的提交
        	renderMenuTree(context.getBizAppId());
        	fillEntryEntity(context.getBizAppId());
        	switchViewVisible(false);
        	return;
        } else if (CLOUD.equals(type)){
        	list = MetadataDao.getCloudDeployFile(id);
        	// 过滤忽略文件
        	list = list.stream().filter(f -> !GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());
        	addToEntryRow(list, 0);
        } else if ("botp_cr".equals(type) || "botp_wb".equals(type) || "botp_bur".equals(type)) {
            // 转换规则的提交
            JSONArray ruleIds = (JSONArray) JSONArray.parse(formShowParameter.getCustomParam("ruleIds").toString());
            List<DeployFile> convertRuleDeployFiles = GitOperationUtil.getBotpDeployFiles(type, ruleIds);
            //去掉排除文件
            convertRuleDeployFiles = convertRuleDeployFiles.stream().filter(f -> !GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());
            addToEntryRow(convertRuleDeployFiles, 0);
        }
        
        // 比较内容是否与上次提交一致
        compareContent();
    }
	
	/**
	 * 隐藏排序和过滤图标
	 */
	private void hideSelectOrderAndFilter() {
		// Only the filter option of the compare column is turned off; other columns keep theirs.
		EntryGrid grid = getView().getControl(ENTRY_ENTITY);
		grid.setColumnProperty(OPERATE, "filter", false);
	}
	
	private void packageData(PackageDataEvent event) {
        // 获取该行是否比较一致，如果一致则超链接禁用掉
        boolean isBase = (Boolean) event.getRowData().get("iscompare");
        if (isBase) {
            event.getNoLinkKey().add(OPERATE);
        }
    }
	
	/**
	 * Layout for a direct commit: the commit panels show, the step buttons are hidden, and the
	 * helper columns content, issave, iscompare and status stay hidden because they only carry
	 * state.
	 */
	private void switchViewVisible() {
		// 隐藏选择文件面板
    	this.getView().setVisible(false, new String[] { CHOOSE_FILE_PANEL, LAST_STEP, NEXT_STEP });
    	this.getView().setVisible(true, new String[] { COMMIT_PANEL, COMMIT_MESSAGE_PANEL });
    	this.getView().setVisible(false, new String[] { CONTENT, IS_SAVE ,"iscompare", "status"});
    }
	
	private void switchViewVisible(boolean isNext) {
		// True shows the commit step with its commit, push, back and pull controls; false goes
		// back to the choosing panel and the next-step button.
		if (isNext) {
			// 下一步
			getView().setVisible(false, new String[] { NEXT_STEP, CHOOSE_FILE_PANEL });
			getView().setVisible(true, new String[] { COMMIT_PANEL, COMMIT_MESSAGE_PANEL, COMMIT, COMMIT_PUSH, LAST_STEP, PULL });
		} else {
			// 上一步
			getView().setVisible(false, new String[] {  LAST_STEP ,COMMIT, COMMIT_PUSH,
	                COMMIT_PANEL, COMMIT_MESSAGE_PANEL, PULL });
	        getView().setVisible(true, new String[] { CHOOSE_FILE_PANEL, NEXT_STEP});
		}
	}
	
	/**
	 * Rebuilds the metadata grid for one tree node. Rows come from getMetaTypeCache, and the
	 * select box of each row is restored from the cached id lists: script rows are matched against
	 * SELECT_SCRIPT and all other rows against SELECT_PAGE. This keeps checks made on one node
	 * visible when the user returns to it.
	 */
	private void fillEntryEntity(String nodeId) {
		// 获取树种选中节点的元数据
		List<MetaType> metaTypes = getMetaTypeCache(nodeId);
		if (metaTypes.isEmpty()) {
			// A node with no forms or scripts still clears the grid, so rows from the previous
			// node do not linger.
			getModel().deleteEntryData(META_ENTRY_ENTITY);
			return;
		}
		// 选中的元数据缓存
		String selectPage = getPageCache().get(SELECT_PAGE);
        String selectScript = getPageCache().get(SELECT_SCRIPT);
        // 选中的元数据
        List<String> selectPageIds = new ArrayList<>(10);
        List<String> selectScriptIds = new ArrayList<>(10);
        if (selectPage != null) {
        	selectPageIds = SerializationUtils.fromJsonStringToList(selectPage, String.class);
        }
        if (selectScript != null) {
        	selectScriptIds = SerializationUtils.fromJsonStringToList(selectScript, String.class);
        }
		// Rows are cleared and then created in the same count as metaTypes, so row i always
		// matches metaTypes.get(i).
		getModel().deleteEntryData(META_ENTRY_ENTITY);
		getModel().batchCreateNewEntryRow(META_ENTRY_ENTITY, metaTypes.size());
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(META_ENTRY_ENTITY);
		for (int i = 0; i < metaTypes.size(); i++) {
			MetaType metaType = metaTypes.get(i);
			DynamicObject row = entryEntity.get(i);
			if (!KS.equals(metaType.getType()) && selectPageIds.contains(metaType.getId())) {
				row.set(SELECT, true);
			}
			if (KS.equals(metaType.getType()) && selectScriptIds.contains(metaType.getId())) {
				row.set(SELECT, true);
			}
			row.set(NAME, metaType.getName());
			row.set(NUMBER, metaType.getNumber());
			row.set(MODIFY_DATE, metaType.getModifyDate());
			row.set(TYPE, metaType.getType());
			row.set(ID, metaType.getId());
			row.set(UNIT_ID, metaType.getUnitId());
		}
		// The rows are changed through the data entities directly, so the view must be refreshed
		// to show them.
		getView().updateView(META_ENTRY_ENTITY);
	}
	
	 /**
     * 渲染应用菜单树
     */
    private void renderMenuTree(String bizAppId) {
    	// 将应用id缓存
    	getPageCache().put("bizAppId", bizAppId);
    	// The tree root takes bizAppId as its id, and getMetaTypeCache relies on this to tell a
    	// root click from a group click.
    	AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        Map<String, TreeNode> nodeList = getTreeNode(bizAppId, appMetadata);
        
        TreeNode root = renderRoot(bizAppId, appMetadata);
        buildNode(root, nodeList);
        TreeView tree = getView().getControl(TREEVIEWAP);
        tree.addNode(root);
        // The whole subtree is attached to the root before it is added, so a single addNode call
        // sends the full tree.
        tree.focusNode(root);
    }
    
    /**
     * 构建根节点
     *
     * @param bizAppId
     * @param appMetadata
     */
    private TreeNode renderRoot(String bizAppId, AppMetadata appMetadata) {
        // The root shows the app's localized name, starts opened, and has an empty parent id.
        String name = appMetadata.getName().getLocaleValue();
        TreeNode root = new TreeNode();
        root.setText(name);
        root.setId(bizAppId);
        root.setIsOpened(true);
        root.setParentid("");
        return root;
    }
    
    /**
     * 构建功能分组节点
     *
     */
    private Map<String, TreeNode> getTreeNode(String bizAppId, AppMetadata appMeta) {
        // LinkedHashMap keeps function groups in declaration order, and that order becomes the
        // order of the children.
        List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();
        Map<String, TreeNode> funcNode = new LinkedHashMap<>(functionElements.size());
        for (AppFunctionPacketElement function : functionElements) {
            String nodeId = function.getId();
            String text = (String) function.getName().getDefaultItem();
            String number = function.getNumber();
            // Top-level groups have no parent id and are given bizAppId, which buildNode then
            // hangs under the root.
            String parentId = function.getParentId() == null ? bizAppId : function.getParentId();
            TreeNode func = new TreeNode();
            func.setText(text);
            func.setId(nodeId);
            func.setParentid(parentId);
            func.setData(number);
            funcNode.put(nodeId, func);
        }
        return funcNode;
    }

    /**
     * 将节点挂到父节点下，找不到父节点则挂到根节点
     *
     * @param root
     * @param childNode
     */
    private void buildNode(TreeNode root, Map<String, TreeNode> childNode) {
        // Links each group under its parent found in the same map, otherwise under the root. For
        // example, group B with parent A goes under A, while A, whose parent is bizAppId and so
        // not a key in the map, goes under the root. Because children are added to shared node
        // objects, declaration order does not affect the links.
        for (TreeNode node : childNode.values()) {
            TreeNode parentNode = childNode.get(node.getParentid());
            if (parentNode != null) {
                parentNode.addChild(node);
            } else {
                root.addChild(node);
            }
        }
    }
    
    @Override
    public void treeNodeClick(TreeNodeEvent evt){
        // A click without a node id is ignored; otherwise the metadata grid is refilled for that
        // node.
        String nodeId = (String) evt.getNodeId();
        if(nodeId == null)
            return;
        fillEntryEntity(nodeId);
    }
    
    /**
     * Returns the forms and scripts for a tree node, cached in the page cache as JSON under the
     * node id itself so repeat clicks skip the queries. The root node lists the whole app without
     * a unit filter, and any other node is used as the business unit filter. Both lists are joined
     * and sorted by newest modify date first.
     */
    private List<MetaType> getMetaTypeCache(String nodeId) {
    	String bizAppId = getPageCache().get("bizAppId");
    	String metaCache = getPageCache().get(nodeId);    	
    	if (metaCache != null) {
    		return SerializationUtils.fromJsonStringToList(metaCache, MetaType.class);
    	}
    	// 查询元数据
    	if (nodeId.equals(bizAppId)) {
    		// 表单
    		List<MetaType> pageInfo = getPageInfo(bizAppId);
        	// 脚本
        	List<MetaType> scriptInfo = getScriptInfo(bizAppId);
        	pageInfo.addAll(scriptInfo);
        	//根据修改时间排序
        	pageInfo.sort((o1, o2) -> {
        		Date d1 = o1.getModifyDate();
        		Date d2 = o2.getModifyDate();
        		if (d1 != null && d2 != null) {
        			return d2.compareTo(d1);
        		}
        		return 0;
        	});
        	getPageCache().put(nodeId, SerializationUtils.toJsonString(pageInfo));
        	return pageInfo;
    	}
    	// 表单
    	List<MetaType> pageInfo = getPageInfo(bizAppId, nodeId);
    	// 脚本
    	List<MetaType> scriptInfo = getScriptInfo(bizAppId, nodeId);
    	pageInfo.addAll(scriptInfo);
    	//根据修改时间排序
    	pageInfo.sort((o1, o2) -> {
    		Date d1 = o1.getModifyDate();
    		Date d2 = o2.getModifyDate();
    		if (d1 != null && d2 != null) {
    			return d2.compareTo(d1);
    		}
    		return 0;
    	});
    	getPageCache().put(nodeId, SerializationUtils.toJsonString(pageInfo));
    	return pageInfo;
    }
    
    private List<MetaType> getPageInfo(String bizAppId) {
    	// A null unit id fails the isNotBlank check below, so every form of the app is returned.
    	return getPageInfo(bizAppId, null);
    }
    
    /**
     * 获取应用下所有表单信息
     * @param bizAppId
     * @return
     */
    private List<MetaType> getPageInfo(String bizAppId, String bizUnitId) {
    	// 查询表单信息
        QFilter qFilter = new QFilter("bizapp", "=", bizAppId);
        if (StringUtils.isNotBlank(bizUnitId)) {
        	// 业务单元id不为空，则加上业务单元id过滤
        	QFilter unitFilter = new QFilter("bizunit", "=", bizUnitId);
        	qFilter.and(unitFilter);
        }
        QFilter[] filters = new QFilter[] {qFilter};
        String unitFormFields = "bizapp,bizunit,form";
        String formFields = "id,number,name,type,parentid,modifydate,modeltype";
        List<MetaType> metaTypes = new ArrayList<>(10);
        // The two source data sets are closed by try-with-resources, and the joined result is
        // closed in the finally block below.
        try(DataSet unitFormDataSet = QueryServiceHelper.queryDataSet("bos_devportal_unitrelform", "bos_devportal_unitrelform",
                unitFormFields, filters, "form asc");) {
            try(DataSet formDataSet = QueryServiceHelper.queryDataSet("bos_formmeta", "bos_formmeta", formFields,
                    null, "modifydate desc");) {
                // 联合查询
                DataSet result = unitFormDataSet.join(formDataSet, JoinType.INNER).on("form", ID)
                        .select(new String[] { "bizunit", "form" }, new String[] { "id", "number", "name", "type",
                                "parentid", "modifydate", "modeltype" })
                        .finish().orderBy(new String[] {MODIFY_DATE + " desc"});
                try {
                    Iterator<Row> iter = result.iterator();
                    while (iter.hasNext()) {
                        Row row = iter.next();
                        MetaType metaType = new MetaType();
                        metaType.setId(row.getString(ID));
                        metaType.setName(row.getString("name"));
                        metaType.setNumber(row.getString(NUMBER));
                        metaType.setType(row.getString("modeltype"));
                        String unitId = row.getString("bizunit");
                        metaType.setUnitId(unitId);
                        metaType.setModifyDate(row.getDate(MODIFY_DATE));
                        metaTypes.add(metaType);
                    }
                } finally {
                    // The joined set is closed even when row mapping fails partway.
                    result.close();
                }
            }
        }
        
        return metaTypes;
    }
    
    private List<MetaType> getScriptInfo(String bizAppId) {
    	return getScriptInfo(bizAppId, null);
    }
    
    /**
     * 获取脚本元数据
     * @param bizAppId
     * @param bizUnitId
     * @return
     */
    private List<MetaType> getScriptInfo(String bizAppId, String bizUnitId) {
    	String scriptFields = "id, txt_scriptnumber, txt_scriptname, bizunitid,modifydate";
        QFilter scriptFilter_1 = new QFilter("bizappid", "=", bizAppId);
        if (StringUtils.isNotBlank(bizUnitId)) {
        	QFilter unitFilter = new QFilter("bizunitid", "=", bizUnitId);
        	scriptFilter_1.and(unitFilter);
        }
        QFilter[] scriptFilters = { scriptFilter_1 };
        String scriptOrderBy = "modifydate desc";
        List<MetaType> metaTypes = new ArrayList<>(10);
        DynamicObjectCollection scriptInfo = QueryServiceHelper.query("ide_pluginscript", scriptFields, scriptFilters,
                scriptOrderBy);
        for (DynamicObject obj : scriptInfo) {
        	MetaType metaType = new MetaType();
        	metaType.setId(obj.getString(ID));
        	metaType.setName(obj.getString("txt_scriptname"));
        	metaType.setNumber(obj.getString(TXT_SCRIPTNUMBER));
        	String unitId = obj.getString("bizunitid");
        	metaType.setUnitId(unitId);
        	metaType.setModifyDate(obj.getDate(MODIFY_DATE));
        	metaType.setType(KS);
        	metaTypes.add(metaType);
        }
        return metaTypes;
    }
	
	/**
	 * Builds the file grid from what nextStep cached: script files first, then the files of each
	 * chosen form, then the app's own deploy files if the app checkbox was on. startIndex tracks
	 * the next free row because addToEntryRow appends rows but writes values at explicit indexes.
	 * Example: two script files take rows 0 and 1, a form with three files takes rows 2 to 4, and
	 * app files start at row 5.
	 */
	@SuppressWarnings({ "unchecked" })
	private void fillEntryEntity() {
		String bizAppId = getPageCache().get("bizAppId");
		String ids = getPageCache().get("scriptids");
		// 选中的脚本集合
		List<String> scriptIds = null;
		if (StringUtils.isNotBlank(ids)) {
			scriptIds = (List<String>)SerializationUtils.fromJsonString(ids, List.class);
		}
		String formIds = getPageCache().get(KEY_PAGEIDS);
		// 选中的表单集合
		List<String> pageIds = null;
		if (StringUtils.isNotBlank(formIds)) {
			pageIds = (List<String>)SerializationUtils.fromJsonString(formIds, List.class);
		}
		// 是否勾选应用菜单
		String containAppMenu = getPageCache().get("checkinappflag");
		// Clearing first means going back and forward again rebuilds the grid instead of adding
		// rows twice.
		getModel().deleteEntryData(ENTRY_ENTITY);

		int startIndex = 0;
		// 获取脚本插件脚本内容
		if (scriptIds != null && !scriptIds.isEmpty()) {
			List<DeployFile> scriptDeployFile = MetadataDao.getScriptDeployFile(scriptIds.toArray(new String[] {}));
			addToEntryRow(scriptDeployFile, startIndex);
			startIndex += scriptDeployFile.size();
		}

		// 获取表单内容
		if (pageIds != null && !pageIds.isEmpty()) {
			for (String pageId : pageIds) {
				List<DeployFile> formDeployFile = MetadataDao.getFormDeployFile(pageId);
				// 过滤忽略文件
				formDeployFile = formDeployFile.stream().filter(f -> !GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());
				addToEntryRow(formDeployFile, startIndex);
				startIndex += formDeployFile.size();
			}
		}
		
		// 判断是否勾选应用菜单
		if (StringUtils.equals("true", containAppMenu)) {
			// 应用
			List<DeployFile> appMenus = AppMetaServiceHelper.getAppDeployFile(bizAppId);
			appMenus = appMenus.stream().filter(f -> !GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());
			// App files come last, so startIndex does not need to move on.
			addToEntryRow(appMenus, startIndex);
		}
		
		// 比较内容是否一致
		compareContent();
		// The refresh comes after compareContent so the iscompare flags are part of the data the
		// client renders.
		getView().updateView(ENTRY_ENTITY);
	}
	
	/**
	 * Appends fileList.size() rows and fills them from startIndex, so the caller must pass the
	 * current row count or earlier rows get overwritten. Each row starts as pending commit and not
	 * merged, with the compare link text and the deploy content. An empty list adds nothing.
	 */
	private void addToEntryRow(List<DeployFile> fileList, int startIndex) {
		getModel().batchCreateNewEntryRow(ENTRY_ENTITY, fileList.size());
		for (int i = 0; i < fileList.size(); i++) {
			getModel().setValue(FILE_NAME, fileList.get(i).getFileName(), startIndex + i);
			getModel().setValue("status", ResManager.loadKDString("待提交", "GITCommitPlugin_0", BOS_DEVPORTAL_PLUGIN), startIndex + i);
			getModel().setValue(FILE_STATUS, ResManager.loadKDString("未合并", "GitCommitPlugin_10", BOS_DEVPORTAL_PLUGIN), startIndex + i);
			getModel().setValue(OPERATE, ResManager.loadKDString("比较", "GitCommitPlugin_7", BOS_DEVPORTAL_PLUGIN), startIndex + i);
			getModel().setValue(CONTENT, fileList.get(i).getFileContent(), startIndex + i);
		}
	}
	
	/**
	 * 比较表单内容是否与上次提交内容一致，一致则禁用超链接
	 */
	private void compareContent() {
		// Marks each row whose trimmed current content equals the trimmed last committed content
		// as "iscompare", which packageData uses to drop the compare link. Rows with blank current
		// content are skipped. A file missing from the repository gives null, which never equals
		// non-blank content. Flags are only ever set here, never cleared.
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject object = entryEntity.get(i);
			// 获取当前文件内容
			String currentContent = object.getString(CONTENT);
			// 获取上次提交文件内容
			String lastContent = getLastCommitFileContent(i);
			if(StringUtils.isNotBlank(currentContent)){
				lastContent = lastContent == null ? null: lastContent.trim();
				if (currentContent.trim().equals(lastContent)) {
		    		getModel().setValue("iscompare", true, i);
				}
			}
			
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt){
		// Toolbar items other than commit and commit-push are ignored here.
		String key = evt.getItemKey();
		if (COMMIT.equals(key) || COMMIT_PUSH.equals(key)) {
			commit(key);
		}
	}
	
	@Override
    public void click(EventObject e) {
        // The control key picks the action; unknown keys fall through to default and do nothing.
        Control control = (Control) e.getSource();
        String key = control.getKey();
		switch (key) {
        case EXPAND:
        	//展开、收起
        	expandAndCollapse();
			break;
        case COMMIT:
        case COMMIT_PUSH:
        	// 提交
        	commit(key);
        	break;
		case NEXT_STEP:
			nextStep();
			break;
		case LAST_STEP:
			lastStep();
			break;
		case PULL:
			pull();
			break;
		default:
			break;
		}
	}
	
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
    	// Handles only the select column of the metadata grid. After each change all rows are
    	// scanned: one unchecked row clears the header check, and if none is unchecked the header
    	// is checked. The changed row then updates the cached id lists. Only the first change set
    	// entry is read.
    	String name = e.getProperty().getName();
    	if (SELECT.equals(name)) {
    		boolean isSelect = (boolean) e.getChangeSet()[0].getNewValue();
    		DynamicObject dataEntity = e.getChangeSet()[0].getDataEntity();
    		DynamicObjectCollection entryEntity = getModel().getEntryEntity(META_ENTRY_ENTITY);
    		boolean isAllSelect = true;
    		for (DynamicObject object : entryEntity) {
				boolean select = object.getBoolean(SELECT);
				if (!select) {
					setGridColAllValue(name, false);
					isAllSelect = false;
					break;
				}
			}
    		if (isAllSelect) {
    			setGridColAllValue(name, true);
    		}
    		handleSelectMetaInfo(isSelect, dataEntity);
    		return;
    	}
    }
	
	private void handleSelectMetaInfo(boolean isSelect, DynamicObject dataEntity) {
		// Script rows go to the script id list and all other rows to the form id list.
		String type = dataEntity.getString(TYPE);
		String id = dataEntity.getString(ID);
		if (!KS.equals(type)) {
			handleSelectMetaInfo(SELECT_PAGE, id, isSelect);
		} else {
			handleSelectMetaInfo(SELECT_SCRIPT, id, isSelect);
		}
	}
	
	/**
	 * Keeps the cached id list in step with a check box. Checking adds the id only if absent, so
	 * there are no duplicates, and unchecking removes it. For example, ["a"] becomes ["a","b"]
	 * when b is checked, then ["b"] when a is unchecked. Unchecking with no cached list stores
	 * nothing.
	 */
	private void handleSelectMetaInfo(String type, String id, boolean isSelect) {
		String selectIds = getPageCache().get(type);
		if(selectIds != null) {
			List<String> pageIds = SerializationUtils.fromJsonStringToList(selectIds, String.class);
			if (isSelect && !pageIds.contains(id)) {
				pageIds.add(id);
			}
			if (!isSelect) {
				pageIds.remove(id);
			}
			getPageCache().put(type, SerializationUtils.toJsonString(pageIds));
		} else if (isSelect) {
			List<String> pageIds = new ArrayList<>(1);
			pageIds.add(id);
			getPageCache().put(type, SerializationUtils.toJsonString(pageIds));
		}
	}

	    /**
     * 设置元数据分录列的全选状态
     *
     * @param colKey 列标识
     */
    private void setGridColAllValue(String colKey,boolean checked) {
        // Sets the header check box of a metadata grid column on the client side; the row values
        // in the model are not touched.
        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        Map<String, Object> ret = new HashMap<>(2);
        ret.put("c",colKey);
        ret.put("v",checked);
        clientViewProxy.invokeControlMethod(META_ENTRY_ENTITY, "setGridColAllValue",
                new Object[] { ret });
    }
	
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// Handles the compare link. The row index is cached as "index" for the close callbacks. If
		// the last committed content equals the current content exactly, untrimmed unlike
		// compareContent, a tip is shown and nothing opens. Form and app metadata files whose last
		// content is present and has no "PrintMetadata" open the merge form; every other case
		// opens the text diff.
		String fieldName = evt.getFieldName();
		if ("operate".equals(fieldName)) {
			int rowIndex = evt.getRowIndex();
			getPageCache().put("index", String.valueOf(rowIndex));
			// 比较文件修改
			String fileName = (String) getModel().getValue(FILE_NAME, rowIndex);
			String content = getLastCommitFileContent(rowIndex);
			String currentContent = (String)getModel().getValue(CONTENT, rowIndex);
			if (StringUtils.equals(content, currentContent)) {
				getView().showTipNotification(ResManager.loadKDString("当前元数据没有差异，无需比较。", "GitCommitPlugin_5", BOS_DEVPORTAL_PLUGIN));
				return;
			}
			FormShowParameter parameter = new FormShowParameter();
			if (fileName.endsWith(".dym") || fileName.endsWith(".dymx") || fileName.endsWith(".app") || fileName.endsWith(".appx")) {
                if (StringUtils.isNotBlank(content) && !content.contains("PrintMetadata")) {
                    // 多语言文件需传入语言标识
                    if (fileName.endsWith(".dymx") || fileName.endsWith(".appx")) {
                        // A multi-language file name carries its locale in the second dot segment;
                        // for example "form.en_US.dymx" gives "en_US".
                        String[] split = fileName.trim().split("\\.");
                        parameter.setCustomParam("localeId", split[1]);
                        parameter.setCustomParam("multiLang", "true");
                    }
                    if (fileName.endsWith(".dym") || fileName.endsWith(".dymx")) {
                        parameter.setCustomParam("metaType", PAGE);
                    } else {
                        parameter.setCustomParam("metaType", APP);
                    }
                    parameter.setCustomParam("number", fileName);
                    showMerge(rowIndex, content, parameter);
                } else {
                    showDiff(rowIndex, content, parameter);
                    // A blank last version for a non-script file means nothing was committed
                    // before, so the tip explains why the diff shows no changes.
                    if (StringUtils.isBlank(content) && !fileName.endsWith(".ks")) {
                        getView().showTipNotification(
                                ResManager.loadKDString("当前元数据可能处于新增状态，无差异项。", "GitCommitPlugin_16", BOS_DEVPORTAL_PLUGIN));
                    }
                }
            } else {
                showDiff(rowIndex, content, parameter);
                if (StringUtils.isBlank(content) && !fileName.endsWith(".ks")) {
                    getView().showTipNotification(ResManager.loadKDString("当前元数据可能处于新增状态，无差异项。", "GitCommitPlugin_16", BOS_DEVPORTAL_PLUGIN));
                    
                }
            }
		}
	}
	
	/**
	 * Moves from choosing to committing. If no form, no script is checked and the app box is off,
	 * a tip is shown and the step stays put. Otherwise the choices are cached under the keys
	 * fillEntryEntity() reads, the layout switches, and the file grid is rebuilt and compared.
	 */
	private void nextStep() {
		// 查询已经选择的元数据
		String selectPage = getPageCache().get(SELECT_PAGE);
        String selectScript = getPageCache().get(SELECT_SCRIPT);
        List<String> pages = new ArrayList<>(10);
        List<String> scripts = new ArrayList<>(10);
        if (selectPage != null) {
        	pages = SerializationUtils.fromJsonStringToList(selectPage, String.class);
        }
        if (selectScript != null) {
        	scripts = SerializationUtils.fromJsonStringToList(selectScript, String.class);
        }
        // 是否勾选应用菜单
        boolean isContainApp = (boolean) getModel().getValue("checkinapp");
        if (pages.isEmpty() && scripts.isEmpty() && !isContainApp) {
        	getView().showTipNotification(ResManager.loadKDString("请先选择要提交的文件。", "GitChooseFilePlugin_0", BOS_DEVPORTAL_PLUGIN));
			return;
        }
        
        // 将已选中的元数据缓存起来
        getPageCache().put("checkinappflag", String.valueOf(isContainApp));
        getPageCache().put(KEY_PAGEIDS, SerializationUtils.toJsonString(pages));
        getPageCache().put("scriptids", SerializationUtils.toJsonString(scripts));
        // 切换页面显隐
        switchViewVisible(true);
        // 下一步点击查询已经选择元数据的内容、并与本次比较
        fillEntryEntity();
        hideSelectOrderAndFilter();
	}
	
	/**
	 * Only the layout changes; the file grid and cached choices stay until the next nextStep
	 * rebuilds them.
	 */
	private void lastStep() {
		// 切换回选择文件页面
        switchViewVisible(false);
	}
	
	private void pull() {
		// The loading mask is hidden again once handler.pull returns.
		getView().showLoading(new LocaleString("正在拉取..."));
        GitContext context = getGitContext();
        GitOperateHandler handler = new GitOperateHandler();
        handler.pull(context, this, false);
        getView().hideLoading();
	}
	
	/**
	 * Opens a text diff of a row. The old side is the last committed content at the personal
	 * repository's current commit id, and the new side is the row content labeled "YourVersion".
	 * GitUtil.showDiff fills the show parameter before the form opens, and closing it triggers
	 * diffCloseCallBack.
	 */
	private void showDiff(int row, String lastContent, FormShowParameter parameter) {
		// 比较文件修改
        GitDiffContext diffContext = new GitDiffContext();
        GitContext context = getGitContext();
        diffContext.setGitRootPath(context.getGitRootPath());
        diffContext.setPersonalGitRepository(context.getPersonalGitRepository());
        String fileName = (String) getModel().getValue(FILE_NAME, row);
        diffContext.setFileName(fileName);
        diffContext.setFilePath(fileName);
        String personalRepository = context.getPersonalGitRepository();
        String oldCommitId = GitOperationUtils.getCommitId(personalRepository);
        String newCommitId = "YourVersion";
        // 获取新文件
        String newContent = (String)getModel().getValue(CONTENT, row);
        diffContext.setOldCommit(oldCommitId);
        diffContext.setNewCommit(newCommitId);
        diffContext.setNewContent(newContent);
        diffContext.setOldContent(lastContent);
        parameter.setCloseCallBack(new CloseCallBack(this, "diffCloseCallBack"));	
        GitUtil.showDiff(diffContext, parameter);
        getView().showForm(parameter);
	}
	
	private void showMerge(int row, String content, FormShowParameter parameter) {
		// The merge form opens modal with the last committed version as "lastDym" and the current
		// content as "baseDym"; on close it returns the merged text through gitMergeCallBack.
		parameter.setFormId("bos_devp_metamerge_new");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("lastDym", content);
		// 设置当前文件内容作为比较左值
		String currentContent = (String)getModel().getValue(CONTENT, row);
		parameter.setCustomParam("baseDym", currentContent);
		// 设置回调
		parameter.setCloseCallBack(new CloseCallBack(this, "gitMergeCallBack"));
		getView().showForm(parameter);
	}
	
	/**
	 * 获取上次提交的文件内容
	 * @return
	 */
	private String getLastCommitFileContent(int row) {
		// Builds the path from the personal repository, the normalized metadata root and the row's
		// file name, then reads that file's last committed content. The Git context is parsed
		// again on every call.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String gitContext = (String) formShowParameter.getCustomParam("gitContext");
        GitContext context = SerializationUtils.fromJsonString(gitContext, GitContext.class);
        
		String name = (String) getModel().getValue(FILE_NAME, row);
		// 获取元数据路径
		String rootPath = context.getGitRootPath();
		String metadataRootPath = getMetadataRootPath(rootPath);
		// 获取本地仓库路径
		String personalRepository = context.getPersonalGitRepository();
		return GitOperationUtils.getLastCommitFile(personalRepository, metadataRootPath, name);
	}
	
	/**
	 * 处理拉取后更新元数据回调
	 * @param e
	 */
	private void handleGitPullUpdateMetaCallBack(ClosedCallBackEvent e) {
		// Return data is a serialized GitContext. Updating metadata runs before exporting files,
		// and both run when both flags are set.
		String gitContext = (String)e.getReturnData();
		GitContext context = SerializationUtils.fromJsonString(gitContext, GitContext.class);
		// 是否需要更新元数据
		if(context.getPullUpdate()) {
			GitOperationUtils.updateMetadata(context, this);
		}
		// 是否需要导出文件到本地
		if(context.isExportToLocal()) {
			GitSaveFileHandler saveFileHandler = new GitSaveFileHandler();
			saveFileHandler.handler(context, this);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Every branch requires return data, so a dialog closed without returning anything changes
		// no row. The row index comes from the "index" cache key set in hyperLinkClick.
		if (e.getReturnData() != null && "diffCloseCallBack".equals(e.getActionId())) {
			// 获得当前这一行的内容
			boolean isSave = Boolean.parseBoolean(e.getReturnData().toString());
			String index = getPageCache().get("index");
			if (isSave) {
				getModel().setValue(IS_SAVE, Boolean.TRUE, Integer.parseInt(index));
				String fileName = (String) getModel().getValue(FILE_NAME, Integer.parseInt(index));
				// getLocalContent returns null when the read fails, and that null then becomes the
				// row content.
				String localContent = getLocalContent(fileName);
				getModel().setValue(CONTENT, localContent, Integer.parseInt(index));
				getModel().setValue(FILE_STATUS, ResManager.loadKDString("已合并", "GitCommitPlugin_11", BOS_DEVPORTAL_PLUGIN));
			}
		} else if (e.getReturnData() != null && "gitMergeCallBack".equals(e.getActionId())) {
			String content = (String) e.getReturnData();
			// 获取git地址保存内容到本地
			GitContext context = getGitContext();
			String index = getPageCache().get("index");
			String fileName = (String) getModel().getValue(FILE_NAME, Integer.parseInt(index));
			String personalGitRepository = context.getPersonalGitRepository();
			String gitRootPath = context.getGitRootPath();
			String metadataRootPath = getMetadataRootPath(gitRootPath);
			// Plain concatenation works because getMetadataRootPath adds a leading separator; for
			// example "/data/repo" and "meta" give "/data/repo/meta" on a system that uses "/".
			String metaDataGitRepository = personalGitRepository + metadataRootPath;
			// 保存到本地
			GitOperationUtil.saveFile(fileName, content, metaDataGitRepository);
			// 保存merge后的内容
			getModel().setValue(CONTENT, content, Integer.parseInt(index));
			getModel().setValue(IS_SAVE, Boolean.TRUE, Integer.parseInt(index));
			getModel().setValue(FILE_STATUS, ResManager.loadKDString("已合并", "GitCommitPlugin_11", BOS_DEVPORTAL_PLUGIN));
		} else if (e.getReturnData() != null && "gitPullConflictCallBack".equals(e.getActionId())) { 
            // Conflict handling after a pull is delegated to the proxy by method name.
            GitAppPluginProxy.getProxy(this).invoke("gitPullConflictCallBack", e);
        } else if (e.getReturnData() != null && "gitPullUpdateMetaCallBack".equals(e.getActionId())) {
        	handleGitPullUpdateMetaCallBack(e);
        }
	}
	
	/**
	 * 展开收起
	 */
	private void expandAndCollapse() {
		String status = getPageCache().get(PICTURE_STATUS) ;
		// A missing cache value is treated as collapsed, so the panel is shown and the state set
		// to expanded.
		if (PICTURE_EXPAND.equals(status)) {
        	// 当前为展开状态，点击后收起
        	this.getView().setVisible(false, new String[]{IMAGEAP});
            getPageCache().put(PICTURE_STATUS, PICTURE_COLLAPSE);
        } else {
        	this.getView().setVisible(true, new String[]{IMAGEAP});
            getPageCache().put(PICTURE_STATUS, PICTURE_EXPAND);
        }
	}
	
	/**
	 * 提交
	 * @param type
	 */
	private void commit(String type) {
		// Needs a non-blank commit message; without one a tip is shown and nothing is saved or
		// committed.
		String annotation = (String) this.getModel().getValue(KEY_ANNOTATION);
        if (StringUtils.isBlank(annotation)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写提交说明。", "GitCommitPlugin_9", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        
        String result = commitChooseFile(annotation);
        Map<String, String> res = new HashMap<>();
        res.put("result", result);
        res.put("type", "commit");
        // Commit-push changes the result type and adds the raw gitContext string to the map
        // returned to the parent.
        if (COMMIT_PUSH.equals(type)) {
        	String gitContext = (String)this.getView().getFormShowParameter().getCustomParam("gitContext");
        	res.put("gitContext", gitContext);
        	res.put("type", "commitAndPush");
        }
        // The data is returned to the parent before the dialog closes.
        addOperateLog(res.get("type"));
        this.getView().returnDataToParent(res);
        this.getView().close();
	}
	
	/**
	 * Any type other than "commit" is logged as commit-and-push.
	 */
	private void addOperateLog(String type) {
		String operate = null;
		String description = null;
		if (StringUtils.equals("commit", type)) {
			operate = ResManager.loadKDString("提交", "GitCommitPlugin_12", "bos-devportal-plugin");
			description = ResManager.loadKDString("Git提交元数据", "GitCommitPlugin_14", "bos-devportal-plugin");
		} else {
			operate = ResManager.loadKDString("提交并推送", "GitCommitPlugin_13", "bos-devportal-plugin");
			description = ResManager.loadKDString("Git提交并推送元数据", "GitCommitPlugin_15", "bos-devportal-plugin");
		}
		AppUtils.addLog("bos_devp_gitcommit_new", operate, description);
	}
	
	/**
     * 选中文件提交到本地仓库
     *
     * @param annotation 提交说明
     * @return 提交结果
     */
    private String commitChooseFile(String annotation) {
        // Writes every row not yet marked saved into the metadata folder of the personal
        // repository, then commits the names of all rows, saved or not, with the trimmed message
        // and the context's user name. The string result is passed up unchanged.
        annotation = annotation.trim();
        GitContext context = getGitContext();
        String userName = context.getUserName();
        String personalGitRepository = context.getPersonalGitRepository();
        context.getId();
        // 获取元数据路径
        String gitRootPath = context.getGitRootPath();
        String metadataRootPath = getMetadataRootPath(gitRootPath);
        String metadataPath = personalGitRepository + metadataRootPath;
        List<String> fileNames = new ArrayList<>();
        
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
        for(DynamicObject object: entryEntity) {
        	boolean isSave = object.getBoolean(IS_SAVE);
        	String fileName = object.getString(FILE_NAME);
        	String content = object.getString(CONTENT);
        	if (!isSave) {
        		// 保存文件到本地
        		saveFileToLocal(fileName, content, metadataPath);
        	}
        	// Saved rows still count, so merged files are part of the commit even though they are
        	// not written here.
        	fileNames.add(fileName);
        }
        
        return GITCodeHostingServiceImpl.commit(personalGitRepository, annotation, fileNames, userName);
    }
	
	/**
	 * Reads a file from the metadata folder of the personal repository; any exception is logged
	 * and null is returned.
	 */
	private String getLocalContent(String fileName) {
		try {
			GitContext context = getGitContext();
			String personalGitRepository = context.getPersonalGitRepository();
			String gitRootPath = context.getGitRootPath();
			String metadataRootPath = getMetadataRootPath(gitRootPath);
			String metadataPath = personalGitRepository + metadataRootPath;
			return GITCodeHostingServiceImpl.readFromRepository(metadataPath, fileName);
		} catch (Exception e) {
			log.error("get local content error " + e);
		}
		return null;
	}
	
	private void saveFileToLocal(String fileName, String content, String metaDataGitRepository) {
		GitOperationUtil.saveFile(fileName, content, metaDataGitRepository);
	}
	
	/**
     * 从表单参数中获取GitContext
     *
     * @return GitContext
     */
    private GitContext getGitContext() {
        // Parses the form parameter on each call, so changes made to a returned context are not
        // kept between calls.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String gitContext = (String) formShowParameter.getCustomParam("gitContext");
        return SerializationUtils.fromJsonString(gitContext, GitContext.class);
    }
	
	/**
     * 规范化元数据根路径：统一为系统分隔符，并确保以分隔符开头
     *
     * @param gitRootpath
     * @return 元数据根路径，为空时返回空串
     */
    private String getMetadataRootPath(String gitRootpath) {
        // Returns "" for a blank root; otherwise turns both slash kinds into the system separator
        // and adds one in front if missing. For example, "meta/data" becomes "\meta\data" on
        // Windows and "/meta/data" elsewhere.
        String result = "";
        // quoteReplacement is needed because a backslash separator would otherwise be read as an
        // escape in the replaceAll replacement text.
        String separator = Matcher.quoteReplacement(File.separator);
        if (!StringUtils.isBlank(gitRootpath)) {
            // The regex "\\\\" matches a single backslash.
            gitRootpath = gitRootpath.replaceAll("\\\\", separator).replaceAll("/", separator);
            if (!gitRootpath.startsWith(File.separator)) {
                result = File.separator + gitRootpath;
            } else {
                result = gitRootpath;
            }
        }
        return result;
    }
    
    /**
     * Row model for the metadata grid, stored in the page cache as JSON by getMetaTypeCache and
     * read back from it.
     */
    static class MetaType implements Serializable{
		private static final long serialVersionUID = -4899288175276899799L;
		
		// 元数据id
		private String id;
		
		// 元数据名称
		private String name;
		
		// 元数据编号
		private String number;
		
		// 元数据类型，表单或脚本
		private String type;
		
		// 业务单元id
		private String unitId;
		
		// 业务单元名称
		private String unitName;
		
		// 元数据状态
		private String status;
		
		/**
		 * Sets the newest-first order in getMetaTypeCache and fills the modify date column; it can
		 * be null.
		 */
		private Date modifyDate;
		
		public Date getModifyDate() {
			return modifyDate;
		}

		public void setModifyDate(Date modifyDate) {
			this.modifyDate = modifyDate;
		}

		public MetaType() {
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getNumber() {
			return number;
		}

		public void setNumber(String number) {
			this.number = number;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getUnitId() {
			return unitId;
		}

		public void setUnitId(String unitId) {
			this.unitId = unitId;
		}

		public String getUnitName() {
			return unitName;
		}

		public void setUnitName(String unitName) {
			this.unitName = unitName;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		/**
		 * Leaves modifyDate and status unset; the rows built by the queries use the no-argument
		 * constructor and setters instead.
		 */
		public MetaType(String id, String name, String number, String type, String unitId,
				String unitName) {
			super();
			this.id = id;
			this.name = name;
			this.number = number;
			this.type = type;
			this.unitId = unitId;
			this.unitName = unitName;
		}
	}
}
