/*
 * Stand-in of the platform's import plugin: the class that an import start form's custom param
 * ImportPlugin names; the form hands it the data rows of the uploaded workbook.
 */
package kd.bos.form.plugin.impt;

import java.util.Map;
import java.util.Set;

public interface ImportPlugin {

    /**
     * Imports the data rows, each by the row number the sheet shows, its cells by column key (blank
     * cells left out); mustInput holds the keys the template marks required, captions each key's
     * header. Returns each row's result (what was done, or why not) by row number.
     */
    Map<Integer, String> importData(Map<Integer, Map<String, String>> rows, Set<String> mustInput,
        Map<String, String> captions);
}
