/*
 * Stand-in of the platform's SMS service: prints the phone number and the text it sends
 * ("sms: <phone> <text>"). A blank number is not sent.
 */
package kd.bos.servicehelper.sms;

import host.Out;

public final class SmsServiceHelper {

    private SmsServiceHelper() {
    }

    /** Sends the text to the phone number; false when it cannot be sent. */
    public static boolean send(String phone, String text) {
        if (phone == null || phone.trim().isEmpty()) {
            return false;
        }
        Out.print("sms: " + phone + " " + text);
        return true;
    }
}
