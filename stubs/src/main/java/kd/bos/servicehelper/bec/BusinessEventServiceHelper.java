/*
 * Stand-in of the platform's business-event service: publishes an event to its subscribers. Here
 * there are none; the event is printed ("event: <number> <data as JSON>").
 */
package kd.bos.servicehelper.bec;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.Out;

public final class BusinessEventServiceHelper {

    private BusinessEventServiceHelper() {
    }

    public static void triggerEvent(String eventNumber, Map<String, Object> data) {
        Out.print("event: " + eventNumber + " " + JSON.toJSONString(data));
    }
}
