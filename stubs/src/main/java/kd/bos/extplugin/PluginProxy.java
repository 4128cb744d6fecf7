// Stand-in of the host platform (not the real one): calls a default implementation and the extensions found by ServiceLoader.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultImpl;
    private final Class<T> type;

    private PluginProxy(T defaultImpl, Class<T> type) {
        this.defaultImpl = defaultImpl;
        this.type = type;
    }

    /**
     * Ignores extPointId and filter, unlike the platform, which picks extensions by the extension
     * point id.
     */
    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPointId, Object filter) {
        return new PluginProxy<>(defaultImpl, type);
    }

    /** Calls the default implementation, then each one listed in META-INF/services; returns the results. */
    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (defaultImpl != null) {
            results.add(call.apply(defaultImpl));
        }
        for (T ext : ServiceLoader.load(type)) {
            results.add(call.apply(ext));
        }
        return results;
    }
}
