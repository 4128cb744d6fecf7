// Stand-in of the host platform (not the real one): the outcome of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private final List<IOperateInfo> infos = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The error messages, one a line; null when there are none. */
    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo i : infos) {
            sb.append(sb.length() == 0 ? "" : "\n").append(i.getMessage());
        }
        return infos.isEmpty() ? null : sb.toString();
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }

    public void addErrorInfo(IOperateInfo info) {
        infos.add(info);
    }

    @Override
    public String toString() {
        return (success ? "success" : "failed") + (infos.isEmpty() ? "" : " " + infos);
    }
}
