/*
 * Stand-in of the platform's message service: prints each message it sends
 * ("message: <receiver>: <title>: <content>").
 */
package kd.bos.servicehelper.message;

import host.Out;

public final class MessageServiceHelper {

    private MessageServiceHelper() {
    }

    public static void send(String receiver, String title, String content) {
        Out.print("message: " + receiver + ": " + title + ": " + content);
    }
}
