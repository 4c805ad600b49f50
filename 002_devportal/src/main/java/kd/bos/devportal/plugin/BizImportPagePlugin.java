/*
 * Imports page metadata packages (zip files) into a chosen function group of an application.
 * Uploaded files are tracked in the page cache under "urlarr" as a JSON array of one-key objects,
 * each mapping a file name to its temp-file URL; upload adds or replaces entries and remove drops
 * them. Clicking import checks that a file was attached and that no upload is in progress. It then
 * either opens a modal that runs the import asynchronously, when the tenant switch allows, or
 * imports synchronously in confirm. Both paths hand per-file result messages to the parent view
 * and close this form.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.mservice.svc.attach.IAttachmentPanel;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.ExceptionUtils;

/**
 * Receives click events and attachment-panel upload/remove events; upload, remove, asynInstall and
 * confirm share state only through the "urlarr" page-cache entry and the model's bizunitid field.
 */
public class BizImportPagePlugin extends AbstractFormPlugin implements UploadListener {
	/**
	 * Resource project name passed to every ResManager.loadKDString call here.
	 */
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	
	private static final Log logger = LogFactory.getLog(BizImportPagePlugin.class);

	// 导入位置
	private static final String IMPORTPOSITION = "importposition";

	private static final String BIZAPPID = "bizappid";

	private static final String BIZUNITID = "bizunitid";

	private static final String URLARR = "urlarr";

	/**
	 * 1024 * 1024 * 5 = 5,242,880 bytes, used as the fixed buffer length for each metadata entry
	 * read in confirm.
	 */
	private long LIMITSIZ = 1024 * 1024 * 5;

	/**
	 * Tenant system property read by isEnablePageAsy; when it is absent or blank, asynchronous
	 * import is on.
	 */
	private static final String PAGE_ASYNINSTALL_ENABLE = "page_asyninstall_enable";

	@Override
	public void registerListener(EventObject e) {
		// 绑定点击事件
		addClickListeners("importbizpage");
		// Registering here lets upload and remove keep "urlarr" in step with the attachments shown
		// on the panel.
		IAttachmentPanel dbspanel = (IAttachmentPanel) this.getView().getControl("attachmentpanelap");
		dbspanel.addUploadListener(this);
		TextEdit bizUnit = (TextEdit) getView().getControl(IMPORTPOSITION);
		// The button on the import-position field raises a click whose key is IMPORTPOSITION,
		// which opens chooseUnit.
		bizUnit.addButtonClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The caller supplies bizappid and bizunitid as custom params. The group id goes into the
		// model, and later steps read it from there, so a group picked through chooseUnit replaces
		// the initial one.
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String bizAppId = (String) parameter.getCustomParam(BIZAPPID);
		String bizUnitId = (String) parameter.getCustomParam(BIZUNITID);
		AppFunctionPacketElement functionPacket = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
		String bizunitName = functionPacket.getName().getLocaleValue();
		this.getModel().setValue(IMPORTPOSITION, bizunitName);
		this.getModel().setValue(BIZUNITID, bizUnitId);
	}
	
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
            case "importbizpage" :
            	
            	// Checks run in order: no attachment, then an upload still running, then async
            	// versus sync. The first failing check shows a tip and stops.
            	boolean attachmentEmpty = isAttachmentEmpty();
            	if (attachmentEmpty) {
            		getView().showTipNotification(ResManager.loadKDString("请先上传需要导入的页面。", "BizAppInstallPlugin_24", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            		break;
            	}
            	boolean hasUploading = hasAttachmentUploading();
            	if (hasUploading) {
            		getView().showTipNotification(ResManager.loadKDString("附件上传中，请稍后再试。", "BizAppInstallPlugin_21", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            		break;
            	}
            	boolean isEnablePageAsy = isEnablePageAsy();
            	if(isEnablePageAsy) {
            		asynInstall();
            		break;
            	}
                confirm();
                // confirm shows the loading mask only when files are cached, so it is hidden here
                // after confirm returns, whatever path it took.
                this.getView().hideLoading();
                break;
            case IMPORTPOSITION :
                chooseUnit();
                break;
            default:
                break;
        }
	}

	/**
	 * 确定当前是否有附件正在上传
	 */
	private boolean hasAttachmentUploading() {
		IPageCache pageCache = (IPageCache) this.getView().getService(IPageCache.class);
		// A non-blank value under "UploadingAtt" plus this page id counts as an upload in
		// progress.
		String uploadingAtt = pageCache.get("UploadingAtt" + this.getView().getPageId());
		return StringUtils.isNotBlank(uploadingAtt);
	}

	private boolean isAttachmentEmpty(){
		AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanelap");
		List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
		return attachmentData.isEmpty();
	}

	/**
	 * 异步安装
	 */
	private void asynInstall(){
		FormShowParameter showParameter = new FormShowParameter();
		//页面标识 
		showParameter.setFormId("bos_devp_asynimportpage");
		//弹出页面类型
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The modal receives what it needs to run the import itself: service app id, this form's
		// caption, this page id and the raw "urlarr" JSON.
		showParameter.getCustomParams().put("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
		showParameter.getCustomParams().put("entityname", this.getView().getFormShowParameter().getFormConfig().getCaption().toString());
		showParameter.getCustomParams().put("pageid", this.getView().getPageId());
		showParameter.getCustomParams().put(URLARR, getPageCache().get(URLARR));

		Object bizUnit = this.getModel().getValue(BIZUNITID);
		if(bizUnit != null) {
			showParameter.getCustomParams().put(BIZUNITID, (String)bizUnit);
			// Also stored in the parent's page cache under importpage_bizunit, as the synchronous
			// path does in confirm.
			this.getView().getParentView().getPageCache().put("importpage_bizunit",(String)bizUnit);
		}

		showParameter.getCustomParams().put(BIZAPPID, this.getView().getFormShowParameter().getCustomParam(BIZAPPID));
		//设置弹出页面的关闭回调监听
		CloseCallBack callBack = new CloseCallBack(this, "asynimportcallback");
		showParameter.setCloseCallBack(callBack);
		showParameter.setShowTitle(false);
		//弹出页面
		this.getView().showForm(showParameter);
	}


	/**
	 * 页面异步安装开关
	 */
	private boolean isEnablePageAsy(){
		String tenantId = RequestContext.get().getTenantId();
		// A non-blank value goes through Boolean.parseBoolean, so "TRUE" gives true while "false"
		// or "yes" gives false. Only a missing or blank value falls through to true.
		String value = SystemPropertyUtils.getProptyByTenant(PAGE_ASYNINSTALL_ENABLE, tenantId);
		if(StringUtils.isNotBlank(value)){
			return Boolean.parseBoolean(value);
		}
		return Boolean.TRUE;
	}


	@Override
	public void upload(UploadEvent uploadEvent) {
		// A null event and a null URL array both show the same file-server error and record
		// nothing.
		if (uploadEvent == null) {
			getView().showErrorNotification(ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确。", "BizImportPagePlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		Object[] urls = uploadEvent.getUrls();
		if (urls == null) {
			getView().showErrorNotification(ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确。", "BizImportPagePlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		// Each uploaded item is a map holding "name" and "url", turned into a one-key object
		// {name: url}.
		for(int n = 0; n<urls.length; n++) {
			Map<?, ?> urlMsg = (Map<?, ?>) urls[n];
			String urlName = (String) urlMsg.get("name");
			String url = (String) urlMsg.get("url");
			JSONArray urlArr = new JSONArray();
			JSONObject urlObj = new JSONObject();
			urlObj.put(urlName, url);
			urlArr.add(urlObj);
			// An entry with the same file name is replaced. For example, a cache of
			// [{"a.zip":"u1"}] plus a new upload of a.zip at u2 removes the old object and appends
			// {"a.zip":"u2"}.
			JSONArray urlCaheArr = JSONArray.parseArray(getPageCache().get(URLARR));
			/* 若缓存中有数据 */
			if (urlCaheArr != null && urlCaheArr.size() > 0) {
				// 先将需要删除的移除
				for (int i = 0; i < urlCaheArr.size(); i++) {
					JSONObject urlCatchObj = (JSONObject) urlCaheArr.get(i);
					if (urlCatchObj.containsKey(urlName)) {
						urlCaheArr.remove(urlCatchObj);
					}
				}
				urlCaheArr.addAll(urlArr);
				getPageCache().put(URLARR, urlCaheArr.toJSONString());
			} else { // 缓存无数据
				getPageCache().put(URLARR, urlArr.toJSONString());
			}
		}
	}

	@Override
	public void remove(UploadEvent uploadEvent) {
		// Only the first URL in the event is used. Every cached object keyed by that file name is
		// dropped, and nothing is written when the cache is empty.
		Map<?, ?> urlMsg = (Map<?, ?>) uploadEvent.getUrls()[0];
		String urlName = (String) urlMsg.get("name");
		JSONArray urlCacheArr = JSONArray.parseArray(getPageCache().get(URLARR));
		/* 若缓存中有数据 */
		if (urlCacheArr != null && urlCacheArr.size() > 0) {
			// 移除被删除的附件信息
			for (int i = 0; i < urlCacheArr.size(); i++) {
				JSONObject urlCatchObj = (JSONObject) urlCacheArr.get(i);
				if (urlCatchObj.containsKey(urlName)) {
					urlCacheArr.remove(urlCatchObj);
				}
			}
			getPageCache().put(URLARR, urlCacheArr.toJSONString());
		}
	}

	/* 校验并导入上传的页面 */
	private void confirm() {
		// One logId is shared by every writeLog call of this import run, so all pages imported
		// together are logged under the same id.
		JSONArray urlArr = JSONArray.parseArray(getPageCache().get(URLARR));
		JSONArray installMsg = new JSONArray();
		String bizunitId = (String) this.getModel().getValue(BIZUNITID);
		String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
		// Reset for each file and filled only after the runtime rebuild, from the rebuilt form's
		// number.
		String number = "";
		long logId = DB.genGlobalLongId();
		if (urlArr != null && urlArr.size() > 0) {
			// The loading mask appears only when there is something to import; click hides it
			// after return.
			getView().showLoading(new LocaleString(" "));
			for (int i = 0; i < urlArr.size(); i++){
				JSONObject urlObj = (JSONObject) urlArr.get(i);
				for (String urlName : urlObj.keySet()) {
					String url = urlObj.getString(urlName);
					JSONObject message = new JSONObject();
					number = "";
					logger.info("url=" + url);
					// Each file is read twice from the temp cache. This first pass looks at the
					// first zip entry only.
					TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
					logger.info("cache=" + cache);
					try (InputStream inputStream = cache.getInputStream(url)) {
						try(ZipInputStream zipInputStream = new ZipInputStream(inputStream)){
							// An empty zip, a first entry named "kdpkgs.xml", or one like
							// "dm*.zip" stops the whole run with a notice. The view stays open and
							// no messages are returned for files handled earlier in the loop.
							ZipEntry zEntry = zipInputStream.getNextEntry();
							if(zEntry == null) {
								this.getView().showErrorNotification(ResManager.loadKDString("导入信息获取失败。", "BizImportPagePlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]));
								return;
							}
							String metaName = zEntry.getName();
							if("kdpkgs.xml".equals(metaName)) {
								this.getView().showTipNotification(ResManager.loadKDString("请勿安装应用。", "BizImportPagePlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]));
								return;
							} else if(metaName.endsWith(".zip") && metaName.startsWith("dm")) {
								this.getView().showTipNotification(ResManager.loadKDString("请勿安装应用。", "BizImportPagePlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]));
								return;
							}
						}
					} catch (IOException redisExcetion) {
						this.getView().showErrorNotification(String.format(ResManager.loadKDString("导入信息获取失败。%s", "BizImportPagePlugin_18", BOS_DEVPORTAL_PLUGIN, new Object[0]), redisExcetion.getMessage()));
						return;
					} catch (Exception e) {
						this.getView().showErrorNotification(ResManager.loadKDString("导入信息获取失败。", "BizImportPagePlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]));
						return;
					}
					ZipEntry zipEntry = null;
					String formId = null;
					String oldUnitId = null;
					String curRebuildFormId = "";
					String masterId = "";

					String metaName;
					String pageNum = "";
					// Opens a transaction scope for this file. Each catch below marks it for
					// rollback before finally closes it, so one failing entry affects all of that
					// file's deployments.
					TXHandle tx = TX.required("mdl_BizImportPagePlugin_confirm");
					try (InputStream inStream = cache.getInputStream(url);
						 ZipInputStream zipIn = new ZipInputStream(inStream);){
						while ((zipEntry = zipIn.getNextEntry()) != null) {
							if (!zipEntry.isDirectory()) {
								metaName = zipEntry.getName();
								// On a platform where the separator is "\", "forms\a.dym" becomes
								// "forms/a.dym".
								metaName = metaName.replace(File.separator, "/");
								logger.info("metaName="+metaName);
								int readLength = 0;
								int len = 0;
								// LIMITSIZ 为单个元数据文件读取缓冲区的大小上限
								byte[] buf = new byte[(int) LIMITSIZ];
								// Only entries ending in "dym" or "dymx" are deployed; all other
								// non-directory entries are skipped.
								if (!metaName.endsWith("dym") && !metaName.endsWith("dymx")) {
									continue;
								}
								// Reads one byte at a time. An entry of exactly 5,242,880 bytes
								// fits, but one more byte throws an IOException, handled by the
								// generic Exception catch.
								while ((readLength = zipIn.read()) != -1) {
									if (len >= buf.length) {
										throw new IOException("metadata entry " + metaName + " exceeds " + buf.length + " bytes");
									}
									buf[len] = (byte) readLength;
									len++;
								}
								String content = new String(buf, 0,len, StandardCharsets.UTF_8);
								// Only .dym entries are parsed. A .dymx entry is deployed with the
								// formId and pageNum left by the last .dym entry of the same zip,
								// or null and "" if none came before it.
								if (metaName.endsWith("dym")) {
									DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
									serializer.setColloctionIgnorePKValue(true);
									DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(content, null);
									// The first design meta supplies the ISV, page number and dev
									// type used below.
									DesignMeta meta = (DesignMeta) deployNew.getDesignMetas().get(0);
									String metaISV = meta.getIsv();
									pageNum = meta.getNumber();
									formId = deployNew.getId();
									QFilter qFilter = new QFilter("form", "=", formId);
									// The group the form currently belongs to, if it is already
									// linked, is sent back to the parent as "oldunitid".
									if (QueryServiceHelper.exists("bos_devportal_unitrelform", new QFilter[] { qFilter })) {
										oldUnitId = BusinessDataServiceHelper.loadSingle("bos_devportal_unitrelform", "bizunit", new QFilter[] { qFilter }).getString("bizUnit");
									}
									String metaType = meta.getDevType();
									// Dev type "2" rebuilds by master id, any other by form id.
									// For example, devType "2" with masterId M and id F rebuilds
									// M.
									if ("2".equals(metaType)) {
										masterId = deployNew.getMasterId();
										curRebuildFormId = masterId;
									} else {
										curRebuildFormId = formId;
									}
									//校验导入页面的开发商标识，只允许与所属应用开发商一致的页面
									if (StringUtils.isBlank(metaISV)) {
										throw new KDException(new ErrorCode("devp_isv", String.format(ResManager.loadKDString("当前导入页面\"%s\"的开发商标识为空，请检查。", "BizImportPagePlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]), pageNum)),
												new Object[0]);
									}
									String appIsv = AppUtils.getIsvByAppId(bizAppId);
									if (!appIsv.equals(metaISV)) {
										throw new KDException(new ErrorCode("devp_isv", String.format(ResManager.loadKDString("当前导入页面\"%1$s\"的开发商标识为\"%2$s\"，与当前应用的开发商标识\"%3$s\"不一致，无法导入。", "BizImportPagePlugin_6", BOS_DEVPORTAL_PLUGIN, new Object[0]), pageNum, metaISV, appIsv)),
												new Object[]{ResManager.loadKDString("部署页面不属于当前开发商。", "BizImportPagePlugin_10", BOS_DEVPORTAL_PLUGIN, new Object[0])});
									}
								}
								// Both .dym and .dymx content are deployed into the selected group
								// and application.
								MetadataDao.deployMetadata(content, bizunitId, bizAppId);
								// writeLog catches its own errors, so a logging failure does not
								// roll back the deployment.
								writeLog(formId, pageNum, content, logId);
							}
						}
					} catch (NullPointerException e) {
						tx.markRollback();
						if (StringUtils.isNotBlank(number)) {
							message.put("ERROR", String.format(ResManager.loadKDString("表单\"%s\"导入失败。", "BizImportPagePlugin_11", BOS_DEVPORTAL_PLUGIN, new Object[0]), new Object[]{number}));
						} else {
							message.put("ERROR", String.format(ResManager.loadKDString("表单\"%s\"导入失败。", "BizImportPagePlugin_11", BOS_DEVPORTAL_PLUGIN, new Object[0]), new Object[]{curRebuildFormId}));
						}
					} catch (KDException e) {
						tx.markRollback();
						String retInfo = "";
						if (StringUtils.isNotBlank(number)) {
							retInfo = String.format(ResManager.loadKDString("表单\"%1$s\"导入失败。原因为：", "BizImportPagePlugin_19", BOS_DEVPORTAL_PLUGIN, new Object[0]), new Object[]{number});
						} else {
							retInfo = String.format(ResManager.loadKDString("表单\"%1$s\"导入失败。原因为：", "BizImportPagePlugin_19", BOS_DEVPORTAL_PLUGIN, new Object[0]), new Object[]{curRebuildFormId});
						}
						message.put("ERROR", retInfo + e.getMessage());
					} catch (OrmException e) {
						tx.markRollback();
						String retInfo = ResManager.loadKDString("请上传正确的页面文件。", "BizImportPagePlugin_16", BOS_DEVPORTAL_PLUGIN, new Object[0]);
						logger.error("页面元数据反序列化出错" + e.getMessage());
						message.put("ERROR", retInfo);
					} catch (Exception e) {
						tx.markRollback();
						String retInfo = "";
						if (e instanceof SQLException) {
							if (StringUtils.isNotBlank(number)) {
								retInfo = String.format(ResManager.loadKDString("表单\"%1$s\"导入失败。原因为：", "BizImportPagePlugin_19", BOS_DEVPORTAL_PLUGIN, new Object[0]), new Object[]{number});
							} else {
								retInfo = String.format(ResManager.loadKDString("表单\"%1$s\"导入失败。原因为：", "BizImportPagePlugin_19", BOS_DEVPORTAL_PLUGIN, new Object[0]), new Object[]{curRebuildFormId});
							}
							message.put("ERROR", String.format(ResManager.loadKDString("%s系统中已经存在相同“页面编码”的表单。", "BizImportPagePlugin_17", BOS_DEVPORTAL_PLUGIN, new Object[0]), retInfo));
						} else {
							if (StringUtils.isNotBlank(number)) {
								retInfo = String.format(ResManager.loadKDString("表单\"%1$s\"导入失败。原因为：", "BizImportPagePlugin_19", BOS_DEVPORTAL_PLUGIN, new Object[0]), new Object[]{number});
							} else {
								retInfo = String.format(ResManager.loadKDString("表单\"%1$s\"导入失败。原因为：", "BizImportPagePlugin_19", BOS_DEVPORTAL_PLUGIN, new Object[0]), new Object[]{curRebuildFormId});
							}
							message.put("ERROR", retInfo + e.getMessage());
						}
					} finally {
						tx.close();
					}
					// The rebuild runs even after a failed deploy, using whatever curRebuildFormId
					// was set. SUCCESS is added only when the rebuild succeeds and no ERROR was
					// recorded, so a message carries either SUCCESS or ERROR and/or RUNTIMEERROR.
					try {
						List<String> formIdList=new ArrayList<>();
						formIdList.add(curRebuildFormId);
						MetadataDao.clearSubRuntimeMeta(formIdList);
						MetadataDao.rebuildRuntimeMetaById(curRebuildFormId);
						number = MetadataDao.getNumberById(curRebuildFormId);
						if (StringUtils.isBlank(message.getString("ERROR"))) {
							message.put("SUCCESS", ResManager.loadKDString("导入成功。", "BizImportPagePlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
						}
					} catch (Exception runtimeException) {
						metaName = "";
						if (StringUtils.isNotBlank(number)) {
							metaName = String.format(ResManager.loadKDString("表单\"%1$s\"，构建运行期元数据失败：", "BizImportPagePlugin_20", BOS_DEVPORTAL_PLUGIN, new Object[0]), new Object[]{number});
						} else {
							metaName = String.format(ResManager.loadKDString("表单\"%1$s\"，构建运行期元数据失败：", "BizImportPagePlugin_20", BOS_DEVPORTAL_PLUGIN, new Object[0]), new Object[]{curRebuildFormId});
						}
						message.put("RUNTIMEERROR", metaName + runtimeException.getMessage());
					}
					// Every message carries the app, group, form id, form number and previous
					// group for the parent to act on.
					message.put(BIZAPPID, bizAppId);
					message.put(BIZUNITID, bizunitId);
					this.getView().getParentView().getPageCache().put("importpage_bizunit",bizunitId);
					message.put("bizpageid", formId);
					message.put("bizpagenumber", number);
					message.put("oldunitid", oldUnitId);
					// The message for this file is collected. All messages are returned to the
					// parent once every file is processed (one file: its message alone), and the
					// view is then closed.
					installMsg.add(message);
				}
			}
			// One file returns its message object alone; for example, two files return a JSON
			// array of two messages.
			this.getView().returnDataToParent(installMsg.size() == 1 ? installMsg.get(0) : installMsg);
			this.getView().close();
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请先上传需要安装的部署包。", "BizImportPagePlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
		}
	}

	private void chooseUnit() {
		// The current group is passed as "thisunitid" so the chooser knows the present selection;
		// the result returns under "chooseunitcallback".
		String unitId = (String) this.getModel().getValue(BIZUNITID);
		String appId = (String) this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
		// 选择导入的功能分组
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_chosebizunit");
		parameter.setCaption(ResManager.loadKDString("选择功能分组", "BizImportPagePlugin_15", BOS_DEVPORTAL_PLUGIN, new Object[0]));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("bizappid", appId);
		parameter.setCustomParam("thisunitid", unitId);
		CloseCallBack callBack = new CloseCallBack(this, "chooseunitcallback");
		parameter.setCloseCallBack(callBack);
		this.getView().showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Both modals are expected to return a map; a null result, such as a modal closed without
		// data, changes nothing.
		Map<String, String> ret = (Map<String, String>) e.getReturnData();
		if(ret != null && "chooseunitcallback".equals(e.getActionId())){
			// The chooser returns the group's "id" and "name", which update the model's group id
			// and the displayed position.
			String bizUnitId = ret.get("id");
			String bizUnitName = ret.get("name");
			this.getModel().setValue(BIZUNITID, bizUnitId);
			this.getModel().setValue(IMPORTPOSITION, bizUnitName);
		}else if(ret != null && "asynimportcallback".equals(e.getActionId())){
			// The async result is converted to JSON to read its "installMsg" list, which goes to
			// the parent as a list even for a single file.
			JSONObject message = JSONObject.parseObject(SerializationUtils.toJsonString(ret));
			List<JSONObject> installMsg = (List<JSONObject>) message.get("installMsg");
			this.getView().returnDataToParent(installMsg);
			this.getView().close();
		}
	}
	
	/*
	 * 保存操作日志。
	 */
	private void writeLog(String formId,String formNumber,String content,long logId) {
		// Errors from the log service are logged with their stack trace and not rethrown.
		try {
			MetadataLogService logService = (MetadataLogService)ServiceFactory.getService(MetadataLogService.class);
			logService.addMetaLog(formId, formNumber, content,MetaLogType.PageImport.getValue(),logId,MetaType.Form.getValue());
		} catch (Exception e) {
			logger.error("保存元数据日志失败，err："+ExceptionUtils.getExceptionStackTraceMessage(e));
		}		
	}	
}
