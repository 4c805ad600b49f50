/*
 * Handles the GPT result action: it takes the generated JSON from params (a debug_json system
 * property overrides it), normalizes it with GPTMockUtil, stores it in the page cache of the page
 * named by "PAGE_ID", and returns an iframe URL for form "bos_devpn_dispgptresult", which receives
 * that page id as "designerpageid". The iframe height grows with the number of header and entry
 * fields.
 */
package kd.bos.newdevportal.gpt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;

/**
 * AI创建单据技能
 */
public class GPTShowResultAction implements IGPTAction {
    private static final Log logger = LogFactory.getLog(GPTShowResultAction.class);

    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        String pageId = params.get("PAGE_ID");
        Map<String, String> result = new HashMap<>(16);
        IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId);
        // When set, debug_json replaces the incoming result and is written into params itself.
        String debugJson = System.getProperty("debug_json");
        if (StringUtils.isNotBlank(debugJson)) {
            params.put("jsonresult", debugJson);
        }
        String jsonResult = params.get("jsonresult");
        if (StringUtils.isBlank(jsonResult)) {
            logger.error("jsonresult为空");
        }
        jsonResult = GPTMockUtil.fixJsonKey(jsonResult);
        logger.info("GPT识别结果:{}", jsonResult);
        pageCache.put("gptjsonresult", jsonResult);
        // 保存到缓存
        pageCache.saveChanges();
        // 解析结果
        JSONObject billJson = GPTMockUtil.parseObject(jsonResult);
        Map<String, String> map = new HashMap<>();
        map.put("designerpageid", pageId);
        JSONArray entry = billJson.getJSONArray("entry");
        JSONArray header = billJson.getJSONArray("header");
        // Each list counts at most 10; 3 entries and 15 header fields give 13 rows, so 13 * 39 +
        // 272 = 779 pixels.
        int i = Math.min(entry == null ? 0 : entry.size(), 10) + Math.min(header == null ? 0 : header.size(), 10);
        int height = i * 39 + 272;
        result.put("actionresult", IFrameUtil.buildUrl(height, "bos_devpn_dispgptresult", map));
        return result;
    }
}
