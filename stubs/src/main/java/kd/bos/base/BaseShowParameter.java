/*
 * Stand-in of the platform's show parameter of a base-data form: which record it shows.
 */
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    private String permissionItemId;

    /** The permission item the opened form checks. */
    public void setPermissionItemId(String permissionItemId) {
        this.permissionItemId = permissionItemId;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }
}
