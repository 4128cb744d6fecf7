// Stand-in of the host platform (not the real one): what form to open, how, and with which parameters.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private CloseCallBack closeCallBack;
    private OpenStyle openStyle = new OpenStyle();
    private OperationStatus status;

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public void setCustomParam(String key, Object value) { customParams.put(key, value); }
    public Object getCustomParam(String key) { return customParams.get(key); }
    public Map<String, Object> getCustomParams() { return customParams; }
    public CloseCallBack getCloseCallBack() { return closeCallBack; }
    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }
    public OpenStyle getOpenStyle() { return openStyle; }
    public void setOpenStyle(OpenStyle openStyle) { this.openStyle = openStyle; }
    /** null means ADDNEW. */
    public OperationStatus getStatus() { return status; }
    public void setStatus(OperationStatus status) { this.status = status; }
    /** Rights and app are not checked by the stand-in. */
    public void setHasRight(boolean hasRight) { }
    public void setAppId(String appId) { }
}
