/*
 * Stand-in of the platform's plugin of an import start form (the form a list's import opens, e.g.
 * hcdm_adjfileimptstart): on "download template" (control downloadtemplate) it creates the form's
 * template plugin (custom param CustPlugin) on this form and asks it for the workbook of the
 * template the user chose (field "template"), then downloads the file it returns, if any.
 */
package kd.bos.form.plugin.impt;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ImportStartPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("downloadtemplate");
    }

    @Override
    public void click(EventObject evt) {
        if (!"downloadtemplate".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        FormShowParameter parameter = getView().getFormShowParameter();
        String listName = parameter.getCustomParam("ListName");
        String fileName = listName == null ? parameter.getCustomParam("BillFormId") : listName;
        String url;
        try {
            AbstractFormPlugin templatePlugin = (AbstractFormPlugin) Class.forName(parameter.getCustomParam("CustPlugin"))
                .getDeclaredConstructor().newInstance();
            templatePlugin.setView(getView());
            url = (String) templatePlugin.getClass()
                .getMethod("export", String.class, String.class, String.class, String.class, String.class, String.class)
                .invoke(templatePlugin, (String) getModel().getValue("template"), parameter.getCustomParam("ServiceAppId"),
                    parameter.getCustomParam("BillFormId"), parameter.getCustomParam("ImportPlugin"), null, fileName);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        if (url != null && !url.isEmpty()) {
            getView().download(url);
        }
    }
}
