package kd.swc.hcdm.formplugin.adjfile.imports;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 定调薪档案导入启动页面（hcdm_adjfileimptstart）的插件。
 * Added by the file list to the import start form; it adds nothing to the form's own behaviour yet.
 */
public class AdjFileBaseImportStartPlugin extends AbstractFormPlugin {
}
