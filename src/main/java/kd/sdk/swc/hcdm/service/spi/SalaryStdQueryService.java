package kd.sdk.swc.hcdm.service.spi;

import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import kd.sdk.swc.hcdm.common.stdtab.StdRangeNameFormatParam;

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
}
