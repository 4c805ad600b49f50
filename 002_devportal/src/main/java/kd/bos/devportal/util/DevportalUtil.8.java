package kd.bos.devportal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;

public class DevportalUtil {

	public final static Log logger = LogFactory.getLog(DevportalUtil.class);

	/**
	 * 构造sql查询
	 * 
	 * @param bizAppId
	 *            应用ID
	 * @param bizUnitId
	 *            单元ID
	 * @param deviceType
	 *            界面类型
	 * @param bizPageModelType
	 *            界面模型
	 * @param sortBizPageGroupType
	 *            排序方式
	 * @param unitRelFormDataSet
	 *            业务单元与表单关系表
	 * @param appIds
	 *            应用id集合
	 */
	public static JSONArray pageListSQLCondition(String bizAppId, String bizUnitId, String deviceType, String bizPageModelType,
			String sortBizPageGroupType, DataSet unitRelFormDataSet, JSONArray appIds) {
		// Stays null when bizPageModelType is blank, and the form query then runs with no filters
		// at all, not even the app or device filters.
		QFilter[] formMetaFilters = null;
		AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		List<AppFunctionPacketElement> appFunctionPacketList = appMetadata.getAppFunctionPackets();
		JSONArray jsonArray = new JSONArray();
		if (appFunctionPacketList != null && appFunctionPacketList.size() > 0) {
			// Only the first function packet's type is used, and it is applied as unitType to
			// every returned page.
			AppFunctionPacketElement unitObject = appFunctionPacketList.get(0);
			String unitType = unitObject.getType();
			// 界面类型查询器，如"web"或"phone"
			QFilter deviceMobFilter = null;
			// 界面模型查询器，如"Parameter"或"AllFormModel"
			QFilter pageModelFilter = null;
			QFilter pageModelFilter1 = null;
			QFilter pageModelFilter2 = null;
			QFilter pageModelFilter3 = null;
			QFilter pageModelFilter4 = null;
			QFilter pageModelFilter5 = null;
			QFilter appRelFormFilter = null;
			// 是否是电脑布局模型
			boolean pclayout = false;
			if ("web".equals(deviceType)) {
				deviceMobFilter = new QFilter("modeltype", "not like", "Mob%");
			} else if ("phone".equals(deviceType)) {
				deviceMobFilter = new QFilter("modeltype", "like", "Mob%");
			}
			appRelFormFilter = new QFilter("bizappid", "in", appIds);
			if (StringUtils.isNotBlank(bizPageModelType)) {
				if (bizPageModelType.startsWith("Parameter")) {
					pageModelFilter = new QFilter("modeltype", "like", "Parameter%");
					formMetaFilters = new QFilter[] {deviceMobFilter, pageModelFilter, appRelFormFilter};
				} else if ("AllFormModel".equals(bizPageModelType)) {
					formMetaFilters = new QFilter[] {deviceMobFilter, appRelFormFilter};
				} else if ("OthersModel".equals(bizPageModelType)) {
					pageModelFilter = new QFilter("modeltype", "=", "WidgetFormModel");
					pageModelFilter1 = new QFilter("modeltype", "=", "UserGuideFormModel");
					pageModelFilter2 = new QFilter("modeltype", "=", "MobUserGuideFormModel");
					pageModelFilter3 = new QFilter("modeltype", "=", "BalanceModel");
					pageModelFilter4 = new QFilter("modeltype", "=", "QueryListModel");
					pageModelFilter5 = new QFilter("modeltype", "=", "LogBillFormModel");
					// The six type equalities are chained with or into one array element, so a
					// form matches if it has any one of these types.
					formMetaFilters = new QFilter[] {deviceMobFilter, appRelFormFilter,
							pageModelFilter.or(pageModelFilter1).or(pageModelFilter2).or(pageModelFilter3).or(pageModelFilter4).or(pageModelFilter5)};
				} else if ("PCLayoutModel".equals(bizPageModelType)) {
					// 电脑布局模型
					pageModelFilter = new QFilter("modeltype", "!=", "PrintModel");
					pageModelFilter1 = new QFilter("modeltype", "!=", "QueryListModel");
					formMetaFilters = new QFilter[] {deviceMobFilter, pageModelFilter, pageModelFilter1, appRelFormFilter};
					pclayout = true;
				} else {
					pageModelFilter = new QFilter("modeltype", "=", bizPageModelType);
					formMetaFilters = new QFilter[] {deviceMobFilter, pageModelFilter, appRelFormFilter};
				}
			}
			String formMetaFields = "id,number,name,modeltype,version,basedatafield,type,parentid,"
					+ "createdate,modifydate,modifierid,masterid,isextended,isinherit,enabled";
			// Throws NumberFormatException if the context user id is not numeric.
			long userId = Long.parseLong(RequestContext.get().getUserId());
			QFilter shortcutFilter = new QFilter("user", "=", userId);
			QFilter[] shortcutFilters = {shortcutFilter};
			String shortcutFields = "bizapp,bizpage";
			// Most sort fields order ascending, but createdate and modifydate order newest first.
			// A blank value falls back to number. For example, "name" gives "name asc" and
			// "modifydate" gives "modifydate desc".
			String orderby = sortBizPageGroupType + " asc";
			if (StringUtils.isNotBlank(sortBizPageGroupType)) {
				if ("createdate".equals(sortBizPageGroupType) || "modifydate".equals(sortBizPageGroupType)) {
					orderby = sortBizPageGroupType + " desc";
				}
			} else {
				orderby = "number asc";
			}
			// Both datasets are closed when this block ends, so getPageListSQL must read every row
			// it needs before it returns, and it does.
			try (DataSet formMetaDataSet = QueryServiceHelper.queryDataSet("bos_formmeta", "bos_formmeta", formMetaFields, formMetaFilters,
					"number asc");
					DataSet shortcutDataSet = QueryServiceHelper.queryDataSet("bos_devportal_shortcut", "bos_devportal_shortcut", shortcutFields,
					shortcutFilters, "bizpage asc");) {
				jsonArray = getPageListSQL(bizAppId, unitType, unitRelFormDataSet, formMetaDataSet, shortcutDataSet, orderby, pclayout);
			}
		}
		return jsonArray;
	}

	public static JSONArray getPageListSQL(String bizAppId, String unitType, DataSet unitRelFormDataSet, DataSet formMetaDataSet,
			DataSet shortcutDataSet, String orderby, boolean layout) {
		// This is a local instance because SimpleDateFormat is not thread-safe. Do not move it to
		// a shared static field.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		String appType = metadata.getDevType();
		Long industryId = metadata.getIndustryId();
		// A missing id and an id of 0 both mean the app is not an industry app.
		boolean isIndustry = industryId != null && industryId.longValue() != 0L;
		// The inner join keeps only forms that have a row in unitRelFormDataSet. The left join
		// with shortcuts keeps every page, and bizpage is null when the current user has not
		// favorited it.
		try (DataSet result = unitRelFormDataSet.join(formMetaDataSet, JoinType.INNER).on("form", "id")
				.select(new String[] {"bizunit", "form", "bizapp"},
						new String[] {"id", "number", "name", "modeltype", "version", "basedatafield", "type", "parentid", "createdate",
								"modifydate", "modifierid", "masterid", "isextended", "isinherit", "enabled"})
				.finish().join(shortcutDataSet, JoinType.LEFT).on("form", "bizpage")
				.select(new String[] {"id", "number", "name", "bizunit", "modeltype", "version", "basedatafield", "type", "parentid",
						"createdate", "modifydate", "modifierid", "masterid", "isextended", "isinherit", "enabled", "bizapp"},
						new String[] {"bizpage"})
				.finish().orderBy(new String[] {orderby})) {
			JSONArray pageArray = new JSONArray();
			Set<Long> userIds = new HashSet<>();
			// Collects ids of forms whose joined name is blank, mapped to null. Their names are
			// reloaded from bos_formmeta after the loop.
			Map<String, ILocaleString> nofoundformName = new HashMap<>(16);
			Iterator<Row> iter = result.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				String formId = row.getString("id");
				String basedatafield = row.getString("basedatafield");
				String modeltype = row.getString("modeltype");
				// 如果是电脑布局模型，跳过表单id与实体id相同的表单和移动端模型
				if ((layout && formId.equals(basedatafield)) || (layout && modeltype.startsWith("Mob"))) {
					continue;
				}
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", formId);
				jsonObject.put("number", row.getString("number"));
				if (StringUtils.isBlank(row.getString("name"))) {
					jsonObject.put("name", "");
					nofoundformName.put(formId, null);
				} else {
					jsonObject.put("name", row.getString("name"));
				}
				jsonObject.put("bizunitid", row.getString("bizunit"));
				if (modeltype.startsWith("Mob")) {
					jsonObject.put("ismobile", Boolean.TRUE);
				} else {
					jsonObject.put("ismobile", Boolean.FALSE);
				}
				jsonObject.put("version", row.getString("version"));
				Boolean enabled = row.getBoolean("enabled");
				jsonObject.put("enabled", enabled);
				MetaDataUtil metaDataUtil = new MetaDataUtil();
				String parentId = row.getString("parentid");
				jsonObject.put("parentid", parentId);
				if (StringUtils.isNotBlank(parentId)) {
					jsonObject.put("parentnumber", metaDataUtil.getNumberById(parentId));
				}
				String entityId = row.getString("basedatafield");
				jsonObject.put("entityid", entityId);
				// 如果表单id与数据实体id不同并且页面模型是基础资料模型或单据模型，页面类型改为电脑布局
				if ((!formId.equals(entityId))
						&& ("BillFormModel".equals(modeltype) || "BaseFormModel".equals(modeltype))) {
					jsonObject.put("isLayout", Boolean.TRUE);
					jsonObject.put("modeltype", "PCLayout");
				} else {
					jsonObject.put("isLayout", Boolean.FALSE);
					jsonObject.put("modeltype", modeltype);
					// 如果是套打模型，父表单的id和编码从基础数据实体中取得
					if ("PrintModel".equals(modeltype) && (!formId.equals(entityId)) && StringUtils.isNotBlank(entityId)) {
						// Overwrites the parentid and parentnumber written above with the print
						// model's base entity.
						jsonObject.put("parentnumber", metaDataUtil.getNumberById(entityId));
						jsonObject.put("parentid", entityId);
					}
				}
				boolean isextended = row.getBoolean("isextended");
				boolean isinherit = row.getBoolean("isinherit");
				jsonObject.put("isextended", isextended);
				jsonObject.put("isinherit", isinherit);
				String devType = row.getString("type");
				// A blank form type is treated as "0".
				if (StringUtils.isBlank(devType)) {
					devType = "0";
				}
				// For apps of type "2", the form's own type is remapped. A type-2 form of this app
				// gives "2", a type-0 form of this app gives "3", and anything else gives "1",
				// tagged "2" if its type was "2". Other apps pass the form type through unchanged.
				if ("2".equals(appType)) {
					if ("2".equals(devType) && row.getString("bizapp").equals(bizAppId)) {
						jsonObject.put("devtype", "2");
					} else if ("0".equals(devType) && row.getString("bizapp").equals(bizAppId)) {
						jsonObject.put("devtype", "3");
					} else {
						jsonObject.put("devtype", "1");
						if ("2".equals(devType)) {
							jsonObject.put("tag", "2");
						}
					}
				} else {
					jsonObject.put("devtype", devType);
				}
				if (unitType != null) {
					jsonObject.put("unitType", unitType);
				}
				if (row.getDate("createdate") != null) {
					jsonObject.put("createdate", sdf.format(row.getDate("createdate")));
				}
				if (row.getDate("modifydate") != null) {
					jsonObject.put("modifydate", sdf.format(row.getDate("modifydate")));
				} else {
					// Falls back to createdate, which is itself absent when the create date is
					// null.
					jsonObject.put("modifydate", jsonObject.get("createdate"));
				}
				boolean isCollection = false;
				// Only a matched shortcut row gives a non-null bizpage, so this is true only for
				// the user's favorited pages.
				if (row.getString("bizapp") != null && row.getString("bizpage") != null) {
					isCollection = true;
				}
				jsonObject.put("isCollection", isCollection);// 设置是否收藏
				// 判断modifierid不为空，才加入
				String modifierid = row.getString("modifierid");
				if (StringUtils.isNotBlank(modifierid)) {
					// Throws NumberFormatException if modifierid is not numeric.
					userIds.add(Long.valueOf(modifierid));
					jsonObject.put("modifierid", modifierid);
				}
				jsonObject.put("masterid", row.getString("masterid"));

				// 设置页面编码所属环境，根据业务应用的编码所属环境判断
				String codeManageType = getCodeManageTypeByBizAppId(bizAppId);
				jsonObject.put("codemanage", codeManageType);

				// 设置业务应用是否行业应用
				jsonObject.put("isindustry", isIndustry);

				pageArray.add(jsonObject);
			}
			QFilter[] filters = {new QFilter("id", "in", userIds.toArray())};
			Map<Object, DynamicObject> userObjects = BusinessDataServiceHelper.loadFromCache("bos_user", "id,name", filters);

			// Ids with no loaded form keep a null name, so their name stays "".
			QFilter[] formIdFilter = {new QFilter("id", "in", nofoundformName.keySet().toArray())};
			DynamicObject[] formObjs = BusinessDataServiceHelper.load("bos_formmeta", "id,name", formIdFilter);
			for (DynamicObject formObj : formObjs) {
				nofoundformName.put(formObj.getPkValue().toString(), formObj.getLocaleString("name"));
			}
			for (int i = 0; i < pageArray.size(); i++) {
				JSONObject pageItem = pageArray.getJSONObject(i);
				String modifierid = pageItem.getString("modifierid");
				boolean hasFindUser = false;

				ILocaleString name = nofoundformName.get(pageItem.getString("id"));
				if (name != null) {
					pageItem.put("name", name.toString());
				}

				// 判断modifierid不为空，才替换名称
				if (StringUtils.isNotBlank(modifierid)) {
					// Linear scan over the loaded users, matching on the id as a string.
					Iterator<Object> iterator = userObjects.keySet().iterator();
					while (iterator.hasNext()) {
						DynamicObject userObject = userObjects.get(iterator.next());
						if (modifierid.equals(userObject.getString("id"))) {
							pageItem.put("modifiername", userObject.getString("name"));
							pageItem.remove("modifierid");
							hasFindUser = true;
							break;
						}
					}
					// A modifier id with no loaded user is shown with the localized administrator
					// label instead.
					if (!hasFindUser) {
						pageItem.put("modifiername", ResManager.loadKDString("管理员", "DevportalUtil_69", "bos-devportal-plugin"));
						pageItem.remove("modifierid");
					}

				} else {
					// modifierid never reaches the output; only modifiername is kept.
					pageItem.remove("modifierid");
				}
			}
			return pageArray;
		}
	}

	/**
	 * The leaf map is built once, before any child is attached. A child therefore cannot act as
	 * the parent of a later child in the same list. A parent that gets a child stays in the map,
	 * so its later siblings still attach to it.
	 */
	public static TreeNode buildNode(TreeNode pnode, List<TreeNode> childNode) {
		Map<String, TreeNode> leafNodeMap = new HashMap<String, TreeNode>();
		getLeafNodes(leafNodeMap, pnode);
		for (int i = 0; i < childNode.size(); i++) {
			TreeNode cnode = childNode.get(i);
			String parentID = cnode.getParentid();
			// 只挂到已存在的叶子节点下，找不到父节点的子节点被忽略
			TreeNode parNode = leafNodeMap.get(parentID);
			if (parNode != null) {
				// seq equals the current child count, so each child is appended after the existing
				// ones.
				int seq = 0;
				if (parNode.getChildren() != null) {
					seq = parNode.getChildren().size();
				}
				parNode.addChild(seq, cnode);
			}
		}
		return pnode;
	}

	/**
	 * A node with an empty but non-null child list counts as non-leaf and is not added. With
	 * duplicate ids, the last leaf visited wins.
	 */
	public static void getLeafNodes(Map<String, TreeNode> map, TreeNode node) {
		// 非叶子节点
		if (node.getChildren() != null) {
			Iterator<TreeNode> it = node.getChildren().iterator();
			while (it.hasNext()) {// 遍历孩子节点
				TreeNode childNode = it.next();
				getLeafNodes(map, childNode);
			}
		} else {// 是叶子节点，增加到map
			map.put(node.getId(), node);
		}
	}
	
	/**
	 * 过滤文件夹路径中的"../"
	 */
	public static String checkFilePath(String path){
		// Each "../" becomes "#", for example "a/../b" becomes "a/#b".
		return path.replace("../","#");
	}
	
	/**
	 * 文件名去除特殊字符
	 */
	public static String filenameFilter(String str) {
		// Removes \ / : * ? " < > |, for example "a:b?.txt" becomes "ab.txt". A null input returns
		// null.
		Pattern FilePattern = Pattern.compile("[\\\\/:*?\"<>|]");
		return str == null ? null : FilePattern.matcher(str).replaceAll("");
	}

	/**
	 * 当前环境是否开发环境
	 */
	public static boolean isDevelopEnv() {
		return DevportalCommonUtil.isDevelopEnv();
	}
	
	/**
	 * 当前环境是否git管控方式
	 */
	public static boolean isGitManageType() {
		return DevportalCommonUtil.isGitManageType();
	}
	
	/**
	 * 内置git仓库地址
	 */
	public static String getGitCommonRemoteUrl() {
		return DevportalCommonUtil.getGitCommonRemoteUrl();
	}

	
	/**
	 * 判断git是否开启多人协作模式
	 */
	public static boolean isGitMultiParallel() {
		return DevportalCommonUtil.isGitMultiParallel();
	}

	/**
	 * 表单添加元数据日志
	 * @param formId  表单id
	 * @param formNumber  单据编码
	 * @param logId 日志id
	 */
	private static void writeLog(String formId,String formNumber,long logId) {
		// Any failure is swallowed and only its message is logged at info level, so callers never
		// see it.
		try {
			MetadataLogService logService = ServiceFactory.getService(MetadataLogService.class);
			logService.addMetaLog(formId, formNumber, 6, logId, MetaType.Form.getValue());
		} catch (Exception e) {
			setInfoLog(e.getMessage());
		}
	}
	
	/**
	 * 根据业务应用id获取创建人信息(userId)
	 */
	public static Long getUserByAppId(String bizAppId) {
		QFilter filter = new QFilter("id", "=", bizAppId);
		QFilter[] filters = {filter};
		String field = "creater";
		// Returns null when the app is not found or has no creator.
		DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp", field, filters);
		if (app != null) {
			DynamicObject user = (DynamicObject)app.get("creater");
			return user == null ? null : (Long)user.get("id");
		}
		return null;
	}
	
	/**
	 * 根据表单id，判断表单是否属于继承生成且基准页面不是模板的普通页面
	 * @param formId 表单id
	 * @return true为继承类页面，false为非继承类页面
	 */
	public static boolean isInheritByFormId(String formId) {
		boolean flag = false;
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":FId", Types.VARCHAR, formId);
		String sql = "select FTYPE, FPARENTID from T_META_ENTITYDESIGN Where FId = ?";
		Map<String, String> formMap = DB.query(DBRoute.meta, sql, params, new ResultSetHandler<Map<String, String>>() {
			@Override
			public Map<String, String> handle(ResultSet rs) throws SQLException {
				Map<String, String> map = new HashMap<String, String>(2);
				// If several rows match, the last row's values win.
				while (rs.next()) {
					map.put("type", rs.getString("FTYPE"));
					map.put("parentId", rs.getString("FPARENTID"));
				}
				return map;
			}
		});
		// Defaults to empty strings, so a missing form or parent yields false.
		String type = "";
		String parentId = "";
		String isTemplate = "";
		if (formMap != null && !formMap.isEmpty()) {
			type = formMap.get("type");
			parentId = formMap.get("parentId");
		}
		// The parent's template flag is queried only when a parent id exists.
		if (StringUtils.isNotBlank(parentId)) {
			SqlParameter[] params1 = new SqlParameter[1];
			params1[0] = new SqlParameter(":FId", Types.VARCHAR, parentId);
			String sql1 = "select FISTEMPLATE from T_META_ENTITYDESIGN Where FId = ?";
			isTemplate = DB.query(DBRoute.meta, sql1, params1, new ResultSetHandler<String>() {
				@Override
				public String handle(ResultSet rs) throws SQLException {
					String template = "";
					while (rs.next()) {
						template = rs.getString("FISTEMPLATE");
					}
					return template;
				}
			});
		}
		// True only for type "0" forms whose parent exists and has FISTEMPLATE "0".
		if (("0".equals(type)) && StringUtils.isNotBlank(parentId) && ("0".equals(isTemplate))) {
			flag = true;
		}
		return flag;
	}
	
	public static void gotoDesigner(IFormView formView, String formId) {
		// 根据表单元数据id获取表单模型
		QFilter[] filters = new QFilter[]{new QFilter("id", "=", formId)};
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "modeltype",
				filters);
		String modelType = "";
		if (dynamicObject != null) {
			modelType = dynamicObject.getString("modeltype");
		}
		// An unknown form leaves modelType empty, which opens the old designer.
		switch (modelType) {
		case "BaseFormModel":
		case "BillFormModel":
		case "DynamicFormModel":
			// 打开新版设计器
			gotoNewPageDesinger(formView, formId, "bos_devn_appdetail");
			break;
		default:
			// 打开旧版设计器
			gotoPageDesinger(formView, formId, "bos_devn_appdetail");
		}
	}

	private static void setErrorLog(Exception info) {
		logger.error(info);
	}
	
	private static void setInfoLog(String infoMes) {
		logger.info(infoMes);
	}
	
}
