/*
 * Stand-in of the platform's operation service run in-process: the operation plugins that the
 * entity's metadata names for the operation run first, then save and savedraft write the data
 * entities to the store.
 */
package kd.bos.service.operation;

import host.FormView;
import host.Out;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        if (dataEntities.length > 0) {
            FormView.runOperationPlugins(dataEntities[0].getDynamicObjectType().getName(), operationKey, dataEntities,
                option);
        }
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
