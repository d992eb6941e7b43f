/*
 * Stand-in of the platform's event before a toolbar item's click is handled: the item, the
 * operation bound to it, and whether a listener cancels the click.
 */
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends ItemClickEvent {

    private static final long serialVersionUID = 1L;

    private final String operationKey;
    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey) {
        this(source, itemKey, null);
    }

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source, itemKey);
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
