package kd.swc.hcdm.business.salaryadjfile;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪档案许可校验
 * Licence checks of salary adjustment files, through the platform's licence service.
 */
public class AdjFileCertCommonHelper {

    private static final String APP_ID = "0VO5EV13=I9W";

    private static final String ENTITY_ADJFILE = "hcdm_adjfileinfo";

    /** showMessageType of a refusal that forbids the operation */
    private static final String SHOW_MESSAGE_FORBIDDEN = "1";

    /**
     * 校验档案人员的许可。返回：failList（未通过的人员id Set&lt;Long&gt;）、message（原因，通过时为空）、
     * msg（许可服务的答复，其 showMessageType 为 "1" 时禁止操作）。
     * Asks the licence service whether files may be used for these persons (a file without a
     * person is asked about as person 0, the id its "person.id" reads).
     */
    public static Map<String, Object> verifyCert(List<DynamicObject> persons) {
        Set<Long> personIds = persons.stream().map(person -> person == null ? 0L : person.getLong("id"))
            .collect(Collectors.toCollection(LinkedHashSet::new));
        Map<String, Object> answer = LicenseServiceHelper.checkCert(APP_ID, ENTITY_ADJFILE, personIds);
        Map<String, Object> result = new HashMap<>(3);
        result.put("failList", answer.get("failIds"));
        result.put("message", answer.get("message"));
        result.put("msg", answer);
        return result;
    }

    /**
     * 档案人员的许可被禁止时的原因，允许时为 null。
     * Asks the licence service for these persons (see verifyCert); its reason when it forbids the
     * operation, else null.
     */
    public static String getForbiddenMessage(List<DynamicObject> persons) {
        Map<String, Object> result = verifyCert(persons);
        String message = (String) result.get("message");
        String showMessageType = (String) ((Map<?, ?>) result.get("msg")).get("showMessageType");
        return SHOW_MESSAGE_FORBIDDEN.equals(showMessageType) && message != null && !message.isEmpty() ? message : null;
    }

    /**
     * 申请单添加已有档案前的许可校验：档案人员的许可未通过时，显示许可提示并返回 true（不允许添加）。
     * Checks the licence for the persons of these existing files, which a bill is about to use;
     * on refusal the licence notice is shown on the view.
     *
     * @param fileIds 选中的档案id
     * @param view 当前页面
     * @return true 表示校验未通过，应阻止后续操作
     */
    public static boolean verifyExistFileNew(List<Long> fileIds, IFormView view) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_ADJFILE);
        DynamicObject[] files = helper.query("id,person", new QFilter[] {new QFilter("id", "in", fileIds)});
        List<DynamicObject> persons = Arrays.stream(files).map(file -> file.getDynamicObject("person"))
            .collect(Collectors.toList());
        String message = getForbiddenMessage(persons);
        if (message != null) {
            view.showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.FORBIDDEN.getName(), null, message));
            return true;
        }
        return false;
    }

    /**
     * 导入等批量使用已有档案前的许可校验：许可服务拒绝了档案人员的，档案得到拒绝的原因。
     * Asks the licence service for the persons of these files; each file whose person is refused
     * gets the reason.
     *
     * @param fileIds 档案id
     * @return 未通过的档案id到原因，都通过时为空
     */
    public static Map<Long, String> verifyExistFileWithMsgMap(List<Long> fileIds) {
        Map<Long, String> messages = new HashMap<>(fileIds.size());
        if (fileIds.isEmpty()) {
            return messages;
        }
        DynamicObject[] files = new SWCDataServiceHelper(ENTITY_ADJFILE).query("id,person",
            new QFilter[] {new QFilter("id", "in", fileIds)});
        List<DynamicObject> persons = Arrays.stream(files).map(file -> file.getDynamicObject("person"))
            .collect(Collectors.toList());
        Map<String, Object> result = verifyCert(persons);
        Set<?> failIds = (Set<?>) result.get("failList");
        for (DynamicObject file : files) {
            if (failIds != null && failIds.contains(file.getLong("person.id"))) {
                messages.put(file.getLong("id"), (String) result.get("message"));
            }
        }
        return messages;
    }

    /**
     * 证书个数校验：询问许可服务定调薪档案的许可是否还有余量（不针对具体人员）。被禁止时显示许可提示并返回 false。
     * Asks the licence service whether the licence of adjustment files has room left (for no
     * particular person); when it forbids, the licence notice with its reason is shown.
     *
     * @param view 当前页面
     * @return true 表示校验通过，可以继续
     */
    public static boolean verifyCertCount(IFormView view) {
        Map<String, Object> answer = LicenseServiceHelper.checkCert(APP_ID, ENTITY_ADJFILE, Collections.emptyList());
        if (SHOW_MESSAGE_FORBIDDEN.equals(answer.get("showMessageType"))) {
            view.showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.FORBIDDEN.getName(), null,
                (String) answer.get("message")));
            return false;
        }
        return true;
    }
}
