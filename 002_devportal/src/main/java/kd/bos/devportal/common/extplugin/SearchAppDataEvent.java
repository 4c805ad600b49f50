/*
 * Wraps the searched app data for plugins, which may edit the array in place or replace it. A
 * replacement only counts if the caller reads the getter back.
 */
package kd.bos.devportal.common.extplugin;

import com.alibaba.fastjson.JSONArray;

/**
 * 扩展插件事件：携带应用列表数据，扩展插件可修改或替换
 */
public class SearchAppDataEvent {

    private JSONArray bizAppList;

    public SearchAppDataEvent(JSONArray bizAppList) {
        this.bizAppList = bizAppList;
    }

    public JSONArray getBizAppList() {
        return bizAppList;
    }

    public void setBizAppList(JSONArray bizAppList) {
        this.bizAppList = bizAppList;
    }
}
