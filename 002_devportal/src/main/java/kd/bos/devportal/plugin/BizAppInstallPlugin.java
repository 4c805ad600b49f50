/*
 * Installs uploaded application packages into the current environment from a form. Each uploaded
 * file is kept as a name-to-URL object in a JSON array under the page cache key "urlarr". Confirm
 * then takes one of three paths: it opens the modal importing form, it delegates to
 * DeployUtil.install, or it runs the inline path in confirm. The inline path sorts every zip entry
 * by suffix into maps through getMetadataContent, with nested dm zips read in memory. It then
 * deploys SQL, page schemes, clouds, apps, pages, scripts, workflows and BOTP rules in that order,
 * collecting per-item results for the parent view. The path is chosen by the static isAsynInstall
 * flag and a system property.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.devportal.app.plugin.DeployUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.botp.DesignConvertRuleMeta;
import kd.bos.metadata.botp.DesignWriteBackRuleMeta;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployAppMetadata;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.deploy.DeployScript;
import kd.bos.metadata.devportal.DesignAppMeta;
import kd.bos.param.ParameterReader;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.service.upgrade.DeployService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.sqlscript.PreInsDataScriptWriter;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.SAXReaderUtil;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Implements UploadListener so the attachment panel registered in registerListener reports uploads
 * and removals to upload and remove.
 */
public class BizAppInstallPlugin extends AbstractFormPlugin implements UploadListener {
	private static final Log logger = LogFactory.getLog(BizAppInstallPlugin.class);
	/**
	 * Byte limit for one entry read by getMetadataContext, whose error message names it. It is
	 * also the length of the read buffers allocated when copying nested dm zips and card config
	 * entries, so each such copy allocates an array of 20971520 bytes.
	 */
	private final long LIMITSIZ = 20971520L;
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	private static final String URLARR = "urlarr";
	private static final String BIZCLOUDID = "bizcloudid";
	private static final String DBSCHEMA = "dbschema";
	private static final String PREINSDATA = "preinsdata";
	/**
	 * Static, so one value is shared by every plugin instance; true unless the system property
	 * app_asyninstall_enable parses to false.
	 */
	private static boolean isAsynInstall = true;
	private static final String APP_ASYNINSTALL_ENABLE = "app_asyninstall_enable";
	/**
	 * Forwards to the static DeployUtil.install; confirmToInstall calls it through this field.
	 */
	private IDeployUtil deployUtil = new IDeployUtil() {

		@Override
		public JSONObject install(JSONArray patchUrlArr, String bizCloudId) {
			return DeployUtil.install(patchUrlArr, bizCloudId);
		}
	};

	/**
	 * Forwards to DevportalUtil.getAppVerion; getMetadataContent uses it to look up the installed
	 * version of an app by its number.
	 */
	private IDevportalUtil devportalUtil = new IDevportalUtil() {

		@Override
		public String getAppVerion(String appNum) {
			return DevportalUtil.getAppVerion(appNum);
		}
	};

	/**
	 * Forwards to BusinessDataServiceHelper.loadSingleFromCache; getMetadataContent uses it to
	 * read the industry of the selected cloud.
	 */
	private IBusinessDataServiceHelper businessDataServiceHelper = new IBusinessDataServiceHelper() {

		@Override
		public DynamicObject loadSingleFromCache(Object pk, String entityType, String selectProperties) {
			return BusinessDataServiceHelper.loadSingleFromCache(pk, entityType, selectProperties);
		}
	};

	/**
	 * Forwards to ParameterReader; isIgnoreSql reads the public "ignoresql" parameter through it.
	 */
	private IParameterReader parameterReader = new IParameterReader() {

		@Override
		public Map<String, Object> loadPublicParameterFromCache() {
			return ParameterReader.loadPublicParameterFromCache();
		}
	};

	static {
		// Runs once at class load. Boolean.parseBoolean gives true only for "true" in any case, so
		// an unset property counts as true and any other text counts as false.
		isAsynInstall = Boolean
				.parseBoolean(System.getProperty(APP_ASYNINSTALL_ENABLE, "true"));
		// The listener ignores newValue and parses the system property again, so the flag follows
		// whatever that property holds when the change is reported.
		ConfigurationUtil.observeChange(APP_ASYNINSTALL_ENABLE, new ConfigurationChangeListener() {

			@Override
			public void onChange(Object key, Object newValue) {
				isAsynInstall = Boolean
						.parseBoolean(System.getProperty(APP_ASYNINSTALL_ENABLE, "true"));

			}
		});
	}

	/**
	 * Both registrations are needed: without the click listener confirm never reaches click, and
	 * without the upload listener the "urlarr" cache is never filled.
	 */
	public void registerListener(EventObject e) {
		addClickListeners(new String[] { "confirm" });
		AttachmentPanel dbspanel = (AttachmentPanel) getView().getControl("attachmentpanelap");
		dbspanel.addUploadListener(this);
	}

	/**
	 * Each uploaded file becomes a one-key object {name: url} in the cached JSON array, and an
	 * earlier entry with the same name is dropped first so a re-upload keeps the newest URL.
	 * Example: the cache holds [{"a.zip":"u1"}] and a.zip is uploaded again as u2; the result is
	 * [{"a.zip":"u2"}].
	 */
	public void upload(UploadEvent uploadEvent) {
		// A null event or a null URL array only shows the file server notification; the cache is
		// left unchanged.
		if (uploadEvent == null) {
			getView().showErrorNotification(
					ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确。", "BizAppInstallPlugin_1",
							"bos-devportal-plugin", new Object[0]));
			return;
		}
		Object[] urls = uploadEvent.getUrls();
		if (urls == null) {
			getView().showErrorNotification(
					ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确。", "BizAppInstallPlugin_1",
							"bos-devportal-plugin", new Object[0]));
			return;
		}
		for (int n = 0; n < urls.length; n++) {
			Map<?, ?> urlMsg = (Map<?, ?>) urls[n];
			String urlName = (String) urlMsg.get("name");
			String url = (String) urlMsg.get("url");

			JSONArray jsonArr = new JSONArray();
			JSONObject jsonObj = new JSONObject();
			jsonObj.put(urlName, url);
			jsonArr.add(jsonObj);
			// The cache is parsed again on each pass so files stored earlier in the same event are
			// kept.
			JSONArray urlArr = JSON.parseArray(getPageCache().get("urlarr"));
			if ((urlArr != null) && (urlArr.size() > 0)) {
				for (int i = 0; i < urlArr.size(); i++) {
					JSONObject urlObjCatch = (JSONObject) urlArr.get(i);
					if (urlObjCatch.containsKey(urlName)) {
						urlArr.remove(urlObjCatch);
					}
				}
				urlArr.addAll(jsonArr);
				getPageCache().put("urlarr", urlArr.toJSONString());
			} else {
				getPageCache().put("urlarr", jsonArr.toJSONString());
			}
		}
	}

	/**
	 * Only the first URL of the event is read; every cached object keyed by its file name is
	 * removed. When the cache is empty or missing nothing is written.
	 */
	public void remove(UploadEvent uploadEvent) {
		Map<?, ?> urlMsg = (Map<?, ?>) uploadEvent.getUrls()[0];
		String urlName = (String) urlMsg.get("name");

		JSONArray urlArr = JSON.parseArray(getPageCache().get("urlarr"));
		if ((urlArr != null) && (urlArr.size() > 0)) {

			for (int i = 0; i < urlArr.size(); i++) {
				JSONObject urlCatch = (JSONObject) urlArr.get(i);
				if (urlCatch.containsKey(urlName)) {
					urlArr.remove(urlCatch);
				}
			}
			getPageCache().put("urlarr", urlArr.toJSONString());
		}
	}

	/**
	 * The control key is lowercased before matching. When the async flag is off, the property
	 * dev.appinstall.mode picks the path: "old" (also the default when unset) runs confirm, and
	 * any other value runs confirmToInstall.
	 */
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey().toLowerCase();

		switch (key) {
		case "confirm":
			if (isAsynInstall) {
				asynInstall();
			} else {
				if (StringUtils.equals("old", System.getProperty("dev.appinstall.mode", "old"))) {
					this.confirm();
				} else {
					confirmToInstall();
				}
			}

		}

	}

	/**
	 * Checks that at least one file is attached and none is still uploading, then opens the modal
	 * form bos_devp_importing. It passes the raw "urlarr" JSON string, the selected cloud id, this
	 * page id and the list page id. No package is read here.
	 */
	private void asynInstall() {
		if (isAttachmentEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请先上传附件。", "BizAppInstallPlugin_22",
					BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		if (hasAttachmentUploading()) {
			this.getView().showTipNotification(ResManager.loadKDString("附件上传中，请稍后再试。",
					"BizAppInstallPlugin_21", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		String bizCloudId = (String) this.getView().getFormShowParameter().getCustomParam(BIZCLOUDID);
		String urlArr = getPageCache().get("urlarr");
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bos_devp_importing");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.getCustomParams().put("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
		showParameter.getCustomParams().put("entityname", this.getView().getFormShowParameter().getFormConfig().getCaption().toString());
		showParameter.getCustomParams().put("pageid",this.getView().getPageId());
		showParameter.getCustomParams().put("bizAppListPageId",this.getView().getFormShowParameter().getCustomParam("bizAppListPageId"));
		showParameter.getCustomParams().put(BIZCLOUDID, bizCloudId);
		showParameter.getCustomParams().put(URLARR, urlArr);
		showParameter.setShowTitle(false);
		this.getView().showForm(showParameter);
	}

	/**
	 * Upload progress is looked up in the view's IPageCache service under "UploadingAtt" plus the
	 * page id; any non-blank value counts as an upload in progress.
	 */
	private boolean hasAttachmentUploading() {
		IPageCache cache = (IPageCache) this.getView().getService(IPageCache.class);
		String uploadingAttJson = cache.get("UploadingAtt" + this.getView().getPageId());
		return StringUtils.isNotBlank(uploadingAttJson);
	}

	/**
	 * Reads the panel's attachment list rather than the "urlarr" cache.
	 */
	private boolean isAttachmentEmpty() {
		AttachmentPanel panel = (AttachmentPanel) this.getView().getControl("attachmentpanelap");
		List<Map<String, Object>> attachmentData = panel.getAttachmentData();
		return attachmentData.isEmpty();
	}

	/**
	 * Same attachment guards as asynInstall. The parsed URL array and cloud id go to
	 * deployUtil.install, whose JSON result is returned to the parent before the view closes. An
	 * exception is rethrown wrapped in a RuntimeException, so the view then stays open.
	 */
	private void confirmToInstall() {
		if (isAttachmentEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请先上传附件。", "BizAppInstallPlugin_22",
					BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		if (hasAttachmentUploading()) {
			this.getView().showTipNotification(ResManager.loadKDString("附件上传中，请稍后再试。",
					"BizAppInstallPlugin_21", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		String bizCloudId = (String) this.getView().getFormShowParameter().getCustomParam(BIZCLOUDID);
		JSONArray urlArr = JSON.parseArray(getPageCache().get("urlarr"));
		try {
			getView().returnDataToParent(deployUtil.install(urlArr, bizCloudId));
			getView().close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Inline install. Each cached file is read twice: once to check that the zip has an entry,
	 * then to sort and deploy its contents. Results go into three lists of one-entry maps (item
	 * name to status text), which are returned to the parent under "installmsg". Several failures
	 * return early and close the view, and those early returns drop the results collected so far.
	 */
	private void confirm() {
		String bizCloudId = (String) this.getView().getFormShowParameter().getCustomParam(BIZCLOUDID);

		// JSON returned to the parent view; it carries either "ERROR" or "installmsg".
		JSONObject message = new JSONObject();

		List<Map<String, String>> errorList = new ArrayList<>();
		List<Map<String, String>> successList = new ArrayList<>();
		List<Map<String, String>> repeatSqlList = new ArrayList<>();
		// Groups the lists under "errorlist", "successlist" and "repeatsqllist"; an empty list
		// gets no key in the final assembly.
		Map<String, List<Map<String, String>>> installMsg = new HashMap<>();

		JSONArray urlArr = JSON.parseArray(getPageCache().get("urlarr"));
		// A missing or empty cache shows the package format tip and leaves the view open.
		if ((urlArr == null) || (urlArr.size() <= 0)) {
			getView().showTipNotification(
					ResManager.loadKDString("请确认安装包格式。安装包解压后格式为：dm/应用编码.zip", "BizAppInstallPlugin_17",
							BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}

		// LinkedHashMap so apps deploy in the order the sequence lists give. These four
		// collections are declared once for all files; the ordering lists are cleared at the end
		// of each package.
		Map<String, String> appSequenceInfo = new LinkedHashMap<>();
		List<String> appSequenceList = new ArrayList<>();
		Map<String, String> pageRebuildInfos = new HashMap<>();
		List<String> dataModelSequenceList = new ArrayList<>();

		// One log id per confirm call, passed to writeLog and writeAppLog so every metadata log of
		// this import shares it.
		long logId = DB.genGlobalLongId();
		for (int i = 0; i < urlArr.size(); i++) {
			JSONObject urlObj = (JSONObject) urlArr.get(i);
			Iterator<String> iterator = urlObj.keySet().iterator();
			// Declared per cached object, not per key, so several keys in one object share them.
			List<String> dataModelList = new ArrayList<>();
			List<String> notExist = new ArrayList<>();
			while (iterator.hasNext()) {
				// Per-package collectors filled by getMetadataContent, keyed by entry path with
				// the file text as value (page schemes hold streams instead).
				Map<String, String> dbInfo = new HashMap<>();
				Map<String, String> preInfo = new HashMap<>();
				Map<String, String> cloudInfo = new HashMap<>();
				Map<String, String> appInfo = new HashMap<>();
				Map<String, String> pageInfo = new HashMap<>();
				Map<String, String> scriptInfo = new HashMap<>();
				Map<String, String> wfInfo = new HashMap<>();
				Map<String, String> botpInfo = new HashMap<>();
				List<Map<String, String>> appXMLList = new ArrayList<>();
				Map<String, InputStream> pageSchemeInfo = new HashMap<>();

				String urlName = iterator.next();
				String url = urlObj.getString(urlName);
				logger.info("url=" + url);
				TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
				logger.info("cache=" + cache);
				String errorMsg = ResManager.loadKDString("导入信息获取失败。", "BizAppInstallPlugin_2", BOS_DEVPORTAL_PLUGIN,
						new Object[0]);
				// First pass only checks that the zip has at least one entry. A null stream (seen
				// as a NullPointerException), an empty zip or a read error shows an error and
				// stops the whole install without returning data to the parent.
				try (InputStream inputStream = cache.getInputStream(url)) {
					try (ZipInputStream zipStream = new ZipInputStream(inputStream)) {

						ZipEntry firstEntry = zipStream.getNextEntry();
						if (firstEntry == null) {
							getView().showErrorNotification(errorMsg);
							return;
						}
					}
				} catch (NullPointerException nullPoint) {
					getView().showErrorNotification(errorMsg);
					return;
				} catch (Exception redisExcetion) {
					getView().showErrorNotification(errorMsg + redisExcetion.getMessage());
					return;
				}
				// Collects the bizapp ids that pages, scripts and BOTP rules refer to; after the
				// apps are deployed, each one must exist or the install stops.
				Set<String> sourceAppIds = new HashSet<>();
				ZipEntry zipEntry = null;
				Map<String, String> appSource = new HashMap<>();
				// getMetadataContent overwrites "appversion" for each .app entry and reads
				// "bizcloudid" for its industry and cloud checks.
				appSource.put("appversion", "");
				appSource.put("bizcloudid", bizCloudId);

				// The package is opened again because the first pass consumed its stream.
				try (InputStream inStream = cache.getInputStream(url);) {
					try (ZipInputStream zipIn = new ZipInputStream(inStream)) {
						while ((zipEntry = zipIn.getNextEntry()) != null) {
							if (zipEntry.isDirectory()) {
								continue;
							}
							String metaName = zipEntry.getName();
							if ("kdpkgs.xml".equals(metaName)) {
								continue;
							}
							// The bundled error log is reported as an error item, but the loop
							// goes on and later checks still see this entry.
							if ("errorInfo.txt".equals(metaName)) {
								String content = getMetadataContext(metaName, zipIn);
								Map<String, String> errorLog = new HashMap<>();
								String key = ResManager.loadKDString("安装包存在错误日志errorInfo.txt",
										"BizAppInstallPlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]);
								String value = String.format(
										ResManager.loadKDString("日志详情：%s", "BizAppInstallPlugin_4", BOS_DEVPORTAL_PLUGIN,
												new Object[0]),
										new Object[] { content });
								errorLog.put(key, value);
								errorList.add(errorLog);
							}
							// Collects the id attribute of each AppSeq under the AppDataModel
							// root, in document order; these ids later fix the order in which apps
							// deploy. The entry then passes to getMetadataContent, whose xml
							// branch excludes "appInfo.xml".
							if ("appInfo.xml".equals(metaName)) {
								String content = getMetadataContext(metaName, zipIn);
								Document document = SAXReaderUtil.parseText(content);
								List nodeList = document.selectNodes("/AppDataModel/AppSeq/@id");
								Iterator it = nodeList.iterator();
								while (it.hasNext()) {
									Attribute attr = (Attribute) it.next();
									String attrName = attr.getStringValue();
									appSequenceList.add(attrName);
								}
							}
							// Zips whose names start with "jar" or "res" are skipped, so their
							// contents are never deployed here.
							if (((metaName.startsWith("jar")) && (metaName.endsWith(".zip")))
									|| ((metaName.startsWith("res")) && (metaName.endsWith(".zip")))) {
								continue;
							}
							// Turns platform separators into "/" so the later split("/") and
							// lastIndexOf('/') find the file name on any platform.
							metaName = metaName.replace(File.separator, "/");
							// A nested dm zip is copied whole into memory and read as its own zip,
							// and each inner file goes through getMetadataContent. No total size
							// check applies to this copy.
							if ((metaName.endsWith(".zip")) && (metaName.startsWith("dm"))) {
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								try {
									int readLength = 0;
									byte[] buf = new byte[(int) LIMITSIZ];
									while ((readLength = zipIn.read(buf, 0, buf.length)) != -1) {
										bos.write(buf, 0, readLength);
									}
									byte[] ret = bos.toByteArray();
									try (ZipInputStream appZipIn = new ZipInputStream(new ByteArrayInputStream(ret))) {
										ZipEntry appZipEntry = null;
										while ((appZipEntry = appZipIn.getNextEntry()) != null) {
											if (appZipEntry.isDirectory()) {
												continue;
											}
											String appMetaName = appZipEntry.getName();
											boolean flag = getMetadataContent(appMetaName, appInfo, appZipIn, appSource,
													cloudInfo, pageInfo, sourceAppIds, scriptInfo, wfInfo, botpInfo,
													dbInfo, preInfo, dataModelList, appXMLList, pageSchemeInfo);
											// False means getMetadataContent has already returned
											// an error to the parent and closed the view, so the
											// install stops here.
											if (!flag) {
												return;
											}
										}
									}
								} finally {
									if (bos != null) {
										try {
											bos.close();
										} catch (Exception closeException) {
											logger.error(closeException.getMessage());
										}
									}
								}
							} else {
								// Other entries are read straight from the outer stream, which is
								// positioned at this entry's data.
								boolean flag = getMetadataContent(metaName, appInfo, zipIn, appSource, cloudInfo,
										pageInfo, sourceAppIds, scriptInfo, wfInfo, botpInfo, dbInfo, preInfo,
										dataModelList, appXMLList, pageSchemeInfo);
								if (!flag) {
									return;
								}
							}
						}
						// Each datamodel.xml descriptor names a cloud (root "name"), a version
						// ("ver") and its apps (children of "app"). Each app's SQL list file path
						// is built as datamodel/ver/path/name.xml.
						if ((dataModelList != null) && (dataModelList.size() > 0)) {
							for (String dataModelXmlContent : dataModelList) {
								InputStream dataModelStream = new ByteArrayInputStream(
										dataModelXmlContent.getBytes(StandardCharsets.UTF_8));
								SAXReader reader = SAXReaderUtil.getSAXReader();
								reader.setEncoding("utf-8");
								Document document = reader.read(dataModelStream);
								String cloudName = document.getRootElement().attributeValue("name");
								String ver = document.getRootElement().element("ver").getText();
								LinkedHashMap<String, String[]> sqlXmlMap = new LinkedHashMap<>();
								List<Element> elements = document.getRootElement().element("app").elements();
								for (Element element : elements) {
									String name = element.attributeValue("name");
									dataModelSequenceList.add(name);
									// Key for the app inside the descriptor. Example: cloud "fi"
									// and app "gl" give "fi-gl" (5 chars), which is kept; cloud
									// "finance" and app "glreport" give 16 chars, so "glreport"
									// alone is used.
									String appname = cloudName + "-" + name;
									if (appname.length() > 10) {
										appname = name;
									}
									String pkname = element.attributeValue("pkname");
									String subPath = element.attributeValue("path");
									String path = String.format("%s%s%s%s%s%s%s.xml", new Object[] { "datamodel",
											Character.valueOf(File.separatorChar), ver,
											Character.valueOf(File.separatorChar), subPath,
											Character.valueOf(File.separatorChar), name });
									// Insertion order follows the descriptor. A repeated app key
									// replaces the earlier path but keeps its first position.
									sqlXmlMap.put(appname, new String[] { pkname, path });
								}
								SAXReader xmlReader = SAXReaderUtil.getSAXReader();
								xmlReader.setEncoding("utf-8");
								for (Map.Entry<String, String[]> entry : sqlXmlMap.entrySet()) {
									String appName = entry.getKey();
									String[] entryValue = entry.getValue();
									String pkname = entryValue[0];
									String appXmlPath = entryValue[1];

									// Matched by File.equals against the keys of appXMLList, which
									// compares the abstract path names under the platform's rules.
									File appXmlFile = new File(appXmlPath);
									if ((appXMLList == null) || (appXMLList.size() <= 0)) {
										continue;
									}
									for (Map<String, String> appXmlMap : appXMLList) {
										for (Map.Entry<String, String> appXMLEntry : appXmlMap.entrySet()) {
											String key = appXMLEntry.getKey();
											String value = appXMLEntry.getValue();
											File keyFile = new File(key);
											if (!appXmlFile.equals(keyFile)) {
												continue;
											}
											InputStream xmlStream = new ByteArrayInputStream(
													value.getBytes(StandardCharsets.UTF_8));
											// The root's child elements are the SQL references.
											// dbInfo runs before preInfo, so schema scripts run
											// before preinstall data for the same app. exeSql
											// removes each file it runs, so a file runs at most
											// once per package.
											Document xmlDoc = xmlReader.read(xmlStream);
											List<Element> sqlElements = xmlDoc.getRootElement().elements();
											if ((sqlElements != null) && (sqlElements.size() > 0)) {
												exeSql(sqlElements, dbInfo, ver, appName, pkname, successList, errorList,
														repeatSqlList);
												exeSql(sqlElements, preInfo, ver, appName, pkname, successList,
														errorList, repeatSqlList);
											}
										}
									}
								}
							}
						}

						// Card config page schemes are inserted after all SQL has run.
						if (!pageSchemeInfo.isEmpty()) {
							exePageScheme(pageSchemeInfo, successList, errorList);
						}

						// Clouds deploy before apps. Each failure is recorded with the raw
						// exception message and the loop goes on.
						if (cloudInfo.size() > 0) {
							for (Map.Entry<String, String> cloudEntry : cloudInfo.entrySet()) {
								Map<String, String> successCloudInfo = new HashMap<>();
								Map<String, String> errorCloudInfo = new HashMap<>();
								String cloudName = cloudEntry.getKey();
								String cloudContent = cloudEntry.getValue();
								try {
									MetadataDao.deployCloud(cloudContent);
									successCloudInfo.put(cloudName,
											ResManager.loadKDString("执行成功。", "BizAppInstallPlugin_5",
													BOS_DEVPORTAL_PLUGIN, new Object[0]));
									successList.add(successCloudInfo);
								} catch (Exception cloudException) {
									errorCloudInfo.put(cloudName, cloudException.getMessage());
									errorList.add(errorCloudInfo);
								}
							}
						}
						// Maps the id of each deployed .app to its file name for the runtime
						// rebuild after the pages.
						Map<String, String> appRebuildInfos = new HashMap<>();
						if (appInfo.size() > 0) {
							// Orders apps by matching the start of each file name against the
							// sequence ids, taking appInfo.xml first and otherwise the datamodel
							// order. Example: sequence ["fi","gl"] with keys "dm/gl.app" and
							// "dm/fi.app" gives fi then gl. When anything matches, apps whose
							// names match no id are left out of appSequenceInfo.
							if (!appSequenceList.isEmpty()) {
								for (String appSequenceNum : appSequenceList) {
									for (Map.Entry<String, String> appEntry : appInfo.entrySet()) {
										String appEntryKey = appEntry.getKey();
										String[] appNamePath = appEntryKey.split("/");
										String appName = appNamePath[(appNamePath.length - 1)];
										if (appName.startsWith(appSequenceNum)) {
											appSequenceInfo.put(appEntryKey, appEntry.getValue());
										}
									}
								}
							} else if (!dataModelSequenceList.isEmpty()) {
								for (String appSequenceNum : dataModelSequenceList) {
									for (Map.Entry<String, String> appEntry : appInfo.entrySet()) {
										String appEntryKey = appEntry.getKey();
										String[] appNamePath = appEntryKey.split("/");
										String appName = appNamePath[(appNamePath.length - 1)];
										if (appName.startsWith(appSequenceNum)) {
											appSequenceInfo.put(appEntryKey, appEntry.getValue());
										}
									}
								}
							}

							boolean appMetaError = false;
							// Nothing matched or no sequence was given, so every app is deployed
							// in HashMap order.
							if (appSequenceInfo.isEmpty()) {
								appSequenceInfo = appInfo;
							}

							for (Map.Entry<String, String> appEntry : appSequenceInfo.entrySet()) {
								Map<String, String> successAppInfo = new HashMap<>();
								Map<String, String> errorAppInfo = new HashMap<>();
								String appName = appEntry.getKey();
								String appContent = appEntry.getValue();
								boolean refAppExist = false;
								String refAppId = "";
								String logAppId = "";
								String deployCloudId = bizCloudId;
								try {
									// Only .app entries are parsed, to read their ids, referenced
									// app and cloud; .appx entries are deployed as they are.
									if (appName.endsWith(".app")) {
										DcxmlSerializer serializer = new DcxmlSerializer(DeployAppMetadata.getDCBinder());
										serializer.setColloctionIgnorePKValue(true);
										DeployAppMetadata deployNew = (DeployAppMetadata) serializer
												.deserializeFromString(appContent, null);
										DesignAppMeta designAppMeta = (DesignAppMeta) deployNew.getDesignMetas().get(0);
										String bizAppId = deployNew.getId();
										logAppId = deployNew.getId();
										String designCloudId = designAppMeta.getBizCloudID();
										refAppId = designAppMeta.getRefAppId();
										// Existence of the referenced app is checked before
										// deployment and reported after it.
										if (StringUtils.isNotBlank(refAppId)) {
											refAppExist = QueryServiceHelper.exists("bos_devportal_bizapp", refAppId);
										}
										int appNumIndex = appName.lastIndexOf('/');
										String appNum = appName.substring(appNumIndex + 1, appName.length());
										appRebuildInfos.put(bizAppId, appNum);
										// For an app carrying an ISV, when its design cloud exists
										// here and the exporting ISV differs from this
										// environment's ISV, the app deploys into its own design
										// cloud instead of the selected one.
										if (designAppMeta.getIsv() != null) {
											String exportAppIsv = designAppMeta.getIsv();
											String importCountIsv = ISVService.getISVInfo().getId();
											boolean cloudExist = QueryServiceHelper.exists("bos_devportal_bizcloud", designCloudId);
											if (cloudExist && !exportAppIsv.equals(importCountIsv)) {
												deployCloudId = designCloudId;
											}
										}

									}
									AppMetaServiceHelper.deployAppMetadata(appContent, deployCloudId);
									if (StringUtils.isNotBlank(logAppId)) {
										writeAppLog(logAppId, logId);
									}
									// A missing referenced app does not stop deployment; the app
									// is listed under errors with a "succeeded, but" message.
									if ((StringUtils.isNotBlank(refAppId)) && (!refAppExist)) {
										String refAppMsg = String.format(
												ResManager.loadKDString("关联应用\"%1$s\"不存在", "BizAppInstallPlugin_6",
														BOS_DEVPORTAL_PLUGIN, new Object[0]),
												new Object[] { refAppId });
										errorAppInfo.put(appName,
												String.format(
														ResManager.loadKDString(
																"执行成功，但存在如下问题：%s", "BizAppInstallPlugin_8",
																BOS_DEVPORTAL_PLUGIN, new Object[0]),
														new Object[] { refAppMsg }));
										errorList.add(errorAppInfo);
									} else {
										successAppInfo.put(appName, ResManager.loadKDString("执行成功。", "BizAppInstallPlugin_5",
												BOS_DEVPORTAL_PLUGIN, new Object[0]));
										successList.add(successAppInfo);
									}
								} catch (Exception appException) {
									// All apps are still tried. After them, any failure returns
									// the error list (plus successes) at once, which skips pages,
									// scripts, workflows, BOTP, the remaining packages and the
									// repeat list.
									appMetaError = true;
									errorAppInfo.put(appName,
											String.format(ResManager.loadKDString("执行失败：%s", "BizAppInstallPlugin_9",
													BOS_DEVPORTAL_PLUGIN, new Object[0]),
													new Object[] { appException.getMessage() }));
									errorList.add(errorAppInfo);
								}
							}
							if (appMetaError) {
								installMsg.put("errorlist", errorList);
								if (successList.size() > 0) {
									installMsg.put("successlist", successList);
								}
								message.put("installmsg", installMsg);
								getView().returnDataToParent(message);
								getView().close();
								return;
							}
						}

						// Checked after apps are deployed, so apps installed by this same package
						// count as present.
						for (String bizAppId : sourceAppIds) {
							if (StringUtils.isNotBlank(bizAppId)) {
								boolean cloudExist = QueryServiceHelper.exists("bos_devportal_bizapp", bizAppId);
								if (!cloudExist) {
									notExist.add(bizAppId);
								}
							}
						}
						if (notExist.size() > 0) {
							// The %s receives the list, so its toString prints the ids, for
							// example "[id1, id2]".
							message.put("ERROR", String.format(
									ResManager.loadKDString("当前环境不存在id为%s的应用，请先安装该应用。", "BizAppInstallPlugin_10",
											BOS_DEVPORTAL_PLUGIN, new Object[0]),
									new Object[] { notExist }));
							getView().returnDataToParent(message);
							getView().close();
							return;
						}
						notExist.clear();
						// Every page is deployed. For .dym pages the master id, or the page's own
						// id when there is no master, is kept for clearing and rebuilding runtime
						// metadata; the page log is written only for .dym pages.
						if (pageInfo.size() > 0) {
							List<String> formIdList = new ArrayList<>();
							for (Map.Entry<String, String> pageEntry : pageInfo.entrySet()) {
								Map<String, String> successPageInfo = new HashMap<>();
								Map<String, String> errorPageInfo = new HashMap<>();
								String pageName = pageEntry.getKey();
								String pageContent = pageEntry.getValue();
								try {
									MetadataDao.deployMetadata(pageContent, null, null);
									if (pageName.endsWith(".dym")) {
										DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
										serializer.setColloctionIgnorePKValue(true);
										DeployMetadata deployNew = (DeployMetadata) serializer
												.deserializeFromString(pageContent, null);
										String masterId = deployNew.getMasterId();
										int appNumIndex = pageName.lastIndexOf('/');
										String formId = deployNew.getId();
										if (StringUtils.isNotBlank(masterId)) {
											formIdList.add(masterId);
										} else {
											formIdList.add(formId);
										}
										String pageNum = pageName.substring(appNumIndex + 1, pageName.length());
										pageRebuildInfos.put(pageNum, StringUtils.isNotBlank(masterId) ? masterId : formId);
										writeLog(formId, null, pageContent, logId);
									}
									successPageInfo.put(pageName, ResManager.loadKDString("执行成功。", "BizAppInstallPlugin_5",
											BOS_DEVPORTAL_PLUGIN, new Object[0]));
									successList.add(successPageInfo);
								} catch (Exception pageException) {
									errorPageInfo.put(pageName, String.format(
											ResManager.loadKDString("执行失败：%s", "BizAppInstallPlugin_9", BOS_DEVPORTAL_PLUGIN,
													new Object[0]),
											new Object[] { pageException.getMessage() }));
									errorList.add(errorPageInfo);
								}
							}
							// Sub runtime metadata of all collected forms is cleared once, before
							// each page is rebuilt by id.
							MetadataDao.clearSubRuntimeMeta(formIdList);

							for (Map.Entry<String, String> pageRebuildInfo : pageRebuildInfos.entrySet()) {
								Map<String, String> successRebuildPageInfo = new HashMap<>();
								Map<String, String> errorRebuildPageInfo = new HashMap<>();
								String pageNum = pageRebuildInfo.getKey();
								String masterId = pageRebuildInfo.getValue();
								try {
									MetadataDao.rebuildRuntimeMetaById(masterId);
									successRebuildPageInfo.put(pageNum,
											ResManager.loadKDString("重建运行期元数据成功。", "BizAppInstallPlugin_12",
													BOS_DEVPORTAL_PLUGIN, new Object[0]));
									successList.add(successRebuildPageInfo);
								} catch (Exception pageException) {
									errorRebuildPageInfo.put(pageNum,
											String.format(ResManager.loadKDString("重建运行期元数据失败：%s",
													"BizAppInstallPlugin_13", BOS_DEVPORTAL_PLUGIN, new Object[0]),
													new Object[] { pageException.getMessage() }));
									errorList.add(errorRebuildPageInfo);
								}
							}
							// Cleared because this map is shared across packages.
							pageRebuildInfos.clear();
						}
						// Apps are rebuilt after pages; each failure is recorded and the loop goes
						// on.
						if (appInfo.size() > 0) {
							for (Map.Entry<String, String> appRebuildInfo : appRebuildInfos.entrySet()) {
								Map<String, String> successRebuildAppInfo = new HashMap<>();
								Map<String, String> errorRebuildAppInfo = new HashMap<>();
								String appId = appRebuildInfo.getKey();
								String appNum = appRebuildInfo.getValue();
								try {
									MetadataDao.rebuildRuntimeAppMetaById(appId);
									successRebuildAppInfo.put(appNum,
											ResManager.loadKDString("重建运行期元数据成功。", "BizAppInstallPlugin_12",
													BOS_DEVPORTAL_PLUGIN, new Object[0]));
									successList.add(successRebuildAppInfo);
								} catch (Exception appException) {
									errorRebuildAppInfo.put(appNum,
											String.format(ResManager.loadKDString("重建运行期元数据失败：%s",
													"BizAppInstallPlugin_13", BOS_DEVPORTAL_PLUGIN, new Object[0]),
													new Object[] { appException.getMessage() }));
									errorList.add(errorRebuildAppInfo);
								}
							}
						}
						// Scripts, workflows and BOTP rules each deploy in their own loop.
						// Failures record the bare exception message without the "failed" prefix
						// used for apps and pages.
						if (scriptInfo.size() > 0) {
							for (Map.Entry<String, String> scriptEntry : scriptInfo.entrySet()) {
								Map<String, String> successScriptInfo = new HashMap<>();
								Map<String, String> errorScriptInfo = new HashMap<>();
								String scriptName = scriptEntry.getKey();
								String scriptContent = scriptEntry.getValue();
								try {
									MetadataDao.deployScript(scriptContent);
									successScriptInfo.put(scriptName,
											ResManager.loadKDString("执行成功。", "BizAppInstallPlugin_5",
													BOS_DEVPORTAL_PLUGIN, new Object[0]));
									successList.add(successScriptInfo);
								} catch (Exception scriptException) {
									errorScriptInfo.put(scriptName, scriptException.getMessage());
									errorList.add(errorScriptInfo);
								}
							}
						}
						if (wfInfo.size() > 0) {
							for (Map.Entry<String, String> wfEntry : wfInfo.entrySet()) {
								Map<String, String> successWFInfo = new HashMap<>();
								Map<String, String> errorWFInfo = new HashMap<>();
								String wfName = wfEntry.getKey();
								String wfContent = wfEntry.getValue();
								try {
									WorkflowServiceHelper.deployModel(wfContent);
									successWFInfo.put(wfName, ResManager.loadKDString("执行成功。", "BizAppInstallPlugin_5",
											BOS_DEVPORTAL_PLUGIN, new Object[0]));
									successList.add(successWFInfo);
								} catch (Exception wfException) {
									errorWFInfo.put(wfName, wfException.getMessage());
									errorList.add(errorWFInfo);
								}
							}
						}

						if (botpInfo.size() > 0) {
							for (Map.Entry<String, String> botpEntry : botpInfo.entrySet()) {
								Map<String, String> successBOTPInfo = new HashMap<>();
								Map<String, String> errorBOTPInfo = new HashMap<>();
								String botpName = botpEntry.getKey();
								String botpContent = botpEntry.getValue();
								try {
									MetadataDao.deployMetadata(botpContent, null, null);
									successBOTPInfo.put(botpName, ResManager.loadKDString("执行成功。",
											"BizAppInstallPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
									successList.add(successBOTPInfo);
								} catch (Exception wfException) {
									errorBOTPInfo.put(botpName, wfException.getMessage());
									errorList.add(errorBOTPInfo);
								}
							}
						}

						// Clears the shared ordering lists so the next package does not reuse this
						// package's sequence.
						appSequenceInfo.clear();
						appSequenceList.clear();
						dataModelList.clear();
						dataModelSequenceList.clear();
					}
				} catch (NullPointerException e) {
					message.put("ERROR",
							ResManager.loadKDString("导入失败，存在值为空的对象。", "BizAppInstallPlugin_14", BOS_DEVPORTAL_PLUGIN,
									new Object[0]));
					getView().returnDataToParent(message);
					getView().close();
					return;
				} catch (Exception e) {
					message.put("ERROR", e.getMessage());
					getView().returnDataToParent(message);
					getView().close();
					return;
				}
			}
		}

		// Only non-empty lists are attached, so the parent sees only the keys that have entries.
		if ((errorList != null) && (errorList.size() > 0)) {
			installMsg.put("errorlist", errorList);
		}
		if ((successList != null) && (successList.size() > 0)) {
			installMsg.put("successlist", successList);
		}
		if ((repeatSqlList != null) && (repeatSqlList.size() > 0)) {
			installMsg.put("repeatsqllist", repeatSqlList);
		}

		// No result at all means no entry was recognised, so the format tip is shown and the view
		// stays open.
		if ((errorList.isEmpty()) && (successList.isEmpty()) && (repeatSqlList.isEmpty())) {
			getView().showTipNotification(
					ResManager.loadKDString("请确认安装包格式。安装包解压后格式为：dm/应用编码.zip", "BizAppInstallPlugin_17",
							BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}

		if ((installMsg != null) && (installMsg.size() > 0)) {
			message.put("installmsg", installMsg);
		}
		// "oldMode" tells the parent the result came from this inline path.
		message.put("oldMode", "true");
		getView().returnDataToParent(message);
		getView().close();
	}

	/**
	 * Each card config stream is passed to PreInsDataScriptWriter.insertPreInsData and closed by
	 * the try block. The contains checks compare map contents, so an identical name and message
	 * pair is listed only once.
	 */
	private void exePageScheme(Map<String, InputStream> pageSchemeInfo, List<Map<String, String>> successList,
			List<Map<String, String>> errorList) {
		PreInsDataScriptWriter preInsDataScriptWriter = new PreInsDataScriptWriter();
		for (Map.Entry<String, InputStream> entry : pageSchemeInfo.entrySet()) {
			String pageSchemeName = entry.getKey();
			Map<String, String> successInfo = new HashMap<>();
			Map<String, String> errorInfo = new HashMap<>();

			try (InputStream pageSchemeStream = entry.getValue();) {
				preInsDataScriptWriter.insertPreInsData(pageSchemeStream);
				successInfo.put(pageSchemeName,
						ResManager.loadKDString("执行成功。", "BizAppInstallPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
				if (!successList.contains(successInfo)) {
					successList.add(successInfo);
				}
			} catch (Exception e) {
				errorInfo.put(pageSchemeName, e.getMessage());
				if (!errorList.contains(errorInfo)) {
					errorList.add(errorInfo);
				}
			}
		}
	}

	/**
	 * True only when the public parameter "ignoresql" is present and holds Boolean true; then
	 * getMetadataContent does not store dbschema or preinsdata SQL files, so exeSql finds nothing
	 * to run.
	 */
	private boolean isIgnoreSql() {
		Map<String, Object> map = parameterReader.loadPublicParameterFromCache();
		if ((map.get("ignoresql") != null) && (((Boolean) map.get("ignoresql")).booleanValue())) {
			return true;
		}
		return false;
	}

	/**
	 * Sorts one zip entry into the matching collector by name suffix, reading its data from zipIn,
	 * which must be positioned at that entry. The branches are checked in order and the first
	 * match wins; for example "dm/gl/bill.dym" goes to pageInfo. It returns false only after a
	 * rejected app has sent "ERROR" to the parent and closed the view. Entries matching no branch
	 * are skipped and it returns true.
	 */
	@Deprecated
	public boolean getMetadataContent(String metaName, Map<String, String> appInfo, ZipInputStream zipIn,
			Map<String, String> appSource, Map<String, String> cloudInfo, Map<String, String> pageInfo,
			Set<String> sourceAppIds, Map<String, String> scriptInfo, Map<String, String> wfInfo,
			Map<String, String> botpInfo, Map<String, String> dbInfo, Map<String, String> preInfo,
			List<String> dataModelList, List<Map<String, String>> appXMLList, Map<String, InputStream> pageSchemeInfo)
			throws IOException {
		JSONObject message = new JSONObject();
		if ((metaName.endsWith("app")) || (metaName.endsWith("appx"))) {
			String content = getMetadataContext(metaName, zipIn);
			appInfo.put(metaName, content);
			if (metaName.endsWith("app")) {
				DcxmlSerializer serializer = new DcxmlSerializer(DeployAppMetadata.getDCBinder());
				serializer.setColloctionIgnorePKValue(true);
				DeployAppMetadata deployNew = (DeployAppMetadata) serializer.deserializeFromString(content, null);
				DesignAppMeta designAppMeta = (DesignAppMeta) deployNew.getDesignMetas().get(0);

				// Looks up this environment's version of the app by its number.
				String ver = this.devportalUtil.getAppVerion(designAppMeta.getNumber());
				appSource.put("appversion", ver);
				String bizCloudId = appSource.get("bizcloudid");
				// Rejects only when the app's and the cloud's industries are both non-zero and
				// differ. Example: app 5 and cloud 7 are rejected, while app 5 and cloud 0 pass.
				if (designAppMeta.getIndustryId() != null) {
					long bizAppIndustry = designAppMeta.getIndustryId().longValue();
					DynamicObject cloudObj = this.businessDataServiceHelper.loadSingleFromCache(bizCloudId,
							"bos_devportal_bizcloud", "industry");
					Long cloudIndustry = Long.valueOf(cloudObj.getLong("industry_id"));
					if ((cloudIndustry.longValue() != 0L) && (bizAppIndustry != 0L)) {
						if (bizAppIndustry != cloudIndustry.longValue()) {
							message.put("ERROR", ResManager.loadKDString("当前应用的行业与云的行业不一致。",
									"BizAppInstallPlugin_15", BOS_DEVPORTAL_PLUGIN, new Object[0]));
							getView().returnDataToParent(message);
							getView().close();
							return false;
						}
					}
				}
				String designAppType = designAppMeta.getDevType();
				// For apps of dev type "2" the app's cloud must equal the selected cloud; the
				// check is skipped when either id is blank.
				if ("2".equals(designAppType)) {
					String extendAppZipCloudId = designAppMeta.getBizCloudID();
					if ((StringUtils.isNotBlank(bizCloudId)) && (StringUtils.isNotBlank(extendAppZipCloudId))) {
						if (!bizCloudId.equals(extendAppZipCloudId)) {
							message.put("ERROR", ResManager.loadKDString("导入应用所在云与当前云不一致，不允许导入。",
									"BizAppInstallPlugin_23", BOS_DEVPORTAL_PLUGIN, new Object[0]));
							getView().returnDataToParent(message);
							getView().close();
							return false;
						}
					}
				}

			}
		} else if ((metaName.endsWith("cld")) || (metaName.endsWith("cldx"))) {
			String content = getMetadataContext(metaName, zipIn);
			cloudInfo.put(metaName, content);
		} else if ((metaName.endsWith("dym")) || (metaName.endsWith("dymx"))) {
			String content = getMetadataContext(metaName, zipIn);
			pageInfo.put(metaName, content);
			// Only .dym pages are parsed, and their bizapp id joins sourceAppIds; .dymx pages are
			// just stored.
			if (metaName.endsWith("dym")) {
				DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
				serializer.setColloctionIgnorePKValue(true);
				DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(content, null);
				String bizAppId = deployNew.getBizappId();
				sourceAppIds.add(bizAppId);
			}
		} else if ((metaName.endsWith("ks")) || (metaName.endsWith("ts"))) {
			String content = getMetadataContext(metaName, zipIn);
			scriptInfo.put(metaName, content);

			// Every script in the file adds its bizappid to sourceAppIds.
			DcxmlSerializer serializer = new DcxmlSerializer(DeployScript.getDCBinder());
			serializer.setColloctionIgnorePKValue(true);
			DeployScript deployNew = (DeployScript) serializer.deserializeFromString(content, null);
			List<DynamicObject> designDatas = deployNew.getScripts();
			for (DynamicObject dyn : designDatas) {
				String bizAppId = dyn.getString("bizappid");
				sourceAppIds.add(bizAppId);
			}
		} else if (metaName.endsWith("process")) {
			String content = getMetadataContext(metaName, zipIn);
			wfInfo.put(metaName, content);
		} else if ((metaName.endsWith("cr")) || (metaName.endsWith("crx")) || (metaName.endsWith("wb"))
				|| (metaName.endsWith("wbx"))) {
			String content = getMetadataContext(metaName, zipIn);
			botpInfo.put(metaName, content);

			DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
			serializer.setColloctionIgnorePKValue(true);
			DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(content, null);
			// Conversion (cr) and writeback (wb) rules add their bizapp id; crx and wbx files are
			// only stored.
			if (metaName.endsWith("cr")) {
				DesignConvertRuleMeta designConvertRuleMeta = (DesignConvertRuleMeta) deployNew.getDesignMetas().get(0);
				String bizAppId = designConvertRuleMeta.getBizappId();
				sourceAppIds.add(bizAppId);
			} else if (metaName.endsWith("wb")) {
				DesignWriteBackRuleMeta designWriteBackRuleMeta = (DesignWriteBackRuleMeta) deployNew.getDesignMetas()
						.get(0);
				String bizAppId = designWriteBackRuleMeta.getBizappId();
				sourceAppIds.add(bizAppId);
			}
		} else if ((metaName.indexOf(DBSCHEMA) != -1) && (metaName.endsWith("sql"))) {
			if (!isIgnoreSql()) {
				String content = getMetadataContext(metaName, zipIn);
				dbInfo.put(metaName, content);
			}
		} else if ((metaName.indexOf(PREINSDATA) != -1) && (metaName.endsWith("sql"))) {
			if (!isIgnoreSql()) {
				String content = getMetadataContext(metaName, zipIn);
				preInfo.put(metaName, content);
			}
		} else if (metaName.endsWith(".xml") && !metaName.contains("t_bas_cardconfig")
				&& !metaName.equals("appInfo.xml")) {
			// Descriptors go to dataModelList. Every other xml is kept as a one-entry map keyed by
			// its path, which the descriptors later look up.
			if (metaName.endsWith("datamodel.xml")) {
				String content = getMetadataContext(metaName, zipIn);
				dataModelList.add(content);
			} else {
				Map<String, String> appXmlMap = new HashMap<>();
				String content = getMetadataContext(metaName, zipIn);
				appXmlMap.put(metaName, content);
				appXMLList.add(appXmlMap);
			}
		} else if (metaName.contains("t_bas_cardconfig") && metaName.endsWith(".xml")) {
			// The scheme name is the text from four characters after the first "xml", which skips
			// "xml" and the separator after it. Example: "data/xml/t_bas_cardconfig.xml" has "xml"
			// at index 5, so the name is "t_bas_cardconfig.xml".
			int xmlIndex = metaName.indexOf("xml");
			String pageSchemeName = metaName.substring(xmlIndex + 4, metaName.length());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int readLength = 0;
			byte[] buf = new byte[(int) LIMITSIZ];
			while ((readLength = zipIn.read(buf, 0, buf.length)) != -1) {
				bos.write(buf, 0, readLength);
			}
			byte[] ret = bos.toByteArray();
			InputStream pageSchemeStream = new ByteArrayInputStream(ret);
			// Kept as an in-memory stream that exePageScheme reads and closes later.
			pageSchemeInfo.put(pageSchemeName, pageSchemeStream);
		}
		return true;
	}

	/**
	 * Reads the current entry in 8192-byte chunks and keeps a running total. The total is checked
	 * before each write, so at most LIMITSIZ bytes are buffered before an IOException naming the
	 * entry is thrown. The bytes are decoded as UTF-8.
	 */
	private String getMetadataContext(String metaName, ZipInputStream zipIn) throws IOException {
		int readLength = 0;
		long len = 0;
		byte[] buf = new byte[8192];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		while ((readLength = zipIn.read(buf, 0, buf.length)) != -1) {
			len += readLength;
			if (len > LIMITSIZ) {
				throw new IOException(String.format("%s exceeds %d bytes.", metaName, LIMITSIZ));
			}
			bos.write(buf, 0, readLength);
		}
		return new String(bos.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Splits a script into statements ending with separator. Empty lines, "--" lines and block
	 * comments that start a line are skipped. Example with ";": the line "INSERT INTO a VALUES
	 * (1);" gives " INSERT INTO a VALUES (1); ". With "GO", the GO line itself is left out of the
	 * statement. Text after the last separator is never added.
	 */
	private List<String> readerSql(BufferedReader br, String separator) throws IOException {
		List<String> sqlList = new ArrayList<>();
		String line = null;
		boolean isFirstLine = true;
		StringBuilder sb = new StringBuilder();
		boolean commentLine = false;
		while ((line = br.readLine()) != null) {
			if (line.length() <= 0) {
				continue;
			}
			// Char 65279 is the Unicode byte order mark; it is stripped from the first line so the
			// first statement does not start with it.
			if ((isFirstLine) && (line.charAt(0) == 65279)) {
				line = line.substring(1);

				isFirstLine = false;
			}
			String temp = line.trim();
			if (commentLine) {
				if (temp.endsWith("*/")) {
					commentLine = false;
				}
				continue;
			}
			if (temp.startsWith("/*")) {
				if (!temp.endsWith("*/")) {
					commentLine = true;
				}
				continue;
			}
			if (temp.startsWith("--")) {
				continue;
			}
			// The untrimmed line is appended with a space on each side so lines joined into one
			// statement stay apart as tokens.
			if (((!temp.endsWith(separator)) || (!separator.equals("GO"))) && (!StringUtils.isBlank(temp))) {
				sb.append(' ').append(line).append(' ');
			}

			if (temp.endsWith(separator)) {
				String curSql = sb.toString();
				// For a home page card insert of bos_card_qing, the JSON between the first "'{"
				// and the last "}'" goes to QingService switchHomepageCardPathToId. The returned
				// text replaces that range; the offsets exclude the quotes, so the quotes stay in
				// place.
				if (curSql.contains("INSERT INTO t_bas_cardconfig") && curSql.contains("'bos_card_qing'")) {
					int startIndex = curSql.indexOf("'{");
					int endIndex = curSql.lastIndexOf("}'");
					String configJsonStr = curSql.substring(startIndex + 1, endIndex + 1);
					String resultStr = (String) DispatchServiceHelper.invokeBOSService("qing", "QingService",
							"switchHomepageCardPathToId", new Object[] { configJsonStr });
					sb.replace(startIndex + 1, endIndex + 1, resultStr);
				}
				sqlList.add(sb.toString());
				sb = new StringBuilder();
			}
		}
		return sqlList;
	}

	/**
	 * Each SQL element references a file by its text. Every sqlInfo key containing that text is
	 * split by readerSql and run through DeployService.deploySql with the element's attributes.
	 * Outcomes go to the success, repeat or error lists. When the call succeeds with error info
	 * but no check info, nothing is recorded.
	 */
	private void exeSql(List<Element> sqlElements, Map<String, String> sqlInfo, String version, String appName,
			String pkname, List<Map<String, String>> successList, List<Map<String, String>> errorList,
			List<Map<String, String>> repeatSqlList) throws IOException {
		List<String> executedSqlList = new ArrayList<>();
		for (Element element : sqlElements) {
			String type = element.attributeValue("Type");
			String separator = element.attributeValue("Separator");
			// Defaults: ";" separator and an empty error level when the attributes are absent.
			if (separator == null) {
				separator = ";";
			}
			String errorLevel = element.attributeValue("ErrorLevel");
			if (errorLevel == null) {
				errorLevel = "";
			}
			String dbKey = element.attributeValue("dbkey");
			String plugin = element.attributeValue("Plugin");

			String sql = element.getText();
			for (Map.Entry<String, String> entry : sqlInfo.entrySet()) {
				String sqlName = entry.getKey();
				// Substring match on the stored path. Example: element text "dbschema/fi_gl.sql"
				// matches the key "dm/dbschema/fi_gl.sql".
				if (sqlName.contains(sql)) {
					executedSqlList.add(sqlName);
					Map<String, String> successData = new HashMap<>();
					Map<String, String> errorData = new HashMap<>();
					Map<String, String> repeatData = new HashMap<>();
					String sqlContext = sqlInfo.get(sqlName);
					Map<String, Object> params = new HashMap<>();
					params.put("type", type);
					params.put("dbkey", dbKey);
					params.put("el", errorLevel);
					sql = element.getText();
					// The script name sent as "ksqlname" drops the leading folder and one
					// separator. Example: "dbschema/fi_gl.sql" gives "fi_gl.sql".
					if (sql.contains(DBSCHEMA)) {
						sql = sql.substring(DBSCHEMA.length() + 1);
					} else if (sqlName.contains(PREINSDATA)) {
						sql = sql.substring(PREINSDATA.length() + 1);
					}
					params.put("ksqlname", sql);
					params.put("version", version);
					params.put("appname", appName);
					params.put("pkname", pkname);
					if (StringUtils.isNotBlank(plugin)) {
						params.put("plugin", plugin);
					}

					List<String> sqlList = Collections.emptyList();
					// Starts empty so the catch block can tell whether deploySql answered: if it
					// did, its whole response is logged as JSON; if not, the exception message is
					// used.
					Map<String, Object> exexMap = new HashMap<>();
					try (BufferedReader br = new BufferedReader(new InputStreamReader(
							new ByteArrayInputStream(sqlContext.getBytes(StandardCharsets.UTF_8)),
							StandardCharsets.UTF_8))) {
						sqlList = readerSql(br, separator);

						exexMap = ((DeployService) ServiceFactory.getService(DeployService.class)).deploySql(params,
								sqlList);
						if (((Boolean) exexMap.get("success")).booleanValue()) {
							String errorInfo = (String) exexMap.get("errorinfo");
							String checkInfo = (String) exexMap.get("checkinfo");
							if ((StringUtils.isBlank(errorInfo)) && (StringUtils.isBlank(checkInfo))) {
								successData.put(sqlName, ResManager.loadKDString("执行成功。", "BizAppInstallPlugin_5",
										BOS_DEVPORTAL_PLUGIN, new Object[0]));
								if (!successList.contains(successData)) {
									successList.add(successData);
								}
							} else if (StringUtils.isNotBlank(checkInfo)) {
								// A repeat is recognised only when the check text contains the
								// localised "already executed" string; any other check text counts
								// as success.
								if (checkInfo.contains(ResManager.loadKDString("已被执行过", "BizAppInstallPlugin_18",
										BOS_DEVPORTAL_PLUGIN, new Object[0]))) {
									repeatData.put(sqlName, String.format(
											ResManager.loadKDString("重复执行：%s", "BizAppInstallPlugin_19",
													BOS_DEVPORTAL_PLUGIN, new Object[0]),
											new Object[] { checkInfo }));
									if (!repeatSqlList.contains(repeatData)) {
										repeatSqlList.add(repeatData);
									}
								} else {
									successData.put(sqlName, ResManager.loadKDString("执行成功。",
											"BizAppInstallPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
									if (!successList.contains(successData)) {
										successList.add(successData);
									}
								}
							}
						} else {
							String resString = JSON.toJSONString(exexMap);
							errorData.put(sqlName, String.format(
									ResManager.loadKDString("执行失败：%s", "BizAppInstallPlugin_20", BOS_DEVPORTAL_PLUGIN,
											new Object[0]),
									new Object[] { resString }));
							if (!errorList.contains(errorData)) {
								errorList.add(errorData);
							}
						}
					} catch (Exception ex) {
						logger.error(ex.getMessage());
						String errorInfo = "";
						if ((exexMap != null) && (!exexMap.isEmpty())) {
							errorInfo = JSON.toJSONString(exexMap);
						} else {
							errorInfo = ex.getMessage();
						}
						errorData.put(sqlName, String.format(
								ResManager.loadKDString("执行失败：%s", "BizAppInstallPlugin_20", BOS_DEVPORTAL_PLUGIN,
										new Object[0]),
								new Object[] { errorInfo }));
						if (!errorList.contains(errorData)) {
							errorList.add(errorData);
						}
					}
				}
			}

		}

		// Executed files are removed after the loop, which avoids changing sqlInfo while it is
		// iterated and keeps later calls from running them again.
		if ((sqlInfo != null) && (sqlInfo.size() > 0)) {
			Iterator<String> executedSqlIter = executedSqlList.iterator();
			while (executedSqlIter.hasNext()) {
				String executedSql = executedSqlIter.next();
				sqlInfo.remove(executedSql);
			}
		}
	}

	/**
	 * Writes one form import log under the shared log id. A blank form id or any failure is only
	 * logged, so logging never aborts the install.
	 */
	private void writeLog(String formId, String formNumber, String content, long logId) {
		try {
			if (StringUtils.isBlank(formId)) {
				logger.info("从应用导入元数据ID为空，退出.");
				return;
			}
			MetadataLogService logService = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);
			logService.addMetaLog(formId, formNumber, content, MetaLogType.AppImport.getValue(), logId,
					MetaType.Form.getValue());
		} catch (Exception e) {
			logger.error("保存元数据日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
		}
	}

	/**
	 * Writes one app import log under the shared log id; any failure is logged at info level and
	 * swallowed.
	 */
	private static void writeAppLog(String appId, long logId) {
		try {
			MetadataLogService logService = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);

			logService.addAppMetaLog(appId, MetaLogType.AppImport.getValue(), logId, MetaType.App.getValue());
		} catch (Exception e) {
			logger.info(e.getMessage());
		}
	}

	/**
	 * Signature of the install call held by deployUtil.
	 */
	interface IDeployUtil {
		JSONObject install(JSONArray patchUrlArr, String appId);
	}

	/**
	 * Signature of the version lookup held by devportalUtil.
	 */
	interface IDevportalUtil {
		String getAppVerion(String appNumber);
	}

	/**
	 * Signature of the cached single-record load held by businessDataServiceHelper.
	 */
	interface IBusinessDataServiceHelper {
		DynamicObject loadSingleFromCache(Object pk, String entityType, String selectProperties);
	}

	/**
	 * Signature of the public parameter load held by parameterReader.
	 */
	interface IParameterReader {
		Map<String, Object> loadPublicParameterFromCache();
	}

}
