package kd.bos.newdevportal.entity.designer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.form.IFormView;

/**
 * 导出文件：把工作簿写入临时文件，存入临时文件缓存，在页面打开下载地址
 */
class DataExportUtil {

    /** 下载地址的有效期（秒） */
    private static final int TIMEOUT = 7200;

    private DataExportUtil() {
    }

    static void fileOutputHandler(File temp, XSSFWorkbook workbook, String fileNamePrefix, IFormView view) throws IOException {
        try {
            try (OutputStream out = new FileOutputStream(temp)) {
                workbook.write(out);
            } finally {
                workbook.close();
            }
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            try (InputStream in = new BufferedInputStream(new FileInputStream(temp))) {
                String url = cache.saveAsUrl(fileNamePrefix + ".xlsx", in, TIMEOUT);
                view.openUrl(url);
            }
        } finally {
            Files.deleteIfExists(temp.toPath());
        }
    }
}
