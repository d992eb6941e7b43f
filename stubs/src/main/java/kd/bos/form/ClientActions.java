/*
 * Stand-in of the platform's builders of client actions: cell styles sent to a grid.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;

public final class ClientActions {

    private ClientActions() {
    }

    public static CellStyleAction createCellStyle() {
        return new CellStyleAction();
    }

    /** Cell styles to send to one grid. */
    public static class CellStyleAction {

        private final List<CellStyle> styles = new ArrayList<>();

        public CellStyleAction addAll(List<CellStyle> cellStyles) {
            styles.addAll(cellStyles);
            return this;
        }

        public void invokeControlMethod(IClientViewProxy proxy, String controlKey) {
            proxy.invokeControlMethod(controlKey, "setCellStyle", styles);
        }
    }
}
