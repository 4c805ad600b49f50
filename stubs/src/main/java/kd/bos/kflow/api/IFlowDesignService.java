// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.kflow.api;

import java.util.List;

/** The flow designer's service: the ids of the flows of the apps for an entity. */
public interface IFlowDesignService {
    List<Long> loadInstances(List<String> appIds, String entityNumber);
}
