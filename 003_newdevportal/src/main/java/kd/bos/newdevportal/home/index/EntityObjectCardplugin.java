/*
 * Turns clicks on eight create and extend buttons of a home-page card into modal dialogs, then
 * chains each outcome into an operation-selection dialog. click maps each button to a target form
 * (the entrance form for creating, the extension guide for extending) and a page-type value.
 * gotoNewPageOrExtendPage stores that value in the page cache, passes it as a custom parameter,
 * picks a caption and opens the form with the callback "homePage_close". closedCallBack adds the
 * cached type to the returned map and forwards it to bos_devpn_operateselect. When that dialog
 * closes, it asks the app and page list views whose ids are kept in the parent's page cache to
 * rebuild their data.
 */
package kd.bos.newdevportal.home.index;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.devportal.bizobjext.PageType;

/**
 * 新版开发态首页的入口卡片插件，负责新建、扩展业务对象/页面/报表/参数
 *
 */
public class EntityObjectCardplugin extends AbstractFormPlugin  {

	/**
	 * Target form for every "extend" button; compared with case-sensitive equals when the caption
	 * is chosen.
	 */
	private static final String FORMID_EXTEND_GUIDE = "bos_devpn_extguide";

	/**
	 * Target form for every "create" button; compared ignoring case when the caption is chosen.
	 */
	private static final String FORMID_ENTRANCE = "bos_devpn_entrance";

	private static final String BTN_CREATE_ENTITYOBJ = "newentityobj";

	private static final String BTN_EXTEND_ENTITYOBJ = "extendentityobj";

	private static final String BTN_CREATE_DEVPAGE = "newdevpage";

	private static final String BTN_EXTEND_DEVPAGE = "extenddevpage";

	private static final String BTN_CREATE_PARAM = "newparam";

	private static final String BTN_EXTEND_PARAM = "extendparam";

	private static final String BTN_CREATE_REPORT = "newreport";

	private static final String BTN_EXTEND_REPORT = "extendreport";

	/**
	 * Resource project name for localized strings; the caption lookups below pass the same text as
	 * a literal.
	 */
	private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only these eight keys raise click; any other key reaching click falls to default and
		// does nothing.
		addClickListeners(BTN_CREATE_ENTITYOBJ, BTN_EXTEND_ENTITYOBJ, BTN_CREATE_DEVPAGE, BTN_EXTEND_DEVPAGE, BTN_CREATE_PARAM, BTN_EXTEND_PARAM,
				BTN_CREATE_REPORT, BTN_EXTEND_REPORT);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();

		switch (key) {
			case BTN_CREATE_ENTITYOBJ:
				gotoNewPageOrExtendPage(FORMID_ENTRANCE, PageType.EntityObject.getValue());
				break;
			case BTN_EXTEND_ENTITYOBJ:
				gotoNewPageOrExtendPage(FORMID_EXTEND_GUIDE, PageType.EntityObject.getValue());
				break;
			case BTN_CREATE_DEVPAGE:
				gotoNewPageOrExtendPage(FORMID_ENTRANCE, PageType.Page.getValue());
				break;
			case BTN_EXTEND_DEVPAGE:
				gotoNewPageOrExtendPage(FORMID_EXTEND_GUIDE, PageType.Page.getValue());
				break;
			case BTN_CREATE_REPORT:
				gotoNewPageOrExtendPage(FORMID_ENTRANCE, PageType.Report.getValue());
				break;
			case BTN_EXTEND_REPORT:
				gotoNewPageOrExtendPage(FORMID_EXTEND_GUIDE, PageType.Report.getValue());
				break;
			case BTN_CREATE_PARAM:
				gotoNewPageOrExtendPage(FORMID_ENTRANCE, PageType.Parameter.getValue());
				break;
			case BTN_EXTEND_PARAM:
				gotoNewPageOrExtendPage(FORMID_EXTEND_GUIDE, PageType.Parameter.getValue());
				break;

			default:
				break;
		}
	}

	private void gotoNewPageOrExtendPage(String formId, String pageType) {
		// Cached because closedCallBack later copies it into the returned map and has no other
		// record of which button was pressed.
		getPageCache().put("pageType", pageType);

		FormShowParameter showNewParameter = new FormShowParameter();
		showNewParameter.getOpenStyle().setShowType(ShowType.Modal);

		showNewParameter.setCustomParam("pageType", pageType);

		// The caption depends on both form and type, e.g. form bos_devpn_extguide with type "2"
		// gets "扩展报表"; a type outside "0" to "3" leaves the caption unset.
		if (FORMID_ENTRANCE.equalsIgnoreCase(formId)) {
			// Only the create dialog for type "0" gets a fixed size of 1114 by 350; all other
			// dialogs keep the default open style.
			if ("0".equals(pageType)) {
				showNewParameter.setCaption(ResManager.loadKDString("新建业务对象", "EntityObjectCardplugin_0", "bos-devportal-new-plugin", new Object[0]));
				StyleCss css1 = new StyleCss();
				css1.setWidth("1114");
				css1.setHeight("350");
				showNewParameter.getOpenStyle().setInlineStyleCss(css1);
			} else if ("1".equals(pageType)) {
				showNewParameter.setCaption(ResManager.loadKDString("新建页面", "EntityObjectCardplugin_1", "bos-devportal-new-plugin", new Object[0]));
			} else if ("2".equals(pageType)) {
				showNewParameter.setCaption(ResManager.loadKDString("新建报表", "EntityObjectCardplugin_2", "bos-devportal-new-plugin", new Object[0]));
			} else if ("3".equals(pageType)) {
				showNewParameter.setCaption(ResManager.loadKDString("新建参数", "EntityObjectCardplugin_3", "bos-devportal-new-plugin", new Object[0]));
			}
		} else if (FORMID_EXTEND_GUIDE.equals(formId)) {
			switch (pageType) {
				case "0":
					showNewParameter.setCaption(ResManager.loadKDString("扩展业务对象", "EntityObjectCardplugin_4", "bos-devportal-new-plugin", new Object[0]));

					break;
				case "1":
					showNewParameter.setCaption(ResManager.loadKDString("扩展页面", "EntityObjectCardplugin_5", "bos-devportal-new-plugin", new Object[0]));
					break;
				case "2":
					showNewParameter.setCaption(ResManager.loadKDString("扩展报表", "EntityObjectCardplugin_6", "bos-devportal-new-plugin", new Object[0]));
					break;
				case "3":
					showNewParameter.setCaption(ResManager.loadKDString("扩展参数", "EntityObjectCardplugin_7", "bos-devportal-new-plugin", new Object[0]));
					break;
				default:
					break;
			}
		}

		showNewParameter.setFormId(formId);
		// Create and extend dialogs share one action id, so closedCallBack tells them apart only
		// through the cached pageType.
		showNewParameter.setCloseCallBack(new CloseCallBack(this, "homePage_close"));
		getView().showForm(showNewParameter);

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		String actionId = event.getActionId();
		Object returnData = event.getReturnData();
		// A null return ends the flow here; only a returned object goes on to the operation
		// selection.
		if ("homePage_close".equals(actionId) && returnData != null) {
			// The return data is cast to a map, enriched with the cached type and a home-page
			// marker, and reused as the custom parameters of the next dialog.
			Map<String, Object> map = (Map<String, Object>) returnData;
			map.put("pageType", getPageCache().get("pageType"));
			map.put("isHomePageFrom", "yes");
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("bos_devpn_operateselect");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			// A separate action id lets the second branch below run the list refresh once the
			// operation dialog closes.
			parameter.setCloseCallBack(new CloseCallBack(this, "mainPage_closeOperationSelect"));
			parameter.setCustomParams(map);
			getView().showForm(parameter);

		}else if ("mainPage_closeOperationSelect".equals(actionId)) {
			//刷新我的页面、我的应用列表
			String devAppPageId = getView().getParentView().getPageCache().get("myDevAppId");
			// myDevAppId is written into the parent cache by MyAppcardPlugin.afterCreateNewData; a
			// blank id or a view that can no longer be found is skipped.
			if(StringUtils.isNotBlank(devAppPageId)){
				IFormView devAppView = getView().getView(devAppPageId);
				if(devAppView != null){
					// createNewData resets the target view's model so its data is rebuilt, and
					// sendFormAction sends that other view's updates, since it is not the view
					// handling this event.
					devAppView.getModel().createNewData();
					getView().sendFormAction(devAppView);
				}
			}
			// Same refresh for the page list, keyed by myDevPageId in the parent cache.
			String devPageId = getView().getParentView().getPageCache().get("myDevPageId");
			if(StringUtils.isNotBlank(devPageId)){
				IFormView devPageView = getView().getView(devPageId);
				if(devPageView != null){
					devPageView.getModel().createNewData();
					getView().sendFormAction(devPageView);
				}
			}
		}
	}

}
