/*
 * Edits a template whose rich-text content holds variable placeholders written in braces. A
 * variable map from property key to caption is fetched once from the application service and kept
 * as JSON in the page cache. That map drives three things: clickable labels built into a flex
 * panel when control metadata loads, Label controls that route label clicks back here, and the
 * translation of placeholders between the stored {key} form and the displayed {caption} form.
 * Stored content is turned into captions and put in the editor after data binding. Editor text is
 * turned back into keys and written to the content field on the save button or on a custom event.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.utils.KDEncodeUtil;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapprbill.adjconfirm.AdjConfirmHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.control.SWCLabelAp;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * description:模板管理编辑页面
 */

public class AdjConfirmTplEdit extends SWCDataBaseEdit implements ClickListener, BeforeF7SelectListener {

    /**
     * Supplies the variable map when the page cache has none.
     */
    private AdjApprovalApplicationService adjApprovalApplicationService = (AdjApprovalApplicationService)DomainFactory.getInstance(AdjApprovalApplicationService.class);
    private static final String KEY_MAINBAR = "tbmain";
    private static final String BTN_SAVE = "bar_save";
    private static final String CONTENT = "content";
    private static final String TEMP_CONTENT = "tempcontent";
    private static final String COUNTRY = "country";
    private static final String MSGTEMPLATE = "msgtemplate";
    private static final String RICHTEXTEDITORAP = "richtexteditorap";
    /**
     * Page-cache key under which the variable map is stored as JSON.
     */
    private static final String PAGE_CACHE_KEY_OLD_VAR_PARAM = "varParamKey";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Routes clicks on main-toolbar items to beforeItemClick.
        addItemClickListeners(KEY_MAINBAR);
        BasedataEdit countryEdit = this.getView().getControl(COUNTRY);
        // Both F7 fields share this plugin as listener so beforeF7Select can adjust each lookup.
        countryEdit.addBeforeF7SelectListener(this);
        BasedataEdit msgTemplateEdit = this.getView().getControl(MSGTEMPLATE);
        msgTemplateEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);

        // 控制工具条中按钮的显示与隐藏
        getView().setVisible(Boolean.TRUE, "bar_submit", "bar_unsubmit");
        getView().setVisible(Boolean.FALSE, "bar_delete");

        // Stored content uses {propertyKey}; e.g. with entry name→Name, "Dear {name}" is shown in
        // the editor as "Dear {Name}".
        String content = this.getModel().getDataEntity().getString(CONTENT);
        kd.bos.form.control.RichTextEditor richTextEditor = this.getView().getControl(RICHTEXTEDITORAP);
        String captionContent = transFieldKeyToCaption(content, false);
        richTextEditor.setText(captionContent);

        OperationStatus status = getView().getFormShowParameter().getStatus();
        // In view status the variable panel and the editor are disabled, so neither labels nor
        // text can change the content.
        if (OperationStatus.VIEW.equals(status)) {
            this.getView().setEnable(Boolean.FALSE, "varflexpanelap", "richtexteditorap");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control sControl = (Control) evt.getSource();
        //点击标签
        Map<String, String> varParamMap = getVarParam();
        // Only keys present in the variable map count as variable labels; their caption is
        // inserted into the editor through the helper.
        if (varParamMap.containsKey(sControl.getKey())) {
            String caption = varParamMap.get(sControl.getKey());
            AdjConfirmHelper.setArgToContent(this.getView(), caption, RICHTEXTEDITORAP);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        // The country lookup only gets a localized caption, while the message-template lookup is
        // limited to templates whose msgentity is one of the two listed entities.
        switch (fieldKey) {
            case COUNTRY:
                FormShowParameter formShowParameter = event.getFormShowParameter();
                formShowParameter.setCaption(ResManager.loadKDString("国家/地区", "AdjConfirmTplEdit_0", "swc-hcdm-formplugin"));
                break;
            case MSGTEMPLATE:
                event.addCustomQFilter(new QFilter("msgentity", "in",
                    new String[] {"hcdm_adjconfirmtpl", "hcdm_adjconfirmperson"}));
                break;
            default:
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // Builds the labels from the variable map, then sends only their items as metadata for the
        // control with id varflexpanelap.
        FlexPanelAp panelAp = this.createAbstractFlexPlanAp();
        Map<String, Object> mapHead = new HashMap<>(2);
        mapHead.put("id", "varflexpanelap");
        mapHead.put("items", panelAp.createControl().get("items"));
        args.getItems().add(mapHead);
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        String key = args.getKey();
        Map<String, String> varParamMap = getVarParam();
        // Any variable key is resolved to a Label bound to this view and listener, which is how
        // clicks on the generated labels reach click.
        if (varParamMap.containsKey(key)) {
            Label label = new Label();
            label.setKey(key);
            label.setView(this.getView());
            label.addClickListener(this);
            args.setControl(label);
        }
    }

    @Override
    public void beforeBindData(EventObject object) {
        super.beforeBindData(object);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        switch (evt.getItemKey()) {
            // Before the save operation runs, the editor text is converted back to keys and
            // written to the content field, so the saved value never holds captions.
            case BTN_SAVE:
                kd.bos.form.control.RichTextEditor richTextEditor =  this.getView().getControl(RICHTEXTEDITORAP);
                copyRichtextedit2Content(richTextEditor.getText());
                break;
            default:

        }
    }

    @Override
    public void customEvent(CustomEventArgs args) {
        super.customEvent(args);
        // The event arguments arrive encoded; the decoded text is treated as editor content and
        // stored through the same conversion as a save.
        String eventArgs = KDEncodeUtil.kdDecoding(args.getEventArgs());
        copyRichtextedit2Content(eventArgs);
    }

    /**
     * Writes the editor text into the content field after turning {caption} placeholders back into
     * {key} form.
     */
    private void copyRichtextedit2Content(String richtext){
        getModel().setValue(CONTENT, transFieldKeyToCaption(richtext, true));
    }

    /**
     * With reverse false it turns {key} into {caption}, and with reverse true it turns {caption}
     * into {key}. Null or empty content is returned unchanged, and replacements run entry by entry
     * in the map's iteration order.
     */
    private String transFieldKeyToCaption(String content, boolean reverse) {
        if (StringUtils.isEmpty(content)) {
            return content;
        }
        String resultContent = content;
        Map<String, String> varParam = getVarParam();
        // 变量组合形式为 {变量}
        String fmt = "{%s}";
        for (Map.Entry<String, String> entry : varParam.entrySet()) {
            String propName = entry.getKey();
            String caption = entry.getValue();
            // Locale.ROOT keeps the brace formatting independent of the user's locale.
            String captionParamStr = String.format(Locale.ROOT, fmt, caption);
            String propParamStr = String.format(Locale.ROOT, fmt, propName);
            if (!reverse) {
                resultContent = StringUtils.replace(resultContent, propParamStr, captionParamStr);
            } else {
                resultContent = StringUtils.replace(resultContent, captionParamStr, propParamStr);
            }
        }
        return resultContent;
    }

    private FlexPanelAp createAbstractFlexPlanAp() {
        FlexPanelAp varPanelAp = new FlexPanelAp();
        varPanelAp.setKey("flexvar");
        Map<String, String> varParamMap = getVarParam();
        Set<Map.Entry<String, String>> entries = varParamMap.entrySet();
        // Label text wraps the caption in 【】, e.g. caption Name is shown as 【Name】, while the
        // label key stays the property key.
        String labelNameFmt = "【%s】";
        for (Map.Entry entry : entries) {
            LabelAp varLabelAp = this.createStatusLabelAp( entry.getKey().toString(), String.format(Locale.ROOT, labelNameFmt, entry.getValue()));
            varPanelAp.getItems().add(varLabelAp);
        }
        return varPanelAp;
    }

    private LabelAp createStatusLabelAp( String key, String value) {
        // Labels are clickable with a fixed font size and colour; the key is what click and
        // onGetControl later look up.
        return new SWCLabelAp.Builder(key).setFontSize(12).setName(value).setClickable(true).setForeColor("#0E5FD8").build();
    }

    /**
     * Returns the cached map when the view has one. Otherwise it fetches the map from the service
     * and caches it as JSON when a view exists. Without a view it fetches again on every call and
     * stores nothing.
     */
    private Map<String, String> getVarParam () {
        boolean isVarParamMapNull = true;
        Map<String, String> varParamMap = null;
        if (getView() != null) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            // The cached JSON is read back as a Map, so later calls reuse the first fetch for the
            // life of the page.
            varParamMap = (Map<String, String>) pageCache.get(PAGE_CACHE_KEY_OLD_VAR_PARAM, Map.class);
            if (varParamMap != null) {
                isVarParamMapNull = false;
            }
        }
        if (isVarParamMapNull) {
            varParamMap = adjApprovalApplicationService.getVarParamMap();
            if (getView() != null) {
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                pageCache.put(PAGE_CACHE_KEY_OLD_VAR_PARAM, JSON.toJSON(varParamMap));
            }
        }
        return varParamMap;
    }

}
