/*
 * Declares maps from service classes to names, from names to fetchers and from names to class
 * names, plus static registration and lookup methods whose bodies only throw a RuntimeException
 * when called.
 */
package android.app;

import java.util.Map;

public final class SystemServiceRegistry {
    Map<Class<?>, String> SYSTEM_SERVICE_NAMES;
    Map<String, ServiceFetcher<?>> SYSTEM_SERVICE_FETCHERS;
    Map<String, String> SYSTEM_SERVICE_CLASS_NAMES;

    private static <T> void registerService(String serviceName, Class<T> serviceClass,
                                            ServiceFetcher<T> serviceFetcher) {
        throw new RuntimeException("STUB");
    }

    private static ServiceFetcher<?> getSystemServiceFetcher(String key) {
        throw new RuntimeException("STUB");
    }

    interface ServiceFetcher<T> {
    }
}
