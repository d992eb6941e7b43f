/*
 * Stand-in of the platform's list plugin base: a form plugin that also hears the list's events,
 * and the item clicks of the list's toolbar (toolbarap) when the list has one.
 */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public void setFilter(SetFilterEvent event) {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        if (getView().getControl("toolbarap") instanceof Toolbar) {
            addItemClickListeners("toolbarap");
        }
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    /** The choices of one filter column (args.getFieldName()) are being listed. */
    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void afterExportFile(ExportFileEvent event) {
    }

    /** A page of rows is about to be packaged, cell by cell. */
    public void beforePackageData(BeforePackageDataEvent event) {
    }

    /** One cell of a row is being packaged: its column is the event's source. */
    public void packageData(PackageDataEvent event) {
    }
}
