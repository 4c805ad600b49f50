// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos", "%s");
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");
    public static final ErrorCode apiIO = new ErrorCode("bos.apiIO", "%s");
    public static final ErrorCode fulltextException = new ErrorCode("bos.fulltextException", "%s");
}
