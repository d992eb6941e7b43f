/*
 * Stand-in of the HR configuration app's strategy service (hrcs IHRCSStrategyService), over the
 * store: hrcs_hrbustrategy records name, for an administrative organisation (adminorg, its boid)
 * and a business type (businesstype), the HR business unit (hrbu, a bos_org) that manages its
 * employees.
 */
package host;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class HrcsStrategyService {

    /**
     * The HR business unit under "hrbu", or an empty map when no strategy covers the organisation
     * and business type; the two further conditions (0 for none) narrow nothing here.
     */
    public Map<String, Object> getHrbuFromManageEmpStrategy(Long adminOrgId, Long condition2, Long businessTypeId,
        Long condition4) {
        Map<String, Object> result = new HashMap<>(2);
        List<DynamicObject> strategies = Store.query("hrcs_hrbustrategy", new QFilter("adminorg", "=", adminOrgId),
            new QFilter("businesstype", "=", businessTypeId));
        if (!strategies.isEmpty()) {
            result.put("hrbu", Store.find("bos_org", strategies.get(0).get("hrbu")));
        }
        return result;
    }
}
