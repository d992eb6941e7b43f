/*
 * Stand-in of the platform's base-data field editor: the user opens its picker, whose listeners
 * may change the picker's show parameter and filters, or cancel it, before it opens; the user may
 * then pick one of the records it offers, which its set-value and after-pick listeners hear of.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import host.Out;
import host.Store;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeBasedataSetValueEvent;
import kd.bos.form.field.events.BeforeBasedataSetValueListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    private final List<BeforeBasedataSetValueListener> setValueListeners = new ArrayList<>();

    private final List<AfterF7SelectListener> afterF7Listeners = new ArrayList<>();

    public void addBeforeBasedataSetValueListener(BeforeBasedataSetValueListener listener) {
        setValueListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7Listeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        setValueListeners.clear();
        afterF7Listeners.clear();
    }

    /**
     * The host: the record the user picked in the picker becomes the field's value (of the entry
     * row): beforeBasedataSetValue, the value, then afterF7Select.
     */
    public void pick(Object pickId, int rowIndex) {
        BeforeBasedataSetValueEvent before = new BeforeBasedataSetValueEvent(this);
        new ArrayList<>(setValueListeners).forEach(listener -> listener.beforeBasedataSetValue(before));
        getView().getModel().setValue(getKey(), pickId, rowIndex);
        AfterF7SelectEvent after = new AfterF7SelectEvent(this);
        new ArrayList<>(afterF7Listeners).forEach(listener -> listener.afterF7Select(after));
    }

    /** The host: the user opens the picker of this field, which lists records of refEntity. */
    public void openF7(String refEntity) {
        openF7(refEntity, -1, null);
    }

    /**
     * The host: the user opens the picker of this field on an entry row (-1 for a header field),
     * which lists records of refEntity (passing the listeners' filters and the list's), and picks
     * the record with the id given, if any. Returns whether the pick was offered.
     */
    public boolean openF7(String refEntity, int rowIndex, Object pickId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(refEntity);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, getView().getModel().getProperty(getKey()),
            parameter, rowIndex);
        new ArrayList<>(listeners).stream().filter(BeforeF7SelectListener.class::isInstance)
            .forEach(listener -> ((BeforeF7SelectListener) listener).beforeF7Select(evt));
        if (evt.isCancel()) {
            Out.print("f7 " + getKey() + ": cancelled");
            return false;
        }
        String orderBy = parameter.getListFilterParameter().getOrderBy();
        List<QFilter> filters = new ArrayList<>(evt.getCustomQFilters());
        filters.addAll(parameter.getListFilterParameter().getQFilters());
        Out.print("f7 " + getKey() + ": " + refEntity + " caption=" + parameter.getCaption() + " filters="
            + filters + (orderBy == null ? "" : " order=" + orderBy)
            + (parameter.getMultiSelect() == null ? "" : " multi=" + parameter.getMultiSelect()));
        if (pickId == null) {
            return true;
        }
        filters.add(new QFilter("id", "=", pickId));
        if (Store.query(refEntity, filters.toArray(new QFilter[0])).isEmpty()) {
            Out.print("f7 " + getKey() + ": " + pickId + " not offered");
            return false;
        }
        return true;
    }
}
