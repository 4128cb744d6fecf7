/*
 * Builds one readable error text from an operation result, joining every error or validation
 * message with line breaks.
 */
package kd.occ.ocbase.common.util;

import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 操作结果工具
 */
public class OperationResultUtil {

    /**
     * 拼接全部错误信息，无明细时取结果的消息
     */
    public static String getErrorInfoMsg(OperationResult result) {
        StringBuilder msg = new StringBuilder();
        List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
        if (infos != null) {
            for (IOperateInfo info : infos) {
                // The newline goes only between messages, so the text has no leading or trailing
                // separator.
                if (msg.length() > 0) {
                    msg.append('\n');
                }
                msg.append(info.getMessage());
            }
        }
        // The result's own message is used only when the details gave no text.
        if (msg.length() == 0 && result.getMessage() != null) {
            msg.append(result.getMessage());
        }
        return msg.toString();
    }
}
