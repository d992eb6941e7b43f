/*
 * Stand-in of the salary platform's operation log service: prints each entry as
 * "log: <form> <operation name>: <description>".
 */
package kd.swc.hsbp.business.log;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import host.Out;

public final class SWCOpLogServiceHelper {

    private SWCOpLogServiceHelper() {
    }

    public static void addOpLog(IFormView view, String opKey, MultiLangEnumBridge opName, String billNo,
            MultiLangEnumBridge opDesc, String... args) {
        Out.print("log: " + view.getFormShowParameter().getFormId() + " " + opName.loadKDString() + ": "
            + opDesc.loadKDString());
    }
}
