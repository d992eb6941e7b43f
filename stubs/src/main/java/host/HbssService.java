/*
 * Stand-in of the HR base-data app's service (hbss IHBSSService): the employee groups an
 * application may use are those the permission stand-in gives the current user for it.
 */
package host;

import java.util.List;

import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class HbssService {

    public List<Long> getEmpgroupByAppNumber(String appNumber) {
        return SWCPermissionServiceHelper.getEmpgroupByAppNumber(appNumber);
    }
}
