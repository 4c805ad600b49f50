/*
 * Callback contract for async prompt results; the default implementation ignores the response.
 */
package kd.bos.devportal.script.npm.gpt;

import java.util.Map;

/**
 * GPT脚本服务回调接口
 */
public interface IGPTScriptService {
    default void callBack(Map<String, Object> response) {
    }

}
