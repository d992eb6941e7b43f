/*
 * Stand-in of the platform's plugin of an import start form (the form a list's import opens, e.g.
 * hcdm_adjfileimptstart): on "download template" (control downloadtemplate) it creates the form's
 * template plugin (custom param CustPlugin) on this form and asks it for the workbook of the
 * template the user chose (field "template"), then downloads the file it returns, if any. Its import
 * (button btnok) reads the uploaded workbook (field "url"): in its first sheet the column keys of the
 * hidden second row, the required marks ("1") of the third and the headers of the fourth, then the
 * data rows; it hands them to the form's import plugin (custom param ImportPlugin) and prints each
 * row's result ("import row <n>: <result>").
 */
package kd.bos.form.plugin.impt;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import host.Out;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;

public class ImportStartPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("downloadtemplate", "btnok");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            importData();
            return;
        }
        if (!"downloadtemplate".equals(key)) {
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

    private void importData() {
        Map<Integer, Map<Integer, String>> sheet = new TreeMap<>();
        try (InputStream in = new FileInputStream((String) getModel().getValue("url"))) {
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    sheet.put(row.getRowNum(), row.getData());
                }
            });
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        Map<Integer, String> keys = sheet.get(1);
        Set<String> mustInput = new LinkedHashSet<>();
        Map<String, String> captions = new LinkedHashMap<>();
        keys.forEach((column, key) -> {
            if ("1".equals(sheet.get(2).get(column))) {
                mustInput.add(key);
            }
            captions.put(key, sheet.get(3).get(column));
        });
        Map<Integer, Map<String, String>> rows = new LinkedHashMap<>();
        sheet.forEach((rowNum, cells) -> {
            if (rowNum > 3 && !cells.isEmpty()) {
                Map<String, String> row = new LinkedHashMap<>();
                cells.forEach((column, text) -> row.put(keys.get(column), text));
                rows.put(rowNum + 1, row);
            }
        });
        ImportPlugin plugin;
        try {
            plugin = (ImportPlugin) Class.forName(getView().getFormShowParameter().getCustomParam("ImportPlugin"))
                .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        new TreeMap<>(plugin.importData(rows, mustInput, captions))
            .forEach((rowNumber, result) -> Out.print("import row " + rowNumber + ": " + result));
    }
}
