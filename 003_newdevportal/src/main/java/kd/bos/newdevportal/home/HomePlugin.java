/*
 * Drives the developer-portal home form. Before the form opens, preOpenForm sets the app id and
 * caption, and it cancels the open when the view-permission check fails or no developer identifier
 * can be read. After creation, afterCreateNewData sets the client caption, shows the user avatar,
 * warns during deployment and asks for confirmation when the developer identifier is not
 * lowercase. A search opens a single result tab, and its page id is kept in the page cache. Later
 * searches reload that same tab, and its close callback clears the id so the next search opens a
 * new tab. A static block reads the API URL from a system property and reads it again on each
 * configuration change.
 */
package kd.bos.newdevportal.home;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.isv.IsvParamCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.mvc.form.FormController;
import kd.bos.mvc.form.IFormController;
import kd.bos.devportal.bizobjext.DevpPermissionUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

public class HomePlugin extends AbstractFormPlugin implements SearchEnterListener{

    private static Log logger = LogFactory.getLog(HomePlugin.class);
    private final static String Key_Search = "searchap";
    private final static String TABAP = "tabap";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    private static final String SEARCHPAGEID = "searchpageid";
    /**
     * Static, so every plugin instance sees the value most recently read by the change listener
     * below.
     */
    private static String apiUrl = "";
    private static final String KDED_EXPECTMANA_URL = "kded_expectmana_url";
    static {
        apiUrl = System.getProperty(KDED_EXPECTMANA_URL, "http://203.0.113.10:8080/ierp/kapi/app/kded_expectmana/QueryVideoListApi");
        // On a change notification for this key, the listener ignores newValue and reads the
        // system property again, falling back to the same default.
        ConfigurationUtil.observeChange(KDED_EXPECTMANA_URL, new ConfigurationChangeListener(){
            @Override
            public void onChange(final Object key, final Object newValue) {
                apiUrl = System.getProperty(KDED_EXPECTMANA_URL, "http://203.0.113.10:8080/ierp/kapi/app/kded_expectmana/QueryVideoListApi");
            }
        });
    }

     /**
      * Holds four string values that are set through the constructor or the setters.
      */
     static class ApiParse{
        private String uid ;
        private  String productCode ;
        private  String userId ;
        private  String pageId ;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getProductCode() {
            return productCode;
        }

        public void setProductCode(String productCode) {
            this.productCode = productCode;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getPageId() {
            return pageId;
        }

        public void setPageId(String pageId) {
            this.pageId = pageId;
        }

        public ApiParse(String uid, String productCode, String userId, String pageId) {
            this.uid = uid;
            this.productCode = productCode;
            this.userId = userId;
            this.pageId = pageId;
        }
    }

    /**
     * 设置应用参数与标题，并校验查询权限和开发商标识
     *
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // The custom "appid" parameter is always set. The app id itself is replaced only when it
        // is blank, so an app id already supplied by the caller is kept.
        formShowParameter.setCustomParam("appid", "devnew");
        if (StringUtils.isBlank(formShowParameter.getAppId())) {
            formShowParameter.setAppId("devnew");
        }

        formShowParameter.setCaption(ResManager.loadKDString("示例云开发平台", "BizAppListPlugin_2", BOS_DEVPORTAL_PLUGIN));
        // 判断列表主页是否有权限
        boolean hasPermission = DevpPermissionUtils.hasBizAppViewPermission(null, "47150e89000000ac");
        // Cancelling does not return early. The developer check below still runs and can replace
        // this cancel message.
        if (!hasPermission) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("没有“业务应用列表”的查询权限，请先添加查询权限后再试。","HomePlugin_0", BOS_DEVPORTAL_NEW_PLUGIN));
        }

        // 判断是否提交了开发商资质文件
        String isv = "";
        try {
            // The ISV parameter flag is set before the developer info is read. When reading it
            // throws a KDException, the cache entry is removed again.
            IsvParamCache.setIsvParam(true);
            isv = ISVService.getISVInfo().getId();
            if (StringUtils.isBlank(isv)) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("未获取到用户的开发商标识，请先完成开发商资质认证。", "HomePlugin_1", BOS_DEVPORTAL_NEW_PLUGIN));
            }
        } catch (KDException kde) {
            logger.error(kde);
            IsvParamCache.remove();
            e.setCancel(true);
            // The message is built by placing the exception message in front of the localized hint
            // through %s.
            e.setCancelMessage(String.format(ResManager.loadKDString("%s，请重新导入开发商资质文件。", "MainPlugin_13", BOS_DEVPORTAL_PLUGIN), kde.getMessage()));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Sends the same localized caption that preOpenForm set, this time as a client command.
        this.getView().executeClientCommand("setCaption",
                new Object[] {ResManager.loadKDString("示例云开发平台", "BizAppListPlugin_2", BOS_DEVPORTAL_PLUGIN)});
        long userId = RequestContext.get().getCurrUserId();
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        this.showUserInfo(userId, proxy);
        // During deployment only a message is shown. The rest of this method still runs.
        if (EnvTypeHelper.isDeploying()) {
            String msg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "MainPlugin_8", BOS_DEVPORTAL_PLUGIN);
            this.getView().showMessage(msg);
        }

        String isv = AppUtils.getDeveloperInfo();
        // Using Locale.ENGLISH keeps the lowercase comparison independent of the server's default
        // locale. For example, "Abc" differs from "abc", so the confirm box is shown, while "abc"
        // or a blank value shows nothing.
        if (StringUtils.isNotBlank(isv) && !isv.equals(isv.toLowerCase(Locale.ENGLISH))) {
            this.getView().showConfirm(ResManager.loadKDString("开发商标识必须为小写，请联系系统管理员进行修改?", "MainPlugin_0", BOS_DEVPORTAL_PLUGIN), MessageBoxOptions.YesNo, new ConfirmCallBackListener("openisvform_confirmcallback"));
        }

    }

    /**
     * 注册搜索框和按钮的监听事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        Search search = (Search)this.getControl("searchap");
        search.addEnterListener(this);
        this.addClickListeners("switch2old");
        Button logo = (Button)this.getControl("imageap1");
        // The null check lets the form work without the logo control; clicks are then not handled
        // for it.
        if (logo != null) {
            logo.addClickListener(this);
        }

    }

    /**
     * 实现监听的按钮动作事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        // Keys other than the two listed are ignored.
        switch (key) {

            case "imageap1":
                this.openMainPage();
                break;
            case "switch2old":
                this.switch2old();
                break;
            default:
                break;
        }

    }




    private void switch2old() {
        // Appends the formId query to the domain context URL to open the pc_devportal_main form.
        this.getView().openUrl(UrlService.getDomainContextUrl() + "?formId=pc_devportal_main");
    }
    private void openMainPage(){
        this.getView().openUrl("index.html");
    }

    private void showUserInfo(long userId, IClientViewProxy proxy) {
        IImage icon = (IImage)this.getControl("usericon1");
        Map<Long, String> userAvatarPathMap = UserServiceHelper
                .getUserAvatarPath(Collections.singletonList(userId), true);
        String imgURL = userAvatarPathMap.get(userId);
        // A missing or blank avatar path falls back to the default person image.
        if (StringUtils.isBlank(imgURL)) {
            icon.setUrl("/images/pc/emotion/default_person_82_82.png");
        } else {
            icon.setUrl(imgURL);
        }

    }

    @Override
    public void search(SearchEnterEvent event) {
        List<Map<String, Object>> searchFields = event.getSearchFields();
        this.openSearchWindow(event.getText(),searchFields);
    }

    public void openSearchWindow(String text,List<Map<String, Object>> searchFields){

        // 判断列表主页是否有权限
        boolean isHasPermisson = DevpPermissionUtils.hasBizAppViewPermission(null,
                "47150e89000000ac");
        // Uses the same permission check as preOpenForm. When it fails, only a message is shown
        // and no tab is opened.
        if (!isHasPermisson) {
            this.getView().showMessage(ResManager.loadKDString("没有“开发者门户首页”查询权限，请先添加查询权限后再试。", "MainPlugin_1", BOS_DEVPORTAL_PLUGIN));
            return;
        }

        // With no cached page id, a new result tab is opened. Otherwise the existing tab is
        // reused.
        if(getPageCache().get(SEARCHPAGEID) == null){
            // A random page id is given to the new form so that getView(searchPageId) can find
            // this tab again on later searches.
            String searchPageId = UUID.randomUUID().toString();
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devpn_search");
            parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.setCaption(ResManager.loadKDString("搜索结果", "MainPlugin_3", BOS_DEVPORTAL_PLUGIN));
            parameter.setCloseCallBack(new CloseCallBack(this, "searchCloseCallBack"));
            parameter.setPageId(searchPageId);
            parameter.setCustomParam("searchtext",text);
            parameter.setCustomParam("searchFields",searchFields);
            // "true" is passed for a newly opened tab and "false" when an existing tab is
            // reloaded.
            parameter.setCustomParam("createNewData","true");
            this.getView().showForm(parameter);
            // The id is cached only after showForm, so the next search takes the reuse branch.
            getPageCache().put(SEARCHPAGEID,searchPageId);
        }
        else{
            String searchPageId = getPageCache().get(SEARCHPAGEID);
            IFormView searchView = this.getView().getView(searchPageId);
            // The existing tab is refreshed only when at least one field has a non-blank value and
            // the view still exists. For example, an empty search while the tab is open changes
            // nothing.
            if(hasSearchValue(searchFields) && searchView !=null){
                FormShowParameter parameter = this.getView().getView(searchPageId).getFormShowParameter();
                parameter.setCustomParam("searchtext",text);
                parameter.setCustomParam("searchFields",searchFields);
                parameter.setCustomParam("createNewData","false");
                // The changed parameters are stored with the search view before loadData reloads
                // it. sendFormAction then sends that view's actions along with this response.
                searchView.cacheFormShowParameter();
                searchView.activate();
                FormController formController = (FormController) this.getView().getView(searchPageId)
                        .getService(IFormController.class);
                formController.loadData();
                this.getView().sendFormAction(searchView);
            }
        }

    }

    /**
     * Returns true as soon as any field's "value" list holds a non-blank string. For example,
     * [{value:[" ",""]},{value:["abc"]}] returns true at the second entry. A null or empty list,
     * or fields without values, give false.
     */
    private boolean hasSearchValue(List<Map<String, Object>> searchFields){
        if( searchFields == null || searchFields.isEmpty()){
            return false;
        }
        for(Map<String, Object>  map : searchFields){
            List<String> valueList = (List<String>) map.get("value");
            if( valueList != null ){
                // The set is used only to test whether any non-blank value exists.
                Set<String> values = new HashSet<>(10);
                values.addAll(valueList.stream().filter(val -> StringUtils.isNotBlank(val)).collect(Collectors.toSet()));
                if(!values.isEmpty()){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only the search tab's close action clears the cached id, so the next search opens a new
        // tab.
        if ("searchCloseCallBack".equals(e.getActionId())) {
            getPageCache().remove(SEARCHPAGEID);
        }
    }


}
