/*
 * Stand-in of the platform's operation service run in-process: save and savedraft write the data
 * entities to the store.
 */
package kd.bos.service.operation;

import host.Out;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        if ("save".equals(operationKey) || "savedraft".equals(operationKey)) {
            for (DynamicObject dataEntity : dataEntities) {
                Object id = Store.save(dataEntity);
                Out.print("saved: " + dataEntity.getDynamicObjectType().getName() + " id=" + id);
            }
        }
        result.setSuccess(true);
        return result;
    }
}
