/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.qing;

/** Gives the chart its columns and its rows, a page at a time. */
public interface IQingDataProvider {
    QingMeta getMeta(String pageId);

    QingData getData(String pageId, int startRow, int limit);
}
