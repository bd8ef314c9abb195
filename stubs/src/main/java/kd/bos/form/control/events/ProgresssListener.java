/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control.events;

/** Told of each tick of a progress control. */
public interface ProgresssListener {
    void onProgress(ProgressEvent event);
}
