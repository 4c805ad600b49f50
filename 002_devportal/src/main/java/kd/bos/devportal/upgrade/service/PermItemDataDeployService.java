package kd.bos.devportal.upgrade.service;

/**
 * <pre>
 * 权限项配置部署服务
 *
 */
public abstract class PermItemDataDeployService extends ConfDeployService {
}
