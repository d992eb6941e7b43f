/*
 * Runs one data check through an ICheckService and turns its outcome into a single report line.
 * The line is the scene, then pass/fail text with the offending data as JSON, then any service
 * message, ending in CRLF. Because of that ending, several calls can be concatenated into one
 * report.
 */
package kd.swc.hcdm.business.check;

import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.BaseResult;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据检查点
 */
public final class CheckDataHelper {

    private static final Log LOGGER = LogFactory.getLog(CheckDataHelper.class);

    private CheckDataHelper() {
    }

    /**
     * 执行一个检查点
     *
     * @param checkService 检查
     * @param scene        检查场景（说明）
     * @param dbRoute      数据库路由
     * @param checkSql     检查 SQL
     * @return 一行结果：场景，“通过”或“不通过”及有问题的数据（JSON），检查本身出错时为错误信息
     */
    public static String checkPoint(ICheckService checkService, String scene, DBRoute dbRoute, String checkSql) {
        String outcome;
        try {
            BaseResult<Set<Object>> result = checkService.doCheck(dbRoute, checkSql);
            outcome = result.isSuccess() ? ResManager.loadKDString("通过", "CheckDataHelper_0", "swc-hcdm-business")
                : ResManager.loadKDString("不通过：{0}", "CheckDataHelper_1", "swc-hcdm-business",
                    JSON.toJSONString(result.getData()));
            // The service message is appended after a space whether the check passed or failed.
            if (StringUtils.isNotEmpty(result.getMessage())) {
                outcome = outcome + " " + result.getMessage();
            }
        } catch (RuntimeException e) {
            // A runtime failure is logged with the scene and reported as a line instead of
            // propagating, so a report built from several checks keeps going.
            LOGGER.error("check failed: " + scene, e);
            outcome = ResManager.loadKDString("检查出错：{0}", "CheckDataHelper_2", "swc-hcdm-business", e.getMessage());
        }
        return scene + outcome + "\r\n";
    }
}
