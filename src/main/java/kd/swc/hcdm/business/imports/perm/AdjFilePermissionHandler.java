/*
 * Supplies, for one permission entity and permission item, the current user's authorised data-rule
 * filters as the array the IPermissionHandler contract expects. The rules are looked up again on
 * every call to getPermissionFilter.
 */
package kd.swc.hcdm.business.imports.perm;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 定调薪档案的数据权限：当前用户在实体的权限项下的数据规则
 */
public class AdjFilePermissionHandler implements IPermissionHandler {

    /**
     * A fixed application id sent with every rule lookup.
     */
    private static final String APP_ID = "0VO5EV13=I9W";

    private final String entityNumber;

    private final String permItemId;

    /**
     * @param entityNumber 权限实体
     * @param permItemId   权限项
     */
    public AdjFilePermissionHandler(String entityNumber, String permItemId) {
        this.entityNumber = entityNumber;
        this.permItemId = permItemId;
    }

    @Override
    public QFilter[] getPermissionFilter() {
        List<QFilter> filters = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(APP_ID, entityNumber, permItemId);
        // An empty rule list becomes an empty array, which the interface defines as no
        // restriction.
        return filters.toArray(new QFilter[0]);
    }
}
