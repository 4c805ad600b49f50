/*
 * Appends the channel parameter to a link, placing it before any fragment. Callers choose the
 * separator, since format(url) always uses "?".
 */
package kd.bos.newdevportal.home.index;

/**
 * 外部学习、社区链接加上渠道来源参数，便于识别访问来自开发者门户
 */
public class ChanelLevelUtil {

    /** 渠道来源参数 */
    private static final String CHANEL_PARAM = "chanelLevel=devportal";

    private ChanelLevelUtil() {
    }

    /** 链接不带查询串时以“?”接上参数 */
    public static String format(String url) {
        return format(url, "?");
    }

    /** 以给定分隔符（已有查询串时为“&amp;”）接上参数 */
    public static String format(String url, String separator) {
        // Null or empty links come back unchanged.
        if (url == null || url.isEmpty()) {
            return url;
        }
        // 参数放在锚点之前
        int hash = url.indexOf('#');
        if (hash >= 0) {
            // Example: "page#top" with "?" becomes "page?chanelLevel=devportal#top".
            return url.substring(0, hash) + separator + CHANEL_PARAM + url.substring(hash);
        }
        return url + separator + CHANEL_PARAM;
    }
}
