/*
 * Runs a test form that calls the salary-standard query service and upgrades stored standard-table
 * data. The click handler routes each button key to one of three kinds of work. The first kind
 * builds match parameters from the entry grid or parses JSON from a code editor and calls the
 * named API method. The second, stdUpgradeStep23, checks data, runs upgrade step 2 or 3
 * (optionally reading backup tables), or runs a chosen database scene, and writes an operation
 * log. The third, dealAdjConfirmNotify, repeats query, agree or refuse calls on adjustment
 * confirmations a given number of times and reports the timings. The upgrade code editor holds
 * both the input (ids or SQL) and the check report, and the loghold field set by checkData decides
 * whether supperbtn may run its scenes.
 */
package kd.swc.hcdm.formplugin.salarystandard.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchParam;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.SimpleStdRangeMatchParam;
import kd.sdk.swc.hcdm.common.stdtab.StdMatchParamWithDepEmp;
import kd.sdk.swc.hcdm.common.stdtab.StdRangeNameFormatParam;
import kd.sdk.swc.hcdm.common.stdtab.StdTableDataQueryParam;
import kd.sdk.swc.hcdm.service.spi.SalaryStdQueryService;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.check.CheckDataHelper;
import kd.swc.hcdm.business.check.ICheckService;
import kd.swc.hcdm.business.matchprop.SalaryStdMatchManager;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableWithAdjFileParam;
import kd.swc.hcdm.business.task.StdTableContrastDataUpgradeTask;
import kd.swc.hcdm.business.task.StdTableDataUpgradeTask;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.BaseResult;
import kd.swc.hsbp.common.util.SWCDbUtil;

import org.apache.commons.lang3.StringUtils;

public class StdApiTestPlugin extends AbstractFormPlugin {

    /**
     * Route shared by every SQL statement below except executeDbSql, which builds its own route to
     * the same name.
     */
    private DBRoute dbRoute = new DBRoute("hcdm");
    /**
     * Service behind the three adjconfirm_ buttons, fetched once per plugin instance when the
     * plugin is created.
     */
    private AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);
    /**
     * Key of the code editor shared by the upgrade buttons: it holds comma-separated
     * standard-table ids or SQL as input, and checkData overwrites it with its report.
     */
    private static final String STD_UPGRADE_CODE_EDIT = "codeeditap1";

    /**
     * Checkbox field; when true, steps 2 and 3 are given the backup-table queries below in place
     * of their own.
     */
    private static final String IS_FROM_BAKTB = "isfrombaktb";

    /**
     * Field whose value picks the branch in doSuperSql; the four constants below are its accepted
     * values, and any other value does nothing but write the log.
     */
    private static final String DATA_SCENE = "datascene";

    private static final String DATA_SCENE_CUSTOM = "0";

    private static final String DATA_SCENE_REMOVE_STEP2_REPEATE = "1";

    private static final String DATA_SCENE_REMOVE_ALL = "2";

    private static final String DATA_SCENE_FORCE_BAK_UP = "3";

    /**
     * Default compared with the code editor text in checkData when the system property
     * swc_hcdm_srcExecuteType is not set.
     */
    private static final String SRC_EXECUTE_TYPE = "10000000000";

    /**
     * Reads the backed-up step 2 entries of one standard table; the single parameter is the
     * table's FID.
     */
    private static final String STEP2_QUERY_ENTRY_SQL = "SELECT FID,FSALARYSTDITEMID,FSALARYGRADEID,FSALARYRANKID,"
            + "FSALARYCOUNT,FMIN,FMIDDLE,FMAX FROM T_HCDM_SALARYSTDDATABAK WHERE FID = ?";

    /**
     * Reads the backed-up step 3 contrast entries of one standard table, bound to its FID like the
     * step 2 query.
     */
    private static final String STEP3_QUERY_ENTRY_SQL = "SELECT FID,FCONTRASTIDENTITY,FCONTRASTPARENTIDENTITY,"
            + "FCONTRASTPROPCONFID,FCONTRASTPROPVALUE,FROWINDEX,FSUBINDEX,FCONTRASTPROPLABEL "
            + "FROM T_HCDM_CONTRASTDATABAK WHERE FID = ?";

    /**
     * Picks standard tables that have backup rows but no rows yet in the step 2 summary table, so
     * tables already upgraded are left out when this query is used.
     */
    private static final String STEP2_QUERY_MAIN_SQL = "SELECT A.FID FROM T_HCDM_SALARYSTD A WHERE NOT EXISTS "
            + "(SELECT FID FROM T_HCDM_STDSUMDATA B WHERE A.FID = B.FID) AND EXISTS "
            + "(SELECT FID FROM T_HCDM_SALARYSTDDATABAK C WHERE A.FID = C.FID)";


    /**
     * Same selection as the step 2 query, but checked against the contrast summary and contrast
     * backup tables.
     */
    private static final String STEP3_QUERY_MAIN_SQL = "SELECT A.FID FROM T_HCDM_SALARYSTD A WHERE NOT EXISTS "
            + "(SELECT FID FROM T_HCDM_CONTRASTSUMDATA B WHERE A.FID = B.FID) AND EXISTS "
            + "(SELECT FID FROM T_HCDM_CONTRASTDATABAK C WHERE A.FID = C.FID)";

    private static Log logger = LogFactory.getLog(StdApiTestPlugin.class);

    /**
     * Binds this plugin as click listener to every button it handles; a key missing from the form
     * would make getControl return nothing and the add call fail, so keys here must match the
     * form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button confirm = this.getView().getControl("confirm");
        confirm.addClickListener(this);
        // The two API-test buttons also get item click listeners, which this plugin does not
        // handle itself.
        confirm.addItemClickListener(this);
        Button confirm1 = this.getView().getControl("confirm1");
        confirm1.addClickListener(this);
        confirm1.addItemClickListener(this);
        Button confirm2 = this.getView().getControl("buttonap");
        confirm2.addClickListener(this);
        Button confirm3 = this.getView().getControl("buttonap1");
        confirm3.addClickListener(this);

        // 存量升级
        Button checkData = this.getView().getControl("checkdata");
        checkData.addClickListener(this);
        Button regradeupStep2 = this.getView().getControl("regradeupstep2");
        regradeupStep2.addClickListener(this);
        Button regradeupStep3 = this.getView().getControl("regradeupstep3");
        regradeupStep3.addClickListener(this);
        Button onekeyUpgrade = this.getView().getControl("onekeyupgrade");
        onekeyUpgrade.addClickListener(this);
        Button supperBtn = this.getView().getControl("supperbtn");
        supperBtn.addClickListener(this);


        // 批量审核人员确认数据
        Button adjconfirm_query = this.getView().getControl("adjconfirm_query");
        adjconfirm_query.addClickListener(this);
        Button adjconfirm_ack = this.getView().getControl("adjconfirm_ack");
        adjconfirm_ack.addClickListener(this);
        Button adjconfirm_giveup = this.getView().getControl("adjconfirm_giveup");
        adjconfirm_giveup.addClickListener(this);

    }

    /**
     * Dispatches on the clicked control's key; keys that match no branch are ignored. The five
     * upgrade keys all go to stdUpgradeStep23 with the key unchanged, and any key with the
     * adjconfirm_ prefix goes to conCurrentAdjConfirm.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), "confirm")) {
            // Builds one match parameter per grid row, in row order, and sends all of them in one
            // batch call.
            ArrayList<StdMatchParamWithDepEmp> objects = Lists.newArrayList();
            DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
            int index = 0;
            for (DynamicObject row : rows) {
                StdMatchParamWithDepEmp param = new StdMatchParamWithDepEmp();
                objects.add(param);
                param.setStandardItemId(row.getLong("standarditem.id"));
                param.setStdScmId(row.getLong("stdscm.id"));
                param.setSalayStructureId(row.getLong("salaystructure.id"));
                param.setDepempId(row.getLong("depemp.id"));
                // Parses the row's JSON text into a map from Long to a list of Long; OrderedField
                // keeps the keys in the order they appear in the text.
                param.setPersonPropValue(
                        JSON.parseObject(row.getString("personpropvalue"), new TypeReference<Map<Long, List<Long>>>() {
                        }, Feature.OrderedField));
                // The union id is the zero-based row position as text, so three rows get "0", "1"
                // and "2", which lets each returned result be matched back to its row.
                param.setUnionId(index++ + "");
            }
            List<SalaryStdMatchResultNew> salaryStdMatchResultNews =
                    SalaryStdQueryService.get().batchMatchStdTableWithDepEmp(objects);
            // The whole result list is stored as a JSON string in the result field.
            getModel().setValue("result", JSON.toJSONString(salaryStdMatchResultNews));
        } else if (StringUtils.equals(source.getKey(), "confirm1")) {
            // Clears earlier output first, so blank code or a blank method name leaves the field
            // empty rather than showing a stale result.
            getModel().setValue("result1", null);
            CodeEdit control = this.getView().getControl("codeeditap");
            String code = control.getText();
            String method = (String) getModel().getValue("methodname");
            if (StringUtils.isNotBlank(code) && StringUtils.isNotBlank(method)) {
                SalaryStdQueryService api = SalaryStdQueryService.get();
                // Starts as an empty string, so an unknown method name ends in a JSON empty string
                // literal in result1.
                Object result = "";
                // Each case parses the editor text into exactly the type the named method takes,
                // so the text must be JSON of that shape; for example getRankInfo expects a JSON
                // array of numbers such as [1,2].
                switch (method) {
                    case "getRankInfo":
                        result = api.getRankInfo(JSON.parseObject(code, new TypeReference<List<Long>>() {
                        }, Feature.OrderedField));
                        break;
                    case "getGradeInfo":
                        result = api.getGradeInfo(JSON.parseObject(code, new TypeReference<List<Long>>() {
                        }, Feature.OrderedField));
                        break;
                    case "getStdTableData":
                        result = api
                                .getStdTableData(JSON.parseObject(code, new TypeReference<List<StdTableDataQueryParam>>() {
                                }, Feature.OrderedField));
                        break;
                    case "matchRangeWithStdTableId":
                        result = api.matchRangeWithStdTableId(
                                JSON.parseObject(code, new TypeReference<List<SimpleStdRangeMatchParam>>() {
                                }, Feature.OrderedField));
                        break;
                    case "getSalaryItemUseRankFlag":
                        result = api.getSalaryItemUseRankFlag(
                                JSON.parseObject(code, new TypeReference<Map<Long, List<Long>>>() {
                                }, Feature.OrderedField));
                        break;
                    case "getStdRangeNameByRangeId":
                        result = api.getStdRangeNameByRangeId(
                                JSON.parseObject(code, new TypeReference<List<StdRangeNameFormatParam>>() {
                                }, Feature.OrderedField));
                        break;
                    case "matchTableRangeBySalaryCountOrAmount":
                        result = api.matchTableRangeBySalaryCountOrAmount(
                                JSON.parseObject(code, new TypeReference<List<SalaryCountAmountMatchParam>>() {
                                }, Feature.OrderedField));
                        break;
                    case "batchMatchStdTableWithDepEmp":
                        result = api
                                .batchMatchStdTableWithDepEmp(JSON.parseObject(code, new TypeReference<List<StdMatchParamWithDepEmp>>() {
                                }, Feature.OrderedField));
                        break;
                    // This case goes through a new SalaryStdMatchManager instead of the query
                    // service.
                    case "batchMatchStdTableWithAdjFile":
                        SalaryStdMatchManager salaryStdMatchManager = new SalaryStdMatchManager();
                        result =
                                salaryStdMatchManager.batchMatchStdTableWithAdjFile(JSON.parseObject(code, new TypeReference<List<MatchStdTableWithAdjFileParam>>() {
                                }, Feature.OrderedField));
                        break;
                    // Takes a single Long, so the editor text is a bare number rather than an
                    // array.
                    case "getStdTableVersionInfo":
                        result = api.getStdTableVersionInfo(JSON.parseObject(code, new TypeReference<Long>() {
                        }, Feature.OrderedField));
                        break;
                    case "revisionStdTableData":
                        result =
                                api.revisionStdTableData(JSON.parseObject(code, new TypeReference<List<SalaryStdDataEntity>>() {
                                }, Feature.OrderedField));
                        break;
                    default:
                        break;
                }
                String resultJson = JSON.toJSONString(result);
                getModel().setValue("result1", resultJson);
            }
        } else if (StringUtils.equals(source.getKey(), "buttonap")) {
            // Reads the system property, defaulting to true when unset, and shows the opposite of
            // its parsed value: unset or "true" shows false, "false" shows true.
            boolean enableConstraintValidate = Boolean
                    .parseBoolean(System.getProperty("swc_hcdm_enableConstaintValidateFormImport", "true"));
            String newFlag = enableConstraintValidate ? "false" : "true";
            this.getView().showTipNotification("swc_hcdm_enableConstaintValidateFormImport  value = " + newFlag);
        } else if (StringUtils.equals(source.getKey(), "buttonap1")) {
            int billentryvalidatebatch = getModel().getDataEntity().getInt("billentryvalidatebatch");
            // Zero or a negative batch size shows no notification.
            if (billentryvalidatebatch > 0) {
                this.getView().showTipNotification("swc_hcdm_enableAdjBillEntryValidateBatch  size = " + billentryvalidatebatch);
            }
            // 存量升级
        } else if (StringUtils.equals(source.getKey(), "checkdata")) {
            stdUpgradeStep23(source.getKey());
        } else if (StringUtils.equals(source.getKey(), "regradeupstep2")) {
            stdUpgradeStep23(source.getKey());
        } else if (StringUtils.equals(source.getKey(), "regradeupstep3")) {
            stdUpgradeStep23(source.getKey());
        } else if (StringUtils.equals(source.getKey(), "onekeyupgrade")) {
            stdUpgradeStep23(source.getKey());
        } else if (StringUtils.equals(source.getKey(), "supperbtn")) {
            stdUpgradeStep23(source.getKey());
        } else if (source.getKey().startsWith("adjconfirm_")) {
            conCurrentAdjConfirm(source.getKey());
        }
    }

    /**
     * 标准表数据升级，第2、3步操作
     */
    public void stdUpgradeStep23(String btnName) {
        // Text is read before any branch runs; for checkdata this keeps the user's input for the
        // log even though checkData then replaces the editor contents with its report.
        CodeEdit ce = this.getView().getControl(STD_UPGRADE_CODE_EDIT);
        String text = ce.getText();

        // The returned set always contains 0, so a size above 1 means at least one non-zero id was
        // parsed.
        Set<Long> stdIds = getStdIds(text);

        StdTableDataUpgradeTask step2Task = new StdTableDataUpgradeTask();
        StdTableContrastDataUpgradeTask step3Task = new StdTableContrastDataUpgradeTask();

        String opName = "";
        // Only steps 2 and 3 read this flag; one-key upgrade ignores it.
        boolean isFromBaktb = getModel().getDataEntity().getBoolean(IS_FROM_BAKTB);
        switch (btnName) {
            case "checkdata":
                opName = ResManager.loadKDString("校验", "StdApiTestPlugin_0", "swc-hcdm-formplugin");
                // Besides running the checks, checkData may set the loghold field, which later
                // allows the supperbtn scenes.
                this.checkData();
                break;
            case "regradeupstep2":
                opName = ResManager.loadKDString("升级第2步", "StdApiTestPlugin_1", "swc-hcdm-formplugin");
                // When unchecked, the task keeps whatever queries it holds by default.
                if (isFromBaktb) {
                    step2Task.setQueryEntrySql(STEP2_QUERY_ENTRY_SQL);
                    step2Task.setQueryMainSql(STEP2_QUERY_MAIN_SQL);
                }
                // With ids such as "101,102" the set is {0,101,102}, so each non-zero id is
                // upgraded from backup one by one and 0 is skipped; empty or unparsable text
                // leaves only {0}, so the task upgrades all tables through upgradeStdDatas.
                if (stdIds.size() > 1) {
                    for (Long stdId : stdIds) {
                        if (stdId == 0) {
                            continue;
                        }
                        step2Task.upgradeDataWithBak(stdId);
                    }
                } else {
                    step2Task.upgradeStdDatas();
                }
                break;
            case "regradeupstep3":
                opName = ResManager.loadKDString("升级第3步", "StdApiTestPlugin_2", "swc-hcdm-formplugin");
                // Step 3 follows the same rules as step 2, using the contrast backup queries and
                // the same id set.
                if (isFromBaktb) {
                    step3Task.setQueryMainSql(STEP3_QUERY_MAIN_SQL);
                    step3Task.setQueryEntrySql(STEP3_QUERY_ENTRY_SQL);
                }
                if (stdIds.size() > 1) {
                    for (Long stdId : stdIds) {
                        if (stdId == 0) {
                            continue;
                        }
                        step3Task.upgradeDataWithBak(stdId);
                    }
                } else {
                    step3Task.upgradeStdDatas();
                }
                break;
            case "onekeyupgrade":
                opName = ResManager.loadKDString("一键升级", "StdApiTestPlugin_3", "swc-hcdm-formplugin");
                // Runs the main-table field upgrade, then step 2, then step 3, each over all
                // tables; the id list and the backup-table flag are not used here.
                step2Task.upgradeMainTableField();
                step2Task.upgradeStdDatas();
                step3Task.upgradeStdDatas();
                break;
            case "supperbtn":
                opName = ResManager.loadKDString("执行", "StdApiTestPlugin_4", "swc-hcdm-formplugin");
                String tips = ResManager.loadKDString("执行失败，请联系管理员。", "StdApiTestPlugin_12", "swc-hcdm-formplugin");

                // Scenes run only when loghold holds the marker that checkData sets; otherwise an
                // error is shown and the refusal is logged.
                if ("superme".equals((getModel().getDataEntity().getString("loghold")))) {
                    doSuperSql(text, opName, tips);
                } else {
                    this.getView().showErrorNotification(tips);
                    writeLog(tips, opName);
                }
                break;
            default:
                break;
        }
        // supperbtn is left out because doSuperSql or the refusal branch already wrote the log, so
        // each click logs once.
        if (!"supperbtn".equals(btnName)) {
            writeLog(text, opName);
            showOpTips();
        }
    }


    /**
     * Runs the scene chosen by the datascene field and always logs afterwards, whether the scene
     * succeeds, fails or matches no case.
     */
    private void doSuperSql(String text, String opName, String tips) {
        String dataScene = getModel().getDataEntity().getString(DATA_SCENE);
        switch (dataScene) {
            case DATA_SCENE_CUSTOM:
                // The custom scene runs the editor text itself as one SQL statement.
                if (this.executeDbSql(text)) {
                    showOpTips();
                } else {
                    this.getView().showErrorNotification(tips);
                }
                break;
            case DATA_SCENE_REMOVE_STEP2_REPEATE:
                // The boolean result is not used; success is shown in every case.
                removeStep2RepeatData(0);
                showOpTips();
                break;
            case DATA_SCENE_REMOVE_ALL:
                if (removeAllUpgrade()) {
                    showOpTips();
                } else {
                    this.getView().showErrorNotification(tips);
                }
                break;
            case DATA_SCENE_FORCE_BAK_UP:
                if (forceBakUpData()) {
                    showOpTips();
                } else {
                    this.getView().showErrorNotification(tips);
                }
                break;
            default:
                break;
        }

        writeLog(text, opName);
    }

    /**
     * Copies rows from the live step 2 and step 3 data tables into their backup tables, skipping
     * entries whose FENTRYID is already backed up, so running it again only adds entries that are
     * new since the last run.
     */
    private boolean forceBakUpData() {
        boolean isSuccess = true;
        String step2bakSql = "INSERT INTO T_HCDM_SALARYSTDDATABAK (FENTRYID,FID,FSEQ,FSALARYSTDITEMID,FSALARYRANKID,"
                + "FSALARYGRADEID,FSALARYCOUNT,FMIN,FMIDDLE,FMAX,FENTRYBOID) "
                + " SELECT FENTRYID,FID,FSEQ,FSALARYSTDITEMID,FSALARYRANKID,FSALARYGRADEID,FSALARYCOUNT,FMIN,FMIDDLE,"
                + "FMAX,FENTRYBOID FROM T_HCDM_SALARYSTDDATA B "
                + " WHERE NOT EXISTS (SELECT FENTRYID FROM T_HCDM_SALARYSTDDATABAK A WHERE A.FENTRYID = B.FENTRYID)";

        String step3bakSql = "INSERT INTO T_HCDM_CONTRASTDATABAK (FENTRYID,FID,FSEQ,FCONTRASTIDENTITY,"
                + "FCONTRASTPARENTIDENTITY,FCONTRASTPROPCONFID,FCONTRASTPROPVALUE,FROWINDEX,FSUBINDEX,"
                + "FCONTRASTPROPLABEL,FENTRYBOID) "
                + " SELECT FENTRYID,FID,FSEQ,FCONTRASTIDENTITY,FCONTRASTPARENTIDENTITY,FCONTRASTPROPCONFID,"
                + "FCONTRASTPROPVALUE,FROWINDEX,FSUBINDEX,FCONTRASTPROPLABEL,FENTRYBOID FROM T_HCDM_CONTRASTDATA B "
                + " WHERE NOT EXISTS (SELECT FENTRYID FROM T_HCDM_CONTRASTDATABAK A WHERE A.FENTRYID = B.FENTRYID)";
        // Both inserts run in one new transaction: if either throws, markRollback undoes both and
        // false is returned; close in finally ends the transaction on either path.
        TXHandle txHandle = TX.requiresNew();
        try {
            SWCDbUtil.execute(dbRoute, step2bakSql);
            SWCDbUtil.execute(dbRoute, step3bakSql);
        } catch (Exception exc) {
            logger.error("execute step2bakSql or step3bakSql fail", exc);
            isSuccess = false;
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
        return isSuccess;
    }

    /**
     * Deletes the summary rows of every standard table that still has step 2 or step 3 data in
     * either the live or the backup table. Those tables then have no summary rows, so the backup
     * main queries above select them again.
     */
    private boolean removeAllUpgrade() {
        boolean isSuccess = true;

        String deleteStep2Sql = "DELETE FROM T_HCDM_STDSUMDATA B WHERE B.FID IN "
                + "(SELECT A.FID FROM T_HCDM_SALARYSTD A WHERE EXISTS (SELECT FID FROM T_HCDM_SALARYSTDDATA C WHERE A.FID = C.FID) "
                + "OR EXISTS (SELECT FID FROM T_HCDM_SALARYSTDDATABAK D WHERE A.FID = D.FID))";
        String deleteStep3Sql = "DELETE FROM T_HCDM_CONTRASTSUMDATA B WHERE B.FID IN "
                + "(SELECT A.FID FROM T_HCDM_SALARYSTD A WHERE EXISTS (SELECT FID FROM T_HCDM_CONTRASTDATA C WHERE A.FID = C.FID) "
                + "OR EXISTS (SELECT FID FROM T_HCDM_CONTRASTDATABAK D WHERE A.FID = D.FID))";

        // Same transaction pattern as forceBakUpData: the two deletes take effect together or not
        // at all.
        TXHandle txHandle = TX.requiresNew();
        try {
            SWCDbUtil.execute(dbRoute, deleteStep2Sql);
            SWCDbUtil.execute(dbRoute, deleteStep3Sql);
        } catch (Exception exc) {
            logger.error("execute deleteStep2Sql or deleteStep3Sql fail", exc);
            isSuccess = false;
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
        return isSuccess;
    }

    /**
     * Removes summary rows that repeat a standard table and item pair. Each pass deletes only the
     * row with the lowest FENTRYID per group, so a group of k rows needs k-1 passes. Passes
     * recurse with num rising from 0, and the call at num 101 returns without querying, so at most
     * 101 deleting passes run. It returns true in all cases.
     */
    private boolean removeStep2RepeatData(int num) {
        if (num > 100) {
            return true;
        }
        // Example: a group holding entries 5, 7 and 9 yields 5 on the first pass and 7 on the
        // second, and the third pass finds no duplicate, leaving only entry 9.
        String checkSql = "SELECT FID,FSALARYSTDITEMID,MIN(FENTRYID) FENTRYID "
                + "FROM T_HCDM_STDSUMDATA GROUP BY FID,FSALARYSTDITEMID  HAVING COUNT(FENTRYID) > 1";
        List<Map<String, Long>> repeatMaps = new ArrayList<Map<String, Long>>(10);
        try (
                DataSet dateSet = SWCDbUtil.queryDataSet("removeStdStep2NewTablePre", dbRoute, checkSql)
        ) {
            if (dateSet.hasNext()) {
                List<Object[]> params = new ArrayList<Object[]>(10);
                while (dateSet.hasNext()) {
                    Row row = dateSet.next();
                    Map<String, Long> repeatMap = new HashMap<String, Long>(2);
                    repeatMap.put("stdId", row.getLong("FID"));
                    repeatMap.put("itemId", row.getLong("FSALARYSTDITEMID"));
                    // Each parameter array binds the one placeholder of the delete below to the
                    // group's smallest entry id.
                    params.add(new Long[] {row.getLong("FENTRYID")});
                    repeatMaps.add(repeatMap);
                }
                SWCDbUtil.executeBatch(dbRoute, "DELETE FROM T_HCDM_STDSUMDATA WHERE FENTRYID = ?", params);
                logger.info("repeat stdId-itemId data = {}",SerializationUtils.toJsonString(repeatMaps));
                // The next pass starts after this DataSet is closed by try-with-resources, once
                // the current results have been read.
                removeStep2RepeatData(num + 1);
                return true;
            }
        }
        // Reached on the pass that finds no duplicates, so the logged list here is empty.
        logger.info("repeat stdId-itemId data = {}",SerializationUtils.toJsonString(repeatMaps));
        return true;
    }

    /**
     * Returns what DB.execute returns; any exception is logged and turned into false.
     */
    private boolean executeDbSql(String sql) {
        try {
            return DB.execute(new DBRoute("hcdm"), sql, null);
        } catch (Exception ex) {
            logger.error("Error execute sql", ex);
        }
        return false;
    }

    /**
     * Records one operation in two places: a hbss_logview record whose content is JSON, and a
     * platform operation log entry.
     */
    private void writeLog(String text, String opName) {

        SWCDataServiceHelper logHelper = new SWCDataServiceHelper("hbss_logview");
        DynamicObject logDyn = logHelper.generateEmptyDynamicObject();

        String msg =
                ResManager.loadKDString("标准表数据升级", "StdApiTestPlugin_5", "swc-hcdm-formplugin");
        String detailMsg = ResManager.loadKDString("空", "StdApiTestPlugin_6", "swc-hcdm-formplugin");

        logDyn.set("bizapp", "0VO5EV13=I9W");
        logDyn.set("bizobj", "hcdm_stdapitest");
        logDyn.set("user", RequestContext.get().getCurrUserId());
        logDyn.set("optime", new Date());
        logDyn.set("modifybillno", msg);

        // Content has the shape {c: title, k: "0", loghold: {c: opName, o: "", n: text}}.
        Map<String, Object> logStyle = new HashMap<String, Object>(3);
        logStyle.put("c", msg);
        logStyle.put("k", "0");

        Map<String, String> detail = new HashMap<String, String>(2);
        detail.put("c", opName);
        detail.put("o", "");
        // Null or empty text is replaced by a localized placeholder so the detail is never blank.
        detail.put("n", StringUtils.isEmpty(text) ? detailMsg : text);
        logStyle.put("loghold", detail);
        logDyn.set("modifycontent", SerializationUtils.toJsonString(logStyle));
        logHelper.saveOne(logDyn);


        // The operation log gets at most the first 255 characters, so a 300-character SQL keeps
        // characters 0 to 254; null is passed on unchanged.
        String logContent = text;
        if (logContent != null && logContent.length() > 255) {
            logContent = logContent.substring(0, 255);
        }
        MultiLangEnumBridge opName2 =
                new MultiLangEnumBridge("执行", "StdApiTestPlugin_4", "swc-hcdm-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("%s", "StdApiTestPlugin_14", "swc-hcdm-formplugin");
        SWCOpLogServiceHelper.addOpLog(getView(), "execute", opName2, "", opDesc, new String[] {logContent});
    }


    /**
     * Sets the supperbtn marker when the editor text equals the configured value, then runs four
     * checks and replaces the editor text with their combined report.
     */
    private void checkData() {
        CodeEdit ce = this.getView().getControl(STD_UPGRADE_CODE_EDIT);
        StringBuilder sbMsg = new StringBuilder();

        // The system property, when set, overrides the default value compared here.
        if (System.getProperty("swc_hcdm_srcExecuteType", SRC_EXECUTE_TYPE).equals(ce.getText())) {
            getModel().setValue("loghold", "superme");
        }
        checkSeqMapByGrade(sbMsg);
        checkSeqMapByRank(sbMsg);
        checkStep2OldTable(sbMsg);
        checkStep2NewTable(sbMsg);
        ce.setText(sbMsg.toString());
    }

    /**
     * Reports failure when any salary grade FID matches a standard table whose sequence map still
     * holds only the empty rank and grade literal; the matching ids are collected as errors.
     */
    private void checkSeqMapByGrade(StringBuilder sbMsg) {
        String scene = ResManager.loadKDString("检查主表序号映射字段升级结果，依据薪等：", "StdApiTestPlugin_7", "swc-hcdm-formplugin");

        // The literal must match the stored JSON exactly, including key order and lack of spaces.
        String checkSql = "SELECT THS.FID FROM T_HCDM_SALARYGRADE THS "
                + "WHERE THS.FID IN ( SELECT FID FROM T_HCDM_SALARYSTD "
                + "WHERE FGRADERANKSEQMAP = '{\"rank\":{},\"grade\":{}}' )";
        String str = CheckDataHelper.checkPoint(new ICheckService() {
            @Override
            public BaseResult<Set<Object>> doCheck(DBRoute dbRoute, String checkSql) {

                logger.info("StdApiTestPlugin checkSeqMapByGrade begin.....................");

                boolean isSuccess = true;
                Set<Long> errorIds = new HashSet<Long>(16);
                try (
                        DataSet dateSet = SWCDbUtil.queryDataSet("checkStdSeqMapField1", dbRoute, checkSql)
                ) {
                    while (dateSet.hasNext()) {
                        Row row = dateSet.next();
                        errorIds.add(row.getLong("FID"));
                        isSuccess = false;
                    }
                }
                logger.info("StdApiTestPlugin checkSeqMapByGrade end.....................");
                // The error id set is wrapped as the single element of the returned set.
                return new BaseResult(isSuccess, Collections.singleton(errorIds), "");
            }
        }, scene, dbRoute, checkSql);
        // The number is the report line tag; CheckDataHelper turns the result into the appended
        // text.
        sbMsg.append(1).append(' ').append(str);
    }

    /**
     * Same check as the grade version, but against salary rank FIDs, tagged 2.
     */
    private void checkSeqMapByRank(StringBuilder sbMsg) {
        String scene = ResManager.loadKDString("检查主表序号映射字段升级结果，依据薪档：", "StdApiTestPlugin_8", "swc-hcdm-formplugin");

        String checkSql = "SELECT THS.FID FROM T_HCDM_SALARYRANK THS "
                + "WHERE THS.FID IN ( SELECT FID FROM T_HCDM_SALARYSTD "
                + "WHERE FGRADERANKSEQMAP = '{\"rank\":{},\"grade\":{}}' )";
        String str = CheckDataHelper.checkPoint(new ICheckService() {
            @Override
            public BaseResult<Set<Object>> doCheck(DBRoute dbRoute, String checkSql) {

                logger.info("StdApiTestPlugin checkSeqMapByRank begin.....................");

                boolean isSuccess = true;
                Set<Long> errorIds = new HashSet<Long>(16);
                try (
                        DataSet dateSet = SWCDbUtil.queryDataSet("checkStdSeqMapField2", dbRoute, checkSql)
                ) {
                    while (dateSet.hasNext()) {
                        Row row = dateSet.next();
                        errorIds.add(row.getLong("FID"));
                        isSuccess = false;
                    }
                }
                logger.info("StdApiTestPlugin checkSeqMapByRank end.....................");
                return new BaseResult(isSuccess, Collections.singleton(errorIds), "");
            }
        }, scene, dbRoute, checkSql);
        sbMsg.append(2).append(' ').append(str);
    }

    /**
     * Fails when the old step 2 data table still has any rows; the row count itself is stored as
     * the error value.
     */
    private void checkStep2OldTable(StringBuilder sbMsg) {
        String scene = ResManager.loadKDString("检查第2步旧表是否还存在数据，依据旧表名：", "StdApiTestPlugin_9", "swc-hcdm-formplugin");

        String checkSql = "SELECT COUNT(*) AS total FROM T_HCDM_SALARYSTDDATA";
        String str = CheckDataHelper.checkPoint(new ICheckService() {
            @Override
            public BaseResult<Set<Object>> doCheck(DBRoute dbRoute, String checkSql) {

                logger.info("StdApiTestPlugin checkStep2OldTable begin.....................");

                boolean isSuccess = true;
                Set<Integer> errorIds = new HashSet<Integer>(16);
                try (
                        DataSet dateSet = SWCDbUtil.queryDataSet("checkStdStep2oldTable", dbRoute, checkSql)
                ) {
                    while (dateSet.hasNext()) {
                        Row row = dateSet.next();
                        Integer total = row.getInteger("total");
                        // The COUNT query returns one row; a null or zero count counts as success.
                        if (total != null && total != 0) {
                            errorIds.add(total);
                            isSuccess = false;
                        }
                    }
                }
                logger.info("StdApiTestPlugin checkStep2OldTable end.....................");
                return new BaseResult(isSuccess, Collections.singleton(errorIds), "");
            }
        }, scene, dbRoute, checkSql);
        sbMsg.append(3).append(' ').append(str);
    }

    /**
     * Fails when a standard table id and item id pair appears more than once in the step 2 summary
     * table. Only the FID is kept, so a table with two repeated items appears once.
     */
    private void checkStep2NewTable(StringBuilder sbMsg) {
        String scene = ResManager.loadKDString("检查第2步新表数据重复性，依据标准表id+项目id唯一：", "StdApiTestPlugin_11", "swc-hcdm-formplugin");

        String checkSql = "SELECT FID,FSALARYSTDITEMID,COUNT(FENTRYID) FROM T_HCDM_STDSUMDATA "
                + "GROUP BY FID,FSALARYSTDITEMID  HAVING COUNT(FENTRYID) > 1";
        String str = CheckDataHelper.checkPoint(new ICheckService() {
            @Override
            public BaseResult<Set<Object>> doCheck(DBRoute dbRoute, String checkSql) {

                logger.info("StdApiTestPlugin checkStep2NewTable begin.....................");

                boolean isSuccess = true;
                Set<Long> errorIds = new HashSet<Long>(16);
                try (
                        DataSet dateSet = SWCDbUtil.queryDataSet("checkStdStep2NewTable", dbRoute, checkSql)
                ) {
                    while (dateSet.hasNext()) {
                        Row row = dateSet.next();
                        errorIds.add(row.getLong("FID"));
                        isSuccess = false;
                    }
                }
                logger.info("StdApiTestPlugin checkStep2NewTable end.....................");
                return new BaseResult(isSuccess, Collections.singleton(errorIds), "");
            }
        }, scene, dbRoute, checkSql);
        sbMsg.append(4).append(' ').append(str);
    }


    /**
     * Shared success notification for every upgrade branch and scene.
     */
    private void showOpTips() {
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "StdApiTestPlugin_10",
                "swc-hcdm-formplugin"));
    }

    /**
     * Splits the text on commas and trims each part before parsing; a part that fails to parse is
     * logged and becomes 0. For example "101, abc,102" gives {0,101,102}.
     */
    private Set<Long> getStdIds(String text) {
        Set<Long> stdIds = new HashSet<Long>(16);
        // Seeding 0 keeps the set from being empty and makes "size above 1" the test for real ids,
        // which is why callers skip 0.
        stdIds.add(0L);
        if (StringUtils.isEmpty(text)) {
            return stdIds;
        }
        String[] stdStrs = text.split(",");
        for (String stdStr : stdStrs) {
            long stdId = 0;
            try {
                stdId = Long.parseLong(stdStr.trim());
            } catch (Exception exc) {
                logger.error("String can not be cast to Long, text = {}", text);
            }
            stdIds.add(stdId);
        }
        return stdIds;
    }

    /**
     * Validates the comma-separated confirmation ids and the repeat count, then passes them to
     * dealAdjConfirmNotify. A part that is not a number makes Long.parseLong throw
     * NumberFormatException, which is not caught here.
     */
    private void conCurrentAdjConfirm(String btnKey) {
        DynamicObject dataEntity = getModel().getDataEntity();
        String adjConfirmIdStr = dataEntity.getString("adjconfirm_user");
        int opCount = dataEntity.getInt("adjconfirm_opcount");
        if (adjConfirmIdStr == null || adjConfirmIdStr.length() == 0) {
            this.getView().showTipNotification("adjConfirm Id is null, please input adjConfirmId.");
            return;
        }
        // The count must be positive; zero or a negative value stops here with a tip.
        if (opCount <= 0) {
            this.getView().showTipNotification("adjConfirm opCount need >= 0, please input opCount.");
            return;
        }

        String[] split = adjConfirmIdStr.split(",");
        List<Long> adjConfirmPersonIds = new ArrayList<Long>(10);
        for (String str : split) {
            adjConfirmPersonIds.add(Long.parseLong(str.trim()));
        }
        dealAdjConfirmNotify(adjConfirmPersonIds, opCount, btnKey);
    }

    /**
     * Clears the result editor, then repeats the action opCount times and appends one timing line
     * per pass and a total line at the end.
     */
    private void dealAdjConfirmNotify(List<Long> adjConfirmPersonIds, int opCount, String btnKey) {
        CodeEdit ce = this.getView().getControl("adjconfirm_result");
        ce.setText("");
        long outStartTime = System.currentTimeMillis();
        // Each pass handles every id, so 2 ids with an opCount of 3 make 6 agree or refuse calls;
        // the query branch sends the whole id list in one call per pass.
        for (int index = 0; index < opCount; index++) {
            long startTime = System.currentTimeMillis();
            if ("adjconfirm_query".equals(btnKey)) {
                List<Map<Long, Map<String, Object>>> maps = adjApprovalApplicationService.queryAdjConfirmNotify(adjConfirmPersonIds);
                // Each query result is appended as JSON, so earlier passes stay visible.
                String text = ce.getText() == null ? "" : ce.getText();
                ce.setText(text + SerializationUtils.toJsonString(maps));
            } else if ("adjconfirm_ack".equals(btnKey)) {
                for (Long adjConfirmPersonId : adjConfirmPersonIds) {
                    adjApprovalApplicationService.onLineConfirmAgree(adjConfirmPersonId);
                }
            } else if ("adjconfirm_giveup".equals(btnKey)) {
                for (Long adjConfirmPersonId : adjConfirmPersonIds) {
                    adjApprovalApplicationService.onLineConfirmRefuse(adjConfirmPersonId);
                }
            }
            // The pass index in the message is zero-based: an opCount of 3 prints passes 0, 1 and
            // 2.
            String msg = btnKey + " opCount = " + index + " success, cost " + (System.currentTimeMillis() - startTime) + "ms \r\n";
            String text = ce.getText() == null ? "" : ce.getText();
            ce.setText(text + msg);
        }

        // Total time is measured from before the first pass, so it includes the editor updates as
        // well as the service calls.
        String msg = "opCount = " + opCount + " success, total cost " + (System.currentTimeMillis() - outStartTime) + "ms \r\n";
        String text = ce.getText() == null ? "" : ce.getText();
        ce.setText(text + msg);
    }
}
