/*
 * Stand-in of the platform's code-rule service: the numbers of an entity's new records come from
 * its code rule, a bos_coderule record of the store ("entity", "prefix", "length" of the serial
 * part, last "serial" given). readNumber tells the next number without taking it, getNumber takes
 * it; an entity without a rule fails with the reason.
 */
package kd.bos.servicehelper.coderule;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public final class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    public static String readNumber(String entityNumber, DynamicObject data, String orgId) {
        DynamicObject rule = Store.query("bos_coderule", new QFilter("entity", "=", entityNumber)).stream().findFirst()
            .orElseThrow(() -> new KDBizException("编码规则不存在，请先设置“" + entityNumber + "”的编码规则。"));
        String serial = String.valueOf(rule.getLong("serial") + 1);
        StringBuilder number = new StringBuilder(rule.getString("prefix") == null ? "" : rule.getString("prefix"));
        for (int i = serial.length(); i < rule.getInt("length"); i++) {
            number.append('0');
        }
        return number.append(serial).toString();
    }

    public static String getNumber(String entityNumber, DynamicObject data, String orgId) {
        String number = readNumber(entityNumber, data, orgId);
        DynamicObject rule = Store.query("bos_coderule", new QFilter("entity", "=", entityNumber)).get(0);
        rule.set("serial", rule.getLong("serial") + 1);
        Store.save(rule);
        return number;
    }
}
