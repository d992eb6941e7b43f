/*
 * Stand-in of the platform's hyperlink click listener of entry grids.
 */
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
