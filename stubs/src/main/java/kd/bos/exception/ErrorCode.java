// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.exception;

public class ErrorCode {
    private final String code;
    private final String message;
    public ErrorCode(String code, String message) { this.code = code; this.message = message; }
    public String getCode() { return code; }
    public String getMessage() { return message; }
}
