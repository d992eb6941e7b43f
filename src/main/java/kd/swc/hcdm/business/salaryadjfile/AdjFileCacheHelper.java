package kd.swc.hcdm.business.salaryadjfile;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.swc.hcdm.common.enums.SalaryAdjFilePartViewEnum;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 定调薪档案页面缓存：记住汇总页面和各分栏页面的页面id，以便找到它们。
 * Remembers the page ids of the file view's child pages: the summary page in the application
 * cache, each part's page in the file view's page cache under "adjfilepart_" + the part's name.
 */
public class AdjFileCacheHelper {

    private static final String REGION_ADJFILE = "hcdm_adjfile";

    private static final String KEY_SUMMARY_PAGE_ID = "summaryPageId";

    private static final String KEY_PART_PAGE_PREFIX = "adjfilepart_";

    /**
     * 记住最近打开的定调薪汇总页面的页面id
     */
    public static void putSummaryPageCache(String pageId) {
        SWCAppCache.get(REGION_ADJFILE).put(KEY_SUMMARY_PAGE_ID, pageId);
    }

    /**
     * 在档案页面的页面缓存中记住分栏页面的页面id
     */
    public static void putPageCache(IFormView fileView, SalaryAdjFilePartViewEnum part, FormShowParameter page) {
        fileView.getPageCache().put(KEY_PART_PAGE_PREFIX + part.name(), page.getPageId());
    }
}
