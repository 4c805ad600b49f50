// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    InputStream getInputStream(String path);
}
