package kd.swc.hcdm.business.adjapprbill.adjconfirm;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 登录验证码计数：how many SMS codes were sent to one confirmation person on one day, kept in the
 * app cache until it expires.
 */
public class LoginVerifyCodeProcessor {

    private static final String CACHE_REGION = "LOGIN_SMS_SEND_NUM";

    /**
     * The number of SMS sent to the person on that day; 0 when none is stored or it expired.
     */
    public static int getSendSmsNum(String adjConfirmPersonId, Date dayDate) {
        Integer num = cache().get(key(adjConfirmPersonId, dayDate), Integer.class);
        return num == null ? 0 : num;
    }

    /**
     * Stores the number of SMS sent to the person on that day for timeoutSeconds.
     */
    public static void putSendSmsNum(String adjConfirmPersonId, Date dayDate, int num, int timeoutSeconds) {
        cache().put(key(adjConfirmPersonId, dayDate), num, timeoutSeconds);
    }

    private static ISWCAppCache cache() {
        return SWCAppCache.get(CACHE_REGION);
    }

    private static String key(String adjConfirmPersonId, Date dayDate) {
        return adjConfirmPersonId + "_" + new SimpleDateFormat("yyyyMMdd").format(dayDate);
    }
}
