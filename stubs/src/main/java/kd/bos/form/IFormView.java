/* Stand-in of the host platform, for running the module here. */
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    void setVisible(Boolean visible, String... keys);

    /** Scrolls the page to the control. */
    void scrollIntoView(String key);

    void setEnable(Boolean enable, String... keys);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showTipNotification(String text);

    void showErrorNotification(String text);

    void showSuccessNotification(String text);

    void showMessage(String text);

    void showMessage(String text, String detail, kd.bos.form.MessageTypes type);

    void showConfirm(String text, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener);

    void showConfirm(String text, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames);

    /** A confirm with no callback: a notice the user closes. */
    default void showConfirm(String text, MessageBoxOptions options) {
        showConfirm(text, options, ConfirmTypes.Default, null);
    }

    default void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(text, options, ConfirmTypes.Default, listener);
    }

    void sendFormAction(IFormView view);

    /** Asks the client to call the form back under the name. */
    void addClientCallBack(String name);

    default void showConfirm(String text, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener) {
        showConfirm(text, detail, options, confirmTypes, listener, null);
    }

    void showLoading(LocaleString text);

    void hideLoading();

    void showForm(FormShowParameter parameter);

    OperationResult invokeOperation(String operateKey);

    void updateView(String key);

    void updateView();

    void returnDataToParent(Object data);

    void close();

    void setStatus(OperationStatus status);

    void cacheFormShowParameter();

    void addCustomControls(String... keys);

    <T> T getService(Class<T> type);

    IFormView getViewNoPlugin(String pageId);

    void createControlIndex(List<Control> controls);
}
