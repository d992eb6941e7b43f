/*
 * Stand-in of the HR platform's proxy of an extension point: calls the extension plugins installed
 * for it, and the default implementation. No extension is installed here, so the default is called.
 * callAfter prints the extension point it dispatches.
 */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import host.Out;

public class HRPluginProxy<T> {

    private final T defaultImpl;
    private final String extensionPoint;
    private final List<T> extensions = new ArrayList<>();

    HRPluginProxy(T defaultImpl, String extensionPoint) {
        this.defaultImpl = defaultImpl;
        this.extensionPoint = extensionPoint;
    }

    /**
     * Calls the default implementation, then every extension; prints the extension point
     * ("extension: Interface#method").
     */
    public List<Object> callAfter(Function<T, ?> call) {
        Out.print("extension: " + extensionPoint.substring(extensionPoint.lastIndexOf('.') + 1));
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
