/*
 * Fills a mobile home page when a new page is created: a banner carousel, the authorized channel
 * count, an order-summary panel and a channel-sales panel. The count and the two panels are
 * skipped when their container control is invisible. The order panel queries sale orders for the
 * user's authorized channels within a range chosen in the "dateselect" field and shows counts and
 * totals. It also stores the ordered and not-ordered channel ids in the page cache as text. Clicks
 * on the two channel panels read that cache and open a channel list for either group. Changes to
 * the two date fields rerun the matching panel.
 */
package kd.occ.ocsaa.formplugin.home;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.CarouselFigure;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocsaa.formplugin.OcsaaFormMobPlugin;

/**
 * 移动端首页插件
 *
 */
public class Home extends OcsaaFormMobPlugin
{
    
	public static final String OCSAA_HOME="ocsaa_home";
	public static final String OCDMA_SALEORDER_LIST="ocdma_saleorder_list";
	
	//渠道数量
	private static final String CHANNEL_COUNT = "channel_count";

    /**
     * Operation key run on the parent view when the quick-order entry or the channel count is
     * clicked.
     */
    private static final String KEY_CHANNEL = "channel";
	private static final String CHANNEL_COUNT_NUM = "channel_count_num";
	
	//快捷入口
	private static final String QUICK_CUSTOMERORDER = "customerorder";
	private static final String QUICK_MYORDER = "myorder";
	
	//=============================广告位================================
	private static final String CAROUSELFIGUREAP = "carouselfigureap";

	//===============我的订单===============
	private static final String CHANNELORDERPANEL="channelorderpanel";//已订货渠道面板
	private static final String CHANNELNOORDERPANEL="channelnoorderpanel";//未订货渠道面板
	private static final String CHANNELORDER="channelorder";//已下单渠道数量
    private static final String CHANNELNOORDER="channelnoorder";//未下单渠道数量
    private static final String ORDERCOUNT="ordercount";//订单数量
    private static final String ORDERQTY="orderqty";//下单总数量
    private static final String ORDERAMOUNT="orderamount";//下单总金额
    
    //============渠道销售面板==============
    private static final String QUICK_SALERPTDETAIL="salerptdetail";//销量明细
    
     /**
     * 注册事件监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // Only keys registered here reach click, so a new clickable control needs both an entry
        // here and a case in click.
        this.addClickListeners(QUICK_CUSTOMERORDER,CHANNEL_COUNT,QUICK_MYORDER,CHANNELORDERPANEL,CHANNELNOORDERPANEL,QUICK_SALERPTDETAIL);
    }

    /**
     * 按钮点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt)
    {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        switch (key)
        {
            // Both keys share one action: the parent view runs its "channel" operation, and
            // sendFormAction pushes that view's changes to the client. Without a parent view
            // nothing happens.
            case QUICK_CUSTOMERORDER:
            case CHANNEL_COUNT:
                     IFormView parentView = this.getView().getParentView();
    				 if ( parentView != null) {
    	                	parentView.invokeOperation(KEY_CHANNEL);
    						this.getView().sendFormAction(parentView);
    					}  
                    break;
            case QUICK_MYORDER://我的订单
                showMobileForm(OCDMA_SALEORDER_LIST,"fromFormId",OCSAA_HOME);
                break;
            case CHANNELORDERPANEL://已下单渠道面板
            	// The cache entry is text written by Arrays.toString in initOrderCount, such as
            	// "[101, 102]". Stripping the brackets and spaces yields "101,102", the comma list
            	// passed as the channelids parameter. The entry is null until initOrderCount has
            	// stored it.
            	String channelIds=this.getView().getPageCache().get("orderchannelset");
            	if(channelIds!=null){
    				channelIds=channelIds.replace("[","").replace("]","").replace(" ","");
            	}
    			if(channelIds!=null&&StringUtils.isNotNull(channelIds)){
    				 MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
    		         mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
    		         mobileFormShowParameter.setFormId("ocsaa_channel");
    		         mobileFormShowParameter.setCustomParam("channelids",channelIds);
    		         this.getView().showForm(mobileFormShowParameter);
    			}
        		
                break;
            case CHANNELNOORDERPANEL://未下单渠道面板
            	// Works like the ordered panel, but reads the ids of authorized channels that had
            	// no matching order.
            	String nochannelIds=this.getView().getPageCache().get("noorderchannelset");
            	if(nochannelIds!=null){
            		nochannelIds=nochannelIds.replace("[","").replace("]","").replace(" ","");
            	}
    			if(nochannelIds!=null&&StringUtils.isNotNull(nochannelIds)){
    				 MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
    		         mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
    		         mobileFormShowParameter.setFormId("ocsaa_channel");
    		         mobileFormShowParameter.setCustomParam("channelids",nochannelIds);
    		         this.getView().showForm(mobileFormShowParameter);
    			}
    			
        		break;
            // Opens the sales-volume report through jumpToChannelSaleRpt.
            case QUICK_SALERPTDETAIL://销量明细
        		this.jumpToChannelSaleRpt();
        		break;
        }
    }

   
    
    /**
     * 初始化面板中的数据
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);
        // 获取轮播图列表数据，显示在广告位中
        this.initCarousel();
        // 初始化渠道数量
        this.initChannelCount();
        // 初始化待处理面板数据
        this.initBacklog();
        //初始化下单情况面板数据
        this.initOrderCount();
        //初始化渠道销售情况面板的数据
        this.initChannelSaleData();
    }

    /**
     * 初始化轮播图数据
     */
    private void initCarousel()
    {
        // Points the carousel at the ocsaa_banner base data and reloads its items.
        CarouselFigure carouselFigure = this.getControl(CAROUSELFIGUREAP);
        carouselFigure.setBasdataNumber("ocsaa_banner");
        carouselFigure.updateValue();
        
    }
    
    /**
     * 初始化待处理数值
     */
    private void initBacklog(){
    	
    }
    
    
    /**
     * 初始化渠道数量
     *
     */
    private void initChannelCount(){
    	
        //设置渠道数量
    	List<Long> channelIds = CUserHelper.getAuthorizedChannelIdList();
    	// An empty list only raises a tip; the method carries on, so a visible panel shows 0.
    	if (channelIds.size() == 0) {
    		this.getView().showTipNotification(ResManager.loadKDString("未设置可用的用户渠道，请先设置可用的渠道。", "Home_0", 
    				"occ-ocsaa-formplugin", new Object[0]));
    	}
    	//判断渠道面板能否显示
    	if(this.isHiddenControl("flexpanelap1"))
			return;
    	
        // The label shows how many authorized channel ids there are; three ids display "3".
        Label control = this.getControl(CHANNEL_COUNT_NUM);
        control.setText(String.valueOf(channelIds.size()));
    }
    
    /**
     * 判断控件是否隐藏
     * @param controlName
     * @return
     */
    private boolean isHiddenControl(String controlName){
    	// Looks the control up on the view by key and returns its invisible flag. The key must
    	// name a control on this form, because the result is used directly.
    	Control control = this.getView().getControl(controlName);
    	return control.isInvisible();
    }
    
    /**
     * 初始化下单情况面板数据
     */
    private void initOrderCount(){
    	// With no authorized channels the method returns before querying, leaving the labels and
    	// the page cache as they were.
    	List<Long> channelIds = CUserHelper.getAuthorizedChannelIdList();
    	if(channelIds==null||channelIds.isEmpty()){
    		return ;
    	}
        //判断面板段能否显示
    	if (this.isHiddenControl("flexpanelap11"))
			return;
       
    	// Orders whose billstatus equals Status.SAVED are excluded. setDateFilter then adds the
    	// orderdate range, and the channel condition limits rows to authorized channels.
    	String selectFields=String.join(",", "billno","orderchannelid","sumtaxamount", "sumqty");//selectFields为需要查询的字段
		//构建过滤器
		QFilter filter = new QFilter("billstatus","!=",Status.SAVED.toString());
		//设置日期选择器的筛选条件
    	this.setDateFilter(filter);
    	//过滤渠道
		filter.and("orderchannelid","in",channelIds);
		//查询订单单据
    	DynamicObjectCollection orderInfoList = QueryServiceHelper.query("ocbsoc_saleorder", selectFields, filter.toArray());
    	// The sets remove duplicates: rows sharing a bill number count as one order, and each
    	// channel counts once however many orders it placed.
    	Set<String> billNoSet=new HashSet();
    	Set<Long> orderChannelSet=new HashSet();
    	// Totals start at zero, so when no rows come back every label shows 0.
    	BigDecimal orderQty=BigDecimal.ZERO;
    	BigDecimal orderAmount=BigDecimal.ZERO;
    	if(orderInfoList!=null&&!orderInfoList.isEmpty()){
    		for(DynamicObject orderInfo:orderInfoList){
    			billNoSet.add(orderInfo.getString("billno"));
    			orderChannelSet.add(orderInfo.getLong("orderchannelid"));
    			orderQty=orderQty.add(orderInfo.getBigDecimal("sumqty"));
    			orderAmount=orderAmount.add(orderInfo.getBigDecimal("sumtaxamount"));
    		}
    	}
    	//下单渠道数量
    	Label channelorder = this.getControl(CHANNELORDER);
    	channelorder.setText(String.valueOf(orderChannelSet.size()));
    	//未下单渠道数量
    	Label nochannelorder = this.getControl(CHANNELNOORDER);
    	// The channel filter means ordered channels come only from the authorized list, so the
    	// difference cannot go below zero; 5 authorized and 2 ordering gives 3.
    	nochannelorder.setText(String.valueOf(channelIds.size()-orderChannelSet.size()));
    	//订单数量
    	Label orderCountLabel = this.getControl(ORDERCOUNT);
    	orderCountLabel.setText(String.valueOf(billNoSet.size()));
    	//下单总数量
    	Label orderQtyLabel = this.getControl(ORDERQTY);
    	// stripTrailingZeros followed by toPlainString drops trailing zeros without scientific
    	// notation: 12.500 shows as 12.5 and 100 stays 100.
    	orderQtyLabel.setText(orderQty.stripTrailingZeros().toPlainString());
    	//下单总金额
    	Label orderAmountLabel = this.getControl(ORDERAMOUNT);
    	orderAmountLabel.setText(orderAmount.stripTrailingZeros().toPlainString());
    	
        //将已经下单的渠道ID保存
    	this.getView().getPageCache().put("orderchannelset",Arrays.toString(orderChannelSet.toArray()));
    	//将未下单的渠道ID保存
    	channelIds.removeAll(orderChannelSet);
    	// After removeAll, channelIds holds only channels absent from the ordered set.
    	// Arrays.toString stores them as text such as "[101, 103]", which click later parses.
    	this.getView().getPageCache().put("noorderchannelset",Arrays.toString(channelIds.toArray()));
    	
    }
    
    /**
     * 初始化渠道销售情况面板的数据
     */
    private void initChannelSaleData(){
    	//判断面板段能否显示
    	if (this.isHiddenControl("flexpanelap6"))
			return;
    	
    	//获取当天的开始和结束时间
    	Date firstToday=DateUtil.getDayFirst(DateUtil.getNowDate());
    	Date lastToday=DateUtil.getDayLast(DateUtil.getNowDate());
    	//获取本周的第一天和最后一天
    	Date firstDayOfWeek=DateUtil.getDayFirst(DateUtil.getFirstDayOfWeek());
    	Date lastDayOfWeek=DateUtil.getDayLast(DateUtil.getLastDayOfWeek());
    	//获取本月的第一天和最后一天
    	Date firstDayOfMonth=DateUtil.getDayFirst(DateUtil.getFirstDayOfMonth());
    	Date lastDayOfMonth=DateUtil.getDayLast(DateUtil.getLastDayOfMonth());
    	
    	// One query covers all three totals, so the range is widened to cover both week and month.
    	// If the week started before the month's first day, the start moves back to the week's
    	// first day. If the week ends after the month's last day, the end moves forward to it.
    	Date startDate=firstDayOfMonth;
    	Date endDate=lastDayOfMonth;
    	if(startDate.compareTo(firstDayOfWeek)>0){
    		//本周从上个月开始，使用本周的第一天
    		startDate=firstDayOfWeek;
    	}
    	if(endDate.compareTo(lastDayOfWeek)<0){
    		//本周延续到下个月，使用本周的最后一天
    		endDate=lastDayOfWeek;
    	}
    	BigDecimal todayamount=BigDecimal.ZERO;//今日销售额
    	BigDecimal todayqty=BigDecimal.ZERO;//今日销售量
        BigDecimal weekamount=BigDecimal.ZERO;//本周销售额
        BigDecimal weekqty=BigDecimal.ZERO;//本周销售量
        BigDecimal monthamount=BigDecimal.ZERO;//本月销售额
        BigDecimal monthqty=BigDecimal.ZERO;//本月销售量
    	
        //查询销量明细
    	//构建过滤器
    	QFilter filter = new QFilter("channel", "in",CUserHelper.getAuthorizedChannelIdList());
    	// Reads only rows in the authorized channels with billstatus C whose bizdate lies in the
    	// widened range.
    	filter.and("billstatus","=","C");
    	filter.and("bizdate",">=",startDate);
    	filter.and("bizdate","<",endDate);
    	//查询字段
    	String     selectFields = "bizdate,entryentity.qty,entryentity.amount";  
    	// The entryentity fields in the select give each returned row its own qty and amount,
    	// which are summed directly below.
    	DynamicObjectCollection saleVolumes=QueryServiceHelper.query("occbo_salevolume", selectFields, filter.toArray());
    	if (!CollectionUtils.isEmpty(saleVolumes)) {
            for (DynamicObject saleVolume : saleVolumes) {
            	BigDecimal qty=saleVolume.getBigDecimal("entryentity.qty");
            	BigDecimal amount=saleVolume.getBigDecimal("entryentity.amount");
                Date bizDate=saleVolume.getDate("bizdate");
                // The three checks are separate ifs, not else-ifs, so a sale dated today adds to
                // the today, week and month totals at once. Each check includes both bounds.
                if(bizDate.compareTo(firstToday)>=0&&bizDate.compareTo(lastToday)<=0){
                	//如果是今天
                	todayqty=todayqty.add(qty);
                	todayamount=todayamount.add(amount);
                }
                if(bizDate.compareTo(firstDayOfWeek)>=0&&bizDate.compareTo(lastDayOfWeek)<=0){
                	//如果是本周
                	weekqty=weekqty.add(qty);
                	weekamount=weekamount.add(amount);
                }
                if(bizDate.compareTo(firstDayOfMonth)>=0&&bizDate.compareTo(lastDayOfMonth)<=0){
                	//如果是本月
                	monthqty=monthqty.add(qty);
                	monthamount=monthamount.add(amount);
                }
            }
    	}
    	//今日销售量
    	Label channelsaleqty_label = this.getControl("channelsaleqty");
    	// Quantities are shown in plain stripped form, while amounts go through formatAmount with
    	// two fixed decimals.
    	channelsaleqty_label.setText(todayqty.stripTrailingZeros().toPlainString());
    	//今日销售额
    	Label channelsaleamount_label = this.getControl("channelsaleamount");
    	channelsaleamount_label.setText(this.formatAmount(todayamount));
    	//本周销售量
    	Label weeksaleqty_label = this.getControl("weeksaleqty");
    	weeksaleqty_label.setText(weekqty.stripTrailingZeros().toPlainString());
    	//本周销售额
    	Label weeksaleamount_label = this.getControl("weeksaleamount");
    	weeksaleamount_label.setText(this.formatAmount(weekamount));
    	//本月销售量
    	Label monthsaleqty_label = this.getControl("monthsaleqty");
    	monthsaleqty_label.setText(monthqty.stripTrailingZeros().toPlainString());
    	//本月销售额
    	Label monthsaleamount_label = this.getControl("monthsaleamount");
    	monthsaleamount_label.setText(this.formatAmount(monthamount));
    }
    
	/**
	 * 金额使用千分位显示（不去除小数点）
	 */
	private String formatAmount(BigDecimal amount) {
		// 整数部分千分位显示
		DecimalFormat decimalFormat = new DecimalFormat("#,##0.00"); // 取两位小数 不去除末尾的0
		// Example: 1234567.891 formats as 1,234,567.89, 2.345 rounds HALF_UP to 2.35, and zero
		// shows as 0.00.
		decimalFormat.setRoundingMode(RoundingMode.HALF_UP); // 四舍五入
		return  decimalFormat.format(amount);
	}

     /**
     * 根据选择的日期查询
     * @param filter
     */
    private void setDateFilter(QFilter filter){
    	// Adds an orderdate range from the dateselect value: A today, B tomorrow, D this week, E
    	// this month, and any other value today. For B, the current time plus one day is taken
    	// first, then that day's bounds.
    	String dateSelect=(String) this.getModel().getValue("dateselect");
    	switch(dateSelect){
    	case "A":
    		//今天
    		filter.and("orderdate",">=",DateUtil.getDayFirst(DateUtil.getNowDate()));
        	filter.and("orderdate","<",DateUtil.getDayLast(DateUtil.getNowDate()));
    		break;
    	case "B":
    		//明天
    		filter.and("orderdate",">=",DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().plusDays(1))));
    		filter.and("orderdate","<",DateUtil.getDayLast(DateUtil.asDate(LocalDateTime.now().plusDays(1))));
    		break;
    	case "D":
    		//本周
    		filter.and("orderdate",">=",DateUtil.getDayFirst(DateUtil.getFirstDayOfWeek()));
    	    filter.and("orderdate","<",DateUtil.getDayLast(DateUtil.getLastDayOfWeek()));
    		break;
    	case "E":
    		//本月
    		filter.and("orderdate",">=",DateUtil.getDayFirst(DateUtil.getFirstDayOfMonth()));
    	    filter.and("orderdate","<",DateUtil.getDayLast(DateUtil.getLastDayOfMonth()));
    		break;
    	default:
    		//默认为今天的
    		filter.and("orderdate",">=",DateUtil.getDayFirst(DateUtil.getNowDate()));
        	filter.and("orderdate","<",DateUtil.getDayLast(DateUtil.getNowDate()));
    		break;
    		
    	}
    }
    
     /**
     * 跳转到销量明细
     */
    private void jumpToChannelSaleRpt(){
    	// Opens the sales-volume report through showMobileForm, passing OCSAA_HOME under
    	// fromFormId, as the QUICK_MYORDER case does for the order list.
    	showMobileForm("ocdma_salevolumerpt", "fromFormId", OCSAA_HOME);
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	// Only the two filter fields trigger work. dateselect reruns initOrderCount, which also
    	// rewrites both cached channel id lists, and saledateselect reruns initChannelSaleData.
    	// super is called afterwards for every property.
    	String key = e.getProperty().getName();
        switch (key){
            //下单情况面板筛选
            case "dateselect":
            	this.initOrderCount();
            	break;
            //今日销售面板筛选
            case "saledateselect":
            	this.initChannelSaleData();
            	break;
        }
        super.propertyChanged(e);
    }
}
