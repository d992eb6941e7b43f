/*
 * Stand-in of the HR platform's factory of extension-point proxies.
 */
package kd.hr.hbp.business.service.diff;

public final class HRPlugInProxyFactory {

    private HRPlugInProxyFactory() {
    }

    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> type, String extensionPoint, Object filter) {
        return new HRPluginProxy<>(defaultImpl, extensionPoint);
    }
}
