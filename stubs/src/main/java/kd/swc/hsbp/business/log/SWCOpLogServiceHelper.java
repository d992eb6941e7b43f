/*
 * Stand-in of the salary platform's operation log service: prints each entry as
 * "log: <form> <operation name>: <description>", the description's {0}, {1} ... (or %s) filled
 * from the arguments, its line breaks as " | ". An entry without an operation name names the
 * operation key.
 */
package kd.swc.hsbp.business.log;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import host.Out;

public final class SWCOpLogServiceHelper {

    private SWCOpLogServiceHelper() {
    }

    public static void addOpLog(IFormView view, String opKey, MultiLangEnumBridge opName, String billNo,
            MultiLangEnumBridge opDesc, String... args) {
        print(view, opName.loadKDString(), opDesc, args);
    }

    public static void addOpLog(IFormView view, String opKey, String billNo, MultiLangEnumBridge opDesc,
            String... args) {
        print(view, opKey, opDesc, args);
    }

    private static void print(IFormView view, String opName, MultiLangEnumBridge opDesc, Object[] args) {
        String description = ResManager.loadKDString(opDesc.loadKDString(), null, null, args);
        if (args.length > 0 && description.contains("%s")) {
            description = String.format(description, args);
        }
        Out.print("log: " + view.getFormShowParameter().getFormId() + " " + opName + ": "
            + String.join(" | ", description.split("\r?\n")));
    }
}
