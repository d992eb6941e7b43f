package kd.swc.hcdm.formplugin.downloadtemplate;

import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 下载导入模板插件的基类：导入启动页面（如 hcdm_adjfileimptstart）把它作为 CustPlugin 加载，
 * 用户点击“下载模板”时调用 export，下载返回的文件地址。
 * Base of the plugins that build an import template for the import start form.
 */
public abstract class AbstractDownloadTemplatePlugin extends AbstractFormPlugin {

    /** 批注框占的列数、行数 */
    private static final int COMMENT_COLS = 4;

    private static final int COMMENT_ROWS = 6;

    /**
     * 生成导入模板。
     *
     * @param templateId 导入模板id
     * @param routeAppId 路由应用
     * @param formId 导入数据的表单
     * @param plugin 导入插件
     * @param extenddata 扩展数据
     * @param fileName 文件名
     * @return 模板文件的下载地址；没有生成时为空字符串
     */
    public abstract String export(String templateId, String routeAppId, String formId, String plugin,
        String extenddata, String fileName);

    /**
     * 给表头单元格加批注：标题（加粗，可为空）后接说明。
     * Adds a comment to the cell: the title in bold, when there is one, followed by the content.
     */
    protected void addXSSFComment(SXSSFCell cell, String title, String content) {
        Drawing<?> drawing = cell.getSheet().createDrawingPatriarch();
        ClientAnchor anchor = cell.getSheet().getWorkbook().getCreationHelper().createClientAnchor();
        anchor.setCol1(cell.getColumnIndex());
        anchor.setCol2(cell.getColumnIndex() + COMMENT_COLS);
        anchor.setRow1(cell.getRowIndex());
        anchor.setRow2(cell.getRowIndex() + COMMENT_ROWS);
        Comment comment = drawing.createCellComment(anchor);
        String head = title == null ? "" : title;
        XSSFRichTextString text = new XSSFRichTextString(head + (content == null ? "" : content));
        if (!head.isEmpty()) {
            XSSFFont bold = (XSSFFont) cell.getSheet().getWorkbook().createFont();
            bold.setBold(true);
            text.applyFont(0, head.length(), bold);
        }
        comment.setString(text);
        cell.setCellComment(comment);
    }
}
