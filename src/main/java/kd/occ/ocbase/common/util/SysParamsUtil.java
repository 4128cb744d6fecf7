/*
 * Reads JVM system properties on every call, defaulting to "A" and false; only "true", in any
 * case, turns the control flag on.
 */
package kd.occ.ocbase.common.util;

/**
 * 系统参数（取自系统属性）
 */
public class SysParamsUtil {

    /**
     * 渠道申请移动端类型：A 提交，其他 认证完成
     */
    public static String getChannelReqMobileType() {
        return System.getProperty("ocsaa.channelreqmobiletype", "A");
    }

    /**
     * 订货数量是否强控
     */
    public static boolean isOrderQuantityStrongControl() {
        return Boolean.parseBoolean(System.getProperty("ocsaa.orderquantitystrongcontrol", "false"));
    }
}
