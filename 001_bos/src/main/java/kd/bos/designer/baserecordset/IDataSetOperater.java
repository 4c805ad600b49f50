/*
 * Operations that export, import and commit preset base data to SVN; each returns its outcome as a
 * JSON object.
 */
package kd.bos.designer.baserecordset;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 基础资料预置数据的导出、导入和提交到SVN。
 */
public interface IDataSetOperater {

    JSONObject expBaseData(String path);

    JSONObject impBaseData(String number, String path);

    JSONObject commitBaseDataToSvn();

    JSONObject expBaseDataWithIds(String path, JSONArray ids);

    JSONObject commitBaseDataToSvnWithIds(JSONArray ids);

    JSONObject deleteBaseDataFromSvnWithIds();
}
