/*
 * Exercises DeployUtil.install with patch zips built in memory and saved to the temporary file
 * cache. Each patch is passed as a JSON object that maps a file name to its cache URL, and
 * Store.load sets the data the install sees. One test covers an empty patch and a patch that
 * carries an error log. The other checks that a page deployed without a master id is rebuilt by
 * its own id.
 */
package kd.bos.devportal.app.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import standin.Store;

/** Installing app patches: the patch zips are read back from the temporary file cache. */
class DeployUtilTest {

    /**
     * Arguments alternate between entry name and content, so patch() with no arguments yields an
     * empty zip and an odd count fails on the missing content.
     */
    private static String patch(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("p.zip", bytes.toByteArray(), 60);
    }

    @Test
    void anEmptyPatchStopsTheInstallAndAPackagedErrorLogBecomesAWarning() throws Exception {
        Store.load("{}");
        JSONArray empty = new JSONArray();
        empty.add(new JSONObject(java.util.Map.of("empty.zip", patch())));
        JSONObject result = DeployUtil.install(empty, "c1");
        // An install of a patch with no entries must stop and report that it holds no deployable
        // files.
        assertTrue(result.toJSONString().contains("补丁文件有误，不包含任何可部署的文件"), result.toJSONString());

        JSONArray withLog = new JSONArray();
        // kdpkgs.xml and appInfo.xml make this a deployable patch; the errorInfo.txt inside it
        // must be reported as a warning quoting its text, while success stays true.
        withLog.add(new JSONObject(java.util.Map.of("p1.zip", patch("kdpkgs.xml", "<kdpkgs/>", "errorInfo.txt", "table t_x missing",
                "appInfo.xml", "<AppDataModel><AppSeq id=\"app1\" seq=\"1\"/></AppDataModel>"))));
        result = DeployUtil.install(withLog, "c1");
        assertEquals("true", result.getString("success"));
        assertTrue(result.toJSONString().contains("安装包存在错误日志errorInfo.txt。详情如下：table t_x missing"), result.toJSONString());
    }

    @Test
    void aPageWithoutAMasterIdIsRebuiltByItsOwnId() throws Exception {
        // Page p9 belongs to app a1, and its deploy file names the page id and app but no master
        // id, so the rebuild time is checked on the row with id p9.
        Store.load("{'data':{'bos_devportal_bizapp':[{'id':'a1','number':'app1'}],'bos_formmeta':[{'id':'p9','number':'page9','bizappid':'a1'}]}}");
        JSONArray pages = new JSONArray();
        pages.add(new JSONObject(java.util.Map.of("p1.zip", patch("page9.dym", "<DeployMetadata><Id>p9</Id><BizappId>a1</BizappId></DeployMetadata>"))));
        DeployUtil.install(pages, "c1");
        assertTrue(Store.get().find("bos_formmeta", "p9").get("rebuildtime") != null);
    }
}
