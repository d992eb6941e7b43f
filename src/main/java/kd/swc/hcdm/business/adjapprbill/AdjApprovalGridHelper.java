package kd.swc.hcdm.business.adjapprbill;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.swc.hcdm.business.adjapprbill.analysis.BizDataEntryHelper;
import kd.swc.hcdm.business.adjapprbill.analysis.NineGridHelper;
import kd.swc.hcdm.business.adjapprbill.entity.NineGridCompareEntity;
import kd.swc.hcdm.common.enums.AdjNineGridSourceEnum;

/**
 * 定调薪申请单的九宫格图与小K分析
 * The nine-grid chart and the little-K analysis of adjustment bills.
 */
public class AdjApprovalGridHelper {

    /**
     * 九宫格图页面
     */
    private static final String FORM_NINEGRID = "hcdm_ninegrid";

    /**
     * 小K分析页面
     */
    private static final String FORM_LITTLEK = "hcdm_littlekanalysis";

    /**
     * 单据中放九宫格图的面板
     */
    private static final String BILL_NINEGRID_PANEL = "flexdecision";

    /**
     * 单据中放小K分析的页签
     */
    private static final String BILL_LITTLEK_TAB = "littlektab";

    /**
     * 审批页中放业务分析的面板
     */
    private static final String APPROVE_PAGE_BIZ_PANEL = "flexpanelap_bizpanel";

    /**
     * 页面缓存：单据中嵌入的九宫格图页面、小K分析页面、九宫格取数时的落点依据
     */
    private static final String CACHE_NINEGRID_PAGE_ID = "ninegridpageid";
    private static final String CACHE_LITTLEK_PAGES = "littlekPages";
    private static final String CACHE_NINEGRID_COMPARE = "cachekey_hcdm_ninegrid_compare";

    private AdjApprovalGridHelper() {
    }

    /**
     * 打开单据的九宫格图：嵌入单据时（已嵌入则不再打开）记下页面id和九宫格此时的落点依据，单据保存后据此判断九宫格是否需要
     * 刷新；也可在新页签中打开。
     * Opens the bill's nine-grid chart. Embedded in the bill (once: not again while one is there),
     * its page id and the chart's basis as shown now are kept in the bill's page cache, against
     * which the bill tells after a save whether the chart is out of date. It may also open in a new
     * main tab.
     *
     * @param view     单据页面
     * @param showType 打开方式
     */
    public static void showNineGridChart(IFormView view, ShowType showType) {
        IPageCache pageCache = view.getPageCache();
        boolean inContainer = ShowType.InContainer == showType;
        if (inContainer && pageCache.get(CACHE_NINEGRID_PAGE_ID) != null) {
            return;
        }
        DynamicObject bill = view.getModel().getDataEntity();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_NINEGRID);
        parameter.getOpenStyle().setShowType(showType);
        if (inContainer) {
            parameter.getOpenStyle().setTargetKey(BILL_NINEGRID_PANEL);
        }
        parameter.setCustomParam("billid", bill.getPkValue());
        parameter.setCustomParam("salaryadjscm", bill.getLong("salaryadjscm.id"));
        view.showForm(parameter);
        if (inContainer) {
            pageCache.put(CACHE_NINEGRID_PAGE_ID, parameter.getPageId());
            pageCache.put(CACHE_NINEGRID_COMPARE, SerializationUtils.serializeToBase64(new HashMap<>(getCompareEntityMap(view))));
        }
    }

    /**
     * 九宫格的落点依据：有金额的明细行中，在方案的业务数据期间内有业务数据的员工
     */
    private static Map<String, NineGridCompareEntity> getCompareEntityMap(IFormView view) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        Arrays.stream(AdjBillEntryImpHelper.getDynamicEntryData(view)).filter(row -> row.getBigDecimal("dy_amount") != null)
            .forEach(rows::add);
        DynamicObject scheme = view.getModel().getDataEntity().getDynamicObject("salaryadjscm");
        DynamicObject[] bizDatas = BizDataEntryHelper.queryBizdatasByEmployee(NineGridHelper.collectEmployeeIds(rows), null,
            scheme.getDate("bizdatadatebegin"), scheme.getDate("bizdatadateend"));
        Set<Long> bizDataPersonIds = Arrays.stream(bizDatas).map(bizData -> bizData.getLong("employee.id"))
            .collect(Collectors.toSet());
        return NineGridHelper.getNineGridCompareEntityMap(rows, bizDataPersonIds);
    }

    /**
     * 打开单据的小K分析（单据的调薪方案启用小K分析时）：嵌入单据的小K分析页签，已打开时刷新它；有九宫格页面时带上它的页面id。
     * Opens the little-K analysis of the bill in its little-K tab, when the bill's scheme has it;
     * when the analysis is open already, it is refreshed. With a nine-grid page, the analysis gets
     * its page id.
     *
     * @param view         单据页面
     * @param nineGridView 九宫格页面，没有时为 null
     * @param source       来源
     */
    public static void openLittleKAnalyze(IFormView view, IFormView nineGridView, AdjNineGridSourceEnum source) {
        DynamicObject bill = view.getModel().getDataEntity();
        if (!bill.getBoolean("salaryadjscm.islittlek")) {
            return;
        }
        String littleKPages = view.getPageCache().get(CACHE_LITTLEK_PAGES);
        List<String> pageIds = littleKPages == null ? Collections.emptyList() : JSON.parseArray(littleKPages, String.class);
        for (String pageId : pageIds) {
            IFormView littleKView = view.getView(pageId);
            if (littleKView != null) {
                littleKView.invokeOperation("refresh");
                view.sendFormAction(littleKView);
                return;
            }
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_LITTLEK);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(BILL_LITTLEK_TAB);
        parameter.setCustomParam("billid", bill.getPkValue());
        parameter.setCustomParam("source", source.name());
        if (nineGridView != null) {
            parameter.setCustomParam("ninegridpageid", nineGridView.getPageId());
        }
        view.showForm(parameter);
        view.getPageCache().put(CACHE_LITTLEK_PAGES, JSON.toJSONString(Collections.singletonList(parameter.getPageId())));
    }

    /**
     * 在审批页中打开小K分析：分析页面嵌在审批页的业务面板中，分析申请单页面上的单据；有九宫格页面时带上它的页面id，
     * 分析随九宫格的选择。
     * Opens the little-K analysis of the bill shown in the approval page, inside the page's
     * business panel; with a nine-grid page, the analysis gets its page id to follow its choice.
     *
     * @param parentView   审批页
     * @param billView     审批页中的申请单页面
     * @param nineGridView 九宫格页面，没有时为 null
     * @param source       来源
     */
    public static void openLittleKFromApprovePage(IFormView parentView, IFormView billView, IFormView nineGridView,
            AdjNineGridSourceEnum source) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_LITTLEK);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(APPROVE_PAGE_BIZ_PANEL);
        parameter.setCustomParam("billid", billView.getModel().getDataEntity().getPkValue());
        parameter.setCustomParam("source", source.name());
        if (nineGridView != null) {
            parameter.setCustomParam("ninegridpageid", nineGridView.getPageId());
        }
        parentView.showForm(parameter);
    }
}
