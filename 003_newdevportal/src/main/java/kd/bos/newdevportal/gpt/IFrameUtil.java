/*
 * Static helpers for showing GPT results in the UI: building a URL that opens a form in a
 * fixed-width iframe, pushing client actions to a page through the push service, hiding the
 * designer's loading animations, and URL-safe Base64 of JSON text. buildUrl is used by
 * GPTShowResultAction, and stopOcrAnimate hides what the animatetype parameter set in
 * GPTNewBillFormPlugin shows.
 */
package kd.bos.newdevportal.gpt;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.url.UrlService;

public class IFrameUtil {

    public static String buildUrl(int height, String formId, Map<String, String> customParams) {
        // Width is fixed at 350 with no padding; only the height varies between callers.
        int width = 350;
        Map<String, Object> mapSize = new HashMap<>();
        mapSize.put("width", width);
        mapSize.put("height", height);
        mapSize.put("padding", 0);
        String gaiIframeSize = SerializationUtils.toJsonString(mapSize);
        String customParamsJson = SerializationUtils.toJsonString(customParams);

        try {
            String domainContextUrl = UrlService.getDomainContextUrl();
            // Ensures a slash sits between the context path and the query string.
            if (!domainContextUrl.endsWith("/")) {
                domainContextUrl = domainContextUrl + "/";
            }
            // Each value, including both JSON values, is encoded on its own, so the '=' and '&'
            // separators between parameters stay as they are.
            return domainContextUrl + "?formId=" + URLEncoder.encode(formId, "UTF-8") + "&customParams=" + URLEncoder.encode(customParamsJson, "UTF-8") + "&gaiIframeSize=" + URLEncoder.encode(gaiIframeSize, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this is not expected to be reached.
            throw new RuntimeException(e);
        }
    }

    /**
     * 通过websocket发送给客户端发送前端动作
     *
     * @param pageId pageId
     * @param acts   动作集合
     */
    public static void sendFormActionByWS(String pageId, List<Object> acts) {
        // The actions travel as one JSON array string to the root page of pageId.
        PushMessage message = new PushMessage(PushMessageRange.RootPage, pageId, JSON.toJSONString(acts));
        PushServiceHelper.push(message);
    }

    public static void stopOcrAnimate(IFormView formView){
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        // Both animations are hidden, whichever one the page was opened with.
        clientViewProxy.invokeControlMethod("proformdesigner", "setOcrAnimateVisible", new Object[]{false});
        clientViewProxy.invokeControlMethod("proformdesigner", "setSkeletonScreenVisible", new Object[]{false});
    }

    public static String toBase64(Object o) {
        // The URL-safe alphabet uses - and _ in place of + and /; fromBase64 reverses this but
        // returns the JSON text, not an object.
        return Base64.getUrlEncoder().encodeToString(SerializationUtils.toJsonString(o).getBytes(StandardCharsets.UTF_8));
    }

    public static String fromBase64(String o) {
        return new String(Base64.getUrlDecoder().decode(o.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }
}
