/*
 * Stand-in of the platform's state of an entry grid on the client: the selected rows and the focus
 * row (-1 when there is none).
 */
package kd.bos.form.control;

public class EntryState {

    private final int[] selectedRows;
    private final int focusRow;

    public EntryState(int[] selectedRows, int focusRow) {
        this.selectedRows = selectedRows;
        this.focusRow = focusRow;
    }

    public int[] getSelectedRows() {
        return selectedRows.clone();
    }

    public int getFocusRow() {
        return focusRow;
    }
}
