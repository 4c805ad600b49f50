/*
 * Moves form and entity design metadata between the metadata database, local files and an SVN
 * repository. Export reads a form's stored values through MetadataReader, builds a
 * delete-then-insert SQL script, and writes it with four XML documents under
 * userPath/<libAddress>/DbSchema and /Metadata. Import reads those same five files back and runs
 * deletes, script lines and FDATA updates against DBRoute.meta, in that order. The SVN methods map
 * the local DbSchema and Metadata folders to URLs below the lib path and take credentials from the
 * session, filling them from the stored SMG config when absent. SVNConfig.properties can override
 * both the local root ("path") and the repository root ("lib").
 */
package kd.bos.designer.dao;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlObject;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.form.rule.FormRuleActionTypes;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.subsystem.query.SMGConfigReader;
import kd.bos.subsystem.query.SubSystemReader;
import kd.bos.util.FileUtils;
import kd.bos.util.SAXReaderUtil;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class MetadataUtil {
    /**
     * Design tables written by export and import; each _L table holds the localized name row,
     * keyed by FID and FLOCALEID, beside its base table.
     */
    private static final String FORMDESIGN_TABLE = "T_META_FORMDESIGN";
    private static final String ENTITYDESIGN_TABLE = "T_META_ENTITYDESIGN";
    private static final String FORMDESIGN_L_TABLE = "T_META_FORMDESIGN_L";
    private static final String ENTITYDESIGN_L_TABLE = "T_META_ENTITYDESIGN_L";
    public static final String SVNCONFIGRESOURCE = "SVNConfig.properties";
    public static final int LOGINWRONG = 1;
    public static final int COMMITERROR = 2;
    public static final int SUCCESS = 3;
    private static final String LIB_NAME = "libName";
    private static final String UTF_8 = "utf-8";
    private static final String LINE_SEPARATOR = "line.separator";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String SMG_USERNAME = "smgusername";
    private static final String SMG_PASS = "smgpassword";

    /**
     * Local root for every file path built by this instance; the initializer below sets it, so
     * each new MetadataUtil reads SVNConfig.properties again.
     */
    private String userPath;
    // 本地库默认路径
    {
        // Defaults to the JVM working directory, and only a non-empty "path" property replaces it.
        userPath = System.getProperty("user.dir");
        String propValue = getProperty("path");
        if (!StringUtils.isEmpty(propValue)) {
            userPath = propValue;
        }
    }
    private static final Log LOG = LogFactory.getLog(MetadataUtil.class);

    /**
     * Looks up the subsystem row by its number and returns null when none exists. A found row must
     * carry libAddress, because toString on a missing value throws; a blank libName becomes "".
     */
    public static LibAddress getLibAddress(String subFnumber){
        SubSystemReader query = new SubSystemReader();
        Map<String, Object> map = query.getSubSystem(subFnumber);
        if(map != null){
            String libAddress = map.get("libAddress").toString();
            String libName = StringUtils.isBlank(map.get(LIB_NAME))?"":map.get(LIB_NAME).toString();
            return new LibAddress(libAddress,libName);
        }
        return null;
    }

    /**
     * 读取svnconfig配置内容
     * @param propName
     * @return
     */
    private static String getProperty(String propName) {
        PropertiesFileUtil propertiesFileUtil = new PropertiesFileUtil();
        InputStream inputStream = FormRuleActionTypes.class.getResourceAsStream("/" + MetadataUtil.SVNCONFIGRESOURCE);
        if (inputStream != null) {
            Map<String, String> propMap = propertiesFileUtil.getProperties(inputStream);
            if (propMap.containsKey(propName)) {
                return propMap.get(propName);
            }
        }
        return null;
    }

    /**
     * 获取类目下SCG的地址
     * @param subFNumber
     * @return
     */
    public static String getSCGAddress(String subFNumber) {
        LibAddress libAddress = getLibAddress(subFNumber);
        if(libAddress==null){
            return getLibPath();
        }
        return getLibPath() + libAddress.getLibAddress();
    }

    /**
     *  删除表单元数据
     * @param id 表单元数据id
     * @return Map<String, Object>
     */
    public Map<String, Object> delFormMetadata(String id) {
        return MetadataDao.delFormMetadata(id);
    }

    /**
     * 添加有效文件
     * @param fileName  文件名（绝对路径）
     * @param fileList 文件路径集合
     */
    private void getValidFile(String fileName, List<String> fileList) {
        File file = new File(FileUtils.cleanString(fileName));
        if (file.exists()) {
            fileList.add(fileName);
        }
    }

    /**
     * @param fNumber
     *            表单元数据编码
     * @return List<String> 获取元数据的文件列表
     */
    private List<String> getFileNames(String fNumber) {
        List<String> fileList = new ArrayList<>();
        String sqlFileName = String.format("%s.SQL", fNumber);
        String formFileName = String.format("%s_form.xml", fNumber);
        String entityFileName = String.format("%s_Entity.xml", fNumber);
        String formLangFileName = String.format("%s_form_l.xml", fNumber);
        String entityLangFileName = String.format("%s_Entity_l.xml", fNumber);
        fileList.add(sqlFileName);
        fileList.add(formFileName);
        fileList.add(entityFileName);
        fileList.add(formLangFileName);
        fileList.add(entityLangFileName);
        return fileList;
    }

    /**
     * 获取元数据文件全路径
     * @param prePath SVN or userpath 路径
     * @param fNumber 表单元数据编码
     * @param libAddress 路由地址
     * @return 元数据文件路径
     */
    private List<String> getFilePaths(String prePath, String fNumber, LibAddress libAddress) {
        List<String> filePathList = new ArrayList<>();
        List<String> fileList = getFileNames(fNumber);
        String fileName;
        for (String file : fileList) {
            fileName = file;
            if (fileName.endsWith(".SQL")) {
                filePathList.add(getDbSchemaPath(prePath, fileName, libAddress.getLibAddress()));
            } else if (fileName.endsWith(".xml")) {
                filePathList.add(getMetaXmlPath(prePath, fileName, libAddress));
            }
        }
        return filePathList;
    }

    /**
     * Returns the full local paths under userPath of the files that exist for fNumber, in
     * getFileNames order. Missing files are dropped without any message.
     */
    public List<String> getExePath(String fNumber, LibAddress libAddress) {
        List<String> exePathList = new ArrayList<>();
        List<String> fileList = getFilePaths(userPath, fNumber, libAddress);
        for (String file : fileList) {
            getValidFile(file, exePathList);
        }
        return exePathList;
    }

    /**
     * 本地元数据文件路径与SVN路径映射
     * @param prePath SVN or userpath 路径
     * @param subFNumber 类目编码
     * @param fNumbers 表单元数据编码列表
     * @param libAddress 路由地址
     * @return 元数据文件路径
     */
    private Map<String, String> getSVNFileMap(String prePath, String subFNumber, String[] fNumbers, LibAddress libAddress) {

        Map<String, String> filePathMap = new HashMap<>();

        List<String> fileList = new ArrayList<>();
        for(String fNumber:fNumbers){
            fileList.addAll(getFileNames(fNumber));
        }
        String fileName;
        // Despite its name, this variable holds the repository root from getLibPath, not the local
        // root.
        String userpath=getLibPath();
        for (String file : fileList) {
            fileName = file;
            if (fileName.endsWith(".SQL")) {
                filePathMap.put(getDbSchemaPath(prePath, fileName, libAddress.getLibAddress()),getDbSchemaPath(userpath, fileName, libAddress.getLibAddress()));
            } else if (fileName.endsWith(".xml")) {
                filePathMap.put(getMetaXmlPath(prePath, fileName, libAddress),getMetaXmlPath(userpath, fileName, libAddress));
            }
        }
        return filePathMap;
    }


    /**
     * With prePath "/w", libAddress "bos", libName "hr" and filename "x_form.xml" this gives
     * "/w/bos/Metadata/hr/x_form.xml". An empty libName drops the "hr" segment.
     */
    public String getMetaXmlPath(String prePath, String filename, LibAddress libAddress) {
        String appendPath = StringUtils.isEmpty(libAddress.getLibName())?filename:libAddress.getLibName()+"/"+filename;
        return String.format("%s/%s/Metadata/%s", prePath, libAddress.getLibAddress(), appendPath);

    }

    /**
     * With prePath "/w" and libAddress "bos", "x.SQL" maps to "/w/bos/DbSchema/x.SQL". SQL files
     * never get a libName folder.
     */
    public String getDbSchemaPath(String prePath, String filename, String libAddress) {
        return String.format("%s/%s/DbSchema/%s", prePath, libAddress, filename);

    }

    /**
     *  生成本地SQL文件
     * @param doc SQL内容
     * @param filename 文件名
     * @param operationInfo
     */
    private void saveFile(String doc, String filename, OperationInfo operationInfo, String libAddress) {
        try {
            String fullPath = getDbSchemaPath(userPath, filename, libAddress);
            // Splitting the full path on the file name leaves the parent directory in element 0,
            // which is created first if it is missing.
            String[] abovePath = fullPath.split(filename);

            File fileAbovePath = new File(FileUtils.cleanString(abovePath[0]));
            if (!fileAbovePath.exists()) {
                fileAbovePath.mkdirs();
            }
            File file = new File(FileUtils.cleanString(fullPath));
            // 创建文件
            if(!file.exists()) {
                // A false result is only logged; the FileOutputStream below still creates or
                // truncates the file.
                boolean flag = file.createNewFile();
                if (!flag) {
                    LOG.error(ResManager.loadKDString("文件创建失败", "CreateFileError_0", BOS_DESIGNER_PLUGIN));
                }
            }
            try (FileOutputStream fileOutputStream = new FileOutputStream(file.getCanonicalFile());
                 OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream, UTF_8)) {
                writer.write(doc);
                operationInfo.addFilePath(fullPath);
            }
        } catch (IOException e) {
            operationInfo.addErrorMessage(e.getMessage());
        }
    }

    /**
     *  生成本地xml文件
     * @param doc 元数据
     * @param filename 文件名
     * @param operationInfo  addFilePath(路径) addErrorMessage(错误信息)
     */
    private void saveXML(Document doc, String filename, OperationInfo operationInfo, LibAddress libAddress) {
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setEncoding(UTF_8);
        try {
            String fullPath = getMetaXmlPath(userPath, filename, libAddress);
            String[] abovePath = fullPath.split(filename);

            File fileAbovePath = new File(FileUtils.cleanString(abovePath[0]));
            if(!fileAbovePath.exists()) {
                fileAbovePath.mkdirs();
            }

            File _tempFile = new File(FileUtils.cleanString(fullPath));
            // 创建文件
            if(!_tempFile.exists()) {
                boolean flag = _tempFile.createNewFile();
                if (!flag) {
                    LOG.error(ResManager.loadKDString("文件创建失败", "CreateFileError_0", BOS_DESIGNER_PLUGIN));
                }
            }
            try (FileOutputStream out = new FileOutputStream(_tempFile.getCanonicalFile())) {
                // 创建并实例化XMLWriter
                XMLWriter writer = new XMLWriter(out, format);
                writer.write(doc);
                // Closing the XMLWriter flushes its buffered output before the path is recorded;
                // the try block then closes the stream again.
                writer.close();
                operationInfo.addFilePath(fullPath);
            }
        } catch (IOException e) {
            operationInfo.addErrorMessage(e.getMessage());
        }
    }

    /**
     * 转义SQL字符串常量中的单引号
     */
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 获取导出表单元数据的相关Meta
     * @param id
     * @return Map
     */
    private Map<String, Object> getExpFormMetadataSql(String id) {
        //元数据中固定为zh_CN，表单和实体编码一致
        String localeId = "zh_CN";
        Map<String, String> fieldVals = new HashMap<>();

        MetadataReader reader = new MetadataReader();
        List<String> listFormLang = reader.readFormMetaLangValues(id);
        // The form values are positional: 0 number, 1 entity id, 2 model type, 3 subsystem, 4
        // parent, 5 type, 6 XML, 7 inherit path, 8 ISV, 9 version, 10 app id, 11 master id. The
        // language list holds the name at 0 and the language XML at 1.
        List<Object> listForm = reader.readMetaValues(id, MetaCategory.Form);

        if(listFormLang.isEmpty() || listForm.isEmpty()){
            return null;
        }
        String name = listFormLang.get(0);
        String number = (String) listForm.get(0);
        fieldVals.put("FNUMBER", number);

        String entityId = (String) listForm.get(1);
        String formModelType = (String) listForm.get(2);
        if (StringUtils.isNotBlank(formModelType)) {
            fieldVals.put("FMODELTYPE", formModelType);
        }
        String subSysId = (String) listForm.get(3);
        if (StringUtils.isNotBlank(subSysId)) {
            fieldVals.put("FSUBSYSID", subSysId);
        }
        String formParentId = (String) listForm.get(4);
        if (StringUtils.isNotBlank(formParentId)) {
            fieldVals.put("FPARENTID", formParentId);
        }
        String type = (String) listForm.get(5);
        if (StringUtils.isNotBlank(type)) {
            fieldVals.put("FTYPE", type);
        }

        String formXml = (String) listForm.get(6);

        String formInheritPath = (String) listForm.get(7);
        if (StringUtils.isNotBlank(formInheritPath)) {
            fieldVals.put("FINHERITPATH", formInheritPath);
        }
        String formIsv = (String) listForm.get(8);
        if (StringUtils.isNotBlank(formIsv)) {
            fieldVals.put("FISV", formIsv);
        }
        // Index 9 must hold a Long; it is unboxed and later written unquoted as FVERSION.
        long formVersion = (long) listForm.get(9);

        String bizAppID = (String) listForm.get(10);
        if (StringUtils.isNotBlank(bizAppID)) {
            fieldVals.put("FBIZAPPID", bizAppID);
        }
        String masterId = (String) listForm.get(11);
        if (StringUtils.isNotBlank(masterId)) {
            fieldVals.put("FMASTERID", masterId);
        }
        String formLangXml = listFormLang.get(1);

        // The entity is read by the id found at form index 1. Its XML sits at the same index 6 as
        // the form's.
        List<String> listEntityLang = reader.readEntityMetaLangValues(entityId);
        List<Object> listEntity = reader.readMetaValues(entityId, MetaCategory.Entity);
        if(listEntityLang.isEmpty() || listEntity.isEmpty()){
            return null;
        }
        String entityName = listEntityLang.get(0);
        String entityXml = (String) listEntity.get(6);
        String entityLangXml = listEntityLang.get(1);

        if (entityName == null || entityXml == null || formXml == null || formLangXml == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        StringBuffer formInsField = new StringBuffer();
        StringBuffer formInsVal = new StringBuffer();
        formInsField.append("FID, FENTITYID, FVERSION ");
        // FID, FENTITYID and FVERSION always lead the form row. The entity row reuses the form's
        // id as its FID and the form's version, and has no FENTITYID.
        formInsVal.append(String.format("'%s', '%s', %s ", escapeSql(id), escapeSql(entityId), formVersion));

        StringBuffer entityInsField = new StringBuffer();
        StringBuffer entityInsVal = new StringBuffer();
        entityInsField.append("FID, FVERSION ");
        entityInsVal.append(String.format("'%s', %s ", escapeSql(id), formVersion));

        // Columns and values for both rows are appended in the same pass, so each column lines up
        // with its value. Only non-blank optional fields appear, and both rows get the same set,
        // FNUMBER included.
        for (Map.Entry<String, String> entry : fieldVals.entrySet()) {
            String fieldName = entry.getKey();

            formInsField.append(String.format(", %s", fieldName));
            formInsVal.append(String.format(", '%s'", escapeSql(entry.getValue())));

            entityInsField.append(String.format(", %s", fieldName));
            entityInsVal.append(String.format(", '%s'", escapeSql(entry.getValue())));
        }
        // Each insert is preceded by a delete of the same FID, so running the script again
        // replaces the rows instead of duplicating them. The _L deletes affect only the zh_CN
        // locale. Import runs the saved file one line at a time, so each statement ends with the
        // line separator.
        sb.append(String.format("delete %s where FID = '%s';", FORMDESIGN_TABLE, escapeSql(id)));
        sb.append(System.getProperty(LINE_SEPARATOR));

        sb.append(String.format("delete %s where FID = '%s' and FLOCALEID = '%s';", FORMDESIGN_L_TABLE, escapeSql(id), localeId));
        sb.append(System.getProperty(LINE_SEPARATOR));

        sb.append(String.format("insert into %s (%s) values (%s);", FORMDESIGN_TABLE, formInsField, formInsVal));
        sb.append(System.getProperty(LINE_SEPARATOR));

        // FPKID is a new id from genStringId on every export, so two exports of the same form give
        // different _L keys.
        sb.append(String.format("insert into %s (FPKID, FID, FLOCALEID, FNAME, FNUMBER) values('%s', '%s', '%s', '%s', '%s');", FORMDESIGN_L_TABLE, DBServiceHelper.genStringId(),
            escapeSql(id), localeId, escapeSql(name), escapeSql(number)));
        sb.append(System.getProperty(LINE_SEPARATOR));

        sb.append(String.format("delete %s where FID = '%s';", ENTITYDESIGN_TABLE, escapeSql(id)));
        sb.append(System.getProperty(LINE_SEPARATOR));

        sb.append(String.format("delete %s where FID = '%s' and FLOCALEID = '%s';", ENTITYDESIGN_L_TABLE, escapeSql(id), localeId));
        sb.append(System.getProperty(LINE_SEPARATOR));

        sb.append(String.format("insert into %s (%s) values (%s);", ENTITYDESIGN_TABLE, entityInsField, entityInsVal));
        sb.append(System.getProperty(LINE_SEPARATOR));

        // The entity's localized row takes the entity name but the form's number.
        sb.append(String.format("insert into %s (FPKID, FID, FLOCALEID, FNAME, FNUMBER) values('%s', '%s', '%s',"
            + "'%s', '%s');", ENTITYDESIGN_L_TABLE, DBServiceHelper.genStringId(), escapeSql(id), localeId, escapeSql(entityName), escapeSql(number)));
        sb.append(System.getProperty(LINE_SEPARATOR));

        // expMetadata reads these keys by name.
        Map<String, Object> map = new HashMap<>();
        map.put("sql", sb.toString());
        map.put("formMeta", formXml);
        map.put("entityMeta", entityXml);
        map.put("formLangMeta", formLangXml);
        map.put("entityLangMeta", entityLangXml);
        map.put("number", number);
        return map;
    }

    /**
     * 导入本地包文件
     * @param number 表单元数据编码
     * @param path 本地包路径
     * @return boolean
     */
    public boolean impFormMetadata(String number, String path) {
        final String deleteSql = "delete %s where FNUMBER = ?";
        List<SqlObject> list = new ArrayList<>();
        SubSystemReader reader = new SubSystemReader();
        // A non-blank libName adds a folder to the XML path only, matching the layout that
        // getMetaXmlPath writes.
        Map<String, Object> map = reader.getLibName(number);
        // "/" separators are appended here, matching the file names below.
        String sqlPath = path + "/DbSchema";
        String xmlPath = path + "/Metadata";
        if (map != null && !map.isEmpty()) {
            String libName = (String) map.get(LIB_NAME);
            if(StringUtils.isNotBlank(libName)){
                xmlPath = xmlPath + "/" + libName;
            }
        }
        // One parameter array is shared by all four deletes; each binds the number to the single ?
        // placeholder.
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FNUMBER", java.sql.Types.VARCHAR, number);

        String delFormLangSql = String.format(deleteSql, FORMDESIGN_L_TABLE);
        list.add(new SqlObject(delFormLangSql, params));

        String delEntityLangSql = String.format(deleteSql, ENTITYDESIGN_L_TABLE);
        list.add(new SqlObject(delEntityLangSql, params));

        String delFormSql = String.format(deleteSql, FORMDESIGN_TABLE);
        list.add(new SqlObject(delFormSql, params));

        String delEntitySql = String.format(deleteSql, ENTITYDESIGN_TABLE);
        list.add(new SqlObject(delEntitySql, params));
        String sqlFileName =  String.format("%s/%s.SQL", sqlPath, number);
        // The .SQL file is looked up under sqlPath, cleaned as in setXmlSql. If it is absent or
        // not a regular file, the import continues without it.
        File file = new File(cleanString(sqlFileName));
        if (!file.isFile() || !file.exists()) {
            //操作不阻塞
        }else {
            try (FileInputStream fileInputStream = new FileInputStream(file);
                 InputStreamReader inputReader = new InputStreamReader(fileInputStream, UTF_8);
                 BufferedReader bufferedReader = new BufferedReader(inputReader)) {
                String sql = null;
                //这一步读取表单、实体元数据对应的sql语句，加入list
                while((sql = bufferedReader.readLine()) != null){
                    // Each line runs as a statement without parameters, so the file holds complete
                    // SQL statements, one per line.
                    list.add(new SqlObject(sql, null));
                }
            } catch (UnsupportedEncodingException | FileNotFoundException e) {
                // Encoding and open failures, and any other read error, all become a storageIO
                // KDException carrying the cause's message.
                throw new KDException(e, BosErrorCode.storageIO,
                        String.format(ResManager.loadKDString("导入失败: %s", "MetadataUtil_0", BOS_DESIGNER_PLUGIN),
                                e.getMessage()));
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.storageIO,
                        String.format(ResManager.loadKDString("导入失败: %s", "MetadataUtil_0", BOS_DESIGNER_PLUGIN),
                                e.getMessage()));
            }
        }

        // Unlike the SQL file, every XML file must exist and parse; otherwise setXmlSql throws.
        // Nothing runs before the loop below, so such a failure leaves the database untouched.
        String formFileName =  String.format("%s/%s_form.xml", xmlPath, number);
        setXmlSql(formFileName, number, list);

        String entityFileName =   String.format("%s/%s_Entity.xml", xmlPath, number);
        setXmlSql(entityFileName, number, list);

        String formLangFileName =  String.format("%s/%s_form_l.xml", xmlPath, number);
        setXmlSql(formLangFileName, number, list);

        String entityLangFileName =  String.format("%s/%s_Entity_l.xml", xmlPath, number);
        setXmlSql(entityLangFileName, number, list);

        for(SqlObject sqlObject : list){
            DB.execute(DBRoute.meta, sqlObject.getSql(), sqlObject.getParams());
        }

        return true;
    }



    /**
     * Parses the XML file with dom4j and re-serializes it to text. It then queues an update of
     * FDATA by FNUMBER in the table matched by the file's suffix. Because these updates run after
     * the script's inserts, they fill the rows the script just created. A name matching none of
     * the four suffixes queues nothing.
     */
    private void setXmlSql(String fileName, String number, List<SqlObject> list){
        String updateSql = "update %s set FDATA = ? where FNUMBER = ? ";
        String xml = "";
        try {
            // The name goes through cleanString, so "../" becomes "#", and any character outside
            // the allowed set becomes '%'.
            final File file = new File(cleanString(fileName.replace("../", "#")));
            final SAXReader reader = SAXReaderUtil.getSAXReader();
            reader.setEncoding(UTF_8);
            final Document document = reader.read(file);
            xml = document.asXML();
        } catch (DocumentException e) {
            throw new KDException(e, BosErrorCode.openFileFailed,
                    String.format(ResManager.loadKDString("%1$s元数据文件%2$s读取错误。", "MetadataUtil_1", BOS_DESIGNER_PLUGIN), number, fileName));
        }
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter(":FDATA", java.sql.Types.VARCHAR, xml);
        params[1] = new SqlParameter(":FNUMBER", java.sql.Types.VARCHAR, number);

        String sql = "";
        if(fileName.endsWith("_form.xml")){
            sql = String.format(updateSql, FORMDESIGN_TABLE);
        }else if(fileName.endsWith("_Entity.xml")){
            sql = String.format(updateSql, ENTITYDESIGN_TABLE);
        }else if(fileName.endsWith("_form_l.xml")){
            sql = String.format(updateSql, FORMDESIGN_L_TABLE);
        }else if(fileName.endsWith("_Entity_l.xml")){
            sql = String.format(updateSql, ENTITYDESIGN_L_TABLE);
        }

        if(StringUtils.isNotEmpty(sql)){
            list.add(new SqlObject(sql, params));
        }
    }

    /**
     * 导出表单元数据文件
     * @param id 表单元数据id
     * @param libAddress 路由地址
     * @return 操作信息
     */
    public OperationInfo expMetadata(String id, LibAddress libAddress) {
        OperationInfo operationInfo = new OperationInfo();
        Map<String, Object> map = getExpFormMetadataSql(id);
        if(map == null || map.isEmpty()){
            return null;
        }
        String formMeta = (String) map.get("formMeta");
        try {
            Document formDoc = SAXReaderUtil.parseText(formMeta);
            String formLangMeta = (String) map.get("formLangMeta");
            Document formLangDoc = SAXReaderUtil.parseText(formLangMeta);
            String entityMeta = (String) map.get("entityMeta");
            Document entityDoc = SAXReaderUtil.parseText(entityMeta);
            String entityLangMeta = (String) map.get("entityLangMeta");
            Document entityLangDoc = SAXReaderUtil.parseText(entityLangMeta);
            String number = (String) map.get("number");
            String formFileName = String.format("%s_form.xml", number);
            saveXML(formDoc, formFileName, operationInfo, libAddress);
            String entityFileName = String.format("%s_Entity.xml", number);
            saveXML(entityDoc, entityFileName, operationInfo, libAddress);
            String formLangFileName = String.format("%s_form_l.xml", number);
            saveXML(formLangDoc, formLangFileName, operationInfo, libAddress);
            String entityLangFileName = String.format("%s_Entity_l.xml", number);
            saveXML(entityLangDoc, entityLangFileName, operationInfo, libAddress);

            String sqlFileName = String.format("%s.SQL", number);
            String sql = (String) map.get("sql");
            saveFile(sql, sqlFileName, operationInfo, libAddress.getLibAddress());
            return operationInfo;
        } catch (DocumentException e) {
            throw new KDException(e, BosErrorCode.storageIO,
                String.format(ResManager.loadKDString("保存%s元数据失败。", "MetadataUtil_2", BOS_DESIGNER_PLUGIN), id));
        }
    }

    /**
     * 查看类目下是否授权
     * @param subFNumber 类目编码
     * @param operationInfo
     * @return 授权为true
     */
    public boolean authorize(String subFNumber, OperationInfo operationInfo) {
        String svnRoot = getSVNRoot(subFNumber);
        SMGConfigReader smgConfigReader = new SMGConfigReader();
        String userName = (String) SessionManager.getCurrent().get(SMG_USERNAME);
        String password = (String) SessionManager.getCurrent().get(SMG_PASS);
        if (!StringUtils.isEmpty(userName) && !StringUtils.isEmpty(password)) {
            boolean status = SVNKitUtil.testSvnConnection(svnRoot, userName, password, operationInfo);
            if (status) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Keeps the session credentials if both are present. Otherwise it loads them from the SMG
     * config for this subsystem and the current user's open id, and caches them in the session. A
     * returned config must contain both username and pwd.
     */
    private void initUserPassword(String subFNumber){
        SMGConfigReader smgConfigReader = new SMGConfigReader();
        String userName = (String) SessionManager.getCurrent().get(SMG_USERNAME);
        String password =  (String) SessionManager.getCurrent().get(SMG_PASS);
        if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(password)) {
            Map<String, Object> map = smgConfigReader.getSMGConfig(subFNumber, RequestContext.get().getUserOpenId());
            if (map!=null) {
                userName = map.get("username").toString();
                password = map.get("pwd").toString();
                SessionManager.getCurrent().put(SMG_USERNAME,userName);
                SessionManager.getCurrent().put(SMG_PASS,password);
            }
        }
    }

    /**
     * 提交本地包到SVN
     *
     * @param urlList 文件集合
     * @param subFNumber 类目编码
     * @return 操作信息
     */
    public OperationInfo commitToSVN(List<String> urlList, String subFNumber, LibAddress libAddress) {
        OperationInfo operationInfo = new OperationInfo();
        List<File> files = new ArrayList<>(10);
        for (String url : urlList) {
            File file = new File(FileUtils.cleanString(url));
            files.add(file);
        }
        String parentPath = files.get(0).getParent(); // 获取本地包路径
        Map<String, String> folderMap = getFolderMap(subFNumber,libAddress);
        initUserPassword(subFNumber);
        String userName = (String) SessionManager.getCurrent().get(SMG_USERNAME);
        String password = (String) SessionManager.getCurrent().get(SMG_PASS);
        SVNClientManager clientManager = SVNKitUtil.getClientManager(folderMap.get(parentPath.replace("\\", "/")), userName, password);
        File[] filetocommit = files.toArray(new File[0]);
        SVNKitUtil.commit(clientManager, filetocommit, "", operationInfo);
        return operationInfo;
    }

    /**
     * 获取实际的SVN路径
     * @return 项目SVN路径
     */
    public static String getLibPath() {
        String libPath = "http://203.0.113.16/svn/";
        String propValue = getProperty("lib");
        if (!StringUtils.isEmpty(propValue)) {
            return propValue;
        }
        return libPath;
    }

    /**
     * 获取类目下SVN的地址
     * @param subFNumber 类目编码
     * @return SVN地址
     */
    public static String getSVNRoot(String subFNumber) {
        return getSCGAddress(subFNumber);
    }

    /*
     *  本地路径和SVN路径映射
     */
    private Map<String, String> getFolderMap(String subFNumber,LibAddress libAddress) {
        Map<String, String> folderMap = new HashMap<>();
        String svnRoot = getSVNRoot(subFNumber);
        String appendPath = StringUtils.isEmpty(libAddress.getLibName())?"":"/"+libAddress.getLibName();
        folderMap.put(userPath+libAddress.getLibAddress()+"/DbSchema", svnRoot + "/DbSchema");
        folderMap.put(userPath+libAddress.getLibAddress()+"/Metadata"+appendPath, svnRoot + "/Metadata" + appendPath);
        return folderMap;
    }

    /**
     * checkout SVN文件
     * @param subFNumber 子系统编码
     * @param fNumbers 表单编码集合
     * @param operationInfo 操作信息
     */
    public void checkOutFiles(String subFNumber, LibAddress libAddress, String[] fNumbers, OperationInfo operationInfo) {
        Map<String, String> folderMap = getFolderMap(subFNumber,libAddress);
        for (Map.Entry<String, String> entry : folderMap.entrySet()) {
            String fileName = entry.getKey();
            String value = entry.getValue();
            // Repeated on each pass, but only the first call can load credentials; after that the
            // session already holds them.
            initUserPassword(subFNumber);
            String userName = (String) SessionManager.getCurrent().get(SMG_USERNAME);
            String password = (String) SessionManager.getCurrent().get(SMG_PASS);
            SVNClientManager clientManager = SVNKitUtil.getClientManager(value, userName, password);
            SVNKitUtil.checkRootFolder(fileName, value,clientManager,operationInfo);
        }
        // Only the keys, the local paths under userPath, are used here; the repository values are
        // ignored.
        Map<String, String> fileMap = getSVNFileMap(userPath, subFNumber, fNumbers,libAddress);
        List<File> files = new ArrayList<>(10);
        for (String fileName : fileMap.keySet()) {
            File file = new File(FileUtils.cleanString(fileName));
            if (!file.exists()) {
                operationInfo.addErrorMessage(String.format(ResManager.loadKDString("%s文件不存在", "MetadataUtil_3", BOS_DESIGNER_PLUGIN), fileName));
                continue;
            } else {
                files.add(file);
            }
        }
        if (files.size()>0) {
            // Nothing is updated when the first file's folder is not a key of folderMap.
            String svnRoot = folderMap.get(files.get(0).getParent().replace("\\", "/"));
            if (!StringUtils.isEmpty(svnRoot)) {
                initUserPassword(subFNumber);
                String userName = (String) SessionManager.getCurrent().get(SMG_USERNAME);
                String password = (String) SessionManager.getCurrent().get(SMG_PASS);
                SVNClientManager clientManager = SVNKitUtil.getClientManager(svnRoot, userName,password);
                SVNKitUtil.update(files.toArray(new File[0]), SVNRevision.HEAD, SVNDepth.INFINITY,clientManager);
            }
        }
    }

    /**
     * 保存页面生成的sql
     * @param sql sql语句
     * @param sqlFileName 文件名
     * @param operationInfo
     * @return sql绝对路径
     */
    public String savePageInDevportal(String sql, String sqlFileName, OperationInfo operationInfo, LibAddress libAddress) {
        saveFile(sql, sqlFileName, operationInfo, libAddress.getLibAddress());
        return getDbSchemaPath(userPath, sqlFileName, libAddress.getLibAddress());
    }

    /**
     * Returns null for null. It replaces every "../" with "#" and then passes each character
     * through cleanChar. For example "a/../b?.xml" becomes "a/#b?.xml", and then "a/%b%.xml",
     * because neither '#' nor '?' is allowed.
     */
    private static String cleanString(String str) {
        if (str == null) {
            return null;
        }
        str = str.replace("../", "#");
        StringBuilder cleanString = new StringBuilder();
        for (int i = 0; i < str.length(); ++i) {
            cleanString.append(cleanChar(str.charAt(i)));
        }
        return cleanString.toString();
    }

    /**
     * Keeps ASCII digits, upper- and lower-case ASCII letters, and the characters / : \ space . -
     * and _. Every other character, non-ASCII letters included, becomes '%'.
     */
    private static char cleanChar(char ch) {
        for (int i = 48; i < 58; ++i) {
            if (ch == i) {
                return (char) i;
            }
        }
        for (int i = 65; i < 91; ++i) {
            if (ch == i) {
                return (char) i;
            }
        }
        for (int i = 97; i < 123; ++i) {
            if (ch == i) {
                return (char) i;
            }
        }
        switch (ch) {
            case '/':
            case ':':
            case '\\':
            case ' ':
            case '.':
            case '-':
            case '_':
                return ch;
            default:
                if ((ch+"").equals("\\")) {
                    return ch;
                } else {
                    return '%';

                }
        }
    }
}
