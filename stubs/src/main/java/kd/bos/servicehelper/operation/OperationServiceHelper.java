/*
 * Stand-in of the platform's operation service: runs a standard operation on stored records of an
 * entity. submit, unsubmit and audit set the entity's status field (Metadata.statusField) to B, A
 * and C, save the record and print it ("submitted: <entity> id=N", "unsubmitted: ...",
 * "audited: ..."). An id with no stored record fails the operation.
 */
package kd.bos.servicehelper.operation;

import java.util.HashMap;
import java.util.Map;

import host.Metadata;
import host.Out;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public final class OperationServiceHelper {

    private static final Map<String, String[]> STATUS_OPERATIONS = new HashMap<>();

    static {
        STATUS_OPERATIONS.put("submit", new String[] {"B", "submitted"});
        STATUS_OPERATIONS.put("unsubmit", new String[] {"A", "unsubmitted"});
        STATUS_OPERATIONS.put("audit", new String[] {"C", "audited"});
    }

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operateKey, String entityNumber, Object[] ids, OperateOption option) {
        String[] operation = STATUS_OPERATIONS.get(operateKey);
        if (operation == null) {
            throw new IllegalArgumentException("no standard operation " + operateKey);
        }
        OperationResult result = new OperationResult();
        for (Object id : ids) {
            DynamicObject record = Store.find(entityNumber, id);
            if (record == null) {
                result.setMessage("数据不存在：" + entityNumber + " id=" + id);
                return result;
            }
            record.set(Metadata.statusField(entityNumber), operation[0]);
            Store.save(record);
            Out.print(operation[1] + ": " + entityNumber + " id=" + id);
        }
        result.setSuccess(true);
        return result;
    }
}
