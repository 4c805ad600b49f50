/*
 * Builds a browsable HTML data dictionary for a chosen set of apps and hands it back as a zip
 * download URL. The constructor queries the apps once into allSelectedCloudApps, creates a working
 * directory named after fileNameNoExt, and unpacks the page templates there. exportHtml first maps
 * every base-data entity to its page link. It then walks clouds, apps, entities and tables: it
 * writes one page per cloud, app and entity, plus an index page of cloud cards. Finally it deletes
 * the templates, zips the directory, stores the zip in the temp file cache and deletes the
 * directory. Every page is made by plain string replacement of %Placeholder% markers in a template
 * read from disk, and all paths derive from getDictDir, so fileNameNoExt must be set before any
 * file work.
 */
package kd.bos.newdevportal.table;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.entity.DBVersion;
import kd.bos.entity.EntityObjectReader;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.dbversion.IndustryVersionServiceHelper;

/**
 * One instance serves one export: its fields are filled in the constructor and read by every
 * builder, and exportHtml is the single public entry that drives the whole run.
 */
public class DataDictHtmlExporter {
    private static final Log LOG = LogFactory.getLog(DataDictHtmlExporter.class);

    private static final String HTML = ".html";
    private static final String FILES = "_files";
    /**
     * Classpath resource unpacked into the working directory by sureUnZipTpl; it supplies the four
     * page templates below and whatever assets the pages reference.
     */
    private static final String DICT_TPL = "dictTpl.zip";
    /**
     * These four template files are read fresh from the working directory each time a page is
     * built, and deleteTemplate removes them before zipping so they are not shipped in the
     * archive.
     */
    private static final String DICT_TPL_CLOUD = "cloud-tpl.html";
    private static final String DICT_TPL_APP = "app-tpl.html";
    private static final String DICT_TPL_ENTITY = "entity-tpl.html";
    private static final String DICT_TPL_INDEX = "index-tpl.html";
    /**
     * Output name of the landing page; it sits at the root of the working directory next to the
     * cloud pages.
     */
    private static final String DICT_INDEX = "index.html";

    /**
     * Alias names used in the select string of the constructor's query and then as keys for
     * DynamicObject.getString; the alias and the lookup key must stay identical.
     */
    private static final String FIELD_NAME_APP_ID = "appId";
    private static final String FIELD_NAME_MASTER_ID = "masterid";
    private static final String FIELD_NAME_APP_NUMBER = "appNumber";
    private static final String FIELD_NAME_APP_NAME = "appName";
    private static final String FIELD_NAME_CLOUD_ID = "cloudId";
    private static final String FIELD_NAME_CLOUD_INHERIT_PATH = "inheritpath";
    private static final String FIELD_NAME_CLOUD_NUMBER = "cloudNumber";
    private static final String FIELD_NAME_CLOUD_NAME = "cloudName";
    private static final String FIELD_NAME_DBROUTE = "dbroute";
    private static final String FIELD_NAME_ENTITY_ID = "id";
    private static final String FIELD_NAME_ENTITY_NUMBER = "number";
    private static final String FIELD_NAME_ENTITY_NAME = "name";
    private static final String FIELD_NAME_ENTITY_DENTITYID = "dentityid";
    private static final String FIELD_NAME_ENTITY_TABLENAME = "tablename";
    private static final String FIELD_NAME_ENTITY_PKFIELDNAME = "pkfieldname";
    private static final String FIELD_NAME_ENTITY_PKFIELDTYPE = "pkfieldtype";
    private static final String FIELD_NAME_ENTITY_MODELTYPE = "modeltype";

    /**
     * Tables whose code equals this value, compared ignoring case, are left out of entity pages by
     * buildEntity.
     */
    private static final String DEFAULT_TABLE_NAME = "t_isv_xxx";

    /**
     * Used with String.replaceAll, which treats both arguments as regex and replacement syntax;
     * the value holds only percent signs, letters and a hyphen, all of which match literally.
     */
    private static final String PLACEHOLDER_ALLTPL_BROWERTITLE = "%Tpl-BrowerTitle%";
    private static final String PLACEHOLDER_CLOUDTPL_TITLE = "%CloudTpl-Title%";
    private static final String PLACEHOLDER_CLOUDTPL_SEARCH = "%CLoudTpl-Search%";

    /**
     * Logo file names are swapped from the zh variant to the en variant inside the templates
     * whenever the current language is neither zh_CN nor zh_TW.
     */
    private static final String LOGO_EN = "detail-logo-en.png";
    private static final String LOGO_ZH = "detail-logo.png";
    private static final String INDEX_LOGO_EN = "logo-en.png";
    private static final String INDEX_LOGO_ZH = "logo.png";


    /**
     * Lower-case cloud identifiers that have their own card image and icon; buildCloudCard falls
     * back to the custom image for any identifier not in this list.
     */
    private List<String> stdIcons = new ArrayList<>(16);

    private String attachmentFilePath;
    private String indexUrl;
    /**
     * Result of the single app query in the constructor; every later lookup of clouds, apps,
     * master/extension links and db routes filters this collection in memory, so its sort order
     * sets the order of clouds and apps in the output.
     */
    private DynamicObjectCollection allSelectedCloudApps;
    /**
     * Computed once by getBizVersion; it is part of the zip name and is written into every cloud
     * page at %Version%.
     */
    private String bizVersion;

    /** 压缩包名，不含扩展名 */
    private String fileNameNoExt;

    private List<String> appIds;

    /**
     * Receives progress percentages and messages from buildIndexPage and, for single-cloud
     * exports, from buildCloud.
     */
    private DataDictExportTask task;

    public static final String COSMIC_BOS = "cosmic_bos"; // 金蝶云·苍穹 基础软件
    public static final String COSMIC_BIZ = "cosmic_biz"; // 金蝶云·苍穹 业务软件
    public static final String CCS_PREFIX = "constellation_"; // 星座

    /**
     * The order of the steps matters: the app query must run before getBizVersion is used in the
     * name, fileNameNoExt must be assigned before getDictDir is first called, and sureUnZipTpl
     * must run before any template is read. A failure to unpack the templates throws out of the
     * constructor.
     */
    public DataDictHtmlExporter(List<String> appIds, DataDictExportTask task) {
        this.appIds = appIds;
        this.task = task;
        QFilter qIds = new QFilter("id", "in", this.appIds);
        QFilter[] filters = new QFilter[]{qIds};
        // Produces aliased columns for the app and its cloud, while masterid and inheritpath keep
        // their own names; dbroute is inserted through the last %s.
        String selectFields = String.format(
                "id as %s,masterid,number as %s,name as %s,bizcloud.id as %s,bizcloud.number as %s,bizcloud.name as %s,%s, inheritpath",
                FIELD_NAME_APP_ID, FIELD_NAME_APP_NUMBER, FIELD_NAME_APP_NAME, FIELD_NAME_CLOUD_ID, FIELD_NAME_CLOUD_NUMBER,
                FIELD_NAME_CLOUD_NAME, FIELD_NAME_DBROUTE);
        // Sorting by cloud sequence and then app sequence decides both the order of cloud cards,
        // because getDistinctClouds keeps the first row per cloud, and the order of apps in each
        // cloud menu.
        allSelectedCloudApps = QueryServiceHelper.query("bos_devportal_bizapp", selectFields, filters,
                "bizcloud.sequence asc, " + "" + "sequence asc");

        RequestContext ctx = RequestContext.getOrCreate();
        String dateStr = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // Shape is /<tenant id>/<account id>/<yyyyMMdd>/<random UUID>; nothing else in this class
        // reads it.
        attachmentFilePath = String.format("/%s/%s/%s/%s", ctx.getTenantId(), ctx.getAccountId(), dateStr, UUID
                .randomUUID
                ().toString());
        bizVersion = getBizVersion();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String currDateTime = dateFormat.format(new Date());
        // The localized pattern takes the version as %1$s and a timestamp to the second as %2$s,
        // so the name changes every second and names both the working directory and the zip file.
        fileNameNoExt = String.format(
                ResManager.loadKDString("金蝶云苍穹%1$s数据字典导出_%2$s", "DataDictHtmlExporter_0",
                        "bos-devportal-new-plugin"), bizVersion, currDateTime);

        String dictDir = getDictDir();
        File file = new File(cleanString(dictDir));
        if (!file.exists()) {
            file.mkdir();
        }
        // Must come before any getXxxTemplate call; if a template file were missing, those getters
        // would create an empty file and pages would be built from an empty string.
        sureUnZipTpl();
        // 有标准图标的云编码，其余云使用 custom 图标
        stdIcons.add("esc");
        stdIcons.add("icc");
        stdIcons.add("fi");
        stdIcons.add("ec");
        stdIcons.add("taxc");
        stdIcons.add("imc");
        stdIcons.add("epm");
        stdIcons.add("tmc");
        stdIcons.add("odc");
        stdIcons.add("hr");
        stdIcons.add("swc");
        stdIcons.add("hrmp");
        stdIcons.add("scmc");
        stdIcons.add("pur");
        stdIcons.add("drp");
        stdIcons.add("occ");
        stdIcons.add("mmc");
        stdIcons.add("qmc");
        stdIcons.add("pccs");
        stdIcons.add("mpscmm");
        stdIcons.add("wfs");
        stdIcons.add("bamp");
        stdIcons.add("eip");
        stdIcons.add("demo");
        stdIcons.add("data");
        stdIcons.add("sit");
        stdIcons.add("ai");
        stdIcons.add("sys");
        stdIcons.add("dev");
        stdIcons.add("bsc");
    }

    /**
     * 生成首页
     */
    private String buildIndexPage(Map<String, String> dictionaries) throws IOException {
        // Writes one HTML file per distinct cloud and collects one card per cloud, then fills the
        // index template. Progress starts at 10 and moves toward 90 by integer division. Each
        // cloud is reported before its own work, so with 4 clouds the reports are 10, 30, 50 and
        // 70. With no clouds the loop and its division never run.
        long beginTime = System.currentTimeMillis();
        String tpl = getIndexTemplate();
        StringBuilder sb = new StringBuilder();
        List<DynamicObject> clouds = getDistinctClouds();
        int cloudCount = clouds.size();
        int progress = 10;
        int curStep = 0;
        for (DynamicObject cloud : clouds) {
            String cloudId = cloud.getString(FIELD_NAME_CLOUD_ID);
            String cloudNumber = cloud.getString(FIELD_NAME_CLOUD_NUMBER);
            String cloudName = cloud.getString(FIELD_NAME_CLOUD_NAME);
            // getIdentify yields the lower-cased cloud number, or the lower-cased name when the
            // number is blank, so cloud "FI" is written as fi.html; buildCloudCard builds the same
            // name for the card's href.
            String cloudHtmlFullFileName = getDictDir() + File.separator + getIdentify(cloudNumber, cloudName) +
                    HTML;
            task.feedbackProgress(progress, String.format(ResManager.loadKDString("正生成云：%s",
                    "DataDictHtmlExporter_1", "bos-devportal-new-plugin"), cloudName), null);

            String cloudContent = buildCloud(cloud, cloudCount, dictionaries);
            if (cloudContent != null) {
                writeHtml2File(cloudContent, cloudHtmlFullFileName);
            }
            // The card is appended for every cloud, whether or not the cloud has any entities, so
            // an index card can point to a page whose menu holds only the home entry.
            sb.append(buildCloudCard(cloud));

            System.out.print("abcde  time:" + (System.currentTimeMillis() - beginTime)/1000 + " s" + " cloud:" + cloudName);
            curStep = curStep + 1;
            // Example with 3 clouds after the second one: 10 + 80 * 2 / 3 = 10 + 160 / 3 = 10 + 53
            // = 63, because the division is integer.
            progress = 10 + 80 * curStep / cloudCount;
        }
        tpl = tpl.replaceAll(PLACEHOLDER_ALLTPL_BROWERTITLE, ResManager.loadKDString("金蝶云苍穹数据字典",
                "DataDictHtmlExporter_26", "bos-devportal-new-plugin"));

        if (Lang.get() != Lang.zh_CN && Lang.get() != Lang.zh_TW) {
            tpl = tpl.replace(INDEX_LOGO_ZH, INDEX_LOGO_EN);
        }
        // The cards are joined in cloud order and replace the single %CloudCard% marker; replace,
        // unlike replaceAll, takes the card HTML literally.
        return tpl.replace("%CloudCard%", sb.toString());
    }


    /**
     * 生成本地基础字典
     */
    private Map<String, String> buildBaseDiction() {
        // Maps the identifier of each base-data entity (the BaseFormModel type) to a relative link
        // to its page, so buildTableColumn can turn a base-data column's remark into a link. Every
        // app is visited, including extension apps, and each app also pulls in its extensions
        // through getAppIdsBy. When the same entity is reached through more than one app, the
        // later put wins, so the last app visited decides the link's folder.
        Map<String, String> dictionaries = new HashMap<>(16);
        List<DynamicObject> clouds = getDistinctClouds();
        for (DynamicObject cloud : clouds) {
            List<DynamicObject> apps = getAppsByCloud(cloud);
            for (DynamicObject app : apps) {
                String appId = app.getString(FIELD_NAME_APP_ID);
                List<String> appIds = getAppIdsBy(appId);
                List<DynamicObject> entities = getEntitiesByApp(appIds);
                for (DynamicObject entity : entities) {
                    String modelType = entity.getString(FIELD_NAME_ENTITY_MODELTYPE);
                    if ("BaseFormModel".equals(modelType)) {
                        String entityNumber = entity.getString(FIELD_NAME_ENTITY_NUMBER);
                        String entityName = entity.getString(FIELD_NAME_ENTITY_NAME);
                        entityName = cleanXSSContent(entityName);
                        String entityIdentify = getIdentify(entityNumber, entityName);

                        String appNumber = app.getString(FIELD_NAME_APP_NUMBER);
                        String appName = app.getString(FIELD_NAME_APP_NAME);
                        appName = cleanXSSContent(appName);
                        String appIdentify = getIdentify(appNumber, appName);

                        String appFilesDir = appIdentify + FILES;
                        String entityHtmlFilename = entityIdentify + HTML;
                        // Links are relative to an entity page that already lives inside some app
                        // folder: app "fi_ap" and entity "ap_invoice" give
                        // ..\fi_ap_files\ap_invoice.html, which climbs to the working directory
                        // and enters the target app's folder.
                        String entityHtmlLink = String.format("..\\%s\\%s", appFilesDir, entityHtmlFilename);
                        dictionaries.put(entityIdentify, entityHtmlLink);
                    }
                }
            }
        }

        return dictionaries;
    }

    /**
     * Renders one anchor card for the index page; doubled percent signs in the template are
     * String.format escapes for the literal 100% in the inline style.
     */
    private String buildCloudCard(DynamicObject cloud) {
        String cloudNumber = cloud.getString(FIELD_NAME_CLOUD_NUMBER);
        String cloudName = cloud.getString(FIELD_NAME_CLOUD_NAME);
        String cloudIdentify = getIdentify(cloudNumber, cloudName);

        String cardTpl = "                <a href=\"%s.html\" target=\"_blank\">\n"
                + "                    <div class=\"cloudCard\"\n"
                + "                        style=\"background: url(images/%s.png) 100%% no-repeat;background-size:100%% 100%%;\">\n"
                + "                        <div class=\"cloudContent\">\n"
                + "                            <div class=\"cloudIcon\">\n"
                + "                                <img src=\"images/%s.svg\" />\n"
                + "                            </div>\n"
                + "                            <span class=\"cloudText\">%s</span>\n"
                + "                        </div>\n"
                + "                    </div>\n"
                + "                </a>";
        // Example: cloud number "FI" gives identifier "fi", which is in stdIcons, so images/fi.png
        // and images/fi.svg are used; an identifier such as "abc" gets images/custom.png and
        // images/custom.svg.
        String icon = stdIcons.contains(cloudIdentify) ? cloudIdentify : "custom";
        return String.format(cardTpl, cleanXSSContent(cloudIdentify), icon, icon, cleanXSSContent(cloudName));
    }

    /**
     * 生成一个云
     */
    private String buildCloud(DynamicObject cloud, int cloudCount, Map<String, String> dictionaries) throws IOException {
        // Builds the cloud page by growing two parallel menus, one for mobile and one for desktop,
        // with the same entries. Each app writes its entity pages and app page as a side effect of
        // the loop, and the filled template is returned to the caller, which writes it to disk.
        String tpl = getCloudTemplate();
        StringBuilder sbMobileMenu = new StringBuilder();
        StringBuilder sbMenu = new StringBuilder();

        String cloudName = cloud.getString(FIELD_NAME_CLOUD_NAME);
        cloudName = cleanXSSContent(cloudName);
        List<DynamicObject> apps = getAppsByCloud(cloud);
        // The cloud name is already HTML-encoded, so escapeJsArg is applied on top for the
        // JavaScript argument, while the visible list text uses the encoded name as is.
        sbMobileMenu.append("<li class=\"mob-nav-one mob-nav-one-home nav-active\" onclick=\"navClick('home','','','")
                .append(escapeJsArg(cloudName)).append("',this, event)\">").append(cloudName).append("</li>\n");
        sbMenu.append("<li class=\"nav-one nav-one-home nav-active\" onclick=\"navClick('home','','','")
                .append(escapeJsArg(cloudName)).append("',this, event)\">").append(
                cloudName).append("</li>\n");

        int progress = 10;
        int curStep = 0;
        StringBuilder sbMobNavOne = new StringBuilder();
        StringBuilder sbNavOne = new StringBuilder();
        for (DynamicObject app : apps) {
            String appId = app.getString(FIELD_NAME_APP_ID);
            String masterId = app.getString(FIELD_NAME_MASTER_ID);
            // Extension apps are skipped here because their entities are folded into their master
            // app's entry through getAppIdsBy below.
            if (StringUtils.isNotBlank(masterId)) {
                continue;
            }
            String appNumber = app.getString(FIELD_NAME_APP_NUMBER);
            String appName = app.getString(FIELD_NAME_APP_NAME);
            appName = cleanXSSContent(appName);
            // The menu label reads name-number, for example "Payables-fi_ap", or just the name
            // when the number is blank.
            String appLongName = appName;
            if (StringUtils.isNotBlank(appNumber)) {
                appLongName += ("-" + appNumber);
            }
            String appIdentify = getIdentify(appNumber, appName);
            String appFilesDir = appIdentify + FILES;
            String appHtmlFilename = appIdentify + HTML;
            // Folder and file names are fixed here from the app row before any renaming to
            // extension values below, so pages stay under the master app's folder even when the
            // menu label shows the extension's name.
            String appHtmlLink = appFilesDir + "\\" + appHtmlFilename; //app-name_files\\app-name.html
            // Per-app progress is only sent when the export has one cloud; with several clouds
            // buildIndexPage reports per cloud instead.
            if (cloudCount == 1) {
                task.feedbackProgress(progress,
                        String.format(ResManager.loadKDString("正生成应用：%s", "DataDictHtmlExporter_2",
                                "bos-devportal-new-plugin"),
                                appName), null);
            }
            try {
                // Returns this app's id plus the id of every selected app whose masterid equals
                // it; the app matches its own id, so the list is not empty here.
                List<String> appIds = getAppIdsBy(appId);
                if (appIds.size() > 0) {
                    // getAppExtNumberName picks the row with the greatest inheritpath, so when
                    // extensions are selected the label and CSS identifier take the extension's
                    // number and name, and otherwise the master's own values come back.
                    Tuple<String, String> appExtNumberName = getAppExtNumberName(appId);
                    appNumber = appExtNumberName.item1;
                    appName = cleanXSSContent(appExtNumberName.item2);
                    appLongName = appName;
                    if (StringUtils.isNotBlank(appNumber)) {
                        appLongName += ("-" + appNumber);
                    }
                    appIdentify = getIdentify(appNumber, appName);
                }
                List<DynamicObject> entities = getEntitiesByApp(appIds);
                // An app with no base or bill entities gets no menu entry and no page; continue
                // also skips the curStep increment, so later progress values are computed as if
                // this app did not count.
                if (entities.size() == 0) {
                    continue;
                }
                boolean navOneAppended = false;
                // 左侧导航连接菜单
                sbMobNavOne.setLength(0);
                sbMobNavOne.append("                                    <li class=\"mob-nav-one ").append(
                        appIdentify).append(" \" name='").append(appIdentify).append("' onclick=\"navClick('app','").append(
                        escapeJsArg(appIdentify)).append("','','").append(escapeJsArg(appLongName)).append("',this, event)\">")
                        .append("<a href=\"").append(appHtmlLink).append("\" target=\"appContent\">").append(
                        appLongName).append("</a>").append("\n");
                sbMobNavOne.append("                                      <ul class=\"flex flex-col space-y-2 \">\n");

                sbNavOne.setLength(0);
                sbNavOne.append("                                    <li class=\"nav-one ").append(appIdentify).append(
                        " \" name='").append(appIdentify).append("' onclick=\"navClick('app','").append(
                        escapeJsArg(appIdentify)).append("','','").append(escapeJsArg(appLongName)).append("',this, event)\">")
                        .append("<a href=\"").append(appHtmlLink).append("\" target=\"appContent\">").append(
                        appLongName).append("</a>").append("\n");
                sbNavOne.append("                                      <ul class=\"flex flex-col space-y-2 \">\n");

                // 该应用下所有的表定义
                String dbRoute = app.getString(FIELD_NAME_DBROUTE);
                long beginTime = System.currentTimeMillis();
                // A missing db route falls back to the "sys" route; one provider call loads tables
                // for the master and all its extensions together.
                TableInfoProvider provider = TableInfoProvider.create(DBRoute.of(dbRoute == null ? "sys" : dbRoute));
                List<DesignerTable> tableInfos = provider.getTableInfoByAppId(appIds);
                System.out.print("abcde       provider.getTableInfoByAppId time:" + (System.currentTimeMillis() - beginTime)/1000 + " s" + " app:" + appName);
                // Entities arriving through both a master and its extensions can repeat; the
                // name-number pair is used as the key so each shows once in the menu and gets one
                // page.
                List<String> existsEntities = new ArrayList<>(16);
                for (DynamicObject entity : entities) {
                    String entityNumber = entity.getString(FIELD_NAME_ENTITY_NUMBER);
                    String entityName = entity.getString(FIELD_NAME_ENTITY_NAME);
                    entityName = cleanXSSContent(entityName);
                    String entityIdentify = getIdentify(entityNumber, entityName);
                    String entityLongName = entityName + "-" + entityNumber;
                    // Tables are matched to the entity by owner entity number ignoring case; an
                    // entity with no matching table still gets a page with an empty table section.
                    List<DesignerTable> tables =
                            tableInfos.stream().filter(t -> entityNumber.equalsIgnoreCase(t.getOwnerEntityNum())).collect(Collectors.toList());
                    if (existsEntities.contains(entityLongName)) {
                        continue;
                    }
                    existsEntities.add(entityLongName);

                    // 一个表导航上层为应用名，这里先判断是否有表生成
                    if (!navOneAppended) {
                        sbMobileMenu.append(sbMobNavOne);
                        sbMenu.append(sbNavOne);
                        navOneAppended = true;
                    }

                    String entityHtmlFilename = entityIdentify + HTML;
                    // Relative to the cloud page at the working directory root, for example
                    // fi_ap_files\ap_invoice.html, using the folder fixed before any extension
                    // renaming.
                    String entityHtmlLink = appFilesDir + "\\" + entityHtmlFilename;

                    sbMobileMenu.append("                                        <li class=\"mob-nav-two ").append(
                            appIdentify).append(" ").append(entityIdentify).append(" \"" + " onclick=\"navClick" +
                            "('entity', '").append(escapeJsArg(appIdentify)).append("','").append(escapeJsArg(entityIdentify)).append("','")
                            .append(escapeJsArg(entityName)).append("',this, event)\">").append("<a href=\"").append(
                            entityHtmlLink).append("\" target=\"appContent\">").append(entityLongName).append(
                            "</a>").append("</li>\n");
                    sbMenu.append("                                        <li class=\"nav-two ").append(appIdentify)
                            .append(" ").append(entityIdentify).append(" \"" + " onclick=\"navClick" + "('entity', " +
                                    "'").append(escapeJsArg(appIdentify)).append("','").append(escapeJsArg(entityIdentify)).append("','")
                            .append(escapeJsArg(entityName)).append("',this, event)\">").append("<a href=\"").append(
                            entityHtmlLink).append("\" target=\"appContent\">").append(entityLongName).append("</a>").append("</li>\n");
                    buildEntity(entity, tables, appIdentify, appFilesDir, entityHtmlFilename, dictionaries);
                }
                if (!navOneAppended) {
                    continue;
                }
                // Closes the nested list and the app item opened by the buffered nav entry, so the
                // menu stays well-formed only when these closings follow the appended entry.
                sbMobileMenu.append("                                      </ul>\n");
                sbMobileMenu.append("                                    </li>\n");
                sbMenu.append("                                      </ul>\n");
                sbMenu.append("                                    </li>\n");

                String dictDir = getDictDir();
                File file = new File(cleanString(dictDir));
                if (!file.exists()) {
                    file.mkdir();
                }
                // The app page is written only after at least one entity has produced a menu
                // entry.
                buildApp(app, appLongName, appFilesDir, appHtmlFilename);
            } catch (Exception ex) {
                LOG.error(ex);
            }
            curStep = curStep + 1;
            // Example with 5 apps after the second: 10 + 80 * 2 / 5 = 42; this value is only used
            // by the next single-cloud progress report.
            progress = 10 + 80 * curStep / (apps.size());
        }
        tpl = tpl.replaceAll(PLACEHOLDER_ALLTPL_BROWERTITLE, ResManager.loadKDString("金蝶云苍穹数据字典",
                "DataDictHtmlExporter_26", "bos-devportal-new-plugin"));
        tpl = tpl.replace(PLACEHOLDER_CLOUDTPL_TITLE, ResManager.loadKDString("苍穹平台数据字典HTML报告",
                "DataDictHtmlExporter_27", "bos-devportal-new-plugin"));
        tpl = tpl.replace(PLACEHOLDER_CLOUDTPL_SEARCH, ResManager.loadKDString("搜索",
                "DataDictHtmlExporter_28", "bos-devportal-new-plugin"));
        // %MobileMenu% and %Menu% get the two menus built above; replace takes the HTML literally.
        tpl = tpl.replace("%MobileMenu%", sbMobileMenu.toString());
        tpl = tpl.replace("%Menu%", sbMenu.toString());
        tpl = tpl.replace("%Version%", bizVersion);
        if (Lang.get() != Lang.zh_CN && Lang.get() != Lang.zh_TW) {
            tpl = tpl.replace(LOGO_ZH, LOGO_EN);
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String currDateTime = dateFormat.format(new Date());
        // The generation date uses the yyyy-MM-dd pattern and is wrapped in a localized label with
        // one %s slot.
        tpl = tpl.replace("%GenerateTime%", String.format(
                ResManager.loadKDString("文档生成日期：%s", "DataDictHtmlExporter_3", "bos-devportal-new-plugin"),
                currDateTime));
        return tpl;
    }

    /**
     * 生成一个应用 html
     */
    private void buildApp(DynamicObject app, String appLongName, String appFilesDir, String appHtmlFilename) throws
            IOException {
        // The app page is a plain template where %cloudName% receives the app's long label; it is
        // written as <identifier>.html inside that app's _files folder, which is created if
        // missing.
        String tpl = getAppTemplate();
        String dir = getDictDir() + File.separator + appFilesDir;
        File dirFile = new File(cleanString(dir));
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        tpl = tpl.replaceAll(PLACEHOLDER_ALLTPL_BROWERTITLE, ResManager.loadKDString("金蝶云苍穹数据字典",
                "DataDictHtmlExporter_26", "bos-devportal-new-plugin"));
        tpl = tpl.replace("%cloudName%", appLongName);

        writeHtml2File(tpl, dir + File.separator + appHtmlFilename);
    }

    private void buildEntity(DynamicObject entity, List<DesignerTable> tables,
                             String appIdentify, String appFilesDir, String entityHtmlFilename, Map<String,
            String> dictionaries) throws IOException {
        // Entity pages are named with the same identifier rule as the menu links in buildCloud, so
        // the link and the file agree: lower-cased number, or name when the number is blank.
        String entityNumber = entity.getString(FIELD_NAME_ENTITY_NUMBER);
        String entityName = entity.getString(FIELD_NAME_ENTITY_NAME);
        entityName = cleanXSSContent(entityName);
        String entityIdentify = getIdentify(entityNumber, entityName);
        String entityLongName = entityName;
        if (StringUtils.isNotBlank(entityNumber)) {
            entityLongName += ("-" + entityNumber);
        }

        String tpl = getEntityTemplate();
        StringBuilder sbTables = new StringBuilder();
        // Each table becomes one div whose classes carry app and entity identifiers, followed by
        // four sections in fixed order: summary, columns, constraints, indexes.
        for (DesignerTable table : tables) {
            if (DEFAULT_TABLE_NAME.equalsIgnoreCase(table.getCode())) {
                continue;
            }
            sbTables.append(ResManager.loadKDString(" <!-- 表:", "DataDictHtmlExporter_4",
            "bos-devportal-new-plugin")).append(cleanXSSContent(table.getName())).append(" -->\n")
                    .append("<div class=\"tbl app ").append(appIdentify).append(" entity ").append(entityIdentify).append(" \">").append("\n");
            buildTableSummary(sbTables, entity, table);
            buildTableDetail(sbTables, entity, table, dictionaries);
            buildConstaints(sbTables, entity, table);
            buildIndexs(sbTables, entity, table);
            sbTables.append("</div>").append("\n");
        }
        // The folder is created here too, because entity pages are written before buildApp runs
        // for the same app.
        String dir = getDictDir() + File.separator + appFilesDir;
        File dirFile = new File(cleanString(dir));
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        // %EntitySummary% is the entity's label, name-number; %Tables% is the concatenated table
        // blocks, which stay empty when every table was skipped or none matched.
        tpl = tpl.replace("%EntitySummary%", entityLongName);
        tpl = tpl.replace("%Tables%", sbTables.toString());

        writeHtml2File(tpl, dir + File.separator + entityHtmlFilename);
    }

    /**
     * Shows the table's display name and code in a heading and in two label/value rows; both
     * values go through cleanXSSContent, and the labels come from localized resources.
     */
    private void buildTableSummary(StringBuilder sbTables, DynamicObject entity, DesignerTable tableInfo) {
        sbTables.append("<div class=\"tbl-m\">\n").append("    <div class=\"tbl-s\">\n").append(
                        "        <dl>\n").append("            <h3 class=\"tbl-s-h\">\n").append("                ").append(
                        cleanXSSContent(tableInfo.getName())).append(" ").append(cleanXSSContent(tableInfo.getCode())).append(
                        "\n").append("            </h3>\n").append("            <div class=\"tbl-s-r1\">\n").append(
                        "                <dt class=\"tbl-s-t1\">\n").append(ResManager.loadKDString("                    " +
                        "表名称：", "DataDictHtmlExporter_5", "bos-devportal-new-plugin")).append("\n").append("                </dt>\n").append(
                        "                <dd class=\"tbl-s-t2\">\n").append("                    ").append(cleanXSSContent(tableInfo.getName())).append(
                        "\n").append("                </dd>\n").append("            </div>\n")
                .append("            <div class=\"tbl-s-r2\">\n").append("                <dt class=\"tbl-s-t1\">\n").append(ResManager.loadKDString("                    " +
                        "表名：", "DataDictHtmlExporter_6", "bos-devportal-new-plugin")).append("\n").append("                </dt>\n").append(
                        "                <dd class=\"tbl-s-t2\">\n").append("                    ").append(cleanXSSContent(tableInfo.getCode())).append(
                        "\n").append("                </dd>\n").append("            </div>\n").append("        </dl>\n")
                .append("    </div>\n").append("</div>").append("\n");
    }

    /**
     * Wraps the heading and the column table in a tbl-c container; the entity parameter is passed
     * along but the shown builders never read it.
     */
    private void buildTableDetail(StringBuilder sbTables, DynamicObject entity, DesignerTable tableInfo,
                                  Map<String, String> dictionaries) {
        sbTables.append(
                        ResManager.loadKDString("    <!-- 表格列定义 -->", "DataDictHtmlExporter_7",
                                "bos-devportal-new-plugin")).append("\n")
                .append("    <div class=\"tbl-c\">")
                .append("\n");
        buildTableHead(sbTables, entity, tableInfo);
        buildTableColumns(sbTables, entity, tableInfo, dictionaries);
        sbTables.append("    </div>").append("\n");
    }

    private void buildTableHead(StringBuilder sbTables, DynamicObject entity, DesignerTable tableInfo) {
        sbTables
                .append("        <h3 class=\"tbl-c-h\">\n")
                .append("            ").append(getTableLongName(tableInfo)).append(
                        ResManager.loadKDString("- 表格列定义", "DataDictHtmlExporter_8",
                                "bos-devportal-new-plugin")).append("\n")
                .append("        </h3>").append("\n");
    }

    private String getTableLongName(DesignerTable tableInfo) {
        // Example: name "Invoice" and code "T_AP_INV" give "Invoice T_AP_INV"; a blank name, or a
        // name equal to the code ignoring case, gives just the code.
        if (StringUtils.isBlank(tableInfo.getName()) || tableInfo.getName().equalsIgnoreCase(tableInfo.getCode())) {
            return cleanXSSContent(tableInfo.getCode());
        }
        return cleanXSSContent(tableInfo.getName() + " " + tableInfo.getCode());
    }

    private void buildTableColumns(StringBuilder sbTables, DynamicObject entity, DesignerTable tableInfo,
                                   Map<String, String> dictionaries) {
        sbTables.append("        <div class=\"tbl-c-m1\">\n" +
                        "            <div class=\"tbl-c-m2\">\n" +
                        "                <div class=\"tbl-c-m3\">\n" +
                        "                    <div\n" +
                        "                        class=\"tbl-c-m4\">\n" +
                        "                        <table class=\"tbl-c-t\">\n")
                ;

        buildTableColumnHead(sbTables, entity, tableInfo);
        sbTables
                .append("                            <tbody class=\"tbl-c-tb\">")
                .append("\n");
        // Columns are listed once per code, compared case-sensitively, and seq counts only emitted
        // rows: codes A, B, A, C give rows 1 A, 2 B, 3 C.
        int seq = 1;
        HashSet<String> cols=new HashSet<>(16);
        for (DesignerColumn col : tableInfo.getCols()) {
            if (cols.contains(col.getCode())) {
                continue;
            }
            buildTableColumn(sbTables, col, seq, dictionaries);
            cols.add(col.getCode());
            seq++;
        }
        sbTables
                .append("                            </tbody>")
                .append("\n");
        sbTables.append("                        </table>\n" +
                "                    </div>\n" +
                "                </div>\n" +
                "            </div>\n" +
                "        </div>").append("\n");
    }

    private void buildTableColumnHead(StringBuilder sbTables, DynamicObject entity, DesignerTable tableInfo) {
        // Emits nine header cells in the same order as the nine data cells that buildTableColumn
        // writes: sequence, column code, column name, type, length, scale, not-null, default and
        // remark.
        sbTables.append("                            <thead class=\"bg-kd-F2\">\n")
                .append("                                <tr class=\"tbl-c-th\">\n")
                .append("                                    <th scope=\"col\"")
                .append("                                        class=\"px-4 py-3 \">").append(
                        ResManager.loadKDString("                                        " +
                                "序号", "DataDictHtmlExporter_9", "bos-devportal-new-plugin"))
                .append("                                    </th>\n")
                .append("                                    <th scope=\"col\"")
                .append("                                        class=\"px-4 py-3\">").append(
                        ResManager.loadKDString("                                        列标题",
                                "DataDictHtmlExporter_10", "bos-devportal-new-plugin"))
                .append("                                    </th>\n")
                .append("                                    <th scope=\"col\"")
                .append("                                        class=\"px-4 py-3\">").append(
                        ResManager.loadKDString("                                        列名称",
                                "DataDictHtmlExporter_11", "bos-devportal-new-plugin"))
                .append("                                    </th>\n")
                .append("                                    <th scope=\"col\"")
                .append("                                        class=\"px-4 py-3 \">").append(
                        ResManager.loadKDString("                                        类型",
                                "DataDictHtmlExporter_12", "bos-devportal-new-plugin"))
                .append("                                    </th>\n")
                .append("                                    <th scope=\"col\"")
                .append("                                        class=\"px-4 py-3\">").append(
                        ResManager.loadKDString("                                        长度",
                                "DataDictHtmlExporter_13", "bos-devportal-new-plugin"))
                .append("                                    </th>\n")
                .append("                                    <th scope=\"col\"")
                .append("                                        class=\"px-4 py-3\">").append(
                        ResManager.loadKDString("                                        精度",
                                "DataDictHtmlExporter_14", "bos-devportal-new-plugin"))
                .append("                                    </th>\n")
                .append("                                    <th scope=\"col\"")
                .append("                                        class=\"px-4 py-3\">").append(
                        ResManager.loadKDString("                                        非空",
                                "DataDictHtmlExporter_15", "bos-devportal-new-plugin"))
                .append("                                    </th>\n")
                .append("                                    <th scope=\"col\"")
                .append("                                        class=\"px-4 py-3\">").append(
                        ResManager.loadKDString("                                        默认值",
                                "DataDictHtmlExporter_16", "bos-devportal-new-plugin"))
                .append("                                    </th>\n")
                .append("                                    <th scope=\"col\"")
                .append("                                        class=\"px-4 py-3\">").append(
                        ResManager.loadKDString("                                        备注",
                                "DataDictHtmlExporter_17", "bos-devportal-new-plugin"))
                .append("                                    </th>\n")
                .append("                                </tr>\n")
                .append("                            </thead>\n")
                .append("\n");
    }

    /**
     * Writes one row of nine cells. When the column is a base-data reference and dictionaries has
     * an entry under its base number, the remark text is wrapped in a link to that entity's page.
     * Otherwise the same markup runs with empty link parts, so the remark cell is plain text.
     */
    private void buildTableColumn(StringBuilder sbTables, DesignerColumn col, int seq, Map<String, String> dictionaries) {
        boolean isBase = col.isBase();
        String entityNumber = col.getBaseNumber();
        String comment1 = "                                    </td>\n"
                + "                                    <td class=\"px-4 py-2\">" +
                "                                        ";
        String comment2 = "";
        String comment3 = "";
        String comment4 = "";
        // Dictionary keys are lower-cased identifiers from getIdentify, so this lookup only finds
        // a base number written in that same lower-case form.
        if (isBase && (StringUtils.isNotBlank(dictionaries.get(entityNumber)))) {
            // comment1 closes the default-value cell and opens the remark cell in both branches;
            // only the linked variant adds the opening of the anchor tag.
            comment1 = "                                    </td>\n"
                    + "                                    <td class=\"px-4 py-2\">" +
                    "                                        <a href=\"";
            comment2 = dictionaries.get(entityNumber);
            comment3 = "\" target=\"_blank\" " + "style = 'color:-webkit-link'>";
            comment4 = "</a>";
        }

        sbTables.append("                                <tr class=\"tbl-c-tbr\">").append("\n");
        // Length is left blank when negative and scale is left blank unless positive, so a scale
        // of 0 shows nothing; not-null shows a check mark, and the type is written as returned.
        sbTables.append("                                    <td class=\"px-4 py-2 " +
                        "whitespace-nowrap\">" + "                                        ").append(seq)
                .append("                                    </td>\n")
                .append("                                    <td class=\"px-4 py-2\">" + "" + "                                        ").append(cleanXSSContent(col.getCode()))
                .append("                                    </td>\n")
                .append("                                    <td class=\"px-4 py-2\">" + "                                        ").append(cleanXSSContent(col.getName()))
                .append("                                    </td>\n")
                .append("                                    <td class=\"px-4 py-2\">" + "                                        ").append(col.getType())
                .append("                                    </td>\n")
                .append("                                    <td class=\"px-4 py-2 " +
                        "whitespace-nowrap\">" + "                                        ").append(col.getLength() < 0 ? "" : col.getLength())
                .append("                                    </td>\n")
                .append("                                    <td class=\"px-4 py-2 " +
                        "whitespace-nowrap\">" + "                                        ").append(col.getScale() > 0 ? col.getScale() : "")
                .append("                                    </td>\n")
                .append("                                    <td class=\"px-4 py-2 " +
                        "whitespace-nowrap\">" + "                                        ").append(col.isNotnull() ? "√" : "")
                .append("                                    </td>\n")
                .append("                                    <td class=\"px-4 py-2 " +
                        "whitespace-nowrap\">" + "                                        ").append(cleanXSSContent(col.getDefValue()))
                .append(comment1)
                .append(comment2)
                .append(comment3)
                .append(cleanXSSContent(col.getComment().getLocaleValue()))
                .append(comment4)
                .append("                                    </td>\n")
        ;
        sbTables.append("                                </tr>").append("\n");
    }

    /**
     * Builds the constraint section: a heading, then a table with one row per constraint, numbered
     * from 1 in list order.
     */
    private void buildConstaints(StringBuilder sbTables, DynamicObject entity, DesignerTable tableInfo) {
        sbTables.append(ResManager.loadKDString("    <!-- 列规则定义 -->",
                        "DataDictHtmlExporter_18", "bos-devportal-new-plugin")).append("\n")
                .append("    <div class=\"px-4 py-5 sm:px-6\">\n");
        buildConstaintHead(sbTables, entity, tableInfo);
        buildConstaintColumns(sbTables, entity, tableInfo);
        sbTables.append("    </div>").append("\n");
    }

    private void buildConstaintHead(StringBuilder sbTables, DynamicObject entity, DesignerTable tableInfo) {
        sbTables
                .append("        <h3 class=\"tbl-c-h\">\n")
                .append("            ").append(getTableLongName(tableInfo)).append(
                        ResManager.loadKDString("- 列规则定义", "DataDictHtmlExporter_19",
                                "bos-devportal-new-plugin")).append("\n")
                .append("        </h3>").append("\n");
    }

    private void buildConstaintColumns(StringBuilder sbTables, DynamicObject entity, DesignerTable tableInfo) {
        sbTables.append("        <div class=\"tbl-c-m1\">\n" +
                        "            <div class=\"tbl-c-m2\">\n" +
                        "                <div class=\"tbl-c-m3\">\n" +
                        "                    <div\n" +
                        "                        class=\"tbl-c-m4\">\n" +
                        "                        <table class=\"tbl-c-t\">\n")
        ;

        buildConstaintColumnHead(sbTables, entity, tableInfo);
        sbTables
                .append("                            <tbody class=\"tbl-c-tb\">")
                .append("\n");
        int seq = 1;
        for (DesignerConstaint constaint : tableInfo.getConstaints()) {
            // Unlike columns, constraints are not de-duplicated; each entry in getConstaints
            // becomes one row.
            buildConstaintColumn(sbTables, constaint, seq);
            seq++;
        }
        sbTables
                .append("                            </tbody>")
                .append("\n");
        sbTables.append("                        </table>\n" +
                "                    </div>\n" +
                "                </div>\n" +
                "            </div>\n" +
                "        </div>").append("\n");
    }

    private void buildConstaintColumnHead(StringBuilder sbTables, DynamicObject entity, DesignerTable tableInfo) {
        sbTables.append("                            <thead class=\"bg-kd-F2\">\n")
                .append("                                <tr class=\"tbl-c-th\">")
                .append("                                    <th scope=\"col\"")
                .append("                                        class=\"px-4 py-3 \">").append(
                        ResManager.loadKDString("                                        " +
                                "序号", "DataDictHtmlExporter_9", "bos-devportal-new-plugin"))
                .append("                                    </th>\n")
                .append("                                    <th scope=\"col\"")
                .append("                                        class=\"px-4 py-3 \">").append(
                        ResManager.loadKDString("                                        键编码",
                                "DataDictHtmlExporter_20", "bos-devportal-new-plugin"))
                .append("                                    </th>\n")
                .append("                                    <th scope=\"col\"")
                .append("                                        class=\"px-4 py-3\">").append(
                        ResManager.loadKDString("                                        列字段",
                                "DataDictHtmlExporter_21", "bos-devportal-new-plugin"))
                .append("                                    </th>\n")
                .append("                                </tr>\n")
                .append("                            </thead>\n")
        ;
    }

    private void buildConstaintColumn(StringBuilder sbTables, DesignerConstaint constaint, int seq) {
        sbTables.append("                                <tr class=\"tbl-c-tbr\">").append("\n");
        sbTables.append("                                    <td class=\"px-4 py-2" +
                        " whitespace-nowrap\">" + "                                        ").append(seq)
                .append("                                    </td>\n")
                .append("                                    <td class=\"px-4 py-2\">" + "" + "                                        ").append(constaint.getCode())
                .append("                                    </td>\n")
                .append("                                    <td class=\"px-4 py-2\">" + "                                        ").append(String.join(",",
                        constaint.getRefCols()))
                .append("                                    </td>\n")
        ;
        sbTables.append("                                </tr>").append("\n");
    }


    /**
     * Builds the index section in the same shape as the constraint section; indexes are listed in
     * getIdxs order without de-duplication.
     */
    private void buildIndexs(StringBuilder sbTables, DynamicObject entity, DesignerTable tableInfo) {
        sbTables.append(ResManager.loadKDString("    <!-- 索引定义 -->", "DataDictHtmlExporter_22",
                        "bos-devportal-new-plugin"))
                .append("\n")
                .append("    <div class=\"px-4 py-5 sm:px-6\">\n");
        buildIndexHead(sbTables, entity, tableInfo);
        buildIndexColumns(sbTables, entity, tableInfo);
        sbTables.append("    </div>").append("\n");
    }

    private void buildIndexHead(StringBuilder sbTables, DynamicObject entity, DesignerTable tableInfo) {
        sbTables
                .append("        <h3 class=\"tbl-c-h\">\n")
                .append("            ").append(getTableLongName(tableInfo)).append(
                        ResManager.loadKDString("- 索引定义", "DataDictHtmlExporter_23",
                                "bos-devportal-new-plugin")).append("\n")
                .append("        </h3>").append("\n");
    }

    private void buildIndexColumns(StringBuilder sbTables, DynamicObject entity, DesignerTable tableInfo) {
        sbTables.append("        <div class=\"tbl-c-m1\">\n" +
                        "            <div class=\"tbl-c-m2\">\n" +
                        "                <div class=\"tbl-c-m3\">\n" +
                        "                    <div\n" +
                        "                        class=\"tbl-c-m4\">\n" +
                        "                        <table class=\"tbl-c-t\">\n")
        ;
        buildIndexColumnHead(sbTables, entity, tableInfo);
        sbTables
                .append("                            <tbody class=\"tbl-c-tb\">")
                .append("\n");
        int seq = 1;
        for (DesignerIndex idx : tableInfo.getIdxs()) {
            buildIndexColumn(sbTables, idx, seq);
            seq++;
        }
        sbTables
                .append("                            </tbody>")
                .append("\n");
        sbTables.append("                        </table>\n" +
                "                    </div>\n" +
                "                </div>\n" +
                "            </div>\n" +
                "        </div>").append("\n");

    }

    private void buildIndexColumnHead(StringBuilder sbTables, DynamicObject entity, DesignerTable tableInfo) {
        // Emits four headers, sequence, index name, unique and columns, matching the four cells
        // written by buildIndexColumn.
        sbTables.append("                            <thead class=\"bg-kd-F2\">\n")
                .append("                                <tr class=\"tbl-c-th\">")
                .append("                                    <th scope=\"col\"")
                .append("                                        class=\"px-4 py-3 \">").append(
                        ResManager.loadKDString("                                        " +
                                "序号", "DataDictHtmlExporter_9", "bos-devportal-new-plugin"))
                .append("                                    </th>\n")
                .append("                                    <th scope=\"col\"")
                .append("                                        class=\"px-4 py-3 \">").append(
                        ResManager.loadKDString("                                        索引名",
                                "DataDictHtmlExporter_24", "bos-devportal-new-plugin"))
                .append("                                    </th>\n")
                .append("                                    <th scope=\"col\"")
                .append("                                        class=\"px-4 py-3 \">").append(
                        ResManager.loadKDString("                                        唯一",
                                "DataDictHtmlExporter_25", "bos-devportal-new-plugin"))
                .append("                                    </th>\n")
                .append("                                    <th scope=\"col\"")
                .append("                                        class=\"px-4 py-3\">").append(
                        ResManager.loadKDString("                                        列字段",
                                "DataDictHtmlExporter_21", "bos-devportal-new-plugin"))
                .append("                                    </th>\n")
                .append("                                </tr>\n")
                .append("                            </thead>\n")
        ;
    }

    private void buildIndexColumn(StringBuilder sbTables, DesignerIndex idx, int seq) {
        sbTables.append("                                <tr class=\"tbl-c-tbr\">").append("\n");
        sbTables.append("                                    <td class=\"px-4 py-2" +
                        " whitespace-nowrap\">" + "                                        ").append(seq)
                .append("                                    </td>\n")
                .append("                                    <td class=\"px-4 py-2\">" + "" + "                                        ").append(cleanXSSContent(idx.getCode()))
                .append("                                    </td>\n")
                .append("                                    <td class=\"px-4 py-2\">" + "                                        ").append(IndexType.Unique.equal(idx.getIndexType()) ?
                        "√" : "")
                .append("                                    </td>\n")
                .append("                                    <td class=\"px-4 py-2\">" + "                                        ").append(String.join(",",
                        idx.getRefCols()))
                .append("                                    </td>\n")
        ;
        sbTables.append("                                </tr>").append("\n");
    }

    /**
     * export html package as zip and return its temp file url
     */
    public String exportHtml() throws IOException {
        // The order is required: the base dictionary must exist before any entity page is written,
        // because table columns link through it. The templates are deleted before zipping so they
        // are not packed, and the working directory is removed only after the zip has been read
        // into the cache.
        System.out.print("abcde being exportHtml");
        Map<String, String> dictionaries = buildBaseDiction();
        String indexContent = buildIndexPage(dictionaries);
        String indexFullFileName = getDictDir() + File.separator + DICT_INDEX;
        indexUrl = writeHtml2File(indexContent, indexFullFileName);
        deleteTemplate();
        String zipUrl = packageHtmlZip();
        deleteDictDir();
        System.out.print("abcde end exportHtml");
        return zipUrl;
    }

    private String packageHtmlZip() throws IOException {
        // The zip is written in the temp directory next to the working directory, not inside it,
        // so it is never packed into itself.
        String zipFileName = String.format("%s.zip", fileNameNoExt);
        File zipFile = new File(getTempDir() + File.separator + zipFileName);
        doZip(getDictDir(), zipFile);

        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(zipFile))) {
            // The open file stream is handed to the cache with the name, and 60 * 60 * 2 = 7200 as
            // the third argument; the returned URL is what exportHtml gives back.
            return tempFileCache.saveAsUrl(zipFileName, in, 60 * 60 * 2);
        }
    }

    /**
     * Writes the content as UTF-8, replacing any existing file at the cleaned path, and returns
     * that path. A write failure is logged and rethrown as a KDException.
     */
    private String writeHtml2File(String content, String fullFileName) throws IOException {
        FileOutputStream outStream = null;
        FileInputStream inStream = null;
        try {
            File temp = new File(cleanString(fullFileName));
            if (!temp.exists()) {
                temp.createNewFile();
            }
            try (OutputStream fos = new FileOutputStream(temp)) {
                fos.write(content.getBytes(StandardCharsets.UTF_8));
                fos.flush();
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
                throw new KDException(BosErrorCode.bOS, e.getMessage());
            }

            return temp.getPath();
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }

    }

    /**
     * Reads the index template from the working directory. A missing file is created empty, and
     * the method then returns an empty string, so every later placeholder replacement on it does
     * nothing.
     */
    public String getIndexTemplate() throws IOException {
        String tplFileName = getDictDir() + File.separator + DICT_TPL_INDEX;
        File tplFile = new File(cleanString(tplFileName));
        if (!tplFile.exists()) {
            tplFile.createNewFile();
        }

        InputStream in = new FileInputStream(tplFile);
        return getFile(in);
    }

    /**
     * Called last in exportHtml, after the zip has been stored in the cache.
     */
    public void deleteDictDir() throws FileNotFoundException {
        File file = new File(cleanString(getDictDir()));
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Same read pattern as getIndexTemplate, for the cloud page template; it is read again for
     * every cloud.
     */
    public String getCloudTemplate() throws IOException {
        String tplFileName = getDictDir() + File.separator + DICT_TPL_CLOUD;
        File tplFile = new File(cleanString(tplFileName));
        if (!tplFile.exists()) {
            tplFile.createNewFile();
        }

        InputStream in = new FileInputStream(tplFile);
        return getFile(in);
    }

    /**
     * Same read pattern, for the app page template; it is read again for every app that gets a
     * page.
     */
    public String getAppTemplate() throws IOException {
        String tplFileName = getDictDir() + File.separator + DICT_TPL_APP;
        File tplFile = new File(cleanString(tplFileName));
        if (!tplFile.exists()) {
            tplFile.createNewFile();
        }

        InputStream in = new FileInputStream(tplFile);
        return getFile(in);
    }

    /**
     * Same read pattern, for the entity page template; it is read again for every entity page.
     */
    public String getEntityTemplate() throws IOException {
        String tplFileName = getDictDir() + File.separator + DICT_TPL_ENTITY;
        File tplFile = new File(cleanString(tplFileName));
        if (!tplFile.exists()) {
            tplFile.createNewFile();
        }

        InputStream in = new FileInputStream(tplFile);
        return getFile(in);
    }


    /**
     * Removes the four template files from the working directory so that only generated pages and
     * assets go into the zip.
     */
    public void deleteTemplate() throws FileNotFoundException {
        String indexTplFileName = getDictDir() + File.separator + DICT_TPL_INDEX;
        File idxFile = new File(cleanString(indexTplFileName));
        if (idxFile.exists()) {
            idxFile.delete();
        }

        String cloudTplFileName = getDictDir() + File.separator + DICT_TPL_CLOUD;
        File cloudFile = new File(cleanString(cloudTplFileName));
        if (cloudFile.exists()) {
            cloudFile.delete();
        }

        String appTplFileName = getDictDir() + File.separator + DICT_TPL_APP;
        File appFile = new File(cleanString(appTplFileName));
        if (appFile.exists()) {
            appFile.delete();
        }

        String tableTplFileName = getDictDir() + File.separator + DICT_TPL_ENTITY;
        File tableFile = new File(cleanString(tableTplFileName));
        if (tableFile.exists()) {
            tableFile.delete();
        }
    }

    /**
     * Reads the stream as UTF-8 line by line and ends every line with \n, so "a\r\nb" becomes
     * "a\nb\n". Any error is logged and yields an empty string instead of an exception.
     */
    private String getFile(InputStream in) {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line = null;
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            in.close();
            return sb.toString();
        } catch (Throwable t) {
            LOG.error(t);
            return "";
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                LOG.error(e);
            }
        }
    }

    /**
     * Builds "V" followed by the version of every product whose number starts with constellation_,
     * in the order returned; with versions X and Y this gives "VXY". When none exist it uses the
     * cosmic_bos version, and when that is also absent it uses DBVersion.getVer().
     */
    private String getBizVersion() {
        List<IndustryVersionInfo> versions = IndustryVersionServiceHelper.getVersionInfos();
        String bosVer = "";
        StringBuilder bizVer = new StringBuilder("V");
        for (IndustryVersionInfo version : versions) {
            if (COSMIC_BOS.equals(version.getProductNumber())) {
                bosVer = version.getVersion();
            } else if (version.getProductNumber().startsWith(CCS_PREFIX)) {
                bizVer.append(version.getVersion());
            }
        }
        // A length of 1 means only the "V" prefix is there, so no constellation product was found.
        if (bizVer.length() == 1) {
            if (bosVer.length() > 0) {
                bizVer.append(bosVer);
            } else {
                bizVer.append(DBVersion.getVer());
            }
        }
        return bizVer.toString();
    }

    /**
     * A non-blank number wins and is lower-cased, so "FI_AP" gives "fi_ap"; otherwise the
     * lower-cased name is used, and a null name gives null.
     */
    private String getIdentify(String number, String name) {
        if (StringUtils.isNotBlank(number)) {
            return number.toLowerCase();
        }
        if (name == null) {
            return null;
        }
        return name.toLowerCase();
    }

    private String getTempDir() {
        return System.getProperty("java.io.tmpdir");
    }

    /**
     * Returns tmpdir plus a separator plus fileNameNoExt, adding the separator only when missing,
     * for example /tmp becomes /tmp/<fileNameNoExt>. It creates the directory on every call, so
     * callers can write into it right away.
     */
    private String getDictDir() {
        String dir = getTempDir();
        if (!dir.endsWith(File.separator)) {
            dir += File.separator;
        }
        dir += fileNameNoExt;
        File file = new File(cleanString(dir));
        if (!file.exists()) {
            file.mkdirs();
        }
        return dir;
    }

    /**
     * 压缩指定目录以及目录其下的文件和多层目录
     *
     * @param dir 要压缩的目录
     */
    private void doZip(String dir, File dest) {
        // Starts with an empty prefix, so every entry path begins with the working directory's own
        // name, for example <fileNameNoExt>/index.html. Closing the ZipOutputStream writes the
        // central directory and also closes the file stream.
        try {
            FileOutputStream fos = new FileOutputStream(dest);
            ZipOutputStream zos = new ZipOutputStream(fos);
            String baseDir = "";
            File d = new File(cleanString(dir));
            compressbyType(d, zos, baseDir);
            zos.close();
        } catch (Exception ex) {
            LOG.error(ex);
            throw new KDException(BosErrorCode.bOS, ex.getMessage());
        }

    }

    /**
     * 根据不同的类型压缩
     */
    private void compressbyType(File src, ZipOutputStream zos, String baseDir) {
        // Missing paths are ignored; files are added as entries and directories recurse, with the
        // prefix growing by one folder name per level.
        if (!src.exists()) {
            return;
        }
        System.out.println("压缩路径" + baseDir + src.getName());
        // 文件调用compressFile方法，文件夹调用compressDir方法递归压缩
        if (src.isFile()) {
            // 压缩文件
            compressFile(src, zos, baseDir);
        } else if (src.isDirectory()) {
            // 压缩目录
            compressDir(src, zos, baseDir);
        }

    }

    /**
     * 压缩文件
     */
    private void compressFile(File file, ZipOutputStream zos, String baseDir) {
        // The entry name is the prefix plus the file name; bytes are copied in 1 KB chunks. The
        // next putNextEntry or the final close ends this entry.
        if (!file.exists()) {
            return;
        }
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            ZipEntry entry = new ZipEntry(baseDir + file.getName());
            zos.putNextEntry(entry);
            int count;
            byte[] buf = new byte[1024];
            while ((count = bis.read(buf)) != -1) {
                zos.write(buf, 0, count);
            }
        } catch (Exception ex) {
            LOG.error(ex);
            throw new KDException(BosErrorCode.bOS, ex.getMessage());
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException ex) {
                LOG.error(ex);
            }
        }

    }

    /**
     * 压缩文件夹
     */
    private void compressDir(File dir, ZipOutputStream zos, String baseDir) {
        if (!dir.exists()) {
            return;
        }

        // Each level adds its own name and File.separator to the prefix, so a file x.html in
        // a_files under the working directory D is stored as D/a_files/x.html on a system whose
        // separator is /.
        File[] files = dir.listFiles();

        // 构建空目录
        if (files.length == 0) {
            try {
                zos.putNextEntry(new ZipEntry(baseDir + dir.getName() + File.separator));
            } catch (IOException e) {
                LOG.error(e);
                throw new KDException(BosErrorCode.bOS, e.getMessage());
            }
        }

        for (File file : files) {
            // 递归压缩
            compressbyType(file, zos, baseDir + dir.getName() + File.separator);

        }
    }


    /**
     * Loads dictTpl.zip from the classpath root and unpacks it into the working directory; any
     * failure is logged and rethrown as a KDException, which aborts the constructor.
     */
    private void sureUnZipTpl() {
        InputStream dictTpl = null;
        try {
            dictTpl = DataDictHtmlExporter.class.getResourceAsStream("/" + DataDictHtmlExporter.DICT_TPL);
            unzip(dictTpl, getDictDir());
            dictTpl.close();
        } catch (Throwable ex) {
            LOG.error(ex);
            throw new KDException(BosErrorCode.bOS, ex.getMessage());
        } finally {
            try {
                if (dictTpl != null) {
                    dictTpl.close();
                }
            } catch (IOException ex) {
                LOG.error(ex);
            }
        }
    }

    private void unzip(InputStream zipFile, String targetDir) throws IOException {
        File targetfolder = new File(cleanString(targetDir));
        // Entry names are decoded as GBK, so an archive whose names use that encoding unpacks with
        // the same names.
        ZipInputStream zip = new ZipInputStream(zipFile, Charset.forName("GBK"));
        ZipEntry ze = null;
        FileOutputStream fo = null;
        byte[] buff = new byte[1024];
        while ((ze = zip.getNextEntry()) != null) {
            // Each entry is resolved against the target folder and its parent directories are
            // created first, so nested entries unpack even when their directory entries come later
            // or are absent.
            File _file = new File(targetfolder, ze.getName());
            if (!_file.getParentFile().exists()) {
                _file.getParentFile().mkdirs();
            }
            if (ze.isDirectory()) {
                _file.mkdir();
            } else {
                try {
                    fo = new FileOutputStream(_file);
                    int len;
                    // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                    // copies exactly one entry's bytes.
                    while ((len = zip.read(buff)) > 0) {
                        fo.write(buff, 0, len);
                    }
                } catch (Throwable ex) {
                    LOG.error(ex);
                    throw new KDException(BosErrorCode.bOS, ex.getMessage());
                } finally {
                    try {
                        if (fo != null) {
                            fo.close();
                        }
                    } catch (IOException ex) {
                        LOG.error(ex);
                    }
                }
            }
            zip.closeEntry();
        }
        zip.close();
    }

    ////////////////////////////各种取BOS数据 ////////////////////////////
    private List<DynamicObject> getEntitiesByApp(List<String> appIds) {
        // For each app id in order, loads its base and bill form entities that are not templates
        // and appends them. Entities of several apps end up in one list, and the same entity may
        // appear more than once when it is found under several ids.
        List<String> selectFields = new ArrayList<>(4);
        selectFields.add(FIELD_NAME_ENTITY_ID);
        selectFields.add(FIELD_NAME_ENTITY_NUMBER);
        selectFields.add(FIELD_NAME_ENTITY_NAME);
        selectFields.add(FIELD_NAME_ENTITY_DENTITYID);
        selectFields.add(FIELD_NAME_ENTITY_TABLENAME);
        selectFields.add(FIELD_NAME_ENTITY_PKFIELDNAME);
        selectFields.add(FIELD_NAME_ENTITY_PKFIELDTYPE);
        selectFields.add(FIELD_NAME_ENTITY_MODELTYPE);
        List<DynamicObject> r = new ArrayList<>(16);
        QFilter modelTypeFilter = new QFilter(FIELD_NAME_ENTITY_MODELTYPE, "in", Arrays.asList(
                "BaseFormModel",
                "BillFormModel"));
        QFilter isTemplateFilter = new QFilter("istemplate", "=", false);
        QFilter[] filters = {modelTypeFilter, isTemplateFilter};
        for (String id : appIds) {
            Map<Object, DynamicObject> entityInfos = EntityObjectReader.loadEntityObjectsInApp(id, selectFields,
                    filters);
            for (Map.Entry<Object, DynamicObject> entryItem : entityInfos.entrySet()) {
                DynamicObject entityInfo = entryItem.getValue();
                r.add(entityInfo);
            }
        }
        return r;
    }

    private List<DynamicObject> getApps(String appId) {
        // Returns the rows for the app itself and for every selected app whose masterid equals its
        // id, comparing ignoring case; this is the master plus its extensions.
        return allSelectedCloudApps.stream().filter(d -> d.getString(FIELD_NAME_APP_ID).equalsIgnoreCase(appId) || d.getString(FIELD_NAME_MASTER_ID).equalsIgnoreCase(appId)).collect(Collectors.toList());
    }

    private List<String> getAppIdsBy(String appId) {
        // Same match as getApps but returns only ids; for master M with selected extension E it
        // gives [M, E] in query order.
        return allSelectedCloudApps.stream().filter(d -> d.getString(FIELD_NAME_APP_ID).equalsIgnoreCase(appId) || d.getString(FIELD_NAME_MASTER_ID).equalsIgnoreCase(appId)).map(t -> t.getString(FIELD_NAME_APP_ID)).collect(Collectors.toList());

    }

    private Tuple<String, String> getAppExtNumberName(String appId) {
        List<DynamicObject> apps = getApps(appId);
        // Sorts by inheritpath as plain strings and takes the last row; with only the master
        // selected that row is the master itself.
        apps = apps.stream().sorted((a, b) -> a.getString(FIELD_NAME_CLOUD_INHERIT_PATH).compareTo(b.getString(FIELD_NAME_CLOUD_INHERIT_PATH))).collect(Collectors.toList());
        DynamicObject lastExt = apps.get(apps.size() - 1);
        return new Tuple<>(lastExt.getString(FIELD_NAME_APP_NUMBER), lastExt.getString(FIELD_NAME_APP_NAME));

    }

    private List<DynamicObject> getAppsByCloud(DynamicObject cloud) {
        // Matches app rows to the cloud by cloud id ignoring case; a cloud row with a null id
        // matches nothing.
        return allSelectedCloudApps.stream().filter(d -> cloud.getString(FIELD_NAME_CLOUD_ID) != null && cloud.getString(FIELD_NAME_CLOUD_ID).equalsIgnoreCase(d.getString(FIELD_NAME_CLOUD_ID))).collect(Collectors.toList());
    }

    private List<DynamicObject> getDistinctClouds() {
        // Keeps the first app row for each cloud id in query order and drops rows with a null
        // cloud id; the kept rows carry the cloud's id, number and name.
        return allSelectedCloudApps.stream().filter(distinctByCloud(p -> p.getString(FIELD_NAME_CLOUD_ID))).collect(Collectors.toList());
    }

    private <T> Predicate<T> distinctByCloud(Function<? super T, Object> cloudExtractor) {
        // The map is created per call, so each getDistinctClouds call starts with no ids seen;
        // putIfAbsent returns null only the first time a key is stored, which lets exactly one row
        // per key through.
        Map<Object, Boolean> map = new ConcurrentHashMap<>();
        return t -> {
            Object apply = cloudExtractor.apply(t);
            if (apply != null) {
                return map.putIfAbsent(apply, Boolean.TRUE) == null;
            } else {
                return false;
            }

        };
    }

    /**
     * Replaces quotes, angle brackets and slashes with character references, so "a<b>/c" becomes
     * "a&lt;b&gt;&#x2f;c"; null passes through as null.
     */
    private String cleanXSSContent(String value) {
        if (value == null) {
            return null;
        }

        // 转义HTML特殊字符，防止XSS
        String cleanValue = value;
        cleanValue = cleanValue.replace("'", "&#39;");
        cleanValue = cleanValue.replace("<", "&lt;");
        cleanValue = cleanValue.replace(">", "&gt;");
        cleanValue = cleanValue.replace("\"", "&quot;");
        cleanValue = cleanValue.replace("'", "&#x27;");
        cleanValue = cleanValue.replace("/", "&#x2f;");
        return cleanValue;
    }

    /**
     * Escapes an HTML-encoded value for use inside a single-quoted JavaScript string in an onclick
     * attribute, so that no character reference is decoded into a quote before the script runs.
     */
    private String escapeJsArg(String value) {
        if (value == null) {
            return null;
        }
        // Example: an encoded "&#39;" becomes "\x26#39;", which the browser leaves alone in the
        // attribute and the JavaScript string turns back into the text "&#39;"; backslashes are
        // doubled first so they stay literal.
        return value.replace("\\", "\\\\").replace("&", "\\x26");
    }

    private String cleanString(String filePath) {
        // Every path handed to File in this class goes through here; each "../" becomes "#", so
        // "a/../b" turns into "a/#b".
        return filePath.replace("../", "#");
    }
}
