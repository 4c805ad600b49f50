/*
 * Plain holder with no logic: a file name and SQL text set through setters, plus a map of
 * StringWriter values keyed by name.
 */
package kd.bos.devportal.business.pojo;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * 门户方案的导出文件：SQL 脚本文件名、内容，以及随附的多语言 xml 数据
 */
public class PortalSchemeFile {

    private String fileName;

    private String sql;

    /**
     * Final and created up front with no setter, so callers fill it through getXmlMap instead of
     * replacing it.
     */
    private final Map<String, StringWriter> xmlMap = new HashMap<>();

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public Map<String, StringWriter> getXmlMap() {
        return xmlMap;
    }
}
