package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.hash.Hashing;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.CoderuleFile;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.billtype.entity.BillTypeFile;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.FileUtils;

public class BizAppDeployTreePlugin extends BizAppFullDeployTplPlugin implements TreeNodeClickListener, UploadListener {

	private static final Log logger = LogFactory.getLog(BizAppDeployTreePlugin.class);


	/**
	 * Root of all exports, inside the JVM temp directory.
	 */
	private static final String LOCALPATH = System.getProperty("java.io.tmpdir")
			+ File.separator + "KINGDEEDOWNLOAD";

	/**
	 * Maps app id, then a file name or app number, to the SQL file descriptors collected for it;
	 * it accumulates across calls on this plugin instance.
	 */
	private Map<String, Map<String, List<Map<String, String>>>> selectAppFileInfoMap = new HashMap<>();

	/**
	 * Returns null, not an empty list, when there are no file names. Every entry is tagged
	 * "preinsdata"/"KSQL" and uses the entity's DB route key.
	 */
	private List<Map<String, String>> recordSqlFileInfo(String entityNum, List<String> sqlFileList) {

		List<Map<String, String>> sqlList = null;

		if (sqlFileList != null && !sqlFileList.isEmpty()) {
			sqlList = new ArrayList<>(sqlFileList.size());
			for (String expSqlName : sqlFileList) {
				MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNum);
				sqlList.add(getSqlInfo(expSqlName, "preinsdata", "KSQL", type.getDBRouteKey()));
			}
		}
		return sqlList;
	}

	/**
	 * The first list stored for a key is kept and later lists are appended into it, so that list
	 * must be mutable and is changed after this call returns.
	 */
	private void updateFileDirInfo(String selectAppId, String funcAppFileName, List<Map<String, String>> sqlList) {

		Map<String, List<Map<String, String>>> funcAppInfoMap = selectAppFileInfoMap.get(selectAppId);
		if (funcAppInfoMap == null) {
			funcAppInfoMap = new HashMap<>();
			funcAppInfoMap.put(funcAppFileName, sqlList);
			selectAppFileInfoMap.put(selectAppId, funcAppInfoMap);
		} else {
			List<Map<String, String>> sqlScriptlist = funcAppInfoMap.get(funcAppFileName);
			if (sqlScriptlist == null) {
				funcAppInfoMap.put(funcAppFileName, sqlList);
			} else {
				sqlScriptlist.addAll(sqlList);
			}
		}
	}

	/**
	 * Success is sticky: once false it stays false. Messages accumulate one per line, e.g. "A"
	 * then "B" gives "A<newline>B". The map must already hold "success", or toString fails.
	 */
	private void updateResultMap(Map<String, Object> resultMap, boolean newSucVal, Object newErrMsg) {

		boolean oldSuccess = Boolean.parseBoolean(resultMap.get("success").toString());
		Object oldErrMsgObj = resultMap.get("message");

		if (oldSuccess) {
			oldSuccess = newSucVal;
		}

		newErrMsg = oldErrMsgObj == null ? newErrMsg
				: StringUtils.join(new Object[]{oldErrMsgObj, System.lineSeparator(), newErrMsg});

		resultMap.put("success", oldSuccess);
		resultMap.put("message", newErrMsg);
	}

	/**
	 * Merges into the stored map in place; on duplicate keys the newer value wins.
	 */
	private void updateResultMap(Map<String, Object> resultMap, Object newHasXmlMap) {

		Object oldHasXmlObj = resultMap.get("hasxmlflag");
		Map<String, Boolean> oldHasXmlMap;

		if (oldHasXmlObj != null) {
			oldHasXmlMap = (Map) oldHasXmlObj;
		} else {
			oldHasXmlMap = new HashMap<>();
		}

		if (newHasXmlMap != null) {
			oldHasXmlMap.putAll((Map) newHasXmlMap);
		}

		resultMap.put("hasxmlflag", oldHasXmlMap);
	}

	/**
	 * Each entry is exported on its own; a failure is logged, kept in the page cache and merged
	 * into resultMap, and the loop goes on.
	 */
	private Map<String, Object> sqlConfirmToExport(DynamicObjectCollection sqlEntryColl, String defaultZipPath) {

		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("success", true);

		Set<String> sqlAppSet = new HashSet<>();

		for (DynamicObject entry : sqlEntryColl) {
			String sqlFileName = entry.getString("sqlname");
			DynamicObject sqlAppObj = entry.getDynamicObject("sqlapp");
			String sqlAppId = sqlAppObj.getPkValue().toString();
			sqlAppSet.add(sqlAppId);
			String sqlFileType = entry.getString("sqlfiletype");
			String dbType = entry.getString("dbtype");
			String url = entry.getString("urlpath");

			AppMetadata sqlAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(sqlAppId, false);

			String sqlAppNum = sqlAppMeta.getNumber();
			String dbRouteKey = sqlAppMeta.getAppElement().getDbRoute();

			String sqlAppVersion = DevportalUtil.getAppVerion(sqlAppNum);
			String mainPath = getMainPath(defaultZipPath, sqlAppVersion, sqlAppNum);

			String sqlExpPath = FileUtils.cleanString(
					String.format("%1$s%2$s%3$s%4$s%5$s", mainPath, File.separator, sqlAppNum, File.separator, sqlFileType));

			// Uses "/" so the path handed to expSql has the same form on every platform.
			sqlExpPath = sqlExpPath.replace(File.separator, "/");

			logger.info(String.format(
					"开始在应用(%1$s)下导出sql文件(%2$s), 路径: %3$s",
					sqlAppNum, sqlFileName, sqlExpPath));

			try {

				// The directory is created only if missing; the result of mkdirs is not checked.
				File sqlExpFile = new File(sqlExpPath).getCanonicalFile();

				if (!sqlExpFile.exists()) {
					sqlExpFile.mkdirs();
				}

				AppPackageUtil.expSql(url, sqlExpPath, sqlFileName);

			} catch (Exception e) {
				String errMsg = String.format(
						ResManager.loadKDString(
								"应用【%1$s】导出文件【%2$s】时出现错误", "BizAppDeployTreePlugin_24",
								"bos-devportal-plugin", new Object[]{}),
						sqlAppMeta.getName().getLocaleValue(), sqlFileName);

				addValToPageCache("detailerrorinfo",
						String.format(
								ResManager.loadKDString(
										"%1$s，详情如下: %2$s", "BizAppDeployTreePlugin_23",
										"bos-devportal-plugin", new Object[]{}),
								errMsg, ExceptionUtils.getExceptionStackTraceMessage(e)));
				updateResultMap(resultMap, false, errMsg);

				logger.error(errMsg);
			}

			// The SQL file is recorded for packaging even when its export above failed.
			List<Map<String, String>> sqlList = new ArrayList<>();

			sqlList.add(getSqlInfo(sqlFileName, sqlFileType, dbType, dbRouteKey));

			updateFileDirInfo(sqlAppId, sqlAppNum, sqlList);
		}

		resultMap.put("sqlapp", sqlAppSet);

		return resultMap;
	}

	/**
	 * Installs fresh "jar" and "staticResource" maps into md5Map and shaMap, replacing any
	 * previous entries under those keys. One failed resource does not stop the others.
	 */
	private Map<String, Object> resourceConfirmToExport(
			DynamicObjectCollection resourceEntryColl, String defaultZipPath,
			Map<String, Map<String, String>> md5Map, Map<String, Map<String, String>> shaMap) {

		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("success", true);

		Map<String, String> jarMD5Map = new HashMap<>();
		Map<String, String> jarSHAMap = new HashMap<>();
		Map<String, String> staticSourceMD5Map = new HashMap<>();
		Map<String, String> staticSourceSHAMap = new HashMap<>();

		md5Map.put("jar", jarMD5Map);
		md5Map.put("staticResource", staticSourceMD5Map);
		shaMap.put("jar", jarSHAMap);
		shaMap.put("staticResource", staticSourceSHAMap);

		Set<String> jarAppNumSet = new HashSet<>();

		for (DynamicObject entry : resourceEntryColl) {
			String resourceFileName = entry.getString("sourcename");
			DynamicObject resourceAppObj = entry.getDynamicObject("resourceappid");
			String resourceAppId = resourceAppObj.getPkValue().toString();

			String resourceType = entry.getString("resourcetype");

			// The app number is collected before the export runs, so it is listed even if that
			// export fails.
			if (StringUtils.equalsIgnoreCase("jar", resourceType)) {
				jarAppNumSet.add(resourceAppObj.getString("number"));
			}

			String resourceUrl = entry.getString("sourceurl");

			try {

				expRepource(resourceFileName, resourceUrl,
						resourceAppId, resourceType, defaultZipPath,
						jarMD5Map, jarSHAMap, staticSourceMD5Map, staticSourceSHAMap);

			} catch (Exception e) {
				String appName = resourceAppObj.getLocaleString("name").getLocaleValue();

				String errMsg = String.format(
						ResManager.loadKDString(
								"应用【%1$s】导出【%2$s】数据时出现错误", "BizAppDeployTreePlugin_20",
								"bos-devportal-plugin", new Object[]{}),
						appName, resourceFileName);

				//展示异常详情
				addValToPageCache("detailerrorinfo",
						String.format(
								ResManager.loadKDString(
										"%1$s，详情如下: %2$s", "BizAppDeployTreePlugin_23",
										"bos-devportal-plugin", new Object[]{}),
								errMsg, ExceptionUtils.getExceptionStackTraceMessage(e)));
				updateResultMap(resultMap, false, errMsg);

				logger.error(errMsg);
			}
		}

		resultMap.put("jarappnum", jarAppNumSet);

		return resultMap;
	}

	/**
	 * Only "jar" and "static" (ignoring case) set digest maps; any other type leaves them null, so
	 * no digest is recorded for it.
	 */
	private void expRepource(
			String resourceName, String resourceUrl, String resourceAppId,
			String resourceType, String expRootPath,
			Map<String, String> jarMD5Map, Map<String, String> jarSHAMap,
			Map<String, String> staticSourceMD5Map, Map<String, String> staticSourceSHAMap) {

		String relativePath = null;
		Map<String, String> resourceMD5Map = null;
		Map<String, String> resourceSHAMap = null;

		if (StringUtils.equalsIgnoreCase("jar", resourceType)) {
			relativePath = resourceType;
			resourceMD5Map = jarMD5Map;
			resourceSHAMap = jarSHAMap;
		} else if (StringUtils.equalsIgnoreCase("static", resourceType)) {
			// Static resources land under <root>/resource/uploadsource/<name>; jars land under
			// <root>/jar/<name>.
			relativePath = String.format("%1$s%2$s%3$s",
					"resource", File.separator,
					"uploadsource");
			resourceMD5Map = staticSourceMD5Map;
			resourceSHAMap = staticSourceSHAMap;
		}

		//导出jar/静态资源
		AppPackageUtil.exportJarOrStaticSource(expRootPath, resourceName, resourceUrl, relativePath);

		String resourceFullPathStr = String.format("%1$s%2$s%3$s%4$s%5$s",
				expRootPath, File.separator, relativePath, File.separator, resourceName);

		//获取文件对应的摘要值
		getEncodeVal(resourceAppId, resourceFullPathStr, resourceMD5Map, resourceSHAMap);
	}

	/**
	 * The MD5 value gets the lowercase app number as a prefix whenever the full path contains
	 * "jar" anywhere, including the root path; for example app "HR" with digest "ab12" gives
	 * "hr-ab12". SHA-256 values are never prefixed.
	 */
	private void getEncodeVal(
			String appId, String fileFullPathStr,
			Map<String, String> fileMD5Map, Map<String, String> fileSHAMap) {

		if (fileMD5Map == null || fileSHAMap == null) {
			return;
		}

		fileFullPathStr = FileUtils.cleanString(fileFullPathStr);

		Path fileFullPath = Paths.get(fileFullPathStr);

		Map<String, String> fileEncodeMap = encodeFile(fileFullPath);

		String md5Val = fileEncodeMap.get("md5");
		String shaVal = fileEncodeMap.get("sha256");

		if (fileFullPathStr.contains("jar")) {
			String appNum = AppMetaServiceHelper.loadAppMetadataFromCacheById(
					appId, false).getNumber().toLowerCase();
			md5Val = String.format("%1$s%2$s%3$s", appNum, "-", md5Val);
		}
		fileFullPathStr = fileFullPathStr.replace(File.separator, "/");
		// Maps are keyed by bare file name, so two resources with the same name overwrite each
		// other's digests.
		String fileName = fileFullPathStr.substring(fileFullPathStr.lastIndexOf("/") + 1);

		fileMD5Map.put(fileName, md5Val);
		fileSHAMap.put(fileName, shaVal);
	}

	/**
	 * Keys here are the names the package writer reads: sqlfilename, sqlfiletype, dbtype and
	 * dbroute.
	 */
	private Map<String, String> getSqlInfo(String sqlFileName, String sqlFileType, String dbType, String dbroute) {

		Map<String, String> sqlMap = new HashMap<>();
		sqlMap.put("sqlfilename", sqlFileName);
		sqlMap.put("sqlfiletype", sqlFileType);
		sqlMap.put("dbtype", dbType);
		sqlMap.put("dbroute", dbroute);

		return sqlMap;
	}

	/**
	 * Both numbers are lowercased, e.g. cloud "BOS" and app "DevPortal" give "bos-devportal-dm".
	 */
	private String getappPackageName(String appId) {

		AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
		//appnumber转成小写
		String appNum = appMeta.getNumber().toLowerCase();

		DynamicObject cldObj = BizCloudServiceHelp.getBizCloudByAppID(appId);
		//cloudnumber转成小写
		String cloudNum = cldObj.getString("number").toLowerCase();

		return String.format("%1$s-%2$s-dm", cloudNum, appNum);
	}

	private String getDMPath(String appId) {

		String appPackageName = getappPackageName(appId);
		return FileUtils.cleanString(String.format("%1$s%2$s%3$s",
				LOCALPATH, File.separator, appPackageName));
	}

	private String getZipPath(String appId) {

		String dmPath = getDMPath(appId);
		//按当前请求的traceId区分包含zip的路径
		String traceIdHash = Hashing.sha256()
				.hashString(RequestContext.get().getTraceId(), StandardCharsets.UTF_8).toString();

		return FileUtils.cleanString(String.format("%1$s%2$s%3$s",
				dmPath, File.separator, traceIdHash));
	}

	/**
	 * With a blank path, the default comes from the "bizappid" parameter of the current form, not
	 * from selectAppNum.
	 */
	private String getDeployDataExportPath(String defaultZipPath, String selectAppNum) {

		if (StringUtils.isBlank(defaultZipPath)) {
			//未传入路径时按当前应用生成默认路径
			String defaultAppId = (String) getView().getFormShowParameter().getCustomParam("bizappid");
			defaultZipPath = getZipPath(defaultAppId);
		}

		return FileUtils.cleanString(String.format("%1$s%2$s%3$s",
				defaultZipPath, File.separator, selectAppNum));
	}

	private String getDataModelPath(String defaultZipPath, String selectAppNum) {

		String exportPath = getDeployDataExportPath(defaultZipPath, selectAppNum);
		return FileUtils.cleanString(String.format("%1$s%2$s%3$s",
				exportPath, File.separator, "datamodel"));
	}

	/**
	 * Full layout: <zip>/<appNum>/datamodel/<appVer>/main, e.g. <zip>/hr/datamodel/1.0/main.
	 */
	private String getMainPath(String defaultZipPath, String appVer, String selectAppNum) {

		String datamodelPath = getDataModelPath(defaultZipPath, selectAppNum);

		return FileUtils.cleanString(String.format("%1$s%2$s%3$s%4$s%5$s",
				datamodelPath, File.separator, appVer, File.separator, "main"));
	}

	interface IShowFormHelper {
		ListShowParameter createShowListForm(String formId,
											 boolean isNeedCache);
	}

	interface IAppPackageUtil {
		void createDataModelXML(String dataModelDir,
								String busiDataModelDir, String dataModelName,
								String appDmInfoXml, String rootPath);

		void createAppXML(String busiDataModelDir,
						  String appInfoXML, String appMetadataDir,
						  JSONArray resultForm, JSONArray resultScript,
						  List<String> funcAppNumList, boolean hasXmlFlag);

		void exportCustomResource(String dataModelDir,
								  String busiDataModelDir, String cloudNumber,
								  String appNumber) throws IOException;
	}

	interface IDevportalUtil {
		String getAppVerion(String appNumber);

		void expCloudMetadata(String cloudNumber,
							  String busiDataModelDir, String cloudDir);

		void expAppMetadata(String selectAppId,
							String busiDataModelDir, String appNumber);

		JSONObject expFormMetadata(String funcAppId,
								   String appNumber, String formId);

		void expScriptMeta(String appNumber, String scriptId);
	}

	interface ICodeRuleServiceHelper {
		List<CodeRuleInfo> getAllCodeRuleByAppId(List<String> appOrderedIds);

		List<CoderuleFile> exportCodeRuleByCoderuleID(List<String> selectedCodeRuleIds);
	}

	interface IBillTypeServiceHelper {
		List<Map<String, Object>> getBillTypesByAppId(List<String> appOrderedIds);

		List<BillTypeFile> exportBillTypeByIds(List<String> selectedBillTypeIds);
	}

	interface IQueryServiceHelper {
		boolean exists(String dataEntityType, QFilter[] qFilters);

		boolean exists(String tableName, Object id);
	}

	interface IBusinessDataServiceHelper {
		DynamicObject loadSingleFromCache(Object pkValue, String dataEntityType, String selectProperties);

		DynamicObject loadSingleFromCache(Object pkValue, String dataEntityType);

		Map<Object, DynamicObject> loadFromCache(
				String entityName, String selectProperties, QFilter[] qFilters);

		Map<Object, DynamicObject> loadFromCache(
				String entityName, String selectProperties, QFilter[] qFilters, String sortString);

		DynamicObject[] load(String entityName, String selectProperties, QFilter[] qFilters, String sortString);

	}

	interface IAppMetaServiceHelper {
		AppMetadata loadAppMetadataFromCacheById(String appId, boolean isCustom);
	}
}
