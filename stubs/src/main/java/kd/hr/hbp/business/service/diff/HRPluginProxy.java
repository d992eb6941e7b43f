/*
 * Stand-in of the HR platform's proxy of an extension point: calls the extension plugins installed
 * for it, and the default implementation.
 */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private final T defaultImpl;
    private final List<T> extensions = new ArrayList<>();

    HRPluginProxy(T defaultImpl) {
        this.defaultImpl = defaultImpl;
    }

    void addExtension(T extension) {
        extensions.add(extension);
    }

    /** Calls the default implementation, then every extension. */
    public List<Object> callAfter(Function<T, ?> call) {
        List<Object> results = new ArrayList<>();
        results.add(call.apply(defaultImpl));
        extensions.forEach(extension -> results.add(call.apply(extension)));
        return results;
    }

    /** Calls the extensions instead of the default when there are any, else the default. */
    public List<Object> callReplaceIfPresent(Function<T, ?> call) {
        List<Object> results = new ArrayList<>();
        if (extensions.isEmpty()) {
            results.add(call.apply(defaultImpl));
        } else {
            extensions.forEach(extension -> results.add(call.apply(extension)));
        }
        return results;
    }
}
