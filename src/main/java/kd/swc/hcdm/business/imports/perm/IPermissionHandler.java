package kd.swc.hcdm.business.imports.perm;

import kd.bos.orm.query.QFilter;

/**
 * 导入时基础资料的数据权限
 */
public interface IPermissionHandler {

    /**
     * @return 当前用户可见数据的过滤条件，没有限制时为空数组
     */
    QFilter[] getPermissionFilter();
}
