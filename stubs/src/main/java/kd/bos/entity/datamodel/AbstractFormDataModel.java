/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.datamodel;

/** The data model of a form that can create entry rows in a batch. */
public interface AbstractFormDataModel extends IDataModel {
    void batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter);
}
