/*
 * Loads all entries of a properties stream into a plain string map.
 */
package kd.bos.designer.dao;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 读取properties配置文件的内容。
 */
public class PropertiesFileUtil {

    private static final Log log = LogFactory.getLog(PropertiesFileUtil.class);

    /**
     * 读出全部配置项并关闭流；读不了时返回空。
     */
    public Map<String, String> getProperties(InputStream inputStream) {
        Map<String, String> map = new HashMap<>(16);
        Properties properties = new Properties();
        // The reader decodes the stream as UTF-8, and try-with-resources closes the reader and
        // with it the caller's stream.
        try (InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            // A read error is only logged; entries loaded before the failure are still returned,
            // so the map may be empty or partial.
            log.error(e);
        }
        for (String name : properties.stringPropertyNames()) {
            map.put(name, properties.getProperty(name));
        }
        return map;
    }
}
