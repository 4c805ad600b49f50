/*
 * Builds the on-disk pieces of a development package and records package versions in the metadata
 * database. The XML writers stream SAX events through a handler from getTransformerHandler. They
 * indent by hand with the blank constants and emit leaf elements through
 * createElementWithoutAttribute. The export methods copy SQL scripts, jars, static files,
 * custom-control resources and portal-scheme scripts from the temp file cache, the attachment file
 * service or the database into the package directory. The parsing methods read datamodel.xml and
 * an app's XML back into lists of string maps, and deploySqlFile splits SQL text into statements
 * and passes them to DeployService. The class keeps no mutable state beyond the static logger and
 * the replaceable appMetaServiceHelper, so each call depends only on its arguments, the files it
 * writes and the database.
 */
package kd.bos.devportal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.validation.constraints.NotNull;
import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.business.pojo.PortalSchemeFile;
import kd.bos.entity.DBVersion;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.upgrade.DeployService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.FileUtils;
import kd.bos.util.SAXReaderUtil;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * 应用包工具类
 */
public class AppPackageUtil {

    private static Log logger = LogFactory.getLog(AppPackageUtil.class);

    private static final String SOURCE_NAME = "name";
    private static final String SOURCE_ID = "id";
    private static final String SOURCE_NUMBER = "number";
    private static final String APP_ID = "appmeta#firmenu";
    private static final String APP_NUM = "appnum";
    private static final String PAGE_ID = "pagemeta#firmenu";
    private static final String PAGE_NUM = "pagenum";
    private static final String SCRIPT_ID = "scriptmeta#firmenu";
    private static final String SCRIPT_NUM = "scriptnum";
    private static final String BILLTYPE_ID = "billtypemeta#firmenu";
    private static final String BILLTYPE_NUM = "billtypenum";
    private static final String CODERULE_ID = "coderulemeta#firmenu";
    private static final String CODERULE_NUM = "coderulenum";
    private static final String CLOUD_ID = "cloudmeta#firmenu";
    private static final String CLOUD_NUM = "cloudnum";
    private static final String SCHEMA_ID = "schemameta#firmenu";
    private static final String SCHEMA_NUM = "schemanum";
    private static final String WORKBENCH_ID = "workbench#firmenu";
    private static final String WORKBENCH_NUM = "workbenchnum";
    private static final String URL_NAME = "urlname";
    private static final String URL = "url";
    private static final String DATABASE = "databasetype";
    private static final String BIZAPPID = "bizappid";
    private static final String DATAMODEL = "datamodel";
    private static final String PREINSDATA = "preinsdata";
    /**
     * A newline followed by four spaces. Writing it before a start tag puts the element on its own
     * line at the first indent level. Several writers pass only its first character, which writes
     * just the newline after the XML declaration.
     */
    private static final String FOURBLANK = "\n    ";
    /**
     * A newline with eight spaces, used before elements nested two levels deep, such as the
     * children of description, product/app and kdpkg in kdpkgs.xml.
     */
    private static final String EIGHTBLANK = "\n        ";
    /**
     * A newline with twelve spaces, used before the name, ver, appids, dependon and resource
     * children inside a product's app element.
     */
    private static final String TWELVEBLANK = "\n            ";
    /**
     * Ends each generated DELETE statement in exportPageScheme. After readSql trims the line, the
     * statement ends in ";", so a script that uses the default separator splits cleanly at every
     * delete.
     */
    private static final String NEXTLINE = ";\t\n";
    /**
     * Format for the message of the KDBizException thrown when a PreInsDataScriptBuilder call in
     * exportPageScheme fails; the placeholder takes the cause's message.
     */
    private static final String KSQLEXCEPTION = "KSQLExpPlugin error:%s.";
    /**
     * The SAX attribute type passed to AttributesImpl.addAttribute for attributes written with a
     * declared type; the product and staticResource attributes pass an empty type instead.
     */
    private static final String STRINGCOSTANT = "string";
    private static final String SEPARATOR = "Separator";
    private static final String DBKEY = "dbkey";
    private static final String SQLSCRIPT = "SqlScript";
    /**
     * 自定义的所有Isv公用的产品Number关键字
     */
    private static final String COSMIC_CUS = "cosmic_cus_";
    private static final String KDPKG = "kdpkg";
    private static final String SOURCEPATH = "sourcePath";
    /**静态资源*/
    public static final String STATICRESOURCE = "staticResource";
    /**数据模型*/
    public static final String DM = "dm";
    /**
     * Element name for the SHA value of a data-model kdpkg in the map-based kdpkgs writer; it has
     * the same text as SOURCE_SECRET, which the other writers use.
     */
    private static final String SECRET = "secret";
    /**
     * 静态资源、jar
     */
    public static final String CUSTOMSTATIC = "customstatic";
    /**
     * Key for the jar entry in the md5 and sha maps, and also the kdpkg type text and the "jar/"
     * source-path prefix written for every jar kdpkg.
     */
    public static final String JAR = "jar";

    public static final String PRODUCT_NAME = "金蝶云苍穹(二开)";

    private static final String SOURCE_PACKAGE = "Package";
    private static final String SOURCE_VER = "ver";
    private static final String SOURCE_APP = "app";
    private static final String SOURCE_ITEM = "item";
    private static final String SOURCE_PKNAME = "pkname";
    private static final String SOURCE_PATH = "path";

    /**
     * Element and attribute names of an app's XML (root DataModel with SqlScript children) as
     * written by createAppXML and read back by paraseAppXml.
     */
    private static final String SOURCE_DATAMODEL = "DataModel";
    private static final String SOURCE_DYMPATH = "dympath";
    private static final String SOURCE_XMLPATH = "xmlpath";
    private static final String SOURCE_SQLSCRIPT = "SqlScript";
    private static final String SOURCE_TYPE = "Type";
    private static final String SOURCE_SEPARATOR = "Separator";
    private static final String SOURCE_DBKEY = "dbkey";
    private static final String SOURCE_ERRORLEVEL = "ErrorLevel";
    private static final String SOURCE_PLUGIN = "Plugin";

    /**
     * Element and attribute names used in kdpkgs.xml: the root kdpkgs, then format, description,
     * product with app children, one kdpkg per packaged file, and staticResource.
     */
    private static final String SOURCE_KDPKGS = "kdpkgs";
    private static final String SOURCE_ATTR_ISV = "isv";
    private static final String SOURCE_FORMAT = "format";
    private static final String SOURCE_ATTR_VER = "ver";
    private static final String SOURCE_DESCRIPTION = "description";
    private static final String SOURCE_TIME = "time";
    private static final String SOURCE_CONTENT = "content";
    private static final String SOURCE_PRODUCT = "product";
    private static final String SOURCE_NAMECN = "nameCN";
    private static final String SOURCE_APPIDS = "appids";
    private static final String SOURCE_DEPENDON = "dependon";
    private static final String SOURCE_RESOURCE = "resource";
    private static final String SOURCE_KDPKG = "kdpkg";
    private static final String SOURCE_KDPKG_ID = "ID";
    private static final String SOURCE_MD5 = "md5";
    private static final String SOURCE_SECRET = "secret";
    private static final String SOURCE_KDPKG_TYPE = "type";
    private static final String SOURCE_SOURCEPATH = "sourcePath";
    private static final String SOURCE_OUTPUTPATH = "outputPath";
    /**
     * 20971520 is 20 × 1024 × 1024 bytes. It sets the buffer size allocated by both ZipInputStream
     * readers at the end of the class.
     */
    private static final long LIMITSIZ = 20971520L;

    /**
     * Indirection over the static AppMetaServiceHelper lookup, used by the map-based
     * createKdpkgsXML to find the app's ISV. The field is static but not final, and its type is a
     * package-private interface, so code in this package can replace the lookup.
     */
    private static IAppMetaServiceHelper appMetaServiceHelper = new IAppMetaServiceHelper() {
        @Override
        public AppMetadata loadAppMetadataFromCacheById(String bizAppId, boolean runtime) {
            return AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, runtime);
        }
    };

    /**
     * Throws even when reached through reflection, so no instance of this static helper can exist.
     */
    private AppPackageUtil() {
        throw new IllegalStateException("AppPackageUtil cannot be instantiated");
    }

    /**
     * 生成应用关系文件appinfo.xml
     *
     * @param zipPath        业务云目录
     * @param appNumbers     应用编码
     * @param packagePath 包目录
     */
    public static void createAppInfo(String zipPath, List<String> appNumbers, String packagePath) {
        // Writes an AppDataModel document with one AppSeq element per app number to the file at
        // packagePath. The seq attribute follows list order starting at 1, so ["a","b"] yields
        // id=a seq=1 and id=b seq=2. Any failure is only logged and the method returns normally.
        packagePath = DevportalUtil.checkFilePath(packagePath);
        OutputFormat format = OutputFormat.createPrettyPrint();
        try {
            Document document = DocumentHelper.createDocument();
            Element root = document.addElement("AppDataModel");
            // The counter starts at 1 and advances once per list entry, so duplicate numbers in
            // appNumbers get separate AppSeq elements with consecutive seq values.
            int i = 1;
            for (String appNumber : appNumbers) {
                root.addElement("AppSeq")
                        .addAttribute("id", appNumber)
                        .addAttribute("seq", String.valueOf(i));
                i++;
            }
            packagePath = FileUtils.cleanString(packagePath);
            Path customZipPath = Paths.get(packagePath);
            // The writer wraps a stream that Files.newOutputStream creates or truncates, so an
            // existing file at this path is replaced.
            XMLWriter writer = new XMLWriter(Files.newOutputStream(customZipPath), format);
            writer.write(document);
            writer.close();
        } catch (Exception e) {
            // Unlike createAppXML, which rethrows as KDBizException, this writer only logs, so
            // callers cannot tell that the file was not written.
            setErrorLog(e);
        }
    }

    /**
     * 创建应用目录下的应用文件<AppNumber>.xml
     *
     * @param appNum 应用编码
     * @param sqlList sql脚本相关信息
     */
    public static void createAppXML(@NotNull String appNum,
                                    List<Map<String, String>> sqlList,
                                    @NotNull String mainPath, boolean hasXmlFlag ){

        // Writes mainPath/appNum/appNum.xml: a DataModel root with one SqlScript element per
        // sqlList row. The app's own database route, looked up by number, is the dbkey for rows
        // that do not supply their own route.
        DynamicObject appInfoObj = getAppInfo(appNum);
        // The app row's dbroute field is the fallback route applied to every row whose dbroute
        // entry is blank.
        String dbRoute = appInfoObj.getString("dbroute");

        // Example: mainPath "/tmp/pkg" and appNum "demo" give the directory "/tmp/pkg/demo" and
        // the file "/tmp/pkg/demo/demo.xml" on a Unix-style file system. The directory must
        // already exist, because Files.newOutputStream creates no parent directories. A missing
        // directory surfaces as an IOException, which becomes a KDBizException below.
        String checkAppPath = FileUtils.cleanString(String.format("%1$s%2$s%3$s", mainPath, File.separator, appNum));
        String appXMLPathStr = FileUtils.cleanString(checkAppPath + File.separator + appNum + ".xml");
        Path appXMLPath = Paths.get(appXMLPathStr);

        try (OutputStream os = Files.newOutputStream(appXMLPath)) {
            // The handler writes to os until endDocument; the try-with-resources block closes the
            // stream afterwards. The handler must therefore receive endDocument before the block
            // ends, or the output may be incomplete.
            TransformerHandler handler = getTransformerHandler(os);
            AttributesImpl rootImple = new AttributesImpl();
            handler.startDocument();
            // Only the newline of FOURBLANK is written here, which puts the root element on its
            // own line after the XML declaration.
            handler.characters(FOURBLANK.toCharArray(), 0, 1);
            // The dympath attribute always names the metadata directory. xmlpath is added only
            // when hasXmlFlag is set; exportPageScheme returns that flag after writing XML files
            // under preinsdata/xml.
            rootImple.addAttribute("", "", SOURCE_DYMPATH, STRINGCOSTANT, "metadata");
            if (hasXmlFlag) {
                rootImple.addAttribute("", "", SOURCE_XMLPATH, STRINGCOSTANT, "preinsdata/xml");
            }
            handler.startElement("", "", SOURCE_DATAMODEL, rootImple);

            // Each row must carry the keys sqlfilename, sqlfiletype, dbtype and dbroute. A missing
            // key yields null, which becomes the corresponding attribute value or path part.
            for (Map<String, String> sqlMap : sqlList) {
                String sqlFileName = sqlMap.get("sqlfilename");
                String fileType = sqlMap.get("sqlfiletype");
                String dbType = sqlMap.get("dbtype");
                String dbRouteKey = sqlMap.get("dbroute");
                // A row's dbroute overrides the route for that row only. Rows that leave theirs
                // blank use the app's own route.
                String rowDbRoute = StringUtils.isBlank(dbRouteKey) ? dbRoute : dbRouteKey;

                // A fresh attribute set per row, because SqlScript elements differ in Type and
                // dbkey; the Separator is always ";".
                AttributesImpl attrImple = new AttributesImpl();
                attrImple.addAttribute("", "", SOURCE_TYPE, STRINGCOSTANT, dbType);
                attrImple.addAttribute("", "", SOURCE_SEPARATOR, STRINGCOSTANT, ";");
                attrImple.addAttribute("", "", SOURCE_DBKEY, STRINGCOSTANT, rowDbRoute);

                // The element text is a forward-slash relative path whatever the OS. For example,
                // fileType "preinsdata" and sqlFileName "a.sql" give "preinsdata/a.sql".
                String relativePath=String.format("%1$s%2$s%3$s", fileType, "/", sqlFileName);
                // Produces <SqlScript Type=... Separator=";" dbkey=...>relativePath</SqlScript>,
                // which paraseAppXml later reads back into a map per element.
                createElementWithoutAttribute(handler, attrImple, FOURBLANK, relativePath, SOURCE_SQLSCRIPT);

            }
            handler.endElement("", "", SOURCE_DATAMODEL);
            handler.endDocument();
        } catch (TransformerConfigurationException | SAXException | IOException e) {
            setErrorLog(e);
            // Only the message is carried into the KDBizException; the full exception goes to the
            // log through setErrorLog.
            throw new KDBizException(e.getMessage());
        }
    }

    private static DynamicObject getAppInfo(String appNum) {

        // Queries bos_devportal_bizapp by number and returns the first row. An unknown number
        // leaves the collection empty, so get(0) throws instead of returning null.
        QFilter filter = new QFilter(SOURCE_NUMBER, "=", appNum);
        DynamicObjectCollection appColl = ORM.create().query("bos_devportal_bizapp", filter.toArray());
        return appColl.get(0);
    }

    /**
     * 创建应用目录下的应用文件<AppNumber>.xml
     *
     * @param bizAppId 实体主键ID(bos_devportal_bizapp)
     * @param dbschemaArr 建表sql数组
     * @param preinsdataArr 预置sql
     * @param sqlNameList 脚本信息
     */
    @Deprecated
    public static void createAppXML(String bizAppId,String bizAppNum, String appPath,
                               JSONArray dbschemaArr, JSONArray preinsdataArr,
                               List<String> sqlNameList, boolean hasXmlFlag) {

        // Loads the app's design-time metadata (runtime false) only to obtain its app element's
        // database route, then delegates to the protected overload.
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        createAppXML(appMeta.getAppElement().getDbRoute(), bizAppId, bizAppNum,appPath,
                dbschemaArr, preinsdataArr, sqlNameList, hasXmlFlag);
    }

    /**
     * 创建应用目录下的应用文件<AppNumber>.xml（已弃用，改用{@link AppPackageUtil#createAppXML(String, List, String,boolean)}）
     *
     * @param dbRoute 数据库路由
     * @param bizAppId 应用ID
     * @param bizAppNum 应用number
     * @param appPath 应用文件appnumber文件目录
     * @param dbschemaArr 建表sql数组
     * @param preinsdataArr 预置sql
     * @param sqlNameList 脚本信息
     */
    @Deprecated
    protected static void createAppXML(String dbRoute, String bizAppId,String bizAppNum, String appPath, JSONArray dbschemaArr, JSONArray preinsdataArr, List<String> sqlNameList, boolean hasXmlFlag) {
        // Writes appPath/bizAppNum.xml directly inside appPath, without adding an app-number
        // subdirectory as the newer overload does. It lists dbschema scripts, then preinsdata
        // scripts, then the extra scripts named in sqlNameList, in that order.
        appPath = DevportalUtil.checkFilePath(appPath);
        // Example: appPath "/tmp/pkg/demo" and bizAppNum "demo" give "/tmp/pkg/demo/demo.xml".
        String appXMLPath = FileUtils.cleanString(appPath + File.separator + bizAppNum + ".xml");
        Path customZipPath = Paths.get(appXMLPath);

        try(OutputStream os = Files.newOutputStream(customZipPath)) {
            TransformerHandler transformerHandle =  getTransformerHandler(os);
            AttributesImpl coderuleImple = new AttributesImpl();
            AttributesImpl rootImple = new AttributesImpl();
            transformerHandle.startDocument();
            transformerHandle.characters(FOURBLANK.toCharArray(), 0, 1);
            rootImple.addAttribute("", "", SOURCE_DYMPATH, STRINGCOSTANT, "metadata");
            if(hasXmlFlag){
                rootImple.addAttribute("", "", SOURCE_XMLPATH, STRINGCOSTANT, "preinsdata/xml");
            }
            transformerHandle.startElement("", "", SOURCE_DATAMODEL, rootImple);
            // Every name in sqlNameList shares this one attribute set: Type KSQL, Separator ";"
            // and dbkey "basedata", independent of dbRoute. Sharing it works because startElement
            // only reads the attributes and nothing changes them afterwards.
            coderuleImple.addAttribute("", "", SOURCE_TYPE, STRINGCOSTANT, "KSQL");
            coderuleImple.addAttribute("", "", SOURCE_SEPARATOR, STRINGCOSTANT, ";");
            coderuleImple.addAttribute("", "", SOURCE_DBKEY, STRINGCOSTANT, "basedata");
            // Each dbschema entry must be a JSONObject with urlname and databasetype, the shape
            // putSqlIntoApp builds. Its text becomes "dbschema/<urlname>" and it uses the app's
            // dbRoute as dbkey.
            if (dbschemaArr != null && dbschemaArr.size() > 0) {
                for (int i = 0; i < dbschemaArr.size(); i++) {
                    JSONObject dbschemaObj = (JSONObject)dbschemaArr.get(i);
                    String dbschema = dbschemaObj.getString(URL_NAME);
                    String dataBaseType = dbschemaObj.getString(DATABASE);
                    AttributesImpl attrImple = new AttributesImpl();
                    attrImple.addAttribute("", "", SOURCE_TYPE, STRINGCOSTANT, dataBaseType);
                    attrImple.addAttribute("", "", SOURCE_SEPARATOR, STRINGCOSTANT, ";");
                    attrImple.addAttribute("", "", SOURCE_DBKEY, STRINGCOSTANT, dbRoute);
                    createElementWithoutAttribute(transformerHandle, attrImple, FOURBLANK, "dbschema/" + dbschema, SOURCE_SQLSCRIPT);
                }
            }
            // Preinsdata entries follow the same rule as dbschema entries, but their text is
            // prefixed with "preinsdata/".
            if (preinsdataArr != null && preinsdataArr.size() > 0) {
                for (int i = 0; i < preinsdataArr.size(); i++) {
                    JSONObject preinsdataObj = (JSONObject)preinsdataArr.get(i);
                    String preinsdata = preinsdataObj.getString(URL_NAME);
                    String dataBaseType = preinsdataObj.getString(DATABASE);
                    AttributesImpl attrImple = new AttributesImpl();
                    attrImple.addAttribute("", "", SOURCE_TYPE, STRINGCOSTANT, dataBaseType);
                    attrImple.addAttribute("", "", SOURCE_SEPARATOR, STRINGCOSTANT, ";");
                    attrImple.addAttribute("", "", SOURCE_DBKEY, STRINGCOSTANT, dbRoute);
                    createElementWithoutAttribute(transformerHandle, attrImple, FOURBLANK, "preinsdata/" + preinsdata, SOURCE_SQLSCRIPT);
                }
            }
            // These are script names such as those exportPageScheme adds for portal schemes; each
            // becomes "preinsdata/<name>" with the shared KSQL attributes.
            for (String sqlName : sqlNameList) {
                createElementWithoutAttribute(transformerHandle, coderuleImple, FOURBLANK, "preinsdata/" + sqlName, SOURCE_SQLSCRIPT);
            }
            transformerHandle.endElement("", "", SOURCE_DATAMODEL);
            transformerHandle.endDocument();
        } catch (TransformerConfigurationException | SAXException | IOException e) {
            setErrorLog(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 获取<app>标签其中某一个子标签的attribute（app的name、path、pkname）
     * @param datamodelXmlContent datamodel.xml的内容
     * @return list
     */
    public static List<Map<String,String>> getAppXmlPathByDataModelXml(String datamodelXmlContent) throws DocumentException {
        //读取Datamodel.xml
        InputStream dmXmlInputStream = new ByteArrayInputStream(datamodelXmlContent.getBytes(StandardCharsets.UTF_8));
        // Reads datamodel.xml text such as createDataModelXML writes. It returns one map per child
        // of the app element, with keys appxmlpath, version, appname and pkname.
        SAXReader reader = SAXReaderUtil.getSAXReader();
        reader.setEncoding(StandardCharsets.UTF_8.name());
        Document document = reader.read(dmXmlInputStream);
        // The root's name attribute is the cloud number, which createDataModelXML writes with dev,
        // sys and wfs mapped to bos.
        String cloudNum = document.getRootElement().attributeValue(SOURCE_NAME);
        // A document without a ver or app element makes these chained calls fail with a
        // NullPointerException instead of returning an empty list.
        String version = document.getRootElement().element(SOURCE_VER).getText();
        List<Element> elements = document.getRootElement().element(SOURCE_APP).elements();
        List<Map<String,String>>  appXmlPathList = new ArrayList<>(elements.size());
        for (Element element : elements) {
            String name = element.attributeValue(SOURCE_NAME);
            // The combined name is kept only up to 10 characters. Cloud "bos" with name "demo"
            // gives "bos-demo" (8 characters), while name "accounts" gives "bos-accounts" (12
            // characters), so the bare "accounts" is used.
            String appName = cloudNum + "-" + name;
            appName = appName.length()>10 ? name : appName;
            String pkname = element.attributeValue(SOURCE_PKNAME);
            String subPath = element.attributeValue(SOURCE_PATH);
            // Builds datamodel/<ver>/<path>/<name>.xml and then turns separators into "/". For
            // example, ver "1.0", path "main/demo" and name "demo" give
            // "datamodel/1.0/main/demo/demo.xml", matching the main/<appFileName> paths
            // createDataModelXML writes.
            String appXmlPath = String.format("%1$s%2$s%3$s%4$s%5$s%6$s%7$s.xml", DATAMODEL, Character.valueOf(File.separatorChar), version, Character.valueOf(File.separatorChar), subPath, Character.valueOf(File.separatorChar), name);
            appXmlPath = appXmlPath.replace(File.separator,"/");

            Map<String,String> appXmlInfoMap = new HashMap<>();
            appXmlInfoMap.put("appxmlpath",appXmlPath);
            appXmlInfoMap.put("version",version);
            appXmlInfoMap.put("appname",appName);
            appXmlInfoMap.put(SOURCE_PKNAME,pkname);
            appXmlPathList.add(appXmlInfoMap);
        }
        return appXmlPathList;
    }

    /**
     * 解析开发包目录下的应用(<AppNumber>.xml)
     * @param appXmlContent appXml的内容
     * @return 开发包目录下的应用中的sql脚本列表
     */
    public static List<Map<String, String>> paraseAppXml(String appXmlContent) {
        // Parses an app's XML and turns each child of the root into a map with keys sqlfilepath,
        // type, separator, dbkey, errorlevel and, when present, plugin. It reverses what
        // createAppXML writes.
        List<Map<String,String>> sqlFileList = new ArrayList<>();
        SAXReader xmlReader = SAXReaderUtil.getSAXReader();
        xmlReader.setEncoding(StandardCharsets.UTF_8.name());
        InputStream is = new ByteArrayInputStream(appXmlContent.getBytes(StandardCharsets.UTF_8));

        Document xmlDoc = null;
        List<Element> sqlElements = null;
        try {
            // A parse failure is logged with its stack trace and rethrown unchecked, so callers
            // receive either a complete list or an exception.
            xmlDoc = xmlReader.read(is);
            sqlElements = xmlDoc.getRootElement().elements();
        } catch (DocumentException e) {
            setErrorLog(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new RuntimeException(e);
        }

        // A root without children gives an empty list, not an error.
        if (null == sqlElements || sqlElements.isEmpty()){
            return sqlFileList;
        }

        // Every child element counts as a script whatever its tag name. Its text is taken as the
        // script's path inside the package.
        for (Element element : sqlElements) {
            String type = element.attributeValue(SOURCE_TYPE);
            String separator = element.attributeValue(SOURCE_SEPARATOR);
            // Missing attributes get defaults: separator ";" and errorlevel "". A missing dbkey or
            // Type stays null in the map.
            separator = separator == null ? ";" : separator;
            String dbKey = element.attributeValue("dbkey");
            String errorLevel = element.attributeValue(SOURCE_ERRORLEVEL);
            errorLevel = errorLevel == null ? "" : errorLevel;
            String plugin = element.attributeValue(SOURCE_PLUGIN);
            String sqlFilePath = element.getText();

            Map<String, String> sqlFileInfoMap = new HashMap<>();
            sqlFileInfoMap.put("sqlfilepath", sqlFilePath);
            sqlFileInfoMap.put("type", type);
            sqlFileInfoMap.put("separator", separator);
            sqlFileInfoMap.put("dbkey", dbKey);
            sqlFileInfoMap.put("errorlevel", errorLevel);
            // The plugin key is added only for a non-blank value, so callers must treat a missing
            // key as "no plugin".
            if (StringUtils.isNotBlank(plugin)) {
                sqlFileInfoMap.put("plugin", plugin);
            }
            sqlFileList.add(sqlFileInfoMap);
        }
        return sqlFileList;

    }

    /**
     * 获取数据库和预置SQL脚本
     *
     * @param appPath 应用包路径
     * @param urlName 数据库name
     * @param url 数据库路径
     * @param sourceType 数据库应用类型
     */
    public static void exportSchOrPreSource(String appPath, String urlName, String url, String sourceType) {
        // Copies a SQL file from the temp file cache, located by url, into
        // appPath/dbschema/urlName when sourceType is exactly "dbschema", and into
        // appPath/preinsdata/urlName otherwise. Copy failures are logged, not thrown.
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        logger.info("cache=" + cache);
        // The copy runs inside a TX.required scope that the try-with-resources block closes when
        // the method ends.
        try (TXHandle ignored = TX.required("mdl_BizAppDeployTreePlugin_exportSchOrPreSource")) {
            //导出的本地路徑
            String dbOrPrePath = null;
            String dbOrPreFullPath = null;
            appPath = DevportalUtil.checkFilePath(appPath);
            if (sourceType.equals("dbschema")) {
                dbOrPrePath = appPath + File.separator + "dbschema";
                dbOrPreFullPath = dbOrPrePath + File.separator + urlName;
            } else {
                dbOrPrePath = appPath + File.separator + PREINSDATA;
                dbOrPreFullPath = dbOrPrePath + File.separator + urlName;
            }
            dbOrPrePath = FileUtils.cleanString(dbOrPrePath);
            File dbOrPreFile = new File(dbOrPrePath);
            // mkdirs also creates any missing parents, so the target directory exists before the
            // output file is opened.
            if (!dbOrPreFile.exists()) {
                dbOrPreFile.mkdirs();
            }
            Path customZipPath = Paths.get(dbOrPreFullPath);
            try (
                    InputStream inputStream = cache.getInputStream(url);
                    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(customZipPath), StandardCharsets.UTF_8))
            ) {
                String line = null;
                // The copy goes line by line. The text is decoded and re-encoded as UTF-8, and
                // each line ends with the platform line separator, including a last line that had
                // none. The writer is flushed after every line.
                while ((line = in.readLine()) != null) {
                    bw.write(line);
                    bw.newLine();
                    bw.flush();
                }
            } catch (Exception e) {
                // Errors while reading the cache or writing the file are only logged; the
                // surrounding transaction scope still closes normally.
                setErrorLog(e);
            }
        }
    }

    /**
     * 获取jar包和静态资源文件到对应的位置
     *
     * @param zipPath 应用包路径
     * @param urlName jar或静态资源name
     * @param url 存放地址
     * @param relativePath jar或静态资源的相对路径
     */
    public static void exportJarOrStaticSource(String zipPath, String urlName, String url, String relativePath) {
        // Copies a binary file from the temp file cache into zipPath/relativePath/urlName,
        // creating the directory first. For example, "/p", "jar" and "x.jar" give "/p/jar/x.jar".
        // Errors are logged, not thrown.
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        logger.info("cache=" + cache);
        try (TXHandle ignored = TX.required("mdl_BizAppDeployTreePlugin_exportSchOrPreSource")) {
                //导出的本地路徑
                zipPath = DevportalUtil.checkFilePath(zipPath);
                String libPath = FileUtils.cleanString(zipPath + File.separator + relativePath);
                File libFile = new File(libPath);
                if (!libFile.exists()) {
                    libFile.mkdirs();
                }
                String jarPath = FileUtils.cleanString(libPath + File.separator + urlName);
                Path customZipPath = Paths.get(jarPath);

                try (
                        InputStream inputStream = cache.getInputStream(url);
                        OutputStream bos =  Files.newOutputStream(customZipPath);
                ) {
                    int readLength = 0;
                    // A 1 MiB buffer. Bytes are copied unchanged, unlike the line-based copy in
                    // exportSchOrPreSource.
                    byte[] buf = new byte[1024 * 1024];
                    while ((readLength = inputStream.read(buf)) != -1) {
                        bos.write(buf, 0, readLength);
                    }
                    bos.close();
                } catch (Exception e) {
                    // Failures inside the copy are only logged, so a partly written file can
                    // remain on disk.
                    setErrorLog(e);
                }

        }
    }

    /**
     * 导出自定义控件静态资源
     *
     * @param sourceUrl 自定义控件静态资源url
     * @param schemaPath 源文件的位置
     * @param zipPath 压缩包生成路径
     * @param schemaId 方案id
     */
    public static void exportCustomResource(String sourceUrl,
                                            String schemaPath,
                                            String zipPath,
                                            String schemaId) throws IOException {
        //导出方案的Schema文件
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        //静态资源地址
        schemaPath = FileUtils.cleanString(DevportalUtil.checkFilePath(schemaPath));
        // Downloads a zip from the attachment file service and unpacks it under schemaPath. It
        // then writes a JSON file that lists every unpacked file under a "modify" key, in
        // zipPath/schemasource/schemaId.
        File customFile = new File(schemaPath);
        customFile.mkdirs();
        // The canonical form of the target directory is the base against which every file entry's
        // resolved path is checked below.
        Path baseDir = customFile.getCanonicalFile().toPath();
        try (
                InputStream inputStream = fileService.getInputStream(sourceUrl);
                ZipInputStream zipIn = new ZipInputStream(inputStream);
        ) {
            ZipEntry entry = null;
            while ((entry = zipIn.getNextEntry()) != null) {
                // Directory entries create no subdirectory of their own; only schemaPath itself is
                // made, and the parents of each file entry are created further down.
                if (entry.isDirectory()) {
                    String name = entry.getName();
                    name = name.substring(0, name.length() - 1);
                    File entryFile = new File(schemaPath);
                    entryFile.mkdirs();
                } else {
                    // The entry name is appended to schemaPath as given, so nested names such as
                    // "webapp/js/a.js" produce nested paths.
                    String childFilePath = FileUtils.cleanString(schemaPath + File.separator + entry.getName());
                    File child = new File(childFilePath);
                    // Entries whose canonical path leaves the base directory, for example
                    // "../x.js", are logged and skipped, so nothing is written outside schemaPath.
                    if (!child.getCanonicalFile().toPath().startsWith(baseDir)) {
                        setErrorLog("zip entry outside target directory skipped: " + entry.getName());
                        continue;
                    }
                    // Backslashes in the canonical path become forward slashes, and the rebuilt
                    // File is used only to find and create the parent directory.
                    String childPath = FileUtils.cleanString(child.getCanonicalPath());
                    if(childPath.contains("\\")){
                        childPath = childPath.replace('\\', '/');
                        child = new File(childPath);
                    }
                    if (!child.getParentFile().exists()) {
                        child.getParentFile().mkdirs();
                    }
                    // Writes to the cleaned, non-canonical path that was built from the entry
                    // name.
                    Path customZipPath = Paths.get(childFilePath);
                    try (OutputStream outPutStream = Files.newOutputStream(customZipPath);) {
                        int len = 0;
                        byte[] buf = new byte[1024];
                        // ZipInputStream.read returns -1 at the end of the current entry, so each
                        // loop copies exactly one entry before getNextEntry moves on.
                        while ((len = zipIn.read(buf)) != -1) {
                            outPutStream.write(buf, 0, len);
                        }
                    } catch (Exception exception) {
                        setErrorLog(exception);
                    }
                }
            }
            String jsonPath = zipPath + File.separator + "schemasource" + File.separator + schemaId;
            List<String> fileList = new ArrayList<>();
            // Lists the files now under schemaPath, using fileList as the accumulator that
            // DevportalUtil.recursiveFiles is given.
            List<String> schemaList = DevportalUtil.recursiveFiles(schemaPath, fileList);
            Map<String, Object> agencyMap = new HashMap<>();
            List<String> jsonStr = new ArrayList<>(schemaList.size());
            for (String schemaFileName : schemaList) {
                String replaceSchema = schemaFileName.replace(File.separator, "/");
                // Each path is cut from its first "webapp", so "/tmp/s/webapp/js/a.js" becomes
                // "webapp/js/a.js". A path without "webapp" makes substring(-1) throw, and the
                // outer catch only logs that.
                String schemaFile = replaceSchema.substring(replaceSchema.indexOf("webapp"));
                jsonStr.add(schemaFile);
            }
            // The JSON has the form {"modify":["webapp/...", ...]} and is handed to
            // DevportalUtil.createJsonFile together with the target path and "webapp".
            agencyMap.put("modify", jsonStr);
            String keyListValue = SerializationUtils.toJsonString(agencyMap);
            DevportalUtil.createJsonFile(keyListValue,jsonPath,"webapp");
        } catch (Exception exception) {
            // Any failure in download, unpacking or JSON writing ends the method with a log entry.
            // The declared IOException comes only from resolving the canonical base directory.
            setErrorLog(exception);
        }
    }

    /**构建静态文件和jar包数据
     * @param jarMsg jar包信息
     * @param staticSourceMsg 静态文件信息
     * @param dataModel 数据模型
     * */
    public static void getJarAndStaticResource(JSONArray jarMsg, JSONArray staticSourceMsg, IDataModel dataModel){
        //资源
        int sourceRowCount = dataModel.getEntryRowCount("sourceentryentity");
        // Reads every row of the sourceentryentity entry. Each row becomes a JSON object with
        // urlname, url and sourceappid, appended to the static-resource list or the jar list
        // according to its type.
        for (int i = 0; i < sourceRowCount; i++) {
            JSONObject sourceObject = new JSONObject();
            String sourceType = (String) dataModel.getValue("sourcetype", i);
            String sourceName = (String) dataModel.getValue("sourcename", i);
            String sourcePath = (String) dataModel.getValue("sourceurl", i);
            String sourceAppId = (String) dataModel.getValue("sourceappid", i);
            sourceObject.put(URL_NAME, sourceName);
            sourceObject.put(URL, sourcePath);
            sourceObject.put("sourceappid", sourceAppId);
            // The row type is compared with localized label text, so rows are classified by the
            // text in the current language. Rows of any other type are dropped.
            if (ResManager.loadKDString("静态资源", "AppPackageUtil_9", "bos-devportal-plugin", new Object[0]).equals(sourceType)) {
                staticSourceMsg.add(sourceObject);
            } else if (ResManager.loadKDString("JAR包", "AppPackageUtil_10", "bos-devportal-plugin", new Object[0]).equals(sourceType)) {
                jarMsg.add(sourceObject);
            }
        }
    }

    /**
     * 填充对应信息到对应app下
     * @param sqlRowCount 数据行数
     * @param selectAppId 选择的应用Id
     * @param dbschemaMsg 建表sql数据
     * @param preinsdataMsg 预置SQL数据
     * @param dataModel 数据模型
     * */
    public static void putSqlIntoApp(int sqlRowCount, String selectAppId, JSONArray dbschemaMsg,
                                      JSONArray preinsdataMsg, IDataModel dataModel){
        // Only rows whose sqlappid equals selectAppId are kept. They are split by localized type
        // label into dbschemaMsg and preinsdataMsg as objects with urlname, url, databasetype and
        // sqlappid, which the deprecated createAppXML reads.
        for (int i = 0; i < sqlRowCount; i++) {
            JSONObject sqlObject = new JSONObject();
            String sqlAppId = (String) dataModel.getValue("sqlappid", i);
            String sqlType = (String) dataModel.getValue("sqltype", i);
            String sqlName = (String) dataModel.getValue("sqlname", i);
            String sqlPath = (String) dataModel.getValue("urlpath", i);
            String dataBaseType = (String) dataModel.getValue(DATABASE, i);
            // sqlRowCount comes from the caller, and every row in that range must have a non-null
            // sqlappid, because equals is called on it.
            if (sqlAppId.equals(selectAppId)) {
                sqlObject.put(URL_NAME, sqlName);
                sqlObject.put(URL, sqlPath);
                sqlObject.put(DATABASE, dataBaseType);
                sqlObject.put("sqlappid", sqlAppId);
                if (ResManager.loadKDString("建表SQL", "AppPackageUtil_11", "bos-devportal-plugin", new Object[0]).equals(sqlType)) {
                    dbschemaMsg.add(sqlObject);
                } else if (ResManager.loadKDString("预置SQL", "AppPackageUtil_12", "bos-devportal-plugin", new Object[0]).equals(sqlType)){
                    preinsdataMsg.add(sqlObject);
                }
            }
        }
    }

    /**组件方案处理
     * @param wkBenchList 工作台id集合
     * @param mainPath 保存文件路径
     * @param sqlNameList SQL集合
     * @return 是否有xml包
     * */
    public static boolean exportPageScheme(List<Long> wkBenchList, String mainPath, List<String> sqlNameList){
        // Generates the portal-scheme scripts for the given workbench ids, saves each SQL under
        // mainPath/preinsdata and any accompanying XML under mainPath/preinsdata/xml. It returns
        // whether at least one scheme produced XML, which createAppXML uses as hasXmlFlag.
        Map<Long, PortalSchemeFile> pageSchemeMap = exportPageScheme(wkBenchList);
        boolean hasXml = false;
        for (Map.Entry<Long, PortalSchemeFile> entry : pageSchemeMap.entrySet()) {
            PortalSchemeFile portalSchemeFile = entry.getValue();
            String portalSchemeSqlName = portalSchemeFile.getFileName();
            // The file name is added to the caller's list before writing, so the list names every
            // scheme script even if writing it fails and is only logged.
            sqlNameList.add(portalSchemeSqlName);
            String portalSchemeSqlContent = portalSchemeFile.getSql();
            String checkMainPath = DevportalUtil.checkFilePath(mainPath);
            // Example: mainPath "/tmp/pkg/demo" and script "wb_portal_scheme_100_<time>.sql" give
            // "/tmp/pkg/demo/preinsdata/wb_portal_scheme_100_<time>.sql".
            String pageSchemeFilePath = FileUtils.cleanString(checkMainPath + File.separator
                    + PREINSDATA + File.separator + portalSchemeSqlName);
            String pageSchemeXmlPath = FileUtils.cleanString(checkMainPath + File.separator
                    + PREINSDATA + File.separator + "xml");
            File pageSchemeFile = new File(pageSchemeFilePath);
            File pageSchemeParentFile = pageSchemeFile.getParentFile();
            if (!pageSchemeParentFile.exists()) {
                pageSchemeParentFile.mkdirs();
            }

            //创建sql
            Path customZipPath = Paths.get(pageSchemeFilePath);
            // An existing file of the same name is kept unchanged. Names carry a second-resolution
            // timestamp, so only a repeat within the same second for the same id collides.
            if (!pageSchemeFile.exists()) {
                try (OutputStreamWriter writer = new OutputStreamWriter(Files.newOutputStream(customZipPath), StandardCharsets.UTF_8)) {
                    writer.write(portalSchemeSqlContent);
                } catch (Exception e) {
                    setErrorLog(e);
                }
            }
            Map<String, StringWriter> xmlMap = portalSchemeFile.getXmlMap();
            //存在xml内容时，则创建xml
            if (null == xmlMap || xmlMap.isEmpty()) {
                continue;
            }
            hasXml = true;
            for (Map.Entry<String, StringWriter> portalSchemeEntry : xmlMap.entrySet()) {
                String xmlName = portalSchemeEntry.getKey();
                StringWriter xmlContent = portalSchemeEntry.getValue();
                String xmlFilePath = FileUtils.cleanString(pageSchemeXmlPath + File.separator + xmlName);
                XMLWriter writer = null;
                try {
                    // The XML text is reparsed and pretty-printed as UTF-8 with
                    // setTrimText(false), so whitespace inside text nodes is kept.
                    Document document = SAXReaderUtil.parseText(xmlContent.toString());
                    OutputFormat format = OutputFormat.createPrettyPrint();
                    format.setEncoding(StandardCharsets.UTF_8.name());
                    format.setTrimText(false);
                    File xmlPathFile = new File(pageSchemeXmlPath);
                    if (!xmlPathFile.exists()) {
                        xmlPathFile.mkdirs();
                    }
                    Path customXmlPath = Paths.get(FileUtils.cleanString(DevportalUtil.checkFilePath(xmlFilePath)));
                    writer = new XMLWriter(Files.newOutputStream(customXmlPath), format);
                    writer.write(document);
                } catch (Exception e) {
                    setErrorLog(e);
                } finally {
                    // The writer is closed in finally, so a failure in write still releases the
                    // file. A close failure is only logged.
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException ioException) {
                            setErrorLog(ioException);
                        }
                    }
                }
            }
        }
        return hasXml;
    }

    /**
     * 创建datamodel下的数据模型文件(datamodel.xml)
     * 待开发包返回
     * @param bizAppId 应用ID
     * @param selectAppNum 应用number
     * @param bizCloudNum 业务云number
     * @param appVersion 版本号
     * @param zipPath zip压缩包路径
     */
    @Deprecated
    public static void createDataModelXML(String bizAppId, String selectAppNum, String bizCloudNum, String appVersion, String zipPath) {
        // Writes zipPath/datamodel/datamodel.xml for a single app. It has a Package root named
        // after the cloud, a ver element and an app element with one item describing the app.
        // bizAppId does not affect the output.
        zipPath = DevportalUtil.checkFilePath(zipPath);
        String dataModelPath = FileUtils.cleanString(zipPath + File.separator + DATAMODEL + File.separator + "datamodel.xml");
        Path customZipPath = Paths.get(dataModelPath);

        try(OutputStream out = Files.newOutputStream(customZipPath)){
           TransformerHandler transformerHandle = getTransformerHandler(out);

            AttributesImpl attrImple = new AttributesImpl();
            AttributesImpl rootImple = new AttributesImpl();
            transformerHandle.startDocument();
            //创建Package下的需要属性，节点
            transformerHandle.characters(FOURBLANK.toCharArray(), 0, 1);
            // dev, sys and wfs in any letter case are written as the cloud "bos"; any other number
            // is used unchanged.
            if(bizCloudNum.equalsIgnoreCase("dev")||bizCloudNum.equalsIgnoreCase("sys")||bizCloudNum.equalsIgnoreCase("wfs")){
                bizCloudNum = "bos";
            }
            rootImple.addAttribute("", "", SOURCE_NAME, STRINGCOSTANT, bizCloudNum);
            transformerHandle.startElement("", "", SOURCE_PACKAGE, rootImple);
            //创建ver下的节点
            createElementWithoutAttribute(transformerHandle, null, FOURBLANK, appVersion, SOURCE_VER);
            //创建app
            transformerHandle.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());
            // attrImple is still empty when the app element starts, and SAX reads attributes at
            // startElement time. The id, name, pkname and path attributes added next therefore
            // appear only on the item element. Moving these addAttribute calls above this line
            // would copy them onto app as well.
            transformerHandle.startElement("", "", SOURCE_APP, attrImple);
            // For selectAppNum "demo" in cloud "bos", the item gets id and name "demo", pkname
            // "bos-demo" and path "main/demo".
            attrImple.addAttribute("", "", SOURCE_ID, STRINGCOSTANT, selectAppNum);
            attrImple.addAttribute("", "", SOURCE_NAME, STRINGCOSTANT, selectAppNum);
            attrImple.addAttribute("", "", SOURCE_PKNAME, STRINGCOSTANT, bizCloudNum + "-" + selectAppNum);
            attrImple.addAttribute("", "", SOURCE_PATH, STRINGCOSTANT, "main/" + selectAppNum);
            //<item/>
            transformerHandle.characters(EIGHTBLANK.toCharArray(), 0, EIGHTBLANK.length());
            transformerHandle.startElement("", "", SOURCE_ITEM, attrImple);
            transformerHandle.endElement("", "", SOURCE_ITEM);
            //</app>
            transformerHandle.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());
            transformerHandle.endElement("", "", SOURCE_APP);
            //</Package>
            transformerHandle.endElement("", "", SOURCE_PACKAGE);
            transformerHandle.endDocument();
        } catch (IOException |SAXException|TransformerConfigurationException e) {
            setErrorLog(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 创建datamodel下的数据模型文件(datamodel.xml)
     * @param appId 应用ID
     * @param appFileNameSet appidSet
     * @param datamodelPath 数据模型的导出路径
     */
    public static void createDataModelXML(String appId, Set<String> appFileNameSet,
                                          String datamodelPath) {

        // Writes datamodel.xml for one app, with one item per entry of appFileNameSet. Each item
        // shares the pkname "<cloud>-<app>" and has path main/<fileName>. The version comes from
        // getAppVerion.
        AppMetadata appMetaData = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        // Both the app number and the cloud number are lowercased, so pkname and ver lookups
        // always use lowercase numbers.
        String appNum = appMetaData.getNumber().toLowerCase();
        String cldId = appMetaData.getBizCloudID();
        DynamicObject cldObj = BusinessDataServiceHelper.loadSingleFromCache(cldId, "bos_devportal_bizcloud",
                SOURCE_NUMBER);
        String cldNum = cldObj.getString(SOURCE_NUMBER).toLowerCase();
        List<String> bosAppNumList = Arrays.asList("dev", "sys", "wfs");
        // As in the deprecated overload, the dev, sys and wfs clouds are written as "bos"; for
        // example, cloud "SYS" becomes "sys" and then "bos".
        cldNum = bosAppNumList.contains(cldNum) ? "bos" : cldNum;

        String dataModelPath = FileUtils.cleanString(String.format("%1$s%2$s%3$s", datamodelPath,
                File.separator, "datamodel.xml"));
        Path dataModelXmlFilePath = Paths.get(dataModelPath);

        // The datamodel directory must already exist, because no directories are created here.
        try(OutputStream out = Files.newOutputStream(dataModelXmlFilePath)) {
            TransformerHandler handler = getTransformerHandler(out);
            handler.startDocument();
            handler.characters(FOURBLANK.toCharArray(), 0, 1);
            AttributesImpl rootImple = new AttributesImpl();
            rootImple.addAttribute("", "", SOURCE_NAME, STRINGCOSTANT, cldNum);
            handler.startElement("", "", SOURCE_PACKAGE, rootImple);

            //创建ver下的节点
            createElementWithoutAttribute(handler, null, FOURBLANK, getAppVerion(appNum), SOURCE_VER);

            //创建app
            handler.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());
            AttributesImpl appAttrImple = new AttributesImpl();
            handler.startElement("", "", SOURCE_APP, appAttrImple);
            // The set's iteration order decides the item order, and an empty set leaves an empty
            // app element. For example, cloud "bos", app "demo" and file "demo" give id="demo",
            // name="demo", pkname="bos-demo" and path="main/demo".
            for (String appFileName : appFileNameSet) {
                AttributesImpl attrImple = new AttributesImpl();
                //创建app下的item节点
                attrImple.addAttribute("", "", SOURCE_ID, STRINGCOSTANT, appFileName);
                attrImple.addAttribute("", "", SOURCE_NAME, STRINGCOSTANT, appFileName);
                attrImple.addAttribute("", "", SOURCE_PKNAME, STRINGCOSTANT, String.format("%1$s-%2$s", cldNum, appNum));
                attrImple.addAttribute("", "", SOURCE_PATH, STRINGCOSTANT, String.format("main/%s", appFileName));
                handler.characters(EIGHTBLANK.toCharArray(), 0, EIGHTBLANK.length());
                handler.startElement("", "", SOURCE_ITEM, attrImple);
                handler.endElement("", "", SOURCE_ITEM);
            }

            //</app>
            handler.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());
            handler.endElement("", "", SOURCE_APP);

            //</Package>
            handler.endElement("", "", SOURCE_PACKAGE);
            handler.endDocument();
        } catch (IOException |SAXException|TransformerConfigurationException e) {
            setErrorLog(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 获取版本信息
     * @param appNum appNum
     * @return version
     */
    private static String getAppVerion(String appNum) {
        // Starts from the database version. If the app number exists in bos_devportal_bizapp, the
        // version is cleared to "", and then an app-specific version replaces it when one is
        // found. An existing app without its own version therefore gets "", which
        // createElementWithoutAttribute writes as an empty ver element. A blank appNum keeps the
        // database version.
        String version = DBVersion.getVer();
        if (StringUtils.isNotBlank(appNum)) {
            QFilter filter = new QFilter(SOURCE_NUMBER, "=", appNum);
            if (QueryServiceHelper.exists("bos_devportal_bizapp", new QFilter[]{filter})) {
                version="";
            }
            String appVer = DBVersion.getAppVer(appNum);
            if (StringUtils.isNotBlank(appVer)) {
                version = appVer;
            }
        }
        return version;
    }

    /**
     * 生成对应的kdpkgs.xml文件
     * @param appPackageNames			appPackageNames kdpkg格式的应用包，用于获取应用信息和填充kdpkg下的数据
     * @param dmMD5Vals					dmMD5Vals 数据模型MD5的值
     * @param zipPath					zipPath 压缩包路径
     * @param jarMsg					jarMsg jar包信息
     * @param staticSourceMsg			staticSourceMsg 静态文件信息
     * @param customList				customList 自定义控件集合信息
     * @param formView					formView 插件对应视图
     * @param pageCache					pageCache 插件缓存
     * @param dataModel					dataModel 数据模型
     * @param descriptionControl		descriptionControl 描述控件
     * @param nameControl				nameControl 开发包名称
     */
    @Deprecated
    public static void createKdpkgsXML(List<String>  appPackageNames, Map<String, String> dmMD5Vals, String zipPath,
                                       Map<String, String> jarMsg, Map<String, String> staticSourceMsg,
                                       List<String> customList, IFormView formView, IPageCache pageCache, IDataModel dataModel,
                                       Control descriptionControl, Control nameControl) {

        // Packs the three flat maps into the dm/jar/staticResource structure and delegates with no
        // SHA values. The callee therefore writes no secret elements.
        Map<String, Map<String, String>> md5Vals = new HashMap<>(16);
        md5Vals.put(DM, dmMD5Vals);
        md5Vals.put(JAR, jarMsg);
        md5Vals.put(STATICRESOURCE, staticSourceMsg);
       createKdpkgsXML( appPackageNames, md5Vals, null, zipPath, customList, formView, pageCache, dataModel, descriptionControl, nameControl);
    }

    /**
     * 生成对应的kdpkgs.xml文件（待弃用）
     * @param appPackageNames			appPackageNames kdpkg格式的应用包用于获应用信息和填充kdpkg下的数据
     * @param md5Vals	                md5Vals 开发包MD5，包括数据模型, jar包, 静态资源, 自定义控件
     * @param shaVals                   shaVals 开发包SHA值，包括数据模型, jar包, 静态资源, 自定义控件
     * @param zipPath					zipPath 压缩包路径
     * @param customList				customList 自定义控件集合信息
     * @param formView					formView 插件对应视图
     * @param pageCache					pageCache 插件缓存
     * @param dataModel					dataModel 数据模型
     * @param descriptionControl		descriptionControl 描述控件
     * @param nameControl				nameControl 开发包名称
     */
    @Deprecated
    public static void createKdpkgsXML(List<String>  appPackageNames, Map<String, Map<String, String>> md5Vals, Map<String, Map<String, String>> shaVals,
                                       String zipPath, List<String> customList, IFormView formView, IPageCache pageCache,
                                       IDataModel dataModel, Control descriptionControl, Control nameControl) {

        // A null md5Vals or shaVals becomes empty maps. When the outer map is present but lacks a
        // key, the lookup yields null, and the later uses check for null only on some of these
        // maps.
        Map<String, String> dmMD5Vals = md5Vals == null ? new HashMap<>(16) : md5Vals.get(DM);
        Map<String, String> jarMsg = md5Vals == null ? new HashMap<>(16) : md5Vals.get(JAR);
        Map<String, String> staticSourceMsg = md5Vals == null ? new HashMap<>(16) : md5Vals.get(STATICRESOURCE);

        Map<String, String> dmSHAVals = shaVals == null ? new HashMap<>(16) : shaVals.get(DM);
        Map<String, String> jarSHAMsg = shaVals == null ? new HashMap<>(16) : shaVals.get(JAR);
        Map<String, String> staticSourceSHAMsg = shaVals == null ? new HashMap<>(16) : shaVals.get(STATICRESOURCE);
        Map<String, String> customSHAMsg = shaVals == null ? new HashMap<>(16) : shaVals.get(CUSTOMSTATIC);

        // The output is zipPath/kdpkgs.xml. The method also rewrites the product and per-app
        // version rows in the metadata database while the XML is being written.
        zipPath = DevportalUtil.checkFilePath(zipPath);
        String packagePath = FileUtils.cleanString(zipPath + File.separator + "kdpkgs.xml");
        Path customZipPath = Paths.get(packagePath);
        try (OutputStream fileOutputStream = Files.newOutputStream(customZipPath);) {
            TransformerHandler transformerHandle = getTransformerHandler(fileOutputStream);
            AttributesImpl rootImple = new AttributesImpl();
            AttributesImpl productImple = new AttributesImpl();
            AttributesImpl staticResImple = new AttributesImpl();
            transformerHandle.startDocument();
            // The root isv attribute and the product version row use the current environment's ISV
            // id. The product element further down uses the ISV of the app named by the form's
            // bizappid parameter.
            String isvString = ISVService.getISVInfo().getId();
            transformerHandle.characters(FOURBLANK.toCharArray(), 0, 1);
            rootImple.addAttribute("", "", SOURCE_ATTR_ISV, STRINGCOSTANT, isvString);
            transformerHandle.startElement("", "", SOURCE_KDPKGS, rootImple);
            // Writes <format ver="1.1"/> with no text, since the text argument is blank.
            createElementWithAttribute(transformerHandle, FOURBLANK, "", SOURCE_FORMAT, SOURCE_ATTR_VER, STRINGCOSTANT, "1.1");
            //创建description节点
            transformerHandle.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());
            transformerHandle.startElement("", "", SOURCE_DESCRIPTION, null);
            //创建time节点
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dataFormat = sdf.format(new Date());
            createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, dataFormat, SOURCE_TIME);
            //创建content节点
            String description = "";
            // The description is read from the model's pacckdescription field only when a
            // description control is passed; otherwise the content element is empty.
            if (descriptionControl != null) {
                OrmLocaleValue localeValue=(OrmLocaleValue)dataModel.getValue("pacckdescription");
                description=localeValue.getLocaleValue();
            }
            createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, description, SOURCE_CONTENT);
            transformerHandle.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());
            transformerHandle.endElement("", "", SOURCE_DESCRIPTION);
            transformerHandle.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());
            //更新当前开发包版本到数据库
            String packageVersion = (String) dataModel.getValue("pkversion");
            // 更新T_META_PKPRODUCTVERSION表的数据
            List<String> productSqlList = new ArrayList<>();
            //删除Isv产品的旧数据
            String delProductSql = String.format("delete from T_META_PKPRODUCTVERSION where FISV = '%s' and FPRODUCTNUMBER = '%s';", isvString, COSMIC_CUS + isvString);
            //插入Isv产品数据
            List<Object[]> productSqlParameters = new ArrayList<>();
            // The insert carries a freshly generated id, the ISV, the product number
            // cosmic_cus_<isv>, the localized product name, the current time and the package
            // version.
            String insertProductSql = "insert into T_META_PKPRODUCTVERSION (FID,FISV,FPRODUCTNUMBER,FPRODUCTNAME,FUPGRADETIME,FVERSION) values (?,?,?,?,?,?)";
            productSqlParameters.add(new SqlParameter[] {
                    new SqlParameter(":FID", Types.BIGINT, DB.genLongId("T_META_PKPRODUCTVERSION")),
                    new SqlParameter(":FISV", Types.VARCHAR, isvString),
                    new SqlParameter(":FPRODUCTNUMBER", Types.VARCHAR, COSMIC_CUS + isvString),
                    new SqlParameter(":FPRODUCTNAME", Types.VARCHAR, ResManager.loadKDString("金蝶云苍穹(二开)", "AppPackageUtil_8", "bos-devportal-plugin", new Object[0])),
                    new SqlParameter(":FUPGRADETIME", Types.TIMESTAMP, new Timestamp(System.currentTimeMillis())),
                    new SqlParameter(":FVERSION", Types.VARCHAR, packageVersion)
            });
            // The delete for this ISV's product row is handed to DevportalUtil.insertDevVersion
            // before the insert batch runs, so each run leaves the newly inserted row for the
            // product.
            productSqlList.add(delProductSql);
            DevportalUtil.insertDevVersion(productSqlList);
            DB.executeBatch(DBRoute.meta, insertProductSql, productSqlParameters);
            //通过bizAppId获取到产品isv
            String bizAppId = (String) formView.getFormShowParameter().getCustomParam(BIZAPPID);
            // Looks up the app through the replaceable appMetaServiceHelper. A bizappid that
            // matches no app makes appmeta null and the next line throws.
            AppMetadata appmeta = appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            String appIsv = appmeta.getIsv();

            // The product name is cosmic_cus_ followed by the app's ISV. The attribute type is
            // left empty here, unlike the typed root attribute.
            productImple.addAttribute("", "", SOURCE_NAME, "", COSMIC_CUS + appIsv);
            productImple.addAttribute("", "", SOURCE_NAMECN, "", ResManager.loadKDString("金蝶云苍穹(二开)", "AppPackageUtil_8", "bos-devportal-plugin", new Object[0]));
            productImple.addAttribute("", "", SOURCE_ATTR_VER, "", packageVersion);

            transformerHandle.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());
            transformerHandle.startElement("", "", SOURCE_PRODUCT, productImple);

            Map<String, String> appMap = new HashMap<>(appPackageNames.size());
            // Generates one id per package name in advance; dbIds[i] is consumed in list order as
            // i advances in the loop.
            long[] dbIds = DB.genLongIds("T_META_PACKAGEAPPVERSION", appPackageNames.size());
            int i = 0;
            for (String appPackageName : appPackageNames) {
                // The app number is the second dash-separated part of the package name: "bos-demo"
                // gives "demo", and so does "bos-demo-x". A name without a dash throws
                // ArrayIndexOutOfBoundsException.
                String appNum = appPackageName.split("-")[1];
                List<String> sqlList = new ArrayList<>();
                String delSql = String.format("delete from T_META_PACKAGEAPPVERSION where FAPPID = '%s';", appNum);
                List<Object[]> appSqlParameters = new ArrayList<>();
                String insertAppSql = "insert into T_META_PACKAGEAPPVERSION (FID,FAPPID,FUPGRADETIME,FDBVERSION) values (?,?,?,?)";
                appSqlParameters.add(new SqlParameter[] {
                        new SqlParameter(":FID", Types.BIGINT, dbIds[i]),
                        new SqlParameter(":FAPPID", Types.VARCHAR, appNum),
                        new SqlParameter(":FUPGRADETIME", Types.TIMESTAMP, new Timestamp(System.currentTimeMillis())),
                        new SqlParameter(":FDBVERSION", Types.VARCHAR, packageVersion)
                });
                i++;
                // The delete for the same FAPPID runs before the insert, so only the newly
                // inserted row remains.
                sqlList.add(delSql);
                DevportalUtil.insertDevVersion(sqlList);

                DB.executeBatch(DBRoute.meta, insertAppSql, appSqlParameters);

                transformerHandle.characters(EIGHTBLANK.toCharArray(), 0, EIGHTBLANK.length());

                transformerHandle.startElement("", "", SOURCE_APP, null);

                createElementWithoutAttribute(transformerHandle, null, TWELVEBLANK, appNum, SOURCE_NAME);
                createElementWithoutAttribute(transformerHandle, null, TWELVEBLANK, packageVersion, SOURCE_ATTR_VER);
                createElementWithoutAttribute(transformerHandle, null, TWELVEBLANK, appNum, SOURCE_APPIDS);
                createElementWithoutAttribute(transformerHandle, null, TWELVEBLANK, "", SOURCE_DEPENDON);

                // A 10-character hex id taken from a random UUID with dashes removed. It names
                // this app's data-model kdpkg and starts its resource list.
                String appUUID = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
                StringBuilder dmUUID = new StringBuilder();
                dmUUID.append(appUUID);
                // appMap ties each package name to its uuid for the kdpkg blocks written after the
                // product element. As a HashMap it does not keep the order of appPackageNames.
                appMap.put(appPackageName, appUUID);

                // Jar values here must be "appNum-md5". Matching jars get a uuid appended, making
                // "appNum-md5-uuid", and the jar loop below splits on that. A jar that matches no
                // app keeps two parts and gets a fresh uuid in the jar loop.
                if (!jarMsg.isEmpty()) {
                    for (Map.Entry<String, String> jarEntry : jarMsg.entrySet()) {
                        String jarKey = jarEntry.getKey();
                        String jarVal = jarEntry.getValue();
                        String jarAppNum = jarVal.split("-")[0];
                        if(appNum.equals(jarAppNum)){
                            String jarUUID = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
                            dmUUID.append(',');
                            dmUUID.append(jarUUID);
                            //重新处理jarVal值
                            jarMsg.put(jarKey, jarVal + "-" + jarUUID);
                        }
                    }
                }

                // The resource text is the app uuid followed by the uuids of its jars, for example
                // "<appUUID>,<jarUUID1>,<jarUUID2>". The app with no jars gets the bare app uuid.
                createElementWithoutAttribute(transformerHandle, null, TWELVEBLANK, dmUUID.toString(), SOURCE_RESOURCE);

                transformerHandle.characters(EIGHTBLANK.toCharArray(), 0, EIGHTBLANK.length());
                transformerHandle.endElement("", "", SOURCE_APP);
            }
            transformerHandle.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());
            transformerHandle.endElement("", "", SOURCE_PRODUCT);
            if(!appMap.isEmpty()) {
                // The lambda cannot throw the checked SAXException, so any failure is logged and
                // rethrown as KDBizException.
                appMap.forEach((appPackageName, appUUID) -> {
                    try {
                        transformerHandle.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());
                        transformerHandle.startElement("", "", SOURCE_KDPKG, null);
                        String dmName = appPackageName + ".zip";
                        createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, appUUID, SOURCE_KDPKG_ID);
                        // Data-model MD5 values are looked up by the bare package name, such as
                        // "bos-demo". The newer overload looks them up by "bos-demo.zip" instead.
                        String dmMD5Val = dmMD5Vals.get(appPackageName);
                        if (StringUtils.isNotBlank(dmMD5Val)) {
                            createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, dmMD5Val, SOURCE_MD5);
                        }
                        // A blank or missing SHA value leaves out the secret element, so packages
                        // without SHA input differ only by that element.
                        String dmSHAVal = dmSHAVals == null ? "" : dmSHAVals.get(appPackageName);
                        if (StringUtils.isNotBlank(dmSHAVal)) {
                            createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, dmSHAVal, SECRET);
                        }
                        createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, dmName, SOURCE_NAME);
                        createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, DM, SOURCE_KDPKG_TYPE);
                        createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, DM + "/",
                                SOURCE_SOURCEPATH);
                        transformerHandle.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());
                        transformerHandle.endElement("", "", SOURCE_KDPKG);
                    } catch (Exception e2) {
                        setErrorLog(e2);
                        throw new KDBizException(e2.getMessage());
                    }
                });
            }

            if(jarMsg != null && jarMsg.size() > 0) {
                for (Map.Entry<String, String> jarEntry : jarMsg.entrySet()) {
                    String jarKey = jarEntry.getKey();
                    String jarVal = jarEntry.getValue();
                    //创建jar包下的kdpgs
                    transformerHandle.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());
                    transformerHandle.startElement("", "", SOURCE_KDPKG, null);
                    // For the value "demo-abc123-0f1e2d3c4b", the MD5 is "abc123" and the uuid is
                    // "0f1e2d3c4b". A two-part value "demo-abc123" gets a new uuid from getUUID.
                    String[] jarStrArr = jarVal.split("-");
                    String jarMD5Value = jarStrArr[1];
                    String jarUUID = jarStrArr.length > 2 ? jarStrArr[2] : getUUID();
                    String jarSHAValue = jarSHAMsg == null ? "" : jarSHAMsg.get(jarKey);
                    createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, jarUUID, SOURCE_KDPKG_ID);
                    createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, jarMD5Value, SOURCE_MD5);
                    if (StringUtils.isNotBlank(jarSHAValue)) {
                        createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, jarSHAValue, SOURCE_SECRET);
                    }
                    createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, jarKey, SOURCE_NAME);
                    createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, JAR, SOURCE_KDPKG_TYPE);
                    createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, JAR + "/",
                            SOURCE_SOURCEPATH);
                    // Only jar kdpkgs get an outputPath, fixed to "cus".
                    createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, "cus",
                            SOURCE_OUTPUTPATH);
                    transformerHandle.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());
                    transformerHandle.endElement("", "", SOURCE_KDPKG);
                }
            }
            // Collects the uuids of all static-resource and custom-control kdpkgs,
            // comma-separated, for the closing staticResource element's resource text.
            StringBuilder staticResource = new StringBuilder();

            if (staticSourceMsg != null && staticSourceMsg.size() > 0) {
                for (Map.Entry<String, String> staticSourceEntry : staticSourceMsg.entrySet()) {
                    String staticSourceName = staticSourceEntry.getKey();
                    String staticSourceMD5Value = staticSourceEntry.getValue();
                    String staticSourceUUID = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
                    // A comma goes before every uuid except the first, so three entries give
                    // "u1,u2,u3".
                    if(StringUtils.isNotBlank(staticResource)){
                        staticResource.append(',');
                        staticResource.append(staticSourceUUID);
                    }else {
                        staticResource.append(staticSourceUUID);
                    }
                    String staticSourceSHAValue = staticSourceSHAMsg == null ? "" : staticSourceSHAMsg.get(staticSourceName);
                    transformerHandle.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());
                    transformerHandle.startElement("", "", SOURCE_KDPKG, null);
                    createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, staticSourceUUID, SOURCE_KDPKG_ID);
                    createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, staticSourceMD5Value, SOURCE_MD5);
                    if (StringUtils.isNotBlank(staticSourceSHAValue)) {
                        createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, staticSourceSHAValue, SOURCE_SECRET);
                    }
                    createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, staticSourceName, SOURCE_NAME);
                    createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, STATICRESOURCE, SOURCE_KDPKG_TYPE);
                    createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, "resource/uploadsource", SOURCE_SOURCEPATH);
                    transformerHandle.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());
                    transformerHandle.endElement("", "", SOURCE_KDPKG);
                }
            }

            //创建自定义控件下的kdpkg
            for (String customStatic : customList) {
                // Each custom-control name gets its own random uuid, listed in the same
                // staticResource text as the uploaded static files.
                String customSourceUUID = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
                if(StringUtils.isNotBlank(staticResource)){
                    staticResource.append(',');
                    staticResource.append(customSourceUUID);
                }else {
                    staticResource.append(customSourceUUID);
                }
                transformerHandle.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());
                transformerHandle.startElement("", "", SOURCE_KDPKG, null);
                createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, customSourceUUID, SOURCE_KDPKG_ID);
                // The custom control's MD5 is taken from the page cache under its name and then
                // removed. A later call for the same name therefore finds no cached value.
                String customSourceMD5Value = pageCache.get(customStatic);
                pageCache.remove(customStatic);
                String customStaticSAHval = customSHAMsg == null ? "" : customSHAMsg.get(customStatic);
                createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, customSourceMD5Value, SOURCE_MD5);
                if (StringUtils.isNotBlank(customStaticSAHval)) {
                    createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, customStaticSAHval, SOURCE_SECRET);
                }
                createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, customStatic, SOURCE_NAME);
                createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, STATICRESOURCE, SOURCE_KDPKG_TYPE);
                createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, "resource/custom", SOURCE_SOURCEPATH);
                transformerHandle.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());
                transformerHandle.endElement("", "", SOURCE_KDPKG);
            }
            //创建staticResource下的节点和属性
            staticResImple.addAttribute("", "", SOURCE_ATTR_VER, "", packageVersion);
            // The closing staticResource element carries the package version. It lists every
            // static and custom uuid written above, or is empty when there were none.
            transformerHandle.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());
            transformerHandle.startElement("", "", STATICRESOURCE, staticResImple);
            createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, staticResource.toString(), SOURCE_RESOURCE);
            transformerHandle.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());
            transformerHandle.endElement("", "", STATICRESOURCE);
            transformerHandle.endElement("", "", SOURCE_KDPKGS);
            transformerHandle.endDocument();

        } catch (TransformerConfigurationException | SAXException | IOException e) {
            setErrorLog(e);
            throw new KDBizException(e.getMessage());
        }

    }

    /**
     * 生成对应的kdpkgs.xml文件
     * @param bizAppId			应用ID，用于获取产品的isv
     * @param packageVersion    应用包的版本号
     * @param description       应用包的描述
     * @param appPackageNames   应用包名称集合
     * @param jarAppNumColl     拥有Jar包的应用number集合
     * @param zipPath			zipPath 压缩包路径
     * @param md5Map	        开发包MD5，包括数据模型, jar包, 静态资源, 自定义控件
     * @param shaMap            开发包SHA值，包括数据模型, jar包, 静态资源, 自定义控件
     */
    public static void createKdpkgsXML(String bizAppId, String packageVersion, String description,
                                       Collection<String> appPackageNames, Collection<String> jarAppNumColl,
                                       String zipPath, Map<String, Map<String, String>> md5Map,
                                       Map<String, Map<String, String>> shaMap) {

        // Either map may be null, and each inner map may be missing. Every later use checks for
        // null, so absent categories simply produce no kdpkg elements.
        Map<String, String> dmMD5Msg = md5Map == null ? null : md5Map.get(DM);
        Map<String, String> jarMD5Msg = md5Map == null ? null : md5Map.get(JAR);
        Map<String, String> staticSourceMsg = md5Map == null ? null : md5Map.get(STATICRESOURCE);
        Map<String, String> cusCtrlMD5Msg = md5Map == null ? null : md5Map.get(CUSTOMSTATIC);

        Map<String, String> dmSHAMsg = shaMap == null ? null : shaMap.get(DM);
        Map<String, String> jarSHAMsg = shaMap == null ? null : shaMap.get(JAR);
        Map<String, String> staticSourceSHAMsg = shaMap == null ? null : shaMap.get(STATICRESOURCE);
        Map<String, String> cusCtrlSHAMsg = shaMap == null ? null : shaMap.get(CUSTOMSTATIC);

        //避免MD5相同，但名称不同被覆盖了
        if(jarMD5Msg != null && !jarMD5Msg.isEmpty()){
            // Rewrites every jar value in the caller's map from "appNum-md5" to "appNum-md5-uuid",
            // one random uuid per jar name. The split at index 2 below depends on this. Because
            // the caller's map is changed in place, it holds the suffixed values after the call.
            for (Map.Entry<String, String> jarEntry : jarMD5Msg.entrySet()) {
                String jarName = jarEntry.getKey();
                String jarMD5Val = jarEntry.getValue();
                String jarUUID = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
                jarMD5Msg.put(jarName, jarMD5Val + "-" + jarUUID);
            }
        }

        // The output is zipPath/kdpkgs.xml, replaced if present. Version rows are written to the
        // metadata database along the way, as in the deprecated overload.
        zipPath = DevportalUtil.checkFilePath(zipPath);
        String packagePath = FileUtils.cleanString(String.format("%1$s%2$s%3$s", zipPath, File.separator, "kdpkgs.xml"));
        Path packageZipPath = Paths.get(packagePath);
        try (OutputStream fileOutputStream = Files.newOutputStream(packageZipPath)){
            TransformerHandler transformerHandle = getTransformerHandler(fileOutputStream);

            AttributesImpl rootImple = new AttributesImpl();
            AttributesImpl staticResImple = new AttributesImpl();
            transformerHandle.startDocument();
            transformerHandle.characters(FOURBLANK.toCharArray(), 0, 1);
            // The root isv attribute and the saved product version use this environment ISV. The
            // product element below uses the ISV of the app identified by bizAppId.
            String isvId = ISVService.getISVInfo().getId();
            rootImple.addAttribute("", "", SOURCE_ATTR_ISV, STRINGCOSTANT, isvId);
            transformerHandle.startElement("", "", SOURCE_KDPKGS, rootImple);
            createElementWithAttribute(transformerHandle, FOURBLANK, "", SOURCE_FORMAT, SOURCE_ATTR_VER, STRINGCOSTANT, "1.1");

            //创建description节点
            transformerHandle.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());
            transformerHandle.startElement("", "", SOURCE_DESCRIPTION, null);

            //创建time节点
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dataFormat = sdf.format(new Date());
            createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, dataFormat, SOURCE_TIME);

            //创建content节点
            createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, description, SOURCE_CONTENT);
            transformerHandle.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());
            transformerHandle.endElement("", "", SOURCE_DESCRIPTION);
            AttributesImpl productImple = new AttributesImpl();
            // The product version row is saved before the product element is written. A database
            // failure there ends the method before any app element exists.
            transformerHandle.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());

            //保存Isv产品的版本信息
            saveProductVerInfo(isvId, packageVersion);

            //通过bizAppId获取到产品的isv
            AppMetadata appmeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            String appIsv = appmeta.getIsv();
            // Example: app ISV "abc" gives the product name "cosmic_cus_abc".
            String productNum = String.format("cosmic_cus_%s", appIsv);

            productImple.addAttribute("", "", SOURCE_NAME, "", productNum);
            productImple.addAttribute("", "", SOURCE_NAMECN, "", ResManager.loadKDString("金蝶云苍穹(二开)", "AppPackageUtil_8", "bos-devportal-plugin", new Object[0]));
            productImple.addAttribute("", "", SOURCE_ATTR_VER, "", packageVersion);

            transformerHandle.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());
            transformerHandle.startElement("", "", SOURCE_PRODUCT, productImple);

            //保存每个开发包所对应的应用信息
            Map<String, String> appMap = new HashMap<>(appPackageNames.size());
            // One pre-generated id per package name, consumed in iteration order of
            // appPackageNames through the counter i.
            long[] dbIds = DB.genLongIds("T_META_PACKAGEAPPVERSION", appPackageNames.size());
            int i = 0;
            for (String appPackageName : appPackageNames) {
                // The second dash-separated part is the app number, so "bos-demo" yields "demo".
                // It keys both the version row and the jar matching.
                String appNum = appPackageName.split("-")[1];
                List<String> sqlList = new ArrayList<>();
                String delSql = String.format("delete from T_META_PACKAGEAPPVERSION where FAPPID = '%s';", appNum);
                List<Object[]> appSqlParameters = new ArrayList<>();
                String insertAppSql = "insert into T_META_PACKAGEAPPVERSION (FID,FAPPID,FUPGRADETIME,FDBVERSION) values (?,?,?,?)";
                appSqlParameters.add(new SqlParameter[] {
                        new SqlParameter(":FID", Types.BIGINT, dbIds[i]),
                        new SqlParameter(":FAPPID", Types.VARCHAR, appNum),
                        new SqlParameter(":FUPGRADETIME", Types.TIMESTAMP, new Timestamp(System.currentTimeMillis())),
                        new SqlParameter(":FDBVERSION", Types.VARCHAR, packageVersion)
                });
                i++;
                // The delete built from delSql runs before the insert, so only the row just
                // inserted remains for this FAPPID.

                //保存应用在系列化执行中改动的版本号
                sqlList.add(delSql);
                // The delete for this app's version row runs through insertDevVersion before the
                // batch insert, statement by statement on the meta route.
                insertDevVersion(sqlList);
                DB.executeBatch(DBRoute.meta, insertAppSql, appSqlParameters);

                //创建节点和属性
                String appUUID = getUUID();
                StringBuilder dmUUID = new StringBuilder();
                dmUUID.append(appUUID);
                appMap.put(appPackageName, appUUID);
                // When this app owns jars, only the first jar whose value starts with this app
                // number joins its resource list, because of the break. The app is then removed
                // from the caller's jarAppNumColl, so what remains are apps that have jars but no
                // data-model package.
                if (jarAppNumColl != null && !jarAppNumColl.isEmpty() && jarAppNumColl.contains(appNum)) {
                    /**
                     * 合并jar: 一个jar只能被一个应用包包含
                     * 一对多概率不存在
                     * Map之前对jar的MD5值做了处理
                     */
                    if(jarMD5Msg != null && !jarMD5Msg.isEmpty()) {
                        for (Map.Entry<String, String> jarEntry : jarMD5Msg.entrySet()) {
                            String jarMD5Val = jarEntry.getValue();
                            String jarAppNum = jarMD5Val.split("-")[0];
                            String jarUUID = jarMD5Val.split("-")[2];
                            if (appNum.equals(jarAppNum)) {
                                dmUUID.append(',').append(jarUUID);
                                break;
                            }
                        }
                    }
                    // Removing the number here changes the caller's collection. After the loop it
                    // holds only the apps handled by the standalone-jar block below.
                    jarAppNumColl.remove(appNum);
                }
                // Writes the app element with resource text such as "<appUUID>" or
                // "<appUUID>,<jarUUID>".
                createAppAttr(transformerHandle, appNum, packageVersion, dmUUID.toString());
            }
            //拥有独立jar包的应用更新
            if (jarAppNumColl != null && !jarAppNumColl.isEmpty()) {
                // Each leftover app gets an app element whose resource lists all its jars. For
                // example, "demo-m1-u1" and "demo-m2-u2" build "u1,u2,", and the trailing comma is
                // removed to give "u1,u2".
                for (String jarAppNum : jarAppNumColl) {
                    StringBuilder jarUUIDBuf = new StringBuilder();
                    if(jarMD5Msg != null && !jarMD5Msg.isEmpty()) {
                        for (Map.Entry<String, String> jarEntry : jarMD5Msg.entrySet()) {
                            String jarMD5Val = jarEntry.getValue();
                            String tmpJarAppNum = jarMD5Val.split("-")[0];
                            String jarUUID = jarMD5Val.split("-")[2];
                            if (jarAppNum.equals(tmpJarAppNum)) {
                                jarUUIDBuf.append(jarUUID).append(",");
                            }
                        }
                    }
                    // An app listed in jarAppNumColl with no matching jar value gets no app
                    // element at all.
                    if (jarUUIDBuf.length() > 0) {
                        jarUUIDBuf.deleteCharAt(jarUUIDBuf.lastIndexOf(","));
                        createAppAttr(transformerHandle, jarAppNum, packageVersion, jarUUIDBuf.toString());
                    }
                }
            }

            transformerHandle.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());
            transformerHandle.endElement("", "", SOURCE_PRODUCT);
            if (!appMap.isEmpty()) {
                String sourcePath = String.format("%s/",DM);
                for (Map.Entry<String, String> entry : appMap.entrySet()) {
                    String appUUID = entry.getValue();
                    String name = String.format("%s.zip", entry.getKey());
                    // Data-model hashes are looked up under "<package>.zip". For example,
                    // "bos-demo" uses the key "bos-demo.zip", which is also the kdpkg name.
                    String dmMD5Val = dmMD5Msg == null ? "" : dmMD5Msg.get(name);
                    String dmSHAVal = dmSHAMsg == null ? "" : dmSHAMsg.get(name);
                    createKdpkgAttr(transformerHandle, appUUID, name, dmMD5Val, dmSHAVal, DM, sourcePath, null);
                }
            }

            if (jarMD5Msg != null && !jarMD5Msg.isEmpty()) {
                String sourcePath = String.format("%s/",JAR);
                for (Map.Entry<String, String> jarEntry : jarMD5Msg.entrySet()) {
                    String jarKey = jarEntry.getKey();
                    String jarVal = jarEntry.getValue();
                    String[] jarStrArr = jarVal.split("-");
                    // The values were rewritten above, so index 1 is the MD5 and index 2 is the
                    // uuid already used in the app resource lists. The same uuid therefore ties
                    // the jar kdpkg to its app.
                    String jarMD5Value = jarStrArr[1];
                    String jarUUID = jarStrArr[2];
                    String jarSHAValue = jarSHAMsg == null ? "" : jarSHAMsg.get(jarKey);
                    createKdpkgAttr(transformerHandle, jarUUID, jarKey, jarMD5Value, jarSHAValue, JAR, sourcePath,
                            "cus");
                }
            }

            // Static-resource and custom-control uuids are collected here, comma-separated, for
            // the final staticResource element.
            StringBuilder staticResource = new StringBuilder();
            if (staticSourceMsg != null && !staticSourceMsg.isEmpty()) {
                String sourcePath = "resource/uploadsource";
                for (Map.Entry<String, String> staticSourceEntry : staticSourceMsg.entrySet()) {
                    String staticSourceUUID = getUUID();
                    String staticSourceName = staticSourceEntry.getKey();
                    String staticSourceMD5Value = staticSourceEntry.getValue();
                    if(StringUtils.isNotBlank(staticResource)){
                        staticResource.append(',');
                        staticResource.append(staticSourceUUID);
                    } else {
                        staticResource.append(staticSourceUUID);
                    }
                    String staticSourceSHAValue = staticSourceSHAMsg == null ? "" : staticSourceSHAMsg.get(staticSourceName);
                    createKdpkgAttr(transformerHandle, staticSourceUUID, staticSourceName, staticSourceMD5Value, staticSourceSHAValue,
                            STATICRESOURCE, sourcePath, null);
                }
            }

            // Custom controls are written with the staticResource type but the source path
            // "resource/custom". Their MD5 comes from the map, not from a page cache.
            if (cusCtrlMD5Msg != null && !cusCtrlMD5Msg.isEmpty()) {
                String sourcePath = "resource/custom";
                for (Map.Entry<String, String> cusCtrlEntry : cusCtrlMD5Msg.entrySet()) {
                    String customSourceUUID = getUUID();
                    String cusCtrlName = cusCtrlEntry.getKey();
                    String cusCtrlMD5Val = cusCtrlEntry.getValue();
                    String cusCtrlSHAVal = cusCtrlSHAMsg == null ? "" : cusCtrlSHAMsg.get(cusCtrlName);
                    if(StringUtils.isNotBlank(staticResource)){
                        staticResource.append(',');
                        staticResource.append(customSourceUUID);
                    } else {
                        staticResource.append(customSourceUUID);
                    }
                    createKdpkgAttr(transformerHandle, customSourceUUID, cusCtrlName, cusCtrlMD5Val, cusCtrlSHAVal,
                            STATICRESOURCE, sourcePath, null);
                }
            }
            //创建staticResource下的节点和属性
            staticResImple.addAttribute("", "", SOURCE_ATTR_VER, "", packageVersion);
            transformerHandle.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());
            transformerHandle.startElement("", "", STATICRESOURCE, staticResImple);
            createElementWithoutAttribute(transformerHandle, null, EIGHTBLANK, staticResource.toString(), SOURCE_RESOURCE);
            transformerHandle.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());
            transformerHandle.endElement("", "", STATICRESOURCE);
            transformerHandle.endElement("", "", SOURCE_KDPKGS);
            transformerHandle.endDocument();

        } catch (Exception e) {
            // Any failure, whether XML, metadata lookup or database, is logged and rethrown as
            // KDBizException carrying only the message.
            setErrorLog(e);
            throw new KDBizException(e.getMessage());
        }
    }

    private static void saveProductVerInfo(String isvId, String packageVer) {
        //更新T_META_PKPRODUCTVERSION表的数据
        List<String> productSqlList = new ArrayList<>();
        // Example: ISV "abc" gives the product number "cosmic_cus_abc", used both to delete the
        // old row and to insert the new one.
        String productNum = String.format("cosmic_cus_%s", isvId);
        //删除Isv产品的旧数据
        String delProductSql = String.format("delete from T_META_PKPRODUCTVERSION where FISV = '%s' and FPRODUCTNUMBER = '%s';", isvId, productNum);
        //插入Isv产品数据
        List<Object[]> productSqlParameters = new ArrayList<>();
        String insertProductSql = "insert into T_META_PKPRODUCTVERSION (FID,FISV,FPRODUCTNUMBER,FPRODUCTNAME,FUPGRADETIME,FVERSION) values (?,?,?,?,?,?)";
        productSqlParameters.add(new SqlParameter[] {
                new SqlParameter(":FID", Types.BIGINT, DB.genLongId("T_META_PKPRODUCTVERSION")),
                new SqlParameter(":FISV", Types.VARCHAR, isvId),
                new SqlParameter(":FPRODUCTNUMBER", Types.VARCHAR, productNum),
                new SqlParameter(":FPRODUCTNAME", Types.VARCHAR, ResManager.loadKDString("金蝶云苍穹(二开)", "AppPackageUtil_8", "bos-devportal-plugin", new Object[0])),
                new SqlParameter(":FUPGRADETIME", Types.TIMESTAMP, new Timestamp(System.currentTimeMillis())),
                new SqlParameter(":FVERSION", Types.VARCHAR, packageVer)
        });
        // The delete runs first through insertDevVersion, then the single-row batch insert, so the
        // product keeps only the new row.
        productSqlList.add(delProductSql);
        insertDevVersion(productSqlList);
        DB.executeBatch(DBRoute.meta, insertProductSql, productSqlParameters);
    }

    /**
     * Executes each SQL string on the meta route in list order, without parameters. An empty list
     * does nothing. The first failure stops the remaining statements and is rethrown as a
     * KDException with the SQL error code.
     */
    private static void insertDevVersion(List<String> sqlList) {
        List<SqlObject> list = new ArrayList<>();
        sqlList.forEach(sql -> {
            list.add(new SqlObject(sql, null));
        });
        if (list.size() > 0) {
            try {
                for (SqlObject sqlObject : list) {
                    DB.execute(DBRoute.meta, sqlObject.getSql(), null);
                }
            } catch (Exception e) {
                logger.info(e.getMessage());
                throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format(
                        "Error:%s. sql:%s", e.getMessage(), "insertAppVersion")});
            }
        }
    }

    /**
     * Removes the dashes from a random UUID and keeps its first 10 hex characters; every kdpkg id
     * and resource entry in the newer writer comes from here.
     */
    private static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    /**
     * Writes one product app element indented eight spaces, with children at twelve: name and
     * appids both hold appNum, ver holds the package version, dependon is empty and resource holds
     * the uuid list.
     */
    private static void createAppAttr(TransformerHandler handler, String appNum,
                                      String packageVersion, String uuids) throws SAXException {
        handler.characters(EIGHTBLANK.toCharArray(), 0, EIGHTBLANK.length());
        handler.startElement("", "", SOURCE_APP, null);
        createElementWithoutAttribute(handler, null, TWELVEBLANK, appNum, SOURCE_NAME);
        createElementWithoutAttribute(handler, null, TWELVEBLANK, packageVersion, SOURCE_ATTR_VER);
        createElementWithoutAttribute(handler, null, TWELVEBLANK, appNum, SOURCE_APPIDS);
        createElementWithoutAttribute(handler, null, TWELVEBLANK, "", SOURCE_DEPENDON);
        createElementWithoutAttribute(handler, null, TWELVEBLANK, uuids, SOURCE_RESOURCE);
        handler.characters(EIGHTBLANK.toCharArray(), 0, EIGHTBLANK.length());
        handler.endElement("", "", SOURCE_APP);
    }

    /**
     * Writes one kdpkg element. id, name, type and sourcePath are always present, while md5,
     * secret and outputPath appear only when their value is non-blank.
     */
    private static void createKdpkgAttr(TransformerHandler handler, String uuid, String name,
                                        String md5Val, String shaVal, String type, String sourcePath,
                                        String outputPath)
            throws SAXException {
        handler.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());
        handler.startElement("", "", SOURCE_KDPKG, null);
        createElementWithoutAttribute(handler, null, EIGHTBLANK, uuid, SOURCE_KDPKG_ID);
        if(StringUtils.isNotBlank(md5Val)){
            createElementWithoutAttribute(handler, null, EIGHTBLANK, md5Val, SOURCE_MD5);
        }
        if(StringUtils.isNotBlank(shaVal)){
            createElementWithoutAttribute(handler, null, EIGHTBLANK, shaVal, SOURCE_SECRET);
        }
        createElementWithoutAttribute(handler, null, EIGHTBLANK, name, SOURCE_NAME);
        createElementWithoutAttribute(handler, null, EIGHTBLANK, type, SOURCE_KDPKG_TYPE);
        createElementWithoutAttribute(handler, null, EIGHTBLANK, sourcePath, SOURCE_SOURCEPATH);
        if(StringUtils.isNotBlank(outputPath)){
            createElementWithoutAttribute(handler, null, EIGHTBLANK, outputPath,
                    SOURCE_OUTPUTPATH);
        }
        handler.characters(FOURBLANK.toCharArray(), 0, FOURBLANK.length());
        handler.endElement("", "", SOURCE_KDPKG);
    }

    /**
     * Builds a SAX-driven identity transformer that serializes events to the given stream as
     * indented UTF-8 XML. The caller keeps ownership of the stream and closes it, as every writer
     * here does through try-with-resources.
     */
    public static TransformerHandler getTransformerHandler(OutputStream fileOutputStream) throws TransformerConfigurationException {
        Result reultXml = new StreamResult(fileOutputStream);
        SAXTransformerFactory saxTransformerFactory = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
        // Under the JAXP rules an empty value for these two properties permits no protocol for
        // external DTDs or stylesheets, so the transformer fetches neither.
        saxTransformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        saxTransformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        TransformerHandler transformerHandle = saxTransformerFactory.newTransformerHandler();
        Transformer transformer = transformerHandle.getTransformer();
        // Indentation is switched on in addition to the explicit whitespace the writers emit. The
        // characters calls decide the line layout of most elements.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformerHandle.setResult(reultXml);
        return transformerHandle;
    }

    /**
     * 创建节点
     *
     * @param transformerHandle 文档输出handler
     * @param attributesImple   当前节点属性
     * @param blankLength       标签前的空白
     * @param endLength         元素的文本内容（可选，空白时不写入）
     * @param elementName       元素名称
     * @throws SAXException
     */
    public static void createElementWithoutAttribute(TransformerHandler transformerHandle, AttributesImpl attributesImple,
                                                     String blankLength, String endLength, String elementName) throws SAXException {
        AttributesImpl attriImple = null;
        // Callers pass null when the element has no attributes; that case takes a fresh empty
        // attribute set.
        if (StringUtils.isBlank(attributesImple)) {
            attriImple = new AttributesImpl();
        } else {
            attriImple = attributesImple;
        }
        transformerHandle.characters(blankLength.toCharArray(), 0, blankLength.length());
        transformerHandle.startElement("", "", elementName, attriImple);
        // Blank text writes no character events, so the element is empty. dependon with "" and ver
        // with "" from getAppVerion both come out this way.
        if (StringUtils.isNotBlank(endLength)) {
            transformerHandle.characters(endLength.toCharArray(), 0, endLength.length());
        }
        transformerHandle.endElement("", "", elementName);
    }

    /**
     * 创建有属性的节点
     *
     * @param transformerHandle 文档输出handler
     * @param blankLength       标签前的空白
     * @param endLength         元素的文本内容（可选，空白时不写入）
     * @param elementName       元素名称
     * @param attributeName     属性名称
     * @param attributeType     属性类型
     * @param attributeValue    元素属性对应的值
     * @throws SAXException
     */
    public static void createElementWithAttribute(TransformerHandler transformerHandle, String blankLength,
                                                  String endLength, String elementName, String attributeName, String attributeType, String attributeValue) throws SAXException {
        // Writes one element with a single attribute and optional text, for example <format
        // ver="1.1"/> when the text is blank.
        AttributesImpl attriImple = new AttributesImpl();
        transformerHandle.characters(blankLength.toCharArray(), 0, blankLength.length());
        attriImple.addAttribute("", "", attributeName, attributeType, attributeValue);
        transformerHandle.startElement("", "", elementName, attriImple);
        if (StringUtils.isNotBlank(endLength)) {
            transformerHandle.characters(endLength.toCharArray(), 0, endLength.length());
        }
        transformerHandle.endElement("", "", elementName);
    }

    /**
     * 获取数据库中的Isv产品下一个开发包应该自增的进位iter
     * 自定义Isv产品的版本号为  big.minor.iter  即大版本.次版本.迭代版本
     * big.minor跟随环境的版本号跟随系统大版本，iter需要在开发包生成后自动+1
     *
     */
    public static String getDevPorductVersion() {
        // Computes the next package version "major.minor.iter". major.minor always comes from the
        // system product version, or from the database version when that is blank. iter is one
        // more than either the stored package iter or the system iter, and is padded to three
        // digits.
        String dbVersion = DBVersion.getVer();
        String isv = ISVService.getISVInfo().getId();
        String productNum = COSMIC_CUS + isv;
        SqlParameter[] sysProductParams = new SqlParameter[2];
        sysProductParams[0] = new SqlParameter(":FISV", Types.VARCHAR, isv);
        sysProductParams[1] = new SqlParameter(":FPRODUCTNUMBER", Types.VARCHAR, productNum);
        //获取Isv的系统Isv版本号，供应应该递增的大版本和次版本号
        String sysProductSql = "select FVERSION from t_bas_industry_version where FISV = ? and FPRODUCTNUMBER = ?";
        // The system product version for this ISV's cosmic_cus_ product. When it is blank, the
        // database version is used in its place.
        String sysProductVersion = DevportalUtil.selectSourceVersion(sysProductSql, sysProductParams, "");
        if (StringUtils.isBlank(sysProductVersion)) {
            sysProductVersion = dbVersion;
        }
        //取大版本（如7.6）
        String[] sysProductInfo = sysProductVersion.split("\\.");
        // Example: "7.6.003" splits into ["7","6","003"], giving sysProductBig "7.6", the
        // concatenated value 76 and the iter "003".
        String sysProductBig = sysProductInfo[0] + "." + sysProductInfo[1];
        Integer sysProductBigVal = Integer.valueOf(new StringBuilder(sysProductInfo[0]).append(sysProductInfo[1]).toString());
        String sysProductIter = sysProductInfo[sysProductInfo.length - 1];

        //获取数据库中的版本号，供应应该递增的次版本号
        String devProductSql = "select FVERSION from t_meta_pkproductversion where FISV = ? and FPRODUCTNUMBER = ?";
        // The version last stored by saveProductVerInfo for the same ISV and product. When none is
        // stored, it equals the system version, so the comparison below uses the system iter.
        String devProductVersion = DevportalUtil.selectSourceVersion(devProductSql, sysProductParams, "");
        if (StringUtils.isBlank(devProductVersion)) {
            devProductVersion = sysProductVersion;
        }
        //取大版本和次版本
        String[] devProductInfo = devProductVersion.split("\\.");
        Integer devProductBigVal = Integer.valueOf(new StringBuilder(devProductInfo[0]).append(devProductInfo[1]).toString());
        String devProductIter = devProductInfo[devProductInfo.length - 1];

        // The major and minor parts are compared as concatenated digits. System "8.0.002" (80)
        // against stored "7.6.010" (76) takes the system branch, giving iter 2+1 = 3.
        if (sysProductBigVal > devProductBigVal) {
            //若系统大版本高于开发包数据库存储大版本，取原大版本号，重置次版本号为系统迭代版本号+1
            devProductIter = String.valueOf(Integer.valueOf(sysProductIter) + 1);
        } else {
            // With equal or lower system major/minor, stored "7.6.004" against system "7.6.003"
            // gives 4 >= 3, so iter becomes 5. Stored "7.6.002" against system "7.6.003" takes the
            // system iter + 1 = 4 instead.
            int devProductIterVal = Integer.parseInt(devProductIter);
            int sysProductIterVal = Integer.parseInt(sysProductIter);
            if (StringUtils.isNotBlank(devProductIter) && devProductIterVal >= sysProductIterVal) {
                //若系统版本低于开发包版本，使用数据库中的iter+1
                devProductIter = String.valueOf(Integer.valueOf(devProductIter) + 1);
            } else {
                //若系统高于当前次版本，使用系统的version
                devProductIter = String.valueOf(Integer.valueOf(sysProductIter) + 1);
            }
        }

        //处理版本号小于三位时
        String newPKIterVersion = "";
        // Pads to three digits: "5" becomes "005" and "12" becomes "012". Three or more digits are
        // kept, so "1000" stays "1000". With the first example this returns "7.6.005".
        if (devProductIter.length() == 1) {
            newPKIterVersion = "00" + devProductIter;
        } else if (devProductIter.length() == 2) {
            newPKIterVersion = "0" + devProductIter;
        } else {
            newPKIterVersion = devProductIter;
        }
        // The major.minor part is always the system's, never the stored one, so a system upgrade
        // moves every later package onto the new major.minor.
        return sysProductBig + "." + newPKIterVersion;
    }

    /**
     * 获取一级节点
     *
     * */
    public static JSONArray getFirNodes() {
        // Returns seven first-level tree nodes in fixed order: business cloud, app info, page,
        // script, bill type, coding rule and app workbench. Each has a localized name, an id of
        // the form "<kind>#firmenu" and a number key.
        JSONArray jsonArray = new JSONArray();
        JSONObject cloudObject = putObjToArr(ResManager.loadKDString("业务云", "AppPackageUtil_5", "bos-devportal-plugin", new Object[0]), CLOUD_ID, CLOUD_NUM);
        jsonArray.add(cloudObject);
        JSONObject appObject = putObjToArr(ResManager.loadKDString("应用信息(包括菜单、功能分组)", "AppPackageUtil_0", "bos-devportal-plugin", new Object[0]), APP_ID, APP_NUM);
        jsonArray.add(appObject);
        JSONObject pageObject = putObjToArr(ResManager.loadKDString("页面", "AppPackageUtil_1", "bos-devportal-plugin", new Object[0]), PAGE_ID, PAGE_NUM);
        jsonArray.add(pageObject);
        JSONObject scriptObject = putObjToArr(ResManager.loadKDString("脚本", "AppPackageUtil_2", "bos-devportal-plugin", new Object[0]), SCRIPT_ID, SCRIPT_NUM);
        jsonArray.add(scriptObject);
        JSONObject billTypeObject = putObjToArr(ResManager.loadKDString("单据类型", "AppPackageUtil_3", "bos-devportal-plugin", new Object[0]), BILLTYPE_ID, BILLTYPE_NUM);
        jsonArray.add(billTypeObject);
        JSONObject codeRuleObject = putObjToArr(ResManager.loadKDString("编码规则", "AppPackageUtil_4", "bos-devportal-plugin", new Object[0]), CODERULE_ID, CODERULE_NUM);
        jsonArray.add(codeRuleObject);
        JSONObject workBenchObject = putObjToArr(ResManager.loadKDString("应用工作台", "AppPackageUtil_7", "bos-devportal-plugin", new Object[0]), WORKBENCH_ID, WORKBENCH_NUM);
        jsonArray.add(workBenchObject);

        return jsonArray;

    }

    /**
     * jsonArray放置节点属性的jsonobject
     * @param name          节点的中文名称
     * @param id            特定的id
     * @param num           特定的number
     * @return JSONObject
     */
    public static JSONObject putObjToArr(String name, String id, String num) {
        // Each node object has exactly the keys name, id and number.
        JSONObject homeObject = new JSONObject();
        homeObject.put(SOURCE_NAME, name);
        homeObject.put(SOURCE_ID, id);
        homeObject.put(SOURCE_NUMBER, num);
        return homeObject;

    }

    /**
     * 获取节点对应的数据id、数据name、和业务云应用的id
     * @param sourceList    元数据默认的数据源
     * @param selectNodeMap 元数据数据源携带的唯一id、数据id和业务应用的id
     * @param bizParent     业务应用的id，可以匹配节点的数据id和业务云应用的id
     * @param selectAppIdList 所有相关的应用数据
     * @param num           业务应用的id在bizParent对应的下标
     */
    public static void pushSourceToCollection(List<Map<String, Object>> sourceList,
                                              Map<String, Object> selectNodeMap, String bizParent, List<String> selectAppIdList, int num) {
        // The node map is always appended, while the app id is added to selectAppIdList only once.
        // The duplicate check is a linear contains on the list.
        sourceList.add(selectNodeMap);
        // Example: bizParent "appmeta#firmenu#123" with num 2 gives "123". An index past the last
        // "#"-part throws ArrayIndexOutOfBoundsException.
        String bizAppId = bizParent.split("#")[num];
        if (!selectAppIdList.contains(bizAppId)) {
            selectAppIdList.add(bizAppId);
        }
    }

    /**获取勾选的树形节点的子节点数据
     * @param treeNode 树形节点数据
     * @param treeNodeList 更新后的树形节点id集合
     * */
    public static void getTreeNodeChildren(TreeNode treeNode, List<String> treeNodeList){
        // Collects ids depth first, parent before children. A tree A with children B (child C) and
        // D yields A, B, C, D. Recursion depth equals tree depth.
        String treeNodeId = treeNode.getId();
        treeNodeList.add(treeNodeId);
        List<TreeNode> childTreeNodeList = treeNode.getChildren();
        if(childTreeNodeList != null) {
            for (TreeNode childTreeNode : childTreeNodeList) {
                getTreeNodeChildren(childTreeNode, treeNodeList);
            }
        }
    }

    //**********组件方案处理 start*************//

    /**
     * 导出单个页面方案数据脚本的导出
     *
     * @param mainPageIds 主页面ids
     */
    public static Map<Long, PortalSchemeFile> exportPageScheme(List<Long> mainPageIds) {
        // For each main page id, builds one SQL script that first deletes the page's card configs
        // and layout with their language rows, then re-inserts them from the current database. It
        // also collects any XML the script builder returns. The result is keyed by page id.
        PreInsDataScriptBuilder cardConfigLangBuilder = new PreInsDataScriptBuilder();
        PreInsDataScriptBuilder layoutLangBuilder = new PreInsDataScriptBuilder();
        PreInsDataScriptBuilder cardConfigBuilder = new PreInsDataScriptBuilder();
        PreInsDataScriptBuilder layoutBuilder = new PreInsDataScriptBuilder();
        // The four result maps are reused across pages and cleared after each table, so nothing
        // from one page's export carries into the next.
        Map<String, Object> layoutMap = new HashMap<>();
        Map<String, Object> layoutLangMap = new HashMap<>();
        Map<String, Object> cardConfigMap = new HashMap<>();
        Map<String, Object> cardConfigLangMap = new HashMap<>();
        Map<Long, PortalSchemeFile> portalSchemeFileMap = new HashMap<>(mainPageIds.size());
        for (Long mainPageId : mainPageIds) {
            //需要处理的sql
            StringBuilder sqlBuilder = new StringBuilder();
            String mainPageIdVal = String.valueOf(mainPageId);
            // The deletes go child-language rows first: card config language rows, card configs,
            // layout language rows, then the layout itself. Each statement ends in NEXTLINE.
            sqlBuilder.append("DELETE FROM T_BAS_CARDCONFIG_L WHERE FID IN (SELECT FID FROM T_BAS_CARDCONFIG WHERE FMAINPAGEID = ").append(mainPageIdVal).append(")").append(NEXTLINE);
            sqlBuilder.append("DELETE FROM T_BAS_CARDCONFIG WHERE FMAINPAGEID = ").append(mainPageIdVal).append(NEXTLINE);
            sqlBuilder.append("DELETE FROM T_BAS_MAINPAGELAYOUT_L WHERE FID = ").append(mainPageIdVal).append(NEXTLINE);
            sqlBuilder.append("DELETE FROM T_BAS_MAINPAGELAYOUT WHERE FID = ").append(mainPageIdVal).append(NEXTLINE);
            PortalSchemeFile portalSchemeFile = new PortalSchemeFile();
            // Example: page id 100 gives "wb_portal_scheme_100_<yyyyMMddHHmmss>.sql", stamped with
            // the current local time to the second.
            portalSchemeFile.setFileName("wb_portal_scheme_" + mainPageId + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".sql");

            //导出t_bas_cardconfig_l表
            String selectField3 = "FPKID, FID, FLOCALEID, FCARDTITLE, FCUSTOMNAME  ";
            StringBuilder whereField3 = new StringBuilder();
            whereField3.append("fid in (select fid from t_bas_cardconfig where fmainpageid = ").append(mainPageId).append(')');
            try {
                // genInsertSQLScript returns a map whose "sql" entry is the insert text and whose
                // optional "xml" entry is merged into the scheme's xml map. The inserts follow the
                // same order as the deletes above.
                cardConfigLangMap.putAll(cardConfigLangBuilder.genInsertSQLScript(DBRoute.base, "t_bas_cardconfig_l", selectField3, whereField3.toString(), null, null));
                if (StringUtils.isNotEmpty((String) cardConfigLangMap.get("sql"))) {
                    sqlBuilder.append((String) cardConfigLangMap.get("sql"));
                }
                if (cardConfigLangMap.get("xml") != null) {
                    portalSchemeFile.getXmlMap().putAll((Map) cardConfigLangMap.get("xml"));
                }
                cardConfigLangMap.clear();
            } catch (Exception e) {
                setErrorLog(e);
                // A builder failure is logged and rethrown, which stops the export of every
                // remaining page too.
                throw new KDBizException(e, BosErrorCode.bOS, new Object[]{String.format(KSQLEXCEPTION, e.getMessage())});
            }
            //导出t_bas_cardconfig表
            String selectField2 = "FID, FUSERID, FTYPE, FCONFIG, FMAINPAGEID, FCARDID ";
            StringBuilder whereField2 = new StringBuilder();
            whereField2.append("FMAINPAGEID = ").append(mainPageId);
            try {
                cardConfigMap.putAll(cardConfigBuilder.genInsertSQLScript(DBRoute.base, "t_bas_cardconfig", selectField2, whereField2.toString(), null, null));
                if (StringUtils.isNotEmpty((String) cardConfigMap.get("sql"))) {
                    // Qing-card configs inside the generated inserts are rewritten from card ids
                    // to paths before the SQL is appended; readSql performs the reverse conversion
                    // on deployment.
                    processExportCardConfig(cardConfigMap);
                    sqlBuilder.append((String) cardConfigMap.get("sql"));
                }
                if (cardConfigMap.get("xml") != null) {
                    portalSchemeFile.getXmlMap().putAll((Map) cardConfigMap.get("xml"));
                }
                cardConfigMap.clear();
            } catch (Exception e) {
                setErrorLog(e);
                throw new KDBizException(e, BosErrorCode.bOS, new Object[]{String.format(KSQLEXCEPTION, e.getMessage())});
            }
            //导出t_bas_mainpagelayout_l表
            String selectField1 = "FPKID, FID, FLOCALEID, FNAME ";
            StringBuilder whereField1 = new StringBuilder();
            whereField1.append("FID = ").append(mainPageId);
            try {
                layoutLangMap.putAll(layoutLangBuilder.genInsertSQLScript(DBRoute.base, "t_bas_mainpagelayout_l", selectField1, whereField1.toString(), null, null));
                if (StringUtils.isNotEmpty((String) layoutLangMap.get("sql"))) {
                    sqlBuilder.append((String) layoutLangMap.get("sql"));
                }
                if (layoutLangMap.get("xml") != null) {
                    portalSchemeFile.getXmlMap().putAll((Map) layoutLangMap.get("xml"));
                }
                layoutLangMap.clear();
            } catch (Exception e) {
                setErrorLog(e);
                throw new KDBizException(e, BosErrorCode.bOS, new Object[]{String.format(KSQLEXCEPTION, e.getMessage())});
            }

            //导出t_bas_mainpagelayout表
            String tableName = "t_bas_mainpagelayout";
            String selectField = "FID, FUSERID, FTYPE, FBIZAPPID, FLAYOUT, FNUMBER, FENABLE, FCUSTOMABLE, FISPRESET, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFYTIME, FDISABLERID, FDISABLETIME, FSCHEMETYPE,FFORMNUM, FISMULTIORG ";
            StringBuilder whereField = new StringBuilder();
            whereField.append("FID = ").append(mainPageId);
            try {
                layoutMap.putAll(layoutBuilder.genInsertSQLScript(DBRoute.base, tableName, selectField, whereField.toString(), null, null));
                if (StringUtils.isNotEmpty((String) layoutMap.get("sql"))) {
                    sqlBuilder.append((String) layoutMap.get("sql"));
                }
                if (layoutMap.get("xml") != null) {
                    portalSchemeFile.getXmlMap().putAll((Map) layoutMap.get("xml"));
                }
                layoutMap.clear();
            } catch (Exception e) {
                setErrorLog(e);
                throw new KDBizException(e, BosErrorCode.bOS, new Object[]{String.format(KSQLEXCEPTION, e.getMessage())});
            }
            // The finished script holds the four deletes followed by whatever inserts the four
            // builder calls produced for this page.
            portalSchemeFile.setSql(sqlBuilder.toString());
            portalSchemeFileMap.put(mainPageId, portalSchemeFile);
        }
        return portalSchemeFileMap;
    }

    // 工作台方案导出时，处理轻分析卡片配置
    private static void processExportCardConfig(Map<String, Object> exportCardConfigSqlInfo) {
        // 将轻分析卡片配置中的卡片ID转换为路径
        processExportQingCardConfig(exportCardConfigSqlInfo);
    }

    /**
     * Splits the generated SQL on ";" and drops blank pieces. Each INSERT into t_bas_cardconfig
     * that mentions 'bos_card_qing' has its JSON config passed through the qing service's
     * switchHomepageCardIdToPath. Every piece is re-terminated with ";" and a line separator.
     */
    private static void processExportQingCardConfig(Map<String, Object> exportCardConfigSqlInfo) {
        String allSql = (String) exportCardConfigSqlInfo.get("sql");
        if (StringUtils.isBlank(allSql)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        String[] sqlArr = allSql.split(";");
        for (String curSql : sqlArr) {
            if (StringUtils.isBlank(curSql)) {
                continue;
            }

            StringBuilder curSqlSb = new StringBuilder(curSql);
            if (curSql.contains("INSERT INTO t_bas_cardconfig") && curSql.contains("'bos_card_qing'")) {
                // The JSON runs from the first "'{" to the last "}'". The +1 offsets skip the
                // quotes, so "... '{\"a\":1}' ..." yields "{\"a\":1}" and the quotes stay around
                // the replacement.
                int startIndex = curSql.indexOf("'{");
                int endIndex = curSql.lastIndexOf("}'");
                String configJsonStr = curSql.substring(startIndex + 1, endIndex + 1);
                // The service result replaces exactly the JSON span, and the rest of the statement
                // is kept as generated.
                String resultStr = (String) DispatchServiceHelper.invokeBOSService("qing", "QingService", "switchHomepageCardIdToPath", new Object[]{configJsonStr});
                curSqlSb.replace(startIndex + 1, endIndex + 1, resultStr);
            }
            sb.append(curSqlSb).append(';').append(System.lineSeparator());
        }
        exportCardConfigSqlInfo.put("sql", sb.toString());
    }
    //**********组件方案处理 end*************//

    /**
     * 创建树形节点
     * @param parentId             父节点的id
     * @param dataId            数据id
     * @param nodeText              节点文本
     * @return TreeNode
     */
    public static TreeNode geneConfNode(String parentId, String dataId, String nodeText) {
        // Example: parent "appmeta#firmenu" and data "123" give the node id "appmeta#firmenu#123",
        // which pushSourceToCollection later splits on "#".
        String nodeId = String.format("%1$s#%2$s", parentId, dataId);
        return new TreeNode(parentId, nodeId, nodeText);
    }

    public static void createDataNode(DynamicObjectCollection dataColl, TreeNode parentNode) {
        for (DynamicObject data : dataColl) {

            // Each object becomes a child whose id joins the parent id with the object's primary
            // key and whose text is the localized name field.
            TreeNode dataNode = geneConfNode(parentNode.getId(), data.getPkValue().toString()
                    , data.getLocaleString(SOURCE_NAME).getLocaleValue());
            parentNode.addChild(dataNode);

        }
    }

    //**********预置数据SQL处理 Start*************//

    /**
     * 生成数据的预置SQL,并保存sql文件
     *
     * @param entityNum   实体number
     * @param pkList        主键
     * @param sqlFileName sql文件名称
     * @param expPath     导出路径
     * @retun sql文件导出后的信息：（导出的sql文件名称,导出结果：true=成功，false=失败）
     */
    public static Map<String, Object> expPreInsDataSql(@NotNull String entityNum,
                                                       @NotNull List<String> pkList,
                                                       String sqlFileName,
                                                       @NotNull String expPath) {
        // Writes the preset-data SQL for the given entity rows to expPath. It reports success, and
        // the file name when a file was written, in the returned map. Only IOExceptions are turned
        // into success false with a message; other failures propagate.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("success", true);
        try {
            // The directory, with any missing parents, is created before the file is opened,
            // because saveFile creates no directories.
            File file = new File(expPath).getCanonicalFile();
            if (!file.exists()) {
                file.mkdirs();
            }
            // Without a given name, the file is called "<entityNum>_<current millis>" with no
            // extension.
            sqlFileName = StringUtils.isNotBlank(sqlFileName) ? sqlFileName : String.format("%1$s_%2$s", entityNum, System.currentTimeMillis());
            String sqlContent = genePreInsDataSqlContent(entityNum, pkList, null);
            logger.info(String.format("生成预置sql文件, 名称: %1$s, 大小: %2$s", sqlFileName, sqlContent.length()));
            // Blank SQL writes no file and adds no sqlfilename entry, yet success stays true.
            if (StringUtils.isNotBlank(sqlContent)) {
                String fullPathStr = String.format("%1$s%2$s%3$s", expPath, File.separator, sqlFileName);
                saveFile(sqlContent, fullPathStr);
                resultMap.put("sqlfilename", sqlFileName);
            }
        } catch (IOException e) {
            // The stack trace text becomes the message and is also logged.
            String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
            resultMap.put("success", false);
            resultMap.put("message", errMsg);
            setErrorLog(errMsg);
        }
        return resultMap;
    }

    /**
     * 生成数据预置SQL脚本内容
     *
     * @param entityNum   实体number
     * @param pkList      主键
     * @param excludedFields 排除的字段
     * @return 预置数据SQL脚本内容
     */
    public static String genePreInsDataSqlContent(@NotNull String entityNum,
                                                  @NotNull List<String> pkList,
                                                  Set<String> excludedFields) {
        //获取主表的除了多语言和多选值中字段
        StringBuilder fieldsBuilder = new StringBuilder();
        // Builds the SQL from the entity's main table, named by the entity alias on its database
        // route. Ordinary columns form one insert, multilingual columns go to a "<table>_l"
        // insert, and each multi-basedata field produces its own insert.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNum);
        String dbRouteKey = mainEntityType.getDBRouteKey();
        String tableName = mainEntityType.getAlias();
        Map<String, IDataEntityProperty> propertyMap = mainEntityType.getAllFields();
        Set<String> keySet = propertyMap.keySet();
        Iterator<String> iterator = keySet.iterator();
        List<String> mulLangFieldList = new ArrayList<>(10);
        List<String> mulBaseDataSqlList = new ArrayList<>(10);
        while (iterator.hasNext()) {
            String fieldKey = iterator.next();
            boolean isExportFlag = true;
            // Excluded field keys match case-insensitively, so "FName" excludes "fname".
            if (excludedFields != null && !excludedFields.isEmpty()) {
                for (String excludedFieldkey : excludedFields) {
                    if (StringUtils.equalsIgnoreCase(fieldKey, excludedFieldkey)) {
                        isExportFlag = false;
                        break;
                    }
                }
            }
            if (!isExportFlag) {
                continue;
            }
            DynamicProperty fieldPrpo = (DynamicProperty) mainEntityType.getProperty(fieldKey);
            // Multilingual fields contribute only their column name here; their insert is built
            // later against the language table.
            if (fieldPrpo instanceof MuliLangTextProp) {
                //生成多语言SQL
                mulLangFieldList.add(fieldPrpo.getAlias());
            } else if (fieldPrpo instanceof MulBasedataProp) {
                //生成多选值的sql
                mulBaseDataSqlList.add(geneMulBaseDataSql(pkList, fieldPrpo, null, null));
            } else {
                //生产普通字段，时间字段，基础资料字段，关联实体sql
                fieldsBuilder.append(fieldPrpo.getAlias()).append(", ");
            }
        }
        // Only the last comma is removed, so "FID, FNAME, " becomes "FID, FNAME " and keeps its
        // trailing space.
        fieldsBuilder.deleteCharAt(fieldsBuilder.lastIndexOf(","));
        StringBuilder preInsDataSqlBuilder = new StringBuilder();
        // The main and language inserts come first, followed by each multi-basedata insert on its
        // own CRLF-terminated line.
        preInsDataSqlBuilder.append(genePreInsDataSql(pkList, dbRouteKey, tableName, fieldsBuilder.toString(), mulLangFieldList));
        for (String sqlStr : mulBaseDataSqlList) {
            preInsDataSqlBuilder.append(sqlStr).append("\r\n");
        }
        return preInsDataSqlBuilder.toString();
    }

    /**
     * 生成多选值数据的预置SQL脚本内容
     *
     * @param pkList      主键
     * @param property  当前的主表的多选值
     * @param orderByStr 排序字段
     * @param descStr 排序
     * @return 预置数据SQL脚本内容
     */
    private static String geneMulBaseDataSql(List<String> pkList,
                                             DynamicProperty property,
                                             String orderByStr,
                                             String descStr) {
        // Builds the insert for one multi-basedata field, using the property's alias as its table
        // and the parent entity's route. The columns are FPKID, FID and FBASEDATAID, filtered by
        // the same primary keys.
        StringBuilder sqlBuilder = new StringBuilder();
        String dbRouteKey = property.getParent().getDBRouteKey();
        String table = property.getAlias();
        String fieldStr = "FPKID, FID, FBASEDATAID";
        // Example: pkList ["1001","1002"] gives "FID IN ('1001','1002')", and an empty list gives
        // "FID IN ('')".
        String whereStr = String.format("FID IN ('%s')", String.join("','", pkList));
        //生成主表数据sql
        String insertMulBaseDataSql = genePreInsDataSql(dbRouteKey, table, fieldStr, whereStr, orderByStr, descStr);
        sqlBuilder.append(insertMulBaseDataSql).append("\r\n");
        return sqlBuilder.toString();
    }

    /**
     * 生成表数据的预置SQL脚本内容
     *
     * @param pkList      主键
     * @param dbRouteKey  数据库路由
     * @param tableName   数据库表名称
     * @param fieldsStr   table的全部字段
     * @param mulLangFields   多语言字段
     * @return 预置数据SQL脚本内容
     */
    private static String genePreInsDataSql(List<String> pkList,
                                            String dbRouteKey,
                                            String tableName,
                                            String fieldsStr,
                                            List<String> mulLangFields) {
        // Builds the main-table insert filtered by the primary keys. When multilingual columns
        // exist, it adds an insert for "<table>_l" with FPKID, FID, FLOCALEID and those columns,
        // then ends with a blank line.
        StringBuilder sqlBuilder = new StringBuilder();
        String whereStr = String.format("FID IN ('%s')", String.join("','", pkList));
        //生成主表数据sql
        String insertSql = genePreInsDataSql(dbRouteKey, tableName, fieldsStr, whereStr, null, null);
        sqlBuilder.append(insertSql).append("\r\n");

        if (mulLangFields != null && !mulLangFields.isEmpty()) {
            //生成多语言对应的表数据的sql
            StringBuilder mulLangFieldBuilder = new StringBuilder("FPKID, FID, FLOCALEID, ");
            for (String fieldKey : mulLangFields) {
                mulLangFieldBuilder.append(fieldKey).append(", ");
            }
            mulLangFieldBuilder.deleteCharAt(mulLangFieldBuilder.lastIndexOf(","));
            // Example: table "t_demo" with the language column FNAME gives table "t_demo_l" and
            // the columns "FPKID, FID, FLOCALEID, FNAME ".
            String insertMulLangSql = genePreInsDataSql(dbRouteKey, tableName + "_l", mulLangFieldBuilder.toString(), whereStr, null, null);
            sqlBuilder.append(insertMulLangSql).append("\r\n");
        }
        sqlBuilder.append("\r\n");

        return sqlBuilder.toString();
    }

    /**
     * 生成数据的预置SQL脚本内容
     *
     * @param dbRouteKey  数据库路由
     * @param tableName   数据库表名称
     * @param fieldsStr   table的全部字段
     * @param whereStr    sql的where条件
     * @return 预置数据SQL脚本内容
     */
    private static String genePreInsDataSql(String dbRouteKey,
                                            String tableName,
                                            String fieldsStr,
                                            String whereStr,
                                            String orderByStr,
                                            String descStr) {
        // Each call uses a fresh script builder on DBRoute.of(dbRouteKey) and keeps only the "sql"
        // entry of its result; any XML the builder returns is not used here.
        StringBuilder sqlBuilder = new StringBuilder();
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        Map<String, Object> map =
                builder.genInsertSQLScript(DBRoute.of(dbRouteKey), tableName, fieldsStr, whereStr
                        , orderByStr, descStr);
        String insertSql = (String) map.get("sql");
        sqlBuilder.append(insertSql).append("\r\n");
        return sqlBuilder.toString();
    }

    /**
     * 创建sql保存文件
     *
     * @param content       保存文件内容
     * @param tmpExpPathStr 导出文件地址
     */
    private static void saveFile(String content,
                                 String tmpExpPathStr) throws IOException {
        // Creates or replaces the file as UTF-8 and adds one line separator after the content. The
        // parent directory must already exist.
        Path tmpExpPath = Paths.get(DevportalUtil.checkFilePath(tmpExpPathStr));
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(tmpExpPath), StandardCharsets.UTF_8));
        writer.write(content);
        writer.newLine();
        writer.flush();
        writer.close();
    }


    /**
     * 导出手工或预置sql文件到指定位置
     *
     * @param url         sql文件上传后的缓存地址
     * @param expPath     导出地址
     * @param sqlFileName sql文件名称
     */
    public static void expSql(@NotNull String url, @NotNull String expPath,
                              @NotNull String sqlFileName) {

        try {
            // Copies a cached SQL file, located by url, into expPath/sqlFileName, creating the
            // directory first. An IOException is logged and rethrown unchecked.
            String sqlFileContent = readFileContent(url);
            File expFile = new File(expPath).getCanonicalFile();
            if (!expFile.exists()) {
                expFile.mkdirs();
            }
            // Example: expPath "/tmp/pkg/demo/preinsdata" and "a.sql" give
            // "/tmp/pkg/demo/preinsdata/a.sql".
            String sqlFullPath = String.format("%1$s%2$s%3$s", expPath, File.separatorChar, sqlFileName);
            saveFile(sqlFileContent, sqlFullPath);
            logger.info(String.format("成功将文件(%1$s)导出到目录: %2$s", sqlFileName, expPath));
        } catch (IOException e) {
            setErrorLog(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new RuntimeException(e);
        }

    }

    /**
     * 读取文件内容
     *
     * @param url 文件地址
     * @return 文件内容
     * @throws IOException 异常封装
     */
    public static String readFileContent(String url)
            throws IOException {
        // Reads the whole cached file into one string decoded as UTF-8.
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream inputStream = cache.getInputStream(url);
        return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
    }

    /**
     * 读取文件内容
     *
     * @param zipIn 输入流
     * @return 文件内容
     * @throws IOException 异常封装
     */
    public static String readFileContent(ZipInputStream zipIn) throws IOException {
        // Reads the current zip entry one byte at a time into a newly allocated 20 MiB buffer
        // until the entry ends, then decodes only the filled part as UTF-8.
        int readLength = -1;
        int len = 0;
        byte[] buff = new byte[(int) LIMITSIZ];
        while ((readLength = zipIn.read()) != -1) {
            buff[len] = (byte) readLength;
            len++;
        }
        return new String(buff, 0, len, StandardCharsets.UTF_8);
    }

    /**
     * 读zip文件内容到字节数组
     *
     * @param zipIn 输入流
     * @return 文件内容
     * @throws IOException 异常封装
     */
    public static byte[] readFileContentToByteArr(ZipInputStream zipIn)
            throws IOException {
        // Reads the current zip entry in chunks of up to 20 MiB and gathers them, so the returned
        // array holds the whole entry whatever its size.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int readLength =-1;
        byte[] buff = new byte[(int) LIMITSIZ];
        while ((readLength = zipIn.read(buff, 0, buff.length)) != -1) {
            bos.write(buff,0,readLength);
        }
        byte[] resultArr = bos.toByteArray();
        bos.close();
        return resultArr;
    }

    /**
     * 执行sql文件
     *
     * @param sqlFileContent sql文件内容
     * @return sql文件导出后的信息：（导出结果，导出结果描述）
     */
    public static Map<String, Object> deploySqlFile(String sqlFileContent,
                                                    String sqlFileName,
                                                    String type,
                                                    String separator,
                                                    String dbKey,
                                                    String errorLevel,
                                                    String plugin, String pkName,String appNum,String version) {
        // Splits the SQL text into statements with readSql and hands them to DeployService through
        // exeSql, returning its result map. Only IOException is turned into success false with
        // errorInfo; runtime failures from deployment propagate.
        Map<String, Object> resultMap = new HashMap<>();
        try {
            List<String> sqlList = readSql(sqlFileContent, separator);
            resultMap = exeSql(sqlList, sqlFileName, type,dbKey, errorLevel, plugin, pkName, appNum, version);
        } catch (IOException e) {
            String exceptionStr = ExceptionUtils.getExceptionStackTraceMessage(e);
            setErrorLog(exceptionStr);
            resultMap.put("success", false);
            resultMap.put("errorInfo", exceptionStr);
        }

        return resultMap;
    }

    /**
     * 读取sql文件
     *
     * @param sqlFileContent sql文件内容
     * @param separator sql的分隔符
     * @return sql脚本列表
     */
    private static List<String> readSql(String sqlFileContent, String separator) throws IOException {
        // Splits SQL text into statements. Empty lines, "--" lines and block comments that start a
        // line are skipped. The other lines are joined with spaces until a trimmed line ends with
        // the separator. Text after the last separator is not returned.
        List<String> sqlList = new ArrayList<>();
        StringBuilder sqlBulider = new StringBuilder();
        String line = null;
        boolean isFirstLine = true;
        boolean commentLine = false;
        BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(sqlFileContent.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        while ((line = br.readLine()) != null) {
            // Empty lines are skipped before the check below, so the first non-empty line is the
            // first one examined.
            if (line.length() <= 0) {
                continue;
            }
            // Strips a leading character 65279. isFirstLine becomes false only once such a
            // character is stripped, so the check keeps applying to later lines until one starts
            // with it.
            if (isFirstLine && line.charAt(0) == 65279) {
                line = line.substring(1);
                isFirstLine = false;
            }
            String temp = line.trim();
            if (commentLine) {
                if (temp.endsWith("*/")) {
                    commentLine = false;
                }
                continue;
            }
            if (temp.startsWith("/*")) {
                if (!temp.endsWith("*/")) {
                    commentLine = true;
                }
                continue;
            }
            if (temp.startsWith("--")) {
                continue;
            }
            //分隔符为GO时，分隔符所在行不拼接
            if ((!temp.endsWith(separator)) || (!separator.equals("GO"))) {
                // With separator ";", the line "insert into t values (1);" is appended as " insert
                // into t values (1); " and closes the statement with its semicolon kept. With
                // "GO", the line "GO" closes the statement without being appended.
                if (!Strings.isNullOrEmpty(temp)) {
                    sqlBulider.append(' ').append(line).append(' ');
                }
            }
            //以分隔符结尾
            if (temp.endsWith(separator)) {
                //处理轻分析卡片配置
                String curSql = sqlBulider.toString();
                // On deployment, Qing-card JSON in t_bas_cardconfig inserts is converted back from
                // paths to card ids, reversing processExportQingCardConfig. The same
                // quote-skipping offsets are used.
                if (curSql.contains("INSERT INTO t_bas_cardconfig") && curSql.contains("'bos_card_qing'")) {
                    int startIndex = curSql.indexOf("'{");
                    int endIndex = curSql.lastIndexOf("}'");
                    String configJsonStr = curSql.substring(startIndex + 1, endIndex + 1);
                    String resultStr = (String) DispatchServiceHelper.invokeBOSService("qing", "QingService", "switchHomepageCardPathToId", new Object[]{configJsonStr});
                    sqlBulider.replace(startIndex + 1, endIndex + 1, resultStr);
                }
                // A new builder starts after each statement, so statements never share text.
                sqlList.add(sqlBulider.toString());
                sqlBulider = new StringBuilder();
            }
        }
        return sqlList;
    }

    /**
     * 执行sql文件
     *
     * @param sqlList sql列表
     * @param sqlFileName 数据库脚本名称
     * @param type sql脚本类型
     * @param dbKey 数据库key
     * @param errorLevel 错误等级
     * @param plugin 插件
     * @param pkName 开发包名称
     * @param appNum 应用标识
     * @param version 版本号
     * @return sql文件导出后的信息：（导出结果，导出结果描述）
     */
    private static Map<String, Object> exeSql(List<String> sqlList, String sqlFileName, String type, String
            dbKey, String errorLevel, String plugin, String pkName, String appNum, String version) {
        // Packs the script's context under the keys pkname, appname, version, ksqlname, type,
        // dbkey and el, with plugin only when non-blank. DeployService.deploySql then runs the
        // statements, and its result map is returned unchanged.
        Map<String, Object> sqlParamMap=new HashMap<>();
        sqlParamMap.put("pkname", pkName);
        sqlParamMap.put("appname", appNum);
        sqlParamMap.put("version", version);
        sqlParamMap.put("ksqlname", sqlFileName);
        sqlParamMap.put("type", type);
        sqlParamMap.put("dbkey", dbKey);
        sqlParamMap.put("el", errorLevel);
        if (StringUtils.isNotBlank(plugin)) {
            sqlParamMap.put("plugin", plugin);
        }
        return ServiceFactory.getService(DeployService.class).deploySql(sqlParamMap,sqlList);
    }

    //**********预置数据SQL处理 End*************//

    private static void setErrorLog(String errorLog) {
        // Both overloads log at error level; no method here passes these logs on to callers.
        logger.error(errorLog);
    }

    private static void setErrorLog(Exception e) {
        logger.error(e);
    }

    /**
     * A single-method contract matching AppMetaServiceHelper.loadAppMetadataFromCacheById, so
     * appMetaServiceHelper can wrap the static call.
     */
    interface IAppMetaServiceHelper {
        AppMetadata loadAppMetadataFromCacheById(String bizAppId, boolean runtime);
    }
}
