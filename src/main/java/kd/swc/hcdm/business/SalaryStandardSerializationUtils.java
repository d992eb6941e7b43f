package kd.swc.hcdm.business;

import com.alibaba.fastjson.JSON;

/**
 * 薪酬标准的序列化工具
 * JSON text of the salary standard's objects, read back.
 */
public final class SalaryStandardSerializationUtils {

    private SalaryStandardSerializationUtils() {
    }

    /**
     * @param json  JSON 文本，可为 null
     * @param clazz 类型
     * @return 对象，文本为空时为 null
     */
    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return json == null || json.isEmpty() ? null : JSON.parseObject(json, clazz);
    }
}
