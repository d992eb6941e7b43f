package kd.swc.hcdm.business.adjapprbill.adjconfirm;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.RichTextEditor;
import kd.bos.servicehelper.print.PrintServiceHelper;

/**
 * 调薪确认帮助类
 */
public class AdjConfirmHelper {

    /**
     * Puts the variable placeholder {caption} at the end of the rich-text editor's text.
     */
    public static void setArgToContent(IFormView view, String caption, String editorKey) {
        RichTextEditor editor = view.getControl(editorKey);
        String text = editor.getText() == null ? "" : editor.getText();
        editor.setText(text + "{" + caption + "}");
    }

    /**
     * The confirmation person id passed to the page as custom parameter adjConfirmPersonId (a
     * number or a numeric string), or null.
     */
    public static Long getAdjConfirmPersonIdFromParam(FormShowParameter showParameter) {
        Object adjConfirmPersonId = showParameter.getCustomParam("adjConfirmPersonId");
        return adjConfirmPersonId == null ? null : Long.valueOf(String.valueOf(adjConfirmPersonId));
    }

    /**
     * 是否PC端：every client but the mobile one ("Mobile") is served the PC forms.
     */
    public static boolean isPcSource(String client) {
        return !"Mobile".equalsIgnoreCase(client);
    }

    /**
     * 按客户端取页面：the PC form id for a PC client, else the H5 one.
     */
    public static String formShowFormIdBySource(String client, String pcFormId, String h5FormId) {
        return isPcSource(client) ? pcFormId : h5FormId;
    }

    /**
     * 校验密码：长度8~20个字符，必须包含大写字母、小写字母、数字、特殊字符中的3种组合。
     * Any character that is no letter or digit counts as special.
     */
    public static boolean checkPassword(String password) {
        if (StringUtils.isBlank(password) || password.length() < 8 || password.length() > 20) {
            return false;
        }
        boolean upper = false;
        boolean lower = false;
        boolean digit = false;
        boolean special = false;
        for (char c : password.toCharArray()) {
            if (c >= 'A' && c <= 'Z') {
                upper = true;
            } else if (c >= 'a' && c <= 'z') {
                lower = true;
            } else if (c >= '0' && c <= '9') {
                digit = true;
            } else {
                special = true;
            }
        }
        int kinds = (upper ? 1 : 0) + (lower ? 1 : 0) + (digit ? 1 : 0) + (special ? 1 : 0);
        return kinds >= 3;
    }

    /**
     * 当前用户的默认打印机
     *
     * @return the printer id, or null when the user has set none
     */
    public static Long getDefaultPrinter() {
        return PrintServiceHelper.getUserDefaultPrinterId();
    }
}
