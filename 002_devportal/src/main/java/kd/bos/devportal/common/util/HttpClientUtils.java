/*
 * Posts a JSON body through one shared HttpClient and returns the response text whatever the
 * status code. Callers must inspect the body themselves, since error statuses are not turned into
 * exceptions.
 */
package kd.bos.devportal.common.util;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/**
 * HTTP 调用工具
 */
public class HttpClientUtils {

    /**
     * Built once and shared by every call; java.net.http.HttpClient is immutable and safe to use
     * from many threads.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private HttpClientUtils() {
    }

    /**
     * 以 JSON 报文 POST 到 url，返回响应内容
     */
    public static String postjson(String url, Map<String, String> header, String json) throws IOException {
        // A null json sends an empty body, and the body is encoded as UTF-8 with a 30 s request
        // timeout.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                .POST(HttpRequest.BodyPublishers.ofString(json == null ? "" : json, StandardCharsets.UTF_8));
        if (header != null) {
            // Each map entry becomes a request header. A header name that HttpClient restricts
            // makes the builder throw IllegalArgumentException.
            header.forEach(builder::header);
        }
        try {
            return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        } catch (InterruptedException e) {
            // The interrupt flag is set again and the exception wrapped, so callers only have to
            // handle IOException.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
