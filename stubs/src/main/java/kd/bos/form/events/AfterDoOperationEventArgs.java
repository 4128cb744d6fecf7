// Stand-in of the host platform (not the real one): an operation of the view has run.
package kd.bos.form.events;

import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs {
    private final String operateKey;
    private final OperationResult result;

    public AfterDoOperationEventArgs(String operateKey, OperationResult result) {
        this.operateKey = operateKey;
        this.result = result;
    }

    public String getOperateKey() { return operateKey; }
    public OperationResult getOperationResult() { return result; }
}
