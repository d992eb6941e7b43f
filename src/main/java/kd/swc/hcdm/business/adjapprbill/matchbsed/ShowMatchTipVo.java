/*
 * Carries the context of one detail row for building match tips. getFinalMatchTip and
 * getGradeRankMatchTip read the sequence, person and item from it. It also carries the field lists
 * to clear depending on the match result.
 */
package kd.swc.hcdm.business.adjapprbill.matchbsed;

import java.util.List;

/**
 * 一行明细的匹配提示及清空字段的上下文：行、人员、项目，以及按匹配结果清空的三组字段
 */
public class ShowMatchTipVo {

    private String itemKey;
    /**
     * A null item name leaves the item part out of getFinalMatchTip. getGradeRankMatchTip prints
     * the name as it is.
     */
    private String itemName;
    /**
     * Together with personNumber, this forms the bracketed person part of getFinalMatchTip. A null
     * name leaves that part out.
     */
    private String personName;
    private String personNumber;
    private String fileNumber;
    private String scmKey;
    private int rowIndex;
    /**
     * The row number printed by getFinalMatchTip in 第%1$s行.
     */
    private Integer seq;
    private List<String> clearFieldsWithStdScm;
    private List<String> clearFieldsWithStdTable;
    private List<String> clearFieldsWithItem;

    public String getItemKey() {
        return itemKey;
    }

    public void setItemKey(String itemKey) {
        this.itemKey = itemKey;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getPersonNumber() {
        return personNumber;
    }

    public void setPersonNumber(String personNumber) {
        this.personNumber = personNumber;
    }

    public String getFileNumber() {
        return fileNumber;
    }

    public void setFileNumber(String fileNumber) {
        this.fileNumber = fileNumber;
    }

    public String getScmKey() {
        return scmKey;
    }

    public void setScmKey(String scmKey) {
        this.scmKey = scmKey;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public List<String> getClearFieldsWithStdScm() {
        return clearFieldsWithStdScm;
    }

    public void setClearFieldsWithStdScm(List<String> clearFieldsWithStdScm) {
        this.clearFieldsWithStdScm = clearFieldsWithStdScm;
    }

    public List<String> getClearFieldsWithStdTable() {
        return clearFieldsWithStdTable;
    }

    public void setClearFieldsWithStdTable(List<String> clearFieldsWithStdTable) {
        this.clearFieldsWithStdTable = clearFieldsWithStdTable;
    }

    public List<String> getClearFieldsWithItem() {
        return clearFieldsWithItem;
    }

    public void setClearFieldsWithItem(List<String> clearFieldsWithItem) {
        this.clearFieldsWithItem = clearFieldsWithItem;
    }
}
