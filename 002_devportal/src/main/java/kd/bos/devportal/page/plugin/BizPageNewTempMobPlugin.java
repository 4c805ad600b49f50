/*
 * Runs a two-step wizard for creating a mobile form from a template. Step one shows a one-row
 * template grid preset to the mobile bill template. Step two embeds that template's configuration
 * form in a container, and OK builds and saves new metadata from that form's values. State is kept
 * between requests as a JSON string in the page cache under one key, holding the config info and
 * the embedded page id. The embedded form is found by the cached page id, so nextStep must run
 * before lastStep, finish or propertyChanged can reach it.
 */
package kd.bos.devportal.page.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.checking.plugin.CheckingPlugin;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.formtemplate.FormTemplateUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.url.UrlService;

/**
 * 移动动态表单模板选择插件
 * 
 */
public class BizPageNewTempMobPlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * The logger is created for CheckingPlugin, so entries from this plugin are logged under that
     * class's name.
     */
    private static final Log logger = LogFactory.getLog(CheckingPlugin.class);
    private static final String KEY_BTNLAST1 = "btnlast1";

    private static final String KEY_BTNOK = "btnok";
    private static final String KEY_BTNLAST = "btnlast";
    private static final String KEY_BTNNEXT = "btnnext";

    private static final String KEY_ENTRYENTITY = "entryentity";

    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    private static final String TEMPLATENUMBER = "templatenumber";

    /**
     * Template number preset into the single grid row; the imageap click also writes it into
     * radiogroupfield, which finish reads.
     */
    private static final String BOS_DEVP_TPLMOBBILL = "bos_devp_tplmobbill";
    // 缓存
    private static final String CONFIG = "config";
    private static final String CONFIGINFO = "configinfo";
    /**
     * Page-cache key whose value is the whole wizard state as a JSON string.
     */
    private static final String CACHEMAP = "cachemap";
    /**
     * Key inside the cached JSON for the embedded config page's id; it is absent until nextStep
     * first runs, which lastStep, finish and propertyChanged test for.
     */
    private static final String CONFIGPAGEID = "configpageid";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[] {KEY_BTNNEXT
            , KEY_BTNLAST
            , KEY_BTNLAST1
            , KEY_BTNOK});
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // The opener's custom params read here and in finish are bizappid, row, config and
        // bizunitid.
        Map<String, Object> configInfo = getView().getFormShowParameter().getCustomParams();

        String bizAppId = (String) configInfo.get("bizappid");
        // Hides OK when the app is not the current developer's; finish repeats this check because
        // hiding a button does not block the action.
        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            getView().setVisible(Boolean.FALSE, new String[] {"btnok"});
        }

        // Creates the grid's only row, index 0, which the following setValue calls fill.
        int pageNum = 1;
        // 页面初始状态第一行为选中状态，所以添加行数
        getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, pageNum);

        // 设置图片地址
        getModel().setValue("picture", UrlService.getDomainContextUrl() + "/images/pc/other/ydxd_document.png", 0);
        getModel().setValue("temptype", ResManager.loadKDString("模板类型一", "BizPageNewTempMobPlugin_0", BOS_DEVPORTAL_PLUGIN), 0);

        getModel().setValue(TEMPLATENUMBER, BOS_DEVP_TPLMOBBILL, 0);
        // row is a string index from an earlier lastStep1 round trip, e.g. "0" selects row 0; a
        // non-numeric value makes parseInt throw.
        String row = (String) configInfo.get("row");
        if (StringUtils.isNotBlank(row)) {
            int r = Integer.parseInt(row);
            AbstractGrid grid = getControl(KEY_ENTRYENTITY);
            grid.selectRows(r);
        }
        JSONObject cacheJson = getCacheJson();
        // Seeds configinfo from the opener's config, or an empty object, so nextStep's
        // getJSONObject(CONFIGINFO) has something to serialise.
        cacheJson.put(CONFIGINFO, configInfo.get(CONFIG) == null ? new JSONObject() : configInfo.get(CONFIG));
        getPageCache().put(CACHEMAP, cacheJson.toJSONString());
    }

    @Override
    public void afterBindData(EventObject e) {
        AbstractGrid grid = getControl(KEY_ENTRYENTITY);
        // Selects the first row on each bind.
        grid.selectRows(0);
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // The key is lower-cased before matching, so the lower-case constants match keys in any
        // case.
        switch (c.getKey().toLowerCase()) {
        case KEY_BTNNEXT:
            nextStep();
            break;
        case "imageap":
            // radiogroupfield is where finish reads the template number.
            getModel().setValue("radiogroupfield", BOS_DEVP_TPLMOBBILL);
            break;
        case KEY_BTNLAST:
            lastStep();
            break;
        case KEY_BTNLAST1:
            lastStep1();
            break;
        case KEY_BTNOK:
            finish();
            break;
        default:
            break;
        }
    }

    /**
     * 更换配置页面时，返回配置的第一步信息
     * 
     */
    private void lastStep1() {
        // Returns the focused row and the cached config so the parent can reopen this form with
        // the same row and config params that afterCreateNewData reads.
        AbstractGrid entry = getControl(KEY_ENTRYENTITY);
        int rowIndex = entry.getEntryState().getFocusRow();
        Map<String, Object> returnData = new HashMap<String, Object>();
        returnData.put("row", rowIndex);
        returnData.put("config", getCacheJson().getJSONObject(CONFIGINFO));
        // Data is handed to the parent before the view closes.
        getView().returnDataToParent(returnData);
        getView().close();
    }

    /**
     * 返回第一步
     * 
     */
    private void lastStep() {
        // Goes back from step two to step one, first copying the embedded form's values into
        // configinfo so the next nextStep passes them back to the config page.
        String templateNumber = (String) getModel().getValue(TEMPLATENUMBER);
        JSONObject cacheJson = getCacheJson();
        // Without a cached page id the step-two form was never shown, so the cache is left as it
        // is.
        if (StringUtils.isNotBlank(cacheJson.get(CONFIGPAGEID))) {
            IFormView congfigPageView = getView().getView(cacheJson.get(CONFIGPAGEID).toString());
            // 缓存配置信息
            JSONObject object = new JSONObject();
            // For any template other than the mobile bill, the object stays empty and replaces the
            // earlier configinfo.
            if (BOS_DEVP_TPLMOBBILL.equals(templateNumber)) {
                object.put("name", congfigPageView.getModel().getValue("name"));
                object.put("number", congfigPageView.getModel().getValue("number"));
                object.put("metadatanumber", congfigPageView.getModel().getValue("metadatanumber"));
                object.put("metadataid", congfigPageView.getModel().getValue("metadataid"));
                object.put("metadata", congfigPageView.getModel().getValue("metadata"));
                object.put("bill", congfigPageView.getModel().getValue("bill"));
                object.put("billfieldid", congfigPageView.getModel().getValue("billfieldid"));
                object.put("entry", congfigPageView.getModel().getValue("entry"));
                object.put("entryfieldid", congfigPageView.getModel().getValue("entryfieldid"));

            }
            cacheJson.put(CONFIGINFO, object);
            // getCacheJson returns a fresh parse, so changes count only once the string is put
            // back here.
            getPageCache().put(CACHEMAP, cacheJson.toJSONString());
        }

        // Hides the step-two container and buttons and shows step one; nextStep toggles the same
        // six controls the other way.
        getView().setVisible(Boolean.FALSE, new String[] {CONFIGCONTAINER});
        getView().setVisible(Boolean.FALSE, new String[] {KEY_BTNLAST});
        getView().setVisible(Boolean.FALSE, new String[] {KEY_BTNOK});
        getView().setVisible(Boolean.TRUE, new String[] {"tempcontainer"});
        getView().setVisible(Boolean.TRUE, new String[] {KEY_BTNNEXT});
        getView().setVisible(Boolean.TRUE, new String[] {KEY_BTNLAST1});
    }

    // 模板配置
    private static final String CONFIGCONTAINER = "configcontainer";

    private void nextStep() {

        // Opens the chosen template's config form inside the container and switches to step two.
        AbstractGrid grid = getView().getControl(KEY_ENTRYENTITY);
        int index = grid.getEntryState().getFocusRow();
        // A focus row of -1 means no template row is selected.
        if (index == -1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一种模板类型。", "BizPageNewTempMobPlugin_1",
                BOS_DEVPORTAL_PLUGIN));
            return;
        }

        String templateNumber = (String) getModel().getValue(TEMPLATENUMBER);
        if (StringUtils.isNotBlank(templateNumber)) {

            try {
                JSONObject cacheJson = getCacheJson();
                // getTemplateUtil and getConfigPage may throw the checked reflection exceptions
                // caught below; the error is only logged and the visibility switch still runs.
                FormTemplateUtil templateUtil = FormTemplateUtil.getTemplateUtil(templateNumber);
                String configFormId = templateUtil.getConfigPage();
                // 显示配置页面;
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.InContainer);
                parameter.getOpenStyle().setTargetKey(CONFIGCONTAINER);
                parameter.setFormId(configFormId);
                // Each call makes a new page id, so the container gets a fresh form and the cached
                // id is replaced.
                String pageId = UUID.randomUUID().toString();
                cacheJson.put(CONFIGPAGEID, pageId);
                // The id is cached before showForm, so later handlers can find the new view with
                // getView(pageId).
                getPageCache().put(CACHEMAP, cacheJson.toJSONString());
                parameter.setPageId(pageId);
                // The config page receives the saved configinfo as a JSON string, e.g. the fields
                // captured by lastStep.
                parameter.setCustomParam("configinfo", cacheJson.getJSONObject(CONFIGINFO).toJSONString());
                getView().showForm(parameter);
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException exception) {
                logger.error(exception.getMessage());
            }

            getView().setVisible(Boolean.TRUE, new String[] {CONFIGCONTAINER});
            getView().setVisible(Boolean.TRUE, new String[] {KEY_BTNLAST});
            getView().setVisible(Boolean.TRUE, new String[] {KEY_BTNOK});
            getView().setVisible(Boolean.FALSE, new String[] {"tempcontainer"});
            getView().setVisible(Boolean.FALSE, new String[] {KEY_BTNNEXT});
            getView().setVisible(Boolean.FALSE, new String[] {KEY_BTNLAST1});
        } else {
            // The tip stays visible for 2000 ms.
            getView().showTipNotification(ResManager.loadKDString("请选择一个模板类型。", "BizPageNewTempMobPlugin_2",
                BOS_DEVPORTAL_PLUGIN), 2000);
        }
    }

    private void finish() {
        // Blocked while the platform is deploying.
        if (EnvTypeHelper.isDeploying()) {
            String msg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "MainPlugin_8", "bos-devportal-plugin");
            getView().showErrorNotification(msg);
            return;
        }
        Map<String, Object> configInfo = getView().getFormShowParameter().getCustomParams();
        String bizAppId = (String) configInfo.get("bizappid");
        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }

        JSONObject cacheJson = getCacheJson();
        // Nothing happens unless a config page was opened and its view can still be found.
        if (StringUtils.isNotBlank(cacheJson.get(CONFIGPAGEID))) {
            IFormView congfigPageView = getView().getView(cacheJson.get(CONFIGPAGEID).toString());
            if (congfigPageView == null) {
                return;
            }

            // The template number comes from radiogroupfield, not from the grid's templatenumber.
            String templateNumber = (String) getModel().getValue("radiogroupfield");

            try {
                FormTemplateUtil templateUtil = FormTemplateUtil.getTemplateUtil(templateNumber);

                Map<String, Object> metaInfo = new HashMap<>();
                metaInfo.put("formTemplateId", templateUtil.getTemplateId());

                ILocaleString name = (ILocaleString) congfigPageView.getModel().getValue("name");
                String number = (String) congfigPageView.getModel().getValue("number");
                String metadataId = (String) congfigPageView.getModel().getValue("metadataid");

                // The helper returns a builder with any validation messages; non-blank text stops
                // the save and is shown as a tip.
                StringBuilder errorMsg = DevportalUtil.validateNameNumberAndEntity(number, name, metadataId);
                if (StringUtils.isNotBlank(errorMsg.toString())) {
                    getView().showTipNotification(errorMsg.toString());
                    return;
                }

                metaInfo.put("name", name);
                metaInfo.put("number", number);
                metaInfo.put("pagemetaid", metadataId);
                // 根据前端传过来的字段ID，反向查找字段
                EntityMetadata meta =
                        (EntityMetadata) MetadataDao.readRuntimeMeta(metadataId, MetaCategory.Entity);
                String billFields = (String) congfigPageView.getModel().getValue("billfieldid");
                if (StringUtils.isNotBlank(billFields)) {
                    // billfieldid holds a JSON array of field ids, e.g. ["f1","f2"]; each found
                    // field becomes {"Field": field}, and an id with no match is skipped, so the
                    // array can be shorter than the input.
                    JSONArray billFieldIds = (JSONArray) JSONArray.parse(billFields);
                    JSONArray billArray = new JSONArray();
                    for (Object billfieldid : billFieldIds) {
                        Field<?> billField = meta.getFieldById((String) billfieldid);
                        JSONObject billObject = new JSONObject();
                        if (billField != null) {
                            billObject.put("Field", billField);
                            billArray.add(billObject);
                        }
                    }
                    // billfield is added only when the id string is non-blank; entryfield below
                    // follows the same rule.
                    metaInfo.put("billfield", billArray);
                }

                String entryFields = (String) congfigPageView.getModel().getValue("entryfieldid");
                if (StringUtils.isNotBlank(entryFields)) {
                    JSONArray entryFieldIds = (JSONArray) JSONArray.parse(entryFields);
                    JSONArray entryArray = new JSONArray();
                    for (Object entryfieldid : entryFieldIds) {
                        Field<?> entryField = meta.getFieldById((String) entryfieldid);
                        JSONObject entryObject = new JSONObject();
                        if (entryField != null) {
                            entryObject.put("Field", entryField);
                            entryArray.add(entryObject);
                        }
                    }
                    metaInfo.put("entryfield", entryArray);
                }

                // entryentityid is passed on as read, even when null.
                String entryentityId = (String) congfigPageView.getModel().getValue("entryentityid");
                metaInfo.put("entryentityid", entryentityId);

                Map<String, Object> params = new HashMap<>();
                String bizUnitId = (String) configInfo.get("bizunitid");
                params.put("bizapp", bizAppId);
                params.put("bizunit", bizUnitId);

                // The metadata is built from metaInfo, given the app id, then saved with the
                // bizapp and bizunit params.
                AbstractMetadata metadata = templateUtil.builderMetadata(metaInfo);
                metadata.setBizappId(bizAppId);
                templateUtil.saveMetadata(metadata, params);
                Map<String, Object> message = new HashMap<>();
                message.put("formid", metadata.getId());
                message.put("success", Boolean.TRUE);
                message.put("message", ResManager.loadKDString("创建成功。", "BizPageNewTempMobPlugin_3", BOS_DEVPORTAL_PLUGIN));
                // On success the parent gets the new form id, a success flag and a message before
                // the view closes.
                getView().returnDataToParent(message);
                getView().close();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException exception) {
                logger.error(exception.getMessage());
            }

        }
    }

    /**
     * 选择元数据，重置后续选择框；
     * 
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Listens to this form's own model. When a property named metadata changes, it clears bill
        // and entry on the embedded config page.
        JSONObject cacheJson = getCacheJson();
        if (StringUtils.isNotBlank(cacheJson.get(CONFIGPAGEID))) {
            IFormView congfigPageView = getView().getView(cacheJson.get(CONFIGPAGEID).toString());
            if (congfigPageView == null) {
                return;
            }
            String name = e.getProperty().getName();
            if ("metadata".equals(name)) {
                congfigPageView.getModel().setValue("bill", "");
                congfigPageView.getModel().setValue("entry", "");
            }
        }
    }
    
    @Override
    public void beforeClosed(BeforeClosedEvent e){
        // Drops the cached wizard state when the form closes.
        getPageCache().remove(CACHEMAP);
    }

    /**
     * Parses the cached JSON string into a new object on each call, or returns an empty object
     * when nothing is cached. Callers must write the object back to the page cache for any change
     * to persist.
     */
    public JSONObject getCacheJson() {
        JSONObject cacheJson = null;
        String cache = getPageCache().get(CACHEMAP);
        if (cache == null) {
            cacheJson = new JSONObject();
        } else {
            cacheJson = JSON.parseObject(cache);
        }
        return cacheJson;
    }
}
