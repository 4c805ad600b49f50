// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.mc.webclient;

import com.alibaba.fastjson.JSON;

import standin.Store;

/**
 * The management centre (a server not had here): it keeps values under a key and the web clients'
 * files, both in the store (settings "mc.KEY" and "mc.files.KEYS").
 */
public class McWebClientService {
    private static final McWebClientService INSTANCE = new McWebClientService();
    public static McWebClientService get() { return INSTANCE; }
    public String getData(String key) { return Store.get().setting("mc." + key, null); }
    public void saveData(String key, String value) { Store.get().setSetting("mc." + key, value); }
    public void setWebClientFiles(WebClientFiles files) { Store.get().setSetting("mc.files." + files.getKeys(), JSON.toJSONString(files)); }
}
