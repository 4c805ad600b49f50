// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The host's temporary files, kept in the stand-in store (kind "tempfile") under an id; a file's URL is
 * "tempfile/download.do?id=ID". A URL that is not of this form names a file on this machine.
 */
public interface TempFileCache {
    public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
        String id = String.valueOf(standin.Store.get().newId());
        standin.Store.get().putObject("tempfile", id, data);
        standin.Store.get().putObject("tempfilename", id, name);
        return "tempfile/download.do?id=" + id + "&name=" + name;
    }
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try { return saveAsUrl(name, in.readAllBytes(), timeoutSeconds); } catch (java.io.IOException e) { throw new IllegalStateException(e); }
    }
    public InputStream getInputStream(String url) {
        String id = kd.bos.form.control.UrlUtil.getParam(url, "id");
        Object data = id == null ? null : standin.Store.get().findObject("tempfile", id);
        if (data != null) return new ByteArrayInputStream((byte[]) data);
        try { return new java.io.FileInputStream(url); } catch (java.io.FileNotFoundException e) { throw new IllegalArgumentException("no temp file " + url, e); }
    }
}
