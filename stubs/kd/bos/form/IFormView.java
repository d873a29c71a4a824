// Stand-in for the host platform: a page the user sees. Every client command is queued in
// getActionResult(), which is what the user sees.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    <T> T getService(Class<T> clazz);

    List<Object> getActionResult();

    void showForm(FormShowParameter parameter);

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer duration);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, Integer duration);

    void showMessage(String msg);

    void showMessage(String msg, MessageTypes type, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showErrMessage(String errorCode, String msg);

    void showOperationResult(OperationResult result);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void returnDataToParent(Object data);

    void close();

    OperationResult invokeOperation(String operationKey);
}
