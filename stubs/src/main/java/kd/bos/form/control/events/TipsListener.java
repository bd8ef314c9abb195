/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control.events;

/** Told when a control's hover tip shows. */
public interface TipsListener {
    void beforeShowTips(BeforeShowTipsEvent evt);

    void afterShowTips(AfterShowTipsEvent evt);
}
