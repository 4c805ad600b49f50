// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;

public interface IFormView {
    FormShowParameter getFormShowParameter();
    String getPageId();
    String getFormId();
    IDataModel getModel();
    IPageCache getPageCache();
    <T extends Control> T getControl(String key);
    <T> T getService(Class<T> type);
    IFormView getParentView();
    IFormView getView(String pageId);
    IFormView getMainView();

    void showMessage(String message);
    void showErrMessage(String message, String title);
    void showTipNotification(String message);
    void showErrorNotification(String message);
    void showSuccessNotification(String message);
    void showSuccessNotification(String message, Integer time);
    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);
    void showForm(FormShowParameter parameter);
    void openUrl(String url);
    void executeClientCommand(String command, Object... args);

    void setVisible(Boolean visible, String... keys);
    void setEnable(Boolean enable, String... keys);
    void setEnable(Boolean enable, int row, String... keys);
    void updateView();
    void updateView(String key);
    void returnDataToParent(Object data);
    void close();
    void activate();
    void cacheFormShowParameter();
    void sendFormAction(IFormView view);
    void showTipNotification(String message, Integer time);
    default IFormView getViewNoPlugin(String pageId) { return getView(pageId); }
    default String getEntityId() { return getFormId(); }
    void showLoading(LocaleString message);
    void hideLoading();
    void updateControlMetadata(String key, Map<String, Object> metadata);
    void addClientCallBack(String name, int milliseconds);
    /** A confirm without a listener: the plug-ins hear confirmCallBack through the view. */
    default void showConfirm(String message, MessageBoxOptions options) { showConfirm(message, options, null); }
    /** Runs an operation of the form (e.g. "refresh"). */
    default void invokeOperation(String operateKey) { }
    void setFormTitle(kd.bos.dataentity.entity.ILocaleString title);
    default void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener) { showMessage(message); }
    void showMessage(String message, String detail, MessageTypes type);

    java.util.List<Object> getActionResult();
    void setStatus(kd.bos.bill.OperationStatus status);
    kd.bos.bill.OperationStatus getStatus();
    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);
    void updateView(String key, int row);
    /** A confirm with a detail, button names and a custom value the answer carries back. */
    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener, java.util.Map<Integer, String> btnNameMaps, String customValue);
    /** Data the client hands back to the parent when this form closes. */
    default void setClientReturnData(Object data) { returnDataToParent(data); }
    /** The client calls back at once. */
    default void addClientCallBack(String name) { addClientCallBack(name, 0); }
    /** Runs an operation of the form with its options. */
    default kd.bos.entity.operate.result.OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option) {
        invokeOperation(operateKey);
        return new kd.bos.entity.operate.result.OperationResult(true);
    }
    /** The form's root container. */
    default Control getRootControl() {
        kd.bos.form.container.FormRoot root = new kd.bos.form.container.FormRoot();
        root.setKey(getFormId());
        root.setView(this);
        return root;
    }
}
