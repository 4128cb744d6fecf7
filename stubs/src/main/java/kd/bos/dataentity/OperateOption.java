// Stand-in of the host platform (not the real one): named options passed to an operation.
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }

    /** The stand-in's operations read no options. */
    public void setVariableValue(String name, String value) {
    }
}
