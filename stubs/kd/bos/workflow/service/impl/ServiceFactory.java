// Stand-in for the workflow engine: gives services by interface: the engine's own WorkflowService,
// else the first implementation registered for java.util.ServiceLoader (META-INF/services).
package kd.bos.workflow.service.impl;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.workflow.service.WorkflowService;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    /**
     * Null when nothing implements the interface.
     */
    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            if (type == WorkflowService.class) {
                service = new WorkflowServiceImpl();
            } else {
                Iterator<T> found = ServiceLoader.load(type).iterator();
                service = found.hasNext() ? found.next() : null;
            }
            if (service != null) {
                SERVICES.put(type, service);
            }
        }
        return type.cast(service);
    }
}
