package kd.swc.hcdm.business.salaryadjfile;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.salaryadjfile.dao.SalaryAdjFileServiceHelper;
import kd.swc.hcdm.common.enums.SalaryAdjFilePartEnum;
import kd.swc.hcdm.common.enums.SalaryAdjFilePartViewEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪档案页面帮助类：构造档案页面（hcdm_adjsalaryfileview）里各容器中显示的子页面。
 * Builds the show parameters of the pages the file view shows in its containers. Each child page
 * gets the file id (key_custom_param_fileid) and the history-page flag of the file view, and the
 * page id "file view's page id + container key", so a page shown again replaces the one before.
 */
public class AdjFileFormHelper {

    public static final String KEY_FILE_ID = "key_custom_param_fileid";

    private static final String KEY_IS_HISTORY_PAGE = "isHistoryPage";

    /** 定调薪汇总页面 */
    private static final String FORM_SUMMARY = "hcdm_adjfilesummary";

    /** 空白页面：档案还没有定调薪记录时显示 */
    private static final String FORM_NULL_PAGE = "hcdm_nullpage";

    /**
     * 定调薪汇总页面，显示在档案页面的 targetKey 容器中。
     */
    public static FormShowParameter getSummaryFormShowParameter(FormShowParameter fileView, String targetKey) {
        FormShowParameter summary = new FormShowParameter();
        summary.setFormId(FORM_SUMMARY);
        return inContainer(summary, fileView, targetKey);
    }

    /**
     * 构造档案某个分栏的页面；档案不存在时返回 null（不显示该分栏）。
     * baseinfo: the file's card (a BaseShowParameter of hcdm_adjfileinfo in VIEW status).
     * salaryadjrecord: the list of the salary records whose salaryadjfile is the file's boid, or the
     * empty page hcdm_nullpage when the file has none.
     */
    public static FormShowParameter buildSalaryAdjFilePage(SalaryAdjFilePartViewEnum part, FormShowParameter fileView) {
        Long fileId = Long.valueOf((String) fileView.getCustomParam(KEY_FILE_ID));
        DynamicObject file = SalaryAdjFileServiceHelper.queryAdjFileInfoByFileId(fileId);
        if (file == null) {
            return null;
        }
        FormShowParameter page;
        if (part == SalaryAdjFilePartViewEnum.baseinfo) {
            BaseShowParameter card = new BaseShowParameter();
            card.setFormId(part.getPart().getEntityId());
            card.setPkId(fileId);
            card.setStatus(OperationStatus.VIEW);
            page = card;
        } else if (hasRecords(part.getPart().getEntityId(), file.getLong("boid"))) {
            ListShowParameter list = new ListShowParameter();
            list.setFormId("bos_list");
            list.setBillFormId(part.getPart().getEntityId());
            page = list;
        } else {
            page = new FormShowParameter();
            page.setFormId(FORM_NULL_PAGE);
        }
        return inContainer(page, fileView, part.getTargetKey());
    }

    /**
     * 按分栏实体重新构造该分栏的页面（取消编辑后重新显示）；不是档案分栏的实体返回 null。
     */
    public static FormShowParameter getFormShowParameterByEntityId(String entityId, FormShowParameter fileView) {
        SalaryAdjFilePartEnum part = SalaryAdjFilePartEnum.getEnumByEntityId(entityId);
        for (SalaryAdjFilePartViewEnum viewPart : SalaryAdjFilePartViewEnum.values()) {
            if (viewPart.getPart() == part) {
                return buildSalaryAdjFilePage(viewPart, fileView);
            }
        }
        return null;
    }

    /**
     * 档案页签标题：“定调薪档案 - 姓名”；档案不存在时返回空字符串。
     */
    public static String getAdjFileCaption(Long fileId) {
        DynamicObject file = SalaryAdjFileServiceHelper.queryAdjFileInfoByFileId(fileId);
        if (file == null) {
            return "";
        }
        DynamicObject person = file.getDynamicObject("person");
        String name = person == null ? file.getString("number") : person.getString("name");
        return ResManager.loadKDString("定调薪档案 - {0}", "AdjFileFormHelper_0", "swc-hcdm-business", name);
    }

    private static boolean hasRecords(String recordEntity, long fileBoId) {
        QFilter ofFile = new QFilter("salaryadjfile", "=", fileBoId);
        return new SWCDataServiceHelper(recordEntity).query("id", new QFilter[] {ofFile}).length > 0;
    }

    private static FormShowParameter inContainer(FormShowParameter page, FormShowParameter fileView, String targetKey) {
        page.getOpenStyle().setShowType(ShowType.InContainer);
        page.getOpenStyle().setTargetKey(targetKey);
        page.setPageId(fileView.getPageId() + targetKey);
        page.setCustomParam(KEY_FILE_ID, fileView.getCustomParam(KEY_FILE_ID));
        page.setCustomParam(KEY_IS_HISTORY_PAGE, fileView.getCustomParam(KEY_IS_HISTORY_PAGE));
        return page;
    }
}
