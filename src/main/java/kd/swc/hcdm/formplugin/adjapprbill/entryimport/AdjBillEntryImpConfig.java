/*
 * Shared state for one detail-entry import. A reader thread fills dataHead and dataQueues and sets
 * the resolve flags. The task thread takes rows in batches, records per-row errors in handler, and
 * caches lookups by Excel row, file version or item: base data, grade/rank and frequency values,
 * and standard-match results. The counters and times feed getProgress. Only the non-transient
 * fields survive serialization: counts, times, error file URL and exception message. Java
 * serialization runs neither this class's constructors nor its field initializers, so a
 * deserialized copy has every transient field null, param included.
 */
package kd.swc.hcdm.formplugin.adjapprbill.entryimport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

/**
 * 调薪申请单分录导入的共享状态：任务参数、读出的表头和数据队列、错误信息、进度计数和各批次的基础数据及匹配结果。
 * 进度快照（无参构造的实例）只带计数、时间、错误文件地址和异常信息，其余字段不序列化。
 */
public class AdjBillEntryImpConfig implements Serializable {

    /**
     * Fixed, so serialized snapshots stay readable as long as the non-transient fields keep their
     * shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 任务参数
     */
    private transient Map<String, Object> param;

    private Date startTime;

    private Date endTime;

    /**
     * The denominator of getProgress; a value of 0 or less makes the progress 0.
     */
    private int totalRows;

    private int dealRows;

    private int failRows;

    private int successRows;

    private int waitRows;

    /**
     * Not transient, so it travels with a snapshot; likewise kdBizExceptionMsg below.
     */
    private String errorLogFileUrl;

    private String kdBizExceptionMsg;

    /**
     * 定调薪档案的数据权限
     */
    private transient QFilter[] adjFilePermissionFilter;

    /**
     * 读出的数据行（列号到单元格文本），读取线程放入，任务线程分批取出
     */
    private transient LinkedBlockingQueue<Map<Integer, String>> dataQueues = new LinkedBlockingQueue<>();

    /**
     * 表头行：第 1 行为列标识，第 3 行为列名
     */
    private transient List<Map<Integer, String>> dataHead = new ArrayList<>(3);

    /**
     * volatile, so a value written by one thread is seen by the other without locking.
     */
    private transient volatile boolean resolveBegin;

    /**
     * volatile, so the task thread sees the change once the reader sets it. An empty dataQueues
     * alone does not tell whether more rows are still coming.
     */
    private transient volatile boolean resolveEnd;

    /**
     * 各 Excel 行的错误信息
     */
    private transient ProgressHandler handler = new ProgressHandler();

    /**
     * 列标识到（单元格文本到基础资料）
     */
    private transient Map<String, Map<String, List<DynamicObject>>> baseDataMap = new HashMap<>(16);

    /**
     * Excel 行到（薪等、薪档名称到 id）
     */
    private transient Map<Integer, Map<String, Object>> gradeRankMap = new HashMap<>(16);

    /**
     * Excel 行到（频度名称到频度）
     */
    private transient Map<Integer, Map<String, Object>> frequencyDataMap = new HashMap<>(16);

    /**
     * 明细行 id 到 Excel 行
     */
    private transient Map<Long, Integer> entryPkValueToExcelRowIndex = new HashMap<>(16);

    /**
     * 薪酬标准表版本 id 到薪酬标准表
     */
    private transient Map<Long, DynamicObject> stdTableDynMap = new HashMap<>(16);

    /**
     * 档案版本 id 到（定调薪项目 id 到薪酬标准匹配结果）
     */
    private transient Map<Long, Map<Long, SalaryStdMatchResultNew>> stdTableMatchResult = new HashMap<>(16);

    /**
     * 档案 id 到（定调薪项目 id 到单据中已有的人员分录）
     */
    private transient Map<Long, Map<Long, DynamicObject>> itemEntryDataOfPage = new HashMap<>(16);

    /**
     * 进度快照
     */
    public AdjBillEntryImpConfig() {
        // A snapshot gets an empty map, so getParam is not null before serialization.
        this.param = new HashMap<>(16);
    }

    /**
     * @param param 任务参数（可修改，错误文件地址写回其中）
     */
    public AdjBillEntryImpConfig(Map<String, Object> param) {
        // The caller's map is kept as the same instance, not copied, so writes made here are
        // visible to the caller.
        this.param = param;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    /**
     * @return 已处理完的行（成功和失败）占总行数的百分比，最大 100
     */
    public int getProgress() {
        // Returns 0 before any total is known, which also avoids dividing by zero.
        if (totalRows <= 0) {
            return 0;
        }
        // Integer division truncates: 3 successes and 1 failure out of 7 rows give 400 / 7 = 57.
        // The cap keeps counts above the total from reporting over 100. dealRows and waitRows do
        // not enter the figure.
        return Math.min(100, (successRows + failRows) * 100 / totalRows);
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public int getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(int totalRows) {
        this.totalRows = totalRows;
    }

    public int getDealRows() {
        return dealRows;
    }

    public void setDealRows(int dealRows) {
        this.dealRows = dealRows;
    }

    public int getFailRows() {
        return failRows;
    }

    public void setFailRows(int failRows) {
        this.failRows = failRows;
    }

    public int getSuccessRows() {
        return successRows;
    }

    public void setSuccessRows(int successRows) {
        this.successRows = successRows;
    }

    public int getWaitRows() {
        return waitRows;
    }

    public void setWaitRows(int waitRows) {
        this.waitRows = waitRows;
    }

    public String getErrorLogFileUrl() {
        return errorLogFileUrl;
    }

    public void setErrorLogFileUrl(String errorLogFileUrl) {
        this.errorLogFileUrl = errorLogFileUrl;
    }

    public String getKdBizExceptionMsg() {
        return kdBizExceptionMsg;
    }

    public void setKdBizExceptionMsg(String kdBizExceptionMsg) {
        this.kdBizExceptionMsg = kdBizExceptionMsg;
    }

    public QFilter[] getAdjFilePermissionFilter() {
        return adjFilePermissionFilter;
    }

    public void setAdjFilePermissionFilter(QFilter[] adjFilePermissionFilter) {
        this.adjFilePermissionFilter = adjFilePermissionFilter;
    }

    /**
     * Returns the queue itself, so the reader and the task thread share it through this getter.
     */
    public LinkedBlockingQueue<Map<Integer, String>> getDataQueues() {
        return dataQueues;
    }

    /**
     * There is no setter; callers fill this list in place.
     */
    public List<Map<Integer, String>> getDataHead() {
        return dataHead;
    }

    public void setResolveBegin(boolean resolveBegin) {
        this.resolveBegin = resolveBegin;
    }

    public boolean isResolveEnd() {
        return resolveEnd;
    }

    public void setResolveEnd(boolean resolveEnd) {
        this.resolveEnd = resolveEnd;
    }

    public ProgressHandler getHandler() {
        return handler;
    }

    public Map<String, Map<String, List<DynamicObject>>> getBaseDataMap() {
        return baseDataMap;
    }

    public void setBaseDataMap(Map<String, Map<String, List<DynamicObject>>> baseDataMap) {
        this.baseDataMap = baseDataMap;
    }

    public Map<Integer, Map<String, Object>> getGradeRankMap() {
        return gradeRankMap;
    }

    public void setGradeRankMap(Map<Integer, Map<String, Object>> gradeRankMap) {
        this.gradeRankMap = gradeRankMap;
    }

    public Map<Integer, Map<String, Object>> getFrequencyDataMap() {
        return frequencyDataMap;
    }

    /**
     * There is no setter; callers fill this map in place, as with getFrequencyDataMap.
     */
    public Map<Long, Integer> getEntryPkValueToExcelRowIndex() {
        return entryPkValueToExcelRowIndex;
    }

    public Map<Long, DynamicObject> getStdTableDynMap() {
        return stdTableDynMap;
    }

    public void setStdTableDynMap(Map<Long, DynamicObject> stdTableDynMap) {
        this.stdTableDynMap = stdTableDynMap;
    }

    public Map<Long, Map<Long, SalaryStdMatchResultNew>> getStdTableMatchResult() {
        return stdTableMatchResult;
    }

    public void setStdTableMatchResult(Map<Long, Map<Long, SalaryStdMatchResultNew>> stdTableMatchResult) {
        this.stdTableMatchResult = stdTableMatchResult;
    }

    public Map<Long, Map<Long, DynamicObject>> getItemEntryDataOfPage() {
        return itemEntryDataOfPage;
    }

    public void setItemEntryDataOfPage(Map<Long, Map<Long, DynamicObject>> itemEntryDataOfPage) {
        this.itemEntryDataOfPage = itemEntryDataOfPage;
    }
}
