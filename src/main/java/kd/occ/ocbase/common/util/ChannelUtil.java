/*
 * Joins preset channel function ids into one comma-enclosed string, or empty text when none are
 * given.
 */
package kd.occ.ocbase.common.util;

import kd.occ.ocbase.common.enums.channel.SystemPresetChannelFuction;

/**
 * 渠道工具
 */
public class ChannelUtil {

    /**
     * 渠道职能 id 拼成 ",id,id," 形式
     */
    public static String getCustomerFunctionIds(SystemPresetChannelFuction... functions) {
        if (functions == null || functions.length == 0) {
            return "";
        }
        // Example: PURCHASE and BALANCE give ",1,3,", every id having a comma on each side.
        StringBuilder ids = new StringBuilder(",");
        for (SystemPresetChannelFuction f : functions) {
            ids.append(f).append(',');
        }
        return ids.toString();
    }
}
