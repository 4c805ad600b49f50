package kd.bos.devportal.upgrade.service;

/**
 * <pre>
 * 编码规则导入导出部署功能
 *
 */
public abstract class CodeRuleDataDeployService extends ConfDeployService {
}
