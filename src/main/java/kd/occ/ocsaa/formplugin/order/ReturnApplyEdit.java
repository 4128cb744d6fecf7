/*
 * Runs a mobile return-application form that can start from a sale order, from an existing return
 * order, or from a channel page, as chosen by the parent view's entity id. On creation it fills
 * the header and item rows from the loaded bill or from page parameters. After that it keeps each
 * row's prices and base quantity and the header totals in step as items and quantities change. Add
 * and reduce clicks move a row's quantity by the order-quantity rule, and F7 pickers are filtered
 * by sale org, return channel and status. After a successful submit operation it copies the page
 * into a return order, saves and submits it, adds returned base quantities back onto the source
 * order, and opens the return index page.
 */
package kd.occ.ocsaa.formplugin.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.business.b2b.ChannelHelper;
import kd.occ.ocbase.business.b2b.OrderHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CodeRuleUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbase.common.util.MobileControlUtils;
import kd.occ.ocbase.common.util.OperationUtil;
import kd.occ.ocbase.common.util.OrderQuantityUtil;
import kd.occ.ocbase.common.util.OrgUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocsaa.formplugin.OcsaaFormMobPlugin;

/**
 * @Description: 退货申请单编辑页面
 */

public class ReturnApplyEdit extends OcsaaFormMobPlugin implements BeforeF7SelectListener {
    /**
     * Keys of the controls and operations this form reacts to; add and reduce are handled in
     * click, while addentry, deleteentry and selectaddress arrive as operation keys in
     * afterDoOperation.
     */
    private static final String BTNSUBMIT = "btnsubmit";
    private static final String add_entry = "addentry";
    private static final String delete_entry = "deleteentry";
    private static final String op_reduce = "reduce";
    private static final String op_add = "add";
    private static final String op_selectaddress = "selectaddress";
    /**
     * Item type id that the item F7 filter excludes, so rows can never pick an item of this type.
     */
    private static final Long combineItemTypeId = 870945697287898112L;
    /**
     * Entity id of the parent view that marks a return started from a sale order; several methods
     * compare the parent view against it to lock rows and choose which bill to load.
     */
    private static final String OCDMA_SALEORDER_LIST = "ocdma_saleorder_list";
    private static final String page_channel = "ocsaa_channel";
    private static final String page_list = "ocsaa_retorder_req_list";
	private static final String EF_entryid = "entryid";

    /**
     * Form id and custom parameter sent by toOrderList when it opens the return index after a
     * successful submit.
     */
    private static final String page_retorder_index = "ocsaa_retorder_req_index";
    private static final String TO_PAGE = "toPage";
    private static final String RETORDER_INDEX_SELECT = "retapply";
    /**
     * Field on a sale order line that submit increases by the returned base quantity of the
     * matching return row.
     */
    private static final String JOINRETURNBASEQTY = "joinreturnbaseqty";
    private static final String TOTALRETURNBASEQTY = "totalreturnbaseqty";
    /**
     * Separator inside the text returned by getOrderQuantityMsg: the part before it is the tip
     * message and the part after it is the corrected quantity.
     */
    private static final String SPLITKEY = "&";

    /**
     * Holds the last bill loaded by getOrder; initBaseData, initHeaderData, setModelEntry and
     * submit all read it, so it must be loaded before the edit branch of initHeaderData runs.
     */
    private DynamicObject order = null;

    /**
     * @description 获取订单对象
     */
    private DynamicObject getOrder() {
        // Loads a fresh copy on every call when the orderId parameter is present; with no orderId
        // the field is returned unchanged, which may still be null.
        Object orderId = this.getParameter("orderId");
        if (orderId != null) {
            // A sale-order-list parent loads the sale order; any other parent, or no parent at
            // all, loads an existing return order for editing.
            String loadName = (getView().getParentView() != null
                    && OCDMA_SALEORDER_LIST.equals(getView().getParentView().getEntityId())) ? "ocbsoc_saleorder" : "ocbsoc_returnorder";
            this.order = BusinessDataServiceHelper.loadSingle(orderId, loadName);
        }
        return this.order;
    }

    /**
     * @description 注册监听器
     * @param e
     * @return void
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only add and reduce get real handling in click; the entry keys are also registered here,
        // but their work is done in afterDoOperation.
        this.addClickListeners(new String[]{add_entry, op_add, delete_entry, op_reduce });
        // Both F7 fields route to beforeF7Select in this class, which adds the item and address
        // filters.
        this.addF7Listener(this, new String[]{"itemid", "consigneeaddress" });
    }

    /**
     * @description 初始化页面数据
     * @param e
     * @return void
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent view must exist here; its entity id selects one of three sources, and any
        // parent that is neither the sale order list nor the return list counts as the channel
        // page.
        String source = OCDMA_SALEORDER_LIST.equals(getView().getParentView().getEntityId()) ? OCDMA_SALEORDER_LIST
                : page_list.equals(getView().getParentView().getEntityId()) ? page_list : page_channel;
        // In view mode initHeaderData gets an empty source, so neither of its branches copies
        // values, and only initViewData fills the form.
        if (this.isView()) { //查看
            this.initViewData();
            this.initHeaderData("");
        }
        // The order of these calls matters: initBaseData loads the order and sets returnchannel,
        // which initHeaderData reads for the default address and for the edit values, before rows
        // are copied.
        if (this.isAddNew() || this.isEdit()) {
            this.initBaseData(source);
            this.initHeaderData(source);
            this.setModelEntry(source);
        }
    }

    /**
     * @description: 为分录赋值
     * @param source 页面来源
     * @return: void
     */
    private void setModelEntry(String source) {
        // The channel page has no source bill, so rows are added by the user through addentry.
        if (page_channel.equals(source)) {
            return;
        }
        // When the parent is the return list this loads the return order being edited; when it is
        // the sale order list it loads the sale order.
        this.order = getOrder();
        IDataModel model = this.getModel();
        DynamicObjectCollection itemEntry = this.order.getDynamicObjectCollection("itementry");
        //下单或是订单退货的 qty赋值不同 分别是 reqqty / qty
        String qty = OCDMA_SALEORDER_LIST.equals(source) ? "reqqty" : "qty";
        if (itemEntry != null && itemEntry.size() > 0) {
            // The new row indexes are matched to the source rows by position, so source row i
            // fills page row rowIndexes[i].
            int[] rowIndexes = model.batchCreateNewEntryRow("itementry", itemEntry.size());
            model.setValue("entrycount", itemEntry.size());
            for (int i = 0; i < itemEntry.size(); i++) {
                DynamicObject item = itemEntry.get(i);
                int rowIndex = rowIndexes[i];
                // Values are written straight onto the row object from getRowInfo rather than
                // through setValue, so propertyChanged's item and price logic is not used to fill
                // these rows.
                DynamicObject newEntry = this.getRowInfo("itementry", rowIndex);
                newEntry.set("itemid", item.get("itemid"));
                //下单或是订单退货的 qty赋值不同 分别是 reqqty / qty
                newEntry.set("qty", item.getInt(qty));
                // 复制分录时默认复制商品的计量单位 
                newEntry.set("unit", item.get("unit"));
                newEntry.set("price", item.getBigDecimal("price"));
                newEntry.set("actualtaxprice", item.getBigDecimal("actualtaxprice"));
                if (this.getParameter("orderId") != null && OCDMA_SALEORDER_LIST.equals(source))
                {
                    // Only sale-order returns record the source line id; submit uses it to find
                    // which order line gets the returned base quantity added.
                    newEntry.set("srcbillentryid", item.getPkValue());
                }
                DynamicObject material = item.getDynamicObject("materialid");
                // A row with no material uses id 0 in the unit conversion below.
                long materialId = (material != null)
                        ? material.getLong("id") : 0L;
                newEntry.set("materialid", material);
                DynamicObject unit = item.getDynamicObject("unit");
                DynamicObject baseUnit = null;
                long baseUnitId = 0L;
                BigDecimal alterBaseQty = BigDecimal.ZERO;
                DynamicObject itemDynObj = item.getDynamicObject("itemid");
                if (itemDynObj != null) {
                    newEntry.set("thumbnail", itemDynObj.get("thumbnail"));
                    baseUnit = itemDynObj.getDynamicObject("baseunit");
                    baseUnitId = (baseUnit != null)
                            ? baseUnit.getLong("id") : 0L;
                    // 根据计量单位换算基准数量
                    BigDecimal alterQty = item.getBigDecimal(qty);
                    if (unit != null) {
                        // Converts the source quantity from the row's unit into the item's base
                        // unit; for example, if the conversion for this material gives 12 base
                        // units per unit, a quantity of 3 becomes 36. With no unit, the base
                        // quantity stays zero.
                        alterBaseQty = UnitConvertHelper.calculateDestQty(alterQty, materialId,
                                unit.getLong("id"), baseUnitId);
                    }
                    // baseqty is only written when the source row has an item; without one the new
                    // row gets no base quantity here.
                    newEntry.set("baseqty", alterBaseQty);
                }
                // 将商品的基准计量单位设置在分录上
                newEntry.set("baseunit", baseUnit);
                // 取到的价格信息
                newEntry.set("price", item.get("price"));
                // These price and tax values are copied as stored on the source row rather than
                // fetched again, so the return carries the source bill's prices.
                newEntry.set("taxprice", item.get("taxprice"));
                newEntry.set("taxrateid", item.get("taxrateid"));
                newEntry.set("taxrate", item.get("taxrate"));
                newEntry.set("actualtaxprice", item.get("actualtaxprice"));
                newEntry.set("actualprice", item.get("actualprice"));
                newEntry.set("discount", item.get("discount"));
                newEntry.set("discountamount", item.get("discountamount"));
                newEntry.set("taxamount", item.get("taxamount"));
                newEntry.set("tax", item.get("tax"));
                newEntry.set("amount", item.get("amount"));
            }
        }
        //重新计算订单数据
        this.calcOrderData();
        // 计算头部合计数量
        int totalQty = this.calcTotalQty();
        model.setValue("totalqty", totalQty);

        //若订单退货, 隐藏添加商品按钮
        // 商品分录不允许修改.
        if (this.getParameter("orderId") != null && OCDMA_SALEORDER_LIST.equals(source)) {
            this.setDisVisible(new String[] {add_entry });

            // getDataEntity(true) gives the full entity with its item rows, so the loop covers
            // every row that was just created.
            DynamicObjectCollection itemList = this.getModel().getDataEntity(true)
                                        .getDynamicObjectCollection("itementry");
            if (itemList != null && itemList.size() > 0) {
                for (int i = 0; i < itemList.size(); i++) {
                    // 设置商品字段不能编辑
                    this.setUnEnable(i, new String[] {"itemid" });
                    this.setUnEnable(i, new String[] {"qty" });

                }
            }
        }
    }

    /**
     * @description: 退货订单查看
     * @return: void
     */
    private void initViewData() {
        // Reads the order into a local variable; getOrder also stores it in the field, so later
        // calls see the same bill.
        DynamicObject order = this.getOrder();
        IDataModel model = this.getModel();
        model.setValue("billno", order.get("billno"));

        model.setValue("billdate", order.get("billdate"));
        model.setValue("returnreason", order.get("returnreason"));
        model.setValue("exchangerate", order.get("exchangerate"));
        // The status code is turned into readable text and shown on a label control rather than
        // written into the model.
        String billStatus = this.getBillStatus4View(order.get("billstatus"));
        MobileControlUtils.LabelSetValue(this.getControl("billstatus"), billStatus);
        model.setValue("returnchannel", order.get("returnchannel"));
        model.setValue("saleorg", order.get("saleorg"));
        model.setValue("settlecurrencyid", order.get("settlecurrencyid"));
        model.setValue("billtype", order.get("billtype"));
        model.setValue("sumtaxamount", order.get("sumtaxamount"));
        model.setValue("remark", order.get("remark"));
        model.setValue("auditor", order.get("auditor"));
        model.setValue("auditdate", order.get("auditdate"));

        DynamicObjectCollection itemEntry = order.getDynamicObjectCollection("itementry");
        if (itemEntry != null && itemEntry.size() > 0) {
            int[] rowIndexes = model.batchCreateNewEntryRow("itementry", itemEntry.size());
            model.setValue("entrycount", itemEntry.size());
            for (int i = 0; i < itemEntry.size(); i++) {
                DynamicObject item = itemEntry.get(i);
                int rowIndex = rowIndexes[i];
                // View mode copies only display fields (item, quantity, unit, price, final tax
                // price and thumbnail) and recomputes no prices; the header sum comes straight
                // from the order.
                setValue("itemid", item.get("itemid"), rowIndex, false);
                setValue("qty", item.getInt("qty"), rowIndex, false);
                setValue("unit", item.get("unit"), rowIndex, false);
                setValue("price", item.getBigDecimal("price"), rowIndex, false);
                setValue("actualtaxprice", item.getBigDecimal("actualtaxprice"), rowIndex, false);
                // The thumbnail is read from the item reference after itemid has been set on the
                // row.
                DynamicObject itemDynObj = this.getEntryF7Value("itementry", "itemid", rowIndex);
                if (itemDynObj != null) {
                    setValue("thumbnail", itemDynObj.get("thumbnail"), rowIndex, false);
                }
            }
        }
        // 计算头部合计数量
        int totalQty = this.calcTotalQty();
        model.setValue("totalqty", totalQty);

    }

    /**
     * @description: 初始化基础数据
     * @param fromPage 页面来源
     * @return: void
     */
    private void initBaseData(String fromPage) {
        // 结算币别
        Object settleCurrencyId = 0L;
        // 销售组织
        Object saleOrgId = 0L;
        // 销售渠道
        Object saleChannelId = 0L;
        // 订货渠道
        Object orderChannelId = 0L;
        // 结算组织
        Object settleOrgId = 0L;
        // The two bill kinds store the same facts under different field names: the sale order uses
        // saleorgid, salechannelid and orderchannelid, and the return order uses saleorg,
        // salechannel and returnchannel.
        if (this.getParameter("orderId") != null) { //来源订单或编辑申请单
            this.order = this.getOrder();
            if (fromPage.equals(OCDMA_SALEORDER_LIST)) {
                settleCurrencyId = this.order.get("settlecurrencyid");
                saleOrgId = this.order.get("saleorgid");
                saleChannelId = this.order.get("salechannelid");
                orderChannelId = this.order.get("orderchannelid");
                settleOrgId = this.order.get("settleorgid");
            } else {
                settleCurrencyId = this.order.get("settlecurrencyid");
                saleOrgId = this.order.get("saleorg");
                saleChannelId = this.order.get("salechannel");
                orderChannelId = this.order.get("returnchannel");
                settleOrgId = this.order.get("settleorgid");
            }

        } else {
            // Without an order the sale org comes from the supplierid parameter; settle currency
            // and settle org stay 0 here and are only resolved in the channel-page branch below.
            saleOrgId = this.getParameter("supplierid");
            saleChannelId = this.getParameter("salechannelid");
            orderChannelId = this.getParameter("orderchannelid");

        }
        if (this.getParameter("salechannelid") != null){
            // The parameter is read as a String and parsed; the next call after saleorg writes
            // salechannel again with saleChannelId, so that later value is the one that remains.
            this.setValue("salechannel", Long.parseLong((String) this.getParameter("salechannelid")));
        }
        this.setValue("saleorg", saleOrgId);  //销售组织
        this.setValue("salechannel", saleChannelId);
        this.setValue("returnchannel", orderChannelId);
        // The channel page takes its currency from the return channel's currency_id and derives
        // the settle org from the sale org. This needs the return channel to resolve to a record
        // and the sale org value to parse as a long.
        if (fromPage.equals(page_channel)) {  // 来自渠道页面
            DynamicObject orderChannel = (DynamicObject) this.getModel().getValue("returnchannel");
            this.setValue("settlecurrencyid", orderChannel.getLong("currency_id"));
            this.setValue("settleorgid", this.getSettleOrg(Long.parseLong(saleOrgId.toString())));
        } else {    // 来源订单或是编辑
            this.setValue("settlecurrencyid", settleCurrencyId);
            this.setValue("settleorgid", settleOrgId);
        }

        // Fixed ids written into billtype and biztype for every new or edited application.
        this.setValue("billtype", 1019566135634448384L);
        this.setValue("biztype", 688855385217756160L);  //默认业务类型
        // Runs last because it reads settleorgid, settlecurrencyid and billdate, which are set
        // above.
        this.setExRateTable();
    }

    /**
     * @description: 设置结算组织下管理此币别的汇率表汇率
     * @return: void
     */
    private void setExRateTable() {
        DynamicObject settleOrg = (DynamicObject) this.getModel().getValue("settleorgid");
        // With no settle org the rate falls back to 1, and the rate table and base currency are
        // cleared.
        if (null == settleOrg) {
            this.setValue("exchangeratetable", null);
            this.setValue("exchangerate", 1, false);
            this.setValue("basecurrencyid", null, false);
        } else {
            // Looks up the accounting system whose base accounting org is the settle org; only the
            // first result row is used.
            DynamicObjectCollection accountingsys = QueryServiceHelper.query("bd_accountingsys_base",
                    "id,exratetable,basecurrrency",
                    new QFilter("baseacctorg", "=", settleOrg.getPkValue())
                            .toArray());
            if (!CommonUtils.isNull(accountingsys)) {
                long exratetableId = accountingsys.get(0).getLong("exratetable");
                // When that system has no rate table the rate fields are left as they are.
                if (exratetableId > 0L) {
                    this.setValue("exchangeratetable", exratetableId);
                    DynamicObject settleCurDynObj = this.getF7Value("settlecurrencyid");
                    // A missing bill date falls back to now, so the date is never null and only
                    // the settle currency can skip the rate.
                    Object orderDate = (this.getValue("billdate") != null) ? this.getValue("billdate") : new Date();
                    if (settleCurDynObj != null && orderDate != null) {
                        long settleCurId = settleCurDynObj.getLong("id");
                        long basecurrrencyId = accountingsys.get(0).getLong("basecurrrency");
                        this.setValue("basecurrencyid", basecurrrencyId);
                        // Converts from the settle currency into the accounting system's base
                        // currency, using the table and date found above.
                        this.setExchangeRate(settleCurId, basecurrrencyId, exratetableId, (Date) orderDate);
                    }
                }
            }
        }
    }

    /**
     * @description: 根据源币别,目标币别和汇率表设置汇率
     * @param srcCurId 源币别
     * @param targetCurId 目标币别
     * @param exRateTableId 汇率表
     * @param date 汇率日期
     * @return: void
     */
    private void setExchangeRate(Long srcCurId, Long targetCurId, Long exRateTableId, Date date) {
        BigDecimal exchangeRate = this.calcExChangeRate(srcCurId, targetCurId, exRateTableId, date);
        this.setValue("exchangerate", exchangeRate);
    }

    private BigDecimal calcExChangeRate(Long srcCurId, Long targetCurId, Long exRateTableId, Date date) {
        BigDecimal exchangeRate = BigDecimal.ZERO;
        // Long.equals compares the values, so equal currency ids give a rate of exactly 1 without
        // a lookup.
        if (srcCurId.equals(targetCurId)) {
            exchangeRate = BigDecimal.ONE;
        } else {
            // 获取单据汇率(汇率是1个原币折算成多少目标币值)
            exchangeRate = BaseDataServiceHelper.getExchangeRate(exRateTableId, srcCurId,
                    targetCurId, date);
            // A missing, zero or negative rate from the lookup becomes 1; for example, a rate of 0
            // would otherwise make every converted amount zero.
            if (null == exchangeRate || BigDecimal.ZERO.compareTo(exchangeRate) >= 0) {
                exchangeRate = BigDecimal.ONE;
            }
        }
        return exchangeRate;
    }

    /**
     * @description 给表头字段赋值
     * @param fromPage 页面来源
     * @return void
     */
    private void initHeaderData(String fromPage) {
        // 判断是否为新增退货申请单
        if ((isAddNew() || fromPage.equals(page_channel)) || fromPage.equals(OCDMA_SALEORDER_LIST)) {
            // 获取单据号
            String billNo = CodeRuleUtil.getCodeRule("ocbsoc_returnorder");
            // A new number from the return-order code rule is taken for new bills, for
            // channel-page and sale-order sources, and also when editing from one of those
            // sources; editing from the return list keeps the stored number through the else
            // branch.
            this.setValue("billno", billNo);
            IDataModel model = this.getModel();
            // The default consignee address comes from the orderchannel reference held on the
            // return channel record, not from the return channel itself.
            Object orderChanel = model.getValue("returnchannel");
            // 收货地址(先判断收货渠道是否为空,后获取收货地址)
            if (orderChanel != null) {
                long receiveChannelId = 0L;
                DynamicObject receiveChannel = ((DynamicObject) orderChanel)
                        .getDynamicObject("orderchannel");
                // A missing reference gives 0, and no address lookup is made.
                receiveChannelId = (receiveChannel == null ? 0L : receiveChannel.getLong("id"));
                if (receiveChannelId > 0L) {
                    DynamicObject receiceAddress = ChannelHelper
                            .getDefaultDeliveryAddressByChannelId(receiveChannelId);
                    if (receiceAddress != null) {
                        long receiveAddressId = receiceAddress.getLong("id");
                        this.setValue("consigneeaddress", receiveAddressId);
                    }
                }
            }
            // 判断是否为编辑
        } else if (isEdit()) {
            // 收货地址
            this.setValue("consigneeaddress", this.order.get("consigneeaddress"));
            // The edit branch copies from the order loaded by initBaseData, so it requires that
            // call first; in view mode isEdit is expected to be false and nothing is copied.
            this.setValue("billno", this.order.get("billno"));
            this.setValue("returnreason", this.order.get("returnreason"));
            this.setValue("remark", this.order.get("remark"));
            this.setValue("id", this.order.getLong("id"));
        }
    }

    /**
     * @description 计算总数量
     * @return int
     */
    private int calcTotalQty() {
        // Sums each row's qty read as an int; no rows give 0.
        IDataModel model = this.getModel();
        DynamicObjectCollection itemList = model.getEntryEntity("itementry");
        int totalQty = 0;
        if (itemList != null && itemList.size() > 0) {
            for (DynamicObject item : itemList) {
                totalQty += item.getInt("qty");
            }
        }
        return totalQty;
    }

    /**
     * @description 加减数量按钮点击
     * @param evt
     * @return void
     */
    @Override
    public void click(EventObject evt) {
        // The current row of itementry is the row the plus or minus button belongs to.
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        int index = this.getModel().getEntryCurrentRowIndex("itementry");

        switch(key) {
            case op_add:
                // Sale-order returns keep their copied quantities, so both buttons return without
                // changes.
                if (this.getView().getParentView() != null && OCDMA_SALEORDER_LIST.equals(this.getView().getParentView().getEntityId()))
                {
                    return;
                }
                this.add(index, "qty");
                break;
            case op_reduce:
                // 从销售订单退货时不允许修改数量
                if (this.getView().getParentView() != null && OCDMA_SALEORDER_LIST.equals(this.getView().getParentView().getEntityId()))
                {
                    return;
                }
                this.reduce(index, "qty");
                break;

            default:
                break;
        }
    }
    /**
     * 加数量
     * @param index
     * @param qtyName
     */
    private void add(int index,String qtyName) {
        // Raises the quantity by one step of the row's order-quantity rule; a step of 0 is treated
        // as 1, so qty 5 becomes 6, while with a step of 12 it becomes 17.
        BigDecimal qty = (BigDecimal) this.getModel().getValue(qtyName, index);
        Map<String, BigDecimal> orderQuantityRule = this.getOrderQuantity(index);
        BigDecimal orderQty = orderQuantityRule.get("qty");
        orderQty = (orderQty.compareTo(BigDecimal.ZERO) == 0) ?
                BigDecimal.ONE : orderQty;
        this.getModel().setValue(qtyName, qty.add(orderQty), index);
    }

    /**
     * 减数量
     * @param index
     * @param qtyName
     */
    private void reduce(int index,String qtyName) {
        // Lowers the quantity by one rule step, and if the result falls below the rule's minimum
        // it drops to zero rather than to the minimum. For example, qty 10, step 4, min 8 gives 6,
        // which becomes 0; qty 10, step 1, min 0 gives 9.
        BigDecimal qty = (BigDecimal) this.getModel().getValue(qtyName, index);
        Map<String, BigDecimal> orderQuantityRule = this.getOrderQuantity(index);
        BigDecimal orderQty = orderQuantityRule.get("qty");
        orderQty = (orderQty.compareTo(BigDecimal.ZERO) == 0) ?
                BigDecimal.ONE : orderQty;
        BigDecimal orderMinQty = orderQuantityRule.get("minqty");
        BigDecimal newQty = qty.subtract(orderQty);
        if (newQty.compareTo(orderMinQty) < 0) {
            newQty = BigDecimal.ZERO;
        }
        this.getModel().setValue(qtyName, newQty, index);
    }

    /**
     * 新增增加添加商品的点击事件
     * 删除分录重新计算订单
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // The operation keys come from the form's own operations, after the framework has already
        // run them.
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        switch(key) {
            case add_entry:
                BasedataEdit bizItem = this.getControl("itemid");
                if (bizItem != null) {
                    // Opening the item picker here pairs with closedCallBack, which fills the row
                    // or deletes it when nothing is picked. The add_entry case has no break, so it
                    // also falls into the delete_entry recalculation.
                    bizItem.click();
                }
            case delete_entry:
                this.calcOrderData();
                break;
            case "submit":
                // The real save and submit of the return order only start after the form's own
                // submit operation reports success.
                if (e.getOperationResult().isSuccess()) {
                    this.submit();
                }
                break;
            case op_selectaddress:
                // Opens the address picker, whose choices beforeF7Select limits to the return
                // channel.
                BasedataEdit bizAddress = this.getControl("consigneeaddress");
                if (bizAddress != null) {
                    bizAddress.click();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 保存并提交
     */
    private void submit() {
        // A failed check shows its own tip and stops before any bill is built.
        if (!this.validator()) {
            return;
        }
        DynamicObject returnOrder = null;
        // An existing return order is reused only when editing from a parent other than the sale
        // order list; a sale-order source always gets a new return-order object. The parent view
        // is required here.
        if (this.getParameter("orderId") != null && !OCDMA_SALEORDER_LIST.equals(this.getView().getParentView().getEntityId())) {
            returnOrder = this.getOrder();
        } else {
            returnOrder = BusinessDataServiceHelper.newDynamicObject("ocbsoc_returnorder");
        }
        // The header is filled before the rows, and both are filled before save; if save or submit
        // fails, nothing further happens in this method.
        this.setHeaderData(returnOrder);
        this.setItemEntry(returnOrder);
        OperationResult saveResult = OperationUtil.invokeOperation(returnOrder, "save");
        if (saveResult.isSuccess()) {
            OperationResult submitResult = OperationUtil.invokeOperation(returnOrder, "submit");
            if (submitResult.isSuccess()) {

                // 反写被退货订单内容
                if (this.getParameter("orderId") != null ||
                        OCDMA_SALEORDER_LIST.equals(this.getView().getParentView().getEntityId())) {

                    // Write-back runs when there is an orderId or the source is the sale order
                    // list. Only page rows that carry srcbillentryid are matched, and
                    // setModelEntry sets that only for sale-order sources. Afterwards the reloaded
                    // order is saved with update, and the page moves to the return index.
                    DynamicObjectCollection modelEntry = this.getModel().getDataEntity(true)
                            .getDynamicObjectCollection("itementry");
                    // The map is keyed by source line id; if two page rows share one, the later
                    // row's base quantity is the one used.
                    Map<Long, DynamicObject> modelMap = new HashMap<>(modelEntry.size());
                    // 整合退货单map
                    for (DynamicObject temp : modelEntry) {
                        if (temp.get("srcbillentryid") != null) {
                            modelMap.put(temp.getLong("srcbillentryid"), temp);
                        }
                    }
                    // 反写来源订单
                    DynamicObject saleOrder = this.getOrder();
                    DynamicObjectCollection itemEntry = saleOrder.getDynamicObjectCollection("itementry");
                    for (DynamicObject temp : itemEntry) {
                        // 订单分录ID=退货单来源分录ID (用退货基本数量更新  已退货基本数量)
                        if (modelMap.get(temp.getPkValue()) != null) {
                            BigDecimal joinQty = temp.getBigDecimal(JOINRETURNBASEQTY);
                            // For example, an order line with joinreturnbaseqty 10 and a return
                            // row with baseqty 4 ends with 14.
                            BigDecimal retQty = modelMap.get(temp.getPkValue()).getBigDecimal("baseqty");
                            // This return line's base quantity is added to the order line's
                            // joinreturnbaseqty and to that of the matching sub rows below.
                            temp.set(JOINRETURNBASEQTY, joinQty.add(retQty));
                            // 子分录中与订单分录商品相同的行一并更新
                            DynamicObjectCollection subEntry = temp.getDynamicObjectCollection("subentryentity");
                            // Sub rows are only visited when the order line has any; each matching
                            // sub row gets the same returned base quantity added to
                            // sub_joinorderbaseqty.
                            if(subEntry != null && subEntry.size() != 0) {
                                for(DynamicObject subRow : subEntry) {
                                    // String.join builds "sub_itemid_id" and "itemid_id", the id
                                    // columns of the item references; only sub rows with the same
                                    // item id as the order line add the returned base quantity.
                                    if(subRow.getLong(String.join("_", "sub_itemid", "id")) ==
                                            temp.getLong(String.join("_", "itemid", "id")))
                                        subRow.set("sub_joinorderbaseqty", subRow.getBigDecimal("sub_joinorderbaseqty").add(retQty));
                                }
                            }
                        }
                    }
                    //update覆盖源订单
                    SaveServiceHelper.update(saleOrder);

                }
                // 跳转到列表
                this.toOrderList();
            }
        }
    }

    /**
     * 填单验证
     */
    private Boolean validator() {
        // Checks run in a fixed order (reason, then at least one row, then every row's quantity
        // above zero); the first failure shows a tip and stops.
        DynamicObject reason = (DynamicObject) this.getModel().getValue("returnreason");
        if (reason == null) {
            this.getView().showTipNotification("请选择退货原因。");
            return Boolean.FALSE;
        } else {
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("itementry");
            if (entrys == null || entrys.size() == 0) {
                this.getView().showTipNotification("至少要有一条商品明细分录。");
                return Boolean.FALSE;
            }
            int rowIndex = 0;
            for (DynamicObject entry : entrys) {
                // The counter starts at 1, so the tip names the first row as row 1.
                rowIndex += 1;
                Object qty = entry.get("qty");
                // Any quantity of zero or below fails, and the message names the first failing
                // row.
                if (BigDecimalUtil.toBigDecimal(qty).compareTo(BigDecimal.ZERO) <= 0) {
                    this.getView().showTipNotification("第" + rowIndex + "行商品数量不能为0。");
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        }
    }

    /**
     * @description 返回列表页面
     * @return void
     */
    private void toOrderList() {
        // Opens the return index as a floating mobile form with toPage set to retapply; the close
        // callback id is the form id, and closedCallBack has no case for it.
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileFormShowParameter.setFormId(page_retorder_index);
        mobileFormShowParameter.setCustomParam(TO_PAGE, RETORDER_INDEX_SELECT);
        mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this,page_retorder_index));
        this.getView().showForm(mobileFormShowParameter);
    }

    /**
     * 选择商品返回
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the item picker's callback is handled; other action ids fall to the default case.
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        switch(key) {
            case "itemid":
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                // 未选择商品时删除当前分录
                if (returnData == null || returnData.size() == 0) {
                    // With nothing picked, clicking the delete button removes the row that
                    // addentry created before the picker opened.
                    Button button = this.getControl(delete_entry);
                    if (button != null) {
                        button.click();
                    }
                    return;
                }
                // Only the first picked row is used, and its primary key is set into itemid on the
                // current row.
                this.setValue("itemid", returnData.get(0).getPrimaryKeyValue(), this.getCurrentRowIndex("itementry"));
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Both cases add filters to the picker before it opens; the address case can also cancel
        // the opening.
        String key = e.getProperty().getName();
        switch(key) {
            case "itemid":
                IDataModel model = this.getModel();
                // The casts need saleorg and returnchannel to be set, since a null id cannot be
                // unboxed to long.
                long saleOrgId = (Long) model.getValue(String.join("_", "saleorg", "id"));
                long orderChannelId = (Long) model.getValue(String.join("_", "returnchannel", "id"));
                List<QFilter> filters = ItemNSaleControlUtil.getItemFilterBySaleChannel(saleOrgId, 0L, orderChannelId);
                
                // When the sale-control utility returns no filter list, a single id-equals-zero
                // filter is used, wrapped in an ArrayList so the type filter below can still be
                // appended.
                if (filters == null) {
                    filters = new ArrayList<>(Arrays.asList(new QFilter("id", "=", 0L).toArray()));
                }
                //不查询组合商品
                filters.add(new QFilter("itemtypeid", "!=", combineItemTypeId));
                F7Utils.addF7Filter(e, filters);
                ListShowParameter parameter = (ListShowParameter) e.getFormShowParameter();
                // The callback id itemid sends the picked rows to closedCallBack.
                parameter.setCloseCallBack(new CloseCallBack(this, "itemid"));
                break;
            case "consigneeaddress":
                // Without a return channel the picker is cancelled and a tip asks for it to be
                // set.
                DynamicObject receiveChannel = this.getModel().getDataEntity().getDynamicObject("returnchannel");
                if (receiveChannel == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先设置渠道地址。", "ReturnApplyEdit_0", "occ-ocsaa-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                // Addresses are limited to those whose orderchannel equals the return channel's id
                // and whose status is C.
                QFilter addressFilter = new QFilter("orderchannel", "=", receiveChannel.getLong("id"));
                addressFilter.and("status", "=", "C");
                F7Utils.addF7Filter(e, addressFilter);
                break;
            default:
                break;
        }
    }

    /**
     * 为订单表头赋值
     * @param order
     */
    private void setHeaderData(DynamicObject order) {
        // Modifier, modify time and remark are copied on every save; a new bill also takes the
        // full header with status A and today's date, while an edit only updates the return
        // reason.
        IDataModel model = this.getModel();
        order.set("modifier", model.getValue("modifier"));
        order.set("modifytime", model.getValue("modifytime"));
        order.set("remark", model.getValue("remark"));

        if (this.isAddNew()) {
            order.set("creator", model.getValue("creator"));
            order.set("createtime", model.getValue("createtime"));
            order.set("billdate", new Date());
            order.set("billstatus", "A");
            order.set("billno", model.getValue("billno"));
            order.set("saleorg", model.getValue("saleorg"));
            order.set("salechannel", model.getValue("salechannel"));
            order.set("returnchannel", model.getValue("returnchannel"));
            // 单据类型
            order.set("billtype", model.getValue("billtype"));
            order.set("returnreason", model.getValue("returnreason"));
            order.set("consigneeaddress", model.getValue("consigneeaddress"));
            // 业务类型
            order.set("biztype", model.getValue("biztype"));
            order.set("settleorgid", model.getValue("settleorgid"));
            order.set("settlecurrencyid", model.getValue("settlecurrencyid"));
            order.set("exchangeratetable", model.getValue("exchangeratetable"));
            order.set("exchangerate", model.getValue("exchangerate"));
            order.set("exratedate", model.getValue("exratedate") != null ? model.getValue("exratedate") : new Date());
        }
        if (this.isEdit()) {
            order.set("returnreason", model.getValue("returnreason"));
        }
        // 价税合计
        BigDecimal sumtaxAmount = BigDecimal.ZERO;
        // The header amount is recomputed from the page rows as the sum of actualtaxprice times
        // qty; for example, rows 10 × 3 and 5 × 2 give 40.
        DynamicObjectCollection itemList = model.getDataEntity(true)
                .getDynamicObjectCollection("itementry");
        for (DynamicObject item : itemList) {
            sumtaxAmount = sumtaxAmount
                    .add(item.getBigDecimal("actualtaxprice").multiply(item.getBigDecimal("qty")));
        }
        order.set("sumtaxamount", sumtaxAmount);

    }

    /**
     * 为商品分录赋值
     * @param order
     */
    private void setItemEntry(DynamicObject order) {
        // 单据商品分录
        DynamicObjectCollection itemEntry = order.getDynamicObjectCollection("itementry");
        // Page rows are copied onto the bill's rows, reusing bill rows that have a matching
        // entryid when editing.
        IDataModel model = this.getModel();
        // 页面商品分录
        DynamicObjectCollection entrys = model.getEntryEntity("itementry");
        // The stock org is derived from the sale org, so saleorg must be set; it is loaded only
        // for a positive id and is then set on every row.
        DynamicObject saleOrg = (DynamicObject) this.getValue("saleorg");
        long stockOrgId = OrgUtil.getInventoryOrg2Org((Long) saleOrg.getPkValue());
        DynamicObject stockOrg = null;
        if (stockOrgId > 0L) {
            stockOrg = BusinessDataServiceHelper.loadSingle(stockOrgId, "bos_org");
        }

        if (entrys != null && entrys.size() > 0) {
            // initNewOrderRow first cuts the bill's rows down to those whose ids still appear on
            // the page.
            HashMap<Long, DynamicObject> entryMap = initNewOrderRow(itemEntry, entrys);
            for (DynamicObject entry : entrys) {
                DynamicObject newEntry;
                // entryid links a page row to a stored bill row; 0 means the row has no stored
                // counterpart.
                long eId = entry.getLong("entryid");
                // 编辑单据,复用原分录行;新增时新开分录行
                if (this.isAddNew() || eId == 0L || entryMap.get(eId) == null) {
                    // New rows start as not a gift, with sale attribute and stock type cleared.
                    newEntry = itemEntry.addNew();
                    // 是否赠品
                    newEntry.set("ispresent", Boolean.FALSE);
                    newEntry.set("saleattrid", null);
                    newEntry.set("stocktype", null);
                }
                else {
                    // A reused row keeps any fields not overwritten below.
                    newEntry = entryMap.get(eId);
                }

                // 商品为用户所选属性
                DynamicObject itemDynObj = entry.getDynamicObject("itemid");
                newEntry.set("itemid", itemDynObj);
                // 销售计量单位
                DynamicObject unit = entry.getDynamicObject("unit");
                long materialId = 0L;
                DynamicObject material = entry.getDynamicObject("materialid");
                materialId = (material != null) ? material.getLong("id") : 0L;
                newEntry.set("materialid", material);
                newEntry.set("unit", unit);
                // 数量
                newEntry.set("qty", entry.get("qty"));
                DynamicObject baseUnit = null;
                // assistunitid is always written as null, because this variable is never
                // reassigned.
                DynamicObject assitUnit = null;
                long baseUnitId = 0L;
                BigDecimal alterBaseQty = BigDecimal.ZERO;
                if (itemDynObj != null) {
                    baseUnit = itemDynObj.getDynamicObject("baseunit");
                    baseUnitId = (baseUnit != null)
                            ? baseUnit.getLong("id") : 0L;
                    // 根据计量单位换算基准数量
                    BigDecimal alterQty = entry.getBigDecimal("qty");
                    if (unit != null) {
                        alterBaseQty = UnitConvertHelper.calculateDestQty(alterQty, materialId,
                                unit.getLong("id"), baseUnitId);
                    }

                    // baseqty is only written when the row has an item; a reused row without one
                    // keeps its old base quantity.
                    newEntry.set("baseqty", alterBaseQty);
                }
                // 基准计量单位
                newEntry.set("baseunit", baseUnit);
                // 附属计量单位
                newEntry.set("assistunitid", assitUnit);
                newEntry.set("price", entry.get("price"));
                // 含税单价
                newEntry.set("taxprice", entry.get("taxprice"));
                // 税率ID
                newEntry.set("taxrateid", entry.get("taxrateid"));
                // 税率(%)
                newEntry.set("taxrate", entry.get("taxrate"));
                // 折扣率(%)
                newEntry.set("discount", entry.get("discount"));
                newEntry.set("actualtaxprice", entry.get("actualtaxprice"));
                newEntry.set("actualprice", entry.get("actualprice"));
                newEntry.set("discountamount", entry.get("discountamount"));
                newEntry.set("taxamount", entry.get("taxamount"));
                newEntry.set("tax", entry.get("tax"));
                newEntry.set("amount", entry.get("amount"));
                if (stockOrg != null) {
                    newEntry.set("stockorgid", stockOrg);
                }
            }
        }
    }

    /**
     * 根据数量计算基本数量
     * @param rowIndex
     */
    public void calQtysByQty(int rowIndex) {
        // Converts the row's quantity into base units using the row's materialid, unit and
        // baseunit ids; a row without an item is left alone, and a row without a unit gets 0.
        DynamicObject orderEntry = this.getRowInfo("itementry", rowIndex);
        DynamicObject item = orderEntry.getDynamicObject("itemid");
        if (item != null) {
            BigDecimal alterQty = orderEntry.getBigDecimal("qty");
            DynamicObject unitDynObj = orderEntry.getDynamicObject("unit");
            BigDecimal alterBaseQty = BigDecimal.ZERO;
            long materialId = orderEntry.getLong(String.join("_", "materialid", "id"));
            long baseUnitId = orderEntry.getLong(String.join("_", "baseunit", "id"));
            if (unitDynObj != null) {
                alterBaseQty = UnitConvertHelper.calculateDestQty(alterQty, materialId,
                        unitDynObj.getLong("id"), baseUnitId);
            }
            this.setValue("baseqty", alterBaseQty, rowIndex);

        }
    }

    /**
     * @param itemEntry 订单现行的商品分录
     * @param entrys 页面现行的商品分录
     * @return 保留的原分录(按分录ID)
     * @description 有entryid保留其id和值,清空订单行,再填入原有id的entry
     */
    private HashMap<Long, DynamicObject> initNewOrderRow(DynamicObjectCollection itemEntry,
                                                         DynamicObjectCollection entrys) {
        // For a new bill every stored row is dropped. For an edit, only rows whose id appears as a
        // non-zero entryid on the page are kept: for example, stored rows 1, 2 and 3 with page
        // entryids 1, 3 and 0 keep 1 and 3, drop 2, and the 0 row is added as new in setItemEntry.
        HashMap<Long, DynamicObject> entryMap = new HashMap<>();
        if (this.isAddNew()) { // 如果是新增,清空原有行
            itemEntry.clear();
        } else { // 编辑清空,保留原有编号的
            List<Long> eIdList = new ArrayList<>();
            for (DynamicObject entry : entrys) {
                if (entry.getLong("entryid") != 0L) {
                    eIdList.add(entry.getLong("entryid"));
                }
            }
            for (int i = 0; i < itemEntry.size(); i++) {
                long entryId = (Long) itemEntry.get(i).getPkValue();
                if (eIdList.contains(entryId)) {
                    entryMap.put(entryId, itemEntry.get(i));
                }
            }
            // The kept rows are added back in HashMap iteration order, which may differ from their
            // stored order.
            itemEntry.clear();
            for (DynamicObject v : entryMap.values()) {
                itemEntry.add(v);
            }
        }
        return entryMap;
    }

    /**
     * @description 根据销售组织获取结算组织
     * @param saleOrgId
     */
    private long getSettleOrg(long saleOrgId) {
        // A sale org of 0, or one with no company found, gives a settle org of 0; otherwise the
        // company's id is used.
        long settleorgid = 0L;
        if (saleOrgId != 0L) {
            Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(saleOrgId, Boolean.FALSE, Boolean.TRUE);
            if (!CollectionUtils.isEmpty(map)) {
                settleorgid = Long.parseLong(map.get("id").toString());
            }
        }
        return settleorgid;
    }


    /**
     * 值改变监听
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Does nothing while the inherited triggerChangeEvent flag is false.
        String key = e.getProperty().getName();
        if (!triggerChangeEvent) {
            return;
        } else {
            triggerChangeEvent = true;
        }
        // The row index is taken from the change event, so each case works on the row that
        // changed.
        int rowIndex = this.getRowIndex(e);
        switch(key) {
            case "itemid":
                DynamicObject goodItem = (DynamicObject) e.getChangeSet()[0].getNewValue();
                // Clearing the item wipes the row's derived fields and rebuilds the totals.
                if (goodItem == null) {
                    this.clearItemData(rowIndex);
                    this.calcOrderData();
                    return;
                }
                // Field info must come first, because fetchTaxPrice reads the unit and tax rate
                // that it sets.
                this.setItemEntityFieldInfo(rowIndex);
                this.fetchTaxPrice(rowIndex);
                this.calcOrderData();
                break;
            case "qty":
                DynamicObject unit = (DynamicObject) this.getValue("unit", rowIndex);
                String unitName = "";
                if (unit != null) {
                    unitName = unit.getString("name");
                }
                // isAdd is true when the new quantity is greater than or equal to the old one.
                BigDecimal itemQty = (BigDecimal) e.getChangeSet()[0].getNewValue();
                BigDecimal oldValue = (BigDecimal) e.getChangeSet()[0].getOldValue();
                boolean isAdd = true;
                if (itemQty.compareTo(oldValue) < 0) {
                    isAdd = false;
                }

                // A non-empty result has the form message&quantity; for example, msg&6 gives the
                // tip msg and the corrected quantity 6.
                String errorMsg = this.getOrderQuantityMsg(rowIndex, unitName, itemQty, isAdd);
                if (!StringUtils.isEmpty(errorMsg)) {
                    itemQty = new BigDecimal(errorMsg.split(SPLITKEY)[1]);
                    errorMsg = errorMsg.split(SPLITKEY)[0];

                    // Under strong control the corrected quantity is written back; in every
                    // failing case the tip is shown and no prices or totals are recalculated.
                    if (this.isOrderQuantityStrongControl()) {
                        this.setValue("qty", itemQty, rowIndex);
                    }

                    this.getView().showTipNotification(errorMsg);
                    return;
                }

                // A negative quantity is reset to zero before prices are fetched.
                if (itemQty.compareTo(BigDecimal.ZERO) < 0)
                {
                    this.getModel().setValue("qty", BigDecimal.ZERO, rowIndex);
                }

                // The price is refreshed for the new quantity, then the base quantity, then the
                // header totals.
                this.fetchTaxPrice(rowIndex);
                this.calQtysByQty(rowIndex);
                this.calcOrderData();
                break;
            default:
                break;
        }
    }

    /***
     * 是否强控
     * @return
     */
    private boolean isOrderQuantityStrongControl()
    {
        // Reads the system parameter on each call, so a change takes effect on the next quantity
        // edit.
        return SysParamsUtil.isOrderQuantityStrongControl();
    }

    /**
     * @description 设置商品分录字段信息
     * @param rowIndex 行号
     * @return void
     */
    private void setItemEntityFieldInfo(int rowIndex) {
        // Material comes from the item's material reference and the unit from its orderunit; with
        // no item both are cleared.
        DynamicObject itemDynObj = this.getEntryF7Value("itementry", "itemid", rowIndex);
        Object materialId = null;
        Object unitId = null;
        if (itemDynObj != null) {
            materialId = (itemDynObj.getDynamicObject("material") != null)
                    ? itemDynObj.getDynamicObject("material").getPkValue() : null;

            unitId = (itemDynObj.getDynamicObject("orderunit") != null)
                    ? itemDynObj.getDynamicObject("orderunit").getPkValue() : null;
            this.setValue("thumbnail", itemDynObj.get("thumbnail"), rowIndex, false);
            this.setValue("baseunit", itemDynObj.get("baseunit"), rowIndex, false);

        }
        // materialid is set with change events on; unit, base unit and thumbnail are set without.
        this.setValue("materialid", materialId, rowIndex, true);

        this.setValue("unit", unitId, rowIndex, false);

        // 设置商品对应的默认税率
        DynamicObject item = this.getModel().getEntryEntity("itementry").get(rowIndex);
        // The default tax rate comes from the material now set on the row, so it is set after
        // materialid.
        this.setTaxrateTable(rowIndex, item.getDynamicObject("materialid"));
        // Turns the inherited change flag on again after the row has been filled.
        triggerChangeEvent = true;
    }

    protected void fetchTaxPrice(int rowIndex) {
        IDataModel model = this.getModel();
        //币别
        DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrencyid");
        // The settle currency must be set, or reading its id fails.
        long currencyId = settleCurrency.getLong("id");
        long saleOrgId = (Long) model.getValue(String.join("_", "saleorg", "id"));
        long orderChannelId = (Long) model.getValue(String.join("_", "returnchannel", "id"));
        DynamicObjectCollection itemList = model.getEntryEntity("itementry");
        DynamicObject item = itemList.get(rowIndex);
        long unitId = item.getLong(String.join("_", "unit", "id"));
        long itemId = item.getLong(String.join("_", "itemid", "id"));
        BigDecimal qty = BigDecimalUtil.getNullToZero(item, "qty");
        // A zero or missing quantity is priced as 1.
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            qty = BigDecimal.ONE;
        }
        BigDecimal taxRate = item.getBigDecimal("taxrate");
        // The price is looked up with auxiliary property 0 for the row's item and unit, using the
        // sale org, return channel and settle currency.
        PriceFetchParam params = OrderHelper.builderPriceFetchParam(saleOrgId, orderChannelId, itemId, 0L, unitId, currencyId, qty);
        HashMap<String, Object> priceMap = OrderHelper.getPriceMap(params, settleCurrency, qty, taxRate);
        this.setPrice(priceMap, rowIndex, model);
    }

    /**
     * Each price key from the map is written onto the row through the model.
     */
    private void setPrice(HashMap<String, Object> priceMap, int rowIndex, IDataModel model) {
        // 含税单价
        model.setValue("taxprice", priceMap.get("taxprice"), rowIndex);
        // 折扣率(%)
        model.setValue("discount", priceMap.get("discount"), rowIndex);
        // 折扣额
        model.setValue("discountamount", priceMap.get("discountamount"), rowIndex);
        // 单位折扣额
        model.setValue("unitdiscount", priceMap.get("unitdiscount"), rowIndex);
        // 价税合计
        model.setValue("taxamount", priceMap.get("taxamount"), rowIndex);
        // 税额
        model.setValue("tax", priceMap.get("tax"), rowIndex);

        // 金额
        model.setValue("amount", priceMap.get("amount"), rowIndex);
        // 最终单价(含税)
        model.setValue("actualtaxprice", priceMap.get("actualtaxprice"), rowIndex);
        // 最终单价
        model.setValue("actualprice", priceMap.get("actualprice"), rowIndex);

        // Price is written last, after the tax and final prices.
        model.setValue("price", priceMap.get("price"), rowIndex);

    }

    /**
     * @description 设置商品对应的默认税率
     * @param rowIndex,material
     * @return void
     */
    private void setTaxrateTable(int rowIndex, DynamicObject material) {
        // Nothing changes when there is no material or it has no tax rate.
        IDataModel model = this.getModel();
        if (material != null) {
            DynamicObject taxrate = material.getDynamicObject("taxrate");
            if (taxrate != null) {
                model.setValue("taxrateid", taxrate, rowIndex);
                // The tax rate percentage is read back from the model's taxrateid value, not from
                // the material's reference.
                DynamicObject modelTaxrate = (DynamicObject) model.getValue("taxrateid", rowIndex);
                model.setValue("taxrate", modelTaxrate.get("taxrate"), rowIndex);
            }
        }
    }

    /**
     * @description 清除商品对应的数据
     * @param rowIndex 行号
     * @return void
     */
    private void clearItemData(int rowIndex) {
        // Item, quantity, base unit and base quantity stay as they are; only the material, unit,
        // thumbnail, tax and price fields are cleared.
        this.setValue("materialid", null, rowIndex, true);
        this.setValue("unit", null, rowIndex, false);
        this.setValue("thumbnail", null, rowIndex, false);
        this.setValue("taxrateid", null, rowIndex, false);
        this.setValue("taxrate", BigDecimal.ZERO, rowIndex, false);
        this.setValue("taxprice", BigDecimal.ZERO, rowIndex, false);
        this.setValue("discount", BigDecimal.ZERO, rowIndex, false);
        this.setValue("discountamount", BigDecimal.ZERO, rowIndex, false);
        this.setValue("unitdiscount", BigDecimal.ZERO, rowIndex, false);
        this.setValue("taxamount", BigDecimal.ZERO, rowIndex, false);
        this.setValue("tax", BigDecimal.ZERO, rowIndex, false);

        this.setValue("amount", BigDecimal.ZERO, rowIndex, false);

        this.setValue("actualtaxprice", BigDecimal.ZERO, rowIndex, false);
        this.setValue("actualprice", BigDecimal.ZERO, rowIndex, false);
        this.setValue("price", BigDecimal.ZERO, rowIndex, false);
    }

    /**
     * @description 根据明细分录计算订单的合计金额
     * @return void
     */
    private void calcOrderData() {
        // For example, rows 2 × 15 and 1 × 8 give a total quantity of 3 and a sum of 38, and
        // payamount is set to the same sum.
        IDataModel model = this.getModel();
        DynamicObjectCollection itemList = model.getEntryEntity("itementry");
        if (itemList != null && itemList.size() > 0) {
            model.setValue("entrycount", itemList.size());
            int totalQty = this.calcTotalQty();
            // 订单总金额
            BigDecimal orderAmount = BigDecimal.ZERO;
            for (DynamicObject item : itemList) {
                orderAmount = orderAmount
                        .add(item.getBigDecimal("actualtaxprice").multiply(item.getBigDecimal("qty")));
            }
            model.setValue("totalqty", totalQty);
            model.setValue("sumtaxamount", orderAmount);
            model.setValue("payamount", orderAmount);
        } else {
            // With no rows, all four totals are set to zero.
            model.setValue("entrycount", 0);
            model.setValue("totalqty", 0);
            model.setValue("sumtaxamount", 0);
            model.setValue("payamount", 0);
        }
    }

    /**
     * 签收状态
     * @param v
     * @return
     */
    private String getSignStatus4View(Object v) {
        // A null code returns the literal text null; codes A to D map to resource strings, and any
        // other code gives an empty string.
        String signStatus = "";
        if (v == null) {
            return "null";
        } else {
            switch(v.toString()) {
                case "A":
                    signStatus = ResManager.loadKDString("未发货", "ReturnApplyEdit_1", "occ-ocsaa-formplugin", new Object[0]);
                    break;
                case "B":
                    signStatus = ResManager.loadKDString("待签收", "ReturnApplyEdit_2", "occ-ocsaa-formplugin", new Object[0]);
                    break;
                case "C":
                    signStatus = ResManager.loadKDString("部分签收", "ReturnApplyEdit_3", "occ-ocsaa-formplugin", new Object[0]);
                    break;
                case "D":
                    signStatus = ResManager.loadKDString("签收完成", "ReturnApplyEdit_4", "occ-ocsaa-formplugin", new Object[0]);
                    break;
                default:
                    signStatus = "";
            }
            return signStatus;
        }
    }

    /**
     * 单据状态转中文数据
     * @param v
     * @return 中文数据
     */
    private String getBillStatus4View(Object v) {
        // Same rule as the sign status: null gives the text null, A, B and C map to resource
        // strings, and any other code gives an empty string.
        String billStatus = "";
        if (v == null) {
            return "null";
        } else {
            switch(v.toString()) {
                case "A":
                    billStatus = ResManager.loadKDString("暂存", "ReturnApplyEdit_5", "occ-ocsaa-formplugin", new Object[0]);
                    break;
                case "B":
                    billStatus = ResManager.loadKDString("已提交", "ReturnApplyEdit_6", "occ-ocsaa-formplugin", new Object[0]);
                    break;
                case "C":
                    billStatus = ResManager.loadKDString("已审核", "ReturnApplyEdit_7", "occ-ocsaa-formplugin", new Object[0]);
                    break;
                default:
                    billStatus = "";
            }
            return billStatus;
        }
    }

    /**
     * @description 获取商品的订货数量规则(数量倍数、最小数量)
     * @param index
     * @return Map<String, BigDecimal>
     */
    protected Map<String, BigDecimal> getOrderQuantity(int index) {
        // The rule is looked up from the row's unit and item, auxiliary property 0, and the
        // header's sale org and return channel; add and reduce read its qty and minqty keys.
        DynamicObjectCollection itemList = this.getModel().getEntryEntity("itementry");
        DynamicObject item = itemList.get(index);
        Long unitId = item.getLong(String.join("_", "unit", "id"));
        Long itemId = item.getLong(String.join("_", "itemid", "id"));
        Long auxPtyId = 0L;
        Long saleOrgId = (Long) this.getModel().getValue(String.join("_", "saleorg", "id"));
        Long orderChannelId = (Long) this.getModel().getValue(String.join("_", "returnchannel", "id"));

        return OrderQuantityUtil.getOrderQuantityRlue(saleOrgId, orderChannelId, itemId, unitId, auxPtyId, this.getPageCache());
    }

}
