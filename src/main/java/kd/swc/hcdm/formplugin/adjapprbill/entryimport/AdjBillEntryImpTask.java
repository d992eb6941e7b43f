/*
 * Imports adjustment-bill entry rows from an uploaded Excel file as a background task. execute
 * builds the config and publishes starting progress. It then calls asyncHandleData, where one pool
 * thread parses the workbook into the config's data queue while the calling thread drains it in
 * batches of up to 1000 rows. Each batch is loaded with base data, validated, checked by extension
 * plugins, converted to flat detail rows and saved in its own transaction. Row errors gather in
 * the config's progress handler, keyed by Excel row, and are finally written into a copy of the
 * workbook that is uploaded.
 */
package kd.swc.hcdm.formplugin.adjapprbill.entryimport;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.FileNameUtils;
import kd.hr.hbp.business.bgtask.CommonBizTask;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.DefaultDecAdjApprSupportPlugin;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.IDecAdjApprExtPlugin;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.ImportLoadBaseDataEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.ImportValidateEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.ImportWriteEntryEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.ImportWriteEntryWithFlatStructureEvent;
import kd.sdk.swc.hcdm.common.adjfile.AdjfileMatchResult;
import kd.swc.hcdm.business.adjapprbill.AdjPersonPackageHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprOpHelper;
import kd.swc.hcdm.business.adjapprbill.flatstructure.DetailFlatStructureService;
import kd.swc.hcdm.business.imports.perm.AdjFilePermissionHandler;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 调薪申请单分录数据导入异步任务
 */
public class AdjBillEntryImpTask extends CommonBizTask {
	private static Log log = LogFactory.getLog(AdjBillEntryImpTask.class);
	/**
	 * The pool is static with a single thread, so Excel parsing for every task of this class in
	 * the process runs one at a time; a second import's reader is queued behind the first.
	 */
	protected static ThreadPool threadPool = ThreadPools.newFixedThreadPool("SWC_HCDM_AdjBillEntryImpTask", 1);// 异步处理线程池
	/**
	 * MessageFormat fills {0} with this.taskId, and the resulting key holds the serialized
	 * progress snapshot written by setProgress.
	 */
	private static final String KEY_TASK_PROGRESS = "TaskProgress_{0}";
	/**
	 * Operation key invoked locally on the saved person objects at the end of saveDataToDraft.
	 */
	private static String SAVE_DRAFT = "savedraft";
	/**
	 * Each proxy is created per task instance with DefaultDecAdjApprSupportPlugin as its first
	 * argument, and dispatches only the extension method named in its string; the lambdas passed
	 * to callAfter return null because no result is used.
	 */
	private HRPluginProxy<IDecAdjApprExtPlugin> importIgnoreValidateColumnProxy = HRPlugInProxyFactory.create(new DefaultDecAdjApprSupportPlugin(), IDecAdjApprExtPlugin.class,
			"kd.sdk.swc.hcdm.business.extpoint.adjapprbill.IDecAdjApprExtPlugin#onImportLoadBaseData", null);
	private HRPluginProxy<IDecAdjApprExtPlugin> importValidateProxy = HRPlugInProxyFactory.create(new DefaultDecAdjApprSupportPlugin(), IDecAdjApprExtPlugin.class,
			"kd.sdk.swc.hcdm.business.extpoint.adjapprbill.IDecAdjApprExtPlugin#onImportValidate",null);
	private HRPluginProxy<IDecAdjApprExtPlugin> importWriteEntryProxy = HRPlugInProxyFactory.create(new DefaultDecAdjApprSupportPlugin(), IDecAdjApprExtPlugin.class,
			"kd.sdk.swc.hcdm.business.extpoint.adjapprbill.IDecAdjApprExtPlugin#onImportWriteEntry",null);
	private HRPluginProxy<IDecAdjApprExtPlugin> importWriteEntryWithFlatStructureProxy = HRPlugInProxyFactory.create(new DefaultDecAdjApprSupportPlugin(), IDecAdjApprExtPlugin.class,
			"kd.sdk.swc.hcdm.business.extpoint.adjapprbill.IDecAdjApprExtPlugin#onImportWriteEntryWithFlatStructure",null);
	/**
	 * Used in modifySectionPointNew to turn flat detail rows back into adjustment-person objects
	 * merged with those already on the bill.
	 */
	private DetailFlatStructureService detailFlatStructureHelper = new DetailFlatStructureService();

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// conf wraps the task parameter map; getParam later supplies billid, url, fixHeadHeight,
		// salaryadjrsnType and adjFieldCfgId from it.
		AdjBillEntryImpConfig conf = new AdjBillEntryImpConfig(map);
		conf.setStartTime(new Date());
		// Defaults to 1 when no count is passed; the value must arrive as a String, e.g. "250"
		// gives TotalRows 250, and a non-numeric string throws before any progress is published.
		int uploadTotalNum = 1;
		if (ObjectUtils.isNotEmpty(map.get("uploadTotalNum"))) {
			uploadTotalNum = Integer.parseInt((String) map.get("uploadTotalNum"));
		}
		log.info("uploadTotalNum is:{}",uploadTotalNum);
		conf.setTotalRows(uploadTotalNum);
		// The permission filter is stored only when non-empty; otherwise conf is left as
		// constructed.
		QFilter[] filePermFilter = getAdjFilePermissionFilter();
		if(ArrayUtils.isNotEmpty(filePermFilter)){
			conf.setAdjFilePermissionFilter(filePermFilter);
		}
		// First snapshot before any row is read; isEnd false caps the reported value at 99.
		setProgress(conf, false);
		// Returns only after reading and every batch are done or the idle limit is hit, so the
		// person total set below includes the rows just saved.
		asyncHandleData(conf);

		Object billid = conf.getParam().get("billid");
		if(ObjectUtils.isNotEmpty(billid)){
			log.info("AdjBillEntryBizHelper.beforeSetAdjBillTotalPersonNum...");
			// billid is expected as a numeric String; the bill's total person count is recomputed
			// after the import.
			DecAdjApprGridHelper.setAdjBillTotalPersonNum(Long.parseLong((String) billid));
			log.info("AdjBillEntryBizHelper.afterSetAdjBillTotalPersonNum...");
		}
	}


	/**
	 * 异步调用处理数据
	 *
	 * @param conf
	 */
	private void asyncHandleData(AdjBillEntryImpConfig conf) {
		// The caller's context is captured here because pool threads do not share it; copyAndSet
		// installs it on the worker before parsing, so tenant- and user-dependent lookups behave
		// as on the calling thread.
		RequestContext ctx =RequestContext.getOrCreate();
		AtomicBoolean readerDone = new AtomicBoolean(false);
		threadPool.execute(() -> {
			try {
				RequestContext.copyAndSet(ctx);
				AdjBillEntryBizHelper.asyncResolveExcel(conf);
			} finally {
				readerDone.set(true);
			}
		});
		try {
			// Counts consecutive empty polls. Each empty poll sleeps 2 seconds and the loop breaks
			// once the count exceeds 5, so six empty polls in a row (about 12 seconds without
			// data) end the loop once the reader thread has returned, even if it has not signalled
			// the end.
			int timeout = 0;
			LinkedBlockingQueue<Map<Integer, String>> dataQueue = conf.getDataQueues();
			// Looping while either the reader is still running or the queue is non-empty makes
			// sure rows queued just before resolveEnd was set are still drained.
			while (!conf.isResolveEnd() || !dataQueue.isEmpty()) {
				if(timeout > 5 && readerDone.get()){
					break;
				}
				List<Map<Integer, String>> rowdatas = new ArrayList<>(1000);
				if (dataQueue.size() > 0) {
					timeout = 0;
					// drainTo moves at most 1000 rows; 2500 rows already queued are handled as
					// batches of 1000, 1000 and 500.
					dataQueue.drainTo(rowdatas, 1000);
					log.info("AdjBillEntryBizHelper.beforeHandleData...");
					handleData(conf, rowdatas); // 1000行
					log.info("AdjBillEntryBizHelper.afterHandleData...");
					conf.setDealRows(conf.getDealRows() + rowdatas.size());
					// Failed rows are the number of keys in the handler's log cache, which is
					// keyed by Excel row, so a row with several messages counts once. Example:
					// total 2500, first batch 1000 with 30 error rows gives deal 1000, fail 30,
					// success 970, wait 1500.
					conf.setFailRows(conf.getHandler().getLogCache().size());
					conf.setSuccessRows(conf.getDealRows() - conf.getFailRows());
					conf.setWaitRows(conf.getTotalRows() - conf.getDealRows());
					// These per-batch maps are cleared so memory stays bounded by one batch and a
					// primary-key-to-row entry from one batch can never match another batch's save
					// errors.
					conf.getFrequencyDataMap().clear();
					conf.getEntryPkValueToExcelRowIndex().clear();
					conf.getStdTableDynMap().clear();
					log.info("AdjBillEntryBizHelper.beforeSetProgress...");
					setProgress(conf, false);
					log.info("AdjBillEntryBizHelper.afterSetProgress...");
					continue;
				}
				log.info("...read...null");
				timeout++;
				sleep(2);
			}
			log.info("AdjBillEntryBizHelper.beforeSetWriteLog...");
			// Runs once after all batches because the error workbook is built from the whole log
			// cache.
			writeLog(conf); // 输出日志
			log.info("AdjBillEntryBizHelper.afterSetWriteLog...");
			conf.setFailRows(conf.getHandler().getLogCache().size());
			// After the loop the dealt count is set to total minus failed instead of the running
			// sum of batch sizes.
			conf.setDealRows(conf.getTotalRows() - conf.getFailRows());
		} catch (Exception ex) {
			log.error("AdjBillEntryImpTask.asyncHandleData error:", ex);
			// Any exception becomes a user-facing message on conf; the finally block still
			// publishes the end state, so the cached snapshot carries this message with status
			// COMPLETED.
			conf.setKdBizExceptionMsg(ResManager.loadKDString("导入失败,详情看日志信息,请重试或者联系管理员。", "AdjBillEntryImpTask_8", "swc-hcdm-formplugin"));
		} finally {
			log.info("AdjBillEntryBizHelper.finallyBeforeSetProgress...");
			// isEnd true lets progress reach 100 and sends the COMPLETED status.
			setProgress(conf, true);
			log.info("AdjBillEntryBizHelper.finallyAfterSetProgress...");
		}
	}

	/**
	 * 异步导入数据至单据，以审批单行为单位保存
	 *
	 * @param conf 该参数包含了基础数据
	 * @param handlerDataRows 异步导入excel的行数据
	 */
	private void handleData(AdjBillEntryImpConfig conf, List<Map<Integer, String>> handlerDataRows) {
		long startTime = System.currentTimeMillis();
		// 构造[列标识-所在Excel中列]关系
		Map<Integer, String> colIdToFileMap = conf.getDataHead().get(0);
		// Inverts the first head row from Excel column index to column key into key to column
		// index, so later steps find a column by its key; if two columns share a key the later one
		// wins, and LinkedHashMap keeps column order.
		Map<String, Integer> colKeyIndexMap = new LinkedHashMap<>();
		colIdToFileMap.forEach((key, value) -> {
			// value:列标识,key:Excel中列
			Integer integer = colKeyIndexMap.put(value, key);
		});
		// 调整归属类型
		String salaryadjrsnType = (String) conf.getParam().get("salaryadjrsnType");
		// The field configuration id decides which dynamic detail properties exist, and these
		// drive both validation and conversion.
		Long adjFieldCfgId = (Long)conf.getParam().get("adjFieldCfgId");
		DataEntityPropertyCollection propertyCollection = getBillEntityProp(adjFieldCfgId);

		// 基础数据加载并转换好供后续使用
		Map<String, Map<String, List<DynamicObject>>> baseDataMap= Maps.newHashMapWithExpectedSize(16);
		// Set on conf before the plugin fills it, so the extension load, built-in validation,
		// extension validation and getAdjFileBoIds all see the same base data for this batch.
		conf.setBaseDataMap(baseDataMap);
		// 加载基础数据前置插件
		Set<String> ignoreColumn = loadBaseDataBeforeValidate(salaryadjrsnType, colKeyIndexMap, conf.getParam(), handlerDataRows,baseDataMap);
		// Columns named here by the extension are passed to validateBizData so it skips comparing
		// them.
		log.info("ignoreColumn is:{}", JSONObject.toJSON(ignoreColumn));
		// 校验，并将excel数据转换出后续方便使用的部分属性暂存在Map中
		Map<String, AdjfileMatchResult> matchResultMap = AdjBillEntryBizHelper.validateBizData(salaryadjrsnType, conf, handlerDataRows, colKeyIndexMap, propertyCollection, ignoreColumn);
		log.info("AdjBillEntryBizHelper.validateBizData use time:{}", System.currentTimeMillis() - startTime);

		// Extension validation runs after the built-in checks, on the same rows and base data, and
		// receives a null match result.
		startTime = System.currentTimeMillis();
		// 触发供扩展的校验节点
		invalidateSectionPoint(salaryadjrsnType, conf, handlerDataRows, colKeyIndexMap);
		log.info("AdjBillEntryBizHelper.invalidateSectionPoint use time:{}", System.currentTimeMillis() - startTime);


		startTime = System.currentTimeMillis();
		// 查询对应审批单中的审批人员
		Object billid = conf.getParam().get("billid");
		DynamicObject[] adjPersons = new DynamicObject[0];
		// With no bill id no existing persons are loaded and the empty array is passed on, so
		// conversion builds everything from the Excel rows.
		if(ObjectUtils.isNotEmpty(billid)){
			Long billId = Long.parseLong((String) billid);
			// Only persons whose adjustment file boid appears in this batch's base data are
			// fetched from the bill.
			Set<Long> adjFileBoIds = getAdjFileBoIds(conf);
			adjPersons = AdjPersonPackageHelper.getAdjPersonDyObjs(billId, adjFileBoIds);
		}
		// 组装分录数据，并转平铺结构
		Map<Long, List<DynamicObject>> flatStructFromDb = AdjBillEntryBizHelper.convertFlatStructureData(conf,handlerDataRows, propertyCollection, adjPersons, matchResultMap);
		log.info("AdjBillEntryBizHelper.convertData use time:{}", System.currentTimeMillis() - startTime);

		// The save step returns at once when conversion yields no detail rows.
		startTime = System.currentTimeMillis();
		// 暂存分录入库
		saveDataToDraft(salaryadjrsnType, conf, flatStructFromDb, adjPersons);
		log.info("AdjBillEntryBizHelper.saveDataToDraft use time:{}", System.currentTimeMillis() - startTime);

	}


	// ================================================ 调薪单相关处理 ================================================

	private static Set<Long> getAdjFileBoIds(AdjBillEntryImpConfig conf) {
		// Collects the boid of every adjustment-file object loaded under the adjfile key, across
		// all lookup values; duplicates collapse in the Set, and an empty set is returned when
		// that key was never loaded.
		Map<String, Map<String, List<DynamicObject>>> baseDataMap = conf.getBaseDataMap();
		String keyAdjFile = DecAdjApprCreateGridHelper.buildKey("adjfile");
		Map<String, List<DynamicObject>> baseAdjFileMap = baseDataMap.get(keyAdjFile);
		if(baseAdjFileMap == null){
			return Sets.newHashSetWithExpectedSize(0);
		}
		List<DynamicObject> allFileList = new ArrayList<>(baseAdjFileMap.size());
		baseAdjFileMap.values().forEach(allFileList::addAll);
		Set<Long> adjFileBoIds = Sets.newHashSetWithExpectedSize(allFileList.size());
		for (DynamicObject adjFileDy : allFileList) {
			adjFileBoIds.add(adjFileDy.getLong("boid"));
		}
		return adjFileBoIds;
	}


	/**
	 * 暂存调薪申请人员信息
	 *
	 * @param flatStructFromDb 平铺结构的分录数据
	 * @param adjPersons 审批单中已有的审批人员
	 */
	private void saveDataToDraft(String salaryadjrsnType, AdjBillEntryImpConfig conf, Map<Long, List<DynamicObject>> flatStructFromDb, DynamicObject[] adjPersons) {
		// A null or empty batch starts no transaction and invokes no operation.
		if(flatStructFromDb == null || flatStructFromDb.isEmpty()){
			return;
		}

		// 1.补充关联信息并进行分配计算
		DecAdjApprOpHelper.supplyAndCalculateRelaInfo(flatStructFromDb,"excelImport");

		// Starts empty so the catch block and the operation call below never receive null, even if
		// the extension step throws before objects are built.
		DynamicObject[] finalAdjPersonObjs = new DynamicObject[0];
		// requiresNew gives the person save its own transaction; on failure it is marked for
		// rollback, and it is always closed in finally.
		TXHandle tx = TX.requiresNew();
		try {
			// 2.触发扩展点修改数据、转为申请结构后保存
			finalAdjPersonObjs = modifySectionPointNew(salaryadjrsnType, conf, flatStructFromDb, adjPersons);

			SWCDataServiceHelper adjapprpersonService = new SWCDataServiceHelper("hcdm_adjapprperson");
			adjapprpersonService.save(finalAdjPersonObjs);
		} catch (Exception ex) {
			tx.markRollback();
			log.error("AdjBillEntryImpTask.saveDataToDraft error:", ex);
			// errorMsg is null, so only the second branch applies: every entry row of the objects
			// built so far gets a generic save error on its Excel row; if the failure came before
			// conversion the array is empty and nothing is recorded.
			writeLogToHandler(conf, null, Lists.newArrayList(finalAdjPersonObjs));
			return;
		} finally {
			tx.close();
		}

		// After the transaction closes, savedraft is invoked locally with flags marking an import
		// with permission; it runs only when the save above did not roll back.
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");//暂存有权限
		option.setVariableValue("invokeType", "excelImport");//表明是导入保存
		OperationResult result = new OperationServiceImpl().localInvokeOperation(SAVE_DRAFT, finalAdjPersonObjs, option);
		if (result != null && !result.isSuccess()) {
			writeLogToHandler(conf, result.getAllErrorOrValidateInfo(), null);
		}
	}

	/**
	 * 设置任务进度以及中间导入过程缓存数据的更新
	 */
	private void setProgress(AdjBillEntryImpConfig conf, boolean isEnd) {
		// Progress is held at 99 until the end call, e.g. a computed 100 with isEnd false reports
		// 99, so completion is only signalled once.
		int progress = conf.getProgress();
		if (progress >= 100 && !isEnd) {
			progress = 99;
		}
		feedbackProgress(progress);
		// 前台新框架
		HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, progress, "", conf.getParam());
		// End time and COMPLETED are set whenever isEnd is true, including after a caught
		// exception.
		if (progress >= 100 || isEnd) {
			conf.setEndTime(new Date());
			HRBackgroundTaskHelper.getInstance().feedbackStatus(taskId, "COMPLETED", "", conf.getParam());
		}
		// 为了减少缓存压力，只记录必要信息
		AdjBillEntryImpConfig confCache = new AdjBillEntryImpConfig();
		confCache.setTotalRows(conf.getTotalRows());
		confCache.setFailRows(conf.getFailRows());
		confCache.setDealRows(conf.getDealRows());
		confCache.setSuccessRows(conf.getSuccessRows());
		confCache.setWaitRows(conf.getWaitRows());
		confCache.setStartTime(conf.getStartTime());
		confCache.setEndTime(conf.getEndTime());
		confCache.setErrorLogFileUrl(conf.getErrorLogFileUrl());
		confCache.setKdBizExceptionMsg(conf.getKdBizExceptionMsg());
		log.info("taskId is:{},conf.getTotalRows is:{},conf.getFailRows is:{},conf.getDealRows is:{}", taskId, conf.getTotalRows(), conf.getFailRows(), conf.getDealRows());
		//进度条及错误信息集合放缓存
		ISWCAppCache appCache = SWCAppCache.get("hcdm");
		// Overwritten on every call under the task's key, so readers always get the latest
		// Base64-serialized snapshot.
		appCache.put(MessageFormat.format(KEY_TASK_PROGRESS, this.taskId), SerializationUtils.serializeToBase64(confCache));
	}


	/**
	 * 将保存错误记录到对应的Excel行
	 */
	private void writeLogToHandler(AdjBillEntryImpConfig conf, List<IOperateInfo> errorMsg, List<DynamicObject> adjPersonList) {
		// The map holds only the current batch, because asyncHandleData clears it after each
		// batch; errors whose key has no mapped Excel row are silently dropped.
		Map<Long, Integer> entryPkValueToExcelRowIndexMap = conf.getEntryPkValueToExcelRowIndex();
		ProgressHandler handler = conf.getHandler();
		if (CollectionUtils.isNotEmpty(errorMsg)) {
			for (IOperateInfo obj : errorMsg) {
				String msg = obj.getMessage();
				Object pkValue = obj.getPkValue();
				log.info("AdjBillEntryImpTask.writeLogToHandler error message:{},pkvalue:{} ", obj.getMessage(), obj.getPkValue());
				// pkValue is an Object, so the lookup only hits when it equals one of the map's
				// Long keys.
				Integer rowIndex = entryPkValueToExcelRowIndexMap.get(pkValue);
				if (rowIndex != null) {
					handler.putRowError(rowIndex, msg);
				}
			}
		}
		if (CollectionUtils.isNotEmpty(adjPersonList)) {
			List<DynamicObject> entryData=new ArrayList<>(adjPersonList.size());
			adjPersonList.stream().forEach(obj -> {
				// The ids of the entryentity rows are the keys looked up in the pk-to-row map.
				DynamicObjectCollection personEntryCollect= obj.getDynamicObjectCollection("entryentity");
				entryData.addAll(personEntryCollect);
			});
			for (DynamicObject entryObj: entryData  ) {
				Integer rowIndex = entryPkValueToExcelRowIndexMap.get(entryObj.getLong("id"));
				if(rowIndex != null){
					handler.putRowError(rowIndex,ResManager.loadKDString("保存数据错误,请重试或联系管理员。", "AdjBillEntryImpTask_0", "swc-hcdm-formplugin"));
				}
			}

		}
	}

	// ================================================ 记录调薪日志 ================================================

	/**
	 * 记录调薪日志
	 */
	private void writeLog(AdjBillEntryImpConfig conf) {
		Map<Integer, List<String>> logCache = conf.getHandler().getLogCache();
		// With no failed rows no error file is produced and errorLogFileUrl stays unset.
		if (logCache.isEmpty()) {
			return;
		}
		Map<String, Object> paramMap = conf.getParam();
		OutputStream out = null;
		FileItem fileItem = null;
		FileInputStream fileInputStream = null;
		InputStream excelIn = null;
		XSSFWorkbook workbook = null;
		File temp = null;
		try {
			FileService service = FileServiceFactory.getAttachmentFileService();
			String url = String.valueOf(paramMap.get("url"));
			// Reopens the original upload by its url parameter, so the error file keeps the user's
			// data and layout.
			excelIn = service.getInputStream(url);
			workbook = new XSSFWorkbook(excelIn);
			XSSFSheet sheet = workbook.getSheetAt(0);

			// 导入模板最后一行下标
			int fieldEndRowNum = (Integer) paramMap.get("fixHeadHeight") - 1;


			// fixHeadHeight minus 1 is the index of the last header row; e.g. fixHeadHeight 3 puts
			// the error header on rows 1 and 2. lastCellNum is one past the last used cell, so the
			// new column sits just right of the data.
			XSSFRow fieldRow = sheet.getRow(fieldEndRowNum);
			short lastCellNum = fieldRow.getLastCellNum();
			Iterator<Row> rowIt = sheet.rowIterator();
			// 设置文字格式：红色
			CellStyle cellStyle = getWarnTextStyle(workbook);
			String error = ResManager.loadKDString("错误信息", "AdjBillEntryImpTask_1", "swc-hcdm-formplugin");
			// 开始写日志
			while (rowIt.hasNext()) {
				Row row = rowIt.next();
				// A cell is created on every row, including rows without errors, so the column is
				// present throughout the sheet.
				Cell cell = row.createCell(lastCellNum);
				// 当前sheet页对应的excel行数
				int rowNum = row.getRowNum();
				// The two header rows get the bordered grey style and the label, and are merged
				// after the loop.
				if (rowNum == fieldEndRowNum - 1 || rowNum == fieldEndRowNum) {
					cell.setCellStyle(setBorderStyle(workbook));
					cell.setCellValue(error);
				}
				// logCache keys are zero-based sheet row numbers, matching getRowNum; several
				// messages for a row are joined with ";".
				List<String> logs = logCache.get(rowNum);
				if (CollectionUtils.isNotEmpty(logs)) {
					cell.setCellStyle(cellStyle);
					cell.setCellValue(StringUtils.join(logs.toArray(), ";"));
				}
			}
			// Merges the two header cells of the new column into one.
			sheet.addMergedRegion(new CellRangeAddress(fieldEndRowNum - 1, fieldEndRowNum, lastCellNum, lastCellNum));
			// The workbook is written to a temporary file first because the upload takes an input
			// stream.
			temp = File.createTempFile(UUID.randomUUID().toString(), ".xlsx");
			out = new FileOutputStream(temp);
			out.flush();
			workbook.write(out);
			String tplStr = ResManager.loadKDString("数据模板_", "AdjBillEntryImpTask_2", "swc-hcdm-formplugin");
			String failStr = ResManager.loadKDString("导入失败_", "AdjBillEntryImpTask_7", "swc-hcdm-formplugin");

			// Both prefixes are stripped before the failure prefix is added, so a template name or
			// a previous failure file becomes failure prefix + base + ".xlsx" with no doubled
			// prefix.
			String fileBaseName = FilenameUtils.getBaseName(url);
			// 数据模板_xxxxx.xlsx
			fileBaseName = fileBaseName.replace(tplStr, "");
			fileBaseName = fileBaseName.replace(failStr, "");
			String fileName = failStr + fileBaseName + ".xlsx";
			RequestContext ctx = RequestContext.getOrCreate();
			// The random import segment keeps paths of separate imports with the same file name
			// apart.
			String path = FileNameUtils.getExportFileName(ctx.getTenantId(), ctx.getAccountId(), "hcdm", "import" + UUID.randomUUID().toString(), fileName);
			fileInputStream = new FileInputStream(temp);
			fileItem = new FileItem(FilenameUtils.getName(fileName), path, fileInputStream);
			String uploadFileUrl = service.upload(fileItem);
			// Stored on conf for the cached snapshot and in the parameter map, which is sent with
			// progress and status feedback.
			conf.setErrorLogFileUrl(uploadFileUrl);
			conf.getParam().put("errorLogFileUrl", uploadFileUrl);
		} catch (Exception ex) {
			// A failure here is only logged; conf then has no error-file URL.
			log.error("AdjBillEntryImpTask.writeLog error:", ex);
		} finally {
			// Each close has its own try so one failing close cannot skip the others.
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException ex) {
				log.error(ex.getMessage());
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException ex) {
				log.error(ex.getMessage());
			}
			try {
				if (fileItem != null) {
					fileItem.close();
				}
			} catch (Exception ex) {
				log.error(ex.getMessage());
			}
			try {
				if (workbook != null) {
					workbook.close();
				}
			} catch (Exception ex) {
				log.error(ex.getMessage());
			}
			try {
				if (excelIn != null) {
					excelIn.close();
				}
			} catch (IOException ex) {
				log.error(ex.getMessage());
			}
			if (temp != null && !temp.delete()) {
				log.info("AdjBillEntryImpTask.writeLog temp file not deleted");
			}
		}
	}


	private XSSFCellStyle setBorderStyle(XSSFWorkbook workbook) {
		// A new style is created on each call, once for each of the two header cells.
		XSSFCellStyle style = workbook.createCellStyle();
		// 设置单元格边框
		style.setBorderTop(BorderStyle.THIN);// 上边框
		style.setBorderBottom(BorderStyle.THIN);// 下边框
		style.setBorderLeft(BorderStyle.THIN);// 左边框
		style.setBorderRight(BorderStyle.THIN);// 右边框
		style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		style.setAlignment(HorizontalAlignment.CENTER);
		style.setVerticalAlignment(VerticalAlignment.CENTER);
		return style;
	}

	/**
	 * 单元格字体设置为红色
	 *
	 * @return cellStyle
	 */
	private CellStyle getWarnTextStyle(XSSFWorkbook workbook) {
		// 设置字体
		XSSFFont font = workbook.createFont();
		// 红色字体
		font.setColor((short) 10);
		// 设置表头样式
		XSSFCellStyle cellStyle = workbook.createCellStyle();
		// 应用字体
		cellStyle.setFont(font);

		return cellStyle;
	}

	private void sleep(int seconds) {
		try {
			// An interrupt keeps the thread's interrupt flag and ends the polling loop.
			Thread.sleep(1000 * seconds);
		} catch (InterruptedException e) {
			log.error(e);
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}

	}


	// ================================================ 预留扩展点 ================================================
	// 加载基础数据前置插件（获取不参与比对校验的列）
	private Set<String> loadBaseDataBeforeValidate(String salaryadjrsnType, Map<String, Integer> colKeyIndexMap,
												   Map<String, Object> customParam, List<Map<Integer, String>> handlerDataRows,Map<String, Map<String, List<DynamicObject>>> baseDataMap) {
		// The plugin gets the batch rows, column map, parameters and the shared base-data map,
		// fills that map in place, and may set the columns to skip in validation.
		ImportLoadBaseDataEvent event = new ImportLoadBaseDataEvent(this);
		event.setAdjAttributionType(salaryadjrsnType);
		event.setColIdMap(colKeyIndexMap);
		event.setCustomParam(customParam);
		event.setBaseDataMap(baseDataMap);
		event.setDataRow(handlerDataRows);
		importIgnoreValidateColumnProxy.callAfter(plugin -> {
			plugin.onImportLoadBaseData(event);
			return null;
		});
		return event.getIgnoreColumn();
	}


	//校验触发供扩展的校验节点（前导校验）
	private void invalidateSectionPoint(String salaryadjrsnType, AdjBillEntryImpConfig conf, List<Map<Integer, String>> handlerDataRows, Map<String, Integer> colKeyIndexMap) {
		// Extension validation sees the same batch rows, base data, grade ranking and parameters
		// as the built-in checks.
		ImportValidateEvent event = new ImportValidateEvent(this);
		event.setAdjAttributionType(salaryadjrsnType);
		// 列标识
		event.setColIdMap(colKeyIndexMap);
		// 提交给校验的行数据
		event.setDataRows(handlerDataRows);
		//基础数据
		event.setBaseDataMap(conf.getBaseDataMap());
		// 职级(UI排序) 信息
		event.setGradeRankMap(conf.getGradeRankMap());
		//自定义参数
		event.setCustomParam(conf.getParam());
		// 匹配结果
		event.setMatchResult(null);
		importValidateProxy.callAfter(plugin -> {
			plugin.onImportValidate(event);
			return null;
		});
		// 记录扩展校验的错误信息，供下载提示用
		ProgressHandler handler = conf.getHandler();
		// Extension errors, keyed by Excel row, go into the same handler as built-in errors, so
		// they count as failed rows and appear in the error file.
		if (MapUtils.isNotEmpty(event.getErrorMsg())) {
			for (Map.Entry<Integer, List<String>> entry : event.getErrorMsg().entrySet()) {
				for (String msg : entry.getValue()) {
					handler.putRowError(entry.getKey(), msg);
				}
			}
		}
	}



	@Deprecated
	private void modifySectionPoint(String salaryadjrsnType, AdjBillEntryImpConfig conf,List<DynamicObject> newAdjPersonList) {
	}




	/**
	 * Two extension stages run in order. The flat-structure plugin edits detail rows in place
	 * before conversion, then the legacy plugin sees person objects with rowUpdate true. The
	 * legacy event gets a copied list, so edits to its objects reach the returned array but adding
	 * or removing list items does not.
	 */
	private DynamicObject[] modifySectionPointNew(String salaryadjrsnType, AdjBillEntryImpConfig conf,
												   Map<Long, List<DynamicObject>> detailMap, DynamicObject[] adjPersonDbList) {

		// 1.调薪申请人员信息修改 - 触发供扩展的修改平铺结构数据节点
		ArrayList<DynamicObject> detailList = Lists.newArrayListWithExpectedSize(10);
		// Groups are flattened into one list; the Long keys are not passed to the plugin.
		for (Map.Entry<Long, List<DynamicObject>> entry : detailMap.entrySet()) {
			detailList.addAll(entry.getValue());
		}

		ImportWriteEntryWithFlatStructureEvent event = new ImportWriteEntryWithFlatStructureEvent(this);
		event.setAdjAttributionType(salaryadjrsnType);
		event.setDataList(detailList);
		event.setMatchResult(conf.getStdTableMatchResult());
		importWriteEntryWithFlatStructureProxy.callAfter(plugin -> {
			plugin.onImportWriteEntryWithFlatStructure(event);
			return null;
		});

		// 由平铺结构转申请结构数据
		DynamicObject[] finalAdjPersonList = detailFlatStructureHelper.convertFlatStructureToPersonObj(detailList, adjPersonDbList);

		// 2.触发兼容旧的扩展点，供扩展修改申请结构数据
		ImportWriteEntryEvent eventOld = new ImportWriteEntryEvent(this);
		eventOld.setAdjAttributionType(salaryadjrsnType);
		eventOld.setApprPersonEntityType(AdjBillEntryBizHelper.getAdjPersonEntity());
		eventOld.setDataList(Lists.newArrayList(finalAdjPersonList));
		eventOld.setMatchResult(conf.getStdTableMatchResult());
		// 自定义参数
		eventOld.setCustomParam(conf.getParam());
		eventOld.setRowUpdate(true);
		importWriteEntryProxy.callAfter(plugin -> {
			plugin.onImportWriteEntry(eventOld);
			return null;
		});
		return finalAdjPersonList;
	}



	private QFilter[] getAdjFilePermissionFilter() {
		// Builds the data-permission filter for adjustment-person records under the given
		// permission item id.
		return new AdjFilePermissionHandler("hcdm_adjapprperson", "47150e89000000ac")
				.getPermissionFilter();
	}


	private DataEntityPropertyCollection getBillEntityProp(Long adjFieldCfgId) {
        // Builds a runtime bill type from the bill and person metadata for the field config and
        // returns the adjapprdetailentry item properties that drive validation and conversion.
        MainEntityType oldMainType = EntityMetadataCache.getDataEntityType("hcdm_adjapprbill");
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("hcdm_adjapprperson");
		MainEntityType newMainType = DecAdjApprCreateGridHelper.getBillEntityType(oldMainType, entityType, adjFieldCfgId);

		return ((EntryProp) newMainType.getProperty("adjapprdetailentry")).getItemType().getProperties();
	}


}
