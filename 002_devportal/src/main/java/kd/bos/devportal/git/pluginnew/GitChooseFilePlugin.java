/*
 * Lists the pages, scripts and application file of one application that differ from a local Git
 * repository, so the user can pick which of them to commit. On creation it loads those items from
 * metadata and writes their deploy files into the repository. It then diffs the working tree under
 * the Git root path, marks each item Added, Modified or Missing, drops the unchanged ones and
 * fills the grid. Checked page and script ids are kept as JSON lists in the page cache, updated by
 * row checks and by select-all. The commit button reads those lists back and returns them to the
 * parent form as one JSON message.
 */
package kd.bos.devportal.git.pluginnew;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridColAllCheckedEvent;
import kd.bos.form.control.events.EntryGridColAllCheckedListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.treewalk.filter.PathFilter;

/**
 * Form plugin behind the file-choice dialog. All state between events lives in the page cache: the
 * current app id, the image panel state, the serialized item list under the app id, and the
 * selected page and script ids.
 */
public class GitChooseFilePlugin extends AbstractFormPlugin implements TreeNodeClickListener,
    RowClickEventListener, EntryGridColAllCheckedListener {
  /**
   * Export and diff failures are only logged here, so the dialog still opens with whatever rows
   * could be built.
   */
  private final Log log = LogFactory.getLog(GitChooseFilePlugin.class);

  /** 分录标识 */
  private static final String ENTRY_ENTITY = "entryentity";
  /** 提交并推送按钮 */
  private static final String COMMIT_PUSH = "commitandpush";
  /** 提交按钮 */
  private static final String COMMIT = "btnok";
  /** 本地仓库地址字段名称 */
  private static final String ADDRESS = "address";
  /** 分支名称字段 */
  private static final String BRANCH = "branch";
  /** git根路径字段 */
  private static final String ROOT_PATH = "gitRootPath";
  /** 分录上类型字段 */
  private static final String TYPE = "type";
  /** 分录上名称字段 */
  private static final String NAME = "name";
  /** 分录上number字段 */
  private static final String NUMBER = "number";
  /** 文件比较操作 */
  private static final String COMPARE = "compare";
  /** 页面标识 */
  private static final String PAGE = "page";
  /** 页面脚本标识 */
  private static final String KS = "ks";
  /** 应用ID */
  private static final String BIZAPPID = "bizappid";
  /** 分录行ID字段 */
  private static final String ID = "id";
  /** 业务单元ID */
  private static final String UNIT_ID = "unitid";
  /** 业务单元名称 */
  private static final String UNIT_NAME = "unitname";
  /** 分录上文件状态字段 */
  private static final String STATUS = "status";
  /**
   * Page cache keys for the JSON lists of checked page ids and script ids; commit reads both to
   * build its message.
   */
  private static final String SELECT_PAGE = "selectPage";
  private static final String SELECT_KS = "selectKs";
  /** 当前节点ID */
  private static final String CURRENT_ID = "currentId";
  /**
   * Key of the grid's check column; propertyChanged and entryGridColAllChecked react only to this
   * key.
   */
  private static final String SELECT = "select";
  private static final String EXPAND = "expand";
  /** 图片展开状态 */
  private static final String PICTURE_STATUS = "pictureStatus";
  /**
   * The values stored under PICTURE_STATUS: "0" means the image panel is shown and "1" means it is
   * hidden.
   */
  private static final String PICTURE_EXPAND = "0";
  private static final String PICTURE_COLLAPSE = "1";
  private static final String IMAGEAP = "imagepanel";
  /** 应用资源复选框 */
  private static final String CHECK_APP = "checkinapp";
  /**
   * Custom parameter that carries the branch name shown in the branch label.
   */
  private static final String GIT_GITBRANCH = "gitbranch";

  /**
   * Resource project name passed to ResManager.loadKDString for every localized message here.
   */
  private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";


  /** 给界面上的控件注册事件监听 */
  @Override
  public void registerListener(EventObject e) {
    // 给提交按钮注册事件
    this.addClickListeners(COMMIT, COMMIT_PUSH, EXPAND);
    // Row clicks on the entry grid come back to this plugin as the RowClickEventListener.
    EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
    entryGrid.addRowClickListener(this);
  }

  /** 创建新界面 */
  @Override
  public void afterCreateNewData(EventObject e) {
    // The calling form must pass bizappid, address, gitRootPath and gitbranch as custom
    // parameters; the address and root path are needed to find the repository.
    FormShowParameter parameter = this.getView().getFormShowParameter();
    // 应用ID
    String bizAppId = (String) parameter.getCustomParam(BIZAPPID);
    // 存储当前选中树节点
    this.getPageCache().put(CURRENT_ID, bizAppId);
    // The image panel starts out shown, so the first EXPAND click hides it.
    this.getPageCache().put(PICTURE_STATUS, PICTURE_EXPAND);
    // 根据应用获取页面和脚本节点
    List<MetaType> metaTypes = this.getNodeList(bizAppId);
    // 获取提交文件树节点并删除没有修改的记录
    this.removeNoChangeFile(metaTypes);
    // Cache the node list again without the unchanged entries, so "select all" covers only the
    // grid's rows.
    this.getPageCache().put(bizAppId, SerializationUtils.toJsonString(metaTypes));
    // 初始化分录节点
    this.initEntryEntity(metaTypes);
    // 客户端传过来的数据
    String address = (String) parameter.getCustomParam(ADDRESS);
    // The branch is read from the gitbranch parameter, while the label it fills is keyed by
    // BRANCH.
    String branch = (String) parameter.getCustomParam(GIT_GITBRANCH);
    Label addressLabel = this.getView().getControl(ADDRESS);
    Label branchLabel = this.getView().getControl(BRANCH);
    addressLabel.setText(address);
    branchLabel.setText(branch);
  }

  /** 获取节点数据 */
  private List<MetaType> getNodeList(String bizAppID) {
    // Loads the app metadata from cache; its function packets supply the unit names shown on page
    // and script rows.
    AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppID, false);
    // 得到应用下所有功能包
    List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();

    // Maps function packet id to its default-language name, so rows can show a unit name for the
    // bizunit id stored on each page or script.
    Map<String, String> bizUnit = new HashMap<>(functionElements.size());
    for (AppFunctionPacketElement functionElement : functionElements) {
      bizUnit.put(functionElement.getId(), functionElement.getName().getDefaultItem());
    }
    // Builds the list in a fixed order: the single app entry first, then pages, then scripts.
    // getApp returns an empty list if the app row is missing.
    List<MetaType> app = getApp(bizAppID);
    // 根据应用得到页面管理中所有页面
    List<MetaType> pages = getPage(bizAppID, bizUnit);
    // 根据应用得到页面管理中所有脚本
    List<MetaType> ks = getKs(bizAppID, bizUnit);
    app.addAll(pages);
    app.addAll(ks);
    // 将应用、页面和脚本导出到本地
    exportAppFile(bizAppID, pages, ks);
    // The full list is serialized under the app id key before unchanged entries are removed;
    // afterCreateNewData caches it again once they are removed. handleColAllChecked reads it back
    // through CURRENT_ID, so "select all" covers only the ids shown in the grid.
    getPageCache().put(bizAppID, SerializationUtils.toJsonString(app));
    // Returns the same list instance that the caller then filters in place through
    // removeNoChangeFile.
    return app;
  }

  /** 初始化分录节点 */
  private void initEntryEntity(List<MetaType> metaTypes) {
    // With no items at all the grid is left as it was rather than cleared.
    if (metaTypes.isEmpty()) {
      return;
    }
    // Rebuilds the check state from the cached id lists, so an id selected earlier stays checked
    // after the grid is refilled.
    List<String> pages = null;
    List<String> ks = null;
    List<String> selectPageAndKs = new ArrayList<>(10);

    String selectPage = this.getPageCache().get(SELECT_PAGE);
    String selectKs = this.getPageCache().get(SELECT_KS);

    if (selectPage != null) {
      pages = SerializationUtils.fromJsonStringToList(selectPage, String.class);
      selectPageAndKs.addAll(pages);
    }
    if (selectKs != null) {
      ks = SerializationUtils.fromJsonStringToList(selectKs, String.class);
      selectPageAndKs.addAll(ks);
    }

    EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
    // Clears existing rows before creating exactly one new row per item, so row i of the entry
    // collection matches metaTypes.get(i).
    this.getModel().deleteEntryData(ENTRY_ENTITY);
    // 创建新行
    this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, metaTypes.size());
    // 获取分录实体节点
    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
    // One CellStyle per row colours the status cell: green for Added, orange for Modified, red for
    // Missing. A row with no status gets a style with no colour set.
    List<CellStyle> cellStyles = new ArrayList<>(metaTypes.size());
    for (int i = 0; i < metaTypes.size(); i++) {
      MetaType metaType = metaTypes.get(i);
      DynamicObject row = entryEntity.get(i);
      row.set(NAME, metaType.getName());
      row.set(NUMBER, metaType.getNumber());
      row.set(TYPE, metaType.getType());
      row.set(ID, metaType.getId());
      // Ids come from different tables for pages and scripts, so one combined list is enough for
      // this membership test.
      if (selectPageAndKs.contains(metaType.getId())){
        row.set(SELECT ,true);
      }
      row.set(UNIT_ID, metaType.getUnitId());
      row.set(UNIT_NAME, metaType.getUnitName());
      CellStyle cellStyle = new CellStyle();
      String status = metaType.getStatus();
      if (StringUtils.equals("Added", status)) {
        cellStyle.setForeColor("#40bd6e");
      } else if (StringUtils.equals("Modified", status)) {
        cellStyle.setForeColor("#ff991c");
      } else if (StringUtils.equals("Missing", status)) {
        cellStyle.setForeColor("#fb2323");
      }
      cellStyle.setFieldKey(STATUS);
      cellStyle.setRow(i);
      cellStyles.add(cellStyle);
      row.set(STATUS, metaType.getStatus());
    }
    entryGrid.setCellStyle(cellStyles);
    this.getView().updateView(ENTRY_ENTITY);
  }

  /** 移除没有修改的文件记录，并标注新增、修改和丢失的文件 */
  private void removeNoChangeFile(List<MetaType> metaTypes) {
    // The repository address and root path come from the form parameters, not from the model.
    FormShowParameter parameter = this.getView().getFormShowParameter();
    // 获取本地git仓库
    String repository =  (String) parameter.getCustomParam(ADDRESS);
    // git仓库根路径
    String gitRootPath = (String) parameter.getCustomParam(ROOT_PATH);
    // quoteReplacement escapes the separator, so a backslash on Windows is matched literally when
    // used as the regex. For example, a root path of \app\x becomes /app/x and then app/x once the
    // leading slash is removed, which is the form PathFilter expects.
    String separator = Matcher.quoteReplacement(File.separator);
    // 将系统路径分隔符统一替换成/
    String path = gitRootPath.replaceAll(separator, "/");
    // 处理git根路径
    if (path.startsWith("/") || path.startsWith("\\")) {
      path = path.substring(1);
    }
    // If the .git folder is missing, the method returns without filtering, so every item stays in
    // the list with no status.
    String repositoryPath = repository + File.separator + ".git";
    File file = new File(repositoryPath);
    if (!file.exists()) {
      this.getView()
          .showTipNotification(
              ResManager.loadKDString("本地仓库不存在", "GitChooseFilePlugin_1", BOS_DEVPORTAL_PLUGIN));
      this.log.info("本地仓库不存在");
      return;
    }
    // The diff compares the working tree with the index, limited to the normalized root path. It
    // picks up the files written by exportAppFile, which is why the export runs first in
    // getNodeList.
    try (Git git = Git.open(file)) {
      // 根据git根路径获取指定目录下是否有文件修改过，获取diff列表
      List<DiffEntry> diffEntries =
          git.diff().setPathFilter(PathFilter.create(path)).call();
      // Paths are sorted by change type: DELETE uses the old path, ADD uses the new path, and
      // every other type (modify, rename, copy) counts as modified under its new path.
      Set<String> added = new HashSet<>();
      Set<String> modified = new HashSet<>();
      Set<String> missing = new HashSet<>();
      for (DiffEntry diffEntry : diffEntries) {
        if (DiffEntry.ChangeType.DELETE.equals(diffEntry.getChangeType())) {
          String oldPath = diffEntry.getOldPath();
          missing.add(oldPath);
        } else if (DiffEntry.ChangeType.ADD.equals(diffEntry.getChangeType())) {
          String newPath = diffEntry.getNewPath();
          added.add(newPath);
        } else {
          String newPath = diffEntry.getNewPath();
          modified.add(newPath);
        }
      }
      // The sets are reduced to bare file names because items are matched by number plus
      // extension, not by full path.
      Set<String> afterAdd = new HashSet<>(added.size());
      Set<String> afterModified = new HashSet<>(added.size());
      Set<String> afterMissing = new HashSet<>(added.size());
      handleFileName(added, afterAdd);
      handleFileName(modified, afterModified);
      handleFileName(missing, afterMissing);
      handleMetaType(metaTypes, afterAdd, afterModified, afterMissing);
    } catch (Exception e) {
      this.log.error(e);
    }
  }

  /** 从文件路径中取出文件名，放入afterSet集合 */
  private void handleFileName(Set<String> beforeSet, Set<String> afterSet) {
    // Keeps only the text after the last slash. For example, app/x/form1.dym yields form1.dym, so
    // files with the same name in different folders collapse into one entry.
    for (String s : beforeSet) {
      String[] split = s.split("/");
      String name = split[split.length - 1];
      afterSet.add(name);
    }
  }

  /** 移除没有修改的记录以及标注丢失文件 */
  private void handleMetaType(List<MetaType> metaTypes, Set<String> added, Set<String> modified,
      Set<String> removed) {

    // Precedence is Added, then Modified, then Missing. An item whose name is in none of the sets,
    // or whose type has no extension so getName gives null, is removed through the iterator while
    // the loop runs.
    Iterator<MetaType> iterator = metaTypes.iterator();
    while (iterator.hasNext()) {
      MetaType metaType = iterator.next();
      String name = this.getName(metaType);
      if (added.contains(name)) {
        metaType.setStatus("Added");
      } else if (modified.contains(name)) {
        metaType.setStatus("Modified");
      } else if (removed.contains(name)) {
        metaType.setStatus("Missing");
      } else {
        iterator.remove();
      }
    }
  }

  /** 组合文件名称 */
  private String getName(MetaType metaType) {
    // Builds the file name the export writes for each item: number plus .dym for a page, .ks for a
    // script and .app for the app. Any other type yields null.
    String type = metaType.getType();
    String name = null;
    if (PAGE.equals(type)) {
      name = metaType.getNumber() + ".dym";
    } else if (KS.equals(type)) {
      name = metaType.getNumber() + ".ks";
    } else if ("app".equals(type)) {
      name = metaType.getNumber() + ".app";
    }
    return name;
  }

  /** 根据应用ID获取相应的页面的ID及number */
  private List<MetaType> getPage(String bizAppId, Map<String, String> unit) {
    // Reads the unit-to-form relations of this app and inner-joins them with all form metadata on
    // form = id. A relation whose form has no metadata row therefore produces no page.
    QFilter qFilter = new QFilter("bizapp", "=", bizAppId);
    QFilter[] filters = {qFilter};
    String unitFormFields = "bizapp,bizunit,form";
    String formFields = "id,number,name,type,parentid";
    List<MetaType> metaTypes = new ArrayList<>(10);

    try (DataSet unitFormDataSet = QueryServiceHelper.queryDataSet("bos_devportal_unitrelform",
        "bos_devportal_unitrelform", unitFormFields, filters, "form asc");
        DataSet formDataSet = QueryServiceHelper.queryDataSet("bos_formmeta", "bos_formmeta",
            formFields, null, "number asc");
        DataSet result = unitFormDataSet.join(formDataSet, JoinType.INNER).on("form", "id")
            .select(
                new String[] {"bizunit", "form"}, new String[] {"id", "number", "name", "type",
                    "parentid"})
            .finish();) {
      // Each joined row becomes a page item. unitName is null when the bizunit is not one of the
      // app's function packets.
      Iterator<Row> iter = result.iterator();
      while (iter.hasNext()) {
        Row row = iter.next();
        MetaType metaType = new MetaType();
        metaType.setId(row.getString("id"));
        metaType.setName(row.getString("name"));
        metaType.setNumber(row.getString("number"));
        metaType.setType(PAGE);
        String unitId = row.getString("bizunit");
        String unitName = unit.get(unitId);
        metaType.setUnitId(unitId);
        metaType.setUnitName(unitName);
        metaTypes.add(metaType);
      }
    }
    return metaTypes;
  }

  /**
   * Loads the app's plugin scripts ordered by script number; the unit name is resolved through the
   * same packet map as for pages.
   */
  private List<MetaType> getKs(String bizAppId, Map<String, String> unit) {
    String scriptFields = "id, txt_scriptnumber, txt_scriptname, bizunitid";
    QFilter scriptFilter_1 = new QFilter(BIZAPPID, "=", bizAppId);
    QFilter[] scriptFilters = {scriptFilter_1};
    String scriptOrderBy = "txt_scriptnumber";
    List<MetaType> metaTypes = new ArrayList<>(10);
    DynamicObjectCollection scriptInfo =
        QueryServiceHelper.query("ide_pluginscript", scriptFields, scriptFilters, scriptOrderBy);
    for (DynamicObject obj : scriptInfo) {
      MetaType metaType = new MetaType();
      metaType.setId(obj.getString("id"));
      metaType.setName(obj.getString("txt_scriptname"));
      metaType.setNumber(obj.getString("txt_scriptnumber"));
      String unitId = obj.getString("bizunitid");
      String unitName = unit.get(unitId);
      metaType.setUnitId(unitId);
      metaType.setUnitName(unitName);
      metaType.setType(KS);
      metaTypes.add(metaType);
    }
    return metaTypes;
  }

  /**
   * Reads the app number and its zh_CN name. Only the first row is used, so the result holds zero
   * or one entry, and the app id itself serves as the item id.
   */
  private List<MetaType> getApp(String bizAppId) {
    // 应用资源只有一个
    String sql = "select a.fnumber, b.fname from t_meta_bizapp a join t_meta_bizapp_l b on a.fid = b.fid "
                 + "and a.fid = ? and b.flocaleid = 'zh_CN'";
    SqlParameter[] params = new SqlParameter[1];
    params[0] = new SqlParameter(":fid", java.sql.Types.VARCHAR, bizAppId);
    // Unit id and name are set to empty strings, because the app entry belongs to no function
    // packet.
    ResultSetHandler<List<MetaType>> action = rs -> {
      List<MetaType> metaTypes = new ArrayList<>(1);
      if (rs.next()) {
        MetaType metaType = new MetaType();
        metaType.setId(bizAppId);
        metaType.setName(rs.getString("fname"));
        metaType.setNumber(rs.getString("fnumber"));
        metaType.setType("app");
        metaType.setUnitId("");
        metaType.setUnitName("");
        metaTypes.add(metaType);
        return metaTypes;
      }
      return metaTypes;
    };
    // Runs the query on the metadata database route with the app id bound as the single parameter.
    return DB.query(DBRoute.meta, sql, params, action);
  }

  /** 导出应用、页面和脚本到本地仓库中 */
  private void exportAppFile(String bizAppId, List<MetaType> formMeta, List<MetaType> scriptMeta) {
    // Writes the app deploy files, then the pages, then the scripts into the repository. Each step
    // catches its own errors, but a failure in the app step skips the two after it.
    try {
      // 导出应用文件
      List<DeployFile> deployFile = MetadataDao.getAppDeployFile(bizAppId);
      saveFileToLocalRepository(deployFile);
      // 导出页面
      this.exportPageFile(formMeta, bizAppId);
      // 导出脚本
      this.exportScriptFile(scriptMeta);
    } catch (Exception e) {
      this.log.error(e);
    }
  }

  /**
   * A page whose deploy file cannot be built is logged under its id and skipped; the rest are
   * still saved together at the end.
   */
  private void exportPageFile(List<MetaType> metaTypes, String bizAppId) {
    List<DeployFile> fileList = new ArrayList<>(metaTypes.size());
    for (MetaType metaType : metaTypes) {
      List<DeployFile> file = null;
      try {
        file = MetadataDao.getFormDeployFile(metaType.getId(), bizAppId, metaType.getUnitId());
      } catch (Exception e) {
        this.log.error(metaType.getId(), e);
      }
      if (file != null) {
        fileList.addAll(file);
      }
    }
    this.saveFileToLocalRepository(fileList);
  }

  /**
   * Fetches all script deploy files in one call by id array; a failure logs and saves none of
   * them.
   */
  private void exportScriptFile(List<MetaType> metaTypes) {
    try {
      List<String> scriptIds = new ArrayList<>(metaTypes.size());
      metaTypes.forEach(metaType -> scriptIds.add(metaType.getId()));
      List<DeployFile> scriptDeployFile =
          MetadataDao.getScriptDeployFile(scriptIds.toArray(new String[0]));
      this.saveFileToLocalRepository(scriptDeployFile);
    } catch (Exception e) {
      this.log.error(e);
    }
  }

  /**
   * Each file is saved by its own file name under the repository path, so a name that repeats
   * overwrites the earlier file.
   */
  private void saveFileToLocalRepository(List<DeployFile> deployFileList) {
    String repositoryPath = this.getRepositoryPath();
    for (DeployFile file : deployFileList) {
      GitOperationUtil.saveFile(file.getFileName(), file.getFileContent(), repositoryPath);
    }
  }

  /**
   * The address and root path are joined with no separator added between them.
   */
  private String getRepositoryPath() {
    FormShowParameter parameter = this.getView().getFormShowParameter();
    String address = (String) parameter.getCustomParam(ADDRESS);
    String rootPath = (String) parameter.getCustomParam(ROOT_PATH);
    return address + rootPath;
  }

  /** 值修改事件，监听分录的选中 */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    // Only changes to the check column are handled, and only the first entry of the change set is
    // read.
    String name = e.getProperty().getName();
    if (SELECT.equals(name)) {
      ChangeData changeData = e.getChangeSet()[0];
      boolean isSelect = (boolean) changeData.getNewValue();
      String type = changeData.getDataEntity().getString(TYPE);
      String id = changeData.getDataEntity().getString(ID);
      // Rows of type app are not tracked here; the app resource is chosen through the separate
      // CHECK_APP checkbox read by commit.
      if (PAGE.equals(type)) {
        this.handleSelectPage(isSelect, id);
      } else if (KS.equals(type)) {
        this.handleSelectKs(isSelect, id);
      }
    }
  }

  /**
   * Checking adds the id once, creating the list if none is cached yet. Unchecking removes it and
   * writes the list back only if one was cached; with no cache, nothing is written.
   */
  private void handleSelectPage(boolean isSelect, String id) {
    String pageCache = this.getPageCache().get(SELECT_PAGE);
    List<String> pages = null;
    if (isSelect) {
      if (pageCache != null) {
        pages = SerializationUtils.fromJsonStringToList(pageCache, String.class);
        if (!pages.contains(id)) {
          pages.add(id);
        }
      } else {
        pages = new ArrayList<>(1);
        pages.add(id);
      }
      this.getPageCache().put(SELECT_PAGE, SerializationUtils.toJsonString(pages));
    } else {
      if (pageCache != null) {
        pages = SerializationUtils.fromJsonStringToList(pageCache, String.class);
        pages.remove(id);
      }
      if (pages != null){
        this.getPageCache().put(SELECT_PAGE, SerializationUtils.toJsonString(pages));
      }
    }
  }

  /**
   * Same bookkeeping as handleSelectPage, but for script ids under SELECT_KS.
   */
  private void handleSelectKs(boolean isSelect, String id) {
    String ksCache = this.getPageCache().get(SELECT_KS);
    List<String> ks = null;
    if (isSelect) {
      if (ksCache != null) {
        ks = SerializationUtils.fromJsonStringToList(ksCache, String.class);
        if (!ks.contains(id)) {
          ks.add(id);
        }
      } else {
        ks = new ArrayList<>(1);
        ks.add(id);
      }
      this.getPageCache().put(SELECT_KS, SerializationUtils.toJsonString(ks));
    } else {
      if (ksCache != null) {
        ks = SerializationUtils.fromJsonStringToList(ksCache, String.class);
        ks.remove(id);
      }
      if (ks != null){
        this.getPageCache().put(SELECT_KS, SerializationUtils.toJsonString(ks));
      }
    }
  }

  /** 根据类型全选或取消全选 */
  @Override
  public void entryGridColAllChecked(EntryGridColAllCheckedEvent e) {
    // Only the check column's header box triggers select-all or clear-all.
    String colKey = e.getColKey();
    if (SELECT.equals(colKey)) {
      boolean checked = e.isChecked();
      this.handleColAllChecked(checked);
    }
  }

  /**
   * The item list is found through CURRENT_ID, which holds the app id that the list is cached
   * under. If nothing is cached, the event does nothing.
   */
  private void handleColAllChecked(boolean isChecked) {
    String nodeId = this.getPageCache().get(CURRENT_ID);
    String pageAndKs = this.getPageCache().get(nodeId);
    if (pageAndKs == null) {
      return;
    }
    // Splits the cached items into page ids and script ids; app entries are left out.
    List<MetaType> metaTypes = SerializationUtils.fromJsonStringToList(pageAndKs, MetaType.class);
    List<String> page = new ArrayList<>(10);
    List<String> ks = new ArrayList<>(10);
    for (MetaType metaType : metaTypes) {
      if (PAGE.equals(metaType.getType())) {
        page.add(metaType.getId());
      } else if (KS.equals(metaType.getType())) {
        ks.add(metaType.getId());
      }
    }
    String pageCache = this.getPageCache().get(SELECT_PAGE);
    String ksCache = this.getPageCache().get(SELECT_KS);
    List<String> selectPage = null;
    List<String> selectKs = null;
    if (pageCache != null) {
      selectPage = SerializationUtils.fromJsonStringToList(pageCache, String.class);
    }
    if (ksCache != null) {
      selectKs = SerializationUtils.fromJsonStringToList(ksCache, String.class);
    }
    // 全选操作
    if (isChecked) {
      if (selectPage != null) {
        selectPage.addAll(page);
        List<String> collect = selectPage.stream().distinct().collect(Collectors.toList());
        this.getPageCache().put(SELECT_PAGE, SerializationUtils.toJsonString(collect));
      } else {
        if (!page.isEmpty()) {
          this.getPageCache().put(SELECT_PAGE, SerializationUtils.toJsonString(page));
        }
      }
      if (selectKs != null) {
        selectKs.addAll(ks);
        List<String> collect = selectKs.stream().distinct().collect(Collectors.toList());
        this.getPageCache().put(SELECT_KS, SerializationUtils.toJsonString(collect));
      } else {
        if (!ks.isEmpty()) {
          this.getPageCache().put(SELECT_KS, SerializationUtils.toJsonString(ks));
        }
      }
    } else {
      // 取消全选
      if (selectPage != null) {
        // Clear-all removes every id in the cached list from the selection. Ids in the selection
        // that are not in that list stay selected.
        selectPage.removeAll(page);
        this.getPageCache().put(SELECT_PAGE, SerializationUtils.toJsonString(selectPage));
      }
      if (selectKs != null){
        selectKs.removeAll(ks);
        this.getPageCache().put(SELECT_KS, SerializationUtils.toJsonString(selectKs));
      }
    }
  }

  /** 比较按钮事件 */
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    // Only the compare operation from a Donothing source is handled; all other operations pass
    // through unchanged.
    if (args.getSource() instanceof Donothing) {
      Donothing operate = (Donothing) args.getSource();
      String operateKey = operate.getOperateKey();
      if (COMPARE.equals(operateKey)) {
        // Uses the grid's current row. For a page or script, the first deploy file built from its
        // id supplies the current content.
        int index = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        String type = (String) this.getModel().getValue(TYPE, index);
        String fileName = null;
        String content = null;
        if (PAGE.equals(type)) {
          fileName = this.getModel().getValue(NUMBER, index) + ".dym";
          content = MetadataDao.getFormDeployFile((String) this.getModel().getValue(ID, index))
              .get(0).getFileContent();
        } else if (KS.equals(type)) {
          fileName = this.getModel().getValue(NUMBER, index) + ".ks";
          content = MetadataDao
              .getScriptDeployFile(new String[] {(String) this.getModel().getValue(ID, index)})
              .get(0).getFileContent();
        }
        // The repository used for comparing comes from the gitrepository parameter, not from the
        // address parameter used for exporting.
        String repositoryPath =
            (String) this.getView().getFormShowParameter().getCustomParam("gitrepository");

        String baseFileContent = null;
        FormShowParameter parameter = new FormShowParameter();
        if (PAGE.equals(type) && baseFileContent != null) {
          parameter.setFormId("bos_devp_metamerge_new");
          parameter.getOpenStyle().setShowType(ShowType.Modal);
          parameter.setCustomParam("lastDym", baseFileContent);
          parameter.setCustomParam("baseDym", content);
        } else {
          // Opens the Git diff form as a modal with a fresh page id. It receives the repository,
          // its .git project URL, the file name and the type ("page" or "scrpt") so it can locate
          // the file.
          parameter.setFormId("bos_devp_gitdiff");
          parameter.setPageId(UUID.randomUUID().toString());
          FormShowParameter formShowParameter = this.getView().getFormShowParameter();
          String projectUrl = formShowParameter.getCustomParam("gitrepository") + ".git";
          parameter.setCustomParam("projecturl", projectUrl);
          parameter.setCustomParam("gitrepository",
              formShowParameter.getCustomParam("gitrepository"));
          parameter.setCustomParam("personalgitrepository",
              formShowParameter.getCustomParam("gitrepository"));
          String metaType = PAGE.equals(type) ? "page": "scrpt";
          parameter.setCustomParam("filepath", fileName);
          parameter.setCustomParam(TYPE,metaType);
          // The caption reuses a resource key that belongs to another plugin, under the same
          // project.
          parameter.setCaption(ResManager.loadKDString("文件比较", "GITPushPlugin_7", BOS_DEVPORTAL_PLUGIN));
          OpenStyle style = new OpenStyle();
          StyleCss cssStyle = new StyleCss();
          cssStyle.setHeight("760");
          cssStyle.setWidth("1200");
          style.setInlineStyleCss(cssStyle);
          style.setShowType(ShowType.Modal);
          parameter.setOpenStyle(style);
        }

        this.getView().showForm(parameter);
      }
    }
  }

  @Override
  public void click(EventObject e) {
    // Only the commit and expand buttons lead to an action; any other registered key falls to the
    // empty default.
    String key = ((Control) e.getSource()).getKey();
    switch (key) {
      case COMMIT:
        this.commit();
        break;
      case EXPAND:
        this.expandAndCollapse();
        break;
      default:
    }
  }

  /**
   * Toggles the image panel and records the new state, so the next click does the opposite.
   */
  private void expandAndCollapse() {
    String status = this.getPageCache().get(PICTURE_STATUS);
    if (PICTURE_EXPAND.equals(status)) {
      this.getView().setVisible(false, IMAGEAP);
      this.getPageCache().put(PICTURE_STATUS, PICTURE_COLLAPSE);
    } else {
      this.getView().setVisible(true, IMAGEAP);
      this.getPageCache().put(PICTURE_STATUS, PICTURE_EXPAND);
    }
  }

  /**
   * Returns the selection to the parent as a JSON string and closes the dialog. At least one page,
   * one script or the app checkbox must be chosen, otherwise a tip is shown and the dialog stays
   * open.
   */
  private void commit() {
    String pageCache = this.getPageCache().get(SELECT_PAGE);
    boolean containAppResource = (boolean) this.getModel().getValue(CHECK_APP);
    // Missing cache entries count as empty lists, so commit works even when nothing was ever
    // checked.
    List<String> pages = new ArrayList<>(1);
    if (pageCache != null) {
      pages = SerializationUtils.fromJsonStringToList(pageCache, String.class);
    }
    String ksCache = this.getPageCache().get(SELECT_KS);
    List<String> ks = new ArrayList<>(1);
    if (ksCache != null) {
      ks = SerializationUtils.fromJsonStringToList(ksCache, String.class);
    }
    if (pages.isEmpty() && ks.isEmpty() && !containAppResource) {
      this.getView().showTipNotification(
          ResManager.loadKDString("请先选择要提交的文件。", "GitChooseFilePlugin_0", BOS_DEVPORTAL_PLUGIN));
      return;
    }
    FormShowParameter parameter = this.getView().getFormShowParameter();
    String bizAppId = (String) parameter.getCustomParam(BIZAPPID);
    JSONObject msg = new JSONObject();
    msg.put("gitoperatekey", "commit");
    msg.put("bizappid", bizAppId);
    msg.put("type", "app");
    // The id lists are embedded as JSON strings inside the message rather than as JSON arrays.
    msg.put("pageids", SerializationUtils.toJsonString(pages));
    msg.put("scriptids", SerializationUtils.toJsonString(ks));
    msg.put("checkinappflag", containAppResource);
    msg.put("gitmsg", parameter.getCustomParam("gitmsg"));
    this.getView().returnDataToParent(msg.toJSONString());
    this.getView().close();
  }

  /**
   * One row of the chooser: a page, a script or the app. It is serialized to JSON in the page
   * cache and read back by handleColAllChecked. status stays null until handleMetaType sets Added,
   * Modified or Missing.
   */
  static class MetaType implements Serializable {

    private static final long serialVersionUID = -4899288175276899799L;
    private String id;
    private String name;
    private String number;
    private String type;
    private String unitId;
    private String unitName;
    private String status;

    public MetaType() {
      super();
    }

    public String getId() {
      return this.id;
    }

    public void setId(String id) {
      this.id = id;
    }

    public String getName() {
      return this.name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getNumber() {
      return this.number;
    }

    public void setNumber(String number) {
      this.number = number;
    }

    public String getType() {
      return this.type;
    }

    public void setType(String type) {
      this.type = type;
    }

    public String getUnitId() {
      return this.unitId;
    }

    public void setUnitId(String unitId) {
      this.unitId = unitId;
    }

    public String getUnitName() {
      return this.unitName;
    }

    public void setUnitName(String unitName) {
      this.unitName = unitName;
    }

    public String getStatus() {
      return this.status;
    }

    public void setStatus(String status) {
      this.status = status;
    }

    /**
     * Sets every field except status, which only handleMetaType assigns.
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
