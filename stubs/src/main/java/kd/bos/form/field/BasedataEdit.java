/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/** The edit control of a base data field: its F7 picker lists the referred entity's rows. */
public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private QFilter qFilter;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    private final List<kd.bos.form.field.events.AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

    public void addAfterF7SelectListener(kd.bos.form.field.events.AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    /** The property of the field in the form's record. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return getView().getModel().getDataEntity().getDynamicObjectType().getProperties().get(getFieldKey());
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
        ((FormView) getView()).state(getKey()).put("qFilter", String.valueOf(qFilter));
    }

    private List<QFilter> qFilters;

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        ((FormView) getView()).state(getKey()).put("caption", caption.getLocaleValue());
    }

    /** Opens the picker, as a user's click does: the view shows it with its filters. */
    public void click() {
        ((FormView) getView()).state(getKey()).put("clicked", qFilters == null ? List.of() : qFilters.stream().map(String::valueOf).toArray());
    }
}
