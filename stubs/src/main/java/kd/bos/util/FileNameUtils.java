/*
 * Stand-in of the platform's file-name utilities: the path of an exported file in the file
 * service, per tenant, account, application and directory.
 */
package kd.bos.util;

public final class FileNameUtils {

    private FileNameUtils() {
    }

    public static String getExportFileName(String tenantId, String accountId, String appId, String dir, String fileName) {
        return tenantId + "/" + accountId + "/" + appId + "/" + dir + "/" + fileName;
    }
}
