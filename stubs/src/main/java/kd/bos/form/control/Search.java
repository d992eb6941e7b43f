/*
 * Stand-in of the platform's search box: keeps the text last searched for; Enter tells the
 * listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private String searchKey;

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    public String getSearchKey() {
        return searchKey;
    }

    /** The host: the user typed the text and pressed Enter. */
    public void enter(String text) {
        searchKey = text;
        SearchEnterEvent evt = new SearchEnterEvent(this, text);
        new ArrayList<>(listeners).stream().filter(SearchEnterListener.class::isInstance)
            .forEach(listener -> ((SearchEnterListener) listener).search(evt));
    }
}
