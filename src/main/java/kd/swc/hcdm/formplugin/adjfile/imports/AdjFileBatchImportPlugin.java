package kd.swc.hcdm.formplugin.adjfile.imports;

/**
 * 定调薪档案基本信息的导入插件。
 * The import plugin that the file list names to the import start form (hcdm_adjfileimptstart);
 * the import of the uploaded rows is not brought in yet.
 */
public class AdjFileBatchImportPlugin {
}
