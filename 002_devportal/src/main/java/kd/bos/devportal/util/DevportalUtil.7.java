package kd.bos.devportal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlObject;
import kd.bos.db.SqlParameter;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.devportal.business.util.BizPageOperationUtil;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.devportal.business.util.ScriptOperationUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.util.FileUtils;

/**
 * Static helpers for the developer portal: database instance lookups through the mc service, page
 * number checks, recycle bin records, JSON file output and page lists for a business unit.
 */
public class DevportalUtil {

    public static final Log logger = LogFactory.getLog(DevportalUtil.class);

    /**
     * 获取某租户下的数据库实例名称（排除只读实例）
     *
     * @return JSONArray
     */
    public static JSONArray getDbInstanceList() {

        Map<String, String> header = new HashMap<>();
        header.put("Content-type", "application/json;charset=UTF-8");

        // 请求mc，获取数据库实例列表
        Map<String, Object> params = new HashMap<>();
        params.put("dataCenterId", RequestContext.get().getAccountId());

        String host = System.getProperty("mc.server.url");
        JSONArray data = new JSONArray();
        // Without the mc.server.url system property no request is made and an empty array is
        // returned.
        if (StringUtils.isNotBlank(host)) {
            try {
                String sHttpResponse =
                    MCApiUtil.callMcApiService("/kapi/app/mc/GetDbInstanceListService", "text/json", header, params, 60);
                if (StringUtils.isNotBlank(sHttpResponse)) {
                    JSONObject resp = JSONObject.parseObject(sHttpResponse);
                    // A response without errorcode throws on unboxing and is caught below, which
                    // leaves the list empty.
                    if (resp.getInteger("errorcode") == 100) {
                        data = resp.getJSONArray("data");
                    }
                }
            } catch (Exception e) {
                logger.error("getDbInstanceList：" + e.getMessage(), e);
            }
        }

        // This loop is outside the try. Every entry must carry a boolean readonly field, or the
        // cast failure reaches the caller.
        JSONArray newData = new JSONArray();
        for (Object datum : data) {
            if (!(Boolean) ((JSONObject) datum).get("readonly")) {
                newData.add(datum);
            }
        }

        return newData;
    }

    /**
     * 获取该数据库实例的信息
     *
     * @return JSONObject
     */
    public static JSONObject getDbInstanceInfo(String routeKey) {
        JSONObject data = new JSONObject();

        // 从缓存中取
        String dbInstanceInfo = SessionManager.getCurrent().get(routeKey + "_dbinstanceinfo");
        if (StringUtils.isNotBlank(dbInstanceInfo)) {
            data = JSONObject.parseObject(dbInstanceInfo);
        } else {
            Map<String, String> header = new HashMap<>();
            header.put("Content-type", "application/json;charset=UTF-8");

            // 请求mc，获取数据库实例信息
            Map<String, Object> params = new HashMap<>();
            params.put("DCID", RequestContext.get().getAccountId());
            params.put("routeKey", routeKey);

            String host = System.getProperty("mc.server.url");

            if (StringUtils.isNotBlank(host)) {
                try {
                    String sHttpResponse = MCApiUtil.callMcApiService("/kapi/app/mc/GetDbInstanceInfoService",
                        "text/json", header, params, 60);
                    if (StringUtils.isNotBlank(sHttpResponse)) {
                        JSONObject resp = JSONObject.parseObject(sHttpResponse);
                        // A response without errorcode throws on unboxing and lands in the catch
                        // below, leaving the empty object.
                        if (resp.getInteger("errorcode") == 100) {
                            data = resp.getJSONObject("data");
                        }
                    }
                } catch (Exception e) {
                    logger.error("getDbInstanceList：" + e.getMessage(), e);
                }
            }

            // 放入缓存中
            if (data != null && data.size() > 0) {
                SessionManager.getCurrent().put(routeKey + "_dbinstanceinfo", data.toJSONString());
            }
        }

        return data;

    }

    /**
     * 校验页面编码，页面名称
     */
    public static StringBuilder validateNameAndNumber(String number, ILocaleString name, boolean isPrintTemplate) {

        MetaDataUtil metaDataUtil = new MetaDataUtil();

        StringBuilder buffer = new StringBuilder();
        // Pattern.matches needs the whole number to match, so one uppercase letter or hyphen
        // anywhere fails it.
        String regex = "[a-z0-9_]+";
        if (StringUtils.isBlank(number)) {
            buffer.append(ResManager.loadKDString("“编码”不能为空。\r\n", "DevportalUtil_59",
                "bos-devportal-plugin", new Object[0]));
        } else if (number.endsWith("_devportal")) {
            buffer.append(ResManager.loadKDString("为了区分svn脚本文件命名，编码不能以“_devportal”结尾。\r\n",
                "DevportalUtil_60", "bos-devportal-plugin", new Object[0]));
        } else if (!Pattern.matches(regex, number)) {
            buffer.append(
                ResManager.loadKDString("“编码”必须由小写字母、数字或下划线组成。\r\n", "DevportalUtil_61",
                    "bos-devportal-plugin", new Object[0]));
        } else if (number.startsWith("_") || number.endsWith("_")) {
            buffer.append(
                ResManager.loadKDString("“编码”不能以下划线开头或结尾。\r\n", "DevportalUtil_62",
                    "bos-devportal-plugin", new Object[0]));
        } else if (number.length() > 25) {
            // The checks form an else-if chain, so only the first failing rule on the number is
            // reported. A print template number of 26 to 36 characters lands in this branch and so
            // skips the duplicate check below. At 37 or more characters it fails the length rule.
            if (isPrintTemplate) {
                if (number.length() > 36) {
                    buffer.append(ResManager.loadKDString("“编码长度”不能大于36。\r\n", "DevportalUtil_63",
                        "bos-devportal-plugin", new Object[0]));
                }
            } else {
                buffer.append(ResManager.loadKDString("“编码长度”不能大于25。\r\n", "DevportalUtil_64",
                    "bos-devportal-plugin", new Object[0]));
            }
        } else if (metaDataUtil.checkNumber(number)) {
            buffer.append(
                ResManager.loadKDString("您输入的“编码”已存在，请重新输入。\r\n", "DevportalUtil_65",
                    "bos-devportal-plugin", new Object[0]));
        }

        if (StringUtils.isBlank(name)) {
            buffer.append(ResManager.loadKDString("“名称”不能为空。\r\n", "DevportalUtil_66",
                "bos-devportal-plugin", new Object[0]));
        }
        return buffer;
    }

    /**
     * 校验页面编码，页面名称，页面元数据
     */
    public static StringBuilder validateNameNumberAndEntity(String number, ILocaleString name, String pagemetaid) {
        StringBuilder buffer = new StringBuilder();
        if (StringUtils.isBlank(pagemetaid)) {
            buffer.append(ResManager.loadKDString("“页面元数据”不能为空。\r\n", "DevportalUtil_67",
                "bos-devportal-plugin", new Object[0]));
        }
        // This always checks as a non-print template, so the 25 character limit applies.
        StringBuilder bf = validateNameAndNumber(number, name, false);
        buffer.append(bf);
        return buffer;
    }

    /**
     * 设置型元数据和表单的复制
     */
    public static Map<String, Object> copyMobleForm(String templageFormId, String bizAppId, String bizUnitId,
        String number, LocaleString fromName) {
        return PageBuilder.copyMobleForm(templageFormId, bizAppId, bizUnitId, number, fromName);
    }

    /**
     * 构造新页面
     */
    public static Map<String, Object> buildNewPage(Map<String, Object> map, String bizAppId, String bizUnitId,
        IFormView view, boolean isPrintTemplate) {
        return PageBuilder.buildNewPage(map, bizAppId, bizUnitId, view, isPrintTemplate);
    }

    /**
     * 构造新布局
     */
    public static Map<String, Object> buildNewLayout(Map<String, Object> map, String bizAppId, String bizUnitId,
        IFormView view, boolean isPrintTemplate) {
        return PageBuilder.buildNewLayout(map, bizAppId, bizUnitId, view, isPrintTemplate);
    }

    /**
     * 构造新列表
     */
    public static Map<String, Object> buildNewQueryModel(Map<String, Object> map, String bizAppId, String bizUnitId,
        IFormView view) {
        return PageBuilder.buildNewQueryModel(map, bizAppId, bizUnitId, view);
    }

    /**
     * 删除业务应用 返回回收站数据
     *
     * @return DynamicObject
     */
    public static DynamicObject createRecycleBinAppData(String appId, String bizAppNum, String operation) {
        try {
            DynamicObject newDynamicObject = new DynamicObject();
            JSONObject obj = new JSONObject();
            List<DeployFile> list = MetadataDao.getAppDeployFile(appId);
            // With no deploy files, a bare DynamicObject with no fields set is returned.
            if (list != null && list.size() > 0) {
                String dymMeta = list.get(0).getFileContent();
                String dymFileName = list.get(0).getFileName();
                obj.put(dymFileName, dymMeta);

                // Every deploy file is stored under its file name. If a name repeats, the later
                // content wins.
                for (int i = 1; i < list.size(); i++) {
                    String dymLangMeta = list.get(i).getFileContent();
                    String dymLangFileName = list.get(i).getFileName();
                    obj.put(dymLangFileName, dymLangMeta);
                }

                newDynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_devp_recyclebin");

                String id = Uuid16.create().toString();
                newDynamicObject.set("id", id);
                newDynamicObject.set("delid", appId);
                newDynamicObject.set("delnumber", bizAppNum);
                newDynamicObject.set("operation",
                    String.format(ResManager.loadKDString("%s,将应用删除。", "DevportalUtil_68",
                        "bos-devportal-plugin", new Object[0]), operation));
                newDynamicObject.set("type", "app");
                newDynamicObject.set("operator", Long.valueOf(RequestContext.get().getUserId()));
                // Formatting to seconds and parsing back drops milliseconds. For example,
                // 12:30:45.678 is stored as 12:30:45.
                newDynamicObject.set("createdate",
                    Timestamp.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
                newDynamicObject.set("deldata", obj);
            }
            return newDynamicObject;
        } catch (Exception e) {
            setInfoLog(e.getMessage());
            // Any failure, including one from the metadata read, surfaces as a KDBizException that
            // carries only the message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 生成表单的回收站数据
     */
    public static DynamicObject createRecycleBinFormData(String formId, String operation) {
        return BizPageOperationUtil.createRecycleBinFormData(formId, operation);
    }

    /**
     * 生成脚本的回收站数据
     */
    public static DynamicObject createRecycleBinScriptData(String scriptId, String operation) {
        return ScriptOperationUtil.createRecycleBinScriptData(scriptId, operation);
    }

    /**
     * 生成JSON文件，返回是否写入成功
     */
    public static boolean createJsonFile(String jsonString, String filePath, String fileName) {
        boolean flag = true;
        // The .json suffix is always appended. An existing file at this path is truncated and
        // overwritten.
        String fullPath = FileUtils.cleanString(filePath + File.separator + fileName + ".json");
        File file = new File(fullPath);
        // The mkdirs result is not checked. If it fails, the write below fails and false is
        // returned.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // 将格式化后的字符串写入文件
        jsonString = formatJson(jsonString);
        Path customZipPath = Paths.get(FileUtils.cleanString(checkFilePath(fullPath)));
        try (OutputStream outputStream = Files.newOutputStream(customZipPath);
            OutputStreamWriter write = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
            write.write(jsonString);
            write.flush();
        } catch (Exception e) {
            setErrorLog(e);
            flag = false;
        }
        return flag;
    }

    /**
     * 单位缩进字符串
     */
    private static String indent(int number) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < number; i++) {
            // Each level adds three spaces.
            result.append("   ");
        }
        return result.toString();
    }

    /**
     * 按括号层级换行缩进JSON字符串
     */
    public static String formatJson(String json) {
        StringBuilder result = new StringBuilder();

        int number = 0;
        char key = 0;

        int length = json.length();

        // Quotes are not tracked, so brackets inside string values are also broken and indented.
        // Commas never start a new line, so everything between two brackets stays on one line.
        // Example: {"a":1} becomes "{", then three spaces and "a":1, then "}", each on its own
        // line.
        for (int i = 0; i < length; i++) {

            key = json.charAt(i);

            if (key == '[' || key == '{') {
                // A bracket moves to a new line only when it directly follows a colon with no
                // space between them.
                if ((i - 1 > 0) && (json.charAt(i - 1) == ':')) {
                    result.append('\n');
                    result.append(indent(number));
                }
                result.append(key);
                result.append('\n');
                number++;
                result.append(indent(number));
            } else if (key == ']' || key == '}') {
                result.append('\n');
                // Unbalanced input can push the level below zero. indent then returns an empty
                // string.
                number--;
                result.append(indent(number));
                result.append(key);
                // A closing bracket stays joined to a following comma. Otherwise a newline follows
                // it, except after the last character.
                if ((i + 1 < length) && (json.charAt(i + 1) != ',')) {
                    result.append('\n');
                }
            } else {
                result.append(key);
            }
        }

        return result.toString();
    }

    /**
     * 获取业务应用侧 所有业务应用ID
     */
    public static List<String> getAllAppIds(String inheritPath, String bizAppId) {

        List<String> appIdList = new ArrayList<>();
        List<String> inheritList = Collections.emptyList();
        if (StringUtils.isNotBlank(inheritPath)) {
            // Entries are not trimmed. "a, b" yields " b", "a,,b" keeps an empty id, and split
            // drops trailing empty entries.
            String[] inheritPathArr = inheritPath.split(",");
            inheritList = Arrays.asList(inheritPathArr);
        }
        if (!inheritList.isEmpty()) {
            appIdList.addAll(inheritList);
        }
        // Inherited ids come first in their given order and bizAppId is always last. Duplicates
        // are not removed.
        appIdList.add(bizAppId);
        return appIdList;
    }

    /**
     * 查询源实体的版本号
     *
     * @return 查询结果第一行第一列，无结果时返回defaultVal
     */
    public static String selectSourceVersion(String sql, SqlParameter[] params, final String defaultVal) {
        return DB.query(DBRoute.meta, sql, params, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws SQLException {
                // Only the first row is read. A SQL NULL in it returns null, not defaultVal.
                if (rs.next()) {
                    return rs.getString(1);
                }
                return defaultVal;
            }
        });
    }

    /**
     * 批量执行sql
     */
    public static void insertDevVersion(List<String> sqlList) {
        List<SqlObject> list = new ArrayList<>();
        sqlList.forEach(sql -> {
            list.add(new SqlObject(sql, null));
        });
        if (list.size() > 0) {
            try {
                // Statements run one at a time. The first failure stops the loop, so the
                // statements after it are not executed.
                for (SqlObject sqlObject : list) {
                    DB.execute(DBRoute.meta, sqlObject.getSql(), null);
                }
            } catch (Exception e) {
                setInfoLog(e.getMessage());
                throw new KDException(e, BosErrorCode.sQL,
                    new Object[] {String.format("Error:%s. sql:%s", e.getMessage(), "insertAppVersion")});
            }
        }
    }

    /**
     * 获取所选业务单元下的页面 用于自动配置元数据页面列表
     */
    public static JSONArray getSelectedUnitPages(String bizAppId, String bizUnitId, String deviceType,
        String bizPageModelType, String sortBizPageGroupType) {

        JSONArray appIds = DevportalUtil.getBizAppIds(bizAppId);
        QFilter unitRelFormFilter = new QFilter("bizunit", "=", bizUnitId);
        QFilter appRelFormFilter = new QFilter("bizapp", "in", appIds);
        QFilter[] unitRelFormFilters = new QFilter[] {unitRelFormFilter, appRelFormFilter};
        String unitrelformFields = "bizapp,bizunit,form";

        JSONArray pageArray = new JSONArray();
        try (
            DataSet unitRelFormDataSet =
                QueryServiceHelper.queryDataSet("bos_devportal_unitrelform",
                    "bos_devportal_unitrelform", unitrelformFields, unitRelFormFilters, "form asc");) {
            // The DataSet is closed when this block ends, so pageListSQLCondition must read
            // everything it needs from it before returning.
            pageArray = DevportalUtil.pageListSQLCondition(bizAppId, bizUnitId, deviceType, bizPageModelType,
                sortBizPageGroupType, unitRelFormDataSet, appIds);
        }

        Object devLock = DevportalVerify.getParameter("dev_form_lock");
        // accountType and locking are added only when the dev_form_lock parameter is true. locking
        // is 2 for a page whose number is in the lock set and 1 otherwise.
        if (devLock != null && (Boolean)devLock) {
            Set<String> lockForm = DevVerifyServiceHelper.getAllLockForm();
            for (Object object : pageArray) {
                String number = (String)((JSONObject)object).get("number");
                ((JSONObject)object).put("accountType", "sys");
                if (lockForm.contains(number)) {
                    ((JSONObject)object).put("locking", Integer.valueOf(2));
                } else {
                    ((JSONObject)object).put("locking", Integer.valueOf(1));
                }
            }
        }

        return pageArray;
    }

}
