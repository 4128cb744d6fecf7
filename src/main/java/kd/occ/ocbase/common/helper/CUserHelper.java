/*
 * Resolves which channels a user may act for from the user-channel rows. The public list overloads
 * default to the current user and to enabled channels, and all go through getChannelIds, which
 * gathers channel ids in query order and, unless disabled channels are wanted, keeps only those
 * whose channel record is enabled. getAgencyChannelId reads the same rows narrowed to the agency
 * flag.
 */
package kd.occ.ocbase.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.util.UserUtil;

/**
 * 渠道用户：用户可操作的渠道
 */
public class CUserHelper {

    /**
     * 当前用户的可用授权渠道
     */
    public static List<Long> getAuthorizedChannelIdList() {
        return getChannelIds(UserUtil.getCurrUserId(), false);
    }

    /**
     * 当前用户的授权渠道，withDisabled 为 true 时包括禁用渠道
     */
    public static List<Long> getAuthorizedChannelIdList(boolean withDisabled) {
        return getChannelIds(UserUtil.getCurrUserId(), withDisabled);
    }

    /**
     * 指定用户的可用授权渠道
     */
    public static List<Long> getAuthorizedChannelIdList(long userId) {
        return getChannelIds(userId, false);
    }

    /**
     * 用户的代理渠道，没有时为 0
     */
    public static long getAgencyChannelId(long userId) {
        QFilter filter = new QFilter("user", "=", userId);
        filter.and("isagency", "=", Boolean.TRUE);
        // When several agency rows exist, the first non-zero channel in query order wins.
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_userchannel", "channel", filter.toArray())) {
            if (row.getLong("channel") != 0L) {
                return row.getLong("channel");
            }
        }
        return 0L;
    }

    // 返回新建的可修改列表，调用方可以增删
    private static List<Long> getChannelIds(long userId, boolean withDisabled) {
        // The linked set drops duplicate channels while keeping the order rows came back in.
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_userchannel", "channel",
                new QFilter("user", "=", userId).toArray())) {
            if (row.getLong("channel") != 0L) {
                ids.add(row.getLong("channel"));
            }
        }
        // An empty set skips the second query, so no empty in-list is sent.
        if (!withDisabled && !ids.isEmpty()) {
            QFilter filter = new QFilter("id", "in", new ArrayList<>(ids));
            filter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
            Set<Long> enabled = new LinkedHashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("ocdbd_channel", "id", filter.toArray())) {
                enabled.add(row.getLong("id"));
            }
            // Example: rows 5, 3, 5, 9 give {5, 3, 9}; with 3 disabled the result is [5, 9].
            ids.retainAll(enabled);
        }
        return new ArrayList<>(ids);
    }
}
