/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;

/** The attachments bound to the form's record under this panel's key. */
public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<Map<String, Object>> getAttachmentData() {
        Object pk = getView().getModel().getDataEntity().getPkValue();
        return AttachmentServiceHelper.getAttachments(getView().getFormShowParameter().getFormId(), pk, getKey());
    }

    /** A user uploads files to the panel. */
    public void upload(Object[] urls) {
        keepTampAttCache(urls, false);
        uploadListeners.forEach(listener -> listener.upload(new UploadEvent(this, urls)));
    }

    /** A user removes files from the panel. */
    public void remove(Object[] urls) {
        keepTampAttCache(urls, true);
        uploadListeners.forEach(listener -> listener.remove(new UploadEvent(this, urls)));
    }

    /** Where the page keeps its files per panel ("TampAttCache" + page id: control key to files), this panel's files follow the upload or remove. */
    @SuppressWarnings("unchecked")
    private void keepTampAttCache(Object[] urls, boolean removed) {
        String cacheKey = "TampAttCache" + getView().getPageId();
        String cached = getView().getPageCache().get(cacheKey);
        if (cached == null || cached.isEmpty()) {
            return;
        }
        Map<String, Object> cache = SerializationUtils.fromJsonString(cached, Map.class);
        List<Object> files = new ArrayList<>((List<Object>) cache.getOrDefault(getKey(), List.of()));
        for (Object url : urls) {
            files.removeIf(file -> Objects.equals(((Map<String, Object>) file).get("uid"), ((Map<String, Object>) url).get("uid")));
            if (!removed) {
                files.add(url);
            }
        }
        cache.put(getKey(), files);
        getView().getPageCache().put(cacheKey, SerializationUtils.toJsonString(cache));
    }

    /** The form takes a file off the panel as shown to the client (the control's "removed" uids); the store is left to the save. */
    @SuppressWarnings("unchecked")
    public void remove(Map<String, Object> attachment) {
        ((List<Object>) ((FormView) getView()).state(getKey()).computeIfAbsent("removed", k -> new ArrayList<>())).add(attachment.get("uid"));
    }
}
