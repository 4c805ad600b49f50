// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) { super(new ErrorCode("biz", message)); }
    public KDBizException(ErrorCode code, Object... args) { super(code, args); }
    public KDBizException(Throwable cause, ErrorCode code, Object... args) { super(cause, code, args); }
}
