/* Stand-in of the host platform, for running the module here. */
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    void setFixed(boolean fixed);

    void setVisible(int visible);
}
