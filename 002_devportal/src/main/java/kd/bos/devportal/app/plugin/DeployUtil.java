/*
 * Installs uploaded patch archives into the current environment and returns a JSON report whose
 * "detail" list holds one serialized DeployResultInfo tree per patch. install first reads every
 * archive through getDeployFileContent. That step files each entry's text into a per-call
 * TempRecord, keyed "patch@entry" or "patch@dmzip@entry", and builds a result tree of patch, dm
 * zip and file nodes. install then runs the deploy steps in a fixed order, and each step finds its
 * result node by splitting those keys on "@". Failures raise parent results through
 * updateParentDeployResult and shift the shared seq counter kept in TempRecord.
 */
package kd.bos.devportal.app.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.JAXBException;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.devportal.upgrade.entity.DeployResultEnum;
import kd.bos.devportal.upgrade.entity.DeployResultInfo;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.botp.DesignConvertRuleMeta;
import kd.bos.metadata.botp.DesignWriteBackRuleMeta;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployAppMetadata;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.deploy.DeployScript;
import kd.bos.metadata.deploy.DeployScriptBinder;
import kd.bos.metadata.devportal.DesignAppMeta;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.param.ParameterReader;
import kd.bos.schedule.dataentity.AbstractDeployEntity;
import kd.bos.schedule.dataentity.DeployScheduleEntity;
import kd.bos.schedule.dataentity.dao.ScheduleModelBinder;
import kd.bos.schedule.deploy.IScheduleDeployService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.sqlscript.PreInsDataScriptWriter;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.SAXReaderUtil;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Node;

public class DeployUtil {

	/**
	 * 本地缓存的请求大小最大20M
	 */
	private static final long LIMITSIZ = 20 * 1024 * 1024L;

	private static final String DATAMODEL = "datamodel";
	private static final String MAIN = "main";
	private static final String METADATA = "metadata";
	/**
	 * Marks schema SQL files by name, and deploySqlFile also strips it as the leading folder of a
	 * SQL path, e.g. "dbschema/a.sql" becomes "a.sql".
	 */
	private static final String DBSCHEMA = "dbschema";
	/**
	 * Same double use as DBSCHEMA, for pre-inserted data SQL files.
	 */
	private static final String PREINSDATA = "preinsdata";
	
	/**
	 * Resource project key passed to every ResManager.loadKDString call in this class for
	 * localized messages.
	 */
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

	
	/**
	 * 日志对象
	 */
	private static final Log logger = LogFactory.getLog(DeployUtil.class);
	
	/**
	 * 安装补丁
	 * @param patchUrlArr 补丁下载链接
	 * @param cloudId 指定安装云
	 */
	public static JSONObject install(JSONArray patchUrlArr, String cloudId) {

		// The "success" entry is set here and no later path changes it. The outcome of each patch
		// is carried only by the "detail" list built at the exits.
		JSONObject result = new JSONObject();
		result.put("success", "true");
		
		// A fresh TempRecord per call keeps the read contents, the name maps and the seq counter
		// private to this installation.
		TempRecord tempRecord = new TempRecord();
		
		// Without a cloudId the default cloud stays null. validateAppIndustry then skips its
		// check, and deployAppMeta passes null as the cloud unless the ISV rule picks the app's
		// own cloud.
		tempRecord.defaultCldId = StringUtils.isNotEmpty(cloudId) ? cloudId : tempRecord.defaultCldId;
		
		List<DeployResultInfo> deployResultList = new ArrayList<>();
		
		//标识，前后端统一标识同一数据的写入
		long logId = DB.genGlobalLongId();

		for (Object obj : patchUrlArr) {
			// Each element is a one-key object mapping a patch name to its temp file URL, e.g.
			// {"p1.zip": url}; only the first key is read.
			JSONObject patchUrlObj = (JSONObject) obj;
			String patchName = patchUrlObj.keySet().stream().findFirst().get();
			String patchUrl = patchUrlObj.getString(patchName);

			setInfoLog(String.format("开始读取补丁包 %s 的文件内容", patchName));
			
			// Reading only registers content in tempRecord and builds result nodes; nothing is
			// deployed yet.
			DeployResultInfo patchDeployInfo = getDeployFileContent(patchName, patchUrl, tempRecord);

			deployResultList.add(patchDeployInfo);
			// Reading stops at the first patch whose result is FAIL. Only that patch's tree goes
			// into "detail", no deploy step runs, and later patches in the array are never read.
			if(StringUtils.equalsIgnoreCase(patchDeployInfo.getResult(), DeployResultEnum.FAIL.getCode())) {
				List<String> deployErrList = new ArrayList<>();
				deployErrList.add(SerializationUtils.toJsonString(patchDeployInfo));
				result.put("detail", deployErrList);
				return result;
			}
		}

		// Steps run in a fixed order: dbschema SQL, then preinsdata SQL, then portal schemas,
		// clouds and apps. Each step runs only when reading found files of its kind.
		if (!tempRecord.dbschemaSqlInfo.isEmpty()) {
			deploySqlFile(DBSCHEMA, deployResultList, tempRecord);
		}
		if (!tempRecord.preinsdataSqlInfo.isEmpty()) {
			deploySqlFile(PREINSDATA, deployResultList, tempRecord);
		}
		if (!tempRecord.portalSchemaInfo.isEmpty()) {
			deployPortalSchema(deployResultList, tempRecord);
		}
		// 部署业务云
		if (!tempRecord.cloudInfo.isEmpty()) {
			deployCloudMeta(deployResultList, tempRecord);
		}
		// 部署设计态应用
		if (!tempRecord.appInfo.isEmpty()) {
			deployAppMeta(deployResultList, logId, tempRecord);
		}
		
		// Collects each missing app id once per file that names it, so the same id can appear more
		// than once.
		List<String> notExist = new ArrayList<>();
		
		// 校验元数据所属应用在当前环境是否存在
		for (Map.Entry<String, List<String>> entry: tempRecord.sourceAppIds.entrySet()) {
			List<String> appIdList = entry.getValue();
			String fileFullName = entry.getKey();
			if (null == appIdList || appIdList.isEmpty()) {
				continue;
			}
			for (String bizAppId : appIdList) {
				boolean bizAppExist = QueryServiceHelper.exists("bos_devportal_bizapp", bizAppId);
				if(!bizAppExist) {
					notExist.add(bizAppId);
					String errMsg = String.format(ResManager.loadKDString("所属应用(id:%s)在当前环境不存在，请先安装该应用。", "DeployUtil_0", BOS_DEVPORTAL_PLUGIN), bizAppId);
					// A key with two parts is a file at the top of the patch, and one with three
					// parts is a file inside a dm zip. The error goes on that file's node and is
					// raised up to the patch.
					String[] fileNameArr = fileFullName.split("@");
					int fileNameCnt = fileNameArr.length;
					
					DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
					if (patchDeployInfo == null) {
						// A missing patch node ends install here with only the "success" entry and
						// no "detail".
						return result;
					}
					
					List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
					if(fileNameCnt == 2) {
		
						DeployResultInfo appDeployResult = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
						if(appDeployResult == null) {
							return result;
						}
						appDeployResult.addErrorMsg(errMsg);
						updateParentDeployResult(patchDeployInfo, appDeployResult);
						
					}else if(fileNameCnt == 3) {
						DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
						List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
						DeployResultInfo appDeployResult = getDeployResultInfo(dmEntryDeployInfoList, fileNameArr[2]);
						if (appDeployResult != null) {
							appDeployResult.addErrorMsg(errMsg);
						}
						updateParentDeployResult(dmZipDeployInfo, appDeployResult);
						updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
					}
				}
			}
		}
		
		// Any missing source app stops the run before pages, rebuilds, scripts, workflows,
		// conversion rules and schedules. SQL, portal schemas, clouds and apps have already been
		// deployed by then.
		if(!notExist.isEmpty()) {
			result.put("detail", deployResultList.stream().map(SerializationUtils::toJsonString).collect(Collectors.toList()));
			return result;
		}
		
		// deployPageMeta fills both lists. runtimeFormIdList gets the master id (or the form id)
		// of each .dym page for rebuilding, and designformIdList gets the design form ids.
		List<String> runtimeFormIdList = new ArrayList<>();
		List<String> designformIdList = new ArrayList<>();
		
		if (!tempRecord.pageInfo.isEmpty()) {
			deployPageMeta(designformIdList, runtimeFormIdList, deployResultList, logId, tempRecord);
		}

		// Rebuilding must follow deployPageMeta and deployAppMeta, because those steps fill
		// rebuildPageInfos and rebuildAppInfos.
		if (!tempRecord.rebuildPageInfos.isEmpty() || !tempRecord.rebuildAppInfos.isEmpty()) {
			rebuildMetaData(runtimeFormIdList, deployResultList, tempRecord);
		}
		if (tempRecord.scriptInfo.size() > 0) {
			deployScript(deployResultList, tempRecord);
		}
		if (tempRecord.wfInfo.size() > 0) {
			deployWorkflow(deployResultList, tempRecord);
		}
		if (tempRecord.botpInfo.size() > 0) {
			deployBotp(deployResultList, tempRecord);
		}
		if (!tempRecord.scheduleInfo.isEmpty()) {
			deploySchedule(deployResultList, tempRecord);
		}
		// Runs after scripts are deployed and covers only the .dym pages deployed in this call.
		if (!designformIdList.isEmpty()) {
			updateRelationOfPageAndScript(designformIdList);
		}
		
		// Each patch tree is serialized to a JSON string, one list element per patch, whatever its
		// result.
		result.put("detail", deployResultList.stream().map(SerializationUtils::toJsonString).collect(Collectors.toList()));

		return result;
	}

	/**
	 * Scratch state shared by every step of one install call. Content maps are keyed by the full
	 * names built in updateDeployFileMap. patchNameSet, dmZipFileMap and deployFileMap let the SQL
	 * and app steps walk the patch → dm zip → file hierarchy, while the other steps only split the
	 * keys.
	 */
	private static class TempRecord {

		/**
		 * 默认业务云id
		 */
		private String defaultCldId = null;
		/**
		 * 标识所有脚本,节点的部署顺序（值是顺序号最大值）
		 */
		private int seq = 0;
		/**
		 * 记录元数据来源应用ID
		 */
		private Map<String, List<String>> sourceAppIds = new HashMap<>();
		/**
		 * 补丁文件名集合
		 */
		private Set<String> patchNameSet = new HashSet<>();
		/**
		 * 补丁名与其补丁包下dm目录的压缩包文件名集合映射关系
		 */
		private Map<String, Set<String>> dmZipFileMap = new HashMap<>();
		
		/**
		 * dm目录下压缩包名与其包内包含的部署文件名集合映射关系
		 */
		private Map<String, Set<String>> deployFileMap = new HashMap<>();
		/**
		 * datamodel.xml文件在补丁包的路径与文件内容映射关系
		 */
		private Map<String, String> dataModelXmlInfo = new HashMap<>();
		/**
		 * app.xml文件在补丁包的路径与文件内容映射关系
		 */
		private Map<String, String> appXMLInfo = new HashMap<>();
		/**
		 * 业务云文件名与文件内容映射关系
		 */
		private Map<String, String> cloudInfo = new HashMap<>();
		/**
		 * 设计态应用文件名与文件内容映射关系
		 */
		private Map<String, String> appInfo = new HashMap<>();
		
		/**
		 * 待重建的应用文件名与应用id映射关系
		 */
		private Map<String, String> rebuildAppInfos = new HashMap<>();
		
		/**
		 * 设计态表单文件名与文件内容映射关系
		 */
		private Map<String, String> pageInfo = new HashMap<>();
		/**
		 * 待重建的表单文件名与主元数据id映射关系
		 */
		private Map<String, String> rebuildPageInfos = new HashMap<>();
		/**
		 * sql文件在补丁包的路径与文件内容映射关系
		 */
		private Map<String, String> dbschemaSqlInfo = new HashMap<>();
		
		/**
		 * Preinsdata SQL contents, keyed the same way as dbschemaSqlInfo. Stays empty when the
		 * ignoresql public parameter is on.
		 */
		private Map<String, String> preinsdataSqlInfo = new HashMap<>();

		/**
		 * Script files ending in ks or .ts. Each script's bizappid is also added to sourceAppIds.
		 */
		private Map<String, String> scriptInfo = new HashMap<>();
		/**
		 * Workflow files ending in process, passed as text to WorkflowServiceHelper.deployModel.
		 */
		private Map<String, String> wfInfo = new HashMap<>();
		/**
		 * Conversion (cr, crx) and write-back (wb, wbx) rule files, deployed through
		 * MetadataDao.deployMetadata.
		 */
		private Map<String, String> botpInfo = new HashMap<>();
		/**
		 * xml files whose name contains t_bas_cardconfig, written through PreInsDataScriptWriter
		 * in deployPortalSchema.
		 */
		private Map<String, String> portalSchemaInfo = new HashMap<>();
		/**
		 * Files ending in schdata, deserialized into DeployScheduleEntity in deploySchedule.
		 */
		private Map<String, String> scheduleInfo = new HashMap<>();
		
		/**
		 * 保存dm目录下压缩包的执行顺序
		 */
		private Set<String> dmZipDeploySequenceSet = new LinkedHashSet<>();
		
	}

	/**
	 * Rebuilds the t_meta_scriptrelpage rows for the given design pages. Old rows for all listed
	 * pages are deleted first. Then one row is saved per distinct type-1 plugin found on the form
	 * and, for bill forms, also on its list, mobile list and mobile metadata.
	 */
	private static void updateRelationOfPageAndScript(List<String> designformIdList) {
		SqlBuilder sb = new SqlBuilder();
		// The delete runs before any page is read. A page whose metadata reads as null or throws
		// therefore ends up with no rows at all.
		sb.append("delete from t_meta_scriptrelpage where ");
		sb.appendIn("fpageid", designformIdList.toArray());
		DB.execute(DBRoute.meta, sb);
		Map<String, Map<String, Plugin>> datas = new HashMap<>();
		int count = 0;
		for (String id : designformIdList) {
			try {
				FormMetadata metadata = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
				if (metadata == null) {
					continue;
				}
				FormAp formAp = metadata.getRootAp();
				// The page-script relation form itself is passed over.
				if (StringUtils.equals("bos_devp_pagerelscript", formAp.getKey())) {
					continue;
				}
				// Keyed by getFpk, so a script attached to both the form and its list yields one
				// row per page, and the plugin met last decides the enable flag.
				Map<String, Plugin> ksIds = new HashMap<>();
				addKSRefId(ksIds, formAp.getPlugins());
				if (formAp instanceof BillFormAp) {
					BillFormAp bfAp = (BillFormAp) formAp;
					FormMetadata meta;
					List<Plugin> plugins;

					meta = bfAp.getListMeta();
					if (meta != null) {
						plugins = meta.getRootAp().getPlugins();
						addKSRefId(ksIds, plugins);
					}

					meta = bfAp.getMobListMeta();
					if (meta != null) {
						plugins = meta.getRootAp().getPlugins();
						addKSRefId(ksIds, plugins);
					}

					meta = bfAp.getMobMeta();
					if (meta != null) {
						plugins = meta.getRootAp().getPlugins();
						addKSRefId(ksIds, plugins);
					}
				}
				// If designformIdList holds an id twice, put returns the earlier map and its size
				// is taken back. count then stays the total of the maps finally kept: two listings
				// with 3 scripts each give 3 + (3 - 3) = 3.
				Map<String, Plugin> oldKsIds = datas.put(metadata.getId(), ksIds);
				count += ksIds.size() - (oldKsIds == null ? 0 : oldKsIds.size());
			} catch (Exception e) {
				setInfoLog(String.format("构建脚本引用关系异常,formId=%s,msg=%s", id, e.getMessage(), e));
			}
		}
		// No page had a type-1 plugin, so there is nothing to save.
		if (count == 0) {
			return;
		}
		// Both arrays are sized to count, so the loop below uses each generated id and each slot
		// exactly once.
		DynamicObject[] objs = new DynamicObject[count];
		long[] pkids = DB.genGlobalLongIds(count);
		if (datas.size() == 0) {
			return;
		}
		// The row type is built from the ScriptRelPageEntity.xml resource on the classpath.
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(
				DeployScriptBinder.class.getResource("/SystemEntity/ScriptRelPageEntity.xml"));
		int i = 0;

		for (Map.Entry<String, Map<String, Plugin>> it : datas.entrySet()) {
			for (Map.Entry<String, Plugin> sub : it.getValue().entrySet()) {
				DynamicObject obj = new DynamicObject(mainEntityType);
				obj.set("id", pkids[i]);
				obj.set("pageid", it.getKey());
				obj.set("scriptid", sub.getKey());
				// The flag is stored as the string "1" or "0".
				obj.set("enable", sub.getValue().isEnabled() ? "1" : "0");
				objs[i] = obj;
				i++;
			}
		}
		// All relation rows are written in a single save call.
		BusinessDataWriter.save(mainEntityType, objs);
	}

	/**
	 * Adds every plugin of type 1 to ksIds under its getFpk value; a later plugin with the same
	 * key replaces the earlier one. Plugins of other types are ignored.
	 */
	private static void addKSRefId(Map<String, Plugin> ksIds, List<Plugin> list) {
		Plugin plugin;
		for (int i = 0; i < list.size(); i++) {
			plugin = list.get(i);
			if (1 == plugin.getType()) {
				ksIds.put(plugin.getFpk(), plugin);
			}
		}
	}
	
	
	/**
	 * 解析安装包读取其压缩包中的元数据内容和sql部署内容
	 * @param patchName 补丁包名
	 * @param patchUrl 补丁下载链接
	 * @param tempRecord 临时缓存
	 */
	private static DeployResultInfo getDeployFileContent(String patchName, String patchUrl, TempRecord tempRecord) {

		// The patch node is named after the patch and gets one sub node per top-level entry that
		// is read.
		DeployResultInfo patchDeployInfo = new DeployResultInfo(patchName);

		// Patch archives are read from the shared temp file cache by their URL.
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();

		//读取补丁文件包内文件
		try (InputStream inputStream = cache.getInputStream(patchUrl);
			ZipInputStream zipInputStream=new ZipInputStream(inputStream)){
			//读取补丁包第一个文件，用于判断补丁包是否有文件
			ZipEntry zipEntry = zipInputStream.getNextEntry();
			// This first pass opens the archive only to check that it has at least one entry. An
			// empty archive fails the patch before anything is registered in tempRecord.
			if(zipEntry == null) {
				String errMsg = ResManager.loadKDString("补丁文件有误，不包含任何可部署的文件，请检查后重新上传！", "DeployUtil_1", 
						BOS_DEVPORTAL_PLUGIN);
				patchDeployInfo.addErrorMsg(errMsg);
				setErrorLog(errMsg);
				return patchDeployInfo;
			}
		} catch (Exception e) {
			// Failing to open or read the archive also fails the patch with the stack trace as its
			// message.
			String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
			patchDeployInfo.addErrorMsg(errMsg);
			setErrorLog(errMsg);
			return patchDeployInfo;
		}
		
		
		//写入补丁包名集合
		tempRecord.patchNameSet.add(patchName);
		
		// dmZipSet is registered before the scan, so later steps get an empty set rather than null
		// for a patch with no dm zips; it collects "patch@dmzip" names.
		Set<String> dmZipSet = new HashSet<>();
		tempRecord.dmZipFileMap.put(patchName, dmZipSet);

		// The second pass reopens the archive from its start to walk every entry.
		try (InputStream inStream = cache.getInputStream(patchUrl);
			ZipInputStream zipInputStream=new ZipInputStream(inStream)){
			
			ZipEntry zipEntry = null;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				if (zipEntry.isDirectory()) {
					continue;
				}
				String zipEntryFileName = zipEntry.getName();
				// Converts platform separators to "/" so the name matches the "/"-built lookup
				// keys used later; where the separator is already "/" nothing changes.
				zipEntryFileName = zipEntryFileName.replace(File.separator, "/");
				// A node is made for every entry, but only some branches below attach it to the
				// patch.
				DeployResultInfo zipEntryDeployInfo = new DeployResultInfo(zipEntryFileName);
				
				setInfoLog(String.format("开始读取补丁 %1$s 中文件 %2$s 的内容", patchName, zipEntryFileName));
				// The package descriptor is passed over without a result node.
				if ("kdpkgs.xml".equals(zipEntryFileName)) {
					continue;
				}
				// 读取错误日志文件
				else if ("errorInfo.txt".equals(zipEntryFileName)) {
					// The packaged error log becomes a warning on the patch node itself, not a
					// failure.
					String content = AppPackageUtil.readFileContent(zipInputStream);
					String errMsg = StringUtils.join(new String[] {String.format(
							ResManager.loadKDString("安装包存在错误日志errorInfo.txt。详情如下：%s", "DeployUtil_2", BOS_DEVPORTAL_PLUGIN), content), System.lineSeparator()});
					patchDeployInfo.addWarnMsg(errMsg);
					setErrorLog(errMsg);
					continue;
				} else if ("appInfo.xml".equals(zipEntryFileName)) {
					// appInfo.xml is parsed as XML, and each AppSeq id is appended in document
					// order to dmZipDeploySequenceSet, which deployAppMeta uses to order dm zips.
					// That set is shared by all patches of the call and keeps only the first
					// occurrence of an id.
					String content = AppPackageUtil.readFileContent(zipInputStream);
					Document document = SAXReaderUtil.parseText(content);
					// 读取appInfo.xml记录部署顺序
					List<Node> nodeList = document.selectNodes("/AppDataModel/AppSeq/@id");
					for (Node node : nodeList) {
						Attribute attr = (Attribute) node;
						String selectAppNum = attr.getStringValue();
						setInfoLog(String.format("dm目录下元数据补丁包执行顺序: 第%1$s个: %2$s", nodeList.indexOf(node), selectAppNum));
						tempRecord.dmZipDeploySequenceSet.add(selectAppNum);
					}
					continue;
				}
				
				// 略过jar的压缩包
				else if ((zipEntryFileName.startsWith("jar") && zipEntryFileName.endsWith(".zip"))
						|| (zipEntryFileName.startsWith("res") && zipEntryFileName.endsWith(".zip"))) {
					// Archives named jar*.zip or res*.zip are passed over without a result node.
					continue;

				}
				
				else if ((zipEntryFileName.endsWith(".zip") && zipEntryFileName.startsWith("dm"))) {

					// A name such as "p1.zip@a-dm.zip" identifies this dm zip in dmZipSet, in
					// deployFileMap and as the prefix of its files' keys.
					String dmZipFileFullName = String.format("%1$s@%2$s", patchName, zipEntryFileName);
					dmZipSet.add(dmZipFileFullName);

					try {
						// The whole nested archive is read into memory and walked as a second
						// ZipInputStream.
						byte[] ret = AppPackageUtil.readFileContentToByteArr(zipInputStream);

						ZipInputStream dmZipIn = new ZipInputStream(new ByteArrayInputStream(ret));
						ZipEntry dmZipEntry = null;
						while ((dmZipEntry = dmZipIn.getNextEntry()) != null) {
							if (dmZipEntry.isDirectory()) {
								continue;
							}
							String dmZipEntryFileName = dmZipEntry.getName();
							// Any entry whose name contains filelist.txt is passed over.
							if (dmZipEntryFileName.contains("filelist.txt")) {
								continue;
							}
							dmZipEntryFileName = dmZipEntryFileName.replace(File.separator, "/");
							DeployResultInfo dmZipEntryDeployInfo = new DeployResultInfo(dmZipEntryFileName);

							setInfoLog(String.format("开始读取元数据补丁(%1$s)中文件 %2$s 的内容...", zipEntryFileName,
									dmZipEntryFileName));

							boolean isIgnore = false;
							boolean isReadDmZipEntryFileSuccess;
							Object errMsgObj;
							try {
								// Passing the "patch@dmzip" name gives each inner file a
								// three-part key.
								Map<String, Object> retMap = getMetadataContent(dmZipFileFullName, dmZipEntryFileName,
										dmZipIn, tempRecord);
								isReadDmZipEntryFileSuccess = Boolean.parseBoolean(retMap.get("success").toString());
								errMsgObj = retMap.get("message");
								isIgnore = Boolean.parseBoolean(retMap.get("ignore").toString());
							} catch (Exception e) {
								isReadDmZipEntryFileSuccess = false;
								errMsgObj = String.format(ResManager.loadKDString("补丁包读取失败，详情如下：%s", "DeployUtil_3", BOS_DEVPORTAL_PLUGIN), ExceptionUtils.getExceptionStackTraceMessage(e));
								setErrorLog(errMsgObj.toString());
							}
							
							// Ignored entries (xml files and unsupported suffixes) get no node,
							// and their message is dropped. Other entries are attached, and their
							// read outcome raises the dm zip node.
							if (!isIgnore) {
								zipEntryDeployInfo.addSubDeployResultInfo(dmZipEntryDeployInfo);
								updateParentDeployResult(zipEntryDeployInfo, isReadDmZipEntryFileSuccess);
							}
							
							// 读取失败则直接结束
							if (!isReadDmZipEntryFileSuccess) {
								// On a failed read the error goes on the file node and on the
								// patch. The method then returns before this dm zip node is
								// attached to the patch.
								dmZipEntryDeployInfo.addErrorMsg(errMsgObj.toString());
								updateParentDeployResult(zipEntryDeployInfo, isReadDmZipEntryFileSuccess);
								patchDeployInfo.addErrorMsg(errMsgObj.toString());
								return patchDeployInfo;
							}
							
						}
					} catch (Exception e) {
						// A failure while walking the nested archive itself marks only this dm zip
						// node, and scanning goes on with the next top-level entry.
						String errMsg = String.format(ResManager.loadKDString("补丁包读取失败，详情如下：%s", "DeployUtil_3", BOS_DEVPORTAL_PLUGIN), ExceptionUtils.getExceptionStackTraceMessage(e));
						setErrorLog(errMsg);
						zipEntryDeployInfo.addErrorMsg(errMsg);
					}
					// Attaches the dm zip node and lets its result raise the patch.
					patchDeployInfo.addSubDeployResultInfo(zipEntryDeployInfo);
					updateParentDeployResult(patchDeployInfo, zipEntryDeployInfo);
					continue;
				}

				// Any other top-level file is read with patchName as prefix, so its key has two
				// parts.
				boolean isIgnore = false;
				boolean isReadFileSuccess;
				Object errMsgObj;
				try {
					Map<String, Object> retMap = getMetadataContent(patchName, zipEntryFileName, zipInputStream, tempRecord);
					isReadFileSuccess = Boolean.parseBoolean(retMap.get("success").toString());
					errMsgObj = retMap.get("message");
					isIgnore = Boolean.parseBoolean(retMap.get("ignore").toString());
				} catch (Exception e) {
					isReadFileSuccess = false;
					errMsgObj = String.format(ResManager.loadKDString("补丁包读取失败，详情如下：%s", "DeployUtil_3", BOS_DEVPORTAL_PLUGIN), ExceptionUtils.getExceptionStackTraceMessage(e));
					setErrorLog(errMsgObj.toString());
				}
				
				// An ignored top-level file stays in the tree; its message, if any, becomes a
				// warning.
				if (isIgnore) {
					if(errMsgObj != null) {
						zipEntryDeployInfo.addWarnMsg(errMsgObj.toString());
					}else {
						setInfoLog(String.format("/*DeployUtil*/ deploy file:%s ,isIgnore=true,errMsg is null", zipEntryFileName));
					}
				}
				
				// Top-level file nodes are attached whether or not they were ignored.
				patchDeployInfo.addSubDeployResultInfo(zipEntryDeployInfo);
				
				updateParentDeployResult(patchDeployInfo, zipEntryDeployInfo);
				// 读取补丁文件失败，则直接结束
				if (!isReadFileSuccess) {
					if(errMsgObj != null) {
						zipEntryDeployInfo.addErrorMsg(errMsgObj.toString());
					}else {
						setInfoLog(String.format("/*DeployUtil*/ faild to read file %s,but errMsg is null", zipEntryFileName));
					}
					
					// A failed top-level read ends the scan, and entries after it are not read.
					return patchDeployInfo;
				}
				
			}
			
			setInfoLog(String.format("共读取到补丁包%1$s中dm目录下含有%2$s个元数据补丁包", patchName, dmZipSet.size()));

		} catch (Exception e) {
			// A failure of the outer scan marks the patch and keeps whatever was registered up to
			// that point.
			String errMsg = String.format(ResManager.loadKDString("补丁包读取失败，详情如下：%s", "DeployUtil_3", BOS_DEVPORTAL_PLUGIN), ExceptionUtils.getExceptionStackTraceMessage(e));
			setErrorLog(errMsg);
			patchDeployInfo.addErrorMsg(errMsg);
		}

		return patchDeployInfo;
	}

	/**
	 * 解析补丁包内元数据内容
	 * 
	 * @param dmZipFileFullName dm目录下压缩包路径名
	 * @param fileName 包内文件名
	 * @param zipInputStream 解析文件的zipInputStream
	 * @param tempRecord 临时存储map列表
	 * @throws IOException
	 */
	private static Map<String, Object> getMetadataContent(String dmZipFileFullName, String fileName,
			ZipInputStream zipInputStream, TempRecord tempRecord) throws IOException {

		// Reads one entry's text and registers its full name. It then files the content into the
		// TempRecord map chosen by the first suffix test that matches. The returned map carries
		// "success", "ignore" and an optional "message" for the caller.
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("success", true);
		resultMap.put("ignore", false);

		//读取压缩包流内文件内容
		String fileContent = AppPackageUtil.readFileContent(zipInputStream);
		// An empty or blank file fails the read, and it is not registered anywhere.
		if(StringUtils.isBlank(fileContent)) {
			resultMap.put("success", false);
			resultMap.put("message", String.format(
					ResManager.loadKDString("补丁读取失败, 文件 %s 内容为空", "DeployUtil_4", BOS_DEVPORTAL_PLUGIN), fileName));
			return resultMap;
		}
		// Registration happens before the type dispatch, so every non-blank file of a dm zip is
		// listed in deployFileMap, xml files included.
		String fileFullName = updateDeployFileMap(dmZipFileFullName, fileName, tempRecord);

		// app 系列名 appx 系列命名
		if (fileName.endsWith("app") || fileName.endsWith("appx")) {

			// Both .app and .appx contents are stored. Only .app files get the industry check here
			// and are later deserialized in deployAppMeta.
			tempRecord.appInfo.put(fileFullName, fileContent);

			if (fileName.endsWith("app")) {
				Map<String, Object> retMap = validateAppIndustry(fileContent, tempRecord);
				// An industry mismatch turns into a read failure, which stops install before any
				// deploy step runs.
				if(!Boolean.parseBoolean(retMap.get("isequal").toString())) {
					resultMap.put("success", retMap.get("isequal"));
					resultMap.put("message", retMap.get("message"));
				}
			}
		}

		// 业务云 cld 系列名 cldx 系列命名
		else if (fileName.endsWith("cld") || fileName.endsWith("cldx")) {
			tempRecord.cloudInfo.put(fileFullName, fileContent);
		}
		
		// dym 系列名 dymx 系列命名
		else if (fileName.endsWith("dym") || fileName.endsWith("dymx")) {
			tempRecord.pageInfo.put(fileFullName, fileContent);
			// Only .dym pages supply a bizappid to sourceAppIds, so .dymx pages are deployed
			// without that check.
			if (fileName.endsWith("dym")) {
				DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
				serializer.setColloctionIgnorePKValue(true);
				DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(fileContent, null);
				String bizAppId = deployNew.getBizappId();
				tempRecord.sourceAppIds.put(fileFullName, Collections.singletonList(bizAppId));
			}
		} else if (fileName.endsWith("ks") || fileName.endsWith(".ts")) {
			// Every script in the file contributes its bizappid, so one file can name several
			// apps.
			tempRecord.scriptInfo.put(fileFullName, fileContent);
			DcxmlSerializer serializer = new DcxmlSerializer(DeployScript.getDCBinder());
			serializer.setColloctionIgnorePKValue(true);
			DeployScript deployNew = (DeployScript) serializer.deserializeFromString(fileContent, null);
			List<DynamicObject> designDatas = deployNew.getScripts();
			List<String> appIdList = new ArrayList<>(designDatas.size());
			for (DynamicObject dyn : designDatas) {
				String bizAppId = dyn.getString("bizappid");
				appIdList.add(bizAppId);
			}
			tempRecord.sourceAppIds.put(fileFullName, appIdList);
		} else if (fileName.endsWith("process")) {
			tempRecord.wfInfo.put(fileFullName, fileContent);
		} else if (fileName.endsWith("cr") || fileName.endsWith("crx") || fileName.endsWith("wb") || fileName.endsWith("wbx")) {
			tempRecord.botpInfo.put(fileFullName, fileContent);
			DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
			serializer.setColloctionIgnorePKValue(true);
			DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(fileContent, null);
			// Only the first design meta of a .cr or .wb file is read for its app id; crx and wbx
			// files add none.
			if (fileName.endsWith("cr")) {
				DesignConvertRuleMeta designConvertRuleMeta = (DesignConvertRuleMeta) deployNew.getDesignMetas().get(0);
				String bizAppId = designConvertRuleMeta.getBizappId();
				tempRecord.sourceAppIds.put(fileFullName, Collections.singletonList(bizAppId));
			} else if (fileName.endsWith("wb")) {
				DesignWriteBackRuleMeta designWriteBackRuleMeta = (DesignWriteBackRuleMeta) deployNew.getDesignMetas()
						.get(0);
				String bizAppId = designWriteBackRuleMeta.getBizappId();
				tempRecord.sourceAppIds.put(fileFullName, Collections.singletonList(bizAppId));
			}
		} else if (fileName.contains(DBSCHEMA) && fileName.endsWith("sql")) {
			// With ignoresql on, the SQL is not registered, so deploySqlFile has nothing to run,
			// yet the file still gets an unflagged node.
			if (!isIgnoreSql()) {
				tempRecord.dbschemaSqlInfo.put(fileFullName, fileContent);
			}
		} else if (fileName.contains(PREINSDATA) && fileName.endsWith("sql")) {
			if (!isIgnoreSql()) {
				tempRecord.preinsdataSqlInfo.put(fileFullName, fileContent);
			}
		}
		
		else if (fileName.endsWith(".xml") && !fileName.contains("t_bas_cardconfig")
				&& !fileName.equals("appInfo.xml")) {
			// 登记文件内容
			if (fileName.endsWith("datamodel.xml")) {
				// datamodel.xml contents are the entry points deploySqlFile and deployAppMeta use
				// to locate each app's app.xml.
				tempRecord.dataModelXmlInfo.put(fileFullName, fileContent);
			} else {
				// Any other xml here is kept as an app.xml candidate, looked up later by its full
				// key.
				tempRecord.appXMLInfo.put(fileFullName, fileContent);
			}
			
			// Marked as ignored so inner xml files get no result node; their content is only used
			// for lookups.
			resultMap.put("ignore", true);
			
		} else if (fileName.contains("t_bas_cardconfig") && fileName.endsWith(".xml")) {
			// Card configuration xml goes to the portal schema step.
			tempRecord.portalSchemaInfo.put(fileFullName, fileContent);
		} else if (fileName.endsWith("schdata")) {
			tempRecord.scheduleInfo.put(fileFullName, fileContent);
		} else {
			resultMap.put("ignore", true);
			// For a name with no dot, lastIndexOf gives -1 and the whole name is shown as the
			// suffix. For "a/b.txt" the message shows "txt".
			resultMap.put("message",String.format(ResManager.loadKDString("后缀类型为 %s 的文件不支持在开发平台导入", "DeployUtil_5", BOS_DEVPORTAL_PLUGIN), fileName.substring(fileName.lastIndexOf(".")+1)));
			
		}
		// Logs only the key and the content length, not the content.
		setInfoLog(String.format("读取到文件%1$s的内容, 长度: %2$s", fileFullName, fileContent.length()));
		return resultMap;
	}

	private static String updateDeployFileMap(String dmZipFileFullName, String deployFileName, TempRecord tempRecord) {
		String fullFileName = deployFileName;
		if (StringUtils.isNotBlank(dmZipFileFullName)) {
			fullFileName = String.format("%1$s@%2$s", dmZipFileFullName, deployFileName);
			addValue(tempRecord.deployFileMap, dmZipFileFullName, fullFileName);
		}
		return fullFileName;
	}

	/**
	 * 往集合添加值
	 * 
	 * @param map    集合
	 * @param key    键
	 * @param newVal 新增值
	 */
	private static void addValue(Map<String, Set<String>> map, String key, String newVal) {
		// A missing or empty set is replaced by a new HashSet, so afterwards the key always maps
		// to a set holding newVal.
		Set<String> oldValSet = map.get(key);
		if (oldValSet == null || oldValSet.isEmpty()) {
			oldValSet = new HashSet<>();
		}
		oldValSet.add(newVal);
		map.put(key, oldValSet);
	}
	
	/**
	 * 校验应用所属的行业与云的所属的行业是否一致
	 * @param content 序列化后的应用数据
	 * @param tempRecord 临时缓存
	 */
	private static Map<String, Object> validateAppIndustry(String content, TempRecord tempRecord) {
		
		// Starts as a match, so any case not tested below passes.
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("isequal", true);
		
		DcxmlSerializer serializer = new DcxmlSerializer(DeployAppMetadata.getDCBinder());
		serializer.setColloctionIgnorePKValue(true);
		DeployAppMetadata deployNew = (DeployAppMetadata) serializer.deserializeFromString(content, null);
		// Only the first design meta is read for the app's industry.
		DesignAppMeta designAppMeta = (DesignAppMeta) deployNew.getDesignMetas().get(0);
		// An app without an industry always passes.
		if (designAppMeta.getIndustryId() != null) {
			long bizAppIndustry = designAppMeta.getIndustryId();
			// With no default cloud, cloud is null and its industry counts as 0.
			DynamicObject cloud = tempRecord.defaultCldId == null ? null
					: BusinessDataServiceHelper.loadSingleFromCache(tempRecord.defaultCldId, "bos_devportal_bizcloud", "industry");
			long cloudIndustry = cloud == null ? 0 : cloud.getLong("industry_id");
			// Zero on either side counts as unset and passes, so only two non-zero ids that differ
			// fail: app 5 with cloud 5 passes, 5 with 7 fails, 5 with 0 passes.
			if (cloudIndustry != 0 && bizAppIndustry != 0) {
				if (bizAppIndustry != cloudIndustry) {
					resultMap.put("isequal", false);
					resultMap.put("message", ResManager.loadKDString("当前应用的行业与云的行业不一致。", "DeployUtil_6", BOS_DEVPORTAL_PLUGIN));
				}
			}
		}
		return resultMap;
	}
	
	/**
	 * 是否忽略sql文件
	 * @return 处理状态
	 */
	private static boolean isIgnoreSql() {
		// Reads the public parameters from cache. SQL is skipped only when "ignoresql" is present
		// and true.
		Map<String, Object> map = ParameterReader.loadPublicParameterFromCache();
		return (map.get("ignoresql") != null && (boolean) map.get("ignoresql")) ? true : false;
	}
	
	/**
	 * 若子节点结果更为严重，则更新父层级
	 * @param parentResult 父层级结果
	 * @param isSubSuccess 子层级是否成功
	 */
	private static void updateParentDeployResult(DeployResultInfo parentResult, boolean isSubSuccess) {
		// Severity only rises. A SUCCESS parent takes the child's outcome, a WARN parent changes
		// only when the child failed, and a FAIL parent is left alone.
		String subResult = isSubSuccess ? DeployResultEnum.SUCCESS.getCode() : DeployResultEnum.FAIL.getCode();
		if(StringUtils.equalsIgnoreCase(parentResult.getResult(), DeployResultEnum.SUCCESS.getCode())) {
			parentResult.setResult(subResult);
		}else if(StringUtils.equalsIgnoreCase(parentResult.getResult(), DeployResultEnum.WARN.getCode())) {
			if(StringUtils.equalsIgnoreCase(subResult, DeployResultEnum.FAIL.getCode())) {
				parentResult.setResult(subResult);
			}
		}
	}
	
	/**
	 * 若子节点结果更为严重，则更新父层级
	 * @param parentResultInfo 父层级结果
	 * @param subResultInfo 子层级结果
	 */
	private static void updateParentDeployResult(DeployResultInfo parentResultInfo, DeployResultInfo subResultInfo) {
		// Same rule with the child's stored result. A SUCCESS parent copies any child result, e.g.
		// WARN. A WARN parent becomes FAIL only for a FAIL child. A null on either side is a
		// no-op.
		if(parentResultInfo == null || subResultInfo == null) {
			return;
		}
		String subResult = subResultInfo.getResult();
		if(StringUtils.equalsIgnoreCase(parentResultInfo.getResult(), DeployResultEnum.SUCCESS.getCode())) {
			parentResultInfo.setResult(subResult);
		}else if(StringUtils.equalsIgnoreCase(parentResultInfo.getResult(), DeployResultEnum.WARN.getCode())) {
			if(StringUtils.equalsIgnoreCase(subResult, DeployResultEnum.FAIL.getCode())) {
				parentResultInfo.setResult(subResult);
			}
		}
	}

	/**
	 * 部署sql文件
	 */
	private static void deploySqlFile(String fileType, List<DeployResultInfo> deployResultList, TempRecord tempRecord) {
		// Walks patch → dm zip → datamodel.xml → app.xml → SQL entry listed in that app.xml,
		// running each listed file of fileType in the order app.xml gives. Only files inside dm
		// zips are reached this way.
		for (String patchName : tempRecord.patchNameSet) {
			
			DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, patchName);
			// A lookup miss returns from the whole step and skips all remaining patches;
			// getDeployResultInfo has already logged the missing name.
			if(patchDeployInfo == null) {
				return;
			}
			try {
				List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
				
				Set<String> dmZipSet = tempRecord.dmZipFileMap.get(patchName);
				setInfoLog(String.format("补丁文件%1$s中读取到%2$s个元数据补丁包(dm目录下的压缩包)", patchName, dmZipSet.size()));
				for (String dmZipName : dmZipSet) {
					// The dm zip node is named by the entry name, the part after the last "@".
					DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, dmZipName.substring(dmZipName.lastIndexOf("@")+1));
					if(dmZipDeployInfo == null) {
						return;
					}
					List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
					
					Set<String> deployFileSet = tempRecord.deployFileMap.get(dmZipName);

					for (String deployFileFullName : deployFileSet) {
						if (!deployFileFullName.endsWith("datamodel.xml")) {
							continue;
						}
						
						String datamodelXmlContent = tempRecord.dataModelXmlInfo.get(deployFileFullName);
						setInfoLog(String.format("读取到文件%1$s的大小为: %2$s", deployFileFullName, datamodelXmlContent.length()));
						// Each map returned describes one app folder, with its app.xml path,
						// version, app name and package name.
						List<Map<String, String>> appXmlPathList = AppPackageUtil
								.getAppXmlPathByDataModelXml(datamodelXmlContent);

						for (Map<String, String> appXmlPathMap : appXmlPathList) {
							String appXmlPath = appXmlPathMap.get("appxmlpath");
							// app.xml is looked up under "dmzip@appxmlpath"; an app.xml not found
							// in this dm zip is passed over.
							String appXmlFullPath = String.format("%1$s@%2$s", dmZipName, appXmlPath);
							appXmlFullPath = appXmlFullPath.replace(File.separator, "/");
							String appXmlContent = tempRecord.appXMLInfo.get(appXmlFullPath);
							if (StringUtils.isBlank(appXmlContent)) {
								continue;
							}
							setInfoLog(String.format("读取到文件%1$s的大小为: %2$s", appXmlFullPath, appXmlContent.length()));
							// 包版本name字段
							String version = appXmlPathMap.get("version");
							// 应用名称name字段
							String appNum = appXmlPathMap.get("appname");
							// 包标识name字段
							String pkname = appXmlPathMap.get("pkname");
							
							List<Map<String, String>> sqlFileList = AppPackageUtil.paraseAppXml(appXmlContent);
							
							for (Map<String, String> sqlFileMap : sqlFileList) {
								
								// Example: with seq at 5, a failing item sets seq to -9995, is
								// stamped -9995 and leaves -9994. The next item sees a negative
								// value, adds 10000 and resumes at 6. A failed item's seq is its
								// position minus 10000.
								tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;
								
								String sqlFileRelativePath = sqlFileMap.get("sqlfilepath");
								String sqlFileName = null;
								// Only descriptors whose path contains fileType run in this pass.
								// The prefix and its "/" are cut for the name, so "dbschema/a.sql"
								// becomes "a.sql".
								if (sqlFileRelativePath.contains(fileType)) {
									sqlFileName = sqlFileRelativePath.substring(fileType.length() + 1);
									String type = sqlFileMap.get("type");
									String separator = sqlFileMap.get("separator");
									String dbKey = sqlFileMap.get("dbkey");
									String errorLevel = sqlFileMap.get("errorlevel");
									String plugin = sqlFileMap.get("plugin");

									// Paths resolve against app.xml's folder: "biz/app1/app.xml"
									// with "dbschema/a.sql" gives "biz/app1/dbschema/a.sql", whose
									// key "p1.zip@a-dm.zip@biz/app1/dbschema/a.sql" finds the
									// stored content.
									String funcAppPath = appXmlPath.substring(0, appXmlPath.lastIndexOf("/"));
									String sqlFilePath = String.format("%1$s%2$s%3$s", funcAppPath, File.separator,
											sqlFileRelativePath);
									sqlFilePath = sqlFilePath.replace(File.separator, "/");
									String sqlFileFullPath = String.format("%1$s@%2$s", dmZipName, sqlFilePath);
									sqlFileFullPath = sqlFileFullPath.replace(File.separator, "/");
									String sqlFileContent = "";
									if (StringUtils.equalsIgnoreCase(DBSCHEMA, fileType)) {
										sqlFileContent = tempRecord.dbschemaSqlInfo.get(sqlFileFullPath);
									}
									else if (StringUtils.equalsIgnoreCase(PREINSDATA, fileType)) {
										sqlFileContent = tempRecord.preinsdataSqlInfo.get(sqlFileFullPath);
									}
									
									setInfoLog(String.format("读取到文件%1$s的大小为: %2$s", sqlFileFullPath, sqlFileContent.length()));

									// SQL files were not ignored at read time, so their node sits
									// under the dm zip, named by the in-zip path.
									DeployResultInfo deployResult = getDeployResultInfo(dmEntryDeployInfoList, sqlFilePath);
									if(deployResult == null) {
										return;
									}
									
									try {
										Map<String, Object> returnMap = AppPackageUtil.deploySqlFile(sqlFileContent,
												sqlFileName, type, separator, dbKey, errorLevel, plugin, pkname,
												appNum, version);
										
										// With both errorinfo and checkinfo blank the node is set
										// to SUCCESS. A checkinfo holding the localized "already
										// executed" text adds a warning, and any other checkinfo
										// adds an info line. When only errorinfo is set, none of
										// these branches changes the node.
										if (Boolean.parseBoolean(returnMap.get("success").toString())) {
											
											String errorInfo = (String) returnMap.get("errorinfo");
											String checkInfo = (String) returnMap.get("checkinfo");
											if (StringUtils.isBlank(errorInfo) && StringUtils.isBlank(checkInfo)) {
												deployResult.setResult(DeployResultEnum.SUCCESS.getCode());
											} else if (StringUtils.isNotBlank(checkInfo)) {
												// sql已被执行过时记为警告，其余检查信息记为提示
												String info = ResManager.loadKDString("已被执行过", "DeployUtil_7", BOS_DEVPORTAL_PLUGIN);
												if (checkInfo.contains(info)) {
													deployResult.addWarnMsg(returnMap.get("checkinfo").toString());
												} else {
													deployResult.addInfo(returnMap.get("checkinfo").toString());
												}
											}

										} else {
											// A reported failure stores the whole returned map as
											// JSON in the error and lowers seq like a thrown
											// error.
											tempRecord.seq = tempRecord.seq - 10000;
											String resString = JSON.toJSONString(returnMap);
											deployResult.addErrorMsg(resString);
										}

									} catch (Exception e) {
										String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
										setErrorLog(errMsg);
										tempRecord.seq = tempRecord.seq - 10000;
										deployResult.addErrorMsg(errMsg);
									}

									// The node is stamped whatever the outcome, and its result
									// then raises the dm zip node.
									deployResult.setSeq(tempRecord.seq++);
									updateParentDeployResult(dmZipDeployInfo, deployResult);
	
								}
							}
	
						}

					}
					
					// After all files of a dm zip are handled, the dm zip result raises the patch.
					updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
				}
			} catch (Exception e) {
				String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
				patchDeployInfo.addErrorMsg(errMsg);
				setErrorLog(errMsg);
			}
		}
	}
	
	/**
	 * 获取文件名对应的返回值
	 * @param resultList 总部署结果集合
	 * @param fileName 补丁名
	 * @return 返回结果
	 */
	private static DeployResultInfo getDeployResultInfo(List<DeployResultInfo> resultList, String fileName) {
		
		// Matches names case-insensitively and returns the first match. A miss logs an error and
		// returns null, which every caller treats as the end of its step.
		DeployResultInfo deployResultInfo = null;
		for(DeployResultInfo result : resultList) {
			if(StringUtils.equalsIgnoreCase(result.getFileName(), fileName)) {
				deployResultInfo = result;
				break;
			}
		}
		
		if(deployResultInfo == null) {
			String errMsg = String.format(ResManager.loadKDString("系统处理%s的返回结果时出现错误！", "DeployUtil_8", BOS_DEVPORTAL_PLUGIN), fileName);
			setErrorLog(errMsg);
		}
		
		return deployResultInfo;
	}

	/**
	 * 部署应用工作台/首页方案
	 * @param deployResultList 总部署结果
	 * @param tempRecord 临时缓存
	 */
	private static void deployPortalSchema(List<DeployResultInfo> deployResultList, TempRecord tempRecord) {
		
		// One writer instance is reused for every card configuration file.
		PreInsDataScriptWriter preInsDataScriptWriter = new PreInsDataScriptWriter();
		for (Map.Entry<String, String> entry : tempRecord.portalSchemaInfo.entrySet()) {
			tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;
			String fullPortalSchemaName = entry.getKey();
			setInfoLog(String.format("开始部署应用工作台/首页方案 %s", fullPortalSchemaName));
			
			String[] fileNameArr = fullPortalSchemaName.split("@");
			DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
			if(patchDeployInfo == null) {
				return;
			}
			List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
			
			DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
			if(dmZipDeployInfo == null) {
				return;
			}
			String fileName = "";
			if(fileNameArr.length < 3) {
				fileName = fileNameArr[1].substring(fileNameArr[1].lastIndexOf("/") + 1);
			}else {
				fileName = fileNameArr[2];
			}
			
			List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
			
			// A card configuration at the patch's top level has a two-part key, and the entry node
			// found under the patch is itself its result node. Inside a dm zip, the third part
			// names the node.
			DeployResultInfo portalSchemaDeployResult = fileNameArr.length < 3 ? dmZipDeployInfo
					: getDeployResultInfo(dmEntryDeployInfoList, fileName);
			
			if(portalSchemaDeployResult == null) {
				return;
			}
			
			String portalSchemaContent = entry.getValue();
			// The stored text is fed back to the writer as UTF-8 bytes.
			InputStream portalSchemaStream = new ByteArrayInputStream(portalSchemaContent.getBytes(StandardCharsets.UTF_8));
			
			// Only JAXBException is caught here; any other exception from insertPreInsData leaves
			// this method.
			try {
				preInsDataScriptWriter.insertPreInsData(portalSchemaStream);
				setInfoLog(String.format("应用工作台/首页方案 %s 部署成功", fullPortalSchemaName));
			} catch (JAXBException e) {
				String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
				
				portalSchemaDeployResult.addErrorMsg(errMsg);
				
				tempRecord.seq = tempRecord.seq - 10000;
				
				updateParentDeployResult(dmZipDeployInfo, portalSchemaDeployResult);
				updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
				setErrorLog(errMsg);
			}
			
			portalSchemaDeployResult.setSeq(tempRecord.seq++);
		}
	}
	
	/**
	 * 部署业务云元数据
	 * @param deployResultList 总部署结果
	 * @param tempRecord 临时缓存
	 */
	private static void deployCloudMeta(List<DeployResultInfo> deployResultList, TempRecord tempRecord) {
		
		// Cloud files are looked up as three-part keys: patch, dm zip, file.
		for (Map.Entry<String, String> entry : tempRecord.cloudInfo.entrySet()) {
			tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;
			String fullCloudName = entry.getKey();
			setInfoLog(String.format("开始部署业务云 %s", fullCloudName));
			
			String[] fileNameArr = fullCloudName.split("@");
			
			DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
			if(patchDeployInfo == null) {
				return;
			}
			List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
			
			DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
			if(dmZipDeployInfo == null) {
				return;
			}
			
			List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
			if (dmEntryDeployInfoList == null) {
				return;
			}
			DeployResultInfo cldDeployResult = getDeployResultInfo(dmEntryDeployInfoList, fileNameArr[2]);
			if(cldDeployResult == null) {
				return;
			}
			
			String cloudContent = entry.getValue();
			try {
				// The whole cloud file text is handed to MetadataDao.deployCloud.
				MetadataDao.deployCloud(cloudContent);
				setInfoLog(String.format("业务云 %s 部署成功", fullCloudName));
			} catch (Exception e) {
				String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
				
				cldDeployResult.addErrorMsg(errMsg);
				
				tempRecord.seq = tempRecord.seq - 10000;
				
				updateParentDeployResult(dmZipDeployInfo, cldDeployResult);
				updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
				setErrorLog(errMsg);
			}
			cldDeployResult.setSeq(tempRecord.seq++);
		}
	}
	
	/**
	 * 部署设计态应用
	 * @param deployResultList 总部署结果
	 * @param logId 前后端统一日志id
	 * @param tempRecord 临时缓存
	 */
	private static void deployAppMeta(List<DeployResultInfo> deployResultList, long logId, TempRecord tempRecord) {

		// Collects app files that name a related app. They are checked only after every app is
		// deployed, so a related app installed later in the same run still counts.
		Map<String, String> refAppIdMap = new HashMap<>();
		// The label lets a failing app break out of every nested loop, leaving remaining apps in
		// all patches undeployed; the related-app check below still runs.
		patchLoop:
		for (String patchName : tempRecord.patchNameSet) {
			
			DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, patchName);
			if(patchDeployInfo == null) {
				return;
			}
			
			try {
			
				List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
				Set<String> dmZipSet = tempRecord.dmZipFileMap.get(patchName);
				Set<String> dmZipDeploySet = new LinkedHashSet<>();
				
				// 应用顺序部署
				if (tempRecord.dmZipDeploySequenceSet.isEmpty()) {
					dmZipDeploySet.addAll(dmZipSet);
				}
				else {
					// Ids from appInfo.xml come first, in listed order. Id "a" takes the first dm
					// zip whose name ends with "a-dm.zip", and addAll then appends the remaining
					// zips, which the LinkedHashSet adds only once.
					for (String dmZipSeq : tempRecord.dmZipDeploySequenceSet) {
						for (String dmZipName : dmZipSet) {
							if (dmZipName.endsWith(String.format("%s-dm.zip", dmZipSeq))) {
								dmZipDeploySet.add(dmZipName);
								break;
							}								
						}						
					}					
				}
				dmZipDeploySet.addAll(dmZipSet);
				for (String dmZipName : dmZipDeploySet) {
					DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, dmZipName.substring(dmZipName.lastIndexOf("@")+1));
					if(dmZipDeployInfo == null) {
						return;
					}
					
					List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
					
					Set<String> deployFileSet = tempRecord.deployFileMap.get(dmZipName);
					for (String deployFileFullName : deployFileSet) {
						// 通过datamodel.xml找到各应用的app.xml
						if (!deployFileFullName.endsWith("datamodel.xml")) {
							continue;
						}
						String datamodelXmlContent = tempRecord.dataModelXmlInfo.get(deployFileFullName);
						setInfoLog(String.format("读取到datamodel.xml文件: %1$s, 大小为: %2$s", deployFileFullName, datamodelXmlContent.length()));
						
						List<Map<String, String>> appXmlPathList = AppPackageUtil
								.getAppXmlPathByDataModelXml(datamodelXmlContent);
	
						for (Map<String, String> appXmlPathMap : appXmlPathList) {
							String appXmlFilePath = appXmlPathMap.get("appxmlpath");
							// "biz/app1/app1.xml" gives folder "biz/app1" and name "app1", so the
							// app file is sought as "p1.zip@a-dm.zip@biz/app1/metadata/app1". The
							// contains test below then matches keys such as ".../app1.app" and
							// ".../app1.appx".
							String funcAppPath = appXmlFilePath.substring(0, appXmlFilePath.lastIndexOf("/"));
							String appFileName = appXmlFilePath.substring(appXmlFilePath.lastIndexOf("/")+1).replace(".xml", "");
							String appFilePath = String.format("%1$s%2$s%3$s%4$s%5$s", funcAppPath, File.separatorChar, METADATA,
									File.separatorChar, appFileName);
							String appFileFullPath = String.format("%1$s@%2$s", dmZipName, appFilePath);
							appFileFullPath = appFileFullPath.replace(File.separator, "/");
							
							for (Map.Entry<String, String> entry : tempRecord.appInfo.entrySet()) {
								// The seq check runs for every stored app entry, matching or not,
								// so a negative seq from an earlier failure is restored before the
								// next stamp.
								tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;
								String appFullName = entry.getKey();
								
								if (appFullName.contains(appFileFullPath)) {
									setInfoLog(String.format("开始部署业务应用 %s", appFullName));
									
									boolean appMetaError = false;

									// The third part of the key is the in-zip file name, which
									// names the node.
									DeployResultInfo appDeployResult = getDeployResultInfo(dmEntryDeployInfoList, appFullName.split("@")[2]);
									if(appDeployResult == null) {
										return;
									}
									
									try {
										String appContent = entry.getValue();
										setInfoLog(String.format("读取到文件%1$s的大小为: %2$s", appFileFullPath, appContent.length()));
										
										String logAppId = "";
										String appCloudId = tempRecord.defaultCldId;
										// Only .app files are deserialized, so .appx files go out
										// with the default cloud, write no app log and are not
										// queued for rebuild.
										if (appFullName.endsWith(".app")) {
											DcxmlSerializer serializer = new DcxmlSerializer(DeployAppMetadata.getDCBinder());
											serializer.setColloctionIgnorePKValue(true);
											DeployAppMetadata deployNew = (DeployAppMetadata) serializer
													.deserializeFromString(appContent, null);
											DesignAppMeta designAppMeta = (DesignAppMeta) deployNew.getDesignMetas()
													.get(0);
											String bizAppId = deployNew.getId();
											logAppId = deployNew.getId();
											String designCloudId = designAppMeta.getBizCloudID();
											String refAppId = designAppMeta.getRefAppId();
											if (StringUtils.isNotBlank(refAppId)) {
												refAppIdMap.put(appFullName, refAppId);
											}
											// Queues the app's id for the runtime rebuild done in
											// rebuildMetaData.
											tempRecord.rebuildAppInfos.put(appFullName, bizAppId);
											/*
											 * 应用的ISV与当前环境不同且其所属云在当前环境已存在时，部署到该云下
											 */
											if (designAppMeta.getIsv() != null) {
												// The cloud choice only applies when the app carries
												// an ISV value.
												String exportAppIsv = designAppMeta.getIsv();
												String importCountIsv = ISVService.getISVInfo().getId();
												boolean cloudExist = QueryServiceHelper.exists("bos_devportal_bizcloud",
														designCloudId);
												// An app from another ISV goes under its own cloud
												// when that cloud already exists. The override
												// holds for this app only.
												if (cloudExist && !exportAppIsv.equals(importCountIsv)) {
													appCloudId = designCloudId;
												}
											}
										}
	
										// Deploys the app text under the cloud chosen above.
										AppMetaServiceHelper.deployAppMetadata(appContent, appCloudId);
	
										if (StringUtils.isNotBlank(logAppId)) {
											writeAppLog(logAppId, logId);
										}
										
										setInfoLog(String.format("业务云 %s 部署成功", appFullName));
	
									} catch (Exception e) {
										String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
										
										appDeployResult.addErrorMsg(errMsg);
										appMetaError = true;
										tempRecord.seq = tempRecord.seq - 10000;
										
										updateParentDeployResult(dmZipDeployInfo, appDeployResult);
										updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
										setErrorLog(errMsg);
									}
	
									// The node is stamped before a failure breaks out, so the
									// failed app still carries its lowered seq.
									appDeployResult.setSeq(tempRecord.seq++);
									if (appMetaError) {
										break patchLoop;
									}
								}
							}
						}
	
					}
					
					// Each dm zip's result raises the patch once its apps are handled.
					updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
				}
				
				
			} catch (Exception e) {
				// An unexpected failure marks the patch, and the loop moves to the next patch.
				String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
				patchDeployInfo.addErrorMsg(errMsg);
				setErrorLog(errMsg);
			}
			
		}
		//应用ID检测
		for (Map.Entry<String, String> entry : refAppIdMap.entrySet()) {
			
			// A missing related app only adds a warning to the app's node; parent results are not
			// raised here.
			String appFullName = entry.getKey();
			String refAppId = entry.getValue();
			if(StringUtils.isNotBlank(refAppId)) {
				boolean isRefAppExist = QueryServiceHelper.exists("bos_devportal_bizapp", refAppId);
				if(!isRefAppExist) {
					String warnMsg = String.format(ResManager.loadKDString("关联应用(%1$s)不存在", "DeployUtil_9", BOS_DEVPORTAL_PLUGIN), refAppId);
					logger.warn(warnMsg);
					
					String[] fileNameArr = appFullName.split("@");
					
					DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
					if(patchDeployInfo == null) {
						return;
					}
					List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
					
					DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
					if(dmZipDeployInfo == null) {
						return;
					}
					
					List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
					
					DeployResultInfo appDeployResult = getDeployResultInfo(dmEntryDeployInfoList, fileNameArr[2]);
					
					if(appDeployResult == null) {
						return;
					}
					
					appDeployResult.addWarnMsg(warnMsg);
				}
			}
		}
		
	}

	/**
	 * 部署设计态表单
	 * @param designFormIds 设计态页面id
	 * @param rebuildformIdList 待重建页面元数据id
	 * @param deployResultList 总部署结果
	 * @param logId 前后端标识id
	 * @param tempRecord 临时缓存
	 */
	private static void deployPageMeta(List<String> designFormIds, List<String> rebuildformIdList,
			List<DeployResultInfo> deployResultList, long logId, TempRecord tempRecord) {

		// Pages may sit at the patch top level (two-part keys) or inside a dm zip (three-part
		// keys), so both shapes are handled.
		for (Map.Entry<String, String> entry : tempRecord.pageInfo.entrySet()) {
			tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;
			String pageFullName = entry.getKey();
			setInfoLog(String.format("开始部署页面元数据 %s", pageFullName));
			
			String[] fileNameArr = pageFullName.split("@");
			int fileNameCnt = fileNameArr.length;
			
			DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
			if(patchDeployInfo == null) {
				return;
			}
			List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
			
			DeployResultInfo dmZipDeployInfo = null;
			DeployResultInfo pageDeployResult = null;
			if(fileNameCnt == 2) {
				
				pageDeployResult = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
				
			}else if(fileNameCnt == 3) {
				
				dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
				if(dmZipDeployInfo == null) {
					return;
				}
				List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
				// An empty file list under the dm zip ends the whole page step.
				if (CollectionUtils.isEmpty(dmEntryDeployInfoList)) {
					return;
				}
				
				pageDeployResult = getDeployResultInfo(dmEntryDeployInfoList, fileNameArr[2]);
				
			}

			String pageContent = entry.getValue();

			try {
				// The page is deployed first; the .dym text is then deserialized again only to
				// read its ids.
				MetadataDao.deployMetadata(pageContent, null, null);
				if (pageFullName.endsWith(".dym")) {

					DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
					serializer.setColloctionIgnorePKValue(true);
					DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(pageContent, null);
					String masterId = deployNew.getMasterId();
					String formId = deployNew.getId();
					designFormIds.add(formId);
					// A page carrying a masterId is cleared and rebuilt by that id instead of its
					// own.
					if (StringUtils.isNotBlank(masterId)) {
						rebuildformIdList.add(masterId);
					}else {
						rebuildformIdList.add(formId);
					}
					tempRecord.rebuildPageInfos.put(pageFullName, StringUtils.isNotBlank(masterId) ? masterId : formId);

					// The full page text is logged with this run's logId.
					writeLog(formId, null, pageContent, logId);
				}
				
				setInfoLog(String.format("页面 %s 部署成功", pageFullName));
			} catch (Exception e) {
				String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
				
				// When the node lookup missed, the error is only logged.
				if(null != pageDeployResult) {
					pageDeployResult.addErrorMsg(errMsg);
				}
				
				tempRecord.seq = tempRecord.seq - 10000;
				
				if(fileNameCnt == 2) {
					updateParentDeployResult(patchDeployInfo, pageDeployResult);
					
				}else if(fileNameCnt == 3) {
					
					updateParentDeployResult(dmZipDeployInfo, pageDeployResult);
					updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
					
				}
				setErrorLog(errMsg);
			}
			// seq is only stamped on a node that was found.
			if(null != pageDeployResult) {
				pageDeployResult.setSeq(tempRecord.seq++);
			}
			
		}
	}

	/**
	 * Writes one import log row for a form. A blank formId writes nothing, and any failure is
	 * logged instead of thrown, so logging never fails the page.
	 */
	private static void writeLog(String formId, String formNumber, String content, long logId) {
		try {
			if (StringUtils.isBlank(formId)) {
				setInfoLog("从应用导入元数据ID为空，退出.");
				return;
			}
			MetadataLogService logService = ServiceFactory.getService(MetadataLogService.class);
			logService.addMetaLog(formId, formNumber, content, MetaLogType.AppImport.getValue(), logId,
					MetaType.Form.getValue());
		} catch (Exception e) {
			setErrorLog(String.format("保存元数据日志失败，err：%s", ExceptionUtils.getExceptionStackTraceMessage(e)));
		}
	}

	/**
	 * Writes one import log row for an app. Failures are logged at info level and swallowed.
	 */
	private static void writeAppLog(String appId, long logId) {
		try {
			MetadataLogService logService = ServiceFactory.getService(MetadataLogService.class);
			logService.addAppMetaLog(appId, MetaLogType.AppImport.getValue(), logId, MetaType.App.getValue());
		} catch (Exception e) {
			setInfoLog(e.getMessage());
		}
	}


	/**
	 * 重建元数据
	 * @param formIdList 目标页面运行时元数据id
	 * @param deployResultList 总部署结果
	 * @param tempRecord 临时缓存
	 */
	private static void rebuildMetaData(List<String> formIdList, List<DeployResultInfo> deployResultList, TempRecord tempRecord) {
		// Runtime data for all collected ids is cleared before any single rebuild starts.
		MetadataDao.clearSubRuntimeMeta(formIdList);

		for (Map.Entry<String, String> entry : tempRecord.rebuildPageInfos.entrySet()) {
			tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;
			String rebuildPageFullName = entry.getKey();
			
			setInfoLog(String.format("开始重建页面元数据: %s", rebuildPageFullName));
			
			String[] fileNameArr = rebuildPageFullName.split("@");
			int fileNameCnt = fileNameArr.length;
			DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
			if(patchDeployInfo == null) {
				return;
			}
			
			DeployResultInfo dmZipDeployInfo = null;
			DeployResultInfo pageRebuildResult = null;
			if(fileNameCnt == 2) {
				
				pageRebuildResult = new DeployResultInfo(String.format("%s@rebuild", fileNameArr[1]));
				patchDeployInfo.addSubDeployResultInfo(pageRebuildResult);
				
			}else if(fileNameCnt == 3) {
				
				pageRebuildResult = new DeployResultInfo(String.format("%s@rebuild", fileNameArr[2]));
				
				List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
				
				dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
				dmZipDeployInfo.addSubDeployResultInfo(pageRebuildResult);
				
			}else {
				// Any other part count gets detached nodes, so its outcome shows only in the log.
				pageRebuildResult = new DeployResultInfo();
				dmZipDeployInfo = new DeployResultInfo();
			}
			
			String masterId = entry.getValue();
			
			try {
				// The value is the master id or form id recorded by deployPageMeta.
				MetadataDao.rebuildRuntimeMetaById(masterId);

				setInfoLog(String.format("页面 %s 重建元数据成功", rebuildPageFullName));
				
			} catch (Exception e) {
				String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
				pageRebuildResult.addErrorMsg(errMsg);
				
				tempRecord.seq = tempRecord.seq - 10000;
				
				if(fileNameCnt == 2) {
					updateParentDeployResult(patchDeployInfo, pageRebuildResult);
					
				}else if(fileNameCnt == 3) {
					
					updateParentDeployResult(dmZipDeployInfo, pageRebuildResult);
					updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
					
				}
				setErrorLog(errMsg);
			}
			
			pageRebuildResult.setSeq(tempRecord.seq++);
		}

		// Apps queued by deployAppMeta are rebuilt after all pages.
		for (Map.Entry<String, String> entry : tempRecord.rebuildAppInfos.entrySet()) {
			tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;
			String rebuildAppFullName = entry.getKey();
			String rebuildAppId = entry.getValue();
			setInfoLog(String.format("开始重建应用元数据: %s", rebuildAppFullName));
			
			String[] fileNameArr = rebuildAppFullName.split("@");
			DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
			if(patchDeployInfo == null) {
				return;
			}
			
			// App keys always have three parts, so the node is named after the in-zip file.
			DeployResultInfo appRebuildResult = new DeployResultInfo(String.format("%s@rebuild", fileNameArr[2]));
			
			List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
			
			DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
			if(dmZipDeployInfo == null) {
				return;
			}
			
			dmZipDeployInfo.addSubDeployResultInfo(appRebuildResult);

			try {
				MetadataDao.rebuildRuntimeAppMetaById(rebuildAppId);
				
				setInfoLog(String.format("应用 %s 部署成功", rebuildAppFullName));
			} catch (Exception e) {
				String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
				appRebuildResult.addErrorMsg(errMsg);
				
				tempRecord.seq = tempRecord.seq - 10000;
				
				updateParentDeployResult(dmZipDeployInfo, appRebuildResult);
				updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
				setErrorLog(errMsg);
			}
			
			appRebuildResult.setSeq(tempRecord.seq++);
		}
		
	}

	/**
	 * 部署设计态脚本插件
	 * @param deployResultList 总部署结果
	 * @param tempRecord 临时缓存
	 */
	private static void deployScript(List<DeployResultInfo> deployResultList, TempRecord tempRecord) {
		// Script files are looked up as three-part keys and deployed one at a time.
		for (Map.Entry<String, String> entry : tempRecord.scriptInfo.entrySet()) {
			tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;
			String scriptName = entry.getKey();
			setInfoLog(String.format("开始部署脚本插件 %s", scriptName));
			
			String[] fileNameArr = scriptName.split("@");
			DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
			if(patchDeployInfo == null) {
				return;
			}
			
			List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
			
			DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
			if(dmZipDeployInfo == null) {
				return;
			}
			
			List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
			
			DeployResultInfo scriptDeployResult = getDeployResultInfo(dmEntryDeployInfoList, fileNameArr[2]);
			
			if(null == scriptDeployResult) {
				return;
			}
			
			String scriptContent = entry.getValue();
			
			try {
				// The script text is passed as is; the two other arguments are null.
				MetadataDao.deployScript(scriptContent, null, null);
				setInfoLog(String.format("脚本插件 %s 部署成功", scriptName));
			} catch (Exception e) {
				String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
				scriptDeployResult.addErrorMsg(errMsg);
				
				tempRecord.seq = tempRecord.seq - 10000;
				
				updateParentDeployResult(dmZipDeployInfo, scriptDeployResult);
				updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
				setErrorLog(errMsg);
			}
			
			scriptDeployResult.setSeq(tempRecord.seq++);
		}
	}

	/**
	 * 部署工作流
	 * @param deployResultList 总部署结果
	 * @param tempRecord 临时缓存
	 */
	private static void deployWorkflow(List<DeployResultInfo> deployResultList, TempRecord tempRecord) {
		// Workflow files are looked up as three-part keys, one deploy call per file.
		for (Map.Entry<String, String> entry : tempRecord.wfInfo.entrySet()) {
			tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;
			String wfName = entry.getKey();
			setInfoLog(String.format("开始部署工作流 %s", wfName));
			
			String[] fileNameArr = wfName.split("@");
			DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
			if(null == patchDeployInfo) {
				return;
			}
			
			List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
			
			DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
			if(null == dmZipDeployInfo) {
				return;
			}
			
			List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
			// An empty file list under the dm zip ends the whole workflow step.
			if(CollectionUtils.isEmpty(dmEntryDeployInfoList)) {
				return;
			}
			
			DeployResultInfo wfDeployResult = getDeployResultInfo(dmEntryDeployInfoList, fileNameArr[2]);
			if(null == wfDeployResult) {
				return;
			}

			String wfContent = entry.getValue();
			try {
				WorkflowServiceHelper.deployModel(wfContent);
				
				setInfoLog(String.format("工作流 %s 部署成功", wfName));
			} catch (Exception e) {
				String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
				wfDeployResult.addErrorMsg(errMsg);
				
				tempRecord.seq = tempRecord.seq - 10000;
				
				updateParentDeployResult(dmZipDeployInfo, wfDeployResult);
				updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
				setErrorLog(errMsg);
			}
			wfDeployResult.setSeq(tempRecord.seq++);
		}
	}
	
	/**
	 * 部署单据转换
	 * @param deployResultList 总部署结果
	 * @param tempRecord 临时缓存
	 */
	private static void deployBotp(List<DeployResultInfo> deployResultList, TempRecord tempRecord) {
		// Rule files may sit at the patch top level or inside a dm zip, so both key shapes are
		// handled.
		for (Map.Entry<String, String> entry : tempRecord.botpInfo.entrySet()) {
			tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;
			String botpName = entry.getKey();
			setInfoLog(String.format("开始部署单据转换 %s", botpName));
			
			String[] fileNameArr = botpName.split("@");
			int fileNameCnt = fileNameArr.length;

			DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
			if(null == patchDeployInfo) {
				return;
			}
			
			List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
			
			DeployResultInfo dmZipDeployInfo = null;
			DeployResultInfo botpDeployResult = null;
			if(fileNameCnt == 2) {
				botpDeployResult = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
				
			}else if(fileNameCnt == 3) {
				
				dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
				if(null == dmZipDeployInfo) {
					return;
				}
				List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
				botpDeployResult = getDeployResultInfo(dmEntryDeployInfoList, fileNameArr[2]);
				
			}
			
			String botpContent = entry.getValue();
			try {
				// Rule files go through the same metadata deploy call as pages.
				MetadataDao.deployMetadata(botpContent, null, null);
				setInfoLog(String.format("单据转换 %s 部署成功", botpName));
			} catch (Exception e) {
				String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
				
				if(null != botpDeployResult) {
					botpDeployResult.addErrorMsg(errMsg);
				}
				
				tempRecord.seq = tempRecord.seq - 10000;
				
				if(fileNameCnt == 2) {
					updateParentDeployResult(patchDeployInfo, botpDeployResult);
				}else if(fileNameCnt == 3) {
					updateParentDeployResult(dmZipDeployInfo, botpDeployResult);
					updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
					
				}
				
				setErrorLog(errMsg);
			}
			
			if(null != botpDeployResult) {
				botpDeployResult.setSeq(tempRecord.seq++);
			}
		}
	}
	/**
	 * 部署后台调度任务
	 * @param deployResultList 总部署结果
	 * @param tempRecord 临时缓存
	 */
	private static void deploySchedule(List<DeployResultInfo> deployResultList, TempRecord tempRecord) {
		// The serializer and the schedule service are built once and shared by every file. The
		// service is looked up by the name "IScheduleDeployService".
		DcBinder binder = new ScheduleModelBinder();
      	DcxmlSerializer dcxmlSerializer = new DcxmlSerializer(binder);
      	dcxmlSerializer.setNeedDBIgnore(true);
      	IScheduleDeployService service = (IScheduleDeployService) ServiceFactory.getService("IScheduleDeployService");
      	
		for (Map.Entry<String, String> entry : tempRecord.scheduleInfo.entrySet()) {
			tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;
			String scheduleFileName = entry.getKey();
			setInfoLog(String.format("开始部署后台调度任务 %s", scheduleFileName));
			
			String[] fileNameArr = scheduleFileName.split("@");
			DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
			if(null == patchDeployInfo) {
				return;
			}
			
			List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
			
			DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
			if(null == dmZipDeployInfo) {
				return;
			}
			
			List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
			DeployResultInfo scheduleDeployResult = getDeployResultInfo(dmEntryDeployInfoList, fileNameArr[2]);
			
			if(null == scheduleDeployResult) {
				return;
			}
			
			String scheduleContent = entry.getValue();
			try {
				// Each file holds one DeployScheduleEntity, deployed as a single-item list.
				List<AbstractDeployEntity> scheduleList = new ArrayList<>(1);
				DeployScheduleEntity entity = (DeployScheduleEntity) dcxmlSerializer.deserializeFromString(scheduleContent,null);
				scheduleList.add(entity);
				
				// The service answers with a map whose "success" and "msg" entries are read below.
				Map<String, Object> result = service.deploy(scheduleList);
				
				// The log text starts as the success word and is switched to the failure word only
				// when the service reports failure.
				String resultStr = ResManager.loadKDString("成功", "DeployUtil_10", BOS_DEVPORTAL_PLUGIN);
				// A service-reported failure marks this file and its parent results; unlike thrown
				// errors it does not lower seq.
				if (!Boolean.parseBoolean(String.valueOf(result.get("success")))) {
					// The result is set to FAIL explicitly before the service's message is added.
					scheduleDeployResult.setResult(DeployResultEnum.FAIL.getCode());
					scheduleDeployResult.addErrorMsg(result.get("msg").toString());
					updateParentDeployResult(dmZipDeployInfo, scheduleDeployResult);
					updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);

					resultStr = ResManager.loadKDString("失败", "DeployUtil_11", BOS_DEVPORTAL_PLUGIN);
				}

				setInfoLog(String.format("后台调度任务 %1$s 部署%2$s", scheduleFileName, resultStr));
				
			} catch (Exception e) {
				String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
				// A thrown error marks the file, lowers seq and raises both parent nodes.
				scheduleDeployResult.addErrorMsg(errMsg);
				
				tempRecord.seq = tempRecord.seq - 10000;
				
				updateParentDeployResult(dmZipDeployInfo, scheduleDeployResult);
				updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
				
				setErrorLog(String.format("文件 %1$s 部署失败： %2$s", scheduleFileName, errMsg));
			}
			
			scheduleDeployResult.setSeq(tempRecord.seq++);
		}
	}
	

	/**
	 * All error output of this class goes through this logger call.
	 */
	private static void setErrorLog(String errorMes) {
		logger.error(errorMes);
	}
	
	/**
	 * All progress messages of this class go through this logger call at info level.
	 */
	private static void setInfoLog(String infoMes) {
		logger.info(infoMes);
	}
	
}
