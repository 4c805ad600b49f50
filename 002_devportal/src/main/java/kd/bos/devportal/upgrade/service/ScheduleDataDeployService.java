package kd.bos.devportal.upgrade.service;

/**
 * <pre>
 * 任务排程方案部署服务
 *
 */
public abstract class ScheduleDataDeployService extends ConfDeployService {
}
