/*
 * Stand-in of the HR platform's factory of extension-point proxies: a proxy calls the extension
 * plugins installed for its extension point (the runner's "ext"), and the default implementation.
 */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HRPlugInProxyFactory {

    private static final Map<String, List<String>> INSTALLED = new HashMap<>();

    private HRPlugInProxyFactory() {
    }

    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> type, String extensionPoint, Object filter) {
        HRPluginProxy<T> proxy = new HRPluginProxy<>(defaultImpl);
        for (String className : INSTALLED.getOrDefault(extensionPoint, new ArrayList<>())) {
            try {
                proxy.addExtension(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create extension " + className, e);
            }
        }
        return proxy;
    }

    /** The host: the extension plugin (a class) is installed for the extension point. */
    public static synchronized void install(String extensionPoint, String className) {
        INSTALLED.computeIfAbsent(extensionPoint, key -> new ArrayList<>()).add(className);
    }

    /** The host: no extension is installed. */
    public static synchronized void reset() {
        INSTALLED.clear();
    }
}
