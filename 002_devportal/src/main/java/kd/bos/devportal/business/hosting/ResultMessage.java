package kd.bos.devportal.business.hosting;

/**
 * 校验或操作结果中的键：RESULT 为给用户的提示，MESSAGE 为结果代码。
 */
public enum ResultMessage {
    /**
     * The constant names are themselves the keys. No other value is attached.
     */
    RESULT, MESSAGE
}
