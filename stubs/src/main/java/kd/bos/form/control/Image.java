/*
 * Stand-in of the platform's image control: prints the url of the picture it shows.
 */
package kd.bos.form.control;

import host.Out;

public class Image extends Control {

    public void setUrl(String url) {
        Out.print("image " + getKey() + ": " + url);
    }
}
