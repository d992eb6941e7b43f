package kd.swc.hcdm.business.salaryadjfile;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 定调薪档案许可校验
 * Licence checks of salary adjustment files, through the platform's licence service.
 */
public class AdjFileCertCommonHelper {

    private static final String APP_ID = "0VO5EV13=I9W";

    private static final String ENTITY_ADJFILE = "hcdm_adjfileinfo";

    /**
     * 校验档案人员的许可。返回：failList（未通过的人员id Set&lt;Long&gt;）、message（原因，通过时为空）、
     * msg（许可服务的答复，其 showMessageType 为 "1" 时禁止操作）。
     * Asks the licence service whether files may be used for these persons (null persons are
     * skipped).
     */
    public static Map<String, Object> verifyCert(List<DynamicObject> persons) {
        Set<Long> personIds = persons.stream().filter(Objects::nonNull).map(person -> person.getLong("id"))
            .collect(Collectors.toCollection(LinkedHashSet::new));
        Map<String, Object> answer = LicenseServiceHelper.checkCert(APP_ID, ENTITY_ADJFILE, personIds);
        Map<String, Object> result = new HashMap<>(3);
        result.put("failList", answer.get("failIds"));
        result.put("message", answer.get("message"));
        result.put("msg", answer);
        return result;
    }
}
