/*
 * Runs the mobile list of channel applications created by the current user. getBillFilter builds
 * one filter from the creator, the search text and the date fields, and every refresh uses it:
 * page creation, a change to start, end or date span, a search, and the closing of an opened form.
 * Tapping a row or running applychannel opens the ocsaa_channelreqmob form floating, for the
 * tapped bill or for a new one, with a close callback that refreshes the list.
 */
package kd.occ.ocsaa.formplugin.channel;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.QMatches;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.MobileControlUtils;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;

/**
 * @类名: ChannelReqMobList
 * @说明: 渠道申请列表移动端
 */
public class ChannelReqMobList extends OcbaseFormMobPlugin implements MobileSearchTextChangeListener, ListRowClickListener {
    /**
     * 搜索框
     */
    private final static String SEARCH = "search";
    /**
     * 主列表
     */
    private final static String BILLLISTAP = "billlistap";
    /**
     * 日期字段-开始
     */
    private final static String STARTDATE = "startdate";
    /**
     * 日期字段-结束
     */
    private final static String ENDDATE = "enddate";
    /**
     * 日期筛选下拉框
     */
    private final static String SEARCHDATESPAN = "searchdatespan";
    /**
     * 申请渠道
     */
    private static final String OP_APPLY_CHANNEL = "applychannel";


    @Override
    public void registerListener(EventObject e) {
        // Search text changes reach click, and row taps reach listRowClick.
        super.registerListener(e);
        MobileSearch search = this.getControl(SEARCH);
        search.addMobileSearchTextChangeListener(this);
        BillList billList = this.getControl(BILLLISTAP);
        billList.addListRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        BillList billList = this.getControl(BILLLISTAP);

        // The first load is already filtered by creator, search text and the default date span.
        QFilter billFilter = getBillFilter();

        // 刷新列表
        MobileControlUtils.BillListRefresh(billList, new QFilter[]{billFilter});
    }

    private QFilter getBillFilter() {

        // Only applications created by the logged-in user are listed.
        QFilter filter = new QFilter("creator", "=", UserUtil.getCurrUserId());

        MobileSearch search = this.getControl(SEARCH);
        String searchText = search.getText();
        // Blank or whitespace-only text adds no search condition; otherwise a full-text match runs
        // on name and number.
        if (searchText != null && !"".equals(searchText.trim())) {
            filter = filter.and(QMatches.ftlike(new String[]{searchText}, new String[]{"name,number"}));
        }

        this.setDateFilter(filter);
        return filter;
    }

    /**
     * 设置日期范围过滤
     */
    private void setDateFilter(QFilter filter) {
        Date startDate = (Date) this.getValue(STARTDATE);
        Date endDate = (Date) this.getValue(ENDDATE);
        // Explicit dates apply only when both are set, covering whole days from the start of
        // startdate to the end of enddate; with either one missing, the span selector decides.
        if (startDate != null && endDate != null) {
            filter.and("reqdate", ">=", DateUtil.getDayFirst(startDate));
            filter.and("reqdate", "<=", DateUtil.getDayLast(endDate));
        } else {
            Object searchDateSpan = this.getValue(SEARCHDATESPAN);

            // An empty span counts as F, which like any unknown code limits the list to today's
            // requests.
            String selectDate = "F";
            if (!CommonUtils.isNull(searchDateSpan))
                selectDate = searchDateSpan.toString();

            switch (selectDate) {
                // A, B and D keep requests from the first day of this week, month or year onward
                // with no upper bound; C keeps the last 90 days, e.g. opened on day 100 it starts
                // at midnight of day 10.
                case "A":
                    filter.and("reqdate", ">=", DateUtil.getDayFirst(DateUtil.getFirstDayOfWeek()));
                    break;

                case "B":
                    filter.and("reqdate", ">=", DateUtil.getDayFirst(DateUtil.getFirstDayOfMonth()));
                    break;

                case "C":
                    filter.and("reqdate", ">=", DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().minusDays(90))));
                    break;

                case "D":
                    filter.and("reqdate", ">=", DateUtil.getDayFirst(DateUtil.getFirstDayOfYear(new Date())));
                    break;

                case "F":
                default:
                    filter.and("reqdate", ">=", DateUtil.getDayFirst(DateUtil.getNowDate()));
                    filter.and("reqdate", "<=", DateUtil.getDayLast(DateUtil.getNowDate()));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case STARTDATE:
            case ENDDATE:
            case SEARCHDATESPAN:
                BillList billList = this.getControl(BILLLISTAP);

                QFilter billFilter = getBillFilter();

                // 刷新列表
                MobileControlUtils.BillListRefresh(billList, new QFilter[]{billFilter});
                break;
        }
    }


    public void listRowClick(ListRowClickEvent evt) {
        BillList billList = this.getControl(BILLLISTAP);
        // The row key is passed as text in the id custom parameter of the edit form.
        Object pkId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileFormShowParameter.setFormId("ocsaa_channelreqmob");
        mobileFormShowParameter.setCustomParam("id", pkId+"");
        // Sharing the applychannel callback id with new applications makes closedCallBack refresh
        // the list after either form closes.
        mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, OP_APPLY_CHANNEL));
        this.getView().showForm(mobileFormShowParameter);
        ListRowClickListener.super.listRowClick(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if (OP_APPLY_CHANNEL.equals(key)) {
            this.openApplyChannelForm();
        }
    }

    /**
     * 打开渠道申请界面
     */
    private void openApplyChannelForm() {
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileFormShowParameter.setFormId("ocsaa_channelreqmob");
        // ADDNEW status opens the form on an empty application, unlike a row tap, which passes an
        // id.
        mobileFormShowParameter.setStatus(OperationStatus.ADDNEW);
        mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, OP_APPLY_CHANNEL));
        this.getView().showForm(mobileFormShowParameter);
    }

    @Override
    public void click(MobileSearchTextChangeEvent evt) {
        // Only the search control triggers a refresh, and the rebuilt filter rereads its text.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case SEARCH:
                BillList billList = this.getControl(BILLLISTAP);

                QFilter billFilter = getBillFilter();

                // 刷新列表
                MobileControlUtils.BillListRefresh(billList, new QFilter[]{billFilter});
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case OP_APPLY_CHANNEL:
                BillList billList = this.getControl(BILLLISTAP);
                // 刷新列表
                MobileControlUtils.BillListRefresh(billList, new QFilter[]{getBillFilter()});
                break;
        }
    }
}
