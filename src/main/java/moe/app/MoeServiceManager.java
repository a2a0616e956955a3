/*
 * A static, process-wide registry that maps names to objects; the concurrent map lets any thread
 * register and look up objects without locking.
 */
package moe.app;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared objects looked up by name.
 */
public class MoeServiceManager {
    private static final Map<String, Object> services = new ConcurrentHashMap<>();

    public static Object getService(String name) {
        // null when nothing is registered under the name.
        return services.get(name);
    }

    /**
     * Registers the object under the name, in place of any earlier one.
     */
    public static void addService(String name, Object service) {
        services.put(name, service);
    }
}
