/*
 * Reads an image from a URL or a local path and returns it as a base64 data URI whose MIME type
 * comes from the file extension.
 */
package kd.bos.newdevportal.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import kd.bos.exception.KDException;
import kd.bos.exception.BosErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 图片工具：把图片（网址或文件路径）读成 base64 数据地址（data:image/...;base64,...）
 */
public class ImageUtil {
    private static final Log log = LogFactory.getLog(ImageUtil.class);

    private ImageUtil() {
    }

    public static String getImageBase64(String imagePath) {
        byte[] bytes;
        // A path containing "://" is opened as a URL and anything else as a file;
        // try-with-resources closes the stream either way.
        try (InputStream in = imagePath.contains("://") ? new URL(imagePath).openStream() : Files.newInputStream(Paths.get(imagePath))) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            log.error(e);
            // Read failures, including a malformed URL, are logged and rethrown as an unchecked
            // KDException.
            throw new KDException(BosErrorCode.bOS, e.getMessage());
        }
        return "data:" + mimeType(imagePath) + ";base64," + Base64.getEncoder().encodeToString(bytes);
    }

    private static String mimeType(String imagePath) {
        String path = imagePath.toLowerCase();
        // The query string is cut first, so "a.JPG?v=2" becomes "a.jpg" and maps to image/jpeg;
        // any unknown extension yields image/png.
        if (path.contains("?")) {
            path = path.substring(0, path.indexOf('?'));
        }
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (path.endsWith(".gif")) {
            return "image/gif";
        } else if (path.endsWith(".svg")) {
            return "image/svg+xml";
        } else if (path.endsWith(".bmp")) {
            return "image/bmp";
        }
        return "image/png";
    }
}
