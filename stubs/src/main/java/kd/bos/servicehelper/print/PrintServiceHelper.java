/*
 * Stand-in of the platform's print service. Printers are records of bos_printer in the store
 * ({id, name}); a user's default printer is the "printer" of their bos_user record. A printer's
 * service is opened before jobs are sent to it; each job prints "printed: <printer>: <file>".
 */
package kd.bos.servicehelper.print;

import java.util.HashSet;
import java.util.Set;

import host.Out;
import host.Session;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class PrintServiceHelper {

    private static final Set<Long> OPENED = new HashSet<>();

    private PrintServiceHelper() {
    }

    /** The current user's default printer, or null when none is set or it is gone. */
    public static Long getUserDefaultPrinterId() {
        DynamicObject user = Session.user();
        long printerId = user == null ? 0L : user.getLong("printer");
        return printerId != 0L && Store.find("bos_printer", printerId) != null ? printerId : null;
    }

    /** Opens the printer's service, so that jobs can be sent to it. */
    public static void openService(Long printerId) {
        OPENED.add(printerId);
    }

    public static void print(String printerId, String fileUrl) {
        Long id = Long.valueOf(printerId);
        if (!OPENED.contains(id)) {
            throw new IllegalStateException("the service of printer " + printerId + " is not open");
        }
        Out.print("printed: " + Store.find("bos_printer", id).getString("name") + ": " + fileUrl);
    }
}
