/*
 * Drives the second step of creating a page from a public template: it shows the template's
 * screenshot and type, lets the user pick an owning application and a function group, then builds
 * or copies the page and hands its ids back to the opening form. afterCreateNewData fills the form
 * from custom parameters set by the caller, and click sends the user to confirm, to the
 * function-group picker, or back with a "last" result. The chosen group's id lives in the page
 * cache under bizFunUnitId, while the fungroup field holds only its display name. That cache entry
 * is written by afterCreateNewData, the picker callback and the app-change hook, and it is read by
 * confirm.
 */
package kd.bos.newdevportal.page;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.PageBuilder;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * 基于公共模板创建页面下一步
 */
public class ByPublicTemplateCreateNextPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	//按钮确定
	private static final String BTN_OK = "ok";

	//按钮上一步
	private static final String BTN_LAST = "last";

	private static final String ID = "id";
	private static final String NUMBER = "number";

	private static final String NAME = "name";
	private static final String APP = "app";
	private static final String TYPE = "type";

	private static final String BTN_MOBILE = "mobile";

	/**
	 * Holds two roles: it is the radio value that selects copy mode, and it is the template type
	 * value that sets devType in confirm.
	 */
	private static final String TWO = "2";

	private static final String MODEL_TYPE = "modelType";
	private static final String PC_OR_MOBILE = "pcOrMobile";
	private static final String FUN_GROUP = "fungroup";
	private static final String BLANK_PAGE = "blankPage";
	private static final String ISV_CHECK_RESULT = "isvcheckresult";

	/**
	 * Page cache key for the function group id, which is kept apart from the name shown in the
	 * fungroup field.
	 */
	private static final String KET_BIZ_FUN_UNIT_ID = "bizFunUnitId";
	private static final String FUN_GROUP_INFO_CALL_BACK = "funGroupInfoCallBack";
	private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

	@Override
	public void registerListener(final EventObject e) {
		this.addClickListeners(new String[]{BTN_OK, FUN_GROUP, BTN_LAST, BTN_MOBILE});
		// Registers this plugin so that beforeF7Select can narrow the application list.
		final BasedataEdit app = (BasedataEdit) this.getControl(APP);
		app.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(final EventObject e) {
		final FormShowParameter parameter = this.getView().getFormShowParameter();

		//获取截图
		final String imageKey = (String) parameter.getCustomParam("imageKey");

		//名称
		final String typeName = (String) parameter.getCustomParam(TYPE);
		final String typeNumber = (String) parameter.getCustomParam(ID);
		final String terminalType = (String) parameter.getCustomParam(PC_OR_MOBILE);
		// For mobile templates, reveals the panel holding the create-mode radio and defaults it to
		// "2". Confirm reads this radio only when pcOrMobile is mobile.
		if (BTN_MOBILE.equals(terminalType)) {
			this.getView().setVisible(Boolean.TRUE, new String[]{"operateflexpanel"});
			this.getModel().setValue("radiogroupfield", TWO);
		}

		final IImage image = (IImage) this.getControl("imageap");
		image.setUrl(imageKey);

		this.getModel().setValue("typename", typeName);
		this.getModel().setValue("typenumber", typeNumber);

		final String app = (String) parameter.getCustomParam(APP);
		final String unit = (String) parameter.getCustomParam(FUN_GROUP);
		// An application passed in by the caller is preset and locked, so the user cannot move the
		// page to another app.
		if (StringUtils.isNotBlank(app)) {
			this.getModel().setValue(APP, app);
			this.getView().setEnable(Boolean.FALSE, new String[]{APP});
		}

		// The id is cached even when the name lookup finds nothing. In that case the field stays
		// empty and confirm still asks for a group.
		if (StringUtils.isNotBlank(unit)) {
			this.getView().getPageCache().put(KET_BIZ_FUN_UNIT_ID, unit);
			final String funGroupName = this.getFunGroupNameById(unit, app);
			this.getModel().setValue(FUN_GROUP, funGroupName);
		}
	}

	/**
	 * Returns an empty string rather than null when no function packet matches the id and app
	 * pair.
	 */
	private String getFunGroupNameById(final String bizUnitId, final String bizAppId) {
		final AppFunctionPacketElement functionPacket = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
		if (functionPacket == null) {
			return "";
		}
		return functionPacket.getName().getLocaleValue();
	}

	@Override
	public void click(final EventObject evt) {
		final String key = ((Control) evt.getSource()).getKey();
		if (BTN_OK.equals(key)) {
			this.confirm();
		} else if (FUN_GROUP.equals(key)) {
			final DynamicObject appInfo = (DynamicObject) this.getModel().getValue(APP);
			if (appInfo == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择所属应用。", "ByPublicTemplateCreateNextPlugin_7", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
			} else {
				// The app's id scopes the group picker to that application's groups.
				final String bizAppId = (String) appInfo.get(ID);
				this.getFunctionUnit(bizAppId);
			}
		} else if (BTN_LAST.equals(key)) {
			// Returns the string "last" instead of a data map, so the parent can tell a step back
			// apart from a finished creation.
			this.getView().returnDataToParent("last");
			this.getView().close();
		}
	}

	private void confirm() {
		// Checks run in order: deployment, then name and number, then app, then group. Each check
		// stops with a notification, so nothing is built on partial input.
		if (EnvTypeHelper.isDeploying()) {
			final String msg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "ByPublicTemplateCreateNextPlugin_6", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
			this.getView().showErrorNotification(msg);
			return;
		}
		final ILocaleString name = (ILocaleString) this.getModel().getValue(NAME);
		final String number = (String) this.getModel().getValue(NUMBER);
		final StringBuilder errorMsg = PageBuilder.validateNameAndNumber(number, name, false);
		if (StringUtils.isNotBlank(errorMsg)) {
			this.getView().showTipNotification(errorMsg.toString());
			return;
		}
		// The group check below tests the display name, not this cached id.
		final String bizUnitId = this.getView().getPageCache().get(KET_BIZ_FUN_UNIT_ID);
		final DynamicObject appInfo = (DynamicObject) this.getModel().getValue(APP);
		final String value = (String) this.getModel().getValue(FUN_GROUP);
		if (appInfo == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择所属应用。", "ByPublicTemplateCreateNextPlugin_7", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
			return;
		}

		if (StringUtils.isBlank(value)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择功能分组。", "ByPublicTemplateCreateNextPlugin_8", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
			return;
		}
		final String bizAppId = (String) appInfo.get(ID);
		final String modelType = (String) this.getView().getFormShowParameter().getCustomParam("modeltype");
		// These entries form the page definition passed to buildNewPage. parentId and devType are
		// added later, but only when a real template is used.
		final Map<String, Object> map = new HashMap<>(6);
		map.put(MODEL_TYPE, modelType);
		map.put(ID, number);
		map.put(NAME, name);
		map.put("bizappid", bizAppId);
		map.put("bizunitid", bizUnitId);
		final String pageTempId = (String) this.getView().getFormShowParameter().getCustomParam(ID);
		//空白页面
		if (StringUtils.isNotBlank(pageTempId) && BLANK_PAGE.equals(pageTempId) || "".equals(pageTempId)) {
			final Map<String, Object> message = DevportalUtil.buildNewPage(map, bizAppId, bizUnitId, this.getView(), false);
			// The form closes only for a non-empty result with no ISV check message. Unlike
			// returnData, this path does not show checkresult.
			if (StringUtils.isNotBlank(message) && StringUtils.isBlank(message.get(ISV_CHECK_RESULT))) {
				final String formId = (String) message.get("formid");

				final Map<String, Object> returnData = new HashMap<>(2);
				returnData.put("bizUnitId", bizUnitId);
				returnData.put("bizPageId", formId);
				returnData.put("bizAppId", bizAppId);
				this.getView().returnDataToParent(returnData);
				this.getView().close();
			}
			return;
		}

		// The template is found by its number in bos_formmeta through the cache. If no row exists,
		// the user is told to contact an administrator and nothing is built.
		final QFilter[] filters = {new QFilter("number", "=", pageTempId)};
		final DynamicObject templateFormObject = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "id, number, type", filters);
		if (templateFormObject == null) {
			this.getView().showTipNotification(ResManager.loadKDString("模板表单不存在，请联系管理员查看。", "ByPublicTemplateCreateNextPlugin_10", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
			return;
		}

		final String templateFormId = templateFormObject.getString("id");
		map.put("parentId", templateFormId);
		// A template of type "2" marks the new page with devType "2".
		if (TWO.equals(templateFormObject.get(TYPE).toString())) {
			map.put("devType", TWO);
		}
		final String terminalType =
				(String) this.getView().getFormShowParameter().getCustomParam(PC_OR_MOBILE);
		final String createModeRadio = (String) this.getModel().getValue("radiogroupfield");
		// Mobile templates branch on the radio: "1" builds a new page derived from the template
		// through parentId, "2" copies the template's mobile form, and any other value asks the
		// user to choose. PC templates always build.
		if (BTN_MOBILE.equals(terminalType)) {
			if ("1".equals(createModeRadio)) {
				final Map<String, Object> message = DevportalUtil.buildNewPage(map, bizAppId, bizUnitId, this.getView(), false);
				returnData(message, bizUnitId, bizAppId);
			} else if (TWO.equals(createModeRadio)) {
				// Only the current-locale text of the name is passed to the copy, so other
				// translations entered in the name field are not kept.
				final LocaleString formName = new LocaleString(name.getLocaleValue());
				final Map<String, Object> message = DevportalUtil.copyMobleForm(templateFormId, bizAppId, bizUnitId, number, formName);
				returnData(message, bizUnitId, bizAppId);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请选择需要创建的方式。", "ByPublicTemplateCreateNextPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
			}
		} else {
			final Map<String, Object> message = DevportalUtil.buildNewPage(map, bizAppId, bizUnitId, this.getView(), false);
			returnData(message, bizUnitId, bizAppId);
		}
	}

	/**
	 * A non-blank checkresult is shown as a tip, and the form stays open. A non-blank
	 * isvcheckresult also keeps it open, but with no message shown here. Otherwise the unit, page
	 * and app ids go back to the parent and the form closes.
	 */
	private void returnData(final Map<String, Object> message, final String bizUnitId, final String bizAppId) {
		if (StringUtils.isNotBlank(message)) {
			final String checkResult = (String) message.get("checkresult");
			if (StringUtils.isNotBlank(checkResult)) {
				this.getView().showTipNotification(checkResult);
				return;
			}
			if (StringUtils.isBlank(message.get(ISV_CHECK_RESULT))) {
				final String formId = (String) message.get("formid");

				final Map<String, Object> returnData = new HashMap<>(2);
				returnData.put("bizUnitId", bizUnitId);
				returnData.put("bizPageId", formId);
				returnData.put("bizAppId", bizAppId);
				this.getView().returnDataToParent(returnData);
				this.getView().close();
			}
		}
	}


	private void getFunctionUnit(final String bizAppId) {
		// Opens the group picker as a modal form. Its selection arrives in closedCallBack under
		// the action id funGroupInfoCallBack.
		final FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devpn_fungroup");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam(APP, bizAppId);
		parameter.setCloseCallBack(new CloseCallBack(this, FUN_GROUP_INFO_CALL_BACK));
		this.getView().showForm(parameter);
	}

	public void beforeF7Select(final BeforeF7SelectEvent evt) {
		//开发云平台只能查自己所在ISV下面的应用。
		final String currentIsv = ISVService.getISVInfo().getId();
		QFilter qIsv = new QFilter("isv", "=", currentIsv);
		//对该特定ISV，同时查询未设置ISV的应用。
		if ("kingdee".equalsIgnoreCase(currentIsv)) {
			QFilter qIsvNull = new QFilter("isv", "is null", Boolean.TRUE);
			qIsvNull = qIsvNull.or(new QFilter("isv", "=", " "));
			qIsv = qIsv.or(qIsvNull);
		}
		final QFilter[] filters = {qIsv};
		final List<String> appIdList = new ArrayList<>(10);
		// The ids of the allowed apps are appended as an "in" filter to the F7 list's existing
		// filters. If no app matches, the list is empty.
		final Map<Object, DynamicObject> allApp = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", ID, filters);
		for (final DynamicObject bizApp : allApp.values()) {
			final String id = bizApp.getString(ID);
			appIdList.add(id);
		}
		final ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		final List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
		qFilters.add(new QFilter(ID, "in", appIdList));
	}

	@Override
	public void closedCallBack(final ClosedCallBackEvent event) {
		// Null return data means the picker closed without a selection, so the current group is
		// kept.
		if (event.getReturnData() == null) {
			return;
		}
		final String actionId = event.getActionId();
		if (FUN_GROUP_INFO_CALL_BACK.equals(actionId)) {
			@SuppressWarnings("unchecked")
			final Map<String, Object> data = (Map<String, Object>) event.getReturnData();
			@SuppressWarnings("unchecked")
			final Map<String, Object> dataMap = (Map<String, Object>) data.get("selectFunUnit");
			// Expects a selectFunUnit map carrying id and name. The name is shown in the field,
			// and the id goes to the page cache used by confirm.
			final String unitId = (String) dataMap.get(ID);
			final String unitName = (String) dataMap.get(NAME);
			this.getModel().setValue(FUN_GROUP, unitName);
			this.getView().getPageCache().put(KET_BIZ_FUN_UNIT_ID, unitId);
		}
	}

	public void beforePropertyChanged(final PropertyChangedArgs e) {
		final String fieldKey = e.getProperty().getName();
		// Reads the first change row before checking which field changed. A base-data value
		// arrives as a DynamicObject and is reduced to its id.
		Object appId = e.getChangeSet()[0].getNewValue();
		if (appId instanceof DynamicObject) {
			appId = ((DynamicObject) appId).get(ID);
		}
		if (APP.equals(fieldKey) && appId != null) {
			// Changing the app clears the previous group, because groups belong to one
			// application.
			this.getView().getPageCache().remove(KET_BIZ_FUN_UNIT_ID);
			this.getModel().setValue(FUN_GROUP, "");
			final JSONArray array = DevportalUtil.getUnitListData((String) appId);
			// If the new app has no function groups, the group stays blank.
			if (array.isEmpty()) {
				return;
			}
			// Preselects the group whose name equals the localized home-page text. The loop does
			// not stop at a match, so the last match wins.
			for (int i = 0; i < array.size(); i++) {
				if (ResManager.loadKDString("首页", "ByPublicTemplateCreateNextPlugin_5", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]).equals(((Map<?, ?>) array.get(i)).get(NAME))) {
					this.getView().getPageCache().put(KET_BIZ_FUN_UNIT_ID, (String) ((Map<?, ?>) array.get(i)).get(ID));
					this.getModel().setValue(FUN_GROUP, ResManager.loadKDString("首页", "ByPublicTemplateCreateNextPlugin_5", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
				}
			}
		}
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {

		//获取值变化的字段名称
		final String property = e.getProperty().getName();
		// Each number edit is normalized by autoIsvNumber and written back. beginInit and endInit
		// wrap the write so it does not raise another change event and re-enter this handler.
		if ("number".equals(property)) {
			//改变的值-number
			String number = (String) e.getChangeSet()[0].getNewValue();
			//校验number。
			number = DevportalUtil.autoIsvNumber(number);
			this.getModel().beginInit();
			this.getModel().setValue("number", number);
			this.getModel().endInit();
		}
	}
}
