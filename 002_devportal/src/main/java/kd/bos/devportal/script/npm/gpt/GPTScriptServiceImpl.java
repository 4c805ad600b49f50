/*
 * Sends script-editor prompts to a remote prompt service and returns its reply, either in one
 * synchronous call or as an asynchronous task whose output arrives later through callBack. Both
 * paths look up the prompt record by its number, cut the user content to a fixed length, and send
 * the page's field description, the full script and the component type as prompt variables. The
 * async path caches the caller's page ids, action and session under the returned task id. Each
 * callback reads that cache entry to push the chunk to the editor control and then to the browser
 * session, so the cache write must happen before callbacks can be routed.
 */
package kd.bos.devportal.script.npm.gpt;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.dao.FieldsPromptBuilder;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.utils.LogPrintUtil;

public class GPTScriptServiceImpl implements IGPTScriptService {

    /**
     * Resource project name passed to every ResManager.loadKDString call for the localized
     * messages.
     */
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static Log logger = LogFactory.getLog(GPTScriptServiceImpl.class);
    /**
     * Prefix for the cache keys that hold per-task page information.
     */
    private static final String KING_SCRIPT = "kingscript_asyncaiservice";
    /**
     * 存储根页面ID的关键字
     */
    public static final String ROOT_PAGE_ID = "root_page_id";
    /**
     * 存储根页面信息的关键字
     */
    public static final String ROOT_PAGE_INFO = "root_page_info";
    /**
     * 存储当前页面ID的关键字
     */
    public static final String PAGE_ID = "page_id";
    /**
     * Key in the caller's param map for the component type, forwarded to the prompt as model_type.
     */
    public static final String MODELTYPE = "modelType";
    //当前动作
    private static final String ACTION = "action";
    //当前会话id
    private static final String GLOBAL_SESSION_ID = "global_session_id";
    private static final int CACHE_TIMEOUT = 3600;
    /**
     * Upper bound on user content in characters, applied by formatInput.
     */
    private static final int INPUT_LENGTH = 3000;
    /**
     * Static cache shared by all requests; callBack receives only a task id, and this cache is how
     * it finds the page that started the task.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true,true));


    /**
     * Synchronous variant: returns the remote syncCall result map unchanged, or a success=false
     * map when the prompt is not configured or the call throws.
     */
    public static Map<String, Object> invokeAiService(String key, Map<String, Object> param) {
        //服务定位信息
        String cloudId = "ai";
        String appId = "gai";
        String serviceName = "GaiPromptService";

        String methodName = "syncCall";
        // The prompt record is matched by its number field equal to key; the same key labels the
        // error log.
        QFilter[] filters = {new QFilter("number", "=", key)};
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("gai_prompt", filters);
        if (obj == null) {
            String message = ResManager.loadKDString("请配置对应的GPT提示",
                    "GPTScriptServiceImpl_0", BOS_DEVPORTAL_PLUGIN, new Object[0]);

            return buildErrorResult(message);
        }

        long promptId = obj.getLong("id");
        //获取prompt参数
        String input = (String) param.get("content");
        // For example, 5000 characters of content become the first 3000, and 200 characters pass
        // through unchanged.
        input = formatInput(input);
        Map<String, String> varParams = new HashMap<>();

        //页面模型信息，根据业务页面从后台构建
        String bizPageId = (String) param.get("bizPageId");
        // Unlike the async path, the field description is always built here from bizPageId.
        String fieldsDesc = FieldsPromptBuilder.getDescWithJson(bizPageId);

        //模型，为一段json，切记当前模型大小有限
        varParams.put("model", fieldsDesc);
        //完整脚本代码
        String full_script_code = (String) param.get("code");
        varParams.put("full_script_code", full_script_code);
        //组件类型
        String modelType = (String) param.get(MODELTYPE);
        varParams.put("model_type", modelType);

        logger.info(String.format("构建字段模型field_desc:%s", fieldsDesc));
        try {

            // Arguments go in the order promptId, input, varParams; a null result is logged as
            // empty and returned as null.
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName,
                    new Object[]{promptId, input, varParams});
            logger.info(String.format("GPT服务调用成功，result：%s", result == null ? "" : SerializationUtils.toJsonString(result)));
            return result;
        } catch (Exception e) {
            LogPrintUtil.printExceptionMessage(e, key + " error");
            // The error text embeds the variable map as JSON, including the full script code.
            return buildErrorResult(ResManager.loadKDString("GPT服务调用失败，错误信息：%1$s, varParams:%2$s",
                    "GPTScriptServiceImpl_1", BOS_DEVPORTAL_PLUGIN, new Object[]{e.getMessage(), SerializationUtils.toJsonString(varParams)}));

        }
    }

    /**
     * Async variant: asks the remote service to run the prompt and call back later, then returns a
     * success map. After a caught exception it still falls through to that success map; the page
     * learns of the failure from the empty end message pushed in the catch block.
     */
    public static Map<String, Object> invokeAsyncAiService(String key, Map<String, Object> param) {
        try {
            //服务定位信息
            String cloudId = "ai";
            String appId = "gai";
            String serviceName = "GaiPromptService";
            String methodName = "asyncCall";

            QFilter[] filters = {new QFilter("number", "=", key)};
            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("gai_prompt", filters);
            if (obj == null) {
                String message = ResManager.loadKDString("请配置对应的GPT提示",
                        "GPTScriptServiceImpl_0", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                return buildErrorResult(message);
            }

            long promptId = obj.getLong("id");
            //获取prompt参数
            String input = (String) param.get("content");
            input = formatInput(input);
            Map<String, String> varParams = new HashMap<>();

            //页面模型信息，优先使用传入的字段描述
            String bizPageId = (String) param.get("bizPageId");
            // A description passed by the caller takes priority; a blank one is rebuilt from
            // bizPageId.
            String fieldsDesc = (String) param.get("fieldsDesc");
            if (StringUtils.isBlank(fieldsDesc)) {
                //未传入时根据业务页面从后台构建
                fieldsDesc = FieldsPromptBuilder.getDescWithJson(bizPageId);
            }

            //模型，为一段json，切记当前模型大小有限
            varParams.put("model", fieldsDesc);
            //完整脚本代码
            String full_script_code = (String) param.get("code");
            varParams.put("full_script_code", full_script_code);

            //组件类型
            String modelType = (String) param.get(MODELTYPE);
            varParams.put("model_type", modelType);

            // Routing data for the remote service, naming the callBack method of IGPTScriptService
            // as the target for results.
            Map<String, String> callBackInfo = new HashMap<>();
            callBackInfo.put("cloudId", "bos");
            callBackInfo.put("appId", "bos");
            callBackInfo.put("serviceName", "IGPTScriptService");
            callBackInfo.put("methodName", "callBack");
            // Streaming is requested, so callBack may run several times for one task, with isEnd
            // marking the last chunk.
            boolean stream = true;
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName,
                    new Object[]{callBackInfo, stream, promptId, input, varParams});
            logger.info(String.format("GaiPromptService 返回结果：%s", result == null ? "" : SerializationUtils.toJsonString(result)));
            if (null != result) {
                // A missing status counts as failure.
                boolean status = result.get("status") == null ? false : (Boolean) result.get("status");
                if (!status) {
                    String errMsg = (String) result.get("errMsg");
                    String message = String.format(ResManager.loadKDString("GPT服务调用失败，错误信息：%1$s, varParams:%2$s",
                            "GPTScriptServiceImpl_1", BOS_DEVPORTAL_PLUGIN, new Object[0]), errMsg, SerializationUtils.toJsonString(varParams));
                    // The caller's param map serves as page info here; it carries the same
                    // root_page_id and page_id keys, so the editor still gets an end marker and
                    // stops waiting.
                    pushWSMessage(param, "", true);
                    return buildErrorResult(message);
                }
                Map<String, Object> data = (Map<String, Object>) result.get("data");
                // The accept response uses task_id, while callbacks carry taskId.
                String taskId = (String) data.get("task_id");
                String rootPageId = (String) param.get(ROOT_PAGE_ID);
                String pageId = (String) param.get(PAGE_ID);
                // Caching must finish before callbacks can be routed; a callback whose task id is
                // not cached gets an empty page-info map.
                CachePageInfo(taskId, key,rootPageId, pageId);
            }
        } catch (Exception e) {
            LogPrintUtil.printExceptionMessage(e, key + " error");
            pushWSMessage(param, "", true);
        }
        return buildResult(ResManager.loadKDString("调用成功", "GPTScriptServiceImpl_2", BOS_DEVPORTAL_PLUGIN, new Object[0]));
    }

    /**
     * On success, forwards the chunk text and end flag to the page cached for the task. On
     * failure, sends an empty final message so the editor stops waiting.
     */
    @Override
    public void callBack(Map<String, Object> response) {
        logger.info("GaiServiceCallBack");
        logger.info(String.format("微服务回调，响应信息：%s", SerializationUtils.toJsonString(response)));
        Object errMsg = response.get("errMsg");
        boolean status = response.get("status") == null ? false : (Boolean) response.get("status");
        if (status) {
            Map<String, Object> data = (Map<String, Object>) response.get("data");
            String taskId = (String) data.get("taskId");
            //从response中解析出数据
            boolean isEnd = (Boolean) data.get("isEnd");
            String llmValue = (String) data.get("llmValue");
            //根据taskId获取缓存的页面信息
            Map<String, Object> pageInfo = getRootPageInfo(taskId);
            pushWSMessage(pageInfo, llmValue, isEnd);
        } else {
            Map<String, Object> data = (Map<String, Object>) response.get("data");
            // With no data block the lookup uses an empty task id.
            String taskId = data == null ? "" : (String) data.get("taskId");
            logger.error(String.format("回调失败， errMsg:%s, response：%s", errMsg, SerializationUtils.toJsonString(response)));
            Map<String, Object> pageInfo = getRootPageInfo(taskId);
            pushWSMessage(pageInfo, "", true);
        }
    }

    /**
     * Builds the list [action, text, isEnd], passes it to the editor control on the child view,
     * and then copies the child's pending actions into the root view. The root view's action
     * result is serialized to JSON and pushed to one session.
     */
    private static void pushWSMessage(Map<String, Object> pageInfo, String llmValue, boolean isEnd) {
        String rootPageId = (String) pageInfo.get(ROOT_PAGE_ID);
        String pageId = (String) pageInfo.get(PAGE_ID);
        String action = (String) pageInfo.get(ACTION);
        // A null chunk becomes an empty string, so the client always receives text.
        llmValue = llmValue == null ? "" : llmValue;
        logger.info(String.format("开始发送ws消息，rootpageId:%s, pageId:%s", rootPageId, pageId));
        //获取当前form视图
        IFormView formView = SessionManager.getCurrent().getView(pageId);

        //获取root视图
        IFormView rootView = SessionManager.getCurrent().getView(rootPageId);
        //调用编辑器控件方法推送数据
        IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
        List<Object> list = new ArrayList<>();
        list.add(action);
        list.add(llmValue);
        list.add(isEnd);
        // kingscripteditap is the control key and sendEditorGptData the client-side method; the
        // list is wrapped as a single argument.
        proxy.invokeControlMethod("kingscripteditap", "sendEditorGptData", new Object[]{list});
        rootView.sendFormAction(formView);
        // The session id captured by CachePageInfo is preferred; the current request's id is used
        // when the map lacks it, as with the param map on the error paths.
        String sessionId = pageInfo.get(GLOBAL_SESSION_ID) == null ? RequestContext.get().getGlobalSessionId() : (String) pageInfo.get(GLOBAL_SESSION_ID);
        PushMessage message = new PushMessage(PushMessageRange.Session, sessionId, JSON.toJSONString(rootView.getActionResult()));
        PushServiceHelper.push(message);
    }

    /**
     * Error results use the same two keys as buildResult, with success set to false.
     */
    private static Map<String, Object> buildErrorResult(String message) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", false);
        result.put("message", message);
        return result;
    }

    private static Map<String, Object> buildResult(String message) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", true);
        result.put("message", message);
        return result;
    }

    /**
     * Returns an empty map when the key is missing or blank, so callers read nulls instead of
     * failing on the lookup.
     */
    private static Map<String, Object> getRootPageInfo(String taskId) {
        String pageInfoStr = (String) cache.get(getRootPageInfoKey(taskId));
        logger.info(String.format("taskId为：%s，的页面信息：%s", taskId, pageInfoStr));
        if (StringUtils.isBlank(pageInfoStr))
            return new HashMap<>();
        return (Map<String, Object>) SerializationUtils.fromJsonString(pageInfoStr, Map.class);
    }

    private static String getPageId(String taskId) {
        return (String) cache.get(getPageIdKey(taskId));
    }

    /**
     * The action stored here is the prompt key, and it becomes the first element of each list
     * pushed to the editor.
     */
    private static void CachePageInfo(String taskId, String key, String rootPageId, String pageId) {
        Map<String, Object> pageInfo = new HashMap<>(16);
        pageInfo.put(ROOT_PAGE_ID, rootPageId);
        pageInfo.put(PAGE_ID, pageId);
        pageInfo.put(ACTION, key);
        pageInfo.put(GLOBAL_SESSION_ID, RequestContext.get().getGlobalSessionId());
        String pageInfoStr = SerializationUtils.toJsonString(pageInfo);
        logger.info(String.format("记录本次页面信息，taskId：%s，pageInfo:%s", taskId , pageInfoStr));
        // Kept for CACHE_TIMEOUT, one hour. A task whose callbacks arrive later
        // than that can no longer be routed to its page.
        cache.put(getRootPageInfoKey(taskId), pageInfoStr, CACHE_TIMEOUT);
    }

    /**
     * For task id t1 this yields kingscript_asyncaiservice_t1_root_page_id.
     */
    private static String getRootPageInfoKey(String taskId) {
        return KING_SCRIPT + "_" + taskId + "_" + ROOT_PAGE_ID;
    }

    private static String getPageIdKey(String taskId) {
        return KING_SCRIPT + "_" + taskId + "_" + PAGE_ID;
    }
    /**
     * Input shorter than 3000 characters is returned as is; longer input is cut to exactly 3000.
     */
    private static String formatInput(String input){
        if(input.length() < INPUT_LENGTH)
            return input;
        return input.substring(0,INPUT_LENGTH);
    }
}
