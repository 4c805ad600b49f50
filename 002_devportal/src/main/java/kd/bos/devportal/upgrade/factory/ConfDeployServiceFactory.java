/*
 * Resolves a deployment service name to one of five registered implementation class names. It
 * returns the instance that the types container keeps as a singleton for that class, so repeated
 * calls with one name get the same object.
 */
package kd.bos.devportal.upgrade.factory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.upgrade.service.ConfDeployService;
import kd.bos.instance.Instance;

public class ConfDeployServiceFactory {

    /**
     * Filled once in the static block and only read after that. Keys are the simple names of the
     * abstract service classes.
     */
    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        serviceMap.put("PortalSchemaDataDeployService", "kd.bos.devportal.upgrade.service.impl.PortalSchemaDataDeployServiceImpl");
        serviceMap.put("CodeRuleDataDeployService", "kd.bos.devportal.upgrade.service.impl.CodeRuleDataDeployServiceImpl");
        serviceMap.put("PermItemDataDeployService", "kd.bos.devportal.upgrade.service.impl.PermItemDataDeployServiceImpl");
        serviceMap.put("ScheduleDataDeployService", "kd.bos.devportal.upgrade.service.impl.ScheduleDataDeployServiceImpl");
        serviceMap.put("BillTypeDataDeployService", "kd.bos.devportal.upgrade.service.impl.BillTypeDataDeployServiceImpl");
    }

    public static ConfDeployService getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // An unregistered name throws, with the name and the running application's name in the
        // message, instead of returning null.
        if (className == null) {
            String appName = Instance.getAppName();
            throw new RuntimeException(String.format(ResManager.loadKDString("%1$s对应的服务实现在%2$s未找到", "ConfDeployServiceFactory_0", "bos-devportal-plugin", new Object[0]), serviceName, appName));
        }
        // The cast fails at runtime if a registered class does not extend ConfDeployService.
        return (ConfDeployService) TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
