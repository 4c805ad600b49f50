package kd.bos.devportal.upgrade.service;

/**
 * <pre>
 * 门户方案部署服务
 *
 */
public abstract class PortalSchemaDataDeployService extends ConfDeployService {
}
