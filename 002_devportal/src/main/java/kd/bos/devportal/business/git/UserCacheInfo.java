/*
 * Keeps Git logins in one static map shared by all instances in the JVM, keyed by session id. An
 * instance built with a session id and password writes an entry with an expiry time, while a
 * no-arg instance can only read or remove. Expired entries are dropped when read.
 */
package kd.bos.devportal.business.git;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.encrypt.Encrypters;

/**
 * Git登录信息缓存：以sessionId（加密后的用户名）为键保存加密后的密码，可设置有效时长。
 */
public class UserCacheInfo {
    /** 默认有效时长（秒）：会话级，8小时 */
    private static final int DEFAULT_TIMEOUT = 3600 * 8;
    /**
     * Held in memory for the whole process and thread-safe; entries are lost on restart and are
     * not shared with other servers.
     */
    private static final Map<String, JSONObject> CACHE = new ConcurrentHashMap<>();

    private String sessionId;
    private String passWord;

    public UserCacheInfo() {
    }

    /**
     * Only instances built here carry a password, so saving from a no-arg instance stores a null
     * password, which hasLogin treats as not logged in.
     */
    public UserCacheInfo(String sessionId, String passWord) {
        this.sessionId = sessionId;
        this.passWord = passWord;
    }

    public void saveUserInfo(String sessionId) {
        saveUserInfo(sessionId, DEFAULT_TIMEOUT);
    }

    public void saveUserInfo(String sessionId, int timeoutSeconds) {
        JSONObject info = new JSONObject();
        // The stored user name is decoded from the instance's session id if set, otherwise from
        // the key given.
        info.put("username", Encrypters.decode(this.sessionId == null ? sessionId : this.sessionId));
        info.put("password", passWord);
        // Example: the default 28800 seconds sets expire 28,800,000 ms after now; the long
        // multiply avoids int overflow for large timeouts.
        info.put("expire", System.currentTimeMillis() + timeoutSeconds * 1000L);
        CACHE.put(sessionId, info);
    }

    /**
     * @return 登录信息（username、password），无或已过期时返回null
     */
    public JSONObject getUserInfo(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        JSONObject info = CACHE.get(sessionId);
        if (info == null) {
            return null;
        }
        // Expiry is checked only on read; an expired entry is removed and reported as absent.
        if (info.getLongValue("expire") < System.currentTimeMillis()) {
            CACHE.remove(sessionId);
            return null;
        }
        return info;
    }

    public void removeUserInfo(String sessionId) {
        if (sessionId != null) {
            CACHE.remove(sessionId);
        }
    }
}
