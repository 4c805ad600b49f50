/*
 * Fills a card entry with creation options chosen by the "pageType" custom parameter, then opens a
 * follow-up modal form when a row is clicked. Page types 1 and 5 also show two terminal buttons,
 * and the choice between them is kept in the page cache under pcOrMobile. gotoTypePage and
 * gotoCreateLayout read that cache value when they build the next form's parameters, together with
 * app and group parameters copied from this view's own parameters. When a child form closes with
 * data, the data is relayed to this view's parent and this view closes.
 */
package kd.bos.newdevportal.page;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.url.UrlService;

public class PageCreateEntrancePlugin extends AbstractFormPlugin implements RowClickEventListener {

	private static final String PAGE_TYPE = "pageType";

	private static final String LABEL_TITLE = "title";

	private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

	private static final String TYPE = "type";

	private static final String DESCRIBE = "describe";

	private static final String ENTRY_ENTITY = "entryentity";
	/**
	 * Custom parameter keys read from the opening form; BIZ_UNIT_ID reads "fungroup", while
	 * gotoTypePage also reads a separate "bizunitid" key.
	 */
	private static final String BIZ_APP_ID = "app";
	private static final String BIZ_UNIT_ID = "fungroup";
	private static final String KEY_BIZ_APPID = "bizAppId";
	private static final String BTN_PC = "pc";
	private static final String BTN_MOBILE = "mobile";
	/**
	 * Page cache key holding "pc" or "mobile"; for page types other than 1 and 5 it stays unset
	 * unless a terminal button is clicked.
	 */
	private static final String PC_OR_MOBILE = "pcOrMobile";

	@Override
	public void registerListener(EventObject e) {
		CardEntry cardEntry = (CardEntry) this.getView().getControl(ENTRY_ENTITY);
		cardEntry.addRowClickListener(this);
		// 双端按钮点击监听
		this.addClickListeners(new String[]{BTN_PC, BTN_MOBILE});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		this.initEntrancePage();
	}

	/**
	 * 处理入口页面
	 */
	private void initEntrancePage() {
		String pageType = (String) this.getView().getFormShowParameter().getCustomParam(PAGE_TYPE);
		CardEntry cardEntry = (CardEntry) this.getControl(ENTRY_ENTITY);
		// The entry is cleared and rebuilt between beginInit and endInit, and updateView then
		// refreshes it on the client.
		this.getModel().beginInit();
		this.getModel().deleteEntryData(ENTRY_ENTITY);
		Set<Map<String, Object>> pageTemplate = new LinkedHashSet<>(3);
		// Page types 1 and 5 select the PC terminal by default; any type other than 1, 2, 3 or 5
		// falls back to the business object options.
		switch (pageType) {
			case "1":
				pageTemplate = GetPageTemplatePlugin.getPageCreateEntranceType();
				// 控件双端按钮可见
				controlTerminalTypeVisible();
				break;
			case "2":
				pageTemplate = GetPageTemplatePlugin.getReportCreateEntranceType();
				break;
			case "3":
				pageTemplate = GetPageTemplatePlugin.getParameterCreateEntranceType();
				break;
			case "5":
				pageTemplate = GetPageTemplatePlugin.getLayoutCreateEntranceType();
				// 控件双端按钮可见
				controlTerminalTypeVisible();
				break;
			default:
				pageTemplate = GetPageTemplatePlugin.getBusinessCreateEntranceType();
		}
		// Exactly one row is created per template, so the loop below fills indices 0 to size-1.
		// Row order follows the set's iteration order, and entryRowClick depends on that order by
		// index.
		this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, pageTemplate.size());
		Iterator<Map<String, Object>> iterator = pageTemplate.iterator();
		int i = 0;
		while (iterator.hasNext()) {
			Map<String, Object> next = iterator.next();
			cardEntry.setCustomProperties(ENTRY_ENTITY, i, toImageValue((String) next.get("vectorap")));
			this.getModel().setValue("textfield", next.get(TYPE), i);
			this.getModel().setValue("textareafield", next.get(DESCRIBE), i);
			i++;
		}
		this.getModel().endInit();
		this.getView().updateView(ENTRY_ENTITY);
	}

	private void controlTerminalTypeVisible() {
		this.getView().setVisible(Boolean.TRUE, new String[] {"items"});
		setButtonForeColor(BTN_PC, "#5582F3");
		setButtonForeColor(BTN_MOBILE, "#212121");
		setButtonImage(BTN_PC);
		this.getPageCache().put(PC_OR_MOBILE, BTN_PC);
	}

	/**
	 * 图片处理
	 */
	private Map<String, Object> toImageValue(String url) {
		Map<String, Object> root = new HashMap<>();
		Map<String, Object> map = new HashMap<>();
		String domainUrl = UrlService.getDomainContextUrl();
		map.put("imageKey", domainUrl + url);
		root.put("imageap", map);
		return root;
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		int row = evt.getRow();
		String pageType = (String) this.getView().getFormShowParameter().getCustomParam(PAGE_TYPE);
		// Layout page type 5 has its own row mapping; for other types rows 0 to 3 open fixed forms
		// and any other row is ignored.
		if("5".equals(pageType)) {
			gotoCreateLayout(row);
			return;
		}
		switch (row) {
			case 0://通过公共模板新建
				gotoTypePage("bos_devpn_bypublictpl");
				break;
			case 1://通过模板新建
				gotoTypePage("bos_devpn_bytplnew");
				break;
			case 2://通过继承对象新建
				gotoTypePage("bos_devpn_inheritobj");
				break;
			case 3://通过AI新建
				gotoTypePage("bos_devpn_gptnewpage");
				break;
			default:
		}
	}

	private void gotoCreateLayout(int row) {
		// Rows 1 and 2 both open the inherit form. The row number is stored under "newType", and
		// gotoTypePage reads it back for page type 5.
		if(row == 1 || row == 2) {
			this.getPageCache().put("newType", String.valueOf(row));
			gotoTypePage("bos_devpn_inheritobj");
			return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bos_devpn_crepage");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		String imageUrl = "/images/pc/other/pt_bzdj_553_272.png"; // pc
		String modelType = "layoutpc";
		// With nothing cached the PC model and image are used; only an explicit "mobile" value
		// switches both.
		String terminalType = this.getPageCache().get(PC_OR_MOBILE);
		if(BTN_MOBILE.equals(terminalType)) { // 移动
			modelType = "layoutmobile";
			imageUrl = "/images/pc/other/pt_tylr_553_272.png";
		}
		formShowParameter.setCustomParam("description", ResManager.loadKDString("表单", "PageCreateEntrancePlugin_0", BOS_DEVPORTAL_NEW_PLUGIN));
		formShowParameter.setCustomParam("modelType", modelType);
		formShowParameter.setCustomParam("imageUrl", imageUrl);
		// The app id read under "app" is forwarded under "bizAppId", and "fungroup" is forwarded
		// as "bizUnitId".
		formShowParameter.setCustomParam(KEY_BIZ_APPID, this.getView().getFormShowParameter().getCustomParam(BIZ_APP_ID));
		formShowParameter.setCustomParam("bizUnitId", this.getView().getFormShowParameter().getCustomParam(BIZ_UNIT_ID));
		// The action id differs from gotoTypePage's, but closedCallBack does not check it, so both
		// callbacks are handled alike.
		formShowParameter.setCloseCallBack(new CloseCallBack(this,"next_closeCallBack"));
		this.getView().showForm(formShowParameter);
	}

	private void gotoTypePage(String formId) {
		String pageType = (String) this.getView().getFormShowParameter().getCustomParam(PAGE_TYPE);
		// The app id goes out under both "app" and "bizAppId" so the target form can read either
		// key.
		String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(BIZ_APP_ID);
		String fungroup = (String) this.getView().getFormShowParameter().getCustomParam(BIZ_UNIT_ID);
		String bizUnitId = (String) this.getView().getFormShowParameter().getCustomParam("bizunitid");
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		parameter.setCustomParam(PAGE_TYPE, pageType);
		parameter.setCustomParam(BIZ_APP_ID, bizAppId);
		parameter.setCustomParam(KEY_BIZ_APPID, bizAppId);
		parameter.setCustomParam(BIZ_UNIT_ID, fungroup);
		parameter.setCustomParam(PC_OR_MOBILE, this.getPageCache().get(PC_OR_MOBILE));

		if ("bos_devpn_inheritobj".equals(formId)) { // 继承对象
			// For the inherit form the "fungroup" value set above is replaced by the "bizunitid"
			// parameter. The title is then chosen by page type 0 to 3, type 5 passes newType
			// instead, and other types get no title.
			parameter.setCustomParam(BIZ_UNIT_ID, bizUnitId);
			if ("0".equals(pageType)) {
				parameter.setCustomParam(LABEL_TITLE, ResManager.loadKDString("继承业务对象新建", "PageCreateEntrancePlugin_1", BOS_DEVPORTAL_NEW_PLUGIN));
			} else if ("1".equals(pageType)) {
				parameter.setCustomParam(LABEL_TITLE, ResManager.loadKDString("继承页面新建", "PageCreateEntrancePlugin_2", BOS_DEVPORTAL_NEW_PLUGIN));
			} else if ("2".equals(pageType)) {
				parameter.setCustomParam(LABEL_TITLE, ResManager.loadKDString("继承报表新建", "PageCreateEntrancePlugin_3", BOS_DEVPORTAL_NEW_PLUGIN));
			} else if ("3".equals(pageType)) {
				parameter.setCustomParam(LABEL_TITLE, ResManager.loadKDString("继承参数新建", "PageCreateEntrancePlugin_4", BOS_DEVPORTAL_NEW_PLUGIN));
			} else if("5".equals(pageType)) { // 布局新建
				parameter.setCustomParam("newType", this.getPageCache().get("newType"));
			}
		}

		parameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack callBack = new CloseCallBack(this, "closeCallBack");
		parameter.setCloseCallBack(callBack);

		// The AI form opens from the parent view, which is then sent the pending actions, and this
		// entrance view closes. Without a parent it opens from this view like the other forms.
		if ("bos_devpn_gptnewpage".equals(parameter.getFormId()) && null != this.getView().getParentView()) {
			this.getView().getParentView().showForm(parameter);
			this.getView().sendFormAction(this.getView().getParentView());
			this.getView().close();
		} else {
			this.getView().showForm(parameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		Object returnData = closedCallBackEvent.getReturnData();
		// Null return data (a plain cancel) leaves this view open. An empty Map only closes it,
		// and any other data is passed to the parent first.
		if (returnData != null) {
			if ((returnData instanceof Map && ((Map) returnData).isEmpty())) {
				this.getView().close();
			} else {
				this.getView().returnDataToParent(returnData);
				this.getView().close();
			}
		}
	}

	/**
	 * Updates the button's "fc" metadata entry on the client.
	 */
	private void setButtonForeColor(String key, String foreColor) {
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("fc", foreColor);
		this.getView().updateControlMetadata(key, paramMap);
	}

	/**
	 * Sets the chosen button's highlighted icon and the other button's normal icon, so exactly one
	 * appears selected. Keys other than pc and mobile change nothing.
	 */
	private void setButtonImage(String key) {
		if(BTN_PC.equals(key)) { // PC
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("imageKey", "/icons/pc/other/pc_80_80.png");
			this.getView().updateControlMetadata(key, paramMap);

			Map<String, Object> paramMap1 = new HashMap<>();
			paramMap1.put("imageKey", "/icons/pc/other/mobile_normal_80_80.png");
			this.getView().updateControlMetadata(BTN_MOBILE, paramMap1);

		} else if (BTN_MOBILE.equals(key)){
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("imageKey", "/icons/pc/other/mobile_80_80.png");
			this.getView().updateControlMetadata(key, paramMap);

			Map<String, Object> paramMap1 = new HashMap<>();
			paramMap1.put("imageKey", "/icons/pc/other/pc_normal_80_80.png");
			this.getView().updateControlMetadata(BTN_PC, paramMap1);
		}
	}

	@Override
	public void click(EventObject evt) {
		// Repeats controlTerminalTypeVisible's cache write, colors and icons for the clicked
		// button, without changing visibility. The selected button gets one color and the other
		// the second color. Other control keys are ignored.
		String key = ((Control) evt.getSource()).getKey();
		if (BTN_PC.equals(key)) {
			this.getPageCache().put(PC_OR_MOBILE, BTN_PC);
			setButtonForeColor(BTN_PC, "#5582F3");
			setButtonForeColor(BTN_MOBILE, "#212121");
			setButtonImage(BTN_PC);
		} else if (BTN_MOBILE.equals(key)){
			this.getPageCache().put(PC_OR_MOBILE, BTN_MOBILE);
			setButtonForeColor(BTN_PC, "#212121");
			setButtonForeColor(BTN_MOBILE, "#5582F3");
			setButtonImage(BTN_MOBILE);
		}
    }
}
