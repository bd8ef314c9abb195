/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.operate;

/** The operation a view runs. */
public class AbstractOperate extends FormOperate {
    public AbstractOperate(String operateKey, String type) {
        super(operateKey, type);
    }
}
