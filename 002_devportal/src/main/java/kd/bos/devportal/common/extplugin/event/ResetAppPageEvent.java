/*
 * Handed to plugins after the app page is reset. The args reference is final, but the JSON object
 * itself can still be changed. The app list can be replaced through its setter and must be read
 * back by the caller to take effect.
 */
package kd.bos.devportal.common.extplugin.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 重置应用页面事件：携带前端参数与应用列表数据，扩展插件可修改或替换应用列表
 */
public class ResetAppPageEvent {

    private final JSONObject args;

    private JSONArray bizAppList;

    public ResetAppPageEvent(JSONObject args, JSONArray bizAppList) {
        this.args = args;
        this.bizAppList = bizAppList;
    }

    public JSONObject getArgs() {
        return args;
    }

    public JSONArray getBizAppList() {
        return bizAppList;
    }

    public void setBizAppList(JSONArray bizAppList) {
        this.bizAppList = bizAppList;
    }
}
