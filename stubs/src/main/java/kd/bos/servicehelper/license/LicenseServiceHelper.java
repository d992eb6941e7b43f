/*
 * Stand-in of the platform's licence (certificate) service, which decides whether an application's
 * records may be used for the given persons. This stand-in ALWAYS refuses: there is no licence to
 * consult, and no key, setting, date or data lets a check pass. The answer names every person asked
 * about as refused, with showMessageType "1" (refusal that forbids the operation) and the reason.
 */
package kd.bos.servicehelper.license;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public final class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    /**
     * Checks the licence of the application's entity for the persons. Keys of the answer:
     * "showMessageType" ("1" = refused), "message" (the reason), "failIds" (the refused person ids).
     */
    public static Map<String, Object> checkCert(String appId, String entityNumber, Collection<Long> personIds) {
        Map<String, Object> answer = new HashMap<>(4);
        answer.put("showMessageType", "1");
        answer.put("message", "没有可用的许可：" + appId + " / " + entityNumber + "，" + personIds.size() + " 人被拒绝。");
        answer.put("failIds", new LinkedHashSet<>(personIds));
        return answer;
    }
}
