// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.mservice.svc.attach;

public interface IAttachmentField {
    String getTableName();
}
