package kd.sdk.swc.hcdm.service.spi;

import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchParam;
import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchResult;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.SimpleStdRangeMatchParam;
import kd.sdk.swc.hcdm.common.stdtab.StdMatchParamWithDepEmp;
import kd.sdk.swc.hcdm.common.stdtab.StdRangeNameFormatParam;
import kd.sdk.swc.hcdm.common.stdtab.StdTableDataQueryParam;

/**
 * 薪酬标准查询服务（SPI）：实现由 META-INF/services 注册
 */
public interface SalaryStdQueryService {

    /**
     * @return 注册的实现
     */
    static SalaryStdQueryService get() {
        for (SalaryStdQueryService service : ServiceLoader.load(SalaryStdQueryService.class)) {
            return service;
        }
        throw new IllegalStateException("no SalaryStdQueryService registered");
    }

    /**
     * 薪等薪档范围的显示名
     *
     * @param params 范围
     * @return unionId 到显示名
     */
    Map<String, String> getStdRangeNameByRangeId(List<StdRangeNameFormatParam> params);

    /**
     * 按任职经历匹配薪酬标准：薪酬体系中该薪酬结构下定调薪项目的设置给出薪酬标准表、系数、超标管控和薪等薪档匹配规则
     *
     * @param params 薪酬体系、薪酬结构、项目、人员对比属性值
     * @return 每个参数一个结果（带参数的 unionId），未匹配到时结果给出原因
     */
    List<SalaryStdMatchResultNew> batchMatchStdTableWithDepEmp(List<StdMatchParamWithDepEmp> params);

    /**
     * @param stdTableIds 薪酬标准表
     * @return 薪酬标准表 id 到（薪档 id 到薪档），按顺序
     */
    Map<Long, Map<Long, SalaryRankEntity>> getRankInfo(List<Long> stdTableIds);

    /**
     * @param stdTableIds 薪酬标准表
     * @return 薪酬标准表 id 到（薪等 id 到薪等），按顺序
     */
    Map<Long, Map<Long, SalaryGradeEntity>> getGradeInfo(List<Long> stdTableIds);

    /**
     * @param params 薪酬标准表及项目
     * @return 薪酬标准表 id 到其标准数据，没有的标准表不在结果中
     */
    Map<Long, List<SalaryStdDataEntity>> getStdTableData(List<StdTableDataQueryParam> params);

    /**
     * @param params 薪酬标准表及项目
     * @return unionId 到薪等薪档范围（标准表中该项目有标准数据的全部薪等薪档）
     */
    Map<String, Map<Long, List<Long>>> matchRangeWithStdTableId(List<SimpleStdRangeMatchParam> params);

    /**
     * @param stdItemMap 薪酬标准表 id 到项目 id
     * @return 薪酬标准表 id 到（项目 id 到是否使用薪档）
     */
    Map<Long, Map<Long, Boolean>> getSalaryItemUseRankFlag(Map<Long, List<Long>> stdItemMap);

    /**
     * 按金额匹配薪等薪档
     *
     * @param params 标准表、项目、金额（薪酬标准币种）
     * @return 每个参数一个结果
     */
    List<SalaryCountAmountMatchResult> matchTableRangeBySalaryCountOrAmount(List<SalaryCountAmountMatchParam> params);

    /**
     * @param stdTableId 薪酬标准表（版本）
     * @return 编码、名称、币种、频度、状态、可用状态；没有该标准表时为 null
     */
    Map<String, Object> getStdTableVersionInfo(Long stdTableId);

    /**
     * 修订薪酬标准数据：改写项目、薪等、薪档对应数据的标准金额，区间（min、middle、max）改写到该项目该薪等的全部数据
     *
     * @param datas 修订后的数据，为空的金额不改
     * @return 修订了的数据（修订后的值），标准表中没有的数据不在结果中
     */
    List<SalaryStdDataEntity> revisionStdTableData(List<SalaryStdDataEntity> datas);
}
