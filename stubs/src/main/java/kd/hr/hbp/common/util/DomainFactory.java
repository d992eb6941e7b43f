/*
 * Stand-in of the HR platform's domain-service factory: creates the service class asked for.
 */
package kd.hr.hbp.common.util;

public final class DomainFactory {

    private DomainFactory() {
    }

    public static <T> T getInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
    }
}
