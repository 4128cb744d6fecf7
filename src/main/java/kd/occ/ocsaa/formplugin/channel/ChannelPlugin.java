/*
 * Shows the user's channels as paged card rows on a mobile list, adds today's order totals and
 * account balances to each row, and opens related forms from buttons on the current row.
 * getChannelIds builds the id filter from the "channelids" custom parameter or the authorized
 * channel list, adds the search text, lets extensions adjust it, and queries up to 1000 keys.
 * initChannelInfo takes one page of those ids and loads the channel records; createNewEntryRows
 * then enriches them and writes them to the entry. The page cache under OPERATE_BTN_KEY records
 * which action started a supply relation selection. click writes that value, and beforeF7Select
 * and closedCallBack read it, so it must be set before the F7 opens.
 */
package kd.occ.ocsaa.formplugin.channel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.MobileSearchCancelListener;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileSearch;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;
import kd.sdk.occ.ocsaa.extpoint.ChannelPluginExt;
import kd.sdk.occ.ocsaa.extpoint.IChannelPluginExt;

/**
 * @Description APP渠道移动端列表插件
 */

public class ChannelPlugin extends OcbaseFormMobPlugin implements MobileSearchTextChangeListener, MobileSearchCancelListener, BeforeF7SelectListener, EntryGridBindDataListener {

    /**
     * Passed as "fromFormId" when the order list is opened, so the sale order list can tell it was
     * opened from this form.
     */
    public static final String OCSAA_CHANNEL = "ocsaa_channel";
    public static final String OCDMA_SALEORDER_LIST = "ocdma_saleorder_list";

    private static final String SEARCH_AP = "search"; // 搜索
    private static final String ENTRYENTITY_AP = "entryentity"; // 分录实体
    private static final String ORDER_QUERY_BTN = "orderquery"; // 订单查询按钮
    private static final String BALANCE_QUERY_BTN = "balancequery"; // 本期余额查询按钮
    private static final String CUSTOMER_ORDER_BTN = "customerorder"; // 客户下单按钮
    private static final String RETURN_ORDER_BTN = "returnorder"; // 退货按钮
    private static final String SUPPLYRELATION_BASEDATA = "supplyrelation"; // 供货关系基础资料
    /**
     * Cache value that makes beforeF7Select narrow the supply relations to type "B".
     */
    private static final String ENTRY_ROW_CLICK = "entryrowclick";  // 行单击事件
    private static final String OP_applychannel = "applychannel"; // 申请渠道操作
    private static final String CHANNELPANEL = "channelpanel"; // 渠道面板

    /**
     * Page cache key holding which action (customer order, return order or row click) opened the
     * supply relation F7; beforeF7Select and closedCallBack both branch on its value.
     */
    public static final String OPERATE_BTN_KEY = "OPERATE_BTN_KEY";

    /**
     * Extension proxy created with a ChannelPluginExt instance under the shown extension id;
     * callAfter runs the extensions' setFilter and afterCreateData hooks.
     */
    PluginProxy<IChannelPluginExt> pluginProxy = PluginProxy.create(new ChannelPluginExt(), IChannelPluginExt.class,
            "occ.ocsaa.ocsaa_channel.plugin_ext", null);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The channel panel is registered with the buttons, so tapping it is handled by click like
        // the query and order buttons.
        addClickListeners(CUSTOMER_ORDER_BTN, RETURN_ORDER_BTN, BALANCE_QUERY_BTN, ORDER_QUERY_BTN, CHANNELPANEL);
        MobileSearch search = this.getView().getControl(SEARCH_AP);
        // The search box gets both listeners; a text change clears the list so the next bind
        // reloads it with the new text.
        search.addMobileSearchTextChangeListener(this);
        search.addMobileSearchCancelListener(this);
        // Listens on the supplyrelation field so beforeF7Select can filter the selection list by
        // the current row's channel.
        this.addF7Listener(this, new String[]{"supplyrelation"});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // 判断是哪个基础资料
        switch (key) {
            case SUPPLYRELATION_BASEDATA:
                // The current channel row; its channel id becomes the orderchannel condition in
                // either filter.
                int rowIndex = this.getCurrentRowIndex(ENTRYENTITY_AP);
                // Picked from the action stored in the page cache by click; any other cached value
                // leaves it null.
                List<QFilter> qFilter = null;
                // 判断是从哪个按钮跳过来的
                switch (getPageCache().get(OPERATE_BTN_KEY)) {
                    // 行点击
                    case ENTRY_ROW_CLICK:
                        // A row click adds the supplyrelation = "B" condition on top of the
                        // enabled and order channel conditions.
                        qFilter = getSupplyRelationFilterWithChannel(rowIndex);
                        break;
                    // 客户下单和退货的过滤供货关系相同
                    case CUSTOMER_ORDER_BTN:
                    case RETURN_ORDER_BTN:
                        // These use the same filter as getSupplyRelationCollection, so the F7
                        // lists exactly the relations that click counted.
                        qFilter = getSupplyRelationFilter(rowIndex);
                        break;
                    default:
                        break;
                }
                F7Utils.addF7Filter(e, qFilter);

                // 设置基础资料回调事件
                ListShowParameter parameter = (ListShowParameter) e.getFormShowParameter();
                // Using the field key as the callback id sends the picked rows to closedCallBack
                // under SUPPLYRELATION_BASEDATA.
                parameter.setCloseCallBack(new CloseCallBack(this, SUPPLYRELATION_BASEDATA));
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String key = e.getActionId();
        Object returnData = e.getReturnData();
        switch (key) {
            case SUPPLYRELATION_BASEDATA:
                ListSelectedRowCollection returnRowCollection = (ListSelectedRowCollection) returnData;
                // Only the first selected row is used, and its primary key is cast to long; an
                // empty or null selection does nothing.
                if (returnRowCollection != null && returnRowCollection.size() != 0) {
                    // 获取所选数据的供货关系ID
                    long supplyRelationId = (long) returnRowCollection.get(0).getPrimaryKeyValue();
                    // 根据是哪个按钮点击的进行跳转到客户下单或退货页面
                    switch (getPageCache().get(OPERATE_BTN_KEY)) {
                        // The same cache value that chose the F7 filter decides whether a customer
                        // order or a return order is opened.
                        case CUSTOMER_ORDER_BTN:
                            jumpToCustomerOrder(supplyRelationId);
                            break;
                        case RETURN_ORDER_BTN:
                            jumpToReturnOrder(supplyRelationId);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case CHANNELPANEL:
                // After the channel edit panel closes, the view is refreshed so the rows can show
                // the edited channel data.
                this.getView().updateView();
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Loads page 1 of the channel rows into the model before the base class binds, so the
        // cards have data when the form opens.
        initChannelInfo(1);
        super.beforeBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        // Taken from the model's current entry row; the two query buttons and the two order
        // buttons all act on this row's channel.
        int index = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY_AP);

        Map<String, Object> customParam = new HashMap<>(2);
        switch (key) {
            // 查看订单
            case ORDER_QUERY_BTN:
                customParam.put("fromFormId", OCSAA_CHANNEL);
                // The channel id comes from the row's "channel" field, not from "channel_id",
                // through getEntryF7PKValue.
                customParam.put("channelId", getOrderChannelId(index));
                this.showMobileForm(OCDMA_SALEORDER_LIST, customParam);
                break;
            // 本期额度
            case BALANCE_QUERY_BTN:
                customParam.put("channelId", getOrderChannelId(index));
                // The balance form gets only the channel id and no source form id.
                this.showMobileForm("ocdma_amountindex", customParam);
                break;
            // 客户下单
            case CUSTOMER_ORDER_BTN:
                // Must be written before bizItem.click(), because beforeF7Select and
                // closedCallBack read this value to pick the filter and the target form.
                getPageCache().put(OPERATE_BTN_KEY, CUSTOMER_ORDER_BTN);
                DynamicObjectCollection supplyRelationCollection = getSupplyRelationCollection(index);
                // The number of matching relations decides the path. With none, a tip is shown;
                // with exactly one, the order form opens directly. With, for example, three, the
                // F7 opens and the user's pick is handled in closedCallBack.
                if (supplyRelationCollection.size() == 0) {
                    this.getView().showTipNotification("当前渠道无对应的供货关系");
                } else if (supplyRelationCollection.size() == 1) {
                    jumpToCustomerOrder(supplyRelationCollection.get(0).getLong("id"));
                } else {
                    BasedataEdit bizItem = this.getControl("supplyrelation");
                    if (bizItem != null) {
                        // A simulated click opens the supply relation F7, which fires
                        // beforeF7Select with the cache value set above.
                        bizItem.click();
                    }
                }
                break;
            // 退货
            case RETURN_ORDER_BTN:
                // Same flow as customer order, but a single relation or a pick from the F7 ends in
                // jumpToReturnOrder.
                getPageCache().put(OPERATE_BTN_KEY, RETURN_ORDER_BTN);
                DynamicObjectCollection supplyRelationCollection2 = getSupplyRelationCollection(index);
                if (supplyRelationCollection2.isEmpty()) {
                    this.getView().showTipNotification("当前渠道无对应的供货关系");
                } else if (supplyRelationCollection2.size() == 1) {
                    jumpToReturnOrder(supplyRelationCollection2.get(0).getLong("id"));
                } else {
                    BasedataEdit bizItem = this.getControl("supplyrelation");
                    if (bizItem != null) {
                        bizItem.click();
                    }
                }
                break;
            // 渠道面板
            case CHANNELPANEL:
                MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
                mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                mobileFormShowParameter.setFormId("ocsaa_channelmobedit");
                // The panel gets the current row's channel_id as a string under "id"; its close
                // callback CHANNELPANEL makes closedCallBack refresh the view.
                mobileFormShowParameter.setCustomParam("id", this.getModel().getValue("channel_id").toString());
                //设置编辑状态
                mobileFormShowParameter.setStatus(OperationStatus.EDIT);
                mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, CHANNELPANEL));
                this.getView().showForm(mobileFormShowParameter);
            default:
                break;
        }
    }

    @Override
    public void click(MobileSearchTextChangeEvent mobileSearchTextChangeEvent) {
        // Cancels the default search handling; the list is cleared instead, and the next bind runs
        // getChannelIds, which reads the new search text.
        mobileSearchTextChangeEvent.setCancel(true);
        refreshList();
    }

    private void refreshList() {
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY_AP);
        // The steps run in this order: scroll to the top, delete all rows, reset the changed flag
        // so the deletion is not kept as a user edit, then go back to page 1.
        cardEntry.setCardScrollBarToTop();
        this.getModel().deleteEntryData(ENTRYENTITY_AP);
        this.getModel().setDataChanged(false);
        cardEntry.setPageIndex(1);


    }

    @Override
    public void cancel() {


    }

    @Override
    public void initialize() {
        super.initialize();
        // Registers this plugin for grid data binding, so entryGridBindData runs whenever the card
        // entry asks for a page.
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY_AP);
        entryGrid.addDataBindListener(this);
    }

    /**
     * 初始化渠道信息
     */
    private void initChannelInfo(int pageIndex) {
        // Worked example: with 45 channel ids and 20 rows per page, pageCount is 3. Page 3 gives
        // startIndex 40 and endIndex min(60, 45) = 45, which loads 5 channels.
        List<QFilter> qFilterList = new ArrayList<>(2);
        List<Object> channelIds = getChannelIds();

        //处理分页数据
        CardEntry itemList = this.getView().getControl(ENTRYENTITY_AP);
        AbstractGrid.GridState entryState = itemList.getEntryState();
        Integer pageRows = entryState.getPageRows();
        int rowCount = channelIds.size();
        // Ceiling division; 40 ids at 20 rows per page give 2 pages, and 41 ids give 3.
        int pageCount = rowCount / pageRows + (rowCount % pageRows > 0 ? 1 : 0);
        // An empty result clears the rows left from an earlier search or page.
        if (rowCount == 0) {
            //当数据加载为空时，清空之前的数据，防止出现数据残留问题
            this.getModel().deleteEntryData(ENTRYENTITY_AP);
            return;
        } else {
            // A page past the last one returns at once and leaves the current rows unchanged.
            if (pageIndex > pageCount) {
                //当分页数据大于最大分页数时，返回，不处理
                return;
            }
        }
        int startIndex = (pageIndex - 1) * pageRows;
        // startIndex equal to the size still passes and yields an empty sublist, which loads no
        // records, so createNewEntryRows keeps the rows unchanged.
        if (startIndex > channelIds.size()) {
            return;
        }
        int endIndex = pageIndex * pageRows;
        endIndex = Math.min(endIndex, channelIds.size());
        // subList is a view over channelIds for this page only; the same ids drive the channel,
        // order and balance queries.
        List<Object> searchIds = channelIds.subList(startIndex, endIndex);
        qFilterList.add(new QFilter("id", "in", searchIds));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("ocdbd_channel", StringUtils.join(",", "id",
                "logo", "name", "channeltype.name", "area", "address",
                "currency", "status", "regstatus", "enable"), qFilterList.toArray(new QFilter[0]));
        // searchIds, not the loaded records, is passed on, so the order and balance lookups cover
        // exactly this page's ids.
        createNewEntryRows(searchIds, dynamicObjects, pageIndex);
    }

    /**
     * 获取渠道id
     */
    private List<Object> getChannelIds() {

        // A comma-separated id string such as "101,102" limits the list to those channels, in
        // place of the user's authorized channels.
        String channelids = (String) getView().getFormShowParameter().getCustomParam("channelids");
        QFilter filter;
        if (StringUtils.isNotNull(channelids)) {
            filter = new QFilter("id", "in", StringUtils.convertToLong(channelids.split(",")));
        } else {
            // Without that parameter, the channels come from CUserHelper's authorized list.
            List<Long> authorizedChannelIds = CUserHelper.getAuthorizedChannelIdList(false);
            filter = new QFilter("id", "in", authorizedChannelIds);
        }

        MobileSearch search = this.getView().getControl(SEARCH_AP);
        String searchText = search.getText();
        // Blank or whitespace-only text is ignored; otherwise a full-text match on name and number
        // is added to the id condition with AND.
        if (searchText != null && !"".equals(searchText.trim())) {
            //通过查询框查找
            filter.and(QMatches.ftlike(new String[]{searchText}, new String[]{String.join(",",
                    "name", "number")}));
        }
        // Extensions receive the filter object after the search condition is added and before the
        // key query runs.
        pluginProxy.callAfter((fun) -> {
            fun.setFilter(filter);
            return null;
        });
        // At most 1000 primary keys with no sort order; a null result becomes an empty list, so
        // callers can rely on size().
        List<Object> channelIds = QueryServiceHelper.queryPrimaryKeys("ocdbd_channel", filter.toArray(), null, 1000);
        if (channelIds == null) {
            return new ArrayList<>();
        }
        return channelIds;
    }

    /**
     * 分录表格绑定数据时按页加载渠道数据
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        EntryGridBindDataListener.super.entryGridBindData(e);

        // Recomputed on every bind, so paging counts always reflect the current search text.
        List<Object> channelIds = getChannelIds();
        Map<String, Object> entryGridData = e.getData();
        //当前页码
        int pageIndex = (Integer) entryGridData.get("pageindex");
        //每页行数
        int pageRows = (Integer) entryGridData.get("pagerows");
        //渠道总数
        int itemCount = channelIds.size();
        //获取当前数据模型的分录数
        int rowCount = (int) entryGridData.get("rowcount");
        this.getModel().getEntryEntity(ENTRYENTITY_AP);

        // With no channels the bind data map is left as the grid sent it.
        if (itemCount == 0) {
            return;
        }
        //处理模型分录数据
        if (rowCount == 0 && itemCount != 0) {
            //切换到当前页面以后,重置分录个数后，首次加载时数据为空，供GRID使用
            e.getData().put("pageindex", 1);
            //处理初始化渠道数据
            initChannelInfo(1);

        } else {
            // Otherwise the next page is appended, because createNewEntryRows clears rows only for
            // page 1. With 20 rows per page, a grid on page 1 gets ids 20 to 39 added.
            initChannelInfo(pageIndex + 1);
        }

        //处理分页数据
        int pageCount = itemCount / pageRows + (itemCount % pageRows > 0 ? 1 : 0);
        // Same ceiling as in initChannelInfo; for example, 45 channels at 20 rows per page give 3
        // pages.
        List<RowDataEntity> rows = e.getRows();
        for (RowDataEntity row : rows) {
            // Applies currency and unit number formats for each row the grid is about to show.
            setNumFmtInfo(row);
        }
        // rowcount and datacount are set to the total channel count, not the rows loaded so far,
        // so the grid keeps asking for pages until all channels are shown.
        e.getData().put("rowcount", itemCount);
        e.getData().put("datacount", itemCount);
        e.getData().put("pagecount", pageCount);
    }

    /**
     * 处理数据格式问题
     *
     * @param rowObj
     */
    private void setNumFmtInfo(RowDataEntity rowObj) {
        // Goes through the entry type's properties and, for each currency or unit property with a
        // non-null value on this row, sends that value's number format to the card entry.
        CardEntry itemList = this.getView().getControl(ENTRYENTITY_AP);
        EntryProp entryProp = (EntryProp) this.getModel().getProperty(itemList.getEntryKey());
        Set<String> ctlNumber = new HashSet<>();
        Iterator<IDataEntityProperty> propertyIterator = entryProp.getItemType().getProperties().iterator();

        while (true) {
            while (propertyIterator.hasNext()) {
                IDataEntityProperty entryproperty = propertyIterator.next();
                if (entryproperty instanceof CurrencyProp || entryproperty instanceof UnitProp) {
                    DynamicObject o = (DynamicObject) entryproperty.getValueFast(rowObj.getDataEntity());
                    if (o != null) {
                        // The key joins the control key, the property class and the value's
                        // number; the set is local, so repeats are skipped only within one row.
                        String key = itemList.getKey() + "." + entryproperty.getClass().getName() + "." + o.get("number");
                        if (ctlNumber.add(key)) {
                            itemList.setNumFmtInfo(entryproperty, o);
                        }
                    }
                }
            }

            // The method returns after one pass over the properties.
            return;
        }
    }

    /**
     * 加载渠道分录行数据，渠道基础数据，账户信息，摘要金额，
     * ordercount：当日订单数；orderqty：当日订货数量；orderamount：当日订单金额
     * prepaymentaccount：预存款账户;rebateaccount：非预存款账户;marketbalance：权益金;marketavailablebalance：可用额度
     *
     * @param searchIds
     */
    private void createNewEntryRows(List<Object> searchIds, DynamicObject[] dynamicObjects, int pageIndex) {

        // When no channel records come back, existing rows are kept, even for page 1.
        if (dynamicObjects.length == 0) {
            return;
        }

        // Page 1 clears the entry here and again after the extension hook, so page 1 replaces the
        // rows while later pages append to them.
        if (pageIndex == 1) {
            DynamicObjectCollection itemListCollection = this.getModel().getEntryEntity(ENTRYENTITY_AP);
            itemListCollection.clear();
        }

        //根据渠道id查询当日订单
        Map<Long, Set<String>> orderCountMap = new HashMap<>();
        Map<Long, BigDecimal> orderQtyMap = new HashMap<>();
        Map<Long, BigDecimal> orderAmountMap = new HashMap<>();
        // Fills the three maps with today's order data, keyed by channel id.
        getTodayOrder(searchIds, orderCountMap, orderQtyMap, orderAmountMap);

        //根据渠道id查询对应的额度信息
        Map<Long, BigDecimal> marketBalanceMap = new HashMap<>();
        Map<Long, BigDecimal> marketAvailableBalanceMap = new HashMap<>();
        Map<Long, BigDecimal> accountBalanceMap = new HashMap<>();
        Map<Long, BigDecimal> rebateAccountMap = new HashMap<>();
        // Fills the four balance maps keyed by channel id; channels with no records are left out
        // of them.
        searchChannelBalance(searchIds, marketBalanceMap, marketAvailableBalanceMap, accountBalanceMap, rebateAccountMap);

        List<DynamicObject> channelInfoList = new ArrayList<>(dynamicObjects.length);
        //获取分录实体类型
        EntityType entityType = (EntityType) this.getModel().getDataEntityType().getAllEntities().get(ENTRYENTITY_AP);

        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject dataObject = new DynamicObject(entityType);
            long channelId = dynamicObject.getLong("id");
            // 赋值渠道基础信息
            dataObject.set("channel_id", channelId);
            dataObject.set("logo", dynamicObject.get("logo"));
            dataObject.set("status", dynamicObject.get("status"));
            dataObject.set("regstatus", dynamicObject.get("regstatus"));
            dataObject.set("enable", dynamicObject.get("enable"));
            // Area holds an administrative division id; its full name, with underscores removed,
            // goes before the address. For example, "X_Y" and "Z" give "XYZ".
            String adminId = dynamicObject.getString("area");
            String area = "";
            if (StringUtils.isNotNull(adminId)) {
                area = area + getAdminDivisionName(adminId);
            }
            area = area + dynamicObject.getString("address");
            dataObject.set("area", area);
            dataObject.set("currency_id", dynamicObject.getDynamicObject("currency"));

            // 赋值本期进货
            dataObject.set("marketbalance", marketBalanceMap.get(channelId) != null ? marketBalanceMap.get(channelId) : BigDecimal.ZERO);
            dataObject.set("marketavailablebalance", marketAvailableBalanceMap.get(channelId) != null ? marketAvailableBalanceMap.get(channelId) : BigDecimal.ZERO);
            dataObject.set("prepaymentaccount", accountBalanceMap.get(channelId) != null ? accountBalanceMap.get(channelId) : BigDecimal.ZERO);
            dataObject.set("rebateaccount", rebateAccountMap.get(channelId) != null ? rebateAccountMap.get(channelId) : BigDecimal.ZERO);
            // 赋值当日成交额度
            dataObject.set("ordercount", (orderCountMap.get(channelId) == null ? 0 : orderCountMap.get(channelId).size()));
            dataObject.set("orderqty", orderQtyMap.get(channelId));
            dataObject.set("orderamount", orderAmountMap.get(channelId));
            channelInfoList.add(dataObject);
        }

        // 加载引用数据
        BusinessDataServiceHelper.loadRefence(channelInfoList.toArray(), this.getModel().getEntryEntity(ENTRYENTITY_AP).getDynamicObjectType());
        // 调用扩展插件处理渠道数据
        pluginProxy.callAfter((fun) -> {
            fun.afterCreateData(getModel(), channelInfoList);
            return null;
        });

        DynamicObjectCollection itemListCollection = this.getModel().getEntryEntity(ENTRYENTITY_AP);
        // Clears page 1 a second time, dropping any rows added to the entry since the first clear.
        if (pageIndex == 1 && !itemListCollection.isEmpty()) {
            do {
                itemListCollection.remove(0);
            } while (!itemListCollection.isEmpty());

        }
        itemListCollection.addAll(channelInfoList);
        // Updates the entry cache with the changed collection after the rows are added.
        this.getModel().updateEntryCache(itemListCollection);
    }

    /***
     * 查询渠道余额
     *
     * @param channelIds 渠道Id
     * @param marketBalanceMap 市场（本期）进货
     * @param marketAvailableBalanceMap 市场（本期）可用余额
     * @param accountBalanceMap 预存款账户余额
     * @param rebateAccountMap 返点金账户/非预存款账户
     */
    private void searchChannelBalance(List<Object> channelIds, Map<Long, BigDecimal>
            marketBalanceMap, Map<Long, BigDecimal> marketAvailableBalanceMap, Map<Long, BigDecimal> accountBalanceMap, Map<Long, BigDecimal> rebateAccountMap) {
        // 查询额度账户
        QFilter filter = new QFilter("channel", "in", channelIds);
        // Only account types A, B and C are read. The switch below maps A to rebateAccountMap, B
        // to marketBalanceMap and C to accountBalanceMap.
        filter.and("accounttype.accounttype", "in", new String[]{"A", "B", "C"});
        DynamicObjectCollection datas = QueryServiceHelper.query("ocdbd_rebateaccount",
                "id,channel,accounttype.accounttype,availablebalance", filter.toArray());

        if (datas != null && !datas.isEmpty()) {
            // Groups the records by channel, then by account type, summing availablebalance as
            // double. Two type C records of 100.50 and 20 for one channel put 120.5 in
            // accountBalanceMap.
            Map<Long, List<DynamicObject>> channelMap = datas.stream().collect(Collectors.groupingBy((k) -> {
                return k.getLong("channel");
            }));

            for (Map.Entry<Long, List<DynamicObject>> channelEntry : channelMap.entrySet()) {
                long channelId = channelEntry.getKey();
                List<DynamicObject> entryList = channelEntry.getValue();
                Map<String, Double> balanceMap = entryList.stream().collect(Collectors.groupingBy((k) -> {
                    return k.getString("accounttype.accounttype");
                }, Collectors.summingDouble((r) -> {
                    return r.getBigDecimal("availablebalance").doubleValue();
                })));

                for (Map.Entry<String, Double> balanceEntry : balanceMap.entrySet()) {
                    switch (balanceEntry.getKey()) {
                        case "A":
                            rebateAccountMap.put(channelId, BigDecimal.valueOf(balanceEntry.getValue()));
                            break;
                        case "B":
                            marketBalanceMap.put(channelId, BigDecimal.valueOf(balanceEntry.getValue()));
                            break;
                        case "C":
                            accountBalanceMap.put(channelId, BigDecimal.valueOf(balanceEntry.getValue()));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        //查询额度余额
        filter = new QFilter("channel", "in", channelIds);
        // Only enabled budget balance records count; availableamount is summed per channel into
        // marketAvailableBalanceMap, so 30 and 70 give 100.
        filter.and("enable", "=", Checked.YES.toString());
        DynamicObjectCollection budgetBalance = QueryServiceHelper.query("ocdbd_budgetbalance", "id,channel,availableamount", filter.toArray());
        if (budgetBalance != null && !budgetBalance.isEmpty()) {
            Map<Long, Double> balanceMap = budgetBalance.stream().collect(Collectors.groupingBy((k) -> {
                return k.getLong("channel");
            }, Collectors.summingDouble((r) -> {
                return r.getBigDecimal("availableamount").doubleValue();
            })));

            for (Map.Entry<Long, Double> balanceEntry : balanceMap.entrySet()) {
                marketAvailableBalanceMap.put(balanceEntry.getKey(), BigDecimal.valueOf(balanceEntry.getValue()));
            }
        }
    }


    /**
     * Fills the caller's maps in place; with a null or empty id list, or no orders found, they
     * stay empty.
     */
    private void getTodayOrder(List<Object> channelIds, Map<Long, Set<String>> orderCountMap, Map<Long, BigDecimal> orderQtyMap, Map<Long, BigDecimal> orderAmountMap) {
        if (channelIds == null || channelIds.isEmpty()) {
            return;
        }
        String selectFields = String.join(",", "billno", "orderchannelid", "sumtaxamount", "sumqty");
        // Counts every bill not in saved status whose order date falls between the day bounds
        // DateUtil gives for now.
        QFilter filter = new QFilter("billstatus", "!=", Status.SAVED.toString());
        filter.and("orderdate", ">=", DateUtil.getDayFirst(DateUtil.getNowDate()));
        filter.and("orderdate", "<", DateUtil.getDayLast(DateUtil.getNowDate()));
        filter.and("orderchannelid", "in", channelIds);
        DynamicObjectCollection orderInfoList = QueryServiceHelper.query("ocbsoc_saleorder", selectFields, filter.toArray());
        if (orderInfoList == null || orderInfoList.isEmpty()) {
            return;
        }
        for (DynamicObject orderInfo : orderInfoList) {
            long orderChannelId = orderInfo.getLong("orderchannelid");
            String billNo = orderInfo.getString("billno");
            BigDecimal qty = orderInfo.getBigDecimal("sumqty");
            BigDecimal taxamount = orderInfo.getBigDecimal("sumtaxamount");

            // Bill numbers are kept in a set, so two rows with the same bill count as one order,
            // while sumqty and sumtaxamount are added for every row. Quantities 10 and 5 on one
            // bill give count 1 and quantity 15.
            if (orderCountMap.containsKey(orderChannelId)) {
                orderCountMap.get(orderChannelId).add(billNo);
            } else {
                Set<String> billNoSet = new HashSet<>();
                billNoSet.add(billNo);
                orderCountMap.put(orderChannelId, billNoSet);
            }
            if (orderQtyMap.containsKey(orderChannelId)) {
                orderQtyMap.put(orderChannelId, orderQtyMap.get(orderChannelId).add(qty));
            } else {
                orderQtyMap.put(orderChannelId, qty);
            }
            if (orderAmountMap.containsKey(orderChannelId)) {
                orderAmountMap.put(orderChannelId, orderAmountMap.get(orderChannelId).add(taxamount));
            } else {
                orderAmountMap.put(orderChannelId, taxamount);
            }
        }
    }


    /**
     * 根据地址ID查询具体的名称
     *
     * @param adminId
     * @return
     */
    private static String getAdminDivisionName(String adminId) {
        // Returns an empty string when no division matches; adminId must parse as a long, or
        // Long.parseLong throws NumberFormatException.
        String adminName = "";
        ORM orm = ORM.create();
        QFilter filter = new QFilter("id", "=", Long.parseLong(adminId));
        QFilter[] filters = new QFilter[]{filter};
        List<DynamicObject> dynamicObjects = orm.query("bd_admindivision", "id,fullname", filters, "id asc");
        if (!dynamicObjects.isEmpty()) {
            DynamicObject dynamicObject = dynamicObjects.get(0);
            // Underscores in the full name are removed before the name is placed in front of the
            // address.
            adminName = dynamicObject.getString("fullname").replace("_", "");
        }
        return adminName;
    }

    /**
     * 获取渠道分录的渠道id（即订货渠道id）
     *
     * @param index
     * @return
     */
    private long getOrderChannelId(int index) {
        // Reads the F7 primary key of the row's "channel" field and casts it to long.
        return (long) this.getEntryF7PKValue(ENTRYENTITY_AP, "channel", index);
    }

    /**
     * 获取供货关系集合
     *
     * @param index 渠道分录当前行
     * @return 供货关系集合
     */
    private DynamicObjectCollection getSupplyRelationCollection(int index) {
        List<QFilter> qFilterList = getSupplyRelationFilter(index);
        return QueryServiceHelper.query("ocdbd_channel_authorize", "id",
                qFilterList.toArray(new QFilter[0]));
    }

    /**
     * 根据订货渠道获取供货关系Filter
     *
     * @param index 渠道分录当前行
     * @return 供货关系Filter List
     */
    private List<QFilter> getSupplyRelationFilter(int index) {
        // Enabled relations whose order channel is the given row's channel; click uses these both
        // to count relations and to filter the F7.
        List<QFilter> qFilterList = new ArrayList<>(2);
        qFilterList.add(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        qFilterList.add(new QFilter("orderchannel", "=", getOrderChannelId(index)));
        return qFilterList;
    }

    /**
     * 根据订货渠道获取供货关系Filter,并且只取供货关系为B的数据
     *
     * @param index 渠道分录当前行
     * @return 供货关系Filter List
     */
    private List<QFilter> getSupplyRelationFilterWithChannel(int index) {
        List<QFilter> qFilterList = new ArrayList<>(3);
        qFilterList.add(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        qFilterList.add(new QFilter("orderchannel", "=", getOrderChannelId(index)));
        // Same as getSupplyRelationFilter, with the added condition supplyrelation = "B".
        qFilterList.add(new QFilter("supplyrelation", "=", "B"));
        return qFilterList;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // Once the applychannel operation has run, the channel request form opens as a floating
        // form in add-new status.
        if (OP_applychannel.equals(key)) {
            openApplyChannelForm();
        }
    }

    /**
     * 申请渠道
     */
    private void openApplyChannelForm() {
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileFormShowParameter.setFormId("ocsaa_channelreqmob");
        //设置新增状态
        mobileFormShowParameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(mobileFormShowParameter);
    }

    /**
     * 打开客户下单页面
     *
     * @param supplyRelationId 所选的供货关系ID
     */
    private void jumpToCustomerOrder(long supplyRelationId) {
        // The customer order form gets the supply relation id itself as "supplierid".
        this.showMobileForm("ocsaa_customerorder_add", "supplierid", String.valueOf(supplyRelationId));
    }

    /**
     * 打开退货单新增页面
     *
     * @param supplyRelationId 所选的供货关系ID
     */
    private void jumpToReturnOrder(long supplyRelationId) {
        // Unlike the customer order, the return form gets the relation's sales org id as
        // "supplierid", along with its sale channel id and order channel id, all as strings.
        DynamicObject relation = BusinessDataServiceHelper.loadSingle(supplyRelationId, "ocdbd_channel_authorize");
        Map<String, Object> customParam = new HashMap<>(3);
        customParam.put("supplierid", String.valueOf(relation.getLong("saleorg_id")));
        customParam.put("salechannelid", String.valueOf(relation.getLong("salechannel_id")));
        customParam.put("orderchannelid", String.valueOf(relation.getLong("orderchannel_id")));
        this.showMobileForm("ocbsoc_returnmobedit", customParam);
    }

}
