/*
 * Serialises a streaming POI workbook into memory, uploads the bytes to the file service under a
 * name prefixed with the entity key, and returns what the upload returns. The finally block
 * disposes and closes the workbook even when writing or uploading fails, so the workbook must not
 * be reused after one flush.
 */
package kd.swc.hcdm.business.imports;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.fileservice.FileServiceHelper;

/**
 * 把生成的 Excel 工作簿写到文件服务，返回下载地址。
 * Writes a built workbook to the file service.
 */
public class CommonExcelWriter {

    private static final String XLSX = ".xlsx";

    private final SXSSFWorkbook workbook;

    public CommonExcelWriter(SXSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    /**
     * 写出工作簿并释放其临时文件。文件名为“实体标识_文件名.xlsx”。
     *
     * @param entityType 页面的实体类型
     * @param fileName 文件名（可带或不带 .xlsx）
     * @return 文件的下载地址
     */
    public String flush(DynamicObjectType entityType, String fileName) throws IOException {
        // For an entity named "entityA", the file name "tpl" becomes "entityA_tpl.xlsx", while
        // "tpl.xlsx" keeps its single extension.
        String name = entityType.getName() + "_" + (fileName.endsWith(XLSX) ? fileName : fileName + XLSX);
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            return FileServiceHelper.upload(name, out.toByteArray());
        } finally {
            // dispose deletes the temporary files that SXSSF uses for rows already flushed to
            // disk, and close then releases the workbook itself.
            workbook.dispose();
            workbook.close();
        }
    }
}
