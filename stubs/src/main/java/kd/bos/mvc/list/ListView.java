/*
 * Stand-in of the platform's list view class as plugins see it: a list form with the user's
 * selected rows; the host's list view is one.
 */
package kd.bos.mvc.list;

import kd.bos.list.IListView;

public interface ListView extends IListView {
}
