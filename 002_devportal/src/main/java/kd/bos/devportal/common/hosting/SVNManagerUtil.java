/*
 * Fetches JSON from an SVN management service with an HTTP GET. Failures come back as null instead
 * of exceptions: a status other than 200, I/O or runtime errors, and interruption.
 */
package kd.bos.devportal.common.hosting;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * SVN管理服务的HTTP接口。
 */
public class SVNManagerUtil {
    private static final Log log = LogFactory.getLog(SVNManagerUtil.class);

    /**
     * GET请求，返回JSON；服务不可用或返回的不是JSON时为null。
     */
    public static JSONObject doGet(String url) {
        try {
            // A new client is built on each call, with a 5 s connect timeout and a 10 s request
            // timeout.
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
            HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                return null;
            }
            // A body that is not JSON throws here and is caught below, which also yields null.
            return JSONObject.parseObject(response.body());
        } catch (IOException | RuntimeException e) {
            log.error(e);
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that code further up can still see the interruption
            // after null is returned.
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
