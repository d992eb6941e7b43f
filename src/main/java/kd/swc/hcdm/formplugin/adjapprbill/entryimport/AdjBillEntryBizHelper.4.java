/*
 * Turns imported spreadsheet rows, already grouped by file number, into the flat-structure detail
 * rows of an adjustment approval bill, merging them into the bill's existing details.
 * geneAdjPersonAndEntryObj first resolves every row into a file version, effective date and
 * standard item, fetching contrast values for all of them in one batch through
 * getPersonQueryParams. It then reuses or creates one flat row per file and item and fills it
 * through initAdjPerson and assembleAdjPersonEntryNew. Finally it gathers employee and depemp
 * dates across all rows and fills trial period, entry date, contract work location and workplace
 * data in four batch queries. The only shared state is the static comparaConCfg, used both when
 * fetching contrast values and when writing them onto a row.
 */
package kd.swc.hcdm.formplugin.adjapprbill.entryimport;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.common.adj.PersonQueryParam;
import kd.sdk.swc.hcdm.common.adjfile.AdjfileMatchResult;
import kd.swc.hcdm.business.adjapplication.service.AdjFileApplicationService;
import kd.swc.hcdm.business.adjapprbill.AdjBillEntryImpHelper;
import kd.swc.hcdm.business.adjapprbill.AdjPersonPackageHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hcdm.business.adjapprbill.adjfieldcfg.AdjDetailFieldMappingHelper;
import kd.swc.hcdm.business.adjapprbill.flatstructure.DetailFlatStructureService;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Stateless static helper: every call works only on its arguments, the logger and the contrast
 * configuration loaded once when the class initialises.
 */
public class AdjBillEntryBizHelper {

    private static final Log logger = LogFactory.getLog(AdjBillEntryBizHelper.class);

    /**
     * Loaded once at class initialisation and shared by every call; the same mapping drives both
     * the batch query of contrast values and their later assignment in initAdjPerson, so the two
     * always agree.
     */
    private static Map<String, Long> comparaConCfg = AdjDetailFieldMappingHelper.getAdjDetailFieldToContrastCfg();


    /**
     * 构建单据分录
     */
    private static Map<Long, List<DynamicObject>> geneAdjPersonAndEntryObj(Long billId, AdjBillEntryImpConfig conf, Map<String, List<Map<Integer, String>>> personGroups, DynamicObject[] adjPersons, DataEntityPropertyCollection propertyCollection, Map<String, AdjfileMatchResult> matchResultMap) {
        Map<Long, Map<Long, DynamicObject>> itemEntryDataOfPage = conf.getItemEntryDataOfPage();
        Map<String, Map<String, List<DynamicObject>>> baseDataMap = conf.getBaseDataMap();
        // The first head row maps column index to column key; the next line inverts it so columns
        // can be found by key, and if two indices share a key the later one wins.
        Map<Integer, String> colIdMap = conf.getDataHead().get(0);

        Map<String, Integer> colKeyIndexMap = new LinkedHashMap<>();
        colIdMap.forEach((key, value) -> colKeyIndexMap.put(value, key));
        // 以下为需要特殊处理的字段
        String keyAdjFile = DecAdjApprCreateGridHelper.buildKey("adjfile");
        // Each of these indices is null when the sheet has no such column.
        Integer salBsedIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("salbsed"));
        Integer salBsledIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("salbsled"));
        Integer adjFileIndex = colKeyIndexMap.get(keyAdjFile);
        Integer standardItemIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("standarditem"));
        Map<String, List<DynamicObject>> itemDataMap = baseDataMap.get(DecAdjApprCreateGridHelper.buildKey("standarditem"));
        Map<String, List<DynamicObject>> baseAdjFileMap = baseDataMap.get(keyAdjFile);

        // Collects every file version found by matching, skipping results whose version is null;
        // the size of baseAdjFileMap only sets the initial capacity.
        List<DynamicObject> allFileList = new ArrayList<>(baseAdjFileMap.size());
        for (AdjfileMatchResult value : matchResultMap.values()) {
            DynamicObject adjfileVersion = value.getAdjfileVersion();
            if (adjfileVersion != null) {
                allFileList.add(adjfileVersion);
            }
        }

        long startTime = System.currentTimeMillis();
        List<Long> filevIds = allFileList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        startTime = System.currentTimeMillis();
        AdjFileApplicationService adjFileApplicationService = DomainFactory.getInstance(AdjFileApplicationService.class);
        startTime = System.currentTimeMillis();
        logger.info("DecAdjApprGridHelper.getEntryDate use time:{}", System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();
        logger.info("DecAdjApprGridHelper.getRealRegularDate use time:{}", System.currentTimeMillis() - startTime);
        // 以下为需要通过系数表计算的相关字段
        startTime = System.currentTimeMillis();
        // The returned map is keyed by strings; only the "coefficientVid" set is used below, to
        // load coefficient table versions.
        Map<String, Set<Long>> stdSourceVids = AdjBillEntryImpHelper.getStdSourceVids(conf.getStdTableMatchResult());
        logger.info("AdjBillEntryImpHelper.getStdSourceVids use time:{}", System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();
        Map<Long, DynamicObject> stdTableDynMap = conf.getStdTableDynMap();
        logger.info("AdjBillEntryImpHelper.getStdTableInfo use time:{}", System.currentTimeMillis() - startTime);
        // 获取标准表版本对应的系数表版本
        startTime = System.currentTimeMillis();
        Map<Long, DynamicObject> coefficientMap = AdjBillEntryImpHelper.getCoefficientInfo(stdSourceVids.get("coefficientVid"));
        logger.info("AdjBillEntryImpHelper.getCoefficientInfo use time:{}", System.currentTimeMillis() - startTime);
        DetailFlatStructureService detailFlatStructureHelper = new DetailFlatStructureService();

        // 从数据库获取已有明细
        Map<Long, List<DynamicObject>> flatStructFromDb = detailFlatStructureHelper.convertAdjPersonObjToFlatStructureWithMap(adjPersons);

        EntityType flatStructureType = detailFlatStructureHelper.getFlatStructureType();

        int newAdjPersonIds = 0;
        startTime = System.currentTimeMillis();
        //批量获取明细主键ID
        long[] personIds = ORM.create().genLongIds("hcdm_adjapprperson", personGroups.size());
        logger.info("ORM.create().genLongIds() use time is:{}", System.currentTimeMillis() - startTime);
        // The %1$s placeholder is filled with the group's file number when that file cannot be
        // found.
        String msg = ResManager.loadKDString("档案编号：%1$s不存在或者数据被删除,请调整。", "AdjBillEntryImpTask_9", "swc-hcdm-formplugin", new Object[0]);

        // 结束日期默认最大值
        Date maxBsled = SWCDateTimeUtils.getMaxBsled();

        // 无历史明细生效日期，默认为：单据生效日期
        Date billEffectiveDate = getDefaultBsedOnPage(conf);

        startTime = System.currentTimeMillis();
        // Runs the same row resolution as the loop below beforehand, so contrast values for every
        // file version and date can be fetched in one query instead of once per row.
        List<PersonQueryParam> personQueryParams = getPersonQueryParams(personGroups, baseAdjFileMap, itemDataMap, standardItemIndex, itemEntryDataOfPage, salBsedIndex, billEffectiveDate, salBsledIndex, matchResultMap);
        // Result is keyed by file version id, then effective date, then the Long keys that hold
        // the values.
        Map<Long, Map<Date, Map<Long, Object>>> contrastPropValueMap = AdjPersonPackageHelper.getContrastPropValueMap(personQueryParams, comparaConCfg);
        logger.info("getContrastPropValueMap use time:{}", System.currentTimeMillis() - startTime);
        logger.info("geneAdjPersonAndEntryObj personGroups size is:{}", personGroups.size());
        // 按人构建明细数据
        for (Map.Entry<String, List<Map<Integer, String>>> personGroup : personGroups.entrySet()) {
            String key = personGroup.getKey();
            logger.info("geneAdjPersonAndEntryObj for key is:{}", JSON.toJSONString(key));
            List<Map<Integer, String>> dataRows = personGroup.getValue();
            //每个档案编号对应一条明细
            DynamicObject baseAdjFile = baseAdjFileMap.get(key).get(0);
            if (ObjectUtils.isEmpty(baseAdjFile)) {
                // A missing file fails the whole group: the error is written for all of its rows
                // and none is built.
                writeErrorLog(conf.getHandler(), dataRows, String.format(Locale.ROOT, msg, key));
                continue;
            }
            long adjFileBoId = baseAdjFile.getLong("boid");

            List<DynamicObject> flatStructDys = flatStructFromDb.get(adjFileBoId);
            // 构建分录
            long[] entryIds = ID.genLongIds(dataRows.size());
            int entryNewIds = 0;
            for (Map<Integer, String> row : dataRows) {
                DynamicObject flatStructDy = null;
                String standardItem = row.get(standardItemIndex);
                List<DynamicObject> itemDys = itemDataMap.get(standardItem);
                // Rows whose standard item did not resolve are skipped, and the only trace is in
                // the server log.
                if (itemDys == null || itemDys.isEmpty()) {
                    logger.error("itemObj is null, standardItem = {} ", standardItem);
                    continue;
                }
                DynamicObject itemObj = itemDys.get(0);
                if (itemObj == null) {
                    continue;
                }

                DynamicObject entryRowObject = getEntryRowObject(baseAdjFile, itemObj, itemEntryDataOfPage);

                Date entBsed = getDateFromExcelOrPage(row, salBsedIndex, entryRowObject, "salbsed", billEffectiveDate);
                Date entBsled = getDateFromExcelOrPage(row, salBsledIndex, entryRowObject, "salbsled", maxBsled);

                // The key must be built exactly as the matching step built it: file boid, item id
                // and both dates as yyyy-MM-dd, so the time of day does not affect the lookup.
                String unionId = getAdjFileMatchUnionId(String.valueOf(adjFileBoId), itemObj.getString("id"), SWCDateTimeUtils.format(entBsed, "yyyy-MM-dd"), SWCDateTimeUtils.format(entBsled, "yyyy-MM-dd"));
                AdjfileMatchResult adjfileMatchResult = matchResultMap.get(unionId);
                if (null == adjfileMatchResult) {
                    logger.error("adjfileMatchResult is null, unionId = {}, matchResultMap.size() = {}", unionId, matchResultMap.size());
                    continue;
                }
                DynamicObject baseAdjFilev = adjfileMatchResult.getAdjfileVersion();

                if (ObjectUtils.isEmpty(baseAdjFilev)) {
                    // As with a missing file, the error is written against every row of the group,
                    // but only the current row is skipped.
                    writeErrorLog(conf.getHandler(), dataRows, adjfileMatchResult.getAdjfileNotFoundErrorEnum().getLocaleName().loadKDString());
                    continue;
                }
                long adjFilevId = baseAdjFilev.getLong("id");

                // 给flatStructDys和personObj赋值
                if (flatStructDys != null && !flatStructDys.isEmpty()) {
                    DynamicObject flatStructDyByItem = findFlatStructDyByItem(itemObj, flatStructDys);
                    // 已有flatStructDys新增分录则需赋值
                    if (flatStructDyByItem == null) {
                        DynamicObject firstFlatStructDy = flatStructDys.get(0);
                        flatStructDy = (DynamicObject) flatStructureType.createInstance();
                        // Copying the header from an existing row makes the new item row belong to
                        // the same person record as that person's other rows.
                        AdjPersonPackageHelper.copyHeadInfoFromFlatStruct(firstFlatStructDy, flatStructDy,
                            detailFlatStructureHelper.getMainType());

                        flatStructDy.set("standarditem", itemObj);
                        flatStructDy.set("id", entryIds[entryNewIds++]);
                        // Appending to the shared list lets a later sheet row with the same item
                        // find this row through findFlatStructDyByItem instead of creating a
                        // second one.
                        flatStructDys.add(flatStructDy);
                    } else {
                        flatStructDy = flatStructDyByItem;
                    }
                } else {
                    // 历史无明细
                    // 赋值第一条,初始化明细
                    flatStructDy = (DynamicObject) flatStructureType.createInstance();
                    // A new person gets the bill id and the reserved person id. For example, three
                    // rows with different items in a group with no history: row one takes
                    // personIds[0] and entryIds[0], and rows two and three copy its header with
                    // entryIds[1] and entryIds[2].
                    flatStructDy.set("adjapprbill", billId);
                    flatStructDy.set("adjpersonid", personIds[newAdjPersonIds++]);
                    flatStructDy.set("standarditem", itemObj);
                    flatStructDy.set("id", entryIds[entryNewIds++]);
                    flatStructDys = new ArrayList<>(10);
                    flatStructDys.add(flatStructDy);
                }

                flatStructDy.set("adjfilevent", baseAdjFilev);
                flatStructDy.set("stdscmvent", adjfileMatchResult.getStdScmVersion());
                flatStructDy.set("depempent", baseAdjFilev.get("depemp"));

                // 按档案版本和生效日期取对照指标值
                Map<Long, Object> conPropValMap = new HashMap<>(16);
                // The lookup uses the same version id and effective date computed in
                // getPersonQueryParams, so matches line up. Versions with no contrast values keep
                // the empty map.
                Map<Date, Map<Long, Object>> dateMapMap = contrastPropValueMap.get(adjFilevId);
                if (dateMapMap != null) {
                    conPropValMap = dateMapMap.get(entBsed);
                }

                startTime = System.currentTimeMillis();
                // Person and file fields are written first, so assembleAdjPersonEntryNew works on
                // a row that already carries the file version, employee and org data.
                initAdjPerson(flatStructDy, baseAdjFilev, baseAdjFile, conPropValMap);
                logger.info("initAdjPerson use time:{}", System.currentTimeMillis() - startTime);
                //最后赋值flatStructDy
                startTime = System.currentTimeMillis();
                AdjBillEntryBizHelper.assembleAdjPersonEntryNew(flatStructDy, conf, row, baseDataMap, colKeyIndexMap, stdTableDynMap, coefficientMap, propertyCollection);
                logger.info("assembleAdjPersonEntry use time:{}", System.currentTimeMillis() - startTime);
                // Writing the list back matters mainly for persons with no history, whose list was
                // created inside this loop and is not yet in the map.
                flatStructFromDb.put(adjFileBoId, flatStructDys);
            }
        }
        // Second phase: every row, old or new, is scanned so that employment data can be queried
        // once for all employees and depemps together.
        Map<Long, Set<Date>> employeeDateMap = Maps.newHashMapWithExpectedSize(flatStructFromDb.size());
        Map<Long, Set<Date>> depempDateMap = Maps.newHashMapWithExpectedSize(flatStructFromDb.size());
        // Today's date with its time cut off, used as the effective date for rows that have none.
        Date defaultBsed = SWCDateTimeUtils.getDayDate(TimeServiceHelper.now());
        for (List<DynamicObject> value : flatStructFromDb.values()) {
            for (DynamicObject row : value) {
                Long employee = AdjPersonPackageHelper.tryGetIdForFlatStructDy(row, "employee");
                // 若生效日期为空，则用默认日期
                Date bsed = row.getDate("salbsed") == null ? defaultBsed : row.getDate("salbsed");
                // An id of 0 means the row has no resolvable employee, so no dates are requested
                // for it.
                if (employee != 0 && bsed != null) {
                    Set<Date> dates = employeeDateMap.computeIfAbsent(employee, val -> Sets.newHashSetWithExpectedSize(16));
                    dates.add(bsed);
                }
                Long depempId = AdjPersonPackageHelper.tryGetIdForFlatStructDy(row, "depempent");
                if (depempId != 0 && bsed != null) {
                    Set<Date> dates = depempDateMap.computeIfAbsent(depempId, val -> Sets.newHashSetWithExpectedSize(16));
                    dates.add(bsed);
                }
            }
        }
        // Each query returns data keyed by employee id and then by effective date; the workplace
        // query at the end is keyed by depemp instead.
        Map<Long, Map<Date, DynamicObject>> contrworklocByEmpIdBsed = adjFileApplicationService.queryContrworklocByEmpIdBsed(employeeDateMap);
        Map<Long, Map<Date, DynamicObject>> empentrelByEmpIdBsed = adjFileApplicationService.queryEmpentrelByEmpIdBsed(employeeDateMap);
        Map<Long, Map<Date, DynamicObject>> trialperiodByEmpIdBsed = adjFileApplicationService.queryTrialperiodByEmpIdBsed(employeeDateMap);

        Map<Long, Map<Date, DynamicObject>> empposorgrelByEmpIdBsed = adjFileApplicationService.queryEmpposorgrelByDepIdBsed(depempDateMap);

        // These calls write the query results onto the rows in flatStructFromDb in place, with
        // defaultBsed passed for rows that have no effective date.
        AdjPersonPackageHelper.setTrialPeriodInfoNew(trialperiodByEmpIdBsed, flatStructFromDb, defaultBsed, false);
        AdjPersonPackageHelper.setEntryDateInfoNew(empentrelByEmpIdBsed, flatStructFromDb, defaultBsed, false);
        AdjPersonPackageHelper.setContrWorkLocInfo(contrworklocByEmpIdBsed, flatStructFromDb, defaultBsed, false);
        AdjPersonPackageHelper.setWorkPlaceInfo(empposorgrelByEmpIdBsed, flatStructFromDb, defaultBsed, false);

        // Keyed by file boid; holds existing rows, updated rows and newly built rows for every
        // person.
        return flatStructFromDb;
    }

    /**
     * Repeats the resolution of the main loop (file, item, dates, match result) without writing
     * errors or building rows, and skips every case the main loop skips. Collecting into a HashSet
     * merges duplicate params as far as PersonQueryParam's equals allows.
     */
    private static List<PersonQueryParam> getPersonQueryParams(Map<String, List<Map<Integer, String>>> personGroups, Map<String, List<DynamicObject>> baseAdjFileMap, Map<String, List<DynamicObject>> itemDataMap, Integer standardItemIndex, Map<Long, Map<Long, DynamicObject>> itemEntryDataOfPage, Integer salBsedIndex, Date billEffectiveDate, Integer salBsledIndex, Map<String, AdjfileMatchResult> matchResultMap) {
        List<PersonQueryParam> ret;
        Set<PersonQueryParam> personQueryParams = new HashSet<>(16);

        // 结束日期默认最大值
        Date maxBsled = SWCDateTimeUtils.getMaxBsled();
        for (Map.Entry<String, List<Map<Integer, String>>> personGroup : personGroups.entrySet()) {
            String key = personGroup.getKey();
            List<Map<Integer, String>> dataRows = personGroup.getValue();
            //每个档案编号对应一条明细
            DynamicObject baseAdjFile = baseAdjFileMap.get(key).get(0);
            if (ObjectUtils.isEmpty(baseAdjFile)) {
                continue;
            }
            long adjFileBoId = baseAdjFile.getLong("boid");
            // 构建分录
            for (Map<Integer, String> row : dataRows) {
                String standardItem = row.get(standardItemIndex);
                List<DynamicObject> itemDys = itemDataMap.get(standardItem);

                if (itemDys == null || itemDys.isEmpty()) {
                    continue;
                }
                DynamicObject itemObj = itemDys.get(0);
                if (itemObj == null) {
                    continue;
                }
                DynamicObject entryRowObject = getEntryRowObject(baseAdjFile, itemObj, itemEntryDataOfPage);
                Date entBsed = getDateFromExcelOrPage(row, salBsedIndex, entryRowObject, "salbsed", billEffectiveDate);
                Date entBsled = getDateFromExcelOrPage(row, salBsledIndex, entryRowObject, "salbsled", maxBsled);

                String unionId = getAdjFileMatchUnionId(String.valueOf(adjFileBoId), itemObj.getString("id"), SWCDateTimeUtils.format(entBsed, "yyyy-MM-dd"), SWCDateTimeUtils.format(entBsled, "yyyy-MM-dd"));
                AdjfileMatchResult adjfileMatchResult = matchResultMap.get(unionId);
                if (null == adjfileMatchResult) {
                    continue;
                }
                DynamicObject baseAdjFilev = adjfileMatchResult.getAdjfileVersion();
                if (ObjectUtils.isEmpty(baseAdjFilev)) {
                    continue;
                }
                long adjFilevId = baseAdjFilev.getLong("id");
                PersonQueryParam param = new PersonQueryParam();
                param.setAdjFileId(adjFilevId);
                param.setBsed(entBsed);
                param.setPersonType("1");
                personQueryParams.add(param);
            }
        }
        ret = new ArrayList<>(personQueryParams);
        return ret;
    }

    /**
     * Linear search by item id that returns the first row for that item, or null so the caller
     * builds a new one.
     */
    private static DynamicObject findFlatStructDyByItem(DynamicObject itemDy, List<DynamicObject> flatStructDys) {
        for (DynamicObject flatStructDy : flatStructDys) {
            if (itemDy.getLong("id") == AdjPersonPackageHelper.tryGetIdForFlatStructDy(flatStructDy, "standarditem")) {
                return flatStructDy;
            }
        }
        return null;
    }

    /**
     * Fills the person part of a flat row, mostly from the matched file version. The file itself
     * is stored as the object with its sourcevid, and several org and standard fields are stored
     * by sourcevid rather than as objects. The contrast values are applied last.
     */
    private static void initAdjPerson(DynamicObject personObj, DynamicObject adjFilev, DynamicObject adjFileBo, Map<Long, Object> conPropValMap) {

        // Both statuses are reset to "0" on every imported row, including rows reused from
        // existing details.
        personObj.set("confirmstatus", "0");
        personObj.set("synstatus", "0");
        personObj.set("adjfile", adjFileBo);
        personObj.set("adjfilevid", adjFileBo.getLong("sourcevid"));
        personObj.set("adjfilevent", adjFilev);
        personObj.set("employee", adjFilev.get("employee"));
        personObj.set("number", adjFilev.get("employee.empnumber"));
        personObj.set("person", adjFilev.get("person"));
        personObj.set("name", adjFilev.get("person.name"));
        personObj.set("depemp", adjFilev.get("depemp"));
        personObj.set("empgroup", adjFilev.get("empgroup"));
        //用工形式
        personObj.set("depcytype", adjFilev.get("depcytype"));

        personObj.set("company", adjFilev.get("empposorgrel.company")); // 用工公司
        // Org fields store the sourcevid read from the version rather than the org object itself.
        personObj.set("adminorg", adjFilev.get("adminorg.sourcevid"));
        personObj.set("assoadminorg", adjFilev.get("assoadminorg.sourcevid"));
        personObj.set("salarystructure", adjFilev.get("salaystructure")); // 基本薪酬方案
        personObj.set("stdscm", adjFilev.get("stdscm.sourcevid"));
        Long.valueOf(adjFilev.getLong("employee.id"));

        // 用对照指标值填充人员信息
        AdjPersonPackageHelper.assembleFourPersonInfo(personObj, conPropValMap, comparaConCfg);
    }

}
