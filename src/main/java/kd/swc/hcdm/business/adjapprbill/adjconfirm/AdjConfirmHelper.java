package kd.swc.hcdm.business.adjapprbill.adjconfirm;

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
     * 当前用户的默认打印机
     *
     * @return the printer id, or null when the user has set none
     */
    public static Long getDefaultPrinter() {
        return PrintServiceHelper.getUserDefaultPrinterId();
    }
}
