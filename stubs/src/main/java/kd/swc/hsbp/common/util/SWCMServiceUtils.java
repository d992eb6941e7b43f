/*
 * Stand-in of the salary platform's caller of other apps' micro-services: the call goes to the
 * host's stand-in of that app's service (host.HrcsStrategyService for hrcs IHRCSStrategyService,
 * host.HbssService for hbss IHBSSService), to its method of that name.
 */
package kd.swc.hsbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import host.HbssService;
import host.HrcsStrategyService;

public final class SWCMServiceUtils {

    private SWCMServiceUtils() {
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        Object service;
        if ("hrcs".equals(appId) && "IHRCSStrategyService".equals(serviceName)) {
            service = new HrcsStrategyService();
        } else if ("hbss".equals(appId) && "IHBSSService".equals(serviceName)) {
            service = new HbssService();
        } else {
            throw new IllegalArgumentException("no service " + appId + "/" + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service, args);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + serviceName + "." + methodName);
    }
}
