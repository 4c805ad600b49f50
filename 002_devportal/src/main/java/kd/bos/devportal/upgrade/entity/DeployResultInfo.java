/*
 * Collects the outcome of deploying one configuration file: log lines, warnings, errors, and
 * nested results for sub-items. The result field holds a DeployResultEnum code and starts at
 * success. The add methods raise it, and setResult can overwrite it directly. Single-string adds
 * end each message with CRLF, while list adds copy entries as given. Instances compare by seq, so
 * a list of results can be sorted into deployment order.
 */
package kd.bos.devportal.upgrade.entity;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * <pre>
 * 配置导入的结果信息类
 *
 */
public class DeployResultInfo implements Comparable<DeployResultInfo> {
    private String fileName;

    /**
     * A record that never receives a warning or error reports success.
     */
    private String result = DeployResultEnum.SUCCESS.getCode();

    /**
     * Sort key read by compareTo; it is 0 until setSeq is called.
     */
    private int seq;

    /**
     * 部署相关日志文本信息
     */
    List<String> info = new ArrayList<>();

    /**
     * 部署警告相关信息
     */
    List<String> warnMsgList = new ArrayList<>();

    /**
     * 部署错误相关信息
     */
    List<String> errorMsgList = new ArrayList<>();

    /**
     * Child results are only stored here; their result codes do not change this record's result.
     */
    List<DeployResultInfo> subDeployResultInfoList = new ArrayList<>();

    public DeployResultInfo() {
    }

    public DeployResultInfo(String fileName) {
        this();
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public List<String> getInfo() {
        return info;
    }

    /**
     * Each add method raises the result to its own level and never lowers it: adding info keeps a
     * warn or fail result already recorded, and adding a warning keeps a fail result.
     */
    public void addInfo(List<String> info) {
        // The case-insensitive test leaves warn or fail in place. Any other stored code, for
        // example one put in by setResult, is reset to success.
        if (!DeployResultEnum.WARN.getCode().equalsIgnoreCase(this.result)
                && !DeployResultEnum.FAIL.getCode().equalsIgnoreCase(this.result)) {
            this.result = DeployResultEnum.SUCCESS.getCode();
        }
        // Entries are added exactly as given, without the CRLF that the single-string overload
        // appends.
        this.info.addAll(info);
    }

    public void addInfo(String info) {
        if (!DeployResultEnum.WARN.getCode().equalsIgnoreCase(this.result)
                && !DeployResultEnum.FAIL.getCode().equalsIgnoreCase(this.result)) {
            this.result = DeployResultEnum.SUCCESS.getCode();
        }
        // Appending "\r\n" lets the list be concatenated into one line per message.
        this.info.add(String.format("%s\r\n", info));
    }

    public List<String> getWarnMsgList() {
        return warnMsgList;
    }

    public void addWarnMsg(List<String> warnMsgList) {
        // Only fail is kept. Success or any unrecognised code becomes warn.
        if (!DeployResultEnum.FAIL.getCode().equalsIgnoreCase(this.result)) {
            this.result = DeployResultEnum.WARN.getCode();
        }
        this.warnMsgList.addAll(warnMsgList);
    }

    public void addWarnMsg(String warnMsg) {
        if (!DeployResultEnum.FAIL.getCode().equalsIgnoreCase(this.result)) {
            this.result = DeployResultEnum.WARN.getCode();
        }
        this.warnMsgList.add(String.format("%s\r\n", warnMsg));
    }

    public List<String> getErrorMsgList() {
        return errorMsgList;
    }

    public void addErrorMsg(List<String> errorMsgList) {
        // Fail is set unconditionally because it is the highest level and nothing can outrank it.
        this.result = DeployResultEnum.FAIL.getCode();
        this.errorMsgList.addAll(errorMsgList);
    }

    public void addErrorMsg(String errorMsg) {
        this.result = DeployResultEnum.FAIL.getCode();
        this.errorMsgList.add(String.format("%s\r\n", errorMsg));
    }

    public List<DeployResultInfo> getSubDeployResultInfoList() {
        return subDeployResultInfoList;
    }

    public void addSubDeployResultInfo(DeployResultInfo subDeployResultInfo) {
        this.subDeployResultInfoList.add(subDeployResultInfo);
    }

    public void addSubDeployResultInfo(List<DeployResultInfo> subDeployResultInfoList) {
        // A null or empty list is ignored rather than causing an exception.
        if (subDeployResultInfoList != null && !subDeployResultInfoList.isEmpty()) {
            this.subDeployResultInfoList.addAll(subDeployResultInfoList);
        }
    }

    @Override
    public int compareTo(@NotNull DeployResultInfo deployResultInfo) {
        // Ascending by seq. For example, seq 1 against seq 3 gives -2, so seq 1 sorts first.
        return getSeq() - deployResultInfo.getSeq();
    }

}
