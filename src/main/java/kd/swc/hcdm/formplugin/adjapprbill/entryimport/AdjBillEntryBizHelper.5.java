/*
 * Converts Excel rows of an adjustment-bill import into entry data objects. groupByAdjFileNumber
 * first buckets the raw rows by their adjfile cell, skipping rows already logged as failed.
 * loadBaseDataWithPermission looks up base-data cell texts in one query per column and groups the
 * results by display text. assembleAdjPersonEntryNew then fills one flat entry from a row, using
 * the config's standard-table match results, and hands cell conversion to
 * copyExcelDataToDynamicObject. A row is a map from column index to cell text, and colKeyIndexMap
 * gives each column key's index.
 */
package kd.swc.hcdm.formplugin.adjapprbill.entryimport;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.rpc.holders.StringHolder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.swc.hcdm.business.adjapprbill.AdjPersonPackageHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hcdm.business.imports.perm.IPermissionHandler;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class AdjBillEntryBizHelper {

	private static Log logger = LogFactory.getLog(AdjBillEntryBizHelper.class);

	/**
	 * Membership is tested with String.contains against this joined text, so it is a substring
	 * match: "dy_grade" and "dy_rank" match, and so would any shorter piece such as "grade".
	 */
	private static String gradeAndRank = "dy_grade,dy_rank";

	/**
	 * Read only by getBaseDataProp, which also uses a substring match.
	 */
	private static String baseDataNameProp = "dy_standarditem,dy_frequency,dy_grade,dy_rank,dy_currency";

	/**
	 * Fills one entry from one Excel row. The standard-item cell must resolve in baseDataMap, and
	 * the config must hold a match result for this adjfilevent and item, because these lookups are
	 * dereferenced without checks.
	 */
	private static void assembleAdjPersonEntryNew(DynamicObject flatStructDy, AdjBillEntryImpConfig conf,
			Map<Integer, String> row, final Map<String, Map<String, List<DynamicObject>>> baseDataMap,
			Map<String, Integer> colKeyIndexMap, Map<Long, DynamicObject> stdTableDynMap,
			Map<Long, DynamicObject> coefficientMap, DataEntityPropertyCollection propertyCollection) {
		String salaryadjrsnType = (String) conf.getParam().get("salaryadjrsnType");
		Integer standardItemIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("standarditem"));
		Map<String, List<DynamicObject>> itemDataMap = baseDataMap
				.get(DecAdjApprCreateGridHelper.buildKey("standarditem"));
		long adjFilevId = AdjPersonPackageHelper.tryGetIdForFlatStructDy(flatStructDy, "adjfilevent");
		// The outer map is keyed by the adjfilevent id; the inner map is keyed by standard item
		// id, which is looked up below.
		Map<Long, SalaryStdMatchResultNew> matchMap = (Map) conf.getStdTableMatchResult().get(adjFilevId);

		long beginTime = System.currentTimeMillis();
		Date maxBsled = SWCDateTimeUtils.getMaxBsled();
		// 设置核算项
		String standardItem = row.get(standardItemIndex);
		DynamicObject excelItem = itemDataMap.get(standardItem).get(0);
		// Records which source row produced this entry's pk in the shared config.
		conf.getEntryPkValueToExcelRowIndex().put(flatStructDy.getLong("id"), getOriExelRowNumber(row));
		SalaryStdMatchResultNew ssmr = matchMap.get(excelItem.getLong("id"));
		// 薪酬标准表
		Long stdTableVid = ssmr.getStdTableVid();
		// 系数表
		Long coefficientVid = ssmr.getCoefficientVid();
		// A null or zero vid means no table matched. Otherwise the id is set first and replaced by
		// the preloaded object when stdTableDynMap holds one.
		if (stdTableVid != null && stdTableVid.longValue() != 0L) {
			flatStructDy.set("salarystd", stdTableVid);
			if (MapUtils.isNotEmpty(stdTableDynMap) && ObjectUtils.isNotEmpty(stdTableDynMap.get(stdTableVid))) {
				flatStructDy.set("salarystd", stdTableDynMap.get(stdTableVid));
			}
		}
		if (coefficientVid != null && coefficientVid.longValue() != 0L) {
			flatStructDy.set("coefficient", coefficientVid);
			if (MapUtils.isNotEmpty(coefficientMap) && ObjectUtils.isNotEmpty(coefficientMap.get(coefficientVid))) {
				flatStructDy.set("coefficient", coefficientMap.get(coefficientVid));
			}
		}
		// The range data is stored on salargrel as a JSON string and only when it is non-empty.
		Map<Long, List<Long>> rangeData = ssmr.getRangeData();
		if (MapUtils.isNotEmpty(rangeData)) {
			String jsonRangeData = JSON.toJSONString(rangeData);
			flatStructDy.set("salargrel", jsonRangeData);
			logger.info("salargrel rangeResultData is:{}", jsonRangeData);
		}
		// 复制excel 行数据
		long startTime = System.currentTimeMillis();
		// The grade/rank and frequency maps are looked up by the source row number, so each row is
		// converted with its own resolved candidates.
		copyExcelDataToDynamicObject("entry", (Map) conf.getGradeRankMap().get(getOriExelRowNumber(row)), flatStructDy,
				row, colKeyIndexMap, baseDataMap, propertyCollection,
				(Map) conf.getFrequencyDataMap().get(getOriExelRowNumber(row)));
		// 生效日期为空时设置Excel行设置最大生效日期
		if (flatStructDy.getDate("salbsled") == null) {
			flatStructDy.set("salbsled", maxBsled);
		}
		logger.info("setEntryData for use time:{}", Long.valueOf(System.currentTimeMillis() - startTime));

		// 设置频次
		if (AdjAttributionType.DECATTRTYPE.getCode().equals(salaryadjrsnType)) {
			if (MapUtils.isNotEmpty(stdTableDynMap) && ObjectUtils.isNotEmpty(stdTableDynMap.get(stdTableVid))) {
				flatStructDy.set("frequency", stdTableDynMap.get(stdTableVid).get("frequency"));
			}
		} else if (AdjAttributionType.ADJATTRTYPE.getCode().equals(salaryadjrsnType)
				&& ObjectUtils.isEmpty(flatStructDy.get("frequency")) && MapUtils.isNotEmpty(stdTableDynMap)
				&& ObjectUtils.isNotEmpty(stdTableDynMap.get(stdTableVid))) {
			flatStructDy.set("frequency", stdTableDynMap.get(stdTableVid).get("frequency"));
		}
		logger.info("assembleAdjPersonEntry for use time:{}", Long.valueOf(System.currentTimeMillis() - beginTime));
	}

	/**
	 * 复制所有Excel行数据到表体实体，包含频次、档次、级别
	 */
	private static void copyExcelDataToDynamicObject(String operationType, Map<String, Object> gradeRankMap,
			DynamicObject dynamicObj, Map<Integer, String> row, Map<String, Integer> colKeyIndexMap,
			Map<String, Map<String, List<DynamicObject>>> baseDataMap, DataEntityPropertyCollection propertyCollection,
			Map<String, Object> frequencyMap) {
		// Columns are kept only if the target entity has the property named by the key without its
		// "dy_" prefix, e.g. "dy_amount" becomes "amount". The typed property is read from
		// propertyCollection under the full prefixed key.
		DataEntityPropertyCollection properties = dynamicObj.getDataEntityType().getProperties();
		for (Map.Entry<String, Integer> entry : colKeyIndexMap.entrySet()) {
			String temKey = entry.getKey();
			Integer integer = entry.getValue();
			String colName = temKey.startsWith("dy_") ? temKey.substring(3) : temKey;
			if (!ObjectUtils.isEmpty(integer) && properties.containsKey(colName)) {
				Object value = row.get(integer);
				logger.info("copyExcelDataToDynamicObject value:{}", value);
				DynamicProperty property = (DynamicProperty) propertyCollection.get(temKey);
				// Type conversions run only for a non-empty cell whose property is known.
				// Otherwise the raw value still reaches the frequency, grade/rank and amount
				// handling below.
				if (property != null && ObjectUtils.isNotEmpty(value)) {
					// Frequency is left out here because it is resolved through frequencyMap
					// below. For other base data the first object grouped under the cell text
					// replaces the text. If nothing matches, the text itself is kept.
					if (!colName.equals("frequency")
							&& (property instanceof BasedataProp || property instanceof MulBasedataProp)) {
						Map<String, List<DynamicObject>> dataMap = baseDataMap.get(temKey);
						if (MapUtils.isNotEmpty(dataMap) && ObjectUtils.isNotEmpty(dataMap.get(value))) {
							value = dataMap.get(value).get(0);
						}
					}
					// Cell text is parsed and rounded to the property's scale, e.g. "12.345" with
					// scale 2 and HALF_UP gives 12.35. Text that is not a number makes the
					// BigDecimal constructor throw NumberFormatException.
					if (property instanceof DecimalProp) {
						BigDecimal tempValue = new BigDecimal((String) value);
						DecimalProp tempDecimalProp = (DecimalProp) property;
						int scale = tempDecimalProp.getScale();
						value = tempValue.setScale(scale, tempDecimalProp.getRoundingMode());
					}
					// Parses with the property's own format in the platform time zone. On a parse
					// failure the error is logged and the raw string stays as the value.
					if (property instanceof DateProp) {
						SimpleDateFormat sdf = (SimpleDateFormat) ((DateProp) property).getDateFormat();
						sdf.setTimeZone(KDDateUtils.getTimeZone());
						try {
							value = sdf.parse((String) value);
						} catch (ParseException ex) {
							logger.error("AdjBillEntryBizHelper.setEntryData cellVal is{},Exception:{}", value,
									ex.getMessage());
						}
					}
					// Maps the combo's displayed name to its stored value. An unknown name gives
					// null, so the field is not set.
					if (property instanceof ComboProp) {
						Map<String, String> comboMap = getComboMap((ComboProp) property);
						if (!SWCObjectUtils.isEmpty(comboMap)) {
							value = comboMap.get(value);
						}
					}
				}
				// Frequency is always replaced by frequencyMap's entry for the cell text. Without
				// a map it becomes null and is not set.
				if (colName.equals("frequency")) {
					if (MapUtils.isNotEmpty(frequencyMap)) {
						value = frequencyMap.get(value);
					} else {
						value = null;
					}
				}
				// Grade and rank take their value only from the row's gradeRankMap, keyed by cell
				// text. A missing map or key yields null.
				if (gradeAndRank.contains(temKey)) {
					if (MapUtils.isNotEmpty(gradeRankMap)) {
						value = ObjectUtils.isNotEmpty(gradeRankMap.get((String) value)) ? gradeRankMap.get(value)
								: null;
					} else {
						value = null;
					}
				}
				// Empty values never overwrite what the entity already holds.
				if (ObjectUtils.isNotEmpty(value)) {
					dynamicObj.set(colName, value);
				}
				// Amount is written even when empty or null, so an empty amount cell leaves
				// nothing from earlier in that field.
				if (colName.equals("amount")) {
					dynamicObj.set(colName, value);
				}
			}
		}

	}

	/**
	 * Keys are each item's localized name. When two items share a name, the later one wins. An
	 * empty or null item list gives an empty map, which callers treat as no mapping.
	 */
	private static Map<String, String> getComboMap(ComboProp property) {
		List<ValueMapItem> comboItems = property.getComboItems();
		Map<String, String> nameToValue = new HashMap<>(16);
		if (CollectionUtils.isNotEmpty(comboItems)) {
			nameToValue = comboItems.stream()
					.collect(Collectors.toMap(key -> key.getName().getLocaleValue(), ValueMapItem::getValue,
							(o1, o2) -> o2));
		}
		return nameToValue;
	}

	/**
	 * Returns the first entry whose standard item id equals the Excel item's id, or null for an
	 * empty collection or no match.
	 */
	private static DynamicObject getMatchItem(DynamicObject excelItem, DynamicObjectCollection personEntryCollect) {
		if (ObjectUtils.isEmpty(personEntryCollect)) {
			return null;
		} else {
			return (DynamicObject) personEntryCollect.stream()
					.filter((obj) -> obj.getLong("standarditem.id") == excelItem.getLong("id")).findFirst()
					.orElse((DynamicObject) null);
		}
	}

	/**
	 * Rows whose source row number is already in the handler's log cache are dropped. The rest are
	 * grouped by their adjfile cell text, and each group keeps the input order. Rows without that
	 * cell fall under a null key.
	 */
	public static Map<String, List<Map<Integer, String>>> groupByAdjFileNumber(List<Map<Integer, String>> dataRow,
			Map<String, Integer> colKeyIndexMap, ProgressHandler handler) {
		Integer adjFileIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("adjfile"));

		Map<String, List<Map<Integer, String>>> personGroups = new HashMap<>(dataRow.size());
		for (int i = 0; i < dataRow.size(); i++) {
			final Map<Integer, String> row = dataRow.get(i);
			Integer rowNumber = getOriExelRowNumber(row);
			if (!handler.getLogCache().containsKey(rowNumber)) {
				final String key = row.get(adjFileIndex);
				List<Map<Integer, String>> temList = personGroups.computeIfAbsent(key,
						val -> Lists.newArrayListWithExpectedSize(10));
				temList.add(row);
			}
		}
		return personGroups;
	}

	/**
	 * Here colKeyIndexMap runs from column index to property name. Results are added to the given
	 * map, which is also returned.
	 */
	private static Map<String, Map<String, List<DynamicObject>>> loadBaseDataWithPermission(Map<Integer, String> colKeyIndexMap,
			List<Map<Integer, String>> dataRow, DataEntityPropertyCollection propColl,
			Map<String, IPermissionHandler> permissionHandlerMap, Map<String, Map<String, List<DynamicObject>>> map,
			Set<String> ignoreColumn) {
		for (Map.Entry<Integer, String> entry : colKeyIndexMap.entrySet()) {
			final int colIndex = entry.getKey().intValue();
			String propName = entry.getValue();
			DynamicProperty property = (DynamicProperty) propColl.get(propName);
			// Grade and rank are skipped because they are resolved per row through gradeRankMap.
			// Non-base-data columns have nothing to look up.
			if ((CollectionUtils.isNotEmpty(ignoreColumn) && ignoreColumn.contains(propName))
					|| gradeAndRank.contains(propName)
					|| (!(property instanceof BasedataProp) && !(property instanceof MulBasedataProp))) {
				continue;
			}
			String baseEntityId = "";
			// A holder is used so the lambda on grouping can read a value assigned later in the
			// loop.
			final StringHolder displayProp = new StringHolder();
			Set<String> values = new HashSet<>();
			Set<String> refProperties = new HashSet<>();
			// For single base data, every reference property name is collected, along with the
			// distinct non-empty cell texts.
			if (property instanceof BasedataProp) {
				BasedataProp basedataProp = (BasedataProp) property;
				baseEntityId = basedataProp.getBaseEntityId();
				displayProp.value = basedataProp.getDispProp().getName();
				DataEntityPropertyCollection properties = basedataProp.getDynamicComplexPropertyType().getProperties();
				for (IDataEntityProperty dataEntityProperty : properties) {
					refProperties.add(dataEntityProperty.getName());
				}
				dataRow.stream().filter(stringMap -> StringUtils.isNotEmpty(stringMap.get(colIndex)))
						.forEach(map1 -> values.add(map1.get(colIndex)));
			}
			// Multi-value cells are split on ";", e.g. "A;B" adds "A" and "B". No reference
			// properties are gathered for this kind.
			if (property instanceof MulBasedataProp) {
				MulBasedataProp basedataProp = (MulBasedataProp) property;
				dataRow.stream().filter(map1 -> StringUtils.isNotEmpty(map1.get(colIndex)))
						.forEach(stringMap -> values.addAll(Arrays.asList(stringMap.get(colIndex).split(";"))));
				baseEntityId = basedataProp.getBaseEntityId();
				displayProp.value = basedataProp.getDisplayProp();
			}
			// An empty map is stored so that later lookups for this column find an entry instead
			// of null.
			if (StringUtils.isEmpty(baseEntityId) || StringUtils.isEmpty(displayProp.value) || values.isEmpty()) {
				map.put(propName, Maps.newHashMap());
				continue;
			}

			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
			// All texts are matched in one query. Permission filters come first. A current-version
			// filter is added only if the entity has that field, and standard items with biztype 3
			// are excluded.
			QFilter valueFilter = new QFilter(displayProp.value, "in", values);
			QFilter[] allFilter = {valueFilter};
			IPermissionHandler permissionHandler = permissionHandlerMap.get(propName);
			if (permissionHandler != null) {
				QFilter[] permissionFilter = permissionHandler.getPermissionFilter();
				allFilter = (QFilter[]) ArrayUtils.addAll(permissionFilter, allFilter);
			}
			if (dataEntityType.getProperty("iscurrentversion") != null) {
				allFilter = (QFilter[]) ArrayUtils.addAll(allFilter,
						new QFilter[] {new QFilter("iscurrentversion", "=", "1")});
			}
			if (baseEntityId.equals("hsbs_standarditem")) {
				allFilter = (QFilter[]) ArrayUtils.addAll(allFilter,
						new QFilter[] {new QFilter("biztype", "!=", "3")});
			}
			SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(baseEntityId);
			String refProperty = SWCListUtils.join(refProperties, ",");
			DynamicObject[] objects = serviceHelper.query("id," + refProperty + displayProp, allFilter, "id asc");
			if (ArrayUtils.isNotEmpty(objects)) {
				// Results are grouped by display text, so duplicate names give lists in ascending
				// id order. Callers take the first, lowest-id object.
				Map<String, List<DynamicObject>> groupObjs = Arrays.stream(objects)
						.collect(Collectors.groupingBy((obj) -> obj.getString(displayProp.value)));
				// putIfAbsent keeps any entry the caller had already placed for this column.
				map.putIfAbsent(propName, groupObjs);
				continue;
			}
			map.putIfAbsent(propName, Maps.newHashMap());
		}
		return map;
	}

	/**
	 * Appends "_name" when the name is found by substring in baseDataNameProp, e.g. "dy_grade"
	 * becomes "dy_grade_name" while "dy_amount" is returned unchanged.
	 */
	private static String getBaseDataProp(String propName) {
		if (baseDataNameProp.contains(propName))
			return propName + "_name";
		return propName;
	}
}
