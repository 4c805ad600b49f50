package kd.bos.devportal.plugin;
import com.alibaba.fastjson.JSONArray;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.DBVersion;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.FileUtils;

/**
 * Form plugin that builds the deployment package from the selected apps, configs, SQL and resource
 * rows, hands it out as a temporary download URL, and then removes the working files.
 */
public class BizAppDeployTreePlugin extends BizAppFullDeployTplPlugin implements TreeNodeClickListener, UploadListener {
	
	private static final Log logger = LogFactory.getLog(BizAppDeployTreePlugin.class);
	
	/** 临时目录路径 */
	private static final String LOCALPATH = System.getProperty("java.io.tmpdir") + File.separator + "KINGDEEDOWNLOAD";
	
	private IAppMetaServiceHelper appMetaServiceHelper = new IAppMetaServiceHelper() {
		@Override
		public AppMetadata loadAppMetadataFromCacheById(String bizAppId, boolean runtime) {
			return AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, runtime);
		}
	};
	
	/** 已选应用id -> 功能应用文件名 -> SQL脚本信息 */
	private Map<String, Map<String, List<Map<String, String>>>> selectAppFileInfoMap = new HashMap<>();
	
	@SuppressWarnings("unchecked")
	private void confirmToExport(String defaultAppId) {
		// 是否为补丁安装包
		boolean patchChecked = (Boolean) getModel().getValue("patchchecked");
		// Checked before anything is written, so a bad patch version leaves no files behind.
		if (!checkPkVer(patchChecked)) {
			return;
		}
		List<String> appNumberList = new ArrayList<>();
		AppMetadata defaultAppMeta = this.appMetaServiceHelper.loadAppMetadataFromCacheById(defaultAppId, false);
		// 服务器dm目录下存放的压缩包名称：云编码-默认应用编码-dm.zip
		String defaultAppNum = defaultAppMeta.getNumber().toLowerCase();
		DynamicObject defaultCloudObject = BizCloudServiceHelp.getBizCloudByAppID(defaultAppId);
		String defaultCloudNum = defaultCloudObject.getString("number").toLowerCase();
		// Top-level package name, e.g. cloud "abc" and app "xyz" give "abc-xyz-dm".
		final String defaultAppPackageName = String.format("%1$s-%2$s-dm", defaultCloudNum, defaultAppNum);
		
		// 输出目录
		String defaultZipPath = this.getZipPath(defaultAppId);
		// 已选应用id Set
		Set<String> allSelectAppIdSet = new HashSet<>();
		// 获取所有选中应用
		List<String> selectAppList = getSelectAppIds("selectappids");
		if (selectAppList != null && !selectAppList.isEmpty()) {
			Map<String, Object> resultMap = metaConfirmToExport(selectAppList, defaultZipPath);
			// A failed metadata export stops the whole export. SQL or resource failures below only
			// leave their apps or jars out.
			if (!Boolean.parseBoolean(resultMap.get("success").toString())) {
				getView().showErrorNotification(resultMap.get("message").toString());
				return;
			}
			allSelectAppIdSet.addAll(selectAppList);
		}
		
		Map<String, Boolean> hasXmlMap = null;
		List<String> confSelectAppList = getSelectAppIds("confselectappids");
		if (confSelectAppList != null && !confSelectAppList.isEmpty()) {
			Map<String, Object> resultMap = confConfirmToExport(confSelectAppList, defaultZipPath);
			allSelectAppIdSet.addAll(confSelectAppList);

			Object hasXmlFlagObj = resultMap.get("hasxmlflag");
			if (hasXmlFlagObj != null) {
				hasXmlMap = (Map<String, Boolean>) hasXmlFlagObj;
			}
		}
		
		// SQL包
		DynamicObjectCollection sqlEntryColl = (DynamicObjectCollection) getModel().getEntryEntity("sqlentryentity");
		if (sqlEntryColl != null && !sqlEntryColl.isEmpty()) {
			Map<String, Object> resultMap = sqlConfirmToExport(sqlEntryColl, defaultZipPath);
			if (Boolean.parseBoolean(resultMap.get("success").toString())) {
				allSelectAppIdSet.addAll((Set<String>) resultMap.get("sqlapp"));
			}
		}
		
		// 资源包
		Map<String, Map<String, String>> md5Map = new HashMap<>();
		Map<String, Map<String, String>> shaMap = new HashMap<>();
		
		DynamicObjectCollection resourceEntryColl = (DynamicObjectCollection) getModel().getEntryEntity("sourceentryentity");
		Set<String> jarAppNumSet = null;
		if (resourceEntryColl != null && !resourceEntryColl.isEmpty()) {
			Map<String, Object> resultMap = resourceConfirmToExport(resourceEntryColl, defaultZipPath, md5Map, shaMap);
			if (Boolean.parseBoolean(resultMap.get("success").toString())) {
				jarAppNumSet = (Set<String>) resultMap.get("jarappnum");
			}
		}
		
		// Something must be selected: at least one app from any source or one resource row.
		if (allSelectAppIdSet.isEmpty() && resourceEntryColl.isEmpty()) {
			getView().showErrorNotification(ResManager.loadKDString("请至少选择一项进行导出。", "BizAppDeployTreePlugin_4", "bos-devportal-plugin", new Object[0]));
			return;
		}
		
		List<String> appZipNames = new ArrayList<>();
		Map<String, String> appMD5Map = new HashMap<>();
		Map<String, String> appSHAMap = new HashMap<>();
		// The per-app dm zip hashes are stored under "dm", next to the resource hashes already in
		// these maps, and both maps go into kdpkgs.xml.
		md5Map.put("dm", appMD5Map);
		shaMap.put("dm", appSHAMap);

		for (String selectAppId : allSelectAppIdSet) {
			try {
				AppMetadata selectAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(selectAppId, false);
				String selectAppNum = selectAppMeta.getNumber().toLowerCase();
				String selectAppVersion = devportalUtil.getAppVerion(selectAppNum);
				appNumberList.add(selectAppNum);
				// 创建单页面应用文件夹
				String deployDataExpPath = getDeployDataExportPath(defaultZipPath, selectAppNum);
				// 创建datamodel文件夹
				String datamodelPath = getDataModelPath(defaultZipPath, selectAppNum);
				// 创建安装包文件夹
				String mainPath = getMainPath(defaultZipPath, selectAppVersion, selectAppNum);
				
				File deployDataExpFile;
				try {
					deployDataExpFile = new File(deployDataExpPath).getCanonicalFile();
					if (!deployDataExpFile.exists()) {
						deployDataExpFile.mkdirs();
					}
				}catch (IOException e) {
					String errMsg = String.format(ResManager.loadKDString("安装包创建失败。失败原因：%s", "BizAppDeployTreePlugin_9", "bos-devportal-plugin", new Object[0]), e.getMessage());
					logger.error(errMsg);
					getView().showErrorNotification(errMsg);
					return;
				}
				
				logger.info(String.format("已选应用(%1$s)成功创建文件夹: %2$s", selectAppNum, deployDataExpPath));
				
				// A selected app with no entry here throws inside the try, and the export stops
				// with the stack trace shown.
				Map<String, List<Map<String, String>>> funcAppMap = selectAppFileInfoMap.get(selectAppId);
				Set<String> funcAppFileNameSet = funcAppMap.keySet();
				if (!funcAppFileNameSet.isEmpty()) {
					for (Map.Entry<String, List<Map<String, String>>> entry : funcAppMap.entrySet()) {
						List<Map<String, String>> sqlScriptList = entry.getValue();
						// Counts as false when there are no config results or no entry for this
						// app.
						boolean hasXmlFlag = hasXmlMap != null && hasXmlMap.get(selectAppId) != null
								&& hasXmlMap.get(selectAppId).booleanValue();
						AppPackageUtil.createAppXML(entry.getKey(), sqlScriptList, mainPath, hasXmlFlag);
					}
				}
				// 单页面安装包路径中创建datamodel文件
				AppPackageUtil.createDataModelXML(selectAppId, funcAppFileNameSet, datamodelPath);
				DynamicObject selectCloudObject = BizCloudServiceHelp.getBizCloudByAppID(selectAppId);
				String selectCloudNum = selectCloudObject.getString("number").toLowerCase();
				String appPackageName = String.format("%1$s-%2$s-dm", selectCloudNum, selectAppNum);
				appZipNames.add(appPackageName);
				
				List<String> fileList = new ArrayList<>();
				List<String> appSourceList = DevportalUtil.recursiveFiles(datamodelPath, fileList);
				StringBuilder appRelPathBuilder = new StringBuilder();
				appSourceList.forEach(appSource -> {
					// Keeps the path after the first "datamodel"; e.g. ".../datamodel/a/b.xml"
					// gives "/a/b.xml".
					int datamodelIndex = appSource.indexOf("datamodel");
					String appRelPath = appSource.substring(datamodelIndex + "datamodel".length());
					// filelist.txt is left out so the list never names itself.
					if (!appRelPath.endsWith("filelist" + ".txt")) {
						appRelPathBuilder.append(appRelPath);
						appRelPathBuilder.append(System.lineSeparator());
					}
				});
				String appInfoPath = String.format("%1$s%2$s%3$s", datamodelPath, File.separator, "filelist" + ".txt");
				createLogInfo(appRelPathBuilder.toString(), appInfoPath);
				
				// 把文件夹打包为appPackageName.zip,并删除文件夹
				zipDMFile(deployDataExpPath, appPackageName, defaultZipPath);
				String dmPath = String.format("%1$s%2$s%3$s%4$s%5$s.zip", defaultZipPath, File.separator, "dm", File.separator, appPackageName);
				getEncodeVal(null, dmPath, appMD5Map, appSHAMap);
				if (deployDataExpFile.exists()) {
					AppUtils.deleteKd(deployDataExpFile);
				}
			} catch (Exception e) {
				getView().showErrorNotification(ExceptionUtils.getExceptionStackTraceMessage(e));
				return;
			}
		}

		String detailErrorInfo = getPageCache().get("detailerrorinfo");
		InputStream zipInput = null;
		try {
			// Patch packages get kdpkgs.xml. Full packages get appInfo.xml instead.
			if (patchChecked) {
				// 版本号
				String pkVersion = (String) getModel().getValue("pkversion");
				// 安装包描述
				Object localeValueObj = getModel().getValue("pacckdescription");
				String pkgDesc = (localeValueObj == null) ? "" : ((OrmLocaleValue) localeValueObj).getLocaleValue();
				// 创建kdpkgs.xml文件
				AppPackageUtil.createKdpkgsXML(defaultAppId, pkVersion, pkgDesc, appZipNames, jarAppNumSet, defaultZipPath, md5Map, shaMap);
			}else {
				String appSequenceInfo = getPageCache().get("appsequenceinfo");
				if(StringUtils.isNotBlank(appSequenceInfo)) {
					// An app order cached on the page replaces the order collected in the loop.
					appNumberList = SerializationUtils.fromJsonString(appSequenceInfo, List.class);
				}
				// 存在应用包，则安装包根目录下创建appInfo.xml文件
				if (appNumberList != null && appNumberList.size() > 0) {
					String packagePath = defaultZipPath + File.separator + "appInfo.xml";
					AppPackageUtil.createAppInfo(defaultZipPath, appNumberList, packagePath);
				}
			}
			if (StringUtils.isNotBlank(detailErrorInfo)) {
				String packagePath = defaultZipPath + File.separator + "errorInfo.txt";
				createLogInfo(detailErrorInfo, packagePath);
			}
			
			DevportalUtil.zipFiles(appZipNames, defaultZipPath, defaultAppPackageName);
			String downloadPath = FileUtils.cleanString(defaultZipPath + File.separator + defaultAppPackageName + ".zip");
			String filePath = FileUtils.cleanString(DevportalUtil.checkFilePath(downloadPath));
			Path dowloadFilePath = Paths.get(filePath);
			File downloadFile = new File(downloadPath);
			if (downloadFile.exists()) {
				try(InputStream input = Files.newInputStream(dowloadFilePath)) {
					byte[] b = new byte[input.available()];
					int len = input.read(b);
					BigDecimal zipBigDecimal = new BigDecimal(len);
					BigDecimal kbBigDecimal = new BigDecimal(1024);
					// Dividing by 1024 (a power of two) always gives a terminating decimal, so
					// divide without a scale cannot throw; e.g. 1536 bytes becomes 1.5 and is
					// logged as "1.5kb".
					BigDecimal kb = zipBigDecimal.divide(kbBigDecimal);
					logger.info(String.format("安装包zip文件大小为：%s", kb.setScale(1, BigDecimal.ROUND_HALF_UP) + "kb"));
				}catch (Exception exception) {
					AppUtils.addLog("bos_devportal_bizapp", "io", exception.getMessage());
				}
			}
			zipInput = Files.newInputStream(dowloadFilePath);
			String zipName = defaultCloudNum + "-" + defaultAppNum;
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			String dataFormat = sdf.format(date);
			// The download name gets a yyyyMMddHHmmss stamp, so repeated exports get different
			// names.
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName + "-" + dataFormat + ".zip", zipInput, 5 * 1000);
			logger.info(url);
			this.saveTempAttPermInfo(url);
			getView().openUrl(url);
		} catch (IOException e) {
			getView().showErrorNotification(e.getMessage());
			return;
		} finally {
			// 清除页面缓存中的值
			clearValInPageCache("schemaarray", "selecttreenodes", "leftroot", "detailerrorinfo", "appidsvalue",
					"selectappids", "confselectappids", "confleftroot", "confrightroot", "confrootnode", "conflefttreeselectnodes");
			try {
				if (zipInput != null) {
					zipInput.close();
				}
				String filePath = FileUtils.cleanString(defaultZipPath);
				File zipFile = new File(filePath).getCanonicalFile();
				if (zipFile.exists()) {
					AppUtils.deleteKd(zipFile);
					// After the working directory is removed, its parent under the temp folder is
					// deleted too, but only when it is empty.
					String appNumberStr = BizAppDeployTreePlugin.LOCALPATH+File.separator+defaultAppPackageName;
					File appNumberPath = new File(FileUtils.cleanString(appNumberStr));
					if (appNumberPath.listFiles().length == 0) {
						boolean deleteFlag = appNumberPath.delete();
						logger.info(appNumberPath + "delete:" + deleteFlag);
					}
				}
			} catch (Exception ioExp) {
				AppUtils.addLog("bos_devportal_bizapp", "io", ioExp.getMessage());
			}
		}
		// Reached only when no IOException was caught, since that path returns early.
		getView().returnDataToParent("success");
		getView().close();
	}

	private boolean checkPkVer(boolean patchChecked) {
		boolean checkFlag = true;
		// 补丁安装包校验
		if (patchChecked) {
			// A version cached on the page wins over the running database version.
			String dbVersion = (String) getView().getPageCache().get("dbVersion");
			if(StringUtils.isBlank(dbVersion)) {
				dbVersion = DBVersion.getVer();
			}
			// The version needs at least two dot-separated parts, or the index on the next lines
			// throws.
			String[] DBversionInfo = dbVersion.split("\\.");
			String FirVersion = DBversionInfo[0];
    		String thiVersion = DBversionInfo[1];
    		// 补丁版本号
			String pkVersion = (String) getModel().getValue("pkversion");
    		// 版本号必填
    		if(StringUtils.isNotBlank(pkVersion)) {
    			// Example: with dbVersion "5.0.1" the pattern is "[5]\.[0]\.[0-9]{1,5}", which
    			// accepts "5.0.12" and rejects "5.1.12" and "5.0.123456".
    			boolean versionFlag = pkVersion.matches("[" + FirVersion + "]\\.[" + thiVersion + "]\\.[0-9]{1,5}");
    			if(!versionFlag) {
    				getView().showTipNotification(ResManager.loadKDString("请确保版本号前两位与当前苍穹版本号前两位保持一致。", "BizAppDeployTreePlugin_37", "bos-devportal-plugin", new Object[0]));
    				checkFlag = false;
    			}
    		}else {
    			getView().showTipNotification(ResManager.loadKDString("以补丁方式制作的安装包必须填写版本号。", "BizAppDeployTreePlugin_38", "bos-devportal-plugin", new Object[0]));
    			checkFlag = false;
    		}
		}
		return checkFlag;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> metaConfirmToExport(List<String> selectAppList, String defaultZipPath) {
		// Stays true unless an exception occurs. The first failing app ends the loop, and files
		// already written for earlier apps stay in place.
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("success", true);

		for (String selectAppId : selectAppList) {
			List<String> pageIds = new ArrayList<>();
			List<String> scriptIds = new ArrayList<>();
			List<String> appMetadataIds = new ArrayList<>();
			boolean appFlag = false;
			boolean cloudFlag = false;
			List<String> treeNodeList = new ArrayList<>();

			String selectAppNode = (String) getPageCache().get(selectAppId);
			if (StringUtils.isNotBlank(selectAppNode)) {
				TreeNode selectAppTreeNode = (TreeNode) SerializationUtils.fromJsonString(selectAppNode, TreeNode.class);
				AppPackageUtil.getTreeNodeChildren(selectAppTreeNode, treeNodeList);
			}

			for (String id : treeNodeList) {
				if (id.endsWith("_page")) {
					// Id form "x#<pageId>_page", e.g. "a#123_page" gives page id "123". Script ids
					// follow the same form.
					String pageSource = id.split("#")[1];
					String pageId = pageSource.substring(0, pageSource.indexOf("_page"));
					pageIds.add(pageId);
				} else if (id.endsWith("_script")) {
					String scriptSource = id.split("#")[1];
					String scriptId = scriptSource.substring(0, scriptSource.indexOf("_script"));
					scriptIds.add(scriptId);
				} else if (id.endsWith("#cld")) {
					cloudFlag = true;
				} else if (id.endsWith("#menu") || id.endsWith("#fp")) {
					appFlag = true;
					String appSource;
					// For "#hpce" ids the metadata key is the third and fourth "#" segments joined
					// back with "#"; otherwise it is the third segment.
					if (id.contains("#hpce")) {
						appSource = String.join("#", id.split("#")[2], id.split("#")[3]);
					} else {
						appSource = id.split("#")[2];
					}
					appMetadataIds.add(appSource);

				} else if (id.endsWith("#app")) {
					appFlag = true;
				}
			}

			AppMetadata selectAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(selectAppId, false);
			String selectAppNum = selectAppMeta.getNumber().toLowerCase();
			String selectAppVersion = DevportalUtil.getAppVerion(selectAppNum);

			DynamicObject selectCldObj = BizCloudServiceHelp.getBizCloudByAppID(selectAppId);
			String selectCloudId = selectCldObj.getPkValue().toString();

			// 创建安装包文件夹
			String mainPath = getMainPath(defaultZipPath, selectAppVersion, selectAppNum);
			String appPath = FileUtils.cleanString(String.format("%1$s%2$s%3$s", mainPath, File.separator, selectAppNum));
			try {
				File appFile = new File(appPath).getCanonicalFile();
				if (!appFile.exists()) {
					appFile.mkdirs();
				}
				// Registers the app's directory with an empty SQL list before anything is exported
				// into it.
				updateFileDirInfo(selectAppId, selectAppNum, new ArrayList<>());

				// 导出选中云
				if (cloudFlag) {
					DevportalUtil.expCloudMetadata(selectCloudId, appPath, "EXPORT_CLOUD");
				}
				// 导出选中应用或者选中功能节点
				if (appFlag) {
					List<DeployFile> list = getAppDeployFile(selectAppId, appMetadataIds, selectAppMeta);

					if (list.size() > 0) {
						String appIsv = AppMetaServiceHelper.getIsvByAppId(selectAppId);
						// The first deploy file is the main metadata. The rest are language files.
						String dymMeta = list.get(0).getFileContent();
						String dymFileName = list.get(0).getFileName();
						saveMetaFile(dymMeta, dymFileName, appPath);

						for (int i = 1; i < list.size(); i++) {
							String dymLangFileName = list.get(i).getFileName();
							String dymLangMeta = list.get(i).getFileContent();
							// 保存多语言file文件
							if(dymLangFileName.endsWith("zh_CN.appx")) {
								saveMetaFile(dymLangMeta, dymLangFileName, appPath);
							}else {
								if(!"kingdee".equals(appIsv)) {
									saveMetaFile(dymLangMeta, dymLangFileName, appPath);
								}
							}
						}
					}
				}

				// 导出选中表单
				if (!pageIds.isEmpty()) {
					for (String pageId : pageIds) {
						// Forms that no longer exist in bos_formmeta are skipped without an error.
						if (QueryServiceHelper.exists("bos_formmeta", pageId)) {
							DevportalUtil.expFormMetadata(pageId, appPath, "EXPORT_PAGE");
						}
					}
				}

				// 导出选中脚本
				if (!scriptIds.isEmpty()) {
					for (String scriptId : scriptIds) {
						DevportalUtil.expScriptMeta(scriptId, appPath);
					}
				}

				// 导出选中控制策略
				JSONArray schemaArray = JSONArray.parseArray((String) getPageCache().get("schemaarray"));
				if (schemaArray != null && !schemaArray.isEmpty()) {
					for (Object scheamIdObj : schemaArray) {

						String schemaId = (String) scheamIdObj;
						String schemaSqlName = String.format("%s.sql", schemaId);

						exportCustomSchemaSql(schemaId);
						MainEntityType type = MetadataServiceHelper.getDataEntityType("ide_controlschema");
						List<Map<String, String>> sqlList = new ArrayList<>();
						// Each schema is written as "<schemaId>.sql", a KSQL preinsdata script on
						// the ide_controlschema route key.
						sqlList.add(getSqlInfo(schemaSqlName, "preinsdata", "KSQL", type.getDBRouteKey()));
						updateFileDirInfo(selectAppId, selectAppNum, sqlList);
					}
				}
			} catch (Exception e) {
				resultMap.put("success", false);
				resultMap.put("message", e.getMessage());
				return resultMap;
			}
		}
		return resultMap;
	}
}
