/*
 * Pre-submit checks for the candidate salary application, each producing a confirmation text or
 * null. matchAndSetExistFile links person rows to existing salary files by employee number, and
 * optionally writes the link. isNeedShowEntryConfirm flags candidates whose onboarding is still
 * pending and whose salary is not yet synced. Both loop over person rows and collect messages, and
 * null means the caller can continue without asking.
 */
package kd.swc.hcdm.business.candidatesetsalaryappl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 候选人定薪申请服务
 */
public final class CandidateSetSalApplyService {

    /**
     * 入职状态：待入职
     */
    private static final String ENROLL_STATUS_WAIT = "2";

    /**
     * 同步状态：已同步至入职办理
     */
    private static final String SYNCH_STATUS_DONE = "30";

    private CandidateSetSalApplyService() {
    }

    /**
     * 关联存量定调薪档案：人员未关联档案而其工号已有定调薪档案（当前版本、已启用）时关联；有多个档案无法确定关联哪个时，
     * 给出确认提示（确认后不关联档案继续）
     *
     * @param bill    申请单
     * @param setFile 是否把唯一的档案写入人员分录的 adjfile
     * @return 需要关联而未能关联时的确认提示，否则为 null
     */
    public static String matchAndSetExistFile(DynamicObject bill, boolean setFile) {
        List<String> messages = new ArrayList<>(2);
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hcdm_adjfileinfo");
        for (DynamicObject person : bill.getDynamicObjectCollection("candsetsalperson")) {
            String employeeNo = person.getString("employeeno");
            // Rows already linked to a file, and rows without an employee number, are skipped.
            if (person.getDynamicObject("adjfile") != null || StringUtils.isEmpty(employeeNo)) {
                continue;
            }
            DynamicObject[] files = fileHelper.query("id,number", new QFilter[] {
                new QFilter("employee.empnumber", "=", employeeNo), new QFilter("iscurrentversion", "=", true),
                new QFilter("enable", "=", "1")});
            // Exactly one match links it only when setFile is true. With setFile false, a single
            // match produces neither a link nor a message. Zero matches also produce nothing.
            if (files.length == 1 && setFile) {
                person.set("adjfile", files[0]);
            } else if (files.length > 1) {
                List<String> numbers = new ArrayList<>(files.length);
                for (DynamicObject file : files) {
                    numbers.add(file.getString("number"));
                }
                messages.add(ResManager.loadKDString("候选人{0}（{1}）有多个定调薪档案（{2}），无法自动关联。",
                    "CandidateSetSalApplyService_0", "swc-hcdm-business", person.getString("name"), employeeNo,
                    String.join("、", numbers)));
            }
        }
        if (messages.isEmpty()) {
            return null;
        }
        // Per-person messages are concatenated without a separator, followed by the continue
        // question.
        return String.join("", messages) + ResManager.loadKDString("是否不关联档案继续？", "CandidateSetSalApplyService_1",
            "swc-hcdm-business");
    }

    /**
     * 入职待确认数据的提示：候选人尚未入职（入职办理单待入职）且定薪未同步至入职办理时，提交（生效）前确认
     *
     * @param operateKey 操作：submit 或 submiteffect
     * @param persons    人员分录
     * @return 提示，不需要确认时为 null
     */
    public static String isNeedShowEntryConfirm(String operateKey, DynamicObjectCollection persons) {
        List<String> names = new ArrayList<>(2);
        SWCDataServiceHelper onBrdHelper = new SWCDataServiceHelper(CandidateSetSalaryApplInfoGatherService.ENTITY_ONBRD_INFO);
        for (DynamicObject person : persons) {
            // Each row loads its own onboarding bill. A row whose bill is not found never triggers
            // the prompt.
            DynamicObject onBrdBill = onBrdHelper.loadSingle(person.getLong("onbrdinfo"));
            if (onBrdBill != null && ENROLL_STATUS_WAIT.equals(onBrdBill.getString("enrollstatus"))
                && !SYNCH_STATUS_DONE.equals(person.getString("synchstatus"))) {
                names.add(person.getString("name"));
            }
        }
        if (names.isEmpty()) {
            return null;
        }
        // Any operateKey other than "submiteffect" is shown with the plain submit name.
        String operateName = "submiteffect".equals(operateKey)
            ? ResManager.loadKDString("提交生效", "CandidateSetSalApplyService_2", "swc-hcdm-business")
            : ResManager.loadKDString("提交", "CandidateSetSalApplyService_3", "swc-hcdm-business");
        return ResManager.loadKDString("候选人{0}尚未入职，{1}后定薪信息将同步至入职办理，待入职确认。是否继续？",
            "CandidateSetSalApplyService_4", "swc-hcdm-business", String.join("、", names), operateName);
    }
}
