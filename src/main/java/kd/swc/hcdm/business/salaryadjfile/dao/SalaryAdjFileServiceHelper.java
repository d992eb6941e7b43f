package kd.swc.hcdm.business.salaryadjfile.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪档案数据服务
 * Reads salary adjustment files (hcdm_adjfileinfo).
 */
public class SalaryAdjFileServiceHelper {

    private static final String ENTITY_ADJFILE = "hcdm_adjfileinfo";

    /**
     * 按档案id查询档案，没有时返回 null。
     * The file with this id (a version id), with its fields such as boid, number, person, status;
     * null when there is none.
     */
    public static DynamicObject queryAdjFileInfoByFileId(Long fileId) {
        DynamicObject[] files = new SWCDataServiceHelper(ENTITY_ADJFILE)
            .query("id,boid,number,person,status", new QFilter[] {new QFilter("id", "=", fileId)});
        return files.length == 0 ? null : files[0];
    }

    /**
     * 有权组织可用的基础资料的过滤条件：基础资料由创建它的组织（createorg）管控，只取有权组织创建的。
     * The filters that limit records of a base-data entity to those of the permitted organisations.
     *
     * @param permOrgs 有权组织
     * @param baseDataEntity 基础资料实体标识（如 hcdm_stdscm）
     */
    public static List<QFilter> getBaseOrgFilters(HasPermOrgResult permOrgs, String baseDataEntity) {
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(new QFilter("createorg", "in", permOrgs.getHasPermOrgs()));
        return filters;
    }

    /**
     * 按档案id（数字字符串）查询档案状态 A..E，没有该档案时返回 null。
     */
    public static String getAdjFileStatuByFileId(String fileId) {
        DynamicObject file = queryAdjFileInfoByFileId(Long.valueOf(fileId));
        return file == null ? null : file.getString("status");
    }
}
