/*
 * Stand-in of the platform's QR code control: prints the text it encodes.
 */
package kd.bos.form.control;

import host.Out;

public class QRCode extends Control {

    public void setUrl(String url) {
        Out.print("qrcode " + getKey() + ": " + url);
    }
}
