/*
 * Stand-in of the platform's item of an operation column cell: the operation it runs and whether
 * it is locked (shown but not clickable) in that row.
 */
package kd.bos.form.operatecol;

public class OperationColItem {

    private final String operationKey;
    private boolean locked;

    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
