/*
 * Stand-in of the platform's state of an entry grid on the client: the selected rows, the focus
 * row (-1 when there is none) and the page shown.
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

    private Integer currentPageIndex = 1;

    /** The page the grid shows (1 is the first; the host shows the first page). */
    public Integer getCurrentPageIndex() {
        return currentPageIndex;
    }

    public void setCurrentPageIndex(int currentPageIndex) {
        this.currentPageIndex = currentPageIndex;
    }
}
