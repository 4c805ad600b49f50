package kd.bos.devportal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.business.hosting.ResultMessage;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DevportalUtil {

	// 在应用信息保存时，创建应用首页
	public static JSONObject saveMetaOfPage(final IFormView view, final DynamicObject appObject, FormShowParameter fsp) {
		JSONObject message = new JSONObject();
		String bizAppId = appObject.getString("id");
		// The home page is created only for a new app with no parent app. An empty returned object
		// means success or nothing to do. Otherwise the RESULT key holds the text to show.
		if (OperationStatus.ADDNEW.equals(fsp.getStatus()) && StringUtils.isBlank(appObject.getString("parentid"))) {// 仅在新增且没有父应用时创建首页
			// 执行创建事务
			try (TXHandle tx = TX.required("mdl_DevportalUtil_saveMetaOfPage")) {
				try {
					if (StringUtils.isNotBlank(bizAppId)) {
						// 加载元数据工具类
						MetaDataUtil metaDataUtil = new MetaDataUtil();
						// 创建新首页
						Map<String, Object> pageContent = createNewPage(view, bizAppId, appObject);
						if (pageContent != null) {
							// 保存元数据
							metaDataUtil.save(pageContent);
							String formId = (String) pageContent.get("id");
							String formName = (String) pageContent.get("caption");
							// These fields are set only on the in-memory appObject. This method
							// does not save it, and a rollback does not clear them.
							appObject.set("mainformid", formId);
							appObject.set("mainformname", formName);
							// 设置功能点
							AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
							// This may be an empty array when the app has no function points, in
							// which case nothing is linked.
							DynamicObject[] unitRelFormObjects = createUnitRelFormObject(appMetadata, bizAppId, formId);
							// 保存功能点
							SaveServiceHelper.save(unitRelFormObjects);
						}else{
							// A null model leaves the app saved without a home page. This is
							// reported as a message, not as an error.
							message.put(ResultMessage.RESULT.toString(),
									ResManager.loadKDString("应用已创建成功，但是应用首页创建失败。请检查应用首页编码是否已存在，并单独创建应用首页并进行应用首页设置即可。", "DevportalUtil_40", "bos-devportal-plugin", new Object[0]));
						}
					}
				} catch (Exception e1) {
					// Any failure inside the transaction rolls back the page metadata and the
					// function-point link together. The message is returned to the caller instead
					// of being thrown.
					setInfoLog(e1.getMessage());
					message.put(ResultMessage.RESULT.toString(), e1.getMessage());
					tx.markRollback();
				}
			}
		}
		return message;
	}

	// 创建新应用首页
	public static Map<String, Object> createNewPage(IFormView view, final String appId, final DynamicObject appObject) {
		return createNewPage(appId, appObject);
	}

	public static Map<String, Object> createNewPage(final String appId, final DynamicObject appObject) {
		// 加载元数据工具类
		MetaDataUtil metaDataUtil = new MetaDataUtil();

		Map<String, Object> map = new HashMap<String, Object>();
		// The page id comes from the app number, for example "sales" gives "sales_apphome".
		// Creation fails if a page with that id already exists.
		String pageNumber = appObject.getString("number") + "_apphome";
		LocaleString bizAppName = LocaleString.fromMap(appObject.getLocaleString("name"));
		Map<String, String> pageNameLocals = new HashMap<String, String>();
		pageNameLocals.put(Lang.zh_CN.name(), String.format(ResManager.loadKDString("%s_应用首页", "DevportalUtil_42", "bos-devportal-plugin", new Object[0]), bizAppName.getLocaleValue_zh_CN()));
		pageNameLocals.put(Lang.zh_TW.name(), String.format(ResManager.loadKDString("%s_應用首頁", "DevportalUtil_43", "bos-devportal-plugin", new Object[0]), bizAppName.getLocaleValue_zh_TW()));
		// The English name is built directly rather than from a resource, for example "Sales"
		// gives "Sales_AppHome".
		pageNameLocals.put(Lang.en_US.name(), bizAppName.getLocaleValue_en() + "_AppHome");

		LocaleString pageName = LocaleString.fromMap(pageNameLocals);
		map.put("modelType", "DynamicFormModel");
		map.put("id", pageNumber);
		map.put("name", pageName);
		map.put("parentId", "/8T+06O/GOEH");
		map.put("bizappid", appId);
		// 创建空白的模型
		Map<String, Object> pageContent = metaDataUtil.createBlankModel(map);

		return pageContent;
	}

	// 创建新主功能点
	public static AppMetadata createNewAppMeta(DynamicObject appObject) {
		Map<String, String> nameLocals = new HashMap<String, String>();
		nameLocals.put(Lang.zh_CN.name(), ResManager.loadKDString("首页", "DevportalUtil_44", "bos-devportal-plugin", new Object[0]));
		nameLocals.put(Lang.zh_TW.name(), ResManager.loadKDString("首頁", "DevportalUtil_45", "bos-devportal-plugin", new Object[0]));
		nameLocals.put(Lang.en_US.name(), "Home");
		LocaleString name = LocaleString.fromMap(nameLocals);

		DynamicObject unitObject = BusinessDataServiceHelper.newDynamicObject("bos_devp_metadataunit");
		unitObject.set("seq", 1);
		unitObject.set("number", "MainPage");
		unitObject.set("name", name);
		unitObject.set("isleaf", 0);
		unitObject.set("bizapp", appObject.get("id"));
		unitObject.set("parentunit", " ");
		unitObject.set("parentunitid", " ");
		unitObject.set("description", " ");
		// Only app type "3" is carried over to the unit. Every other app type gives unit type "1".
		if ("3".equals(appObject.getString("type"))) {
			unitObject.set("type", "3");
		} else {
			unitObject.set("type", "1");
		}
		DynamicObject[] objects = {appObject, unitObject};
		AppMetadata appMetadata = AppMetaServiceHelper.convertDynamicObjectsToAppMetadata(objects);
		return appMetadata;
	}

	/**
	 * 检查应用其他属性是否输入完整
	 */
	public static StringBuilder checkAppProperties(final DynamicObject dobj, FormShowParameter fsp) {
		StringBuilder errorMsg = new StringBuilder();
		boolean isEmpty = true;
		String localeId = RequestContext.get().getLang().toString();
		Map<String, String> map = dobj.getLocaleString("name");
		// The name is checked only in the current request language. Other locales may be empty.
		if (map.get(localeId) != null && !map.get(localeId).trim().isEmpty()) {
			isEmpty = false;
		}
		if (isEmpty)
			errorMsg.append(ResManager.loadKDString("名称不能为空。", "DevportalUtil_48", "bos-devportal-plugin", new Object[0]));
		if (StringUtils.isBlank(dobj.getString("bizcloud_id")))
			if ("bos_devp_model_layout".equals(fsp.getFormId())) {
				errorMsg.append(ResManager.loadKDString("模板库不能为空。", "DevportalUtil_80", "bos-devportal-plugin", new Object[0]));
			} else {
				errorMsg.append(ResManager.loadKDString("业务云不能为空。", "DevportalUtil_52", "bos-devportal-plugin", new Object[0]));
			}
		// A blank reference app also clears its id on the passed object, as a side effect of
		// validation.
		if (StringUtils.isBlank(dobj.getString("refapp"))) {
			dobj.set("refappid", "");
		}
		// Because of this else-if chain, only the first missing field among sequence, number,
		// version and deploy status is reported.
		if (StringUtils.isBlank(dobj.getString("sequence"))) {
			errorMsg.append(ResManager.loadKDString("序号不能为空。", "DevportalUtil_46", "bos-devportal-plugin", new Object[0]));
		} else if (StringUtils.isBlank(dobj.getString("number"))) {
			errorMsg.append(ResManager.loadKDString("编码不能为空。", "DevportalUtil_47", "bos-devportal-plugin", new Object[0]));
		} else if (StringUtils.isBlank(dobj.getString("version"))) {
			errorMsg.append(ResManager.loadKDString("版本不能为空。", "DevportalUtil_49", "bos-devportal-plugin", new Object[0]));
		} else if (StringUtils.isBlank(dobj.getString("deploystatus"))) {
			errorMsg.append(ResManager.loadKDString("发布状态不能为空。", "DevportalUtil_51", "bos-devportal-plugin", new Object[0]));
		}

		// The duplicate check runs only when there is no earlier error. That guarantees number is
		// non-blank before the pattern match.
		if (errorMsg.length() == 0) {
			Map<String, Object> retMap = checkNumberDup(dobj, fsp.getStatus());
			if (retMap.size() > 0) {
				errorMsg.append(retMap.get(ResultMessage.RESULT.toString()));
			}
		}
		return errorMsg;
	}

	/**
	 * 检查编码是否重复
	 *
	 * @param currentApp      当前正在操作的应用
	 * @param operationStatus 应用操作状态
	 */
	private static Map<String, Object> checkNumberDup(final DynamicObject currentApp, final OperationStatus operationStatus) {
		// The map is empty when the number is valid. MESSAGE holds a code, "numnoconf" or
		// "numexists", and RESULT holds the display text.
		Map<String, Object> retMap = new HashMap<String, Object>();
		// 校验
		String number = currentApp.getString("number");
		// 规则：只能由小写字母、数字或下划线组成,下划线不能开头或结尾
		String regex = "[a-z0-9_]+";
		// For example, "sales_order1" passes here, while "Sales" fails. "_sales" passes the
		// pattern but is rejected by the next branch.
		Boolean flag = Pattern.matches(regex, number);
		if (!flag) {
			retMap.put(ResultMessage.MESSAGE.toString(), "numnoconf");
			retMap.put(ResultMessage.RESULT.toString(), ResManager.loadKDString("编码必须由小写字母、数字或下划线组成。", "DevportalUtil_55", "bos-devportal-plugin", new Object[0]));
			return retMap;
		} else if (number.startsWith("_") || number.endsWith("_")) {
			retMap.put(ResultMessage.MESSAGE.toString(), "numnoconf");
			retMap.put(ResultMessage.RESULT.toString(), ResManager.loadKDString("编码不能以下划线开头或结尾。", "DevportalUtil_56", "bos-devportal-plugin", new Object[0]));
			return retMap;
		} else if (number.length() > 25) {
			retMap.put(ResultMessage.MESSAGE.toString(), "numnoconf");
			retMap.put(ResultMessage.RESULT.toString(), ResManager.loadKDString("编码长度不能大于25。", "DevportalUtil_57", "bos-devportal-plugin", new Object[0]));
		}

		// ADDNEW checks every app. EDIT excludes the app's own id so it can keep its number. Other
		// statuses skip the lookup.
		if (OperationStatus.ADDNEW.equals(operationStatus)) {
			//定义查询过滤条件
			QFilter q2 = new QFilter("number", "=", number);
			QFilter[] filters = new QFilter[]{q2};
			//当前模型是否存在匹配编码返回true,否则返回false
			boolean exists = QueryServiceHelper.exists("bos_devportal_bizapp", filters);
			if (exists) {
				retMap.put(ResultMessage.MESSAGE.toString(), "numexists");
				retMap.put(ResultMessage.RESULT.toString(), ResManager.loadKDString("该业务应用的编码已存在。", "DevportalUtil_58", "bos-devportal-plugin", new Object[0]));
				return retMap;
			}
		} else if (OperationStatus.EDIT.equals(operationStatus)) {
			String id = currentApp.getPkValue().toString();
			QFilter q2 = new QFilter("number", "=", number);
			QFilter q3 = new QFilter("id", "!=", id);
			QFilter[] filters = new QFilter[]{q2, q3};
			//当前模型是否存在匹配编码返回true,否则返回false
			boolean exists = QueryServiceHelper.exists("bos_devportal_bizapp", filters);
			if (exists) {
				retMap.put(ResultMessage.MESSAGE.toString(), "numexists");
				retMap.put(ResultMessage.RESULT.toString(), ResManager.loadKDString("该业务应用的编码已存在。", "DevportalUtil_58", "bos-devportal-plugin", new Object[0]));
				return retMap;
			}
		}
		return retMap;
	}

	/**
	 * 创建功能点
	 */
	public static DynamicObject[] createUnitRelFormObject(AppMetadata appMetadata, String appId, String formId) {
		List<AppFunctionPacketElement> appFunctionPackets = appMetadata.getAppFunctionPackets();
		// No function points means no link, so an empty array is returned.
		if (appFunctionPackets == null || appFunctionPackets.size() == 0) {
			return new DynamicObject[]{};
		}
		// 首页关联到第一个功能点
		String unitId = appFunctionPackets.get(0).getId();
		DynamicObject unitRelForm = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
		unitRelForm.set("bizapp", appId);
		unitRelForm.set("bizunit", unitId);
		unitRelForm.set("form", formId);
		DynamicObject[] unitRelForms = {unitRelForm};
		return unitRelForms;
	}

	/**
	 * 保存应用信息，保存成功后将数据标记为未修改
	 */
	public static boolean saveAppInfo(IDataModel model, IFormView view) {
		// The model is marked unchanged only when the entity save reports success.
		if (saveAppInfo(model.getDataEntity(), view)) {
			model.setDataChanged(false);
			return true;
		} else {
			return false;
		}
	}

	public static int getMaxSeq(String bizCloudId) {
		int maxSeq = 0;
		QFilter q = new QFilter("bizcloud", "=", bizCloudId);
		QFilter[] filters = new QFilter[]{q};
		String selectFields = "id,sequence";
		// Only the top row by descending sequence is loaded. A cloud with no apps gives 0.
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_devportal_bizapp", selectFields, filters, "sequence desc", 1);
		if (dynamicObjects != null && dynamicObjects.length > 0) {
			maxSeq = dynamicObjects[0].getInt("sequence");
		}
		return maxSeq;
	}

	/**
	 * 根据功能点id反查逻辑类名，规则：isv.业务云编码.业务应用编码.[上级功能点编码.]功能点编码.脚本编码
	 *
	 * @param bizAppId    业务应用id
	 * @param bizUnitId   功能点id
	 * @param scriptNumber 脚本编码
	 * @return 小写的类名
	 */
	public static String getClassNameByBizUnitId(String bizAppId, String bizUnitId, String scriptNumber) {
		AppFunctionPacketElement bizUnitInfo = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
		String bizUnitNumber = bizUnitInfo.getNumber();
		String parentUnitNumber = null;

		// The parent id must not be null. A blank id means the unit is top level, and only one
		// parent level goes into the name.
		if (bizUnitInfo.getParentId().trim().length() != 0) {
			String parentBizUnitId = bizUnitInfo.getParentId();
			AppFunctionPacketElement parentBizUnitInfo = AppMetaServiceHelper.getFunctionPacketById(parentBizUnitId, bizAppId, false);
			parentUnitNumber = parentBizUnitInfo.getNumber();
		}

		AppMetadata appInfo = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		String bizAppNumber = appInfo.getNumber(); //得到业务应用number
		String BizCloudId = appInfo.getBizCloudID();//得到业务云Id
		String bizCloudNumber = (String) BusinessDataServiceHelper.loadSingleFromCache(BizCloudId, "bos_devportal_bizcloud", "number").get("number"); //业务云number
		String isv = ISVService.getISVInfo().getId(); //获取当前用户的isv的编码信息
		String className = null;
		if (parentUnitNumber == null) {
			className = isv + "." + bizCloudNumber + "." + bizAppNumber + "." + bizUnitNumber + "." + scriptNumber;
		} else {
			className = isv + "." + bizCloudNumber + "." + bizAppNumber + "." + parentUnitNumber + "." + bizUnitNumber + "." + scriptNumber;
		}
		// For example, isv "kd", cloud "FI", app "ar", unit "bill" and script "Plugin" give
		// "kd.fi.ar.bill.plugin".
		return className.toLowerCase();
	}

	/**
	 * @Title: isFirstLogin
	 * @Description: 模式化界面中，首次加载判断
	 */
	public static Boolean isFirstLogin(Long userId, String formId) {
		Boolean isFirstLogin = Boolean.FALSE;
		QFilter userFilter = new QFilter("userid", "=", userId);
		QFilter formIdFilter = new QFilter("pageid", "=", formId);
		QFilter[] filters = new QFilter[]{userFilter, formIdFilter};
		DynamicObject useInfo = BusinessDataServiceHelper.loadSingle("bos_devp_firstlogin", "isfirstlogin", filters);
		// This is TRUE when the user has no record for the form or the stored flag is false. It
		// becomes FALSE only after updateFirstLoginFlag has run.
		if (useInfo == null || !useInfo.getBoolean("isfirstlogin")) {
			isFirstLogin = Boolean.TRUE;
		}
		return isFirstLogin;
	}

	/**
	 * @Title: updateFirstLoginFlag
	 * @Description: 更新表里的首次使用标志
	 */
	public static void updateFirstLoginFlag(long userId, String formId) {
		QFilter userFilter = new QFilter("userid", "=", userId);
		QFilter formIdFilter = new QFilter("pageid", "=", formId);
		QFilter[] filters = new QFilter[]{userFilter, formIdFilter};
		DynamicObject useInfo = BusinessDataServiceHelper.loadSingle("bos_devp_firstlogin", "isfirstlogin", filters);
		// The first call creates the row with a new short id. Later calls update the same
		// user/page row.
		if (useInfo == null) {
			useInfo = BusinessDataServiceHelper.newDynamicObject("bos_devp_firstlogin");
			String id = Uuid8.generateShortUuid();
			useInfo.set("id", id);
			useInfo.set("userid", userId);
			useInfo.set("pageid", formId);
		}
		useInfo.set("isfirstlogin", "1");
		SaveServiceHelper.save(new DynamicObject[]{useInfo});
	}


	/**
	 * @param icourl         图标
	 * @param title          标题
	 * @param content        气泡内容
	 * @param step           步骤
	 * @param tiptop         气泡位移
	 * @param tipleft        气泡位移
	 * @param pageId         目标页面
	 * @param key            控件标识
	 * @param showPos        显示位置
	 * @param extendPic      扩展图片
	 * @param alltop         容器位移
	 * @param allleft        容器位移
	 * @param arrowOffset    箭头偏移
	 * @param picShowPos     图片显示位置
	 * @return java.util.Map<java.lang.String, java.lang.Object>
	 * @Title: getGuideItemData
	 * @Description: 获取引导item所需数据
	 */
	public static Map<String, Object> getGuideItemData(String icourl, String title, String content, String step
			, int tiptop, int tipleft, String pageId, String key, int showPos, String extendPic, int alltop, int allleft
			, int arrowOffset, int picShowPos) {
		Map<String, Object> guideItem = new HashMap<>();
		Map<String, Object> tip = new HashMap<>();
		tip.put("icourl", icourl);
		tip.put("title", title);
		tip.put("content", content);
		tip.put("step", step);
		// The tip offset (tiptop/tipleft) sits inside "tip". The whole-item offset
		// (alltop/allleft) is a separate "offset" at the top level.
		Map<String, Object> offset = new HashMap<>();
		offset.put("top", tiptop);
		offset.put("left", tipleft);
		tip.put("offset", offset);
		tip.put("arrowOffset", arrowOffset);
		guideItem.put("tip", tip);
		guideItem.put("pageid", pageId);
		guideItem.put("key", key);
		guideItem.put("showPos", showPos);
		guideItem.put("picShowPos", picShowPos);
		guideItem.put("extendPic", extendPic);
		Map<String, Object> alloffset = new HashMap<>();
		alloffset.put("top", alltop);
		alloffset.put("left", allleft);
		guideItem.put("offset", alloffset);

		return guideItem;
	}

	/**
	 * @Title: getDefalutCloudId
	 * @Description: 获取默认显示的业务云，规则：按照业务云中定义的顺序依次判断。取到满足条件的业务云id
	 *
	 * @param array 存储业务云id的json格式返回值
	 * @return 默认业务云id
	 */
	public static String getDefalutCloudId(JSONArray array) {
		String defaultCloudId = null;
		// Clouds are tried in array order, and the first one with at least one app wins. The
		// result is null when none has apps or the array is empty.
		for (int i = 0; i < array.size(); i++) {
			JSONObject bizCloudInfo = array.getJSONObject(i);
			String bizCloudId = bizCloudInfo.getString("id");
			QFilter q = new QFilter("bizcloud", "=", bizCloudId);
			QFilter[] filters = new QFilter[]{q};
			Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id", filters);
			if (loadFromCache.size() > 0) {
				defaultCloudId = bizCloudId;
				break;
			}
		}
		return defaultCloudId;
	}

	/**
	 * @Title: getBizAppIds
	 * @Description: 动态应用需要同时带上基准应用id
	 *
	 * @return com.alibaba.fastjson.JSONArray
	 */
	public static JSONArray getBizAppIds(String bizAppId) {
		AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		String appType = appMetadata.getDevType();
		String inheritPath = appMetadata.getInheritPath();
		//要查询的业务应用id列表，动态应用包含继承路径上的应用id
		JSONArray appIds = new JSONArray();
		// type = 2 ==> 动态应用
		if ("2".equals(appType)) {
			if (StringUtils.isBlank(inheritPath)) {
				inheritPath = appMetadata.getParentId();
			}
			if (StringUtils.isNotBlank(inheritPath)) {
				// For example, path "a,b" with app "c" gives ["a","b","c"].
				if (inheritPath.contains(",")) {
					String[] inheritPaths  = inheritPath.split(",");

					for(String inherit : inheritPaths){
						appIds.add(inherit);
					}

				}else{
					appIds.add(inheritPath);
				}
			}
		}
		// The app's own id is always added last, so a non-dynamic app gives a one-element array.
		appIds.add(bizAppId);
		return appIds;
	}

}
