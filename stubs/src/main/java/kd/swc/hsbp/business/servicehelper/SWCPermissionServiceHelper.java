/*
 * Stand-in of the salary platform's permission service, over the users' bos_user records in the
 * store (the current user is the session's): "superuser" (true grants everything), "perms"
 * (granted items, each "entity/permitem", an item given by id or by number), "datarules" (each
 * {entity, permitem, field, cp, value}: the records of the entity the user may see under that
 * item), "orgs" (the organisations the user may act for), "adminorgs" (the administrative
 * organisations it may see), "empgroups" (the employee groups it may use), "countries" and
 * "stdscms" (the salary countries and standard salary schemes it may use). Base data belongs to the
 * organisation that created it ("createorg").
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Metadata;
import host.Session;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public final class SWCPermissionServiceHelper {

    private SWCPermissionServiceHelper() {
    }

    public static boolean hasPerm(String appId, String entity, String permItem) {
        return granted(Session.user(), entity, permItem);
    }

    /** Whether that user (a bos_user record) holds the permission item on the entity. */
    public static boolean hasPerm(long userId, String entity, String permItem) {
        return granted(Store.find("bos_user", userId), entity, permItem);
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

    public static boolean isSuperUser() {
        DynamicObject user = Session.user();
        return user != null && user.getBoolean("superuser");
    }

    public static boolean hasPermByPermItemNum(Long userId, String appId, String entity, String permItemNumber) {
        return granted(Store.find("bos_user", userId), entity, permItemNumber);
    }

    /** The organisations the current user may act for; a super user may act for all of bos_org. */
    public static HasPermOrgResult getPermOrgs(String orgViewType, String appId, String entity, String permItem) {
        return isSuperUser() ? new HasPermOrgResult(true, allIds("bos_org")) : new HasPermOrgResult(false, ids("orgs"));
    }

    /** The administrative organisations the current user may see; null for a super user (all). */
    public static Set<Long> getAdminOrgSetByPermItem(String appId, String entity, String permItem, String property) {
        return isSuperUser() ? null : new LinkedHashSet<>(ids("adminorgs"));
    }

    /**
     * The data rule on a base-data property of the entity (or form): the user's "datarules" for the
     * entity the property points at under the item, where there are some; for a property of
     * administrative organisations the visible ones; otherwise none (null).
     */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entity, String property, String permItem) {
        DynamicProperty prop = ((MainEntityType) Metadata.type(entity)).findProperty(property);
        String refEntity = prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId() : null;
        if (isSuperUser() || refEntity == null) {
            return null;
        }
        QFilter rule = null;
        for (QFilter filter : getAuthorizedDataRuleQFilter(appId, refEntity, permItem)) {
            rule = rule == null ? filter : rule.and(filter);
        }
        if (rule == null && "haos_adminorghr".equals(refEntity)) {
            rule = new QFilter("id", "in", ids("adminorgs"));
        }
        return rule;
    }

    /** The employee groups the current user may use in the application; all of them for a super user. */
    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        return isSuperUser() ? allIds("hbss_empgroup") : ids("empgroups");
    }

    /** The standard salary schemes the current user may use ("stdscms"); null for a super user (all). */
    public static Set<Long> getStdScmSetByPermItem(String appId, String entity, String permItem) {
        return isSuperUser() ? null : new LinkedHashSet<>(ids("stdscms"));
    }

    /** The employee groups the current user may use; null for a super user (all). */
    public static Set<Long> getEmpgrpSetByPermItem(String appId, String entity, String permItem) {
        return isSuperUser() ? null : new LinkedHashSet<>(ids("empgroups"));
    }

    /** The salary countries the current user may use ("countries"); null for a super user (all). */
    public static Set<Long> getCountrySetByPermItem(String appId, String entity, String permItem) {
        return isSuperUser() ? null : new LinkedHashSet<>(ids("countries"));
    }

    /**
     * Whether the form's operation must be cancelled: the current user lacks the permission item the
     * form works under (its custom params customHREntityNumber and customHRPermItemId, else the
     * form's entity alone). The refusal is shown when showMessage.
     */
    public static boolean checkCancelDataAndFunctionRight(IFormView view, boolean showMessage) {
        String entity = view.getFormShowParameter().getCustomParam("customHREntityNumber");
        String permItem = view.getFormShowParameter().getCustomParam("customHRPermItemId");
        if (granted(Session.user(), entity == null ? view.getEntityId() : entity, permItem)) {
            return false;
        }
        if (showMessage) {
            view.showErrorNotification("无“" + (entity == null ? view.getEntityId() : entity) + "”的操作权限。");
        }
        return true;
    }

    private static boolean granted(DynamicObject user, String entity, String permItem) {
        if (user == null) {
            return false;
        }
        List<?> perms = (List<?>) user.get("perms");
        return user.getBoolean("superuser") || perms != null && perms.contains(entity + "/" + permItem);
    }

    private static List<Long> allIds(String entity) {
        List<Long> ids = new ArrayList<>();
        Store.query(entity).forEach(record -> ids.add(record.getLong("id")));
        return ids;
    }

    private static List<Long> ids(String field) {
        List<Long> ids = new ArrayList<>();
        DynamicObject user = Session.user();
        List<?> values = user == null ? null : (List<?>) user.get(field);
        if (values != null) {
            values.forEach(value -> ids.add(((Number) value).longValue()));
        }
        return ids;
    }
}
