/*
 * Returns the current user id from the current RequestContext.
 */
package kd.occ.ocbase.common.util;

import kd.bos.context.RequestContext;

/**
 * 当前用户
 */
public class UserUtil {

    public static long getCurrUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
