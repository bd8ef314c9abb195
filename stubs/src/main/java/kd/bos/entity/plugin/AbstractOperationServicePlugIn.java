/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * A plug-in of an operation on the server: a form's metadata names them per operate key
 * ("opPlugins"); the stand-in calls them when the operation has done its work (a save has written its records).
 */
public class AbstractOperationServicePlugIn {
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}
