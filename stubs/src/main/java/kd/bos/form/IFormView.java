// Stand-in of the host platform (not the real one): the view a plug-in works on.
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IFormView getParentView();
    void invokeOperation(String key);
    void sendFormAction(IFormView view);
    IPageCache getPageCache();
    void showForm(FormShowParameter p);
    <T extends Control> T getControl(String key);
    void showTipNotification(String msg);
    void showErrorNotification(String msg);
    void showSuccessNotification(String msg);
    FormShowParameter getFormShowParameter();
    void updateView();
    OperationStatus getStatus();
    void setStatus(OperationStatus s);
    void setVisible(Boolean visible, String... keys);
    void setEnable(Boolean enable, String... keys);
    void setEnable(Boolean enable, int row, String... keys);
    String getEntityId();
    void close();
    void returnDataToParent(Object data);
    IDataModel getModel();
    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);
}
