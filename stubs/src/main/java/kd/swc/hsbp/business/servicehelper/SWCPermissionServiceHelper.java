/*
 * Stand-in of the salary platform's permission service, over the current user's bos_user record in
 * the store: "superuser" (true grants everything), "perms" (granted items, each "entity/permitem"),
 * "datarules" (each {entity, permitem, field, cp, value}: the records of the entity the user may
 * see under that item). Base data belongs to the organisation that created it ("createorg").
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Session;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class SWCPermissionServiceHelper {

    private SWCPermissionServiceHelper() {
    }

    public static boolean hasPerm(String appId, String entity, String permItem) {
        DynamicObject user = Session.user();
        if (user == null) {
            return false;
        }
        List<?> perms = (List<?>) user.get("perms");
        return user.getBoolean("superuser") || perms != null && perms.contains(entity + "/" + permItem);
    }

    /** The base data of the entity that the organisation may use: those it created. */
    public static QFilter getBaseDataFilter(String entity, long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entity, String permItem) {
        List<QFilter> filters = new ArrayList<>();
        DynamicObject user = Session.user();
        List<?> rules = user == null || user.getBoolean("superuser") ? null : (List<?>) user.get("datarules");
        if (rules != null) {
            for (Object each : rules) {
                Map<?, ?> rule = (Map<?, ?>) each;
                if (entity.equals(rule.get("entity")) && permItem.equals(rule.get("permitem"))) {
                    filters.add(new QFilter((String) rule.get("field"), (String) rule.get("cp"), rule.get("value")));
                }
            }
        }
        return filters;
    }
}
