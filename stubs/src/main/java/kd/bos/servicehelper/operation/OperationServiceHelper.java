// Stand-in of the host platform (not the real one): runs save, submit and audit on bills in the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.stub.Store;

public class OperationServiceHelper {
    /**
     * save stores the objects given; submit moves billstatus (or status) A to B, audit B to C, each failing
     * with an error on another status or a missing bill; any other operation succeeds and changes nothing.
     */
    public static OperationResult executeOperate(String op, String entity, Object[] pksOrObjects, OperateOption option) {
        OperationResult r = new OperationResult();
        for (Object o : pksOrObjects) {
            Object pk = o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o;
            if ("save".equals(op) && o instanceof DynamicObject) {
                // The object is stored without running validators or operation plug-ins, unlike
                // the platform's save operation, which runs them before storing.
                Store.save((DynamicObject) o);
            } else if ("submit".equals(op) || "audit".equals(op)) {
                boolean submit = "submit".equals(op);
                DynamicObject bill = Store.load(entity, pk);
                String field = bill == null ? null
                        : bill.getDataEntityType().getProperty("billstatus") != null ? "billstatus" : "status";
                String msg = null;
                if (bill == null) {
                    msg = "单据不存在或已被删除。";
                } else if (!(submit ? "A" : "B").equals(bill.getString(field))) {
                    msg = submit ? "只有暂存状态的单据才能提交。" : "只有已提交状态的单据才能审核。";
                }
                if (msg != null) {
                    r.setSuccess(false);
                    r.addErrorInfo(new OperateErrorInfo(msg, ErrorLevel.Error.name()));
                } else {
                    bill.set(field, submit ? "B" : "C");
                    Store.save(bill);
                    if (o instanceof DynamicObject) {
                        ((DynamicObject) o).set(field, submit ? "B" : "C");
                    }
                }
            }
        }
        return r;
    }
}
