package kd.bos.devportal.upgrade.service;

/**
 * <pre>
 * 单据类型配置部署服务
 *
 */
public abstract class BillTypeDataDeployService extends ConfDeployService {
}
