// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The attachment file service: files under the directory of the Store setting "fileservice.root" (default: the temp directory). */
public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return path -> {
            String root = standin.Store.get().setting("fileservice.root", System.getProperty("java.io.tmpdir"));
            try {
                return Files.newInputStream(Paths.get(root, path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }
}
