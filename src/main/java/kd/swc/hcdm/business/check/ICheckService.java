package kd.swc.hcdm.business.check;

import java.util.Set;

import kd.bos.db.DBRoute;
import kd.swc.hsbp.common.util.BaseResult;

/**
 * 数据检查：执行检查 SQL，不通过时结果带出有问题的数据
 */
public interface ICheckService {

    /**
     * @param dbRoute  数据库路由
     * @param checkSql 检查 SQL
     * @return 是否通过，及有问题的数据
     */
    BaseResult<Set<Object>> doCheck(DBRoute dbRoute, String checkSql);
}
