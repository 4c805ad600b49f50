// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dc.utils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/** Calls the management centre's API at the address of the system property mc.server.url (a server on this machine in runs). */
public class MCApiUtil {
    public static String callMcApiService(String path, String contentType, Map<String, String> header, Map<String, Object> params, int timeoutSeconds) throws IOException {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(System.getProperty("mc.server.url") + path))
                .timeout(Duration.ofSeconds(timeoutSeconds)).header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(params)));
        if (header != null) header.forEach(b::header);
        try {
            return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
