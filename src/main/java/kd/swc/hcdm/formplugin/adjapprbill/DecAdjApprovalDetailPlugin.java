/*
 * Drives the detail grid of a salary decision or adjustment approval bill. When the form opens, it
 * builds an entry grid and entity type at runtime from the adjustment field configuration named by
 * the "adjfieldcfgid" show parameter, and swaps them in for the designed ones. Edits to entry
 * fields are routed by attribution type into standard matching and amount recalculation through
 * DecAdjApprFormUtils, with extension plugins able to switch that linkage off. Adding people opens
 * a multi-select file list, checks that each file's structure holds the bill's standard items,
 * then saves persons inline below ASYNC_SIZE files or on a pool thread that reports
 * background-task progress. State shared across events lives in the page cache and in the model
 * context variable "entryFieldChangeBitMap".
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.bgtask.TaskResult;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.DefaultDecAdjApprSupportPlugin;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.IDecAdjApprExtPlugin;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.AfterF7PersonSelectEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.AfterF7PersonSelectWithFlatStructureEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.DecAdjPropertyChangeEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.adjfile.AdjFileMatchParam;
import kd.sdk.swc.hcdm.common.adjfile.AdjfileMatchResult;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountAndSalaryCountQueryResult;
import kd.sdk.swc.hcdm.common.stdtab.StdTabNotFoundType;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapprbill.AdjPersonPackageHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.entity.AdjApprPerQueryParam;
import kd.swc.hcdm.business.adjapprbill.entity.FileBeanForAddPerson;
import kd.swc.hcdm.business.adjapprbill.enums.CalcType;
import kd.swc.hcdm.business.adjapprbill.enums.YesOrNoEnum;
import kd.swc.hcdm.business.adjapprbill.flatstructure.DetailFlatStructureService;
import kd.swc.hcdm.business.adjapprbill.matchbsed.MatchOperate;
import kd.swc.hcdm.business.adjapprbill.matchbsed.ShowMatchTipHelper;
import kd.swc.hcdm.business.country.CountryHelper;
import kd.swc.hcdm.business.helper.DynamicObjectValueHelper;
import kd.swc.hcdm.business.salaryadjfile.AdjFileFormHelper;
import kd.swc.hcdm.business.utils.MetaUtils;
import kd.swc.hcdm.common.constants.DecAdjApprConstants;
import kd.swc.hcdm.common.entity.adjapprbill.AddFileReturnData;
import kd.swc.hcdm.common.entity.adjapprbill.AdjBillProgressBean;
import kd.swc.hcdm.formplugin.AbstractFieldLockService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 定调薪明细信息插件
 */
public class DecAdjApprovalDetailPlugin extends AbstractFormPlugin implements EntryGridBindDataListener,
        HyperLinkClickListener, BeforeF7SelectListener, EntryGridSetRowDataListener {

    /**
     * List f7 关闭回调 ID
     */
    private static final String CALLBACKID_CLOSE_ADJF7 = "callbackid_close_adjf7";

    /**
     * 一批调用算薪标准最大数量 500
     */
    private static final int BATCH_SIZE = 500;

    /**
     * 一次添加定调薪人员最大数量
     */
    private static final int ADD_PERSON_SIZE = 20000;

    /**
     * 进入异步添加的数量 2000
     */
    private static final int ASYNC_SIZE = 2000;

    /**
     * 标准项目不匹配提示的确认回调ID
     */
    private static final String CALLBACKID_STDITEM = "callbackid_stditem";

    /**
     * 缓存key，待添加的人员档案id集合
     */
    private static final String CACHE_KEY_ADD_PERSON_IDS = "primaryKeyObjs";
    /**
     * 是否正在添加人员
     */
    private static final String CACHE_KEY_IS_ADD_PERSON_NOW = "isAddPersonNow";

    /**
     * Page-cache key for a JSON map from an Integer to a set of field names;
     * putFlagToPropertyCacheMap adds the BATCH_COPY_ENTRY_FLAG key to it when a paste changes
     * grade or rank values.
     */
    private static final String CHANGED_PROPERTY_MAP_CACHE = "changedPropertyMap";

    /**
     * 批量复制改变了数据的标识
     */
    private static final Integer BATCH_COPY_ENTRY_FLAG = -4;

    private static final Log logger = LogFactory.getLog(DecAdjApprovalDetailPlugin.class);
    /**
     * Domain service looked up once per plugin instance; initGridConfig uses it to load the
     * adjustment field configuration whose entries decide the hidden and frozen columns.
     */
    private AdjApprovalApplicationService adjApprovalApplicationService =
            (AdjApprovalApplicationService)DomainFactory.getInstance(AdjApprovalApplicationService.class);

    /**
     * 添加人员插件
     */
    private HRPluginProxy<IDecAdjApprExtPlugin> afterF7PersonSelectProxy = HRPlugInProxyFactory.create(
        new DefaultDecAdjApprSupportPlugin(), IDecAdjApprExtPlugin.class,
        "kd.sdk.swc.hcdm.business.extpoint.adjapprbill.IDecAdjApprExtPlugin#onAfterF7PersonSelect", null);

    /**
     * Proxy for the flat-structure extension point; setEntryWithExtNew calls it before the detail
     * rows are turned into person objects, so extensions see and may change the flat rows first.
     */
    private HRPluginProxy<IDecAdjApprExtPlugin> afterF7PersonSelectWithFlatStructureProxy = HRPlugInProxyFactory.create(
        new DefaultDecAdjApprSupportPlugin(), IDecAdjApprExtPlugin.class,
        "kd.sdk.swc.hcdm.business.extpoint.adjapprbill.IDecAdjApprExtPlugin#onAfterF7PersonSelectWithFlatStructure",
        null);
    /**
     * Data helper bound to the bill entity; handleAdjFile uses it to save the bill header after a
     * synchronous add-person run.
     */
    private SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hcdm_adjapprbill");
    /**
     * Created lazily by getFieldLockService because it needs the view, which the constructor does
     * not have yet.
     */
    private DecAdjDetailLockService decAdjDetailLockService;
    /**
     * Runtime metadata of the bill entity, read in the constructor and passed to
     * DecAdjApprCreateGridHelper.createEntryAp to build the dynamic grid.
     */
    private EntityMetadata entityMetadata;
    /**
     * Entity type of the adjustment person object; initAdjApprPersonEntityType returns it, and it
     * supplies the dynamic fields merged into the grid and bill type.
     */
    private DynamicObjectType entityType;
    /**
     * Turns flat detail rows into person objects and merges them with persons already stored for
     * the bill; used by setEntryWithExtNew.
     */
    private DetailFlatStructureService detailFlatStructureHelper = new DetailFlatStructureService();

    /**
     * Each plugin instance reads the bill's runtime metadata and the person entity type here, so
     * every later grid or entity-type build uses the same pair without reading metadata again.
     */
    public DecAdjApprovalDetailPlugin() {
        this.entityMetadata = (EntityMetadata)MetadataDao
                .readRuntimeMeta(MetadataDao.getIdByNumber("hcdm_adjapprbill", MetaCategory.Entity),
                        MetaCategory.Entity);
        this.entityType = EntityMetadataCache.getDataEntityType("hcdm_adjapprperson");
    }

    /**
     * 标记字段已变化
     *
     * @param rowIndexArr
     * @param key
     * @return 是否有行首次被标记
     */
    private boolean setChangeFlagToTrue(int[] rowIndexArr, String key) {
        // The map lives in the model's context variables, so it is shared by every property-change
        // event on this model; the outer key is the entry row index and the inner key is a field
        // name.
        Map<Integer, Map<String, AtomicBoolean>> entryFieldChangeBitMap =
                (Map<Integer, Map<String, AtomicBoolean>>)this.getModel().getContextVariable("entryFieldChangeBitMap");
        // Created on first use and stored back right away, so getChangeFlag and later calls find
        // the same instance.
        if (entryFieldChangeBitMap == null) {
            entryFieldChangeBitMap = Maps.newHashMapWithExpectedSize(rowIndexArr.length);
            this.getModel().putContextVariable("entryFieldChangeBitMap", entryFieldChangeBitMap);
        }

        boolean setSuccess = false;
        // Marks every given row; the result is true if at least one row had not been flagged yet.
        // Example: rows {3}, key "dy_amount": the first call creates a false flag, sets it and
        // returns true; a second call finds it true and returns false.
        for (int rowIndex : rowIndexArr) {
            final Map<String, AtomicBoolean> rowBitMap =
                    entryFieldChangeBitMap.computeIfAbsent(rowIndex, k -> Maps.newHashMap());
            AtomicBoolean atomicBoolean = rowBitMap.computeIfAbsent(key, k -> new AtomicBoolean());
            boolean changed = atomicBoolean.get();
            if (!changed) {
                // Nothing in this class clears these flags, so once set, a field's calculation
                // branch stays skipped for that row while this context variable is kept.
                atomicBoolean.getAndSet(true);
                setSuccess = true;
            }
        }
        return setSuccess;
    }

    /**
     * Reports whether any of the given rows already has the flag for key set; it returns false
     * when the map is absent or empty. computeIfAbsent inserts false flags for rows or keys not
     * seen yet, so a read also grows the map.
     */
    private boolean getChangeFlag(int[] rowIndexArr, String key) {
        Map<Integer, Map<String, AtomicBoolean>> entryFieldChangeBitMap =
                (Map<Integer, Map<String, AtomicBoolean>>)this.getModel().getContextVariable("entryFieldChangeBitMap");
        if (MapUtils.isEmpty(entryFieldChangeBitMap)) {
            return false;
        }

        boolean changed = false;
        for (int rowIndex : rowIndexArr) {
            final Map<String, AtomicBoolean> rowBitMap =
                    entryFieldChangeBitMap.computeIfAbsent(rowIndex, k -> Maps.newHashMap());
            AtomicBoolean atomicBoolean = rowBitMap.computeIfAbsent(key, k -> new AtomicBoolean());
            if (atomicBoolean.get()) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Order matters: the designed grid must be replaced before initGridConfig, which casts the
     * grid control to DecAdjApprEntryGrid and would fail on the designed control.
     */
    @Override
    public void initialize() {
        // 替换单据体网格控件
        createAndReplaceEntryControl();
        // 初始化列配置
        initGridConfig();
        // 标准项目按名称搜索
        MulBasedataProp stdItemMulBaseDataProp = (MulBasedataProp)this.getModel().getProperty("stditem");
        // The multi-value "stditem" field refers to standard items; making "name" the edit-search
        // property lets the user find items by typing a name instead of a number.
        BasedataProp refBaseProp = (BasedataProp)stdItemMulBaseDataProp.getRefBaseProp();
        refBaseProp.setEditSearchProp("name");
    }

    @Override
    public void registerListener(EventObject eventObject) {
        // Registers F7 listeners for the dynamic basedata columns, whose keys are built with
        // buildKey, so beforeF7Select can filter them.
        DecAdjApprFormUtils.registerListenerForBaseData(this,
                Arrays.asList(DecAdjApprCreateGridHelper.buildKey("standarditem"),
                        DecAdjApprCreateGridHelper.buildKey("grade"), DecAdjApprCreateGridHelper.buildKey("rank"),
                        DecAdjApprCreateGridHelper.buildKey("frequency"),
                        DecAdjApprCreateGridHelper.buildKey("currency")));
        // The row-data listener lets entryGridSetRowData see pasted or batch-copied column values
        // before they are applied.
        EntryGrid entryGrid = getView().getControl("adjapprdetailentry");
        entryGrid.addSetRowDataListener(this);
    }

    /**
     * Turns the configuration entries into per-column grid settings: a value of "1" in defhidden
     * or deffrozen marks the column built from fieldnumber as hidden or frozen. Only columns with
     * at least one of these flags get a configuration row.
     */
    private void initGridConfig() {
        // 获取调整字段配置
        Long adjFieldCfgId =
                (Long)getView().getFormShowParameter().getCustomParam("adjfieldcfgid");
        DynamicObject adjFieldCfg = adjApprovalApplicationService.getAdjFieldCfgById(adjFieldCfgId);
        DynamicObjectCollection adjFieldCfgEnt =
                adjFieldCfg.getDynamicObjectCollection("entryentity");
        // 隐藏列
        Set<String> defaultHiddenColumn = Sets.newHashSetWithExpectedSize(adjFieldCfgEnt.size());
        // 冻结列
        Set<String> defaultFrozenColumn = Sets.newHashSetWithExpectedSize(adjFieldCfgEnt.size());
        // Union of hidden and frozen columns; a column can be both, in which case one
        // configuration row carries both settings.
        Set<String> allColumn = Sets.newHashSetWithExpectedSize(adjFieldCfgEnt.size());
        for (DynamicObject fieldCfg : adjFieldCfgEnt) {
            boolean hidden = StringUtils.equals(fieldCfg.getString("adjdetailfield.defhidden"), "1");
            boolean frozen = StringUtils.equals(fieldCfg.getString("adjdetailfield.deffrozen"), "1");
            String propertyName = DecAdjApprCreateGridHelper.buildKey(fieldCfg.getString("adjdetailfield.fieldnumber"));
            if (hidden) {
                defaultHiddenColumn.add(propertyName);
                allColumn.add(propertyName);
                if ("dy_amountstdrangedisplay".contains(propertyName)) {
                    defaultHiddenColumn.add("dy_amountstdrangedisplay");
                    allColumn.add("dy_amountstdrangedisplay");
                }
            }
            if (frozen) {
                defaultFrozenColumn.add(propertyName);
                allColumn.add(propertyName);
            }
        }

        // 调用网格控件扩展的方法，设置隐藏和冻结列
        DecAdjApprEntryGrid grid = (DecAdjApprEntryGrid)this.getControl("adjapprdetailentry");
        // One GridConfigurationRow per column key; the null check keeps a single row for each
        // column.
        HashMap<String, GridConfigurationRow> map = Maps.newHashMapWithExpectedSize(allColumn.size());
        for (String confField : allColumn) {
            GridConfigurationRow configurationRow = map.get(confField);
            if (configurationRow == null) {
                configurationRow = new GridConfigurationRow();
                configurationRow.setFieldKey(confField);
                map.put(confField, configurationRow);
            }
            if (defaultHiddenColumn.contains(confField)) {
                configurationRow.setHide(true);
            }
            if (defaultFrozenColumn.contains(confField)) {
                configurationRow.setFreeze(true);
            }
        }
        // Hands the settings to the custom grid, which is why the grid must already be the
        // replaced DecAdjApprEntryGrid.
        grid.initGridConfig(map);
    }

    /**
     * 运行时替换控件类型
     */
    private void createAndReplaceEntryControl() {
        // Finds the panel "advconchildpanelap" under the root control and puts the runtime grid at
        // the same position as the designed "adjapprdetailentry" control; if that control is not
        // in the panel, the index is negative and the designed grid stays.
        EntryGrid grid = createEntryControl();
        Container entryParentAp = (Container)MetaUtils.findControl(((Container)getView().getRootControl()).getItems(),
                "advconchildpanelap");
        List<Control> subItems = entryParentAp.getItems();

        int index = MetaUtils.findControlIndex(subItems, "adjapprdetailentry");
        if (index >= 0) {
            subItems.set(index, grid);
        }
    }

    /**
     * 创建单据体控件
     */
    private EntryGrid createEntryControl() {
        // Builds the runtime grid: its columns come from an EntryAp produced from the bill
        // metadata, the field configuration and the person entity type. It pages 20 rows at a
        // time, and its items are swapped for those of the built control. createControlIndex
        // registers the new control with the view so getControl resolves it, and listeners are
        // attached before endInit.
        DynamicObjectType objectType = initAdjApprPersonEntityType();
        Long adjFieldCfgId =
                (Long)getView().getFormShowParameter().getCustomParam("adjfieldcfgid");
        EntryAp entryAp = DecAdjApprCreateGridHelper.createEntryAp(entityMetadata, adjFieldCfgId, objectType);
        EntryGrid entryGrid = new DecAdjApprEntryGrid();
        entryGrid.setEntryKey("adjapprdetailentry");
        entryGrid.setKey("adjapprdetailentry");
        entryGrid.setSplitPage(true);
        entryGrid.setPageRow(20);
        entryGrid.getItems().clear();
        entryGrid.getItems().addAll(((Container)(entryAp.buildRuntimeControl())).getItems());
        getView().createControlIndex(Lists.newArrayList(new Control[] {entryGrid}));
        entryGrid.addDataBindListener(this);
        entryGrid.addHyperClickListener(this);
        entryGrid.endInit();
        return entryGrid;
    }

    /**
     * Narrows the values that dy_standarditem may take on a row to the items that the row's salary
     * scheme version lists for the row's salary structure. Items already stored for this bill and
     * file are then taken out. When the scheme version is empty, no filter is added.
     */
    @Override
    public void beforeSetItemValue(BeforeSetItemValueEventArgs beforeSetItemValueEventArgs) {
        IDataEntityProperty property = beforeSetItemValueEventArgs.getProperty();
        String propertyName = property.getName();
        if ("dy_standarditem".equals(propertyName)) {
            DynamicObject entryRow = beforeSetItemValueEventArgs.getDataEntity();
            long salaryStructureId = entryRow.getLong("dy_salarystructure.id");
            DynamicObject stdScmDyObj = entryRow.getDynamicObject("dy_stdscmvent");
            if (!Objects.isNull(stdScmDyObj)) {
                Set<Long> itemIdList = Sets.newHashSetWithExpectedSize(16);
                DynamicObjectCollection entryEntity =
                        stdScmDyObj.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryDyObj : entryEntity) {
                    long structureId = entryDyObj.getLong("salstructurent.id");
                    Long standardItemId = entryDyObj.getLong("standarditem.id");
                    // Only scheme entries whose structure equals the row's dy_salarystructure
                    // count. Example: entries (structure 5, item 11), (5, 12), (6, 13) with row
                    // structure 5 give {11, 12}.
                    if (salaryStructureId == structureId) {
                        itemIdList.add(standardItemId);
                    }
                }

                // 排除单据中已存在的标准项目
                Long adjFileId = entryRow.getLong("dy_adjfile.id");
                AdjApprPerQueryParam adjApprPerQueryParam = new AdjApprPerQueryParam();
                Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
                adjApprPerQueryParam.setAdjApprBillIds(Lists.newArrayList(pkValue));
                adjApprPerQueryParam.setAdjFileIds(Sets.newHashSet(adjFileId));

                // Reads the person records stored in the database for this bill and this file,
                // with their entry lines, to find items already used.
                DynamicObject[] adjPersonDbObjs = DecAdjApprGridHelper.getAdjApprPersonData("id, entryentity, "
                        + "entryentity.id, entryentity.standarditem", adjApprPerQueryParam);

                List<Long> stdItemList = new ArrayList<>(10);
                Arrays.asList(adjPersonDbObjs).forEach(dyObj -> {
                    dyObj.getDynamicObjectCollection("entryentity")
                            .forEach(entryObj -> stdItemList.add(entryObj.getLong("standarditem.id")));
                });

                // Example: candidates {11, 12} and stored items [12] leave {11}, so the value
                // filter becomes id in {11}.
                itemIdList.removeIf(item -> stdItemList.contains(item));
                beforeSetItemValueEventArgs
                        .setQFilters(Lists.newArrayList(new QFilter("id", "in", itemIdList)));
            }
        }
    }

    /**
     * Receives pasted or batch-copied values as column key to a list of (row index, value) pairs.
     * Grade and rank are applied here under beginInit, and the lists are then emptied so the grid
     * does not apply them again. Standard item pastes only trigger a save of the changed rows.
     */
    @Override
    public void entryGridSetRowData(EntryGridSetRowDataEvent event) {
        Map<String, List<Tuple<Integer, Object>>> columnMap = event.getValues();
        // 暂不处理剪贴板以及去掉某一列所有单元格的数据
        if (columnMap == null || columnMap.isEmpty()) {
            return;
        }
        Set<String> beCopyColumnKeys = columnMap.keySet();
        if (beCopyColumnKeys.contains("dy_grade") || beCopyColumnKeys.contains("dy_rank")) {
            // 将复制的数据和页面上已存在的数据做比较，发生改变时放入 -4 标识
            putFlagIfCopyOrClearEntryData(columnMap);

            // 批量复制
            getModel().beginInit();
            // Runs between beginInit and endInit so the model does not fire propertyChanged for
            // each copied cell; the grade and rank logic is handled inside batchCopyGradeAndRank
            // instead.
            DecAdjApprFormUtils.batchCopyGradeAndRank(columnMap, getView());
            // 阻止单据体其他作用于多行的循环
            columnMap.keySet().stream().forEach(key -> columnMap.get(key).clear());
            // Emptying every column list before endInit leaves the framework nothing to apply to
            // other rows, and the client callback "batchCopyFlag" then saves the rows and
            // refreshes the grid in clientCallBack.
            getModel().endInit();
            getView().addClientCallBack("batchCopyFlag");
        } else if (beCopyColumnKeys.contains("dy_standarditem")) {
            // 标准项目有改变，保存当前修改过的行
            DecAdjApprFormUtils.saveAdjApprChangedEntryRows(getView(), getModel());
        }
    }

    /**
     * 将复制的数据和页面上已存在的数据做比较，有值发生改变时放入批量复制标识 -4
     *
     * @param columnMap 批量复制的行
     */
    private void putFlagIfCopyOrClearEntryData(Map<String, List<Tuple<Integer, Object>>> columnMap) {
        // Compares each pasted value with the cell already on the row and sets the batch-copy flag
        // when they differ. A null cell differs from any non-null value. A basedata cell is
        // compared by its "name" text, so a row whose grade name is "G3" pasted with "G4", or with
        // null, is flagged. A non-null cell that is not a DynamicObject is never flagged.
        for (Map.Entry<String, List<Tuple<Integer, Object>>> columnEntry : columnMap.entrySet()) {
            String columnEntryKey = columnEntry.getKey();
            List<Tuple<Integer, Object>> columnEntryValue = columnEntry.getValue();
            for (Tuple tuple : columnEntryValue) {
                Integer rowIndex = (Integer)tuple.item1;
                Object value = tuple.item2;
                DynamicObject billEntryRow =
                        getModel().getEntryRowEntity("adjapprdetailentry", rowIndex);
                Object entryColumnData = billEntryRow.get(columnEntryKey);
                if (Objects.isNull(entryColumnData)) {
                    // 值不一样
                    if (Objects.isNull(entryColumnData) && !Objects.isNull(value)) {
                        putFlagToPropertyCacheMap();
                    }
                } else {
                    Object columnValue = null;
                    if (entryColumnData instanceof DynamicObject) {
                        columnValue = ((DynamicObject)entryColumnData).getString("name");
                    }
                    // 值不一样
                    if (columnValue != null && !columnValue.toString().equals(value)) {
                        putFlagToPropertyCacheMap();
                    }
                }
            }
        }
    }

    /**
     * 在页面缓存的变更字段中放入批量复制标识 -4
     */
    private void putFlagToPropertyCacheMap() {
        // Reads the JSON map in the page cache, adds BATCH_COPY_ENTRY_FLAG with an empty set and
        // writes it back; entries already there are kept, and a missing or empty map is replaced
        // by a new one.
        IPageCache pageCache = this.getView().getPageCache();
        Map<Integer, Set<String>> changedPropertyMap =
                JSON.parseObject(pageCache.get(CHANGED_PROPERTY_MAP_CACHE), new TypeReference<Map<Integer, Set<String>>>() {
                }, Feature.OrderedField);
        if (MapUtils.isNotEmpty(changedPropertyMap)) {
            changedPropertyMap.put(BATCH_COPY_ENTRY_FLAG, new HashSet<>());
        } else {
            changedPropertyMap = new HashMap<>();
            changedPropertyMap.put(BATCH_COPY_ENTRY_FLAG, new HashSet<>());
        }
        pageCache.put(CHANGED_PROPERTY_MAP_CACHE, JSON.toJSONString(changedPropertyMap));
    }

    /**
     * Fires after entryGridSetRowData requested "batchCopyFlag": the copied rows are saved first,
     * then "changedEntryRow" is removed so later field edits do not save the same rows again, and
     * the grid is refreshed to show saved values.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if ("batchCopyFlag".equals(e.getName())) {
            DecAdjApprFormUtils.saveAdjApprChangedEntryRows(getView(), getModel());
            // 然后把下标清空，防止和通过界面上的字段改变单据体，引起的fullChangeSet重复
            getView().getPageCache().remove("changedEntryRow");
            this.getView().updateView("adjapprdetailentry");
        }
    }

    /**
     * Sends the runtime column layout to the client under id "adjapprdetailentry", so the client
     * grid matches the dynamic fields. For an existing bill opened without "adjfieldcfgid", the
     * attribution type and field configuration are first read from the bill and stored as show
     * parameters. initGridConfig, createEntryControl, getEntityType and modifyEntryPanelApInfo
     * read those parameters later.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        // 获取单据体的元数据
        FormShowParameter formShowParam = (FormShowParameter)args.getSource();
        BillShowParameter billShowParameter = (BillShowParameter)formShowParam;

        if (billShowParameter.getPkId() != null && billShowParameter.getCustomParam("adjfieldcfgid") == null) {
            // 获取归属类型
            DynamicObject adjApprBill = this.getAdjApprBill(billShowParameter);
            billShowParameter.setCustomParam("attributiontype",
                    adjApprBill.getString("salaryadjrsn.attributiontype"));
            billShowParameter.setCustomParam("adjfieldcfgid",
                    adjApprBill.getLong("adjfieldcfg.id"));
        }

        Long adjFieldCfgId = (Long)formShowParam.getCustomParam("adjfieldcfgid");
        DynamicObjectType entityType = initAdjApprPersonEntityType();
        EntryAp entryAp = DecAdjApprCreateGridHelper.createEntryAp(entityMetadata, adjFieldCfgId, entityType);
        // Only the "columns" part of the built control is passed on; the grid control itself is
        // replaced separately in initialize.
        Object columns = entryAp.createControl().get("columns");

        // 自定义控件
        Map<String, Object> mapEntry = new HashMap<String, Object>();
        mapEntry.put("id", "adjapprdetailentry");
        mapEntry.put("columns", columns);
        args.getItems().add(mapEntry);
    }

    /**
     * Loads just the reason's attribution type and the field configuration of the bill with the
     * given primary key.
     */
    private DynamicObject getAdjApprBill(BillShowParameter billShowParameter) {
        Object pkId = billShowParameter.getPkId();
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hcdm_adjapprbill");
        return serviceHelper.queryOne("salaryadjrsn.attributiontype, adjfieldcfg", pkId);
    }

    /**
     * Gives the model a bill entity type whose detail entry includes the dynamic fields from the
     * configuration, so values for those columns can be stored on entry rows; display names are
     * adjusted before it is handed back.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        MainEntityType oldMainType = args.getOriginalEntityType();
        Long adjFieldCfgId =
                (Long)getView().getFormShowParameter().getCustomParam("adjfieldcfgid");
        MainEntityType newMainType = DecAdjApprCreateGridHelper.getBillEntityType(oldMainType,
                initAdjApprPersonEntityType(), adjFieldCfgId);

        EntityType billEntryEntityType =
                (EntityType)newMainType.getAllEntities().get("adjapprdetailentry");
        // 修改单据体控件名称
        modifyEntryPanelApInfo(newMainType, billEntryEntityType);

        args.setNewEntityType(newMainType);
    }

    /**
     * Labels the detail entry and the header "totalamount" field with the attribution type's
     * display name inserted into localized patterns "%1$s明细信息" and "%1$s总金额". Both the new entity
     * type and the model's current entry property get the entry label.
     */
    private void modifyEntryPanelApInfo(MainEntityType newMainType, EntityType billEntryEntityType) {
        // 修改单据体控件名称
        String attrButionType =
                (String)this.getView().getFormShowParameter().getCustomParam("attributiontype");
        String entryDisplayName = String.format(Locale.ROOT,
                ResManager.loadKDString("%1$s明细信息", "DecAdjApprovalDetailPlugin_0", "swc-hcdm-formplugin"),
                AdjAttributionType.getByCode(attrButionType).getDisplayName());
        billEntryEntityType.setDisplayName(new LocaleString(entryDisplayName));
        // 修改页面 单据体的标签
        LocaleString localeString = getModel().getProperty("adjapprdetailentry").getDisplayName();
        localeString.setLocaleValue(entryDisplayName);

        // 设置总金额 标签
        DynamicProperty totalAmountProperty =
                ((EntityType)newMainType.getAllEntities().get("hcdm_adjapprbill"))
                        .getProperty("totalamount");
        String totalAmountDisplayName = String.format(Locale.ROOT,
                ResManager.loadKDString("%1$s总金额", "DecAdjApprovalDetailPlugin_1", "swc-hcdm-formplugin"),
                AdjAttributionType.getByCode(attrButionType).getDisplayName());
        totalAmountProperty.setDisplayName(new LocaleString(totalAmountDisplayName));
    }

    /**
     * Runs for each bound page of rows and sets cell states for those row indexes only. The audit
     * view gets per-row rules. Audit status B or C, or bill status E, locks the whole entry.
     * Otherwise the entry is enabled and, for the adjustment attribution, fields follow each row's
     * calculation type. Colours, amount formatting, person numbers and field locks follow, with
     * the locks applied last.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent event) {
        int[] rowIndexes = event.getRows().stream().mapToInt(RowDataEntity::getRowIndex).toArray();

        // 获取归属类型
        String attributionType = DecAdjApprGridHelper.getAttributionType(getModel());
        DynamicObject billEntity = getModel().getDataEntity();
        String auditStatus = billEntity.getString("auditstatus");
        String billStatus = billEntity.getString("billstatus");

        // 初始化各字段状态
        if (DecAdjApprFormUtils.isAuditView(getView().getFormShowParameter())) {
            initViewOnAuditPage(event.getRows(), rowIndexes, attributionType, auditStatus);
        } else if (StringUtils.equals(auditStatus, "B")
                || StringUtils.equals(auditStatus, "C")
                || StringUtils.equals(billStatus, "E")) {
            getView().setEnable(Boolean.FALSE, "adjapprdetailentry");
        } else {
            // 恢复可编辑
            getView().setEnable(Boolean.TRUE, "adjapprdetailentry");

            // 根据计算方式动态设置正常绑定的单据体是否可编辑
            if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)) {
                DecAdjApprFormUtils.setFieldEnableWithCalcType(rowIndexes, getModel(), getView());
            }
        }

        // 更新超范围金额颜色
        DecAdjApprFormUtils.setOverStdTypeColumnColor(rowIndexes, getView(), getModel());
        // 格式化金额结果
        DecAdjApprFormUtils.formatAmountResult(getView());

        // 显示编号
        DecAdjApprFormUtils.showPersonNumber(getView());

        // 字段锁定
        getFieldLockService().bizLock(rowIndexes);
    }

    /**
     * 审核页面初始化页面值样式
     *
     * @param rowDataEntityList
     * @param rowIndexes
     * @param attributionType
     * @param auditStatus
     */
    private void initViewOnAuditPage(List<RowDataEntity> rowDataEntityList, int[] rowIndexes, String attributionType,
                                     String auditStatus) {
        if (StringUtils.equals(auditStatus, "B")) {
            for (RowDataEntity row : rowDataEntityList) {
                int rowIndex = row.getRowIndex();
                if (attributionType == null || AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
                    // 定薪归属
                    DecAdjApprFormUtils.setEnable(getView(), Boolean.FALSE, rowIndex,
                            DecAdjApprCreateGridHelper.buildKey("currency"),
                            DecAdjApprCreateGridHelper.buildKey(DecAdjApprConstants.KEY_REMARK),
                            DecAdjApprCreateGridHelper.buildKey("amount"));
                } else {
                    // 调薪归属 计算方式 原因 备注 可编辑
                    String calType =
                            row.getDataEntity().getString(DecAdjApprCreateGridHelper.buildKey("calctype"));
                    DecAdjApprFormUtils.setEnable(getView(), StringUtils.equals(calType, CalcType.RATIO.getCode()),
                            rowIndex, DecAdjApprFormUtils.ratioEnableFields.toArray(new String[] {}));
                    DecAdjApprFormUtils.setEnable(getView(), StringUtils.equals(calType, CalcType.AMOUNT.getCode()),
                            rowIndex, DecAdjApprFormUtils.amountEnableFields.toArray(new String[] {}));
                    DecAdjApprFormUtils.setEnable(getView(), Boolean.TRUE, rowIndex,
                            DecAdjApprCreateGridHelper.buildKey("calctype"),
                            DecAdjApprCreateGridHelper.buildKey("currency"),
                            DecAdjApprCreateGridHelper.buildKey(DecAdjApprConstants.KEY_REASON),
                            DecAdjApprCreateGridHelper.buildKey(DecAdjApprConstants.KEY_REMARK),
                            DecAdjApprCreateGridHelper.buildKey("amount"));

                }
            }

            // For the adjustment attribution, actual range and actual amount are then enabled
            // according to each row's calculation type.
            if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)) {
                DecAdjApprFormUtils.setFieldEnableWithCalcType(rowIndexes,
                        Lists.newArrayList(DecAdjApprCreateGridHelper.buildKey("actualrange")),
                        Lists.newArrayList(DecAdjApprCreateGridHelper.buildKey("actualamount")),
                        getModel(), getView());
            }
        }
    }

    /**
     * Sets labels, names, button captions and visible controls for the attribution type. In the
     * audit view the type is read from the saved bill instead of the show parameter, which may not
     * carry it there. The elapsed time is logged.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        long startTime = System.currentTimeMillis();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String attrButionType = (String)formShowParameter.getCustomParam("attributiontype");
        boolean auditViewer = DecAdjApprFormUtils.isAuditView(formShowParameter);
        if (auditViewer) {
            BillShowParameter billShowParameter = (BillShowParameter)formShowParameter;
            // 获取归属类型
            DynamicObject adjApprBill = this.getAdjApprBill(billShowParameter);
            attrButionType = adjApprBill.getString("salaryadjrsn.attributiontype");
        }

        // 修改页面标签
        DecAdjApprFormUtils.changeAdjEntryPanelLabelName(attrButionType, getView());
        // 修改单据体控件名称
        DecAdjApprFormUtils.changeAdjEntryPanelName(attrButionType, getView());
        // 修改按钮标题
        DecAdjApprFormUtils.changeAdjEntryOperateButtonName(attrButionType, getView());
        // 隐藏或显示组件
        DecAdjApprFormUtils.hideControl(attrButionType, getView());
        DecAdjApprFormUtils.changeExchangeRateDateTips(attrButionType, getView());

        UpdateTabNameHelper.updateTabName(getView(), "billno");
        logger.info("before bind data 1 use time:{}", System.currentTimeMillis() - startTime);
    }

    /**
     * Tells export and related pages which entry to use and which page is the main one before the
     * form opens.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter formShowParam = (FormShowParameter)args.getSource();
        formShowParam.setCustomParam("EXPORT_ENTRYKEY", "adjapprdetailentry");
        formShowParam.setCustomParam("main_page", formShowParam.getPageId());
        formShowParam.setCustomParam("entrykey", "adjapprdetailentry");
    }

    /**
     * Routes F7 opening by field: standard item and grade or rank get custom filters; frequency is
     * cancelled when CountryHelper reports an invalid country setup; frequency and currency are
     * forced to single select.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        final String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(fieldKey, DecAdjApprCreateGridHelper.buildKey("standarditem"))) {
            beforeF7SelectStandardItem(beforeF7SelectEvent);
        } else if (StringUtils.equals(fieldKey, DecAdjApprCreateGridHelper.buildKey("grade"))) {
            beforeF7SelectEntryGradeOrRank(beforeF7SelectEvent, "grade");
        } else if (StringUtils.equals(fieldKey, DecAdjApprCreateGridHelper.buildKey("rank"))) {
            beforeF7SelectEntryGradeOrRank(beforeF7SelectEvent, "rank");
        } else if (StringUtils.equals(fieldKey, DecAdjApprCreateGridHelper.buildKey("frequency"))) {
            if (CountryHelper.checkInvalidAndSetFilter(this, beforeF7SelectEvent.getProperty(), null,
                    beforeF7SelectEvent.getCustomQFilters(), true)) {
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).setMultiSelect(false);
        } else if (StringUtils.equals(fieldKey, DecAdjApprCreateGridHelper.buildKey("currency"))) {
            ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).setMultiSelect(false);
        }
    }

    /**
     * Limits grade and rank lists to the ranges matched for the row's salary standard. With no
     * standard the filter 1 != 1 yields an empty list, and with no stored relation the F7 is
     * cancelled. The relation JSON maps grade id to rank ids. Example:
     * {"101":[201,202],"102":[203]} offers grades 101 and 102; ranks for grade 101 are 201 and
     * 202.
     */
    private void beforeF7SelectEntryGradeOrRank(BeforeF7SelectEvent beforeF7SelectEvent, String selectFlag) {
        DynamicObject currentRowDy =
                getModel().getEntryRowEntity("adjapprdetailentry", beforeF7SelectEvent.getRow());
        DynamicObject salaryStdDyObj = currentRowDy.getDynamicObject("dy_salarystd");
        if (salaryStdDyObj == null) {
            beforeF7SelectEvent.addCustomQFilter(new QFilter("1", "!=", 1));
            return;
        }

        Long salaryStandardId = currentRowDy.getLong("dy_salarystd.id");
        String salaryToGradeAndRankRel = currentRowDy.getString("dy_salargrel");
        if (StringUtils.isEmpty(salaryToGradeAndRankRel)) {
            beforeF7SelectEvent.setCancel(true);
            return;
        }

        // 过滤薪酬标准匹配的薪等薪级
        final Map<Long, List<Long>> matchRangeMap = JSON.parseObject(salaryToGradeAndRankRel,
                new TypeReference<Map<Long, List<Long>>>() {
                }, Feature.OrderedField);
        List<Long> gradeIdList = new ArrayList<>(10);
        matchRangeMap.keySet().forEach(gradeId1 -> gradeIdList.add(gradeId1));
        beforeF7SelectEvent
                .addCustomQFilter(new QFilter("salarystandardid", "=", salaryStandardId));
        ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        // Entries are listed in their sequence order within the standard.
        listFilterParameter.setOrderBy("entryseq asc");
        if ("grade".equals(selectFlag)) {
            // 过滤匹配范围内的薪等
            beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", gradeIdList));
        } else {
            DynamicObject gradeEntry = currentRowDy.getDynamicObject("dy_grade");
            if (gradeEntry != null) {
                Long gradeId = gradeEntry.getLong("id");
                List<Long> rankIdList = matchRangeMap.get(gradeId);
                logger.info("select gradeId={}, rankIdList={} ", gradeId, JSON.toJSONString(rankIdList));
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", rankIdList));
            } else {
                // Rank selection needs a grade on the row; without one the always-false filter
                // leaves the list empty.
                beforeF7SelectEvent.addCustomQFilter(new QFilter("1", "!=", 1));
            }

        }
    }

    /**
     * 标准项目只能选择当前档案版本在生效日期下可用的标准项目，并排除页面和单据中该档案已选过的标准项目
     *
     * @param beforeF7SelectEvent
     */
    private void beforeF7SelectStandardItem(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        showParameter.setMultiSelect(false);

        int currentRowIndex = beforeF7SelectEvent.getRow();
        DynamicObjectCollection billEntryRows =
                getModel().getEntryEntity("adjapprdetailentry");
        DynamicObject adjFileDy = (DynamicObject)getModel().getValue("dy_adjfile", currentRowIndex);
        DynamicObject adjFilevDy = (DynamicObject)getModel().getValue("dy_adjfilevent", currentRowIndex);
        if (adjFilevDy == null) {
            // 档案版本为空时不允许选择标准项目，并给出提示
            getView().showTipNotification(
                ResManager.loadKDString("当前所选生效日期下没有匹配到有效的档案版本，请先调整生效日期。",
                    "DecAdjApprovalDetailPlugin_15", "swc-hcdm-formplugin"));
            // An id filter with an empty list makes the F7 show no rows while the tip explains
            // why.
            beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", new ArrayList<>(10)));
            return;
        }
        DynamicObject stdScmvDy = (DynamicObject)getModel().getValue("dy_stdscmvent", currentRowIndex);
        if (stdScmvDy == null) {
            getView().showTipNotification(
                ResManager.loadKDString("当前所选生效日期下没有匹配到有效的薪酬体系版本，请先调整生效日期。",
                    "DecAdjApprovalDetailPlugin_16", "swc-hcdm-formplugin"));
            beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", new ArrayList<>(10)));
            return;
        }

        Map<Object, DynamicObject> fileObjMap = new HashMap<>(1);
        Long adjFilevId = adjFilevDy.getLong("id");
        long adjFileBoId = adjFileDy.getLong("id");
        fileObjMap.put(adjFilevId, adjFilevDy);
        // The row's effective date wins; the bill's effectivedate is the fallback.
        Date bsedDate = (Date)getModel().getValue("dy_salbsed", currentRowIndex);
        // 行上没有生效日期时取单据生效日期
        if (bsedDate == null) {
            bsedDate = getModel().getDataEntity().getDate("effectivedate");
        }
        // 根据定调薪档案信息以及定调薪日期查询出结构信息
        List<AddFileReturnData> addAdjFileReturnDataList =
                DecAdjApprGridHelper.getAddAdjFileReturnData(fileObjMap, bsedDate);
        List<Long> standardItemIdList =
                addAdjFileReturnDataList.stream().map(AddFileReturnData::getStandardItemId).collect(Collectors.toList());
        logger.info("adjfile query standard item ids is {}", standardItemIdList.toString());

        // 当前页面已经填过的标准项目ID列表
        List<Long> pageStdItemIds = new ArrayList<>(billEntryRows.size());
        for (int rowIndex = 0; rowIndex < billEntryRows.size(); rowIndex++) {
            DynamicObject billEntryRow = (DynamicObject)billEntryRows.get(rowIndex);
            DynamicObject rowDynamicObj = billEntryRow.getDynamicObject("dy_adjfile");
            DynamicObject stdItemDynamicObj = billEntryRow.getDynamicObject("dy_standarditem");
            // Only rows for the same file as the current row count, compared by the file's id.
            if (stdItemDynamicObj != null && adjFileDy.getLong("id") == rowDynamicObj.getLong("id")) {
                pageStdItemIds.add(stdItemDynamicObj.getLong("id"));
            }
        }
        logger.info("page standard item ids is {}", pageStdItemIds.toString());

        // 单据中已经填过的标准项目ID列表
        List<Long> dbStdItemIds = new ArrayList<>(billEntryRows.size());
        AdjApprPerQueryParam adjApprPerQueryParam = new AdjApprPerQueryParam();
        Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
        adjApprPerQueryParam.setAdjApprBillIds(Lists.newArrayList(pkValue));
        adjApprPerQueryParam.setAdjFileIds(Sets.newHashSet(adjFileBoId));

        // Stored person records for this bill and file, with entry ids and standard items.
        DynamicObject[] adjPersonDbObjs = DecAdjApprGridHelper.getAdjApprPersonData(
            "id, entryentity, " + "entryentity.id, entryentity.standarditem", adjApprPerQueryParam);
        // 单据体中处理过的行
        List<Long> adjPersonEntryIdList =
                billEntryRows.stream().filter(item -> item.getLong("dy_adjfile.id") == adjFileBoId)
                        .map(item -> item.getLong("adjperentryid")).collect(Collectors.toList());
        // 去除当前档案下处理过的行
        Arrays.asList(adjPersonDbObjs).forEach(dyObj -> {
            dyObj.getDynamicObjectCollection("entryentity")
                    .removeIf(entryObj -> adjPersonEntryIdList.contains(entryObj.getLong("id")));
        });
        Arrays.asList(adjPersonDbObjs).forEach(dyObj -> {
            dyObj.getDynamicObjectCollection("entryentity")
                    .forEach(entryObj -> dbStdItemIds.add(entryObj.getLong("standarditem.id")));
        });
        logger.info("db standard item ids is {}", dbStdItemIds.toString());

        // Both removals work on the item list from the file version, so duplicates there are
        // removed too.
        standardItemIdList.removeAll(pageStdItemIds);
        standardItemIdList.removeAll(dbStdItemIds);
        logger.info("left standard item ids is {}", standardItemIdList.toString());
        beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", standardItemIdList));
    }

    /**
     * Only the first change in the change set is handled: the single row index is wrapped in an
     * array because the helper methods take row arrays. The row is recorded as changed only for
     * fields that belong to the detail entry. The decision attribution goes to
     * calDataAfterDecChange; every other value, including null, goes to calDataAfterAdjChange.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        int[] rowIndexes = {args.getChangeSet()[0].getRowIndex()};

        // 获取归属类型
        String attributionType = DecAdjApprGridHelper.getAttributionType(getModel());
        final MainEntityType dataEntityType = getModel().getDataEntityType();
        final EntityType adjBillEntityType =
                (EntityType)dataEntityType.getAllEntities().get("adjapprdetailentry");
        final Map<String, IDataEntityProperty> adjBillPropertyMap = adjBillEntityType.getFields();
        if (!Objects.isNull(adjBillPropertyMap.get(propertyName))) {
            DecAdjApprFormUtils.collectChangeRowIndex(rowIndexes, getView());
        }

        if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
            calDataAfterDecChange(propertyName, rowIndexes, attributionType);
        } else {
            calDataAfterAdjChange(propertyName, rowIndexes, attributionType);
        }
    }

    /**
     * Handles field changes for the adjustment attribution on one row. Most branches first ask
     * isTriggerPropertyChangeWithExt and stop when an extension disables linkage. Several branches
     * also run only on the first change of the field for that row, as recorded by
     * setChangeFlagToTrue.
     */
    private void calDataAfterAdjChange(String propertyName, int[] rowIndexes, String attributionType) {
        DynamicObject billEntryRow =
                this.getModel().getEntryRowEntity("adjapprdetailentry", rowIndexes[0]);
        // Clearing comes first so stale standard data never stays on a row whose item was changed
        // or removed; with no item the method ends there.
        if ("dy_standarditem".equals(propertyName)) {
            // 清空标准项目关联信息
            DecAdjApprFormUtils.clearItemRelateInfo(rowIndexes, getModel());

            // 判空
            if (billEntryRow.getDynamicObject("dy_standarditem") == null) {
                return;
            }

            // 设置上次调薪信息
            DecAdjApprFormUtils.setLastAdjInfo(rowIndexes, getModel());

            // 扩展插件禁用了联动时不再处理
            boolean triggerPropertyChangeWithExt = isTriggerPropertyChangeWithExt();
            // A true result means an extension disabled linkage for one of the seven tracked
            // columns, so matching is skipped for this field as well; the clearing and
            // last-adjustment info above still apply.
            if (triggerPropertyChangeWithExt) {
                return;
            }

            // Matches the salary standard for the new item, shows tips and clears fields for
            // failed matches, then fills scheme, standard and range data from the results that
            // succeeded.
            Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult = DecAdjApprFormUtils.getMatchStdResult(
                    rowIndexes, this.getModel(), MatchOperate.CHANGEITEM);
            logger.info("adj entry stditem change match std result={}", JSON.toJSONString(matchStdResult));
            DecAdjApprFormUtils.showMatchTipAndClearRelationField(rowIndexes, this.getView(), this.getModel(),
                    matchStdResult, MatchOperate.CHANGEITEM);
            // 标准匹配成功的填充数据
            DecAdjApprFormUtils.setStdScmRelationInfoFromMatchResult(rowIndexes, this.getModel(), matchStdResult);
            DecAdjApprFormUtils.setStdRelationInfo(rowIndexes, this.getModel(), matchStdResult);
            DecAdjApprFormUtils.setPersonMatchRangeInfo(rowIndexes, this.getModel(), matchStdResult);

            // 如果计算方式是薪等薪级
            String calType = billEntryRow.getString("dy_calctype");
            // Rows using the grade-rank calculation type also get grade, rank and amount
            // recalculated from the match.
            if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                setEntryRowDataIfCalTypeIsGradeRank(rowIndexes, matchStdResult, null);
            }
            getFieldLockService().bizLock(rowIndexes);
            // 格式化金额
            DecAdjApprFormUtils.updateCellFmt(rowIndexes, getView(), Lists.newArrayList("dy_presalary"));

        } else if ("dy_suggestminrange".equals(propertyName)) {
            // 调薪归属: 建议幅度区间最小值
            DecAdjApprFormUtils.calcAdjAmountWithChangeData("3", "calcWithSuggestRange", rowIndexes,
                    this.getModel(), null, null);
        } else if ("dy_suggestmaxrange".equals(propertyName)) {
            // 调薪归属: 建议幅度区间最大值
            DecAdjApprFormUtils.calcAdjAmountWithChangeData("3", "calcWithSuggestRange", rowIndexes,
                    this.getModel(), null, null);
        } else if ("dy_suggestminamount".equals(propertyName)) {
            // 调薪归属: 建议金额区间最小值
            DecAdjApprFormUtils.calcAdjAmountWithChangeData("3", "calcWithSuggestAmount", rowIndexes,
                    this.getModel(), null, null);
        } else if ("dy_suggestmaxamount".equals(propertyName)) {
            // 调薪归属: 建议金额区间最大值
            DecAdjApprFormUtils.calcAdjAmountWithChangeData("3", "calcWithSuggestAmount", rowIndexes,
                    this.getModel(), null, null);
        } else if ("dy_actualamount".equals(propertyName)) {
            // 调薪归属: 实际金额，仅首次变化时计算
            boolean firstChange = setChangeFlagToTrue(rowIndexes, "dy_actualamount");
            if (firstChange) {
                DecAdjApprFormUtils.calcAdjAmountWithChangeData("3", "calcWithActualAmount", rowIndexes,
                        this.getModel(), null, null);
            }
        } else if ("dy_actualrange".equals(propertyName)) {
            // 调薪归属: 实际调薪幅度，仅首次变化且有原薪资时计算
            boolean firstChange = setChangeFlagToTrue(rowIndexes, "dy_actualrange");
            if (firstChange) {

                BigDecimal preSalary =
                        (BigDecimal)DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_presalary", null);
                // The range calculation needs the previous salary; without one nothing is
                // recalculated.
                if (preSalary != null) {
                    DecAdjApprFormUtils.calcAdjAmountWithChangeData("3", "calcWithActualRange", rowIndexes,
                            this.getModel(), null, null);
                }
            }
        } else if ("dy_amount".equals(propertyName)) {
            // 扩展插件禁用了联动时不再处理
            boolean triggerPropertyChangeWithExt = isTriggerPropertyChangeWithExt();
            if (triggerPropertyChangeWithExt) {
                return;
            }

            // Guarded by the row flag so the amount logic runs once per row until the flag is
            // cleared.
            boolean firstChange = setChangeFlagToTrue(rowIndexes, "dy_amount");
            if (firstChange) {
                // 金额改变时如果是【薪等薪级】计算方式，去重新计算数据
                String calType = billEntryRow.getString("dy_calctype");
                if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                    DecAdjApprFormUtils.setLogicAmount(rowIndexes, this.getModel());
                    DecAdjApprFormUtils.setCalcFieldAfter(rowIndexes, this.getModel());

                    // 实际幅度和实际金额未都联动过时，按金额重新计算
                    boolean actualChangeHasChanged = getChangeFlag(rowIndexes, "dy_actualrange");
                    boolean actualAmountHasChanged = getChangeFlag(rowIndexes, "dy_actualamount");
                    // If actual range and actual amount have not both been flagged, both flags are
                    // set before recalculating from the amount. If the calculation writes those
                    // fields and their change events fire, their branches then find the flags set
                    // and skip.
                    if (!actualChangeHasChanged || !actualAmountHasChanged) {
                        setChangeFlagToTrue(rowIndexes, "dy_actualrange");
                        setChangeFlagToTrue(rowIndexes, "dy_actualamount");
                        DecAdjApprFormUtils.calcAdjAmountWithChangeData("3", "calcWithAmount", rowIndexes,
                                this.getModel(), null, null);
                    }

                    DecAdjApprFormUtils.setOverStandardType(rowIndexes, this.getView(), this.getModel());
                    DecAdjApprFormUtils.updateFormatAmountResult(this.getView(), attributionType);
                    // 格式化金额
                    DecAdjApprFormUtils.updateCellFmt(rowIndexes, getView(), Lists.newArrayList("dy_amount"));
                    // The grade-rank path finishes here; the code below is for other calculation
                    // types.
                    return;
                }

                // 首先计算金额
                DecAdjApprFormUtils.setAdjCalcFieldAfter(rowIndexes, this.getModel());
                // 实际幅度和实际金额未都联动过时，按金额重新计算
                boolean actualChangeHasChanged = getChangeFlag(rowIndexes, "dy_actualrange");
                boolean actualAmountHasChanged = getChangeFlag(rowIndexes, "dy_actualamount");
                if (!actualChangeHasChanged || !actualAmountHasChanged) {
                    setChangeFlagToTrue(rowIndexes, "dy_actualrange");
                    setChangeFlagToTrue(rowIndexes, "dy_actualamount");
                    DecAdjApprFormUtils.calcAdjAmountWithChangeData("3", "calcWithAmount", rowIndexes,
                            this.getModel(), null, null);
                }

                // 设置逻辑金额
                DecAdjApprFormUtils.setLogicAmount(rowIndexes, this.getModel());

                DecAdjApprFormUtils.setOverStandardType(rowIndexes, this.getView(), this.getModel());
                DecAdjApprFormUtils.updateFormatAmountResult(this.getView(), attributionType);
            }
        } else if ("dy_calctype".equals(propertyName)) {
            // 扩展插件禁用了联动时不再处理
            boolean triggerPropertyChangeWithExt = isTriggerPropertyChangeWithExt();
            if (triggerPropertyChangeWithExt) {
                return;
            }

            Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult = DecAdjApprFormUtils.getMatchStdResult(
                    rowIndexes, this.getModel(), MatchOperate.CHANGEITEM);
            logger.info("adj entry calctype change match std result={}", JSON.toJSONString(matchStdResult));

            String calType = billEntryRow.getString("dy_calctype");
            if (!CalcType.GRADE_RANK.getCode().equals(calType)) {
                DecAdjApprFormUtils.calDataWhenAdjCurrencyChange(rowIndexes, this.getView(), "calctypeChange");
            }

            // 如果计算方式是薪等薪级
            if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                setEntryRowDataIfCalTypeIsGradeRank(rowIndexes, matchStdResult, "calctypeChange");
            }
            // The currency sign, cell formats, locks and amount text are refreshed for every
            // calculation type, since the editable and displayed amount fields differ per type.
            DecAdjApprFormUtils.setCurrencySign(rowIndexes, getView(), getModel(),
                    "dy_currency");
            // 格式化金额
            DecAdjApprFormUtils.updateCellFmt(rowIndexes, getView(), Lists.newArrayList("dy_suggestminamount",
                    "dy_suggestmaxamount", "dy_amount", "dy_actualamount"));
            getFieldLockService().bizLock(rowIndexes);
            DecAdjApprFormUtils.updateFormatAmountResult(this.getView(), attributionType);
        } else if ("dy_currency".equals(propertyName)) {

            // 扩展插件禁用了联动时不再处理
            boolean triggerPropertyChangeWithExt = isTriggerPropertyChangeWithExt();
            if (triggerPropertyChangeWithExt) {
                return;
            }

            Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult = DecAdjApprFormUtils.getMatchStdResult(
                    rowIndexes, this.getModel(), MatchOperate.CHANGEITEM);
            logger.info("adj entry currency change match std result={}", JSON.toJSONString(matchStdResult));

            String calType = billEntryRow.getString("dy_calctype");
            if (!CalcType.GRADE_RANK.getCode().equals(calType)) {
                DecAdjApprFormUtils.calDataWhenAdjCurrencyChange(rowIndexes, this.getView(), null);
            }

            // 如果计算方式是薪等薪级，重新计算金额
            if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                DecAdjApprFormUtils.calcDecAdjFinalAmount(rowIndexes, getModel(), null);
                DecAdjApprFormUtils.setCalcFieldAfter(rowIndexes, this.getModel());

                DecAdjApprFormUtils.calcAdjAmountWithChangeData("3", "calcWithAmount", rowIndexes,
                        this.getModel(), null, null);
                // 设置超范围类型
                DecAdjApprFormUtils.setOverStandardType(rowIndexes, this.getView(), this.getModel());
                // 设置计算方式是薪等薪级设置金额区间
                DecAdjApprFormUtils.setAmountStdRangeIfCalTypeIsGradeRank(rowIndexes, this.getView());
            }
            DecAdjApprFormUtils.setCurrencySign(rowIndexes, getView(), getModel(), "dy_currency");
            // 格式化金额
            DecAdjApprFormUtils.updateCellFmt(rowIndexes, getView(), Lists.newArrayList("dy_suggestminamount",
                    "dy_suggestmaxamount", "dy_amount", "dy_actualamount"));
            DecAdjApprFormUtils.updateFormatAmountResult(this.getView(), attributionType);
        } else if (DecAdjApprConstants.KEY_EXCHANGERATEDATE.equals(propertyName)
            || DecAdjApprConstants.KEY_EXCTABLE.equals(propertyName)) {
            // 重新计算调薪幅度和金额
            DecAdjApprFormUtils.calcAdjRangeAndAmount(getView(), getModel());
            // 汇率日期、汇率表发生变化后更新视图
            getView().updateView("adjapprdetailentry");

        } else if ("dy_frequency".equals(propertyName)) {
            // 扩展插件禁用了联动时不再处理
            boolean triggerPropertyChangeWithExt = isTriggerPropertyChangeWithExt();
            if (triggerPropertyChangeWithExt) {
                return;
            }

            DecAdjApprFormUtils.updateFormatAmountResult(this.getView(), attributionType);
        } else if ("dy_precurrency".equals(propertyName)) {
            // 更新币别符号
            DecAdjApprFormUtils.setCurrencySign(rowIndexes, getView(), getModel(),
                    "dy_precurrency");
        } else if ("dy_grade".equals(propertyName)) {

            // 扩展插件禁用了联动时不再处理
            boolean triggerPropertyChangeWithExt = isTriggerPropertyChangeWithExt();
            if (triggerPropertyChangeWithExt) {
                return;
            }

            String calType = billEntryRow.getString("dy_calctype");
            if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                Map<Long, Map<Long, Boolean>> itemUseRankFlag =
                        DecAdjApprFormUtils.getItemUseRankFlag(rowIndexes, getModel());

                // 如果发生变化了，才去计算
                boolean firstChange = setChangeFlagToTrue(rowIndexes, "dy_grade");
                if (firstChange) {
                    // 然后需要更新金额
                    DecAdjApprFormUtils.calcDataWhenGradeChange(rowIndexes, this.getModel());

                    Map<Integer, Boolean> itemUseRankMap =
                            DecAdjApprFormUtils.checkItemUseRank(rowIndexes, this.getModel(), itemUseRankFlag);
                    Boolean rankIsUserSetFlag = itemUseRankMap.get(rowIndexes[0]);
                    if (!rankIsUserSetFlag) {
                        // 按薪等薪级重新计算金额
                        List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult =
                                DecAdjApprFormUtils.getStdAmountQueryResult(rowIndexes, this.getModel());
                        logger.info("adj entry grade change salary amount query result={}",
                                JSON.toJSONString(salaryStdAmountQueryResult));
                        DecAdjApprFormUtils.calcAmountByGradeOrRank(rowIndexes, this.getModel(), itemUseRankMap,
                                salaryStdAmountQueryResult);

                        // 计算原金额
                        DecAdjApprFormUtils.calcDecAdjFinalAmount(rowIndexes, getModel(), null);
                    }
                }
            }
        } else if ("dy_rank".equals(propertyName)) {

            // 扩展插件禁用了联动时不再处理
            boolean triggerPropertyChangeWithExt = isTriggerPropertyChangeWithExt();
            if (triggerPropertyChangeWithExt) {
                return;
            }

            String calType = billEntryRow.getString("dy_calctype");
            if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                // 按薪级重新计算金额
                boolean firstChange = setChangeFlagToTrue(rowIndexes, "dy_rank");
                if (firstChange) {
                    Map<Integer, Boolean> itemUseRankMap = new HashMap<>(1);
                    itemUseRankMap.put(rowIndexes[0], true);

                    List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult =
                            DecAdjApprFormUtils.getStdAmountQueryResult(rowIndexes, this.getModel());
                    logger.info("adj entry rank change salary amount query result={}",
                            JSON.toJSONString(salaryStdAmountQueryResult));
                    DecAdjApprFormUtils.calcAmountByGradeOrRank(rowIndexes, this.getModel(), itemUseRankMap,
                            salaryStdAmountQueryResult);

                    // 计算原金额
                    DecAdjApprFormUtils.calcDecAdjFinalAmount(rowIndexes, getModel(), null);
                }
            }
        } else if ("dy_salbsed".equals(propertyName)) {
            int[] checkPassedRows = checkAndResetFileVersionInBsed(rowIndexes);
            // 设置上次调薪信息
            DecAdjApprFormUtils.setLastAdjInfo(rowIndexes, getModel());

            int[] needChangedRows = getNeedFireStdMatchRowWhenBsedChanged(checkPassedRows);
            if (needChangedRows.length > 0) {
                Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult = DecAdjApprFormUtils.getMatchStdResult(
                        needChangedRows, this.getModel(), MatchOperate.CHANGEBSED);
                logger.info("adj entry salbsed change match std result={}", JSON.toJSONString(matchStdResult));
                // The lock service is put into init mode around the clearing step and ended with a
                // flag telling whether the standard item was cleared.
                getFieldLockService().beginInit();
                DecAdjApprFormUtils.showMatchTipAndClearRelationField(rowIndexes, this.getView(), this.getModel(),
                        matchStdResult, MatchOperate.CHANGEBSED);
                if (getModel().getValue("dy_standarditem", rowIndexes[0]) == null) {
                    getFieldLockService().endInit(true, needChangedRows);
                    return;
                } else {
                    getFieldLockService().endInit(false, needChangedRows);
                }
                DecAdjApprFormUtils.setStdScmRelationInfoFromMatchResult(needChangedRows, this.getModel(),
                        matchStdResult);
                DecAdjApprFormUtils.setStdRelationInfo(needChangedRows, this.getModel(), matchStdResult);
                DecAdjApprFormUtils.setPersonMatchRangeInfo(needChangedRows, this.getModel(), matchStdResult);

                // 如果计算方式是薪等薪级
                String calType = billEntryRow.getString("dy_calctype");
                if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                    setEntryRowDataIfCalTypeIsGradeRank(needChangedRows, matchStdResult, null);
                }
                // After matching, the file version related info on the row is refreshed from the
                // same match results.
                DecAdjApprFormUtils.setAdjFileVersionRelInfo(needChangedRows, this.getModel(), matchStdResult);
                getFieldLockService().bizLock(rowIndexes);
            }
        } else if ("dy_adjfilevent".equals(propertyName)) {
            // A new file version only copies version details onto the row; no standard matching
            // follows.
            adjFileVersionChange(rowIndexes);
        }
    }

    /**
     * 定薪归属下字段变化后的计算
     *
     * @param propertyName
     * @param rowIndexes
     * @param attributionType
     */
    private void calDataAfterDecChange(String propertyName, int[] rowIndexes, String attributionType) {
        if ("dy_standarditem".equals(propertyName)) {
            // 选择标准项后根据算薪标准 取薪等薪级
            DecAdjApprFormUtils.clearItemRelateInfo(rowIndexes, getModel());

            // 判空
            DynamicObject billEntryRow =
                getModel().getEntryRowEntity("adjapprdetailentry", rowIndexes[0]);
            if (billEntryRow.getDynamicObject("dy_standarditem") == null) {
                return;
            }

            // Matches the standard for the new item, shows tips for failures, then fills scheme,
            // standard, and grade and rank data before pricing.
            Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult = DecAdjApprFormUtils.getMatchStdResult(
                    rowIndexes, this.getModel(), MatchOperate.CHANGEITEM);
            logger.info("dec entry stditem change match std result={}", JSON.toJSONString(matchStdResult));
            // 显示匹配提示并清空关联字段
            DecAdjApprFormUtils.showMatchTipAndClearRelationField(rowIndexes, this.getView(), this.getModel(),
                    matchStdResult, MatchOperate.CHANGEITEM);
            // 标准匹配成功的填充数据
            DecAdjApprFormUtils.setStdScmRelationInfoFromMatchResult(rowIndexes, this.getModel(), matchStdResult);
            DecAdjApprFormUtils.setStdRelationInfo(rowIndexes, this.getModel(), matchStdResult);
            DecAdjApprFormUtils.setStdGradeRankInfo(rowIndexes, this.getModel(), matchStdResult);
            // 获取算薪标准返回参数列表
            List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult =
                    DecAdjApprFormUtils.getStdAmountQueryResult(rowIndexes, this.getModel());
            Map<Long, Map<Long, Boolean>> itemUseRankFlag =
                    DecAdjApprFormUtils.getItemUseRankFlag(rowIndexes, this.getModel());

            // Per-row decision on whether rank or grade drives the amount, computed from the
            // item's rank-use flags.
            Map<Integer, Boolean> itemUseRankMap =
                    DecAdjApprFormUtils.checkItemUseRank(rowIndexes, this.getModel(), itemUseRankFlag);
            // 按薪等薪级计算金额
            DecAdjApprFormUtils.calcAmountByGradeOrRank(rowIndexes, this.getModel(), itemUseRankMap,
                    salaryStdAmountQueryResult);

            // 计算原金额
            DecAdjApprFormUtils.calcDecAdjFinalAmount(rowIndexes, getModel(), null);
            // Derived fields depend on the final amount, so they come after calcDecAdjFinalAmount.
            DecAdjApprFormUtils.setCalcFieldAfter(rowIndexes, this.getModel());
            // 设置为是否自动匹配到薪等薪级
            DecAdjApprFormUtils.setIsMatchStdGradeRankInfo(rowIndexes, this.getModel(), matchStdResult);
            // 设置超范围类型
            DecAdjApprFormUtils.setOverStandardType(rowIndexes, this.getView(), this.getModel());

            getFieldLockService().bizLock(rowIndexes);
        } else if ("dy_amount".equals(propertyName)) {
            // 金额改变时重新计算相关数据
            boolean firstChange = setChangeFlagToTrue(rowIndexes, "dy_amount");
            if (firstChange) {
                DecAdjApprFormUtils.setLogicAmount(rowIndexes, this.getModel());

                DecAdjApprFormUtils.setCalcFieldAfter(rowIndexes, this.getModel());

                DecAdjApprFormUtils.setOverStandardType(rowIndexes, this.getView(), this.getModel());
                DecAdjApprFormUtils.updateFormatAmountResult(this.getView(), attributionType);
                // 格式化金额
                DecAdjApprFormUtils.updateCellFmt(rowIndexes, getView(), Lists.newArrayList("dy_amount"));
            }

        } else if ("dy_grade".equals(propertyName)) {
            // Rank-use flags are captured before the grade change is applied, so checkItemUseRank
            // can tell whether the rank was set by the user.
            Map<Long, Map<Long, Boolean>> itemUseRankFlag =
                    DecAdjApprFormUtils.getItemUseRankFlag(rowIndexes, this.getModel());

            boolean firstChange = setChangeFlagToTrue(rowIndexes, "dy_grade");
            if (firstChange) {
                // 然后需要更新金额
                DecAdjApprFormUtils.calcDataWhenGradeChange(rowIndexes, this.getModel());

                Map<Integer, Boolean> itemUseRankMap =
                        DecAdjApprFormUtils.checkItemUseRank(rowIndexes, this.getModel(), itemUseRankFlag);
                Boolean rankIsUserSetFlag = itemUseRankMap.get(rowIndexes[0]);
                if (!rankIsUserSetFlag) {
                    // 按薪等薪级重新计算金额
                    List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult =
                            DecAdjApprFormUtils.getStdAmountQueryResult(rowIndexes, this.getModel());
                    logger.info("dec entry grade change salary amount query result={}",
                            JSON.toJSONString(salaryStdAmountQueryResult));
                    DecAdjApprFormUtils.calcAmountByGradeOrRank(rowIndexes, this.getModel(), itemUseRankMap,
                            salaryStdAmountQueryResult);

                    // 计算原金额
                    DecAdjApprFormUtils.calcDecAdjFinalAmount(rowIndexes, getModel(), null);
                }
            }
        } else if ("dy_rank".equals(propertyName)) {
            // 按薪级重新计算金额
            boolean firstChange = setChangeFlagToTrue(rowIndexes, "dy_rank");
            if (firstChange) {
                Map<Integer, Boolean> itemUseRankMap = new HashMap<>(1);
                itemUseRankMap.put(rowIndexes[0], true);
                List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult =
                        DecAdjApprFormUtils.getStdAmountQueryResult(rowIndexes, this.getModel());
                logger.info("dec entry rank change salary amount query result={}",
                        JSON.toJSONString(salaryStdAmountQueryResult));
                DecAdjApprFormUtils.calcAmountByGradeOrRank(rowIndexes, this.getModel(), itemUseRankMap,
                        salaryStdAmountQueryResult);

                // 计算原金额
                DecAdjApprFormUtils.calcDecAdjFinalAmount(rowIndexes, getModel(), null);
            }
        } else if ("dy_currency".equals(propertyName)) {
            // Currency is recalculated by the decision-specific helper, then the amount cell and
            // amount text are reformatted.
            DecAdjApprFormUtils.calDataWhenDecCurrencyChange(rowIndexes, getView());
            // 格式化金额
            DecAdjApprFormUtils.updateCellFmt(rowIndexes, getView(), Lists.newArrayList("dy_amount"));
            DecAdjApprFormUtils.updateFormatAmountResult(this.getView(), attributionType);
        } else if (DecAdjApprConstants.KEY_EXCHANGERATEDATE.equals(propertyName)
            || DecAdjApprConstants.KEY_EXCTABLE.equals(propertyName)) {
            // 汇率日期、汇率表发生变化后更新视图
            DecAdjApprFormUtils.updateEntryRowData(this.getView());
            getView().updateView("adjapprdetailentry");

        } else if ("dy_frequency".equals(propertyName)) {
            DecAdjApprFormUtils.updateFormatAmountResult(this.getView(), attributionType);
        } else if ("dy_salbsed".equals(propertyName)) {
            // 检查并重置匹配的档案版本，后续只处理校验通过的行
            int[] checkPassedRows = checkAndResetFileVersionInBsed(rowIndexes);
            int[] needChangedRows = getNeedFireStdMatchRowWhenBsedChanged(checkPassedRows);
            if (needChangedRows.length > 0) {
                // 获取标准匹配成功的填充数据
                Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult = DecAdjApprFormUtils.getMatchStdResult(
                        needChangedRows, this.getModel(), MatchOperate.CHANGEBSED);
                logger.info("dec entry salbsed change match std result={}", JSON.toJSONString(matchStdResult));
                getFieldLockService().beginInit();
                DecAdjApprFormUtils.showMatchTipAndClearRelationField(rowIndexes, this.getView(), this.getModel(),
                        matchStdResult, MatchOperate.CHANGEBSED);
                if (getModel().getValue("dy_standarditem", rowIndexes[0]) == null) {
                    // Here the lock service is ended with all rows that passed the version check,
                    // while the adjustment branch passes only the rows that were re-matched.
                    getFieldLockService().endInit(true, checkPassedRows);
                    return;
                } else {
                    getFieldLockService().endInit(false, checkPassedRows);
                }
                // 将匹配结果填充进页面
                DecAdjApprFormUtils.setStdScmRelationInfoFromMatchResult(needChangedRows, this.getModel(),
                        matchStdResult);
                DecAdjApprFormUtils.setStdRelationInfo(needChangedRows, this.getModel(), matchStdResult);
                // Returns the rows whose grade or rank was changed by the match; only those are
                // queried for standard amounts and rank flags, while the amount reset covers all
                // re-matched rows.
                int[] gradeRankChangedRow =
                        DecAdjApprFormUtils.setStdGradeRankInfo(needChangedRows, this.getModel(), matchStdResult);

                // 获取算薪标准返回参数列表
                List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult =
                        DecAdjApprFormUtils.getStdAmountQueryResult(gradeRankChangedRow, this.getModel());
                Map<Long, Map<Long, Boolean>> itemUseRankFlag =
                        DecAdjApprFormUtils.getItemUseRankFlag(gradeRankChangedRow, this.getModel());
                Map<Integer, Boolean> itemUseRankMap =
                        DecAdjApprFormUtils.checkItemUseRank(gradeRankChangedRow, this.getModel(), itemUseRankFlag);
                // 重置金额
                DecAdjApprFormUtils.calcAmountByGradeOrRank(needChangedRows, this.getModel(), itemUseRankMap,
                        salaryStdAmountQueryResult);
                // 计算原金额
                DecAdjApprFormUtils.calcDecAdjFinalAmount(needChangedRows, this.getModel(), null);
                DecAdjApprFormUtils.setCalcFieldAfter(needChangedRows, this.getModel());
                // 设置为是否自动匹配到薪等薪级
                DecAdjApprFormUtils.setIsMatchStdGradeRankInfo(rowIndexes, this.getModel(), matchStdResult);
                // 设置超范围类型
                DecAdjApprFormUtils.setOverStandardType(needChangedRows, this.getView(), this.getModel());
                DecAdjApprFormUtils.setAdjFileVersionRelInfo(checkPassedRows, this.getModel(), matchStdResult);
                getFieldLockService().bizLock(rowIndexes);
            }
        } else if ("dy_adjfilevent".equals(propertyName)) {
            adjFileVersionChange(rowIndexes);
        }
    }

    /**
     * 档案版本变化后设置档案版本信息
     *
     * @param rowIndexes
     */
    private void adjFileVersionChange(int[] rowIndexes) {
        int currentRow = rowIndexes[0];
        DynamicObject adjFileVersion =
                (DynamicObject)getModel().getValue("dy_adjfilevent", currentRow);
        DecAdjApprFormUtils.setFileVersionInfo(adjFileVersion, currentRow, getModel(), "dy_", false);
    }

    /**
     * 按生效日期匹配档案版本并重置行上的档案版本和薪酬体系版本；匹配不到时清空相关字段
     * 
     * @param rowIndexes
     * @return int[] 匹配到档案版本的行
     */
    private int[] checkAndResetFileVersionInBsed(int[] rowIndexes) {
        ArrayList<Integer> checkPassedRow = Lists.newArrayListWithExpectedSize(rowIndexes.length);
        List<AdjFileMatchParam> checkParams = Lists.newArrayListWithExpectedSize(rowIndexes.length);

        String bsedKey = DecAdjApprCreateGridHelper.buildKey("salbsed");
        String adjFilevEntKey = DecAdjApprCreateGridHelper.buildKey("adjfilevent");
        String stdScmvEntKey = DecAdjApprCreateGridHelper.buildKey("stdscmvent");
        String depempEntKey = DecAdjApprCreateGridHelper.buildKey("depempent");
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow =
                    this.getModel().getEntryRowEntity("adjapprdetailentry", rowIndex);
            // A parameter is added for every row, filled only when a date exists, so rows without
            // a date carry no union id.
            final AdjFileMatchParam param = new AdjFileMatchParam();
            checkParams.add(param);
            final Date bsed = billEntryRow.getDate(bsedKey);
            if (bsed != null) {
                // The entry row id is the union id, which the loop below uses to find each row's
                // result.
                param.setUnionId(String.valueOf(billEntryRow.getLong("id")));
                param.setAdjFileBoId(billEntryRow.getLong("dy_adjfile.id"));
                param.setBsed(bsed);
                param.setBsled(bsed);
            }
        }

        AdjApprovalApplicationService service =
                (AdjApprovalApplicationService)DomainFactory.getInstance(AdjApprovalApplicationService.class);
        final Map<String, AdjfileMatchResult> resultMap =
                service.matchAdjFileVersionWithBsedForBill(checkParams, true, false);

        // Rows with no result keep their values and are not returned, so later matching skips
        // them.
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow =
                this.getModel().getEntryRowEntity("adjapprdetailentry", rowIndex);
            String unionId = String.valueOf(billEntryRow.getLong("id"));
            AdjfileMatchResult result = resultMap.get(unionId);
            if (null != result) {
                DynamicObject adjfileVersion = result.getAdjfileVersion();
                if (adjfileVersion != null) {
                    checkPassedRow.add(rowIndex);
                    DynamicObject stdScmNewDy = result.getStdScmVersion();
                    // Without a scheme version on that date, the row gets the no-scheme tip and
                    // its related fields cleared, but the row still counts as passed and keeps the
                    // new file version.
                    if (stdScmNewDy == null) {
                        SalaryStdMatchResultNew salaryStdMatchResultNew = new SalaryStdMatchResultNew();
                        salaryStdMatchResultNew.setStdTableNotFoundType(StdTabNotFoundType.NOSTDSCM_INBSED);
                        DecAdjApprFormUtils.showMatchTipAndClearRelationFieldOneRow(this.getView(),
                                MatchOperate.CHANGEBSED, rowIndex, billEntryRow, salaryStdMatchResultNew);
                    } else {
                        this.getModel().setValue(stdScmvEntKey, stdScmNewDy, rowIndex);
                    }
                    this.getModel().setValue(adjFilevEntKey, adjfileVersion, rowIndex);
                    this.getModel().setValue(depempEntKey, adjfileVersion.get("depemp"), rowIndex);
                } else {
                    // Without a file version on that date, the tip is shown and the standard item,
                    // version and scheme fields are emptied.
                    ShowMatchTipHelper.showFileMatchTip(result, getView(), false);
                    this.getModel().setValue("dy_standarditem", null, rowIndex);
                    this.getModel().setValue(adjFilevEntKey, null, rowIndex);
                    this.getModel().setValue(stdScmvEntKey, null, rowIndex);
                }
            }
        }
        return checkPassedRow.stream().mapToInt(o -> o).toArray();
    }

    /**
     * @param rowIndexes
     * @return 有生效日期和标准项目、需要重新匹配标准的行
     */
    private int[] getNeedFireStdMatchRowWhenBsedChanged(int[] rowIndexes) {
        ArrayList<Integer> needFireChangeRows = Lists.newArrayListWithExpectedSize(rowIndexes.length);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow =
                this.getModel().getEntryRowEntity("adjapprdetailentry", rowIndex);
            if (billEntryRow.getDate("dy_salbsed") != null
                && billEntryRow.getDynamicObject("dy_standarditem") != null) {
                needFireChangeRows.add(rowIndex);
            }
        }
        return needFireChangeRows.stream().mapToInt(o -> o).toArray();
    }

    /**
     * 计算方式为薪等薪级时，设置薪等薪级并重新计算金额等数据
     *
     * @param rowIndexes 变化的行
     * @param matchStdResult 匹配结果
     * @param operateType 操作类型，如 calctypeChange，可为空
     */
    private void setEntryRowDataIfCalTypeIsGradeRank(int[] rowIndexes,
            Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult, String operateType) {
        // 设置薪等薪级信息
        DecAdjApprFormUtils.setStdGradeRankInfo(rowIndexes, this.getModel(), matchStdResult);
        // 去重新计算金额了
        List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult =
                DecAdjApprFormUtils.getStdAmountQueryResult(rowIndexes, this.getModel());
        Map<Long, Map<Long, Boolean>> itemUseRankFlag =
                DecAdjApprFormUtils.getItemUseRankFlag(rowIndexes, this.getModel());
        Map<Integer, Boolean> itemUseRankMap =
                DecAdjApprFormUtils.checkItemUseRank(rowIndexes, this.getModel(), itemUseRankFlag);
        DecAdjApprFormUtils.calcAmountByGradeOrRank(rowIndexes, this.getModel(), itemUseRankMap,
                salaryStdAmountQueryResult);

        // 计算原金额
        DecAdjApprFormUtils.calcDecAdjFinalAmount(rowIndexes, getModel(), null);
        DecAdjApprFormUtils.setCalcFieldAfter(rowIndexes, this.getModel());
        // 调整金额逻辑
        DecAdjApprFormUtils.calcAdjAmountWithChangeData("3", "calcWithAmount", rowIndexes, this.getModel(), null,
            operateType);
        // 设置为是否自动匹配到薪等薪级
        DecAdjApprFormUtils.setIsMatchStdGradeRankInfo(rowIndexes, this.getModel(), matchStdResult);
        // 设置超范围类型
        DecAdjApprFormUtils.setOverStandardType(rowIndexes, this.getView(), this.getModel());
        // 设置计算方式是薪等薪级设置金额区间
        DecAdjApprFormUtils.setAmountStdRangeIfCalTypeIsGradeRank(rowIndexes, this.getView());
        // 按各行计算方式设置字段是否可编辑
        DecAdjApprFormUtils.setFieldEnableWithCalcType(rowIndexes, this.getModel(), this.getView());
    }

    /**
     * Guards three operations. Adding people needs required header fields, no add already running
     * in the background, and a saved bill before the file list opens. Import and export need
     * required fields and save the bill first only while audit status is A and bill status is not
     * E. Batch copy needs required fields and at least one selected row.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();

        // 新增人员
        if ("donothing_addperson".equals(operateKey)) {
            // 校验定调薪基础信息中的必填字段
            if (DecAdjApprFormUtils.validateAdjApprBillMustInput(getView(), source)) {
                args.setCancel(true);
                return;
            }
            // 添加人员时，需要校验是否正在后台执行添加人员操作
            if ("true".equals(getView().getPageCache().get(CACHE_KEY_IS_ADD_PERSON_NOW))) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("正在后台添加人员，请稍后重试。",
                        "DecAdjApprovalDetailPlugin_11", "swc-hcdm-formplugin"));
                return;
            }
            // 添加人员前先保存单据
            DecAdjApprFormUtils.doSaveBeforeDoOperation(getView());
            // 添加档案
            showAdjFileF7(args);
        }
        // 导入 或 导出
        else if ("donothing_import".equals(operateKey)
            || "donothing_export".equals(operateKey)) {
            // 导入、导出文件前，校验定调薪基础信息中的必填字段
            if (DecAdjApprFormUtils.validateAdjApprBillMustInput(getView(), source)) {
                args.setCancel(true);
                return;
            }
            DynamicObject dataEntity = getModel().getDataEntity();
            boolean isSaveStatus = "A".equals(dataEntity.getString("auditstatus"));
            boolean isAuditNotPassStatus = "E".equals(dataEntity.getString("billstatus"));
            // A bill in audit status A is saved before import or export, except when its bill
            // status is E, where nothing is saved.
            if (isSaveStatus) {
                if (isAuditNotPassStatus) {
                    // 审核未通过时不保存
                    return;
                }
                // 保存单据
                DecAdjApprFormUtils.doSaveBeforeDoOperation(getView());
            }
        } else if ("donothing_copyentryrow".equals(operateKey)) {
            // 批量复制时需要校验定调薪基础信息中必录字段
            if (DecAdjApprFormUtils.validateAdjApprBillMustInput(getView(), source)) {
                args.setCancel(true);
                return;
            }
            // 批量复制时需要校验所选行信息
            EntryGrid entryGrid = getControl("adjapprdetailentry");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "DecAdjApprovalDetailPlugin_8", "swc-hcdm-formplugin"));
                args.setCancel(true);
                return;
            }

        }
    }

    /**
     * Stores the configuration id from the show parameter on the bill, saves the bill and its
     * detail data, updates the bill number label and tab name, and drops "changedEntryRow" because
     * those rows are now saved.
     */
    private void doSaveBeforeDoOperation() {
        // 获取调整字段配置
        Long adjFieldCfgId =
            (Long)getView().getFormShowParameter().getCustomParam("adjfieldcfgid");
        getModel().setValue("adjfieldcfg", adjFieldCfgId);
        // 保存单据和明细数据
        DecAdjApprFormUtils.saveEntryDataBeforeAddFile(getView(), getModel());
        DecAdjApprFormUtils.changeLabelWhenBillnoChange(getView());
        UpdateTabNameHelper.updateTabName(getView(), "billno");
        // 清空changedEntryRow
        getView().getPageCache().remove("changedEntryRow");
    }

    /**
     * Opens the multi-select list of adjustment files for adding people. The country check may
     * cancel the operation. The bill's organization, effective date (formatted yyyy-MM-dd), bill
     * id and add-person marker are passed as parameters. Closing the list returns to
     * closedCallBack with CALLBACKID_CLOSE_ADJF7.
     */
    private void showAdjFileF7(BeforeDoOperationEventArgs args) {
        ListShowParameter lsp = ShowFormHelper.createShowListForm("hcdm_adjfileinfof7", true);
        ListFilterParameter listFilterParameter = lsp.getListFilterParameter();
        lsp.setFormId("hcdm_adjfilelistf7");
        lsp.setMultiSelect(true);
        // 过滤国家
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        if (CountryHelper.checkInvalidAndSetFilter(this, null, "hcdm_adjfileinfo", qFilters, true)) {
            args.setCancel(true);
            return;
        }
        Date effectiveDate = (Date)getModel().getValue("effectivedate");
        long orgId = getModel().getDataEntity().getLong("org.id");
        // 传入定调薪单据所属组织的ID
        lsp.setCustomParam("apprBillOrgId", String.valueOf(orgId));
        if (effectiveDate != null) {
            lsp.setCustomParam("effectiveDate",
                new SimpleDateFormat("yyyy-MM-dd").format(effectiveDate));
        }
        lsp.setListFilterParameter(listFilterParameter);
        lsp.setCloseCallBack(new CloseCallBack(this, CALLBACKID_CLOSE_ADJF7));
        lsp.setCaption(ResManager.loadKDString("请添加定调薪人员", "DecAdjApprovalDetailPlugin_2", "swc-hcdm-formplugin"));
        Long billid = (Long)getModel().getDataEntity().getPkValue();
        lsp.setCustomParam("billid", String.valueOf(billid));
        // 标记此次选人用于新增人员
        lsp.setCustomParam("addPersonFlag", Boolean.toString(true));
        lsp.setCustomParam("isHistoryPage", true);
        getView().showForm(lsp);
    }

    /**
     * Handles the file list's return. A Map result carries selected rows and an effective date; a
     * bare row collection carries only rows and keeps the bill date. More than ADD_PERSON_SIZE
     * rows are rejected. The date goes into "tempeffectivedate" for checkAdjFile. If items are
     * missing from a file's structure, the ids are cached and a confirmation is shown; otherwise
     * the files are added.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (CALLBACKID_CLOSE_ADJF7.equals(actionId) && returnData != null) {
            ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
            Date bsed = getModel().getDataEntity().getDate("effectivedate");
            if (returnData instanceof Map) {
                Map<String, Object> map = (Map<String, Object>)returnData;
                selectedRows = (ListSelectedRowCollection)map.get("selectedRows");
                // The returned date may be null; in that case "tempeffectivedate" is set to null
                // and restored from the bill's effectivedate after the check.
                bsed = (Date)map.get("bsed");
            } else if (returnData instanceof ListSelectedRowCollection) {
                selectedRows = (ListSelectedRowCollection)returnData;
            }

            // 限制一次性添加的人员数量
            if (selectedRows.size() > ADD_PERSON_SIZE) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("添加定调薪人员，请确保数据量不超过{0}条。", "DecAdjApprovalDetailPlugin_9",
                                        "swc-hcdm-formplugin", ADD_PERSON_SIZE));
                return;
            }
            Object[] primaryKeyObjs = selectedRows.getPrimaryKeyValues();
            getModel().setValue("tempeffectivedate", bsed);
            List<String> tipsMessageList = checkAdjFile(primaryKeyObjs);
            // 恢复默认值
            if (getModel().getValue("tempeffectivedate") == null) {
                getModel().setValue("tempeffectivedate", getModel().getValue("effectivedate"));
            }
            // 若有定调薪结构里没对应的项目，则提示确认信息，确认后再添加
            if (CollectionUtils.isNotEmpty(tipsMessageList)) {
                // The selected ids are kept in the page cache as JSON because the confirmation
                // answer arrives in a later request through confirmCallBack.
                getView().getPageCache().put(CACHE_KEY_ADD_PERSON_IDS, JSON.toJSONString(primaryKeyObjs));
                String title = ResManager.loadKDString("所添加人员薪酬结构未包含基本信息中所选择的定调薪项目，是否继续？",
                        "DecAdjApprovalDetailPlugin_6", "swc-hcdm-formplugin");
                this.getView().showConfirm(title, StringUtils.join(tipsMessageList.toArray(),
                        "\r\n"), MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(CALLBACKID_STDITEM));
            } else {
                // 数量达到2000时切换成异步
                handleAdjFile(primaryKeyObjs, ASYNC_SIZE);
            }
        } else if ("callbackid_close_adjpro".equals(actionId)) {
            // 重新更新视图
            getView().updateView("adjapprdetailentry");
        }
    }

    /**
     * On a Yes answer to the missing-item confirmation, reads the cached file ids back and
     * continues the add with the same ASYNC_SIZE threshold; other answers and callback ids do
     * nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        String callBackId = event.getCallBackId();
        // 定调薪结构与基本信息中所选定调薪项目不一致时，用户确认后继续添加人员
        if (MessageBoxResult.Yes.equals(result)) {
            switch (callBackId) {
                case CALLBACKID_STDITEM:
                    IPageCache pageCache = getView().getPageCache();
                    String fileIds = pageCache.get(CACHE_KEY_ADD_PERSON_IDS);
                    if (StringUtils.isNotEmpty(fileIds)) {
                        Object[] primaryKeyObjs = JSON.parseObject(fileIds, Object[].class);
                        // 数量达到2000时切换成异步
                        handleAdjFile(primaryKeyObjs, ASYNC_SIZE);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 判断所选档案的定调薪结构，是否包含基本信息中的定调薪项目
     *
     * @param primaryKeyObjs
     * @return 不包含时的提示信息
     */
    private List<String> checkAdjFile(Object[] primaryKeyObjs) {
        BasedataProp adjFileProp = (BasedataProp)getModel().getProperty("dy_adjfile");
        BasedataProp stdItemProp = (BasedataProp)getModel().getProperty("dy_standarditem");
        List<Object> primaryKeyList = Arrays.asList(primaryKeyObjs);

        // 所添加人员薪酬结构未包含基本信息中所选择的定调薪项目
        List<String> tipsMessageList = new ArrayList<>(100);
        String detailMsg =
                ResManager.loadKDString("档案编号（%1$s）：%2$s（%3$s）的薪酬结构未包含“%4$s”。", "DecAdjApprovalDetailPlugin_7",
                        "swc-hcdm-formplugin");
        DynamicObjectCollection stdItemList = (DynamicObjectCollection)this.getModel().getValue("stditem");
        // 分批次查询 定调薪档案信息
        List<List<Object>> partPrimaryKeyIds =
                Lists.partition(primaryKeyList, AdjPersonPackageHelper.calBatchSize(stdItemList.size()));
        // "tempeffectivedate" holds the date chosen in the file list; when empty the bill's
        // effectivedate is used.
        Date effectiveDate = getModel().getDataEntity().getDate("tempeffectivedate");
        if (effectiveDate == null) {
            effectiveDate = getModel().getDataEntity().getDate("effectivedate");
        }
        for (List<Object> subPartPkIds : partPrimaryKeyIds) {
            Map<Object, DynamicObject> partFileObjMap =
                    this.getModel().loadReferenceDataBatch((DynamicObjectType)adjFileProp.getComplexType(),
                            subPartPkIds.toArray());
            // 根据定调薪档案信息以及定调薪日期查询出结构信息
            List<AddFileReturnData> returnDataList =
                    DecAdjApprGridHelper.getAddAdjFileReturnData(partFileObjMap, effectiveDate);
            // 按档案版本分组
            Map<Long, List<AddFileReturnData>> adjFileMap =
                    returnDataList.stream().collect(Collectors.groupingBy(AddFileReturnData::getAdjFileVId));
            // 基本信息中的标准项目在档案结构中不存在的，记录下来提示给用户
            Map<Long, List<Long>> adjFileToItemMap = new HashMap<>(16);
            for (Map.Entry<Long, List<AddFileReturnData>> entry : adjFileMap.entrySet()) {
                List<AddFileReturnData> entryValue = entry.getValue();
                List<Long> stdItemIdList =
                        entryValue.stream().map(AddFileReturnData::getStandardItemId).collect(Collectors.toList());
                List<Long> billStdItemIdList = stdItemList.stream().map(item -> item.getLong("fbasedataid.id"))
                        .collect(Collectors.toList());
                // Removes from the bill's item list every item the version already contains,
                // leaving only the missing ones.
                billStdItemIdList.removeIf(stdItemIdList::contains);
                if (CollectionUtils.isNotEmpty(billStdItemIdList)) {
                    adjFileToItemMap.put(entry.getKey(), billStdItemIdList);
                }
            }

            logger.info("adjFileToItemMap size={}, adjFileToItemMap is {}.", adjFileToItemMap.size(),
                    JSON.toJSONString(adjFileToItemMap));
            // 拼接错误提示信息
            List<Long> itemIdList = new ArrayList<>(10);
            adjFileToItemMap.values().forEach(itemIdList::addAll);
            // Loads all missing item objects of the batch in one call so their names can be placed
            // into messages.
            Map<Object, DynamicObject> stdItemObjMap =
                    this.getModel().loadReferenceDataBatch((DynamicObjectType)stdItemProp.getComplexType(),
                            itemIdList.toArray());
            // A true result means the message limit was passed, so later batches are not checked.
            if (assembleTipMessage(tipsMessageList, detailMsg, partFileObjMap, adjFileToItemMap, stdItemObjMap)) {
                return tipsMessageList.stream().distinct().collect(Collectors.toList());
            }
        }
        return tipsMessageList.stream().distinct().collect(Collectors.toList());
    }

    /**
     * 组装校验结果
     * 
     * @param tipsMessageList
     * @param detailMsg
     * @param partFileObjMap
     * @param adjFileToItemMap
     * @param stdItemObjMap
     * @return 提示信息超过100条时返回true
     */
    private boolean assembleTipMessage(List<String> tipsMessageList, String detailMsg,
            Map<Object, DynamicObject> partFileObjMap, Map<Long, List<Long>> adjFileToItemMap,
            Map<Object, DynamicObject> stdItemObjMap) {
        for (Map.Entry<Long, List<Long>> entry : adjFileToItemMap.entrySet()) {
            Long adjFileId = entry.getKey();
            DynamicObject adjFileDy = partFileObjMap.get(adjFileId);
            if (adjFileDy == null) {
                logger.error("adjFileId = {} ,adjFileDy is null", adjFileId);
                continue;
            }
            String adjFileNumber = adjFileDy.getString("number");
            String personName = adjFileDy.getString("person.name");
            String employeeNumber = adjFileDy.getString("employee.empnumber");
            List<Long> itemList = entry.getValue();
            for (Long itemId : itemList) {
                DynamicObject obj = stdItemObjMap.get(itemId);
                if (obj == null) {
                    logger.error("itemId = {} ,itemDy is null", itemId);
                    continue;
                }
                String message = String.format(Locale.ROOT, detailMsg, adjFileNumber, personName, employeeNumber,
                        obj.getString("name"));
                tipsMessageList.add(message);
                // 提示信息超过100条时停止
                if (tipsMessageList.size() > 100) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 添加人员档案，数量达到asyncSize时改为异步处理
     * 
     * @param primaryKeyObjs
     * @param asyncSize
     */
    public void handleAdjFile(Object[] primaryKeyObjs, int asyncSize) {
        if (primaryKeyObjs.length >= asyncSize) {
            handleAdjFileAsync(primaryKeyObjs);
            return;
        }
        Map<String, List<String>> adjFileNumberMap = insertEntryData(primaryKeyObjs);
        List<String> successAdjFileNumberList = adjFileNumberMap.get("successAdjFileNumber");
        List<String> failedAdjFileNumberList = adjFileNumberMap.get("failedAdjFileNumber");
        // 有添加成功的人员时更新单据
        if (CollectionUtils.isNotEmpty(successAdjFileNumberList)) {
            // 单据状态为草稿
            getModel().setValue("isdraft", YesOrNoEnum.YES.getCode());
            // 更新总人次
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            // The total is counted from stored persons rather than added up, so people already on
            // the bill are included.
            int adjPersonCount = DecAdjApprGridHelper.getAdjApprPersonCount((Long)pkValue);
            getModel().setValue("totalperson", adjPersonCount);
            // 单据保存进数据库
            serviceHelper.saveOne(getModel().getDataEntity(true));
        }
        // 添加失败的人员档案给出提示
        if (CollectionUtils.isNotEmpty(failedAdjFileNumberList)) {
            String attributionType = DecAdjApprGridHelper.getAttributionType(getModel());
            // 定薪or调薪
            String attributionTypeName = AdjAttributionType.getByCode(attributionType).getDisplayName();
            String title = ResManager.loadKDString("添加%1$s人员失败。", "DecAdjApprovalDetailPlugin_3",
                    "swc-hcdm-formplugin");
            title = String.format(Locale.ROOT, title, attributionTypeName);
            // 提示明细信息
            List<String> errorMsgList = new ArrayList<>(failedAdjFileNumberList.size());
            for (String failedAdjFileNumber : failedAdjFileNumberList) {
                String errorMsg = String.format(Locale.ROOT,
                        ResManager.loadKDString("档案%1$s添加失败。", "DecAdjApprovalDetailPlugin_4", "swc-hcdm-formplugin"),
                        failedAdjFileNumber);
                errorMsgList.add(errorMsg);
            }
            String operationName =
                    ResManager.loadKDString("添加%1$s人员。", "DecAdjApprovalDetailPlugin_5", "swc-hcdm-formplugin");
            operationName = String.format(Locale.ROOT, operationName, attributionTypeName);
            FormShowParameter parameters =
                    SWCShowFormServiceHelper.getOperationResultParameter(operationName, title, errorMsgList);
            getView().showForm(parameters);
        }
        // 清除changedEntryRow
        getView().getPageCache().remove("changedEntryRow");
        getView().getPageCache().remove(CACHE_KEY_ADD_PERSON_IDS);
        getView().updateView("adjapprdetailentry");
    }

    /**
     * 创建后台任务，异步添加人员档案
     * 
     * @param primaryKeyObjs
     */
    private void handleAdjFileAsync(Object[] primaryKeyObjs) {
        IDataModel billModel = this.getModel();
        DynamicObject dataEntity = billModel.getDataEntity(true);
        Object pkValue = dataEntity.getPkValue();
        // 单据未保存时不处理
        if ((Long)pkValue == 0L) {
            return;
        }
        // 获取标准项目列表
        DynamicObjectCollection stdItemList = dataEntity.getDynamicObjectCollection("stditem");
        String pageId = this.getView().getPageId();
        // Background tasks are tied to the main view's page when there is one, otherwise to this
        // page.
        String rootPageId = ObjectUtils.isEmpty(this.getView().getMainView()) ? pageId
                : this.getView().getMainView().getPageId();
        String bgTaskName = ResManager.loadKDString("员工定调薪申请单添加人员", "DecAdjApprovalDetailPlugin_12",
                "swc-hcdm-formplugin");
        Map<String, Object> params = new HashMap<>(16);
        String taskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_hcdm_adjaddperson", bgTaskName,
                true, rootPageId, pageId, params);
        HRBackgroundTaskHelper.getInstance().showBaskgroundTask(taskId);
        initProgress(taskId, primaryKeyObjs.length, stdItemList.size(), params);
        AdjPersonPackageHelper.showProgressForm(this.getView(), params);
        // 添加人员中标志
        getView().getPageCache().put(CACHE_KEY_IS_ADD_PERSON_NOW, Boolean.TRUE.toString());
        Map<String, Object> dynamicObjectTypeMap = AdjPersonPackageHelper.getBillType(billModel);
        // Cached changed rows and pending ids are dropped before the thread starts, since the
        // background run saves directly to the database.
        getView().getPageCache().remove("changedEntryRow");
        getView().getPageCache().remove(CACHE_KEY_ADD_PERSON_IDS);
        RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("GET_DO_ADD_ADJ_PERSON_POOL",
            () -> {
                RequestContext.copyAndSet(ctx);
                logger.info("insertEntryDataAsync, traceId = {}", ctx.getTraceId());
                insertEntryDataAsync(taskId, pageId, primaryKeyObjs, dataEntity, dynamicObjectTypeMap,
                    stdItemList.size(), this.getView());
            });
    }

    /**
     * Pool-thread worker that inserts the files batch by batch. Each group from
     * intelligentBatchCalculator is passed through extension plugins and saved in its own new
     * transaction, after which the bill's total and draft flag are updated. Progress is reported
     * after every batch, and the busy flag is cleared at the end when the page still matches.
     */
    private void insertEntryDataAsync(String taskId, String pageId, Object[] primaryKeyObjs, DynamicObject dataEntity,
                                      Map<String, Object> dynamicObjectTypeMap, int itemCount, IFormView curPageView) {
        // 分批次查询 定调薪档案信息
        List<Object> primaryKeyList = Arrays.asList(primaryKeyObjs);
        List<List<Object>> partPrimaryKeyIds =
                Lists.partition(primaryKeyList, AdjPersonPackageHelper.calBatchSize(itemCount));
        int fail = 0;
        int success = 0;
        String attributionType = DecAdjApprGridHelper.getAttributionType(dataEntity);
        DynamicObjectType dTypeMap = (DynamicObjectType)dynamicObjectTypeMap.get("adjFilePropType");
        long billId = dataEntity.getLong("id");
        // 根据批次进行循环查询定调薪信息
        long startTime = System.currentTimeMillis();
        new DetailFlatStructureService();
        for (int index = 0; index < partPrimaryKeyIds.size(); index++) {
            List<Object> subPartPkIds = partPrimaryKeyIds.get(index);
            // 本批次处理的档案信息
            List<FileBeanForAddPerson> fileBeans = new ArrayList<>(subPartPkIds.size());
            int scuTemp = 0;
            try {
                Map<Object, DynamicObject> fileObjMap =
                        AdjPersonPackageHelper.loadReferenceDataBatch(dTypeMap, subPartPkIds.toArray());
                Set<Long> adjFileBoIds = new HashSet<>(16);
                for (DynamicObject adjFileDy : fileObjMap.values()) {
                    adjFileBoIds.add(adjFileDy.getLong("boid"));
                }
                // 查询当前单据下，定调薪档案已有的定调薪人员
                DynamicObject[] adjPersonDyDb = AdjPersonPackageHelper.getAdjPersonDyObjs(billId, adjFileBoIds);
                // Persons already stored for these files, keyed by file id; when two share a key
                // the later one is kept.
                Map<Long, DynamicObject> dbPersonMap = Arrays.stream(adjPersonDyDb)
                        .collect(Collectors.toMap(obj -> obj.getLong("adjfile.id"), Function.identity(), (o1, o2) -> o2));
                // 组装明细信息
                Map<Long, List<DynamicObject>> flatStructFromDb = AdjPersonPackageHelper.setDecAdjApprEntryInfo(
                        fileObjMap, fileBeans, dataEntity, dynamicObjectTypeMap, new HashMap<>(), adjPersonDyDb);

                // 智能批量处理算法
                List<List<Map.Entry<Long, List<DynamicObject>>>> personDyObjLists =
                        AdjPersonPackageHelper.intelligentBatchCalculator(flatStructFromDb);
                for (List<Map.Entry<Long, List<DynamicObject>>> dyObjList : personDyObjLists) {
                    if (CollectionUtils.isNotEmpty(dyObjList)) {
                        List<DynamicObject> detailObjList = new ArrayList<>(10);
                        List<DynamicObject> dbPersonObjList = Lists.newArrayListWithExpectedSize(dyObjList.size());
                        for (Map.Entry<Long, List<DynamicObject>> entry : dyObjList) {
                            // 汇总明细信息
                            detailObjList.addAll(entry.getValue());
                            if (dbPersonMap.get(entry.getKey()) != null) {
                                dbPersonObjList.add(dbPersonMap.get(entry.getKey()));
                            }
                        }
                        // 触发扩展插件并转换为人员对象
                        DynamicObject[] finalPersonObjArr = setEntryWithExtNew(detailObjList, dbPersonObjList.toArray(new DynamicObject[0]), attributionType);
                        // requiresNew commits each group on its own, so groups saved earlier in
                        // the batch stay saved if a later group fails.
                        TXHandle txHandle = TX.requiresNew();
                        try {
                            // 保存定调薪人员信息
                            DecAdjApprGridHelper.saveAdjApprPerson(Lists.newArrayList(finalPersonObjArr));
                            int adjPersonCount = DecAdjApprGridHelper.getAdjApprPersonCount(billId);
                            // 更新单据的人员总数，并标记为草稿
                            DecAdjApprGridHelper.updateAdjBill(billId, adjPersonCount, YesOrNoEnum.YES.getCode());
                        } catch (Exception e) {
                            logger.error("save adj appr person async", e);
                            txHandle.markRollback();
                            throw e;
                        } finally {
                            txHandle.close();
                        }
                        // Counts files in the groups that were saved. Example: a batch of 500
                        // files whose saved groups cover 480 adds 480 to success and 20 to fail.
                        scuTemp += dyObjList.size();
                    }
                }
                success += scuTemp;
                fail += (subPartPkIds.size() - scuTemp);
            } catch (Exception e) {
                logger.error("insert entry data async failed", e);
                success += scuTemp;
                fail += (subPartPkIds.size() - scuTemp);
            } finally {
                // 更新进度
                updateProgress(taskId, primaryKeyList.size(), success, fail, index == partPrimaryKeyIds.size() - 1,
                        itemCount);
            }
        }

        // The busy flag is cleared only through the view that started the run and only while its
        // page id still matches.
        if (curPageView != null && StringUtils.equals(pageId, curPageView.getPageId())) {
            curPageView.getPageCache().remove(DecAdjApprovalDetailPlugin.CACHE_KEY_IS_ADD_PERSON_NOW);
        }
        logger.info("insert entry save adj person async it takes total {}ms.",
                System.currentTimeMillis() - startTime);
    }

    /**
     * 同步添加人员档案并保存定调薪人员
     *
     * @param  primaryKeyObjs
     * @return 添加成功和失败的档案编号
     */
    private Map<String, List<String>> insertEntryData(Object[] primaryKeyObjs) {
        Map<String, List<String>> adjFileNumberMap = new HashMap<>(2);
        // 单据未保存时不处理
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        if ((Long)pkValue == 0L) {
            return adjFileNumberMap;
        }
        String attributionType = DecAdjApprGridHelper.getAttributionType(getModel());
        // 分批次查询 定调薪档案信息
        List<Object> primaryKeyList = Arrays.asList(primaryKeyObjs);
        DynamicObjectCollection stdItemList = (DynamicObjectCollection)this.getModel().getValue("stditem");
        List<List<Object>> partPrimaryKeyIds =
                Lists.partition(primaryKeyList, AdjPersonPackageHelper.calBatchSize(stdItemList == null ? 0 : stdItemList.size()));
        List<String> failedAdjFileNumberList = new ArrayList<>(10);
        List<String> successAdjFileNumberList = new ArrayList<>(10);
        // 根据批次进行循环查询定调薪信息
        long startTime = System.currentTimeMillis();
        Map<String, Object> dynamicObjectTypeMap = AdjPersonPackageHelper.getBillType(getModel());
        DynamicObjectType adjFilePropType = (DynamicObjectType)dynamicObjectTypeMap.get("adjFilePropType");
        long billId = this.getModel().getDataEntity(true).getLong("id");
        for (List<Object> subPartPkIds : partPrimaryKeyIds) {
            // 本批次处理的档案信息
            List<FileBeanForAddPerson> fileBeans = new ArrayList<>(subPartPkIds.size());
            List<String> batchSuccessNumbers = new ArrayList<>(subPartPkIds.size());
            try {
                Map<Object, DynamicObject> fileObjMap =
                        AdjPersonPackageHelper.loadReferenceDataBatch(adjFilePropType, subPartPkIds.toArray());
                Set<Long> adjFileBoIds = new HashSet<>(16);
                Map<Long, String> boIdNumberMap = new HashMap<>(16);
                for (DynamicObject adjFileDy : fileObjMap.values()) {
                    adjFileBoIds.add(adjFileDy.getLong("boid"));
                    boIdNumberMap.put(adjFileDy.getLong("boid"), adjFileDy.getString("number"));
                }
                // 查询当前单据下，定调薪档案已有的定调薪人员
                DynamicObject[] adjPersonDyDb = AdjPersonPackageHelper.getAdjPersonDyObjs(billId, adjFileBoIds);
                Map<Long, DynamicObject> dbPersonMap = Arrays.stream(adjPersonDyDb)
                        .collect(Collectors.toMap(obj -> obj.getLong("adjfile.id"), Function.identity(), (o1, o2) -> o2));
                // 组装明细信息
                Map<Long, List<DynamicObject>> flatStructFromDb = AdjPersonPackageHelper.setDecAdjApprEntryInfo(
                        fileObjMap, fileBeans, getModel().getDataEntity(true), dynamicObjectTypeMap, new HashMap<>(), adjPersonDyDb);
                // 智能批量处理算法
                List<List<Map.Entry<Long, List<DynamicObject>>>> personDyObjLists =
                        AdjPersonPackageHelper.intelligentBatchCalculator(flatStructFromDb);
                for (List<Map.Entry<Long, List<DynamicObject>>> dyObjList : personDyObjLists) {
                    if (CollectionUtils.isNotEmpty(dyObjList)) {
                        List<DynamicObject> detailObjList = new ArrayList<>(10);
                        List<DynamicObject> dbPersonObjList = Lists.newArrayListWithExpectedSize(dyObjList.size());

                        for (Map.Entry<Long, List<DynamicObject>> entry : dyObjList) {
                            // 汇总明细信息
                            detailObjList.addAll(entry.getValue());
                            if (dbPersonMap.get(entry.getKey()) != null) {
                                dbPersonObjList.add(dbPersonMap.get(entry.getKey()));
                            }
                        }
                        // 触发扩展插件并转换为人员对象
                        DynamicObject[] finalPersonObjArr = setEntryWithExtNew(detailObjList,
                                dbPersonObjList.toArray(new DynamicObject[0]), attributionType);
                        TXHandle txHandle = TX.required();
                        try {
                            // 保存定调薪人员信息
                            DecAdjApprGridHelper.saveAdjApprPerson(Arrays.asList(finalPersonObjArr));
                        } catch (Exception e) {
                            logger.error("save adj appr person", e);
                            txHandle.markRollback();
                            throw e;
                        } finally {
                            txHandle.close();
                        }
                        // After each saved group, the file numbers of that group are added to the
                        // success list.
                        for (Map.Entry<Long, List<DynamicObject>> entry : dyObjList) {
                            String savedNumber = boIdNumberMap.get(entry.getKey());
                            batchSuccessNumbers.add(savedNumber);
                            successAdjFileNumberList.add(savedNumber);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("insert entry data failed", e);
                // When the batch fails, its unsaved file numbers go to the failed list, so
                // handleAdjFile can name them in the result form.
                fileBeans.stream().map(FileBeanForAddPerson::getNumber)
                        .filter(number -> !batchSuccessNumbers.contains(number))
                        .forEach(failedAdjFileNumberList::add);
            }
        }
        logger.info("insert entry save adj person it takes total {}ms.", System.currentTimeMillis() - startTime);
        adjFileNumberMap.put("failedAdjFileNumber", failedAdjFileNumberList);
        adjFileNumberMap.put("successAdjFileNumber", successAdjFileNumberList);
        return adjFileNumberMap;
    }

    /**
     * Runs both extension points in order. The flat-structure event receives the detail list
     * itself, so plugins can change the rows before conversion. The rows are then merged with
     * stored persons into person objects. The second event gets a copied list, so plugins may
     * change those objects but adding or removing list items does not change the returned array.
     */
    private DynamicObject[] setEntryWithExtNew(List<DynamicObject> detailList,
                                         DynamicObject[] adjPersonDyDbList, String adjAttributionType) {
        AfterF7PersonSelectWithFlatStructureEvent event = new AfterF7PersonSelectWithFlatStructureEvent(this);
        event.setDataList(detailList);
        event.setAdjAttributionType(adjAttributionType);
        // 将明细信息传递给扩展插件处理
        afterF7PersonSelectWithFlatStructureProxy.callAfter(plugin -> {
            plugin.onAfterF7PersonSelectWithFlatStructure(event);
            return null;
        });
        // 1. 转换为人员对象
        DynamicObject[] finalAdjPersonObjs = detailFlatStructureHelper.convertFlatStructureToPersonObj(detailList, adjPersonDyDbList);
        // 2. 将人员信息丢给插件
        AfterF7PersonSelectEvent eventOld = new AfterF7PersonSelectEvent(this);
        eventOld.setAdjPersonDyObjList(Lists.newArrayList(finalAdjPersonObjs));
        eventOld.setAdjAttributionType(adjAttributionType);
        afterF7PersonSelectProxy.callAfter(
                plugin -> {
                    plugin.onAfterF7PersonSelect(eventOld);
                    return null;
                });
        return finalAdjPersonObjs;
    }

    /**
     * A true result means linkage is disabled. Each call creates a proxy for disablePropertyChange
     * and lets a present extension fill the event's disabled columns. Any of the seven tracked
     * columns being listed returns true for every field that asks. Example: disabling only
     * "dy_frequency" also stops the dy_amount branch.
     */
    private boolean isTriggerPropertyChangeWithExt() {
        DecAdjPropertyChangeEvent decAdjPropertyChangeEvent = new DecAdjPropertyChangeEvent(this);
        HRPluginProxy<IDecAdjApprExtPlugin> proxy = HRPlugInProxyFactory.create(new DefaultDecAdjApprSupportPlugin(),
            IDecAdjApprExtPlugin.class,
            "kd.sdk.swc.hcdm.business.extpoint.adjapprbill.IDecAdjApprExtPlugin#disablePropertyChange", null);
        proxy.callReplaceIfPresent(plugin -> {
            plugin.disablePropertyChange(decAdjPropertyChangeEvent);
            return null;
        });
        Set<String> disableColumns = decAdjPropertyChangeEvent.getDisableColumns();
        if (CollectionUtils.isNotEmpty(disableColumns)
            && (disableColumns.contains("dy_standarditem")
                || disableColumns.contains("dy_currency")
                || disableColumns.contains("dy_frequency")
                || disableColumns.contains("dy_grade")
                || disableColumns.contains("dy_rank")
                || disableColumns.contains("dy_amount")
                || disableColumns.contains("dy_calctype"))) {
            return true;
        }
        return false;
    }

    /**
     * Only the file column is a link; clicking it opens that row's file.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        if ("dy_adjfile".equals(fieldName)) {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            DynamicObject entryRowEntity =
                    this.getModel().getEntryRowEntity("adjapprdetailentry", rowIndex);
            long fileId = entryRowEntity.getLong("dy_adjfile.id");
            // 跳转页面看档案
            jumpToFilePage(fileId);
        }
    }

    /**
     * 根据档案ID跳转到查看页面
     *
     * @param pkId 档案ID
     */
    private void jumpToFilePage(long pkId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hcdm_adjsalaryfileview");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("key_custom_param_fileid", String.valueOf(pkId));
        showParameter.setPageId(getView().getPageId() + pkId);
        String adjFileCaption = AdjFileFormHelper.getAdjFileCaption(pkId);
        if (SWCStringUtils.isNotEmpty(adjFileCaption)) {
            showParameter.setCaption(adjFileCaption);
        }
        getView().showForm(showParameter);
    }

    /**
     * Returns the person entity type loaded in the constructor; the grid, custom metadata and bill
     * entity type all use this one instance.
     */
    private DynamicObjectType initAdjApprPersonEntityType() {
        return this.entityType;
    }

    /**
     * Seeds the task progress with all files waiting and zero progress. The secondary total is
     * files times standard items, for example 3000 files and 4 items give 12000. The bean and task
     * id go into the same map later handed to the progress form.
     */
    private Map<String, Object> initProgress(String taskId, int total, int itemTotal, Map<String, Object> customData) {
        AdjBillProgressBean bean = new AdjBillProgressBean();
        bean.setStartTime(new Date());
        bean.setTotal(total);
        bean.setWait(total);
        bean.setProgress(0);
        // 进度条分母为 档案实体数*标准项目数
        bean.setOtherTotal(total * itemTotal);
        customData.put("add_adj_person_bean", bean);
        customData.put("taskId", taskId);
        HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, 0, "", customData);
        HRBackgroundTaskHelper.getInstance().feedbackStatus(taskId, "", "", customData);
        return customData;
    }

    /**
     * Rebuilds the progress bean from the task's custom data, or from a new bean with the given
     * total. The task's stored total wins over the argument. Progress is the handled share
     * truncated to an int: total 3000 with 1400 successes and 100 failures gives 50. A zero total
     * stops before any feedback, and the status becomes COMPLETED once every file is handled.
     */
    private void updateProgress(String taskId, int total, int success, int fail, boolean isEnd,
            int itemCount) {
        TaskResult taskResult = HRBackgroundTaskHelper.getInstance().getTaskResult(taskId);
        Map<String, Object> customData = new HashMap<>(16);
        if (taskResult != null && taskResult.getCustomData() != null) {
            customData = taskResult.getCustomData();
        }
        AdjBillProgressBean bean = (AdjBillProgressBean)customData.get("add_adj_person_bean");
        if (bean == null) {
            bean = new AdjBillProgressBean();
            bean.setTotal(total);
        }
        bean.setSuccess(success);
        bean.setFail(fail);
        total = bean.getTotal();
        bean.setWait(total - success - fail);
        // 进度条分母为 档案实体数*标准项目数
        bean.setOtherTotal(total * itemCount);
        if (isEnd) {
            bean.setEndTime(new Date());
        }
        if (total == 0) {
            return;
        }
        double deal = success + fail;
        double progress = deal / total * 100;
        bean.setProgress((int)progress);
        customData.put("add_adj_person_bean", bean);
        customData.put("taskId", taskId);
        HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, (int)progress, "", customData);
        String status = "";
        if (total == success + fail) {
            status = "COMPLETED";
            // Set after the progress feedback, so the bean reaches the status feedback at 100.
            bean.setProgress(100);
        }
        HRBackgroundTaskHelper.getInstance().feedbackStatus(taskId, status, "", customData);
    }

    /**
     * 获取明细字段锁定服务
     * 
     * @return
     */
    public AbstractFieldLockService getFieldLockService() {
        if (this.decAdjDetailLockService == null) {
            this.decAdjDetailLockService = new DecAdjDetailLockService(this.getView());
        }
        return this.decAdjDetailLockService;
    }

}
