// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(ErrorCode code, Object... args) {
        super(args == null || args.length == 0 ? code.getMessage() : String.format(code.getMessage(), args));
        this.errorCode = code;
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(args == null || args.length == 0 ? code.getMessage() : String.format(code.getMessage(), args), cause);
        this.errorCode = code;
    }

    public ErrorCode getErrorCode() { return errorCode; }
    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }
    /** The arguments of the message (none kept by the stand-in). */
    public Object[] getArgs() { return new Object[0]; }
    public String getStackTraceMessage() {
        java.io.StringWriter w = new java.io.StringWriter();
        printStackTrace(new java.io.PrintWriter(w));
        return w.toString();
    }
}
