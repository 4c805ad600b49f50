/*
 * Handles GPT-assistant actions sent to a form designer page: it resolves the designer view from
 * the session, dispatches on the action name, and returns the view's pending client actions
 * serialized as JSON. CREATE_BILL builds bill form and list metadata from an OCR result, caches it
 * and opens it in the "proformdesigner" control. CREATE_BILL_RULE generates business rules and
 * returns a URL for a rule display form, and SHOW_RULES sends rule design metadata.
 * MODIFYBACKCOLOR and MODIFYPROPERTY set a field property. The rule and property paths read
 * designer content cached as JSON under cache_all_metadata, which cacheProDesignerContent writes,
 * so they depend on that key being filled.
 */
package kd.bos.newdevportal.gpt;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.gpt.IGPTFormAction;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.rule.BizRule;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.IFormController;
import kd.bos.newdevportal.form.designer.ProFormDesignerPlugin;
import kd.bos.newdevportal.gpt.model.GPTRule;
import kd.bos.newdevportal.gpt.model.GPTShowRule;

public class GPTDesignerAction implements IGPTFormAction {

    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    private static final Log logger = LogFactory.getLog(GPTDesignerAction.class);

    private static final String LIST_META = "ListMeta";
    private static final String MOB_META = "MobMeta";
    private static final String MOB_LIST_META = "MobListMeta";
    private static final String CURRENT_METADATA = "current_metadata";
    private static final String CACHE_KEY_ALLMETADATA = "cache_all_metadata";

    public static final String SHOW_RULES = "SHOW_RULES";
	public static final String MODIFYBACKCOLOR = "MODIFYBACKCOLOR";

    @Override
    public Map<String, String> invokeAction(String pageId, String action, Map<String, String> params) {
        // A null return means either the page id has no live view in the session or the action
        // name is not handled.
        IFormView formView = SessionManager.getCurrent().getView(pageId);
        if(formView == null){
            logger.error("FormView not exits. pageID:{}", pageId);
            return null;
        }

        Map<String, String> result = new HashMap<String, String>(16);
        try {
            // Stays false for unknown actions, which then return null rather than an empty result.
            boolean excuteAction = false;
            if(action.equals("CREATE_BILL")){
                // The OCR input is parsed from the "input" param, and the target application id
                // comes from the designer's "bizappid" custom parameter.
                JSONObject ocrResult = GPTMockUtil.parseObject(params.get("input"));
                String bizappid = (String) formView.getFormShowParameter().getCustomParam("bizappid");
                createBillFormByOCR(formView,bizappid,ocrResult);
                // Stops the OCR animation on success; the catch block does the same on failure
                // before rethrowing.
                IFrameUtil.stopOcrAnimate(formView);
                excuteAction = true;
            }else if(action.equals("CREATE_BILL_RULE")) {
                JSONObject jsonInput = GPTMockUtil.parseObject(params.get("input"));
                // Rule generation works on the entity metadata nested at formmeta.entitymeta in
                // the cached designer content.
                Map<String, Object> map = getDesignerContent(formView);
                Map<String, Object> formMeta = (Map<String, Object>) map.get("formmeta");
                EntityMetadata entityMetadata = convertToEntityMetadata((Map<String, Object>) formMeta.get("entitymeta"));
                GPTRule[] rules = new BizRuleBuilder().createRule(entityMetadata, jsonInput);
                // An empty rule array is a business error whose message carries the request trace
                // id.
                if (rules.length <= 0) {
                    throw new KDBizException(ResManager.loadKDString("\u6ca1\u6709\u751f\u6210\u5408\u9002\u89c4\u5219\uff0c\u8bf7\u8c03\u6574\u60a8\u7684\u63cf\u8ff0\u5e76\u91cd\u8bd5\u3002%1$s", "GPTDesignerAction_0",
                            BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{RequestContext.get().getTraceId()}));
                }
                IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
                for (GPTRule gptRule : rules) {
                    // Each generated rule is added to the designer control on the client as a map.
                    proxy.invokeControlMethod(getDesignerKey(), "addRules", new Object[]{gptRule.toMap()});
                }

                formView.getPageCache().put("isaddrule", "true");
                // Only the first rule's first entry is remembered, and its description and ids
                // feed the display form below.
                formView.getPageCache().put("gptruledesc", rules[0].getRules().get(0).getDescription().toString());

                GPTShowRule gptShowRule = new GPTShowRule();
                gptShowRule.setEntityId(rules[0].getId());
                gptShowRule.setRuleId(rules[0].getRules().get(0).getId());
                Map<String, String> customParams = new HashMap<String, String>(16);
                // The entity and rule ids travel Base64-encoded in the "ruleid" parameter, with
                // the designer page id alongside.
                customParams.put("ruleid", IFrameUtil.toBase64(gptShowRule));
                customParams.put("designerpageid", pageId);

                FormConfig formConfig = FormMetadataCache.getFormConfig("bos_devnp_disprule");
                LocaleString lheight = formConfig.getHeight();
                // Height defaults to 80 when the display form has none. A configured "300px" or
                // "50%" strips to 300 or 50, and any other suffix makes parseInt throw.
                int height = 80;
                if (lheight != null) {
                    String sheight = lheight.toString().replace("px", "").replace("%", "");
                    height = Integer.parseInt(sheight);
                }

                result.put("ruleurl", IFrameUtil.buildUrl(height, "bos_devnp_disprule", customParams));
                excuteAction = true;
            }else if(action.equals(SHOW_RULES)){
                String s = params.get("ruleid");
                // The "ruleid" param is parsed as JSON and passed along with the cached designer
                // content; the string constants name the rule design target.
                ProFormDesignerPlugin.sendRuleDesignMetaStatic(formView, getDesignerContent(formView), "businessrules_new","entitymeta", 1, GPTMockUtil.parseObject(s));
                excuteAction = true;
            }else if(action.equals(MODIFYBACKCOLOR) || action.equals("MODIFYPROPERTY")){
                doModifyProperty(params.get("input"),formView);
                excuteAction = true;
            }
            if(!excuteAction){
                return null;
            }
            // Whatever the chosen branch queued on the view is returned as JSON under
            // "actionresult".
            List<Object> actionResult = formView.getActionResult();
            result.put("actionresult", SerializationUtils.toJsonString(actionResult));
            return result;
        }catch (Exception ex){
            // For CREATE_BILL the OCR animation is stopped so the client does not keep animating
            // after an error, and the exception is rethrown unchanged.
            if(action.equals("CREATE_BILL")){
                IFrameUtil.stopOcrAnimate(formView);
            }
            throw ex;
        }
    }

    /**
     * Reads the cached form metadata, selects target fields from the "fields" entry of the GPT
     * JSON, and hands them to GPTFieldPropertyBuilder. That builder parses one property and writes
     * it to each field through the designer control.
     */
    private void doModifyProperty(String gptJSON,IFormView formView) {
        Map<String, Object> map = getDesignerContent(formView);
        Map<String, Object> formMeta = (Map<String, Object>) map.get("formmeta");
        FormMetadata formMetadata = convertToFormMetadata(formMeta);
        JSONObject jsonObject = GPTMockUtil.parseObject(gptJSON);
        String fields = jsonObject.getString("fields");
        if(StringUtils.isBlank(fields)){
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u6307\u5b9a\u5b57\u6bb5\u4fe1\u606f\u3002","GPTDesignerAction_1", BOS_DEVPORTAL_NEW_PLUGIN));
        }
        Set<String> fieldSet;
        // "all" maps to an empty set, which the filter below treats as matching every field.
        if("all".equals(fields)){
            fieldSet = Collections.EMPTY_SET;
        }else {
            // A comma list such as "name,amount" becomes {name, amount}. Entries are matched
            // against control keys exactly, so a space after a comma prevents a match.
            fieldSet = new HashSet<String>(Arrays.stream(fields.split("\\,")).collect(Collectors.toList()));
        }
        GPTFieldPropertyBuilder gptFieldPropertyBuilder = new GPTFieldPropertyBuilder();
        for (ControlAp<?> controlAp : formMetadata.getItems()) {
            // Only FieldAp controls qualify, and other controls are skipped even when their key is
            // listed.
            if(controlAp instanceof FieldAp && (fieldSet.isEmpty() || fieldSet.contains(controlAp.getKey()))){
                gptFieldPropertyBuilder.getFieldIdList().add((FieldAp) controlAp);
            }
        }
        // Matching no field is an error, and so is a JSON with no recognized property below.
        if(gptFieldPropertyBuilder.getFieldIdList().isEmpty()){
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u6307\u5b9a\u6b63\u786e\u7684\u5b57\u6bb5\u4fe1\u606f\u3002","GPTDesignerAction_2", BOS_DEVPORTAL_NEW_PLUGIN));
        }

        if(gptFieldPropertyBuilder.parseProperty(jsonObject)){
            gptFieldPropertyBuilder.build((FormDesigner) formView.getControl(getDesignerKey()));
        }else{
            String errorInfo = gptFieldPropertyBuilder.getErrorInfo();
            throw new KDBizException(errorInfo);
        }

    }

    private FormMetadata convertToFormMetadata(Map<String, Object> content){
        FormMetadataConverter dataConverter = new FormMetadataConverter();
        return (FormMetadata) dataConverter.convertTo(content);
    }

    private EntityMetadata convertToEntityMetadata(Map<String, Object> content){
        // The ModelType entry selects the serializer. Before deserializing, the binder is set to
        // zh_CN, told to write inherit flags and told to serialize default values.
        MetadataSerializer serializer = new MetadataSerializer(String.valueOf(content.get("ModelType")));
        DomainModelBinder binder = serializer.getBinder();
        binder.setLCId("zh_CN");
        binder.setWriteInheritFlag(true);
        binder.setSerializeDefaultValue(true);
        EntityMetadata entityMetadata =(EntityMetadata) serializer.deserializeFromMap(content, null);
        List<Map<String, Object>> items = (List <Map<String, Object>>)content.get("Items");
        // After deserializing, each non-root item's Inherit flag is set from its raw map entry:
        // "true" gives true, and a missing value becomes "null" and gives false.
        for (Map<String, Object> it : items) {
            if(entityMetadata.getRootEntity().getId().equals(it.get("Id").toString())){
                continue;
            }
            // Every non-root Id listed in Items must resolve to an item of the deserialized
            // metadata.
            EntityItem<?> entityItem = entityMetadata.getItemById(it.get("Id").toString());
            entityItem.setInherit(Boolean.parseBoolean(String.valueOf(it.get("Inherit"))));
        }
        return entityMetadata;
    }

    /**
     * Builds bill metadata from the OCR result, caches it, opens it in the designer control with a
     * companion list designer, and refreshes the base-info tabs. Each step reads or writes page
     * cache keys that the others rely on.
     */
    private void createBillFormByOCR(IFormView formView,String bizAppId,JSONObject ocrResult){
        FormMetadataBuilder formMetadataBuilder = new FormMetadataBuilder(bizAppId,ocrResult);
        // The blank design metadata is kept under originMetadata, separate from the filled
        // metadata opened below.
        formView.getPageCache().put("originMetadata", SerializationUtils.toJsonString(formMetadataBuilder.getBlankDesignMeta()));

        Map<String,Object> designerMetadata = formMetadataBuilder.getFormDesignMeta();
        // Adds the subsystem flag, the current ISV id, the application number and the application
        // id to the metadata the designer receives.
        designerMetadata.put("subSystem", 1);
        designerMetadata.put("isv", ISVService.getISVInfo().getId());
        designerMetadata.put("appNum", AppReader.getAppNumberById(bizAppId));
        designerMetadata.put("bizappid", bizAppId);

        // Because modelType is fixed to BillFormModel, the list-designer branch below is always
        // taken.
        String modelType = "BillFormModel";
        List<Object> prodesignerData = new ArrayList<>();
        Map<String, Object> formData = new HashMap<>();
        formData.put("id", "formmeta");
        Object formName = designerMetadata.get("caption");
        formData.put("name", String.valueOf(formName));
        formData.put("isPC", Boolean.TRUE);
        formData.put("data", designerMetadata);
        formData.put("type", ResManager.loadKDString("\u8868\u5355", "GPTDesignerAction_4", BOS_DEVPORTAL_NEW_PLUGIN));
        // Each entry in prodesignerData is one designer tab, holding an id, display name, PC flag,
        // metadata and localized type label.
        prodesignerData.add(formData);
        Map<String, Object> allMetaViewData = new HashMap<>(3);
        allMetaViewData.put("formmeta", designerMetadata);
        // Bill and base forms also get a list designer
        if (StringUtils.equalsIgnoreCase("BillFormModel", modelType)
                || StringUtils.equalsIgnoreCase("BaseFormModel", modelType)) {
            Map<String, Object> listViewMeta = openSubDesigner(formView, designerMetadata, LIST_META);
            Map<String, Object> listData = new HashMap<>();
            listData.put("id", "listmeta");
            listData.put("name", String.valueOf(formName));
            listData.put("isPC", Boolean.TRUE);
            listData.put("data", listViewMeta);
            listData.put("type", ResManager.loadKDString("\u5217\u8868", "GPTDesignerAction_5",
                    BOS_DEVPORTAL_NEW_PLUGIN));
            prodesignerData.add(listData);
            // The cache keeps only the list designer's "formmeta" part, while the client entry
            // gets the whole returned map.
            allMetaViewData.put("listmeta", listViewMeta.get("formmeta"));
        }
        // The content is cached before the designer opens, because later CREATE_BILL_RULE and
        // property actions read it back from cache_all_metadata.
        cacheProDesignerContent(formView, allMetaViewData);

        IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
        // The "open" call passes the model type, true and the tab list to the client designer
        // control.
        proxy.invokeControlMethod(getDesignerKey(), "open", new Object[]{modelType, true, prodesignerData});
        formView.executeClientCommand("setCaption", new Object[]{(String) designerMetadata.get("caption")});


        // Both formmeta_latestEntityVersion and listmeta_latestEntityVersion receive the version
        // of the same entity, the one whose id is cached under "entityId".
        String cacheKey = String.format("%s_%s", "formmeta", "latestEntityVersion");
        formView.getPageCache().put(cacheKey, String.valueOf(getLatestEntityVersion(formView)));
        cacheKey = String.format("%s_%s", "listmeta", "latestEntityVersion");
        formView.getPageCache().put(cacheKey, String.valueOf(getLatestEntityVersion(formView)));
        // Marks the page as holding a GPT-created bill.
        formView.getPageCache().put("gptcreatebill", "true");

        reloadBaseInfo(formView);

    }

    private Map<String,Object> getDesignerContent(IFormView formView){
        // Returns the map cached by cacheProDesignerContent, which holds formmeta and, after OCR
        // creation, listmeta.
        String cacheAllMetadata = formView.getPageCache().get(CACHE_KEY_ALLMETADATA);
        return (Map<String, Object>) SerializationUtils.fromJsonString(cacheAllMetadata, Map.class);
    }

    private long getLatestEntityVersion(IFormView formView) {
        String entityId = formView.getPageCache().get("entityId");
        // Reads the design entity row whose id is cached under "entityId" and returns its version.
        DesignEntityMeta data = (DesignEntityMeta) BusinessDataReader.read(entityId, OrmUtils.getDataEntityType(DesignEntityMeta.class),
                Boolean.TRUE);
        return data.getVersion();
    }

    private void reloadBaseInfo(IFormView formView) {
        // The cached JSON maps designer tab ids to page ids. Only tabs starting with "baseinfo_"
        // that have a non-blank page id and a live view are reloaded, and their actions are sent
        // to the client.
        String json = formView.getPageCache().get("proformdesigner.designerbar.page");
        Map<String, String> tabPageMap = (Map<String, String>) SerializationUtils.fromJsonString(json, Map.class);
        for (Map.Entry<String, String> it : tabPageMap.entrySet()) {
            if (isBaseInfoTab(it.getKey()) && StringUtils.isNotBlank(it.getValue())) {
                IFormView subView = formView.getView(it.getValue());
                if (subView == null) {
                    continue;
                }
                IFormController formController = subView.getService(IFormController.class);
                formController.loadData();
                formView.sendFormAction(subView);
            }
        }
    }

    private boolean isBaseInfoTab(String tabId) {
        return StringUtils.startsWith(tabId, "baseinfo_");
    }

    private void cacheProDesignerContent(IFormView formView, Map<String, Object> proContent) {
        // The form metadata alone goes under current_metadata and the whole map under
        // cache_all_metadata; a null map writes nothing.
        if (proContent != null) {
            formView.getPageCache().put(CURRENT_METADATA, SerializationUtils.toJsonString(proContent.get("formmeta")));
            formView.getPageCache().put(CACHE_KEY_ALLMETADATA, SerializationUtils.toJsonString(proContent));
        }
    }

    private Map<String,Object> openSubDesigner(IFormView formView,Map<String,Object> content,String subDesignerName){
        // Delegates to the designer plugin, and the caller reads the "formmeta" entry of the
        // returned map as the sub-designer's metadata.
        return ProFormDesignerPlugin.openSubDesignerStatic(formView, content, subDesignerName);
    }

    private String getDesignerKey(){
        // Every designer method call and property write in this class targets this client control
        // key.
        return "proformdesigner";
    }

}
