/*
 * Collects the file paths written and the error messages produced by one export or commit. The
 * getters return the live lists, and the string forms join entries with CRLF, giving an empty
 * string when there are none.
 */
package kd.bos.designer.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * 一次导出/提交操作的结果：写出的文件路径和出错信息。
 */
public class OperationInfo {

    private final List<String> filePath = new ArrayList<>();
    private final List<String> errorMessage = new ArrayList<>();

    public void addFilePath(String path) {
        filePath.add(path);
    }

    public void addErrorMessage(String message) {
        errorMessage.add(message);
    }

    public List<String> getFilePath() {
        return filePath;
    }

    public List<String> getErrorMessage() {
        return errorMessage;
    }

    public String getFilePathString() {
        return String.join("\r\n", filePath);
    }

    public String getErrorMessageString() {
        return String.join("\r\n", errorMessage);
    }
}
