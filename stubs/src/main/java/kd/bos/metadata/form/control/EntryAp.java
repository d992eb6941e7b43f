/*
 * Stand-in of the platform's metadata of an entry grid: its columns. createControl gives what the
 * client gets; buildRuntimeControl gives the grid control with one editor per column.
 */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp {

    private final List<EntryFieldAp> items = new ArrayList<>();

    public List<EntryFieldAp> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("columns", items.stream().map(EntryFieldAp::createControl).collect(Collectors.toList()));
        return control;
    }

    public Control buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        grid.setKey(getKey());
        for (EntryFieldAp item : items) {
            FieldEdit edit = "basedata".equals(item.getFieldKind()) ? new BasedataEdit() : new FieldEdit();
            edit.setKey(item.getKey());
            grid.getItems().add(edit);
        }
        return grid;
    }
}
