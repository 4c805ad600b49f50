// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos", "%s");
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");
    public static final ErrorCode apiIO = new ErrorCode("bos.apiIO", "%s");
    public static final ErrorCode fulltextException = new ErrorCode("bos.fulltextException", "%s");
    public static final ErrorCode deleteFailed = new ErrorCode("bos.deleteFailed", "%s");
    public static final ErrorCode sQL = new ErrorCode("bos.sQL", "%s");
    public static final ErrorCode storageIO = new ErrorCode("bos.storageIO", "%s");
    public static final ErrorCode openFileFailed = new ErrorCode("bos.openFileFailed", "%s");

    public static final ErrorCode paramError = new ErrorCode("paramError", "%s");
    public static final ErrorCode metaNotFound = new ErrorCode("bos.metaNotFound", "%s");
}
