/*
 * Stand-in of the platform's show parameter: which form to open, its status, caption and custom
 * parameters, how it opens, and whom to call back when it closes.
 */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import host.Metadata;
import kd.bos.bill.OperationStatus;

public class FormShowParameter {

    private String formId;
    private String caption;
    private OperationStatus status = OperationStatus.EDIT;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private OpenStyle openStyle = new OpenStyle();
    private boolean showFullScreen;
    private boolean hasRight;
    private boolean showTitle = true;
    private CloseCallBack closeCallBack;
    private String parentPageId;
    private String appId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public void setShowFullScreen(boolean showFullScreen) {
        this.showFullScreen = showFullScreen;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    private String pageId;

    /** The id of the page this parameter opens; a new one is allotted when none was set. */
    public String getPageId() {
        if (pageId == null) {
            pageId = UUID.randomUUID().toString().replace("-", "");
        }
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The app the form was opened from (e.g. "wftask" from a workflow task). */
    public String getAppId() {
        return appId;
    }

    /** The app that serves the form, from its metadata ("app"). */
    public String getServiceAppId() {
        return Metadata.form(formId).getString("app");
    }

    public String getParentPageId() {
        return parentPageId;
    }

    private String parentFormId;

    /** The form of the page this one is opened from. */
    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    private final java.util.List<String> custPlugins = new java.util.ArrayList<>();

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    /** A plugin class the opened form runs besides its own. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public java.util.List<String> getCustPlugins() {
        return custPlugins;
    }

    /** The form's configuration, from its metadata. */
    public FormConfig getFormConfig() {
        return new FormConfig(Metadata.form(formId).getString("modelType"));
    }
}
