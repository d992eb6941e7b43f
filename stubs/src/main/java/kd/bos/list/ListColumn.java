/*
 * Stand-in of the platform's list column: a field path and its caption (the export's header).
 */
package kd.bos.list;

public class ListColumn implements IListColumn {

    private final String listFieldKey;
    private final String caption;

    public ListColumn(String listFieldKey, String caption) {
        this.listFieldKey = listFieldKey;
        this.caption = caption;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public String getCaption() {
        return caption;
    }

    private boolean visible = true;

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
