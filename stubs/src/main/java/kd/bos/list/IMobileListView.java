/* Stand-in of the host platform, for running the module here. */
package kd.bos.list;

import kd.bos.form.IMobileView;

public interface IMobileListView extends IMobileView, IListView {
}
