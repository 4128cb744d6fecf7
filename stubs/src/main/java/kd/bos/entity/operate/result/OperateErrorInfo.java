// Stand-in of the host platform (not the real one): an error or warning of an operation, with its level name.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {
    private final String message;
    private final String errorLevel;

    /** errorLevel: the name of an ErrorLevel. */
    public OperateErrorInfo(String message, String errorLevel) {
        this.message = message;
        this.errorLevel = errorLevel;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorLevel() {
        return errorLevel;
    }

    @Override
    public String toString() {
        return errorLevel + ": " + message;
    }
}
