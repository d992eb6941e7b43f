package kd.swc.hcdm.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求内的全局参数：同一请求（线程）中先放入、后取出的数据，例如列表 beforePackageData 整页算好、
 * packageData 逐格读取的统计。
 * Values handed from one event to a later one of the same request; each thread (request) has its own.
 */
public class GlobalParam {

    private static final ThreadLocal<Map<String, Object>> PARAMS = ThreadLocal.withInitial(HashMap::new);

    private GlobalParam() {
    }

    /**
     * 放入参数，覆盖同名的旧值
     */
    public static void set(String key, Object value) {
        PARAMS.get().put(key, value);
    }

    /**
     * 取参数，没有时为 null
     */
    public static Object get(String key) {
        return PARAMS.get().get(key);
    }
}
