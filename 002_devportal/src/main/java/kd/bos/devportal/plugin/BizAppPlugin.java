/*
 * Backs the form that creates and edits a business application record: it prefills a new app or an
 * extension of an existing app, sets up combo items and field locks once data is bound, and reacts
 * to field edits. The page cache holds the home-page choices (main form name and id, URL, open
 * type) so that switching mainformtype between form mode "0" and external-link mode "1" can
 * restore earlier values; it also holds the initial database number and the save outcome. Saving
 * runs through the "donothing" operation: beforeDoOperation validates, afterDoOperation persists
 * through DevportalUtil.saveAppInfo, and for new form-mode apps it chains the client callbacks
 * "saveapphome" then "configapphome" before closing. Image and form pickers open child forms whose
 * results come back through closedCallBack, keyed by action id.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.devportal.business.PermissionVerify;
import kd.bos.devportal.business.hosting.ResultMessage;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.devportal.common.DevportalCache;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.isv.ISVService;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * @Title 业务应用插件
 **/
public class BizAppPlugin extends AbstractBasePlugIn implements ClickListener, BeforeF7SelectListener {

    /**
     * Used to log the cost of afterBindData and to record, without rethrowing, failures from
     * writeLog.
     */
    private static Log logger = LogFactory.getLog(BizAppPlugin.class);

    private static final String MAINFORMTYPE = "mainformtype";
    private static final String BTNSAVE = "btnsave";
    private static final String BACKIMAGEAP = "backimageap";
    private static final String IMAGEAP = "imageap";
    private static final String IMAGE = "image";
    private static final String REFAPP = "refapp";
    /**
     * OPENTTYPE is the model field for how the home page opens. Do not confuse it with OPENTYPE
     * below, which differs by one letter and serves only as a page-cache key.
     */
    private static final String OPENTTYPE = "openttype";
    private static final String HOMEURL = "homeurl";
    private static final String DBROUTE = "dbroute";
    private static final String BACKIMAGE = "backimage";
    private static final String MAINFORMID = "mainformid";
    private static final String INHERITPATH = "inheritpath";
    private static final String MAINFORMNAME = "mainformname";
    private static final String MASTERID = "masterid";
    private static final String USERTYPE = "usertype";
    private static final String INDUSTRY = "industry";
    private static final String ORGFUNC = "orgfunc";
    /**
     * Page-cache key for the backed-up open type, written in afterBindData. propertyChanged reads
     * and writes the same key through the literal "opentype".
     */
    private static final String OPENTYPE = "opentype";
    private static final String DESCRIPTION = "description";
    private static final String BIZCLOUD = "bizcloud";
    private static final String ALLUSERAPP = "alluserapp";

    /**
     * Click events for these keys go to click(), which acts only on MAINFORMNAME, IMAGEAP and
     * BACKIMAGEAP; the other registered keys fall through its switch.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{MAINFORMTYPE, MAINFORMNAME, "dependency", BTNSAVE, IMAGEAP, BACKIMAGEAP});
        // Selections in the bizcloud F7 pass through this class's beforeF7Select, while refapp
        // gets its own listener from initRefApp.
        BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(BIZCLOUD);
        basedataEdit.addBeforeF7SelectListener(this);
        initRefApp();
    }

    /**
     * Runs only when the form opens in ADDNEW status and reads custom parameters from the opener:
     * bizcloudid, bizcloudnumber, apptype and, for extensions, bizappid.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        BaseShowParameter parameter = (BaseShowParameter) this.getView().getFormShowParameter();
        if (OperationStatus.ADDNEW.equals(parameter.getStatus())) {
            String bizCloudId = (String) parameter.getCustomParam("bizcloudid");
            String bizCloudNumber = (String) parameter.getCustomParam("bizcloudnumber");
            String appType = (String) parameter.getCustomParam("apptype");
            // An extension app must live under a business cloud. Returning here leaves every field
            // unset, and afterBindData repeats the same check.
            if ("EXTEND_APP".equals(appType) && StringUtils.isBlank(bizCloudId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先新增业务云，在业务云下新增业务应用。", "BizAppPlugin_0", "bos-devportal-plugin"));
                return;
            }
            // When the opener passes only the cloud id, the number is read from the cached
            // bizcloud record; setDbroute needs it further down.
            if (StringUtils.isBlank(bizCloudNumber) && StringUtils.isNotBlank(bizCloudId)) {
                bizCloudNumber = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, "bos_devportal_bizcloud", "number").getString("number");
            }
            this.getModel().setValue(BIZCLOUD, bizCloudId);
            String appIsv = AppUtils.getDeveloperInfo();
            this.getModel().setValue("isv", appIsv);
            // Extension branch: the new record starts as a copy of the parent app named by
            // bizappid, except for isv, id and locale sub-properties.
            if ("EXTEND_APP".equals(appType)) {
                String bizAppId = (String) parameter.getCustomParam("bizappid");
                DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp");
                if (obj != null) {
                    DataEntityPropertyCollection props = obj.getDataEntityType().getProperties();
                    for (IDataEntityProperty prop : props) {
                        String key = prop.getName();
                        // DynamicLocaleProperty entries are skipped because the whole multilingual
                        // value is copied through the MuliLangTextProp branch below.
                        if (!"isv".equals(key) && !"id".equals(key) && !(prop instanceof DynamicLocaleProperty)) {
                            if (prop instanceof MuliLangTextProp) {
                                // The multilingual text is set as an OrmLocaleValue so that every
                                // language of the parent's text is carried over, not just the
                                // current one.
                                OrmLocaleValue localValue = (OrmLocaleValue) prop.getValue(obj);
                                this.getModel().setValue(key, localValue);
                                continue;
                            }
                            Object val = prop.getValue(obj);
                            this.getModel().setValue(key, val);
                        }
                    }
                    // Builds the ancestor chain with the root first and the direct parent last.
                    // Example: a parent P with inheritpath ",R" has its leading comma stripped,
                    // giving "R,P"; a parent with a blank path gives "P".
                    String parentInheritPath = obj.getString(INHERITPATH);
                    String inheritPath = "";
                    if (StringUtils.isNotBlank(parentInheritPath)) {
                        if (parentInheritPath.startsWith(",")) {
                            parentInheritPath = parentInheritPath.substring(1, parentInheritPath.length());
                        }
                        inheritPath = parentInheritPath + "," + bizAppId;
                    } else {
                        inheritPath = bizAppId;
                    }
                    this.getModel().setValue(INHERITPATH, inheritPath);
                }
                // The extension number is derived from the parent's number by the two AppUtils
                // steps, using the "_ext" suffix within the cloud, and is then stored lower-cased.
                String number = AppReader.getAppNumberById(bizAppId);
                number = AppUtils.autoExtendedNumber(number);
                number = AppUtils.autoAppNumber(bizCloudId, number, "_ext");
                this.getModel().setValue("number", number.toLowerCase());
                // Type "2" marks an extension and type "0" a standard app; afterBindData and the
                // user-type combo decide their behaviour through DevportalUtil.isExtendApp on this
                // field.
                this.getModel().setValue("type", "2");
                this.getModel().setValue("parentid", bizAppId);
                // masterid points at the root of the chain. It is inherited from the parent when
                // the parent has one, otherwise it is the parent's own id.
                String masterId = bizAppId;
                if (obj != null && StringUtils.isNotBlank(obj.getString(MASTERID))) {
                    masterId = obj.getString(MASTERID);
                }
                this.getModel().setValue(MASTERID, masterId);
            } else {
                // Standard app branch: fills default user type and deploy status, then places the
                // app one past the cloud's highest sequence. Example: a max of 7 gives 8; with no
                // cloud the sequence is 1.
                this.getModel().setValue(USERTYPE, 1);
                this.getModel().setValue("deploystatus", 1);
                int sequence = 1;
                if (StringUtils.isNotBlank(bizCloudId)) {
                    sequence = DevportalUtil.getMaxSeq(bizCloudId) + 1;
                }
                this.getModel().setValue("sequence", sequence);
                // The default icon is written both to the model field and to the image control,
                // since the control shows only what setUrl gives it.
                String imageDefaultUrl = "icons/pc/application/gongyingxietong_48_48.png";
                this.getModel().setValue(IMAGE, imageDefaultUrl);
                this.setImageAp(imageDefaultUrl);
                this.setDbroute(bizCloudNumber);
                this.getModel().setValue("type", "0");
            }
            // The industry is copied from the cloud for both app kinds whenever a cloud id is
            // known.
            if (StringUtils.isNotBlank(bizCloudId)) {
                DynamicObject cloudIndustry = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, "bos_devportal_bizcloud", INDUSTRY);
                if (cloudIndustry != null) {
                    String cloudIndustryId = cloudIndustry.get("industry_id").toString();
                    this.getModel().setValue(INDUSTRY, cloudIndustryId);
                }
            }
        }
    }

    /**
     * The route is the lower-cased cloud number (for example "FI" becomes "fi") only when a number
     * exists and DevportalUtil's developer-account check passes; otherwise it is "secd".
     */
    private void setDbroute(String bizCloudNumber) {
        if (StringUtils.isNotBlank(bizCloudNumber) && DevportalUtil.acctIsvIsKingdee()) {
            this.getModel().setValue(DBROUTE, bizCloudNumber.toLowerCase());
        } else {
            this.getModel().setValue(DBROUTE, "secd");
        }
    }

    /**
     * Only updates what the icon control displays. The stored value lives in the IMAGE field,
     * which callers set separately.
     */
    private void setImageAp(String imageUrl) {
        IImage imageap = (IImage) this.getControl(IMAGEAP);
        imageap.setUrl(imageUrl);
    }

    /**
     * Only updates what the background image control displays. The stored value lives in the
     * BACKIMAGE field.
     */
    private void setBackImageAp(String imageUrl) {
        IImage backimageap = (IImage) this.getControl(BACKIMAGEAP);
        backimageap.setUrl(imageUrl);
    }

    /**
     * Runs for both new and edited records. In order it checks the developer, locks inherited
     * fields, seeds the home-page cache, fills the combos, picks the database, shows the images,
     * fills description and version, and finally clears the dirty flag.
     */
    @Override
    public void afterBindData(EventObject e) {
        long start = System.currentTimeMillis();
        BaseShowParameter parameter = (BaseShowParameter) this.getView().getFormShowParameter();
        // Without a developer identity the save button is hidden and all remaining setup is
        // skipped.
        if (StringUtils.isBlank(ISVService.getISVInfo().getId())) {
            this.getView().setVisible(false, new String[]{BTNSAVE});
            this.getView()
                    .showTipNotification(ResManager.loadKDString("没有开发商权限，请使用超级管理员在系统管理中设置开发商标识。", "BizAppPlugin_1", "bos-devportal-plugin"));
            return;
        }
        if (OperationStatus.EDIT.equals(parameter.getStatus())) {
            // A record owned by another developer can still be viewed, but its save button is
            // hidden.
            if (!AppUtils.checkResourceBelongsToCurDeveloper(parameter.getPkId().toString())) {
                this.getView().setVisible(false, new String[]{BTNSAVE});
            }
        }
        String bizCloudId = (String) parameter.getCustomParam("bizcloudid");
        String bizCloudNumber = (String) parameter.getCustomParam("bizcloudnumber");
        String appType = (String) parameter.getCustomParam("apptype");
        // An extension opened without a cloud parameter falls back to the cloud already stored on
        // the record, and stops only if that is missing too.
        if ("EXTEND_APP".equals(appType) && StringUtils.isBlank(bizCloudId)) {
            DynamicObject cloudObj = this.getModel().getDataEntity().getDynamicObject(BIZCLOUD);
            if (cloudObj != null) {
                bizCloudId = cloudObj.getString("id");
                bizCloudNumber = cloudObj.getString("number");
            }
            if (StringUtils.isBlank(bizCloudId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先新增业务云，在业务云下新增业务应用。", "BizAppPlugin_0", "bos-devportal-plugin"));
                return;
            }
        }
        if (StringUtils.isBlank(bizCloudNumber) && StringUtils.isNotBlank(bizCloudId)) {
            bizCloudNumber = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, "bos_devportal_bizcloud", "number").getString("number");
        }
        // Extensions inherit routing, cloud, industry, template, org function, main form type and
        // the all-user flag from the parent, so these fields are locked.
        if (DevportalUtil.isExtendApp((String) this.getModel().getValue("type"))) {
            this.getView().setEnable(false, new String[]{DBROUTE});
            this.getView().setEnable(false, new String[]{"db"});
            this.getView().setEnable(false, new String[]{BIZCLOUD});
            this.getView().setEnable(false, new String[]{INDUSTRY});//二开应用不用设置行业了
            this.getView().setEnable(false, new String[]{REFAPP});//二开应用不用设置模板了
            this.getView().setEnable(false, new String[]{ORGFUNC});
            this.getView().setEnable(false, new String[]{MAINFORMTYPE});
            this.getView().setEnable(false, new String[]{ALLUSERAPP});
            String dbRoute = (String) this.getModel().getValue(DBROUTE);
            if (dbRoute != null) {
                dbRoute = dbRoute.toLowerCase();
            }
            // The "db" combo value is derived from the stored route through the instance info,
            // lower-cased first because setDbroute stores lower case.
            JSONObject instance = DevportalUtil.getDbInstanceInfo(dbRoute);
            if (StringUtils.isNotBlank(instance.get("number"))) {
                this.getModel().setValue("db", instance.get("number").toString());
            }
            // The template field is shown for an extension only when it already references one.
            String refAppId = (String) this.getModel().getValue("refapp_id");
            if (StringUtils.isNotBlank(refAppId)) {
                this.getView().setVisible(true, new String[]{REFAPP});
            } else {
                this.getView().setVisible(false, new String[]{REFAPP});
            }
        } else {
            // Any non-extension record is normalised to type "0".
            if (!"0".equals(this.getModel().getValue("type"))) {
                this.getModel().setValue("type", "0");
            }
            // For a standard app, an industry that is already set is locked and unlocks the
            // template picker; a template that is already chosen becomes read-only.
            DynamicObject industry = (DynamicObject) this.getModel().getValue(INDUSTRY);
            if (industry != null) {
                this.getView().setEnable(false, new String[]{INDUSTRY});
                this.getView().setVisible(true, new String[]{REFAPP});
            } else {
                this.getView().setVisible(false, new String[]{REFAPP});
            }
            String refappid = (String) this.getModel().getValue("refapp_id");
            if (StringUtils.isNotBlank(refappid)) {
                this.getView().setEnable(false, new String[]{REFAPP});
            } else {
                this.getView().setEnable(true, new String[]{REFAPP});
            }
        }
        // External-link mode. The cache is seeded only on the first bind (containsKey check) so
        // that values restored by propertyChanged mode switches are not overwritten on later
        // binds.
        if ("1".equals(this.getModel().getValue("mainformtype"))) {
            this.getView().setEnable(false, new String[]{OPENTTYPE});
            this.getView().setVisible(false, new String[]{MAINFORMNAME});
            this.getView().setVisible(true, new String[]{HOMEURL});
            if (!this.getPageCache().getAll().containsKey("URL")) {
                this.getPageCache().put("URL", (String) this.getModel().getValue(HOMEURL));
                this.getPageCache().put(MAINFORMNAME, "");
                this.getPageCache().put(MAINFORMID, "");
                this.getPageCache().put(OPENTYPE, "0");
            }
        } else if ("0".equals(this.getModel().getValue(MAINFORMTYPE))) {
            this.getView().setVisible(true, new String[]{MAINFORMNAME});
            this.getView().setVisible(false, new String[]{HOMEURL});
            // Form mode seeds the cache with the current main form, an empty URL and the current
            // open type.
            if (!this.getPageCache().getAll().containsKey(MAINFORMNAME)) {
                this.getPageCache().put(MAINFORMNAME, (String) this.getModel().getValue(MAINFORMNAME));
                this.getPageCache().put(MAINFORMID, (String) this.getModel().getValue(MAINFORMID));
                this.getPageCache().put("URL", "");
                this.getPageCache().put(OPENTYPE, (String) this.getModel().getValue("openttype"));
            }
            String mainFormId = (String) this.getModel().getValue(MAINFORMID);
            // The displayed name is refreshed from bos_formmeta. beginInit/endInit keep this
            // setValue from reaching propertyChanged, whose MAINFORMNAME branch would otherwise
            // put back the cached name.
            if (StringUtils.isNotBlank(mainFormId)) {
                DynamicObject form = BusinessDataServiceHelper.loadSingle(mainFormId, "bos_formmeta", "name");
                String mainFormName = ((OrmLocaleValue) form.get("name")).toString();
                this.getModel().beginInit();
                this.getModel().setValue(MAINFORMNAME, mainFormName);
                this.getModel().endInit();
                this.getView().updateView(MAINFORMNAME);
                this.getPageCache().put(MAINFORMNAME, (String) this.getModel().getValue(MAINFORMNAME));
            }

        }
        // A blank main form type defaults quietly to form mode "0".
        if (StringUtils.isBlank((String) this.getModel().getValue(MAINFORMTYPE))) {
            this.getModel().beginInit();
            this.getModel().setValue(MAINFORMTYPE, 0);
            this.getModel().endInit();
            this.getView().updateView();
        }
        //用户类型
        List<Long> userList = UserServiceHelper.getAllUserType(false);
        QFilter enableFilter = new QFilter("id", "in", userList);
        QFilter[] enableFilters = new QFilter[]{enableFilter};
        Map<Object, DynamicObject> userInfoMap = BusinessDataServiceHelper.loadFromCache("bos_usertype", "id,name,ispreset", enableFilters, "id");
        List<ComboItem> userModleItem = new ArrayList<>(userList.size());
        for (Map.Entry<Object, DynamicObject> entry : userInfoMap.entrySet()) {
            DynamicObject userInfo = entry.getValue();
            String userId = userInfo.getString("id");
            boolean isPreset = userInfo.getBoolean("ispreset");
            String userName = userInfo.getLocaleString("name").getLocaleValue();
            ComboItem item = new ComboItem(new LocaleString(userName), userId);
            if (DevportalUtil.isExtendApp((String) this.getModel().getValue("type")) && isPreset) {
                item.setDisable(true);
            }
            userModleItem.add(item);
        }
        ComboEdit userCombo = (ComboEdit) this.getView().getControl(USERTYPE);
        userCombo.setComboItems(userModleItem);
        //系统类型
        ComboEdit modeltypeCombo = (ComboEdit) this.getView().getControl(ORGFUNC);
        List<ComboItem> modleItem = DevportalUtil.getOrgFuncComboItems();
        modeltypeCombo.setComboItems(modleItem);
        //所属应用分库
        ComboEdit dbCombo = (ComboEdit) this.getView().getControl("db");
        List<ComboItem> dbInstenceItem = new ArrayList<>();
        // The db combo items are replaced only when the instance list is non-empty, so an empty
        // list leaves the control's existing items as they are.
        JSONArray dbInstanceList = DevportalUtil.getDbInstanceList();
        if (dbInstanceList.size() > 0) {
            for (Object object : dbInstanceList) {
                JSONObject dbInstance = (JSONObject) object;
                String dbNumber = (String) dbInstance.get("number");
                String dbName = (String) dbInstance.get("name");
                dbInstenceItem.add(new ComboItem(new LocaleString(dbName), dbNumber));
            }
            dbCombo.setComboItems(dbInstenceItem);
        }
        String dbRouteKey = (String) this.getModel().getValue(DBROUTE);
        JSONObject instance = DevportalUtil.getDbInstanceInfo(dbRouteKey);
        String dbCache = null;
        if (!instance.isEmpty()) {
            dbCache = instance.getString("number");
        }
        // Remembers the database number at open time. beforeDoOperation compares it with the
        // chosen db to warn about the change; it is null when the route resolves to no instance.
        this.getPageCache().put("init_dbRoute_value", dbCache);
        // Selects the list entry whose number equals the route's instance. If no entry matches and
        // db is still blank, it falls back to "sys". Example: instance "fi" in the list gives db
        // "fi".
        if (!instance.isEmpty() && !dbInstanceList.isEmpty()) {
            String currentDbNumber = instance.getString("number");
            for (int i = 0; i < dbInstanceList.size(); i++) {
                JSONObject dbInstance = dbInstanceList.getJSONObject(i);
                String dbNumber = dbInstance.getString("number");
                if (StringUtils.equals(currentDbNumber, dbNumber)) {
                    this.getModel().setValue("db", currentDbNumber);
                    break;
                }
            }
            String dbNumber = (String) this.getModel().getValue("db");
            if (StringUtils.isBlank(dbNumber) || "".equals(dbNumber)) {
                this.getModel().setValue("db", "sys");
            }
        }

        this.getView().setEnable(false, new String[]{"type"});

        String image = (String) this.getModel().getValue(IMAGE);
        String backimage = (String) this.getModel().getValue(BACKIMAGE);
        if (StringUtils.isNotBlank(image)) {
            this.setImageAp(image);
        }
        if (StringUtils.isNotBlank(backimage)) {
            this.setBackImageAp(backimage);
        }
        // On edit, number and simplenumber are forced to lower case, and an empty description is
        // filled from the app metadata's description.
        if (OperationStatus.EDIT.equals(parameter.getStatus())) {
            this.getView().setEnable(false, new String[]{INDUSTRY});
            String bizAppNum = (String) this.getModel().getValue("number");
            String bizAppSimNum = (String) this.getModel().getValue("simplenumber");
            this.getModel().setValue("number", bizAppNum.toLowerCase());
            this.getModel().setValue("simplenumber", bizAppSimNum.toLowerCase());
            ILocaleString objDesc = (ILocaleString) this.getModel().getValue(DESCRIPTION);
            if (StringUtils.isBlank(objDesc)) {
                String bizAppId = (String) this.getModel().getValue("id");
                AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
                ILocaleString metaDesc = appMeta.getAppElement().getDescription();
                this.getModel().setValue(DESCRIPTION, metaDesc);
            }
        }
        // A new extension always takes its description from the parent app's metadata, overwriting
        // any value copied earlier.
        if ("EXTEND_APP".equals(appType)) {
            String bizAppId = (String) parameter.getCustomParam("bizappid");
            AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            ILocaleString metaDesc = appMeta.getAppElement().getDescription();
            this.getModel().setValue(DESCRIPTION, metaDesc);
        }
        // The version is looked up by app number and is always read-only.
        String version = DevportalUtil.getAppVerion((String) this.getModel().getValue("number"));
        if (StringUtils.isNotBlank(version)) {
            this.getModel().setValue("version", version);
        }
        this.getView().setEnable(false, new String[]{"version"});
        // Every setValue above counts as a user change, so the dirty flag is cleared to stop them
        // prompting about unsaved edits.
        this.getModel().setDataChanged(false);
        // Elapsed time is logged in seconds; for example 1234 ms prints 1.234s.
        logger.warn("BizAppPlugin-afterBindData cost time:" + (double) (System.currentTimeMillis() - start) / 1000 + "s");
    }

    /**
     * When editing a record whose isv the current user has no permission for, field changes are
     * ignored entirely.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        BaseShowParameter parameter = (BaseShowParameter) this.getView().getFormShowParameter();
        if (OperationStatus.EDIT.equals(parameter.getStatus()) && !DevportalUtil.checkIsvPermission((String) this.getModel().getValue("isv"))) {
            return;
        }
        String propertyName = e.getProperty().getName();
        if (ORGFUNC.equals(propertyName)) {
            // Writes the new value back inside beginInit/endInit, so it is stored without firing
            // this handler again.
            String orgfunc = (String) e.getChangeSet()[0].getNewValue();
            getModel().beginInit();
            getModel().setValue(ORGFUNC, orgfunc);
            getModel().endInit();
        } else if ("number".equals(propertyName)) {
            // The typed number is normalised by autoIsvNumber and set back without re-entering
            // this handler; without beginInit the setValue would recurse here.
            String number = (String) e.getChangeSet()[0].getNewValue();
            number = DevportalUtil.autoIsvNumber(number);
            getModel().beginInit();
            getModel().setValue("number", number);
            getModel().endInit();
        } else if (BIZCLOUD.equals(propertyName)) {
            // Choosing a cloud reloads the dbroute combo items for that cloud's number; clearing
            // the cloud leaves the items unchanged.
            DynamicObject bizCloud = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (bizCloud != null) {
                String cloudNum = bizCloud.getString("number");
                ComboEdit dbRouteCombo = (ComboEdit) this.getView().getControl(DBROUTE);
                List<ComboItem> dbRouteItem = DevportalUtil.getDBRouteComboItems(cloudNum);
                dbRouteCombo.setComboItems(dbRouteItem);
            }
        } else if (INDUSTRY.equals(propertyName)) {
            DynamicObject industry = (DynamicObject) this.getModel().getValue(INDUSTRY);
            if (industry != null) {
                this.getView().setVisible(true, new String[]{REFAPP});
            } else {
                this.getView().setVisible(false, new String[]{REFAPP});
            }
        } else if ("db".equals(propertyName)) {
            // Selecting a database copies its instance number straight into the route field.
            String instanceNumber = (String) this.getModel().getValue("db");
            this.getModel().setValue(DBROUTE, instanceNumber);
        } else if (MAINFORMTYPE.equals(propertyName)) {
            if ("1".equals(this.getModel().getValue(MAINFORMTYPE))) {
                this.getModel().beginInit();
                this.getModel().setValue(OPENTTYPE, 1);
                this.getView().setEnable(false, new String[]{OPENTTYPE});
                this.getView().setVisible(false, new String[]{MAINFORMNAME});
                this.getView().setVisible(true, new String[]{HOMEURL});
                this.getModel().setValue(HOMEURL, this.getPageCache().get("URL"));
                this.getModel().setValue(MAINFORMNAME, null);
                this.getModel().setValue(MAINFORMID, null);
                this.getModel().endInit();
            } else {
                this.getModel().beginInit();
                this.getView().setEnable(true, new String[]{OPENTTYPE});
                this.getView().setVisible(true, new String[]{MAINFORMNAME});
                this.getView().setVisible(false, new String[]{HOMEURL});
                this.getModel().setValue(MAINFORMNAME, this.getPageCache().get(MAINFORMNAME));
                this.getModel().setValue(MAINFORMID, this.getPageCache().get(MAINFORMID));
                this.getModel().setValue(HOMEURL, null);
                this.getModel().setValue(OPENTTYPE, this.getPageCache().get("opentype"));
                this.getModel().endInit();
            }
            this.getView().updateView();
        } else if (MAINFORMNAME.equals(propertyName)) {
            // A direct edit of the main form name is reverted to the cached value, so the name
            // changes only through the picker in closedCallBackProcess, which updates the cache
            // first.
            this.getModel().beginInit();
            this.getModel().setValue(MAINFORMNAME, this.getPageCache().get(MAINFORMNAME));
            this.getModel().setValue(MAINFORMID, this.getPageCache().get(MAINFORMID));
            this.getModel().setValue(HOMEURL, null);
            this.getPageCache().put(MAINFORMNAME, (String) this.getModel().getValue(MAINFORMNAME));
            this.getPageCache().put(MAINFORMID, (String) this.getModel().getValue(MAINFORMID));
            this.getModel().endInit();
            this.getView().updateView();
        } else if (HOMEURL.equals(propertyName)) {
            // A typed URL is backed up in the cache and the form fields are cleared, since link
            // mode and form mode exclude each other.
            this.getModel().beginInit();
            this.getPageCache().put("URL", (String) this.getModel().getValue(HOMEURL));
            this.getModel().setValue(HOMEURL, this.getPageCache().get("URL"));
            this.getModel().setValue(MAINFORMNAME, null);
            this.getModel().setValue(MAINFORMID, null);
            this.getModel().endInit();
        } else if (OPENTTYPE.equals(propertyName) && "0".equals(this.getModel().getValue(MAINFORMTYPE))) {
            //备份打开方式
            this.getPageCache().put("opentype", (String) this.getModel().getValue(OPENTTYPE));
        }
    }

    /**
     * Second half of a new form-mode save, started by afterDoOperation. "saveapphome" saves the
     * page metadata, then schedules "configapphome" 100 ms later, which configures the home page
     * and closes the form.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if ("saveapphome".equals(e.getName())) {
            JSONObject errorMessage = DevportalUtil.saveMetaOfPage(this.getView(), this.getModel().getDataEntity(), this.getView().getFormShowParameter());
            // Any failure is reported under the RESULT key; the tip is shown and the chain stops,
            // leaving the form open.
            if (errorMessage.containsKey(ResultMessage.RESULT.toString())) {
                this.getView().showTipNotification(errorMessage.getString(ResultMessage.RESULT.toString()));
            } else {
                // Switching to EDIT status makes the configuration step and any later operation
                // treat the record as already saved.
                this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
                this.getView().addClientCallBack("configapphome", 100);
            }
        } else if ("configapphome".equals(e.getName())) {
            JSONObject errorMessage = DevportalUtil.configAppHome(this.getView(), this.getModel().getDataEntity(), this.getView().getFormShowParameter());
            if (errorMessage.containsKey(ResultMessage.RESULT.toString())) {
                this.getView().showTipNotification(errorMessage.getString(ResultMessage.RESULT.toString()));
            } else {
                // On success the opener receives the app id together with the business unit and
                // form that host the home page. The lookup goes through the unit-form relation of
                // the main form; if no relation exists, the form closes without return data.
                this.getModel().setDataChanged(false);
                String formId = (String) this.getModel().getValue(MAINFORMID);
                QFilter[] filters = new QFilter[]{new QFilter("form", "=", formId)};
                DynamicObject unitRelForm = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_unitrelform", "bizapp,bizunit", filters);
                if (unitRelForm != null) {
                    Map<String, Object> retData = new HashMap<>();
                    retData.put("bizAppId", this.getModel().getValue("id"));
                    retData.put("homeFuncId", unitRelForm.getString("bizunit"));
                    retData.put("homeFormId", formId);
                    this.getView().setClientReturnData(retData);
                }
                this.getView().close();
            }
        }
    }

    /**
     * Applies only to the Donothing operation keyed "donothing". Checks run in order, and the
     * first failure shows an error, cancels and returns: db required, URL format in link mode, a
     * non-blank name of at most 50 characters per language, usertype at most 100 characters.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Donothing && "donothing".equals(((Donothing) source).getOperateKey())) {

            Object db = this.getModel().getValue("db");
            if (StringUtils.isBlank(db)){
                String message = ResManager.loadKDString("请选择应用分库。", "BizAppPlugin_9", "bos-devportal-plugin");
                getView().showErrorNotification(message);
                args.setCancel(true);
                return;
            }
            String dbRouteValue = this.getPageCache().get("init_dbRoute_value");
            // Changing the database from its value at open time only warns and does not cancel;
            // there is no warning when no initial value was recorded.
            if (StringUtils.isNotBlank(dbRouteValue) && !dbRouteValue.equals(db)) {
                getView().showMessage(ResManager.loadKDString("默认应用分库已修改，现有单据需要重新保存才能生效。", "BizAppPlugin_13", "bos-devportal-plugin"));
            }
            ILocaleString name = this.getModel().getDataEntity().getLocaleString("name");
            String type = (String) this.getModel().getValue(MAINFORMTYPE);
            // Only link mode "1" has a URL to validate, and a blank URL is accepted.
            if (type.equals("1")) {
                String url = (String) this.getModel().getValue(HOMEURL);
                if (!StringUtils.isBlank(url) && !UrlUtil.checkUrl(url)) {
                    getView().showErrorNotification(ResManager.loadKDString("链接地址格式不合法，请重新输入。", "BizAppPlugin_12", "bos-devportal-plugin"));
                    args.setCancel(true);
                    return;
                }
            }
            if (name == null) {
                getView().showErrorNotification(ResManager.loadKDString("请填写应用名称。", "BizAppPlugin_11", "bos-devportal-plugin"));
                args.setCancel(true);
                return;
            } else {
                boolean existName = false;
                // Each language's value is checked separately and blank ones are skipped. Example:
                // {zh_CN:"", en_US:"Sales"} passes; if every value is blank, the "fill in name"
                // error is shown.
                for (Map.Entry<String, String> it : name.entrySet()) {
                    if (StringUtils.isBlank(it.getValue())) {
                        continue;
                    }
                    existName = true;
                    if (it.getValue().length() > 50) {
                        getView().showErrorNotification(ResManager.loadKDString("“名称”字段长度不能超过50。", "BizAppPlugin_10", "bos-devportal-plugin"));
                        args.setCancel(true);
                        return;
                    }
                }
                if (!existName) {
                    getView().showErrorNotification(ResManager.loadKDString("请填写应用名称。", "BizAppPlugin_11", "bos-devportal-plugin"));
                    args.setCancel(true);
                    return;
                }
            }

            // usertype is stored as one string, and its length is capped at 100 characters.
            String userType = (String) this.getModel().getValue(USERTYPE);
            if (StringUtils.isNotBlank(userType) && userType.length() > 100) {
                getView().showErrorNotification(ResManager.loadKDString("“适用用户”字段长度不能超过100。", "BizAppPlugin_14", "bos-devportal-plugin"));
                args.setCancel(true);
            }
        }
    }

    /**
     * The platform operation succeeding is only a gate; the record is actually persisted by
     * DevportalUtil.saveAppInfo. The outcome is cached for beforeClosed, and the metadata log is
     * written whether or not saving succeeded.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("donothing".equals(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            boolean appSuccess = DevportalUtil.saveAppInfo(this.getModel(), this.getView());
            this.getPageCache().put("appSuccess", String.valueOf(appSuccess));
            String appId = (String) this.getModel().getValue("id");
            writeLog(appId);
            // A new app returns its id to the opener. In link mode it closes at once; in form mode
            // it continues to the "saveapphome" client callback. In both cases the user's cached
            // permissions are then cleared.
            if (appSuccess && OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
                Map<String, Object> retData = new HashMap<>();
                retData.put("bizAppId", this.getModel().getValue("id"));
                this.getView().setClientReturnData(retData);
                if ("1".equals(this.getModel().getValue(MAINFORMTYPE))) {
                    this.getModel().setDataChanged(false);
                    this.getView().close();
                } else {
                    this.getView().addClientCallBack("saveapphome", 100);
                }
                this.clearUserPermission();
            } else if (appSuccess) {
                Map<String, Object> retData = new HashMap<>();
                retData.put("bizAppId", this.getModel().getValue("id"));
                this.getView().setClientReturnData(retData);
                this.getModel().setDataChanged(false);
                this.getView().close();
            }
        }
    }

    /**
     * Only a form opened with openType "devnew" whose save succeeded hands the new app's id,
     * localized name and cloud id back to the parent.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String openType = (String) this.getView().getFormShowParameter().getCustomParam("openType");
        String appSuccess = this.getPageCache().get("appSuccess");
        // A missing cache entry counts as failure, so closing before any save returns nothing.
        boolean success = StringUtils.isBlank(appSuccess) ? false : Boolean.parseBoolean(appSuccess);
        if (StringUtils.isNotBlank(openType) && "devnew".equals(openType) && success) {
            DynamicObject cloud = (DynamicObject) this.getModel().getValue(BIZCLOUD);
            String bizAppId = (String) this.getModel().getValue("id");
            String bizAppName = this.getModel().getValue("name") == null ? "" : ((OrmLocaleValue) this.getModel().getValue("name")).getLocaleValue();
            String cloudId = "";
            if (cloud != null) {
                cloudId = cloud.getString("id");
            }
            Map<String, Object> retData = new HashMap<>(2);
            retData.put("bizappId", bizAppId);
            retData.put("bizappName", bizAppName);
            retData.put("bizcloudId", cloudId);
            this.getView().returnDataToParent(retData);
        }
    }

    /**
     * Control keys are lower-cased before matching the constants; a picture click passes its own
     * key on as the callback action id.
     */
    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        String arg = c.getKey().toLowerCase();
        switch (arg) {
            case MAINFORMNAME:
                this.selectParent();
                break;
            case IMAGEAP:
            case BACKIMAGEAP:
                selectImage(arg);
                break;
        }
    }

    /**
     * Acts only when the dev_permission parameter is true, and drops the cached permission entries
     * of the current user.
     */
    private void clearUserPermission() {
        Object devPermission = DevportalVerify.getParameter("dev_permission");
        if (devPermission != null && (Boolean) devPermission) {
            long userId = RequestContext.get().getCurrUserId();
            DevportalCache.clearPermissionUser(userId);
        }
    }

    /**
     * 将应用加入当前用户的应用隔离配置
     */
    private void setCurrentPermission(String bizAppId) {
        PermissionVerify verify = new PermissionVerify();
        Object devMode = DevportalVerify.getParameter("dev_governance_mode");
        Object devPermission = DevportalVerify.getParameter("dev_permission");
        if (devPermission != null && (Boolean) devPermission && devMode != null) {
            String mode = (String) devMode;
            long userId = RequestContext.get().getCurrUserId();
            DynamicObject app = BusinessDataServiceHelper.loadSingle(bizAppId, "bos_devportal_bizapp");
            QFilter qFilter = new QFilter("account", "=", userId);
            QFilter[] qFilters = {qFilter};
            DynamicObject[] appIsolations = BusinessDataServiceHelper.load("bos_app_isolation", "accounttype, account, isolationapp", qFilters);
            DevportalCache.clearPermission(userId, mode);
            if (appIsolations.length > 0) {
                DynamicObjectCollection appCollection = (DynamicObjectCollection) appIsolations[0].get("isolationapp");
                DynamicObjectType type = appCollection.getDynamicObjectType();
                DynamicObject obj = new DynamicObject(type);
                obj.set("fbasedataid", app);
                appCollection.add(obj);
                SaveServiceHelper.save(appIsolations);
            } else {
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bos_app_isolation");
                boolean isAdmin = verify.hasPermission();
                DynamicObjectCollection isolationapp = object.getDynamicObjectCollection("isolationapp");
                DynamicObjectType type = isolationapp.getDynamicObjectType();
                DynamicObject obj = new DynamicObject(type);
                obj.set("fbasedataid", app);
                isolationapp.add(obj);
                object.set("accounttype", "sys");
                object.set("account", userId);
                object.set("creater", userId);
                object.set("admin", isAdmin);
                DynamicObject[] apps = {object};
                SaveServiceHelper.save(apps);
            }
        }
    }

    /**
     * The template F7 list is opened with custom parameter runtime set to false.
     */
    private void initRefApp() {
        BasedataEdit appF7 = (BasedataEdit) this.getControl("refapp");
        appF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setCustomParam("runtime", false);
        });
    }

    /**
     * Opens the home-form picker only for form mode on an existing app (bizappid given), and only
     * if some app in its inheritance chain has a related form with one of the two inherit-path
     * markers in the query. Otherwise it shows a tip.
     */
    private void selectParent() {
        String appId = (String) this.getView().getFormShowParameter().getCustomParam("bizappid");
        if ("1".equals(this.getModel().getValue(MAINFORMTYPE))) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("外部链接需要您手动配置应用首页，若为云之家应用填写“yzj”即可",
                            "BizAppPlugin_5", "bos-devportal-plugin"));
        } else if (appId == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("新增应用不需要您指定应用首页，系统会默认执行标准应用首页。", "BizAppPlugin_6", "bos-devportal-plugin"), 3000);
        } else {
            //修改应用
            String masterId = appId;
            // Builds one "?" placeholder per app in the chain, while ids are bound as parameters.
            // Example: app C with inheritpath "R,P" gives "?,?,?" and inheritIds [P,R,C]; the
            // order does not matter for IN.
            String inheritPath = "?";
            List<Object> inheritIds = new ArrayList<>();
            inheritIds.add(appId);
            DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache(appId, "bos_devportal_bizapp");
            String[] ids = null;
            if (appObj != null && StringUtils.isNotBlank(appObj.getString(INHERITPATH))) {
                ids = appObj.getString(INHERITPATH).split(",");
                for (String id : ids) {
                    inheritPath = "?," + inheritPath;
                    inheritIds.add(0, id);
                }
                masterId = appObj.getString(MASTERID);
            }
            String sql = "select top 1 a.FBIZUNITID, b.FNUMBER, b.FID from t_meta_bizunitrelform a, t_meta_formdesign b where" +
                    " a.FBIZAPPID in (" + inheritPath + ") and a.FFORMID = b.FID and" +
                    " (b.FINHERITPATH like '%ccd20bac000001ac%' or b.FINHERITPATH like '%/8T+06O/GOEH%');";
            boolean isExist = false;
            // try-with-resources closes the DataSet; only whether a first row exists is used.
            try (DataSet ds = DB.queryDataSet("DEVPORTAL.SelectListPlugin.buildRootOfMainPageInApp", DBRoute.meta, sql, inheritIds.toArray())) {
                Iterator<Row> rows = ds.iterator();
                if (rows.hasNext()) {
                    isExist = true;
                }
            }
            if (!isExist) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("继承自标准应用首页的首页页面不存在,请自行配置该页面", "BizAppPlugin_7", "bos-devportal-plugin"), 5000);
            } else {
                // The picker's close callback uses action id "selectParent", which
                // closedCallBackProcess handles.
                ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_formmeta", false);
                listShowParameter.setCaption(ResManager.loadKDString("表单选择页面", "BizAppPlugin_8", "bos-devportal-plugin"));
                listShowParameter.setFormId("bos_devp_formtreelistf7");
                listShowParameter.setCustomParam("onlyvisible", false);
                listShowParameter.setCustomParam("onlydeployed", false);
                listShowParameter.setCustomParam("scence", "selectMainPageInApp");
                listShowParameter.setCloseCallBack(new CloseCallBack(this, "selectParent"));
                this.getView().showForm(listShowParameter);
            }
        }
    }

    // 选择图片
    private void selectImage(String arg) {
        // Opens the picture selector modally, using the clicked control key as the action id so
        // the result lands on either the icon or the background.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_pictureselector");
        CloseCallBack closeCallBack = new CloseCallBack(this, arg);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A null return, as when the picker is closed without a choice, is ignored.
        if (returnData != null) {
            this.closedCallBackProcess(actionId, returnData);
        }
    }

    private void closedCallBackProcess(String actionId, Object returnData) {
        if ("selectParent".equals(actionId)) {
            // Takes the first selected row, sets id and name inside init so propertyChanged does
            // not revert them, then updates the cache so that later mode switches restore this
            // choice.
            ListSelectedRowCollection rt = (ListSelectedRowCollection) returnData;
            this.getModel().beginInit();
            this.getModel().setValue(MAINFORMID, rt.get(0).getPrimaryKeyValue());
            this.getModel().setValue(MAINFORMNAME, rt.get(0).getName());
            this.getModel().endInit();
            this.getPageCache().put(MAINFORMNAME, (String) this.getModel().getValue(MAINFORMNAME));
            this.getPageCache().put(MAINFORMID, (String) this.getModel().getValue(MAINFORMID));
            this.getView().updateView();
        } else if ("selectApp".equals(actionId)) {
            Map<String, Object> ret = (Map<String, Object>) returnData;
            if (ret != null) {
                this.getModel().setValue("dependency", ret.get("nodename"));
                this.getModel().setValue("dependencyid", ret.get("nodeid"));
            }
        } else if (IMAGEAP.equals(actionId)) {
            Map<String, Object> ret = (Map<String, Object>) returnData;
            if (ret != null) {
                String imageUrl = (String) ret.get("value");
                IImage imageAp = (IImage) this.getControl(IMAGEAP);
                // A blank image value shows the add-icon placeholder and clears the stored field.
                if (StringUtils.isNotBlank(imageUrl)) {
                    imageAp.setUrl(imageUrl);
                    this.getModel().setValue(IMAGE, imageUrl);
                } else {
                    imageAp.setUrl("icons/pc/entrance/addicon_48_48.png");
                    this.getModel().setValue(IMAGE, "");
                }
            }
        } else if (BACKIMAGEAP.equals(actionId)) {
            Map<String, Object> ret = (Map<String, Object>) returnData;
            if (ret != null) {
                String backimageUrl = (String) ret.get("value");
                IImage backimageAp = (IImage) this.getControl(BACKIMAGEAP);
                // Same handling as the icon: a blank value shows the placeholder and clears
                // BACKIMAGE.
                if (StringUtils.isNotBlank(backimageUrl)) {
                    backimageAp.setUrl(backimageUrl);
                    this.getModel().setValue(BACKIMAGE, backimageUrl);
                } else {
                    backimageAp.setUrl("icons/pc/entrance/addicon_48_48.png");
                    this.getModel().setValue(BACKIMAGE, "");
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Applies only when this plugin runs on form bos_devpn_app_layout, where the list is
        // limited to records with ismodel false; the filter replaces any list filter set earlier.
        String formId = this.getView().getFormShowParameter().getFormId();
        if (StringUtils.equals("bos_devpn_app_layout", formId)) {
            QFilter qFilter = new QFilter("ismodel", "=", false);
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * Adds an AppSave entry to the app metadata log under a new global id. Any exception is logged
     * at info level and swallowed, so logging never breaks the save flow.
     */
    private static void writeLog(String appId) {
        try {
            long logId = DB.genGlobalLongId();
            MetadataLogService logService = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);
            logService.addAppMetaLog(appId, MetaLogType.AppSave.getValue(), logId, MetaType.App.getValue());
        } catch (Exception e) {
            logger.info(e.getMessage());
        }
    }

}
