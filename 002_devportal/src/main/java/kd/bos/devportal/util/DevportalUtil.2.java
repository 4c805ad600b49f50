package kd.bos.devportal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.util.FileUtils;

public class DevportalUtil {

	/**
	 * 将文件（目录递归展开）写入zip输出流
	 * 
	 * @param files
	 * @param out
	 * @param pathSign 路径标识
	 */
    public static void zipFile(JSONArray files, ZipOutputStream out, String pathSign) {
        for (int i = 0; i < files.size(); i++)
        {
            File file = new File((String) files.get(i));
            if (file.isDirectory()) {
                File[] listFiles = file.listFiles();
                JSONArray tempFiles = new JSONArray();
                for (File tempFile : listFiles) {
                    try {
                        tempFiles.add(tempFile.getCanonicalPath());
                    } catch (IOException e) {
                    	setErrorLog(e);
                    }
                }
                zipFile(tempFiles, out, pathSign);
            } else {
                String path = null;
                try {
                    path = file.getCanonicalPath();
                } catch (IOException e) {
                	setErrorLog(e);
                }
                Path zipFilePath = Paths.get(path);
                String fileName = file.getName();
                int t = -1;
                if (path != null) {
	                // Later rules overwrite t from earlier ones. The pathSign rules are applied
	                // last, so they take priority over "datamodel" and "jar".
	                if (path.contains("datamodel")) {
	                    t = path.indexOf("datamodel");
	                }
	                // Only a zip inside a "jar" directory qualifies. The file's own name must not
	                // contain "jar", so the entry starts at that directory.
	                if (path.contains("jar") && path.endsWith(".zip") && !fileName.contains("jar")) {
	                    t = path.indexOf("jar");
	                }
	                if(StringUtils.isNotBlank(pathSign)){
	         	       if (path.contains(pathSign) && !path.contains(".json")) {
	                       // A non-JSON file under pathSign is cut from "webapp". If the path has
	                       // no "webapp", t becomes -1 and the file is skipped.
	                       t = path.indexOf("webapp");
	                   }else if(path.contains(".json")) {
	                       t = path.indexOf(pathSign);
	                   }
	                }else{
		                if ((path.contains("custom") || path.contains("uploadsource")) && path.endsWith(".zip") && !fileName.contains("custom") && !fileName.contains("uploadsource")) {
		                    t = path.indexOf("resource");
		                }
	                }
	
	                // A file for which no rule set t is silently left out of the archive.
	                if (t != -1) {
	                    
	                    if(path.endsWith(".json")){
	                        // A JSON entry starts just after pathSign and its separator. For
	                        // example "/r/sign/a.json" with pathSign "sign" gives t = 3, and the
	                        // substring from 3 + 4 + 1 = 8 is "a.json".
	                        path = path.substring(t + pathSign.length() + 1, path.length()); //+1 ,去掉前面的分隔符
	                    }else{
	                        path = path.substring(t, path.length());
	                    }
	     
	                    // Zip entry names use '/' as the separator, so Windows paths are converted
	                    // to keep the archive portable.
	                    if (path.contains("\\")) {
	                        path = path.replace('\\', '/');
	                    }
	                    try (BufferedInputStream in = new BufferedInputStream(Files.newInputStream(zipFilePath))) {
	                        ZipEntry entry = new ZipEntry(path);
	                        entry.setMethod(ZipEntry.DEFLATED);
	                        out.putNextEntry(entry);
	                        int n = 0;
	                        byte[] buf = new byte[1024];//建立缓存字节数组
	                        while ((n=in.read(buf))!=-1){
	                            out.write(buf, 0, n);
	                        }
	                        out.closeEntry();
	                    } catch (Exception exception) {
	                    	setErrorLog(exception);
	                        throw new KDBizException(exception.getMessage());
	                    }
	                }
                }
            }
        }
    }
    
    /**
     * 将打包信息文件和指定名称的压缩包写入zip输出流
     * 
     * @param files
     * @param out
     * @param zipNames
     */
    private static void compressZipFile(JSONArray files, ZipOutputStream out, List<String> zipNames) {
        for (int i = 0; i < files.size(); i++) {
            File file = new File((String) files.get(i));
            if (file.isDirectory()) {
                File[] listFiles = file.listFiles();
                JSONArray tempFiles = new JSONArray();
                for (File tempFile : listFiles) {
                    try {
                        tempFiles.add(tempFile.getCanonicalPath());
                    } catch (IOException e) {
                    	setErrorLog(e);
                    }
                }
                zipFile(tempFiles, out, "");
            } else {
                String path = null;
                try {
                    path = file.getCanonicalPath();
                } catch (IOException e) {
                	setErrorLog(e);
                }
                if(path != null) {
	                Path zipPath = Paths.get(path);
	                
	                int t = -1;
	                if (path.contains("kdpkgs.xml")) {
	                    t = path.indexOf("kdpkgs.xml");
	                }
	                if (path.contains("errorInfo.txt")) {
	                    t = path.indexOf("errorInfo.txt");
	                }
	                // These checks run in order, and each match overwrites t. If a path contains
	                // more than one of these names, appInfo.xml wins over errorInfo.txt, which
	                // wins over kdpkgs.xml.
	                if (path.contains("appInfo.xml")) {
	                    t = path.indexOf("appInfo.xml");
	                }
	               
	                if(path.endsWith(".zip")){
	                	// Every name is tested, so when several names match, the last one in
	                	// zipNames decides t.
	                	for (String zipName : zipNames) {
	                		if(path.endsWith(zipName+".zip")){
	                            t = path.indexOf(zipName+".zip");
	                        }
	                    }
	                }
	                
	                if (t != -1) {
	                    if(path.endsWith(".zip")){
	                        // The entry name keeps the three characters before the zip name. For
	                        // example "/out/xyz/app1.zip" with zipName "app1" becomes
	                        // "yz/app1.zip".
	                        path = path.substring(t-3, path.length());
	                    }else{
	                        path = path.substring(t, path.length());
	                    }
	                    try (BufferedInputStream in = new BufferedInputStream(Files.newInputStream(zipPath))) {
	                        ZipEntry entry = new ZipEntry(path);
	                        entry.setMethod(ZipEntry.DEFLATED);
	                        out.putNextEntry(entry);
	                        int n = 0;
	                        byte[] buf = new byte[1024];//建立缓存字节数组
	                        while ((n=in.read(buf))!=-1){
	                            out.write(buf, 0, n);
	                        }
	                        out.closeEntry();
	                    } catch (Exception exception) {
	                    	setErrorLog(exception);
	                        throw new KDBizException(exception.getMessage());
	                    }
	                }
                }
            }
        }
    }

    /**
     * Collects every regular file below path into fileList and returns fileList. If the top
     * directory is empty or cannot be listed, it returns an immutable empty list instead, so
     * callers should not add to that result. Empty subdirectories add nothing.
     */
    public static List<String> recursiveFiles(String path, List<String> fileList) {
        String checkPath = checkFilePath(path);
        String filePath = FileUtils.cleanString(checkPath);
        File file = new File(filePath);
        File[] files = file.listFiles();
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }
        for (File f : files) {
            String canonicalPath = null;
            try {
                canonicalPath = f.getCanonicalPath();
            } catch (IOException e) {
            	setErrorLog(e);
            }
            if (f.isDirectory()) {
                recursiveFiles(canonicalPath, fileList);
            } else if (f.isFile()) {
                fileList.add(canonicalPath);
            }
        }
        return fileList;
    }


    /**
     * 将zip文件解压到其所在目录
     *
     * @param zipFileName
     */
    public static String unZipSingleFile(String zipFileName, JSONObject unZipResult) {
        File file = new File(zipFileName);
        //文件不存在
        if (!file.exists()) {
            unZipResult.put("error", String.format(ResManager.loadKDString("无法读取需导入的文件 %s。", "DevportalUtil_70", "bos-devportal-plugin", new Object[0]), zipFileName));
            return "";
        }
        //不合法的文件
        if (!zipFileName.endsWith(".zip")) {
            unZipResult.put("error", ResManager.loadKDString("导入的文件应该是zip文件。", "DevportalUtil_71", "bos-devportal-plugin", new Object[0]));
            return "";
        }
        String filePath = file.getParent();
        File baseDir = file.getAbsoluteFile().getParentFile();
        Path path = Paths.get(checkFilePath(zipFileName));
        try {
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(path))) {
                ZipEntry entry = null;
                while ((entry = in.getNextEntry()) != null) {
                    if (entry.isDirectory()) {
                        //文件夹
                        String name = entry.getName();
                        // Directory entry names end with '/', which is removed before the
                        // directory is built.
                        name = name.substring(0, name.length() - 1);
                        File entryFile = new File(FileUtils.cleanString(filePath + File.separator + name));
                        // Rejects the entry before anything is created, so an entry name with ".."
                        // cannot reach outside the zip's directory. The IOException ends the whole
                        // extraction and is reported through the "error" key. Entries already
                        // written stay on disk.
                        checkEntryInsideDir(baseDir, entryFile, entry.getName());
                        entryFile.mkdirs();

                    } else {
                        String childFilePath = FileUtils.cleanString(filePath + File.separator + entry.getName());
                        //文件
                        File child = new File(childFilePath);
                        checkEntryInsideDir(baseDir, child, entry.getName());
                        String childPath = child.getCanonicalPath();
                        if (childPath.contains("\\")) {
                            childPath = childPath.replace('\\', '/');
                            child = new File(FileUtils.cleanString(childPath));
                        }
                        if (!child.getParentFile().exists()) {
                            child.getParentFile().mkdirs();
                        }
                        String checkChildFilePath = FileUtils.cleanString(childFilePath);
                        Path castomZipPath = Paths.get(checkFilePath(checkChildFilePath));
                        // The data is written to childFilePath. The rebuilt child above is used
                        // only to create missing parent directories.
                        try (OutputStream outputStream = Files.newOutputStream(castomZipPath); BufferedOutputStream out = new BufferedOutputStream(outputStream)) {
                            int n = 0;
                            byte[] buf = new byte[1024];//建立缓存字节数组
                            while ((n = in.read(buf)) != -1) {
                                out.write(buf, 0, n);
                            }
                            // Moves the stream past the current entry before the next getNextEntry
                            // call.
                            in.closeEntry();
                        }
                    }

                }
            }

        } catch (Exception e) {
        	setErrorLog(e);
            unZipResult.put("error", String.format(ResManager.loadKDString("导入时出错，错误信息：%s。", "DevportalUtil_72", "bos-devportal-plugin", new Object[0]), e.getMessage()));
            return "";
        }
        return filePath;
    }

    /**
     * Both sides are canonical, so ".." and symbolic links are resolved before the comparison.
     * Path.startsWith compares whole name elements, so "/a/bc" does not count as inside "/a/b".
     */
    private static void checkEntryInsideDir(File baseDir, File target, String entryName) throws IOException {
        Path base = baseDir.getCanonicalFile().toPath();
        if (!target.getCanonicalFile().toPath().startsWith(base)) {
            throw new IOException("zip entry is outside of the target directory: " + entryName);
        }
    }
    

    /**
     * 根据业务云id获取name
     *
     * @param bizcloudid
     */
    public static String getBizCloudNameById(String bizcloudid) {
        //true就是存在，false就是不存在
        boolean flag = QueryServiceHelper.exists("bos_devportal_bizcloud", bizcloudid);
        // The existence check comes first, so a missing id yields "" instead of a failed load.
        if (flag) {
            DynamicObject bizCloudName = BusinessDataServiceHelper.loadSingle(bizcloudid, "bos_devportal_bizcloud", "name");
            return bizCloudName.getString("name");
        } else {
            return "";
        }
    }

    public static String getBizAppNameById(String bizAppId) {
        return AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId,false).getName().toString();
    }

    public static String getBizUnitNameById(String bizAppId, String bizUnitId) {
        AppFunctionPacketElement unitObject = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId,false);
        return unitObject.getName().toString();
    }

    public static String getBizUnitTypeById(String bizAppId, String bizUnitId) {
    	AppFunctionPacketElement unitObject = AppMetaServiceHelper.getFunctionPacketById(bizUnitId,bizAppId,false);
    	return unitObject.getType();
    }

    
    /**
     * 打开实体设计器，若有权限，则定位到设计器
     *
     * @param view
     * @param entityId
     */
    public static void gotoEntityDesigner(IFormView view,String entityId) {
        // The entity designer always checks permission on "bos_devn_appdetail". The page designers
        // check permission on the given pageNumber.
        boolean isHasPermisson = AppUtils.checkPagePermission("bos_devn_appdetail", "4715a0df000000ac");
        if (!isHasPermisson){
            view.showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "DevportalUtil_4", "bos-devportal-plugin", new Object[0]));
            return;
        }
        
        QFilter qFormId = new QFilter("form", "=", entityId);
        DynamicObject pageRelInfo = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizapp,bizunit", new QFilter[]{qFormId});
        // A form with no row in the page-to-unit relation cannot be tied to an app, so the jump
        // stops here with a notice.
        if (StringUtils.isBlank(pageRelInfo)){
        	String number = MetadataDao.getNumberById(entityId);
            view.showTipNotification(String.format(ResManager.loadKDString("页面跳转失败，编码为【%s】", "DevportalUtil_5", "bos-devportal-plugin", new Object[0]), number));
            return;
        }
        String appId = pageRelInfo.getString("bizapp");

        DynamicObject pageInfo = BusinessDataServiceHelper.loadSingleFromCache(entityId, "bos_formmeta");

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_devpn_businessobj");
        showParameter.setCustomParam("entityId", entityId);
        showParameter.setCustomParam("number", pageInfo.get("number"));
        showParameter.setCustomParam("bizappid", appId);
        showParameter.setClientParam("modeltype", pageInfo.get("modeltype"));
        showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        showParameter.setClientParam("modelver", DomainModelType.getVersion());
        showParameter.setStatus(OperationStatus.EDIT);
        //能否进入扩展工程处理
        if("2".equals(pageInfo.getString("type"))){
            String isv = pageInfo.getString("isv");
            if(!"kdxk".equals(isv)){
                showParameter.setClientParam("ext", "true");
                showParameter.setCustomParam("ext", "true");
            }
        }
        view.showForm(showParameter);
    }
    
    public static void gotoExtPageDesinger(IFormView view, String id, String pageNumber) {
        innerGotoPageDesinger(view, id, pageNumber, true);
    }

    public static void gotoPageDesinger(IFormView view, String id, String pageNumber) {
        innerGotoPageDesinger(view, id, pageNumber, false);
    }

    private static void innerGotoPageDesinger(IFormView view, String id, String pageNumber, boolean isForBizExt) {
        boolean isHasPermisson = AppUtils.checkPagePermission(pageNumber, "4715a0df000000ac");
        if (!isHasPermisson){
            view.showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "DevportalUtil_4", "bos-devportal-plugin", new Object[0]));
            return;
        }
        QFilter qFormId = new QFilter("form", "=", id);
        DynamicObject pageRelInfo = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizapp,bizunit", new QFilter[]{qFormId});
        if (StringUtils.isBlank(pageRelInfo)){
            view.showTipNotification(String.format(ResManager.loadKDString("页面跳转失败，编码为【%s】", "DevportalUtil_5", "bos-devportal-plugin", new Object[0]), pageNumber));
            return;
        }
        String appId = pageRelInfo.getString("bizapp");

        DynamicObject pageInfo = BusinessDataServiceHelper.loadSingleFromCache(id, "bos_formmeta");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_formdesigner");
        parameter.setCustomParam("id", id);
        parameter.setCustomParam("number", pageInfo.get("number"));
        parameter.setCustomParam("bizappid", appId);
        parameter.setClientParam("modeltype", pageInfo.get("modeltype"));
        parameter.setClientParam("modelver", DomainModelType.getVersion());
        // A business extension request takes precedence. In that case the type "2" ext flag is
        // never set.
        if(isForBizExt){
            parameter.setClientParam("bizext", "true");
            parameter.setCustomParam("bizext", "true");
        }else if("2".equals(pageInfo.getString("type"))){
            String isv = pageInfo.getString("isv");
            if(!"kdxk".equals(isv)){
                parameter.setClientParam("ext", "true");
                parameter.setCustomParam("ext", "true");
            }
        }
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        view.showForm(parameter);
    }

    /**
     * Returns null after showing a message when permission is missing or the form has no unit
     * relation. gotoNewPageDesinger relies on that null to skip showing the form.
     */
    public static FormShowParameter createNewPageDesinger(IFormView view, String id, String pageNumber) {
        boolean isHasPermisson = AppUtils.checkPagePermission(pageNumber, "4715a0df000000ac");
        if (!isHasPermisson){
            view.showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "DevportalUtil_4", "bos-devportal-plugin", new Object[0]));
            return null;
        }
        QFilter qFormId = new QFilter("form", "=", id);
        DynamicObject pageRelInfo = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizapp,bizunit", new QFilter[]{qFormId});
        if (StringUtils.isBlank(pageRelInfo)){
            view.showTipNotification(String.format(ResManager.loadKDString("页面跳转失败，编码为【%s】", "DevportalUtil_5", "bos-devportal-plugin", new Object[0]), pageNumber));
            return null;
        }
        String appId = pageRelInfo.getString("bizapp");

        DynamicObject pageInfo = BusinessDataServiceHelper.loadSingleFromCache(id, "bos_formmeta");

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devpn_formdesign");
        parameter.setCustomParam("id", id);
        parameter.setCustomParam("number", pageInfo.get("number"));
        parameter.setCustomParam("bizappid", appId);
        parameter.setClientParam("modeltype", pageInfo.get("modeltype"));
        parameter.setClientParam("modelver", DomainModelType.getVersion());
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        //能否进入扩展工程处理
        if("2".equals(pageInfo.getString("type"))){
            String isv = pageInfo.getString("isv");
            if(!"kdxk".equals(isv)){
                parameter.setClientParam("ext", "true");
                parameter.setCustomParam("ext", "true");
            }
        }
        return parameter;
    }

    public static void gotoNewPageDesinger(IFormView view, String id, String pageNumber) {
        FormShowParameter parameter = createNewPageDesinger(view ,id , pageNumber);
        if(parameter != null){
            view.showForm(parameter);
        }
    }
    

    // 获取最大Seq值
    public static int getMaxUnitSeq(String bizAppId,boolean flag) {
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId,false);
        List<AppFunctionPacketElement> funcEles = appMetadata.getAppFunctionPackets();
        List<Integer> parentSeqList = new ArrayList<>();
        List<Integer> childSeqList = new ArrayList<>();
        //得到所有的子Seq和父Seq
        for (AppFunctionPacketElement funcEle:funcEles) {
            String funcParentId = funcEle.getParentId();
            // Seq is narrowed to int before the comparison.
            Integer functionSeq = (int) funcEle.getSeq();
            if (StringUtils.isNotBlank(funcParentId)){
                childSeqList.add(functionSeq);
            } else{
                parentSeqList.add(functionSeq);
            }
        }
        // 对list中的数进行排序
        // 父
        if (flag) {
            if (parentSeqList.size() > 0) {
                Collections.sort(parentSeqList);
                return parentSeqList.get(parentSeqList.size() - 1);
            } else {
                return 0;
            }
        } else {
            // 子
            if (childSeqList.size() > 0) {
                Collections.sort(childSeqList);
                return childSeqList.get(childSeqList.size() - 1);
            } else {
                return 0;
            }
        }
    }

}
