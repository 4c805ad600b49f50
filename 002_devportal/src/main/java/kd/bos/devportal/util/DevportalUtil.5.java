package kd.bos.devportal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.business.hosting.ResultMessage;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class DevportalUtil {

	public static void deleteAppSource(String bizAppId, String bizAppNum, String pageId, String index, String bizcloudid,
			IFormView view) {

		// 删除单元测试
		// 单元测试的筛选条件
		String selectUnittestFileds = "id";
		QFilter unittestFilter = new QFilter("bizappid", "=", bizAppId);
		QFilter[] unittestFilters = new QFilter[] { unittestFilter };
		DynamicObjectCollection docUnittests = QueryServiceHelper.query("ide_unit_test_detail", selectUnittestFileds,
				unittestFilters);
		// 单元测试的Met
		MainEntityType met = EntityMetadataCache.getDataEntityType("ide_unit_test_detail");
		List<String> unitIds = new ArrayList<>();
		for (DynamicObject dynamicObject : docUnittests) {
			unitIds.add(dynamicObject.getString("id"));
		}
		DeleteServiceHelper.delete(met, unitIds.toArray());
		AppUtils.addLog("bos_devportal_bizapp", ResManager.loadKDString("删除", "DevportalUtil_29", "bos-devportal-plugin"),
				ResManager.loadKDString("删除单元测试", "DevportalUtil_32", "bos-devportal-plugin"));

		// 级联删除应用下的所有单据
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":FBIZAPPID", java.sql.Types.VARCHAR, bizAppId);
		// Rows whose FID does not occur in FENTITYID sort first, because CHARINDEX gives 0 for
		// them. Within each group, longer FINHERITPATH values come first, so forms with deeper
		// inheritance paths are deleted before shallower ones.
		String sql = "SELECT FID FROM T_META_FORMDESIGN WHERE FBIZAPPID = ? ORDER BY CHARINDEX(FID, FENTITYID) ASC, LENGTH(FINHERITPATH) DESC";
		List<String> formPKs = null;
		try {
			formPKs = DB.query(DBRoute.meta, sql, params, new ResultSetHandler<List<String>>() {
				@Override
				public List<String> handle(ResultSet rs) throws SQLException {
					List<String> list = new ArrayList<String>(40);
					while (rs.next()) {
						list.add(rs.getString(1));
					}
					return list;
				}
			});
		} catch (Exception e) {
			setInfoLog(e.getMessage());

			// The SQL text goes into the exception message next to the driver error.
			String msg = String.format("error:%s;  sql:%s", new Object[] { e.getMessage(), sql });
			throw new KDException(e, BosErrorCode.sQL, new Object[] { msg });
		}
		
		if (formPKs != null) {
			QFilter bizFilter = new QFilter("bizapp", "=", bizAppId);
			QFilter[] filters = new QFilter[] { bizFilter };
			boolean collectPageExists;
			// One log id is shared by every page deletion logged in this call.
			long logId = DB.genGlobalLongId();
			for (String id : formPKs) {
				// 判断应用是否被收藏
				collectPageExists = QueryServiceHelper.exists("bos_devportal_shortcut", filters);
				boolean checkDeleteResource = AppUtils.checkDeleteResource(id, bizAppId, view, "page", "deleteapp");
				// Pages refused here are skipped and stay in the database, where deleteAppChecking
				// reports them.
				if (checkDeleteResource) {
					// 删除页面写日志
					writeLog(id,null,logId);
					// 删除页面
					deletePage(id, null, collectPageExists, bizAppId, null, "APP_TYPE", "bos_devportal_bizapp");
				}
			}
		}

		// 删除应用下的所有的插件
		// 插件的筛选条件
		String selectScriptFields = "id";
		QFilter scriptFilter = new QFilter("bizappid", "=", bizAppId);
		QFilter[] scriptFilters = new QFilter[] { scriptFilter };
		DynamicObjectCollection docScriptIds = QueryServiceHelper.query("ide_pluginscript", selectScriptFields,
				scriptFilters);
		// 插件的Met
		MainEntityType scriptMet = EntityMetadataCache.getDataEntityType("ide_pluginscript");
		List<String> scriptIds = new ArrayList<>();
		List<DynamicObject> recycleBins = new ArrayList<>();
		for (DynamicObject dynamicObject : docScriptIds) {
			// 检查插件是否可以删除
			String scriptId = dynamicObject.getString("id");
			boolean checkDeleteResource = AppUtils.checkDeleteResource(scriptId, bizAppId, view, "script",
					"deleteapp");
			if (checkDeleteResource) {
				// 最终的删除数据
				scriptIds.add(scriptId);
				// 创建回收站删除插件数据
				DynamicObject obj = createRecycleBinScriptData(scriptId,
						ResManager.loadKDString("在开发者门户中通过应用删除操作", "DevportalUtil_33", "bos-devportal-plugin"));
				recycleBins.add(obj);
			}
		}

		// 使用新的事务保存回收站数据及删除插件数据
		try (TraceSpan span = Tracer.create("DevportalUtil", "deleteAllApp");
				TXHandle h = TX.requiresNew("DevportalUtil.deleteAllApp")) {
			try {
				// 保存回收站数据
				SaveServiceHelper.save(recycleBins.toArray(new DynamicObject[recycleBins.size()]));
				// 删除插件数据
				DeleteServiceHelper.delete(scriptMet, scriptIds.toArray(new String[scriptIds.size()]));
			} catch (Exception e) {
				// Rollback is marked before rethrowing, so the save and the delete are both
				// discarded.
				h.markRollback();
				setInfoLog(e.getMessage());

				throw new KDException(e, BosErrorCode.sQL, new Object[] { e.getMessage() });
			}
		}

		// This re-queries what is still left after the deletions above. Pages and scripts refused
		// by checkDeleteResource, or failed unit-test deletes, make the result non-empty. In that
		// case the app is kept and a modal lists the leftovers instead.
		JSONObject deleteMsg = deleteAppChecking(bizAppId);
		if (deleteMsg.isEmpty()) {
			// 保存回收站应用及删除数据在一个事务
			try (TraceSpan span = Tracer.create("DevportalUtil", "deleteAllApp");
					TXHandle h = TX.requiresNew("DevportalUtil.deleteAllApp")) {
				try {
					// 保存回收站数据
					DynamicObject obj = createRecycleBinAppData(bizAppId, bizAppNum,
							ResManager.loadKDString("在开发者门户中通过应用删除操作", "DevportalUtil_33", "bos-devportal-plugin"));
					SaveServiceHelper.save(new DynamicObject[] { obj });
					deleteApp(bizAppId, index, bizcloudid, view);
				} catch (Exception e) {
					h.markRollback();
					setInfoLog(e.getMessage());

					throw new KDException(e, BosErrorCode.deleteFailed, new Object[] { e.getMessage() });
				}
			}
		} else {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setCustomParam("bizcloudid", bizcloudid);
			parameter.setFormId("bos_devp_deleteappmsg");
			parameter.setCaption(
					ResManager.loadKDString("应用删除结果", "DevportalUtil_34", "bos-devportal-plugin"));
			parameter.setCustomParam("deletemsg", deleteMsg);
			// 弹窗显示
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			view.showForm(parameter);
		}
	}

	/**
	 * 删除规则判断
	 *
	 * @param bizAppId 应用id
	 * @return 应用下仍存在的单元测试、页面和插件，全部删除时为空
	 */
	public static JSONObject deleteAppChecking(String bizAppId) {
		// 应用删除失败的数据
		JSONObject deleteMsg = new JSONObject();
		// 页面名称集合
		JSONArray pageArray = new JSONArray();
		// 插件名称集合
		JSONArray scriptArray = new JSONArray();
		// 单元测试集合
		JSONArray unittestArray = new JSONArray();

		// 筛选单元测试信息
		String selectUnittestFields = "multi_txt_name";
		QFilter unittestFilter = new QFilter("bizappid", "=", bizAppId);
		QFilter[] unittestFilters = new QFilter[] { unittestFilter };
		DynamicObjectCollection docUnittest = QueryServiceHelper.query("ide_unit_test_detail", selectUnittestFields,
				unittestFilters);
		if (!docUnittest.isEmpty()) {
			for (int i = 0; i < docUnittest.size(); i++) {
				unittestArray.add(docUnittest.get(i).get("multi_txt_name"));
			}
		}

		// 筛选应用下的所有单据
		QFilter formFilter = new QFilter("bizappid", "=", bizAppId);
		QFilter[] formFilters = new QFilter[] { formFilter };
		String selectFormFields = "name";
		DynamicObjectCollection docForms = QueryServiceHelper.query("bos_formmeta", selectFormFields, formFilters);
		if (!docForms.isEmpty()) {
			for (int i = 0; i < docForms.size(); i++) {
				pageArray.add(docForms.get(i).get("name"));
			}
		}

		// 筛选应用下的所有插件
		String selectScriptFields = "txt_scriptname";
		QFilter scriptFilter = new QFilter("bizappid", "=", bizAppId);
		QFilter[] scriptFilters = new QFilter[] { scriptFilter };
		DynamicObjectCollection docScripts = QueryServiceHelper.query("ide_pluginscript", selectScriptFields,
				scriptFilters);
		if (!docScripts.isEmpty()) {
			for (int i = 0; i < docScripts.size(); i++) {
				scriptArray.add(docScripts.get(i).get("txt_scriptname"));
			}
		}

		// 应用删除失败的信息
		if (!unittestArray.isEmpty() || !pageArray.isEmpty() || !scriptArray.isEmpty()) {
			// 单元测试
			deleteMsg.put("unittest", unittestArray);
			// 页面
			deleteMsg.put("page", pageArray);
			// 插件
			deleteMsg.put("script", scriptArray);
		}
		return deleteMsg;
	}

	/**
	 * 删除应用，并取消应用的收藏
	 *
	 * @param bizAppId    应用id
	 */
	private static void deleteApp(String bizAppId, String index, String bizCloudId, IFormView view) {
		// 通过id去查询应用是否被收藏
		QFilter q = new QFilter("bizapp", "=", bizAppId);
		QFilter[] filters = { q };
		// Finding a shortcut for the app removes it in its own new transaction before the app
		// itself is deleted.
		boolean exists = QueryServiceHelper.exists("bos_devportal_shortcut", filters);
		if (exists) {
			DynamicObject queryOne = QueryServiceHelper.queryOne("bos_devportal_shortcut", "id", filters);
			// 取消收藏
			String shortcutId = queryOne.getString("id");
			String[] shortcutIds = new String[] { shortcutId };
			MainEntityType shortcutMet = EntityMetadataCache.getDataEntityType("bos_devportal_shortcut");
			try (TXHandle h = TX.requiresNew("DevportalUtil.deleteShoutcut")) {
				try {
					DeleteServiceHelper.delete(shortcutMet, shortcutIds);
					AppUtils.addLog("bos_devportal_bizapp",
							ResManager.loadKDString("删除", "DevportalUtil_29", "bos-devportal-plugin"),
							ResManager.loadKDString("取消应用的收藏", "DevportalUtil_35", "bos-devportal-plugin"));
				} catch (Exception e) {
					h.markRollback();
					setInfoLog(e.getMessage());

					throw new KDException(e, BosErrorCode.sQL, new Object[] { e.getMessage() });
				}
			}
		}

		// 删除应用
		AppMetaServiceHelper.deleteApp(bizAppId);
		AppUtils.addLog("bos_devportal_bizapp",
				ResManager.loadKDString("删除", "DevportalUtil_29", "bos-devportal-plugin"),
				ResManager.loadKDString("删除业务应用", "DevportalUtil_36", "bos-devportal-plugin"));
		view.showSuccessNotification(
				ResManager.loadKDString("删除成功。", "DevportalUtil_37", "bos-devportal-plugin"));
	}

	/**
	 * 保存应用表单中的数据至元数据
	 */
	public static boolean saveAppInfo(DynamicObject appObject, IFormView view) {
		FormShowParameter fsp = (FormShowParameter) view.getFormShowParameter();
		String mainForm = appObject.getString("mainformname");
		String dependency = appObject.getString("dependency");
		String appId = appObject.getString("id");
		// 判断当前的应用是不是创建还是更新的数据
		// 判断当前应用是不是从数据库里面加载出来的
		boolean fromDatabase = appObject.getDataEntityState().getFromDatabase();
		if (fromDatabase) {
			DynamicObject cloudInfo = BizCloudServiceHelp.getBizCloudByAppID(appId);
			String beforeCloudId = (String) cloudInfo.get("id");
			String updateAfterCloudId = appObject.getDynamicObject("bizcloud").getString(0);
			if ("0".equals(appObject.get("type"))) {
				// 标准业务应用的云化产品变更时，同步更新扩展业务应用
				if (beforeCloudId != null && !beforeCloudId.equals(updateAfterCloudId)) {
					autoUpdateExtendApps(appObject);
				}
			}
		}
		// 设置主页面为空的时候 界面元数据里面的名称和id为空格
		if (StringUtils.isBlank(mainForm)) {
			// A single space is stored instead of an empty value when no main form is chosen.
			appObject.set("mainformid", " ");
			appObject.set("mainformname", " ");
		}
		if (StringUtils.isBlank(dependency)) {
			appObject.set("dependencyid", " ");
			appObject.set("dependency", " ");
		}
		
		String number = appObject.getString("number");
		// 获取当前开发商的编号
		String appIsv = AppUtils.getDeveloperInfo();
		// 为应用编码添加上isv
		number = autoIsvNumber(number, appIsv);
		
		// 加了isv之后塞回到
		appObject.set("number", number);

		// 校验信息
		StringBuilder sb = checkAppProperties(appObject, fsp);
		// Any validation text blocks the save and is shown as a tip; the method then returns
		// false.
		if (sb.length() > 0) {
			view.showTipNotification(sb.toString());
			return false;
		}

		// 保存到元数据
		JSONObject errorMessage = saveMetaOfApp(appObject, fsp);
		if (errorMessage.containsKey(ResultMessage.RESULT.toString())) {
			view.showTipNotification(errorMessage.getString(ResultMessage.RESULT.toString()));
			return false;
		}
		return true;
	}

	/**
	 * 标准业务应用云化产品更新后，对应的扩展业务应用也自动进行更新
	 */
	private static void autoUpdateExtendApps(DynamicObject appObject) {
		String type = appObject.getString("type");
		String appId = appObject.getString("id");
		String cloudId = ((DynamicObject) appObject.get(9)).getString(0);
		QFilter[] filters = new QFilter[] { new QFilter("parentid", "=", appId) };
		QFilter[] filters1 = new QFilter[] { new QFilter("masterid", "=", appId) };
		boolean exists = QueryServiceHelper.exists("bos_devportal_bizapp", filters);
		if ("0".equals(type)) {
			// 当前是保存的是标准业务应用的时候,查询当前的标准业务应用下的扩展业务应用
			if (exists) {
				DynamicObjectCollection extendApps = QueryServiceHelper.query("bos_devportal_bizapp", "id, masterid, number", filters1);
				// 标准业务应用的云化产品更新后，对应的扩展业务应用也自动更新
				String sql = "update t_meta_bizapp set fbizcloudid = ? where fid = ?";
				for (DynamicObject extendApp : extendApps) {
					SqlParameter saveParams[] = new SqlParameter[] {
							new SqlParameter("fbizcloudid", java.sql.Types.VARCHAR, cloudId),
							new SqlParameter("fid", java.sql.Types.VARCHAR, (String) extendApp.get("id")) };
					DB.update(DBRoute.meta, sql, saveParams);
				}
			}

		}
	}

	/**
	 * 保存应用到元数据 appMeta
	 */
	public static JSONObject saveMetaOfApp(DynamicObject appObject, FormShowParameter fsp) {
		JSONObject message = new JSONObject();
		Map<String, Object> resultMap = new HashMap<>();
		AppMetadata appMetadata = new AppMetadata();

		// 判断状态是否是新建并且不存在父级ID
		if (OperationStatus.ADDNEW.equals(fsp.getStatus())
				&& StringUtils.isBlank(appObject.getString("parentid"))) {
			appObject.set("id", DBServiceHelper.genStringId());
			appMetadata = createNewAppMeta(appObject);
			resultMap = AppMetaServiceHelper.save(appMetadata);
		} else {
			resultMap = AppMetaServiceHelper.save(appObject);	
		}

		// An empty result map counts as success. The save log entry is written whether the save
		// succeeded or not.
		if (resultMap.size() > 0 && !Boolean.parseBoolean(resultMap.get("success").toString())) {
			message.put(ResultMessage.RESULT.toString(), resultMap.get("message").toString());
		}
		AppUtils.addLog("bos_devportal_bizapp",
				ResManager.loadKDString("保存", "DevportalUtil_38", "bos-devportal-plugin"),
				ResManager.loadKDString("保存业务应用", "DevportalUtil_39", "bos-devportal-plugin"));
		return message;
	}

	/**
	 * 应用首页配置
	 */
	public static JSONObject configAppHome(IFormView view, DynamicObject appObject, FormShowParameter fsp) {
		JSONObject message = new JSONObject();
		// 清除缓存
		IDataEntityType dt = appObject.getDataEntityType();
		DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
		// This evicts the cached copy of this app entity by primary key.
		cacheManager.removeByPrimaryKey(new Object[] { appObject.getPkValue() });
		String bizAppId = appObject.getString("id");
		// Only apps without a parentid have their home page set; for others the returned message
		// stays empty.
		if (StringUtils.isBlank(appObject.getString("parentid"))) {
			try {
				AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
				if (appMetadata != null) {
					String formId = appObject.getString("mainformid");
					String formName = (appObject.getString("mainformname"));
					appMetadata.getAppElement().setMainFormID(formId);
					appMetadata.getAppElement().setMainFormName(formName);
					AppMetaServiceHelper.save(appMetadata);
				} else {
					message.put(ResultMessage.RESULT.toString(),
							ResManager.loadKDString("应用不存在。", "DevportalUtil_41", "bos-devportal-plugin"));
				}
			} catch (Exception e) {
				setInfoLog(e.getMessage());

				message.put(ResultMessage.RESULT.toString(), e.getMessage());
			}
		}
		return message;
	}

}
