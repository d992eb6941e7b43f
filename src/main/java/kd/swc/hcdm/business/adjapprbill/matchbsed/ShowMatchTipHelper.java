/*
 * Builds and shows match tips for file versions and salary standards. Whether a tip is shown can
 * be turned off by a page-cache flag or by a per-operation context variable, both under the same
 * key. getFinalMatchTip and getGradeRankMatchTip return text and leave showing it to the caller.
 */
package kd.swc.hcdm.business.adjapprbill.matchbsed;

import java.text.SimpleDateFormat;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.sdk.swc.hcdm.common.adjfile.AdjfileMatchResult;
import kd.sdk.swc.hcdm.common.stdtab.StdTabNotFoundType;

/**
 * 档案版本、薪酬标准匹配结果的提示
 */
public final class ShowMatchTipHelper {

    /**
     * 页面缓存中为 "false" 时不弹匹配提示
     */
    public static final String CACHE_KEY_SHOW_MATCH_TIP = "isShowMatchTip";

    private ShowMatchTipHelper() {
    }

    /**
     * 档案在生效日期下没有档案版本时提示
     *
     * @param result   档案版本匹配结果
     * @param view     页面
     * @param withFlag 是否按页面标识决定是否提示
     */
    public static void showFileMatchTip(AdjfileMatchResult result, IFormView view, boolean withFlag) {
        // Nothing is shown when there is no result, when a version was found, or when withFlag is
        // set and tips have been turned off.
        if (result == null || result.getAdjfileVersion() != null || (withFlag && !isNeedShowTipWithFlag(view))) {
            return;
        }
        // A missing effective date appears as an empty string in the tip.
        String date = result.getBsed() == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(result.getBsed());
        view.showTipNotification(String.format(Locale.ROOT,
            ResManager.loadKDString("档案（%1$s）在生效日期（%2$s）下没有匹配到有效的档案版本，请先调整生效日期。", "ShowMatchTipHelper_0",
                "swc-hcdm-business"),
            result.getAdjFileNumber(), date));
    }

    /**
     * @param view 页面
     * @return 页面未关闭匹配提示、本次操作也未关闭时为 true
     */
    public static boolean isNeedShowTipWithFlag(IFormView view) {
        // Tips are off only when the page cache holds the string "false" or the context variable
        // is Boolean.FALSE. An absent value, null or anything else leaves them on.
        return !"false".equals(view.getPageCache().get(CACHE_KEY_SHOW_MATCH_TIP))
            && !Boolean.FALSE.equals(view.getModel().getContextVariable(CACHE_KEY_SHOW_MATCH_TIP));
    }

    /**
     * 设置本次操作是否弹匹配提示（如按薪酬体系批量生成明细时不逐行提示）
     *
     * @param view 页面
     * @param flag 是否提示
     */
    public static void setShowTipFlag(IFormView view, Boolean flag) {
        // Passing null has the same effect as passing true, because only Boolean.FALSE turns tips
        // off.
        view.getModel().putContextVariable(CACHE_KEY_SHOW_MATCH_TIP, flag);
    }

    /**
     * 匹配提示：第几行、人员、未匹配原因，以及未被清除的项目名称；匹配成功时没有提示
     *
     * @param vo      行的上下文
     * @param type    未匹配原因，匹配成功时为 null
     * @param operate 触发匹配的操作
     * @return 提示，没有时为 null
     */
    public static String getFinalMatchTip(ShowMatchTipVo vo, StdTabNotFoundType type, MatchOperate operate) {
        if (type == null) {
            return null;
        }
        // Example with the default text: seq 3, person P with number E01 and item Base give 第3行（P
        // E01）：<reason>，定调薪项目：Base。 A null name drops the whole bracketed part, and a null number
        // drops just the number.
        String person = vo.getPersonName() == null ? "" : "（" + vo.getPersonName()
            + (vo.getPersonNumber() == null ? "" : " " + vo.getPersonNumber()) + "）";
        String item = vo.getItemName() == null ? "" : String.format(Locale.ROOT,
            ResManager.loadKDString("，定调薪项目：%1$s", "ShowMatchTipHelper_2", "swc-hcdm-business"), vo.getItemName());
        return String.format(Locale.ROOT,
            ResManager.loadKDString("第%1$s行%2$s：%3$s%4$s。", "ShowMatchTipHelper_1", "swc-hcdm-business"),
            vo.getSeq(), person, type.getLocaleName().loadKDString(), item);
    }

    /**
     * 薪酬标准表中该定调薪项目没有人员可用的薪等薪档时的提示
     *
     * @param vo 项目名称
     * @return 提示
     */
    public static String getGradeRankMatchTip(ShowMatchTipVo vo) {
        return String.format(Locale.ROOT, ResManager.loadKDString("定调薪项目（%1$s）在薪酬标准表中没有可用的薪等薪档，请填写金额。",
            "ShowMatchTipHelper_3", "swc-hcdm-business"), vo.getItemName());
    }
}
