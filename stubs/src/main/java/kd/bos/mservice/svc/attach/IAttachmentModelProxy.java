// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.mservice.svc.attach;

/** The attachment service: temporary files kept in the file service, and their URLs. */
public interface IAttachmentModelProxy {
    String saveTempToFileService(String tempUrl, String appId, String formId, Object uid, String fileName);
    String getEncreptURL(String url);
}
