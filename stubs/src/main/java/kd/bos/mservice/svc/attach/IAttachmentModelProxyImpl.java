// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.mservice.svc.attach;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import kd.bos.cache.CacheFactory;

/**
 * Keeps a temporary file in the file service (the directory of the Store setting "fileservice.root")
 * under appId/formId/uid/fileName and answers that path; URLs are answered as they are (not encrypted).
 */
public class IAttachmentModelProxyImpl implements IAttachmentModelProxy {
    public String saveTempToFileService(String tempUrl, String appId, String formId, Object uid, String fileName) {
        String path = "/" + appId + "/" + formId + "/" + uid + "/" + fileName;
        Path file = Paths.get(standin.Store.get().setting("fileservice.root", System.getProperty("java.io.tmpdir")), path);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl)) {
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getEncreptURL(String url) { return url; }
}
