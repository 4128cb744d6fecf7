/*
 * Drives the mobile page for entering a channel application: it fills defaults on a new page,
 * restricts the group, channel type and parent pickers, and keeps channel property, sale org and
 * store flag in step with the chosen parent and type. Submit and the authentication-complete
 * action both first copy the page fields onto an ocdbd_channelreq entity and save it through
 * saveChannelReq, which writes the saved id back to the page so repeated actions update the same
 * bill. A save that fails only with a warning opens a yes/no prompt whose callback id is the
 * action key, and confirmCallBack then reruns that action with warnings ignored. The map picker's
 * close callback fills address, coordinates and area.
 */
package kd.occ.ocsaa.formplugin.channel;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.business.customcontrol.CustomGeoMapHelper;
import kd.occ.ocbase.business.mobextends.MobExtendHelper;
import kd.occ.ocbase.common.customcontrol.custommap.CustomGeoMapPoint;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.channel.ChannelProperty;
import kd.occ.ocbase.common.enums.channel.ChannelTypeId;
import kd.occ.ocbase.common.enums.channel.SaleControlMode;
import kd.occ.ocbase.common.enums.channel.SystemPresetChannelFuction;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.ChannelUtil;
import kd.occ.ocbase.common.util.CodeRuleUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.OperationResultUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobExtPlugin;

/**
 * @类名: ChannelReqMobEdit
 * @说明: 渠道申请编辑页面移动端
 */
public class ChannelReqMobEdit extends OcbaseFormMobExtPlugin implements BeforeF7SelectListener {
    /**
     * 提示界面
     */
    private static final String TIP = "tip";
    /**
     * 认证完成
     */
    private static final String OP_AUTHSUCCESS = "authsuccess";
    /**
     * 提交
     */
    private static final String OP_SUBMIT = "submit";

    /**
     * Field keys handed to setData by getPageDataToOrmData as the head values to copy from the
     * page model onto the stored channel application.
     */
    public String[] getPageHeadField() {
        return new String[]{"name", "number", "group",
                "channelproperty", "channeltype", "parent",
                "saleorg", "saler", "department",
                "relatedperson", "logo", "area",
                "address", "contact", "contactphone",
                "status", "enable", "channelfunctions",
                "reqdate", "currency", "grade",
                "creditcode", "registerstatus", "authstatus",
                "customer", "channel", "salecontrolmode",
                "longitude", "latitude", "isstore",
                "salechannel", "isregister", "username",
                "phone", "email", "botpstatus"};
    }

    @Override
    public String getSourceFormId() {
        // Form id of the stored bill this mobile page edits; the same id is hard-coded in the
        // load, save, submit, audit and authsuccess calls below.
        return "ocdbd_channelreq";
    }

    @Override
    public void registerListener(EventObject e) {
        // Routes the group picker's F7 event to beforeF7Select, which narrows the choices.
        addF7Listener(this, "group");

        super.registerListener(e);
    }

    protected void initNewData() {
        // The new bill number comes from the code rule of ocdbd_channelreq, and the request date
        // from server time.
        String billNo = CodeRuleUtil.readCodeRule("ocdbd_channelreq");
        this.getModel().setValue("number", billNo);
        this.getModel().setValue("reqdate", TimeServiceHelper.now());

        this.getModel().setValue("salecontrolmode", SaleControlMode.XIAOLIANGKAIDAN);
        this.getModel().setValue("channelfunctions", ChannelUtil.getCustomerFunctionIds(
                SystemPresetChannelFuction.PURCHASE, SystemPresetChannelFuction.STORAGE, SystemPresetChannelFuction.BALANCE));

        // The current user becomes the salesperson; if the user record cannot be loaded, saler and
        // department stay empty.
        DynamicObject user = BusinessDataServiceHelper.loadSingle(UserUtil.getCurrUserId(), "bos_user");
        if (user != null) {
            DynamicObject channelReq = this.getModel().getDataEntity();
            channelReq.set("saler", user);
            // 取第一个非兼职的部门
            for (DynamicObject dept : user.getDynamicObjectCollection("entryentity")) {
                // If every department entry is part-time, department stays unset.
                if (!dept.getBoolean("ispartjob")) {
                    channelReq.set("department", dept.getDynamicObject("dpt"));
                    break;
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initFieldsSetting();

        // 区分存在和不存在单据类
        if (this.billData != null) {
            // 单据未处于开立状态时,直接进入查看状态
            if (!"A".equals(billData.getString("status")))
                this.getView().setStatus(OperationStatus.VIEW);
        }

        // 根据渠道申请移动端类型隐藏【提交】或【认证完成】按钮
        String channelReqMobType = SysParamsUtil.getChannelReqMobileType();
        // Only one of the two actions is shown: parameter value A keeps Submit, and any other
        // value, including null, keeps authentication-complete.
        if ("A".equals(channelReqMobType)) {
            // 隐藏认证完成按钮
            this.getView().setVisible(false, OP_AUTHSUCCESS);
        } else {
            // 隐藏提交按钮
            this.getView().setVisible(false, OP_SUBMIT);
        }
    }

    /**
     * 基本资料数据字段和控件样式设置
     */
    private void initFieldsSetting() {
        RequestContext requestContext = RequestContext.get();
        String userType = requestContext.getUserType();

        // 如果当前登录员是渠道用户，特殊处理
        String[] channelTypeIds;
        // For a channel user the parent is forced to the user's agency channel, the sale org is
        // copied from it, and only the two store channel types may be chosen; other users pick a
        // parent from their authorized channels and may also pick the distributor type.
        if ("4".equals(userType)) {
            // 隐藏销售组织
            this.setDisVisible("saleorg");
            // 渠道上级不可编辑，并且默认为渠道登陆员所在的代理渠道
            this.setUnEnable("parent");
            long parent = this.getAgencyChannel();
            this.getModel().setItemValueByID("parent", parent);

            DynamicObject parentChannel = getF7Value("parent");
            // If the parent lookup returns null, sale org is left unchanged and no error is shown.
            if (parentChannel != null) {
                Object objParentId = parentChannel.get("saleorg");

                // 销售组织默认取上级渠道的销售组织
                if (objParentId != null) {
                    this.setValue("saleorg", objParentId);
                } else {
                    this.getView().showErrorNotification("上级渠道的销售组织为空。");
                }
            }

            this.setValue("channelproperty", ChannelProperty.INDIRECT_CHANNEL);
            channelTypeIds = new String[]{ChannelTypeId.FENXIAOMENDIAN.toString(), ChannelTypeId.FENXIAOSHANGJIANMENDIAN.toString()};
        } else {
            channelTypeIds = new String[]{ChannelTypeId.FENXIAOSHANG.toString(), ChannelTypeId.FENXIAOMENDIAN.toString(), ChannelTypeId.FENXIAOSHANGJIANMENDIAN.toString()};

            this.setParentQFilter();
        }

        // 过滤可选的渠道类型
        this.setChannelTypeQFilter(channelTypeIds);
    }

    /**
     * 过滤可选择的渠道类型
     */
    private void setChannelTypeQFilter(String[] channelTypeIds) {
        // Matches the channel type picker's typeid column against the given list, e.g. three ids
        // for users who are not channel users.
        QFilter qFilter = new QFilter("typeid", "in", channelTypeIds);
        this.setF7Filter("channeltype", qFilter);
    }

    /**
     * 设置渠道上级的过滤条件
     */
    private void setParentQFilter() {
        QFilter parentChannelQFilter = this.getParentChannelQFilter();
        this.setF7Filter("parent", parentChannelQFilter);
    }

    /**
     * 获取代理商指定渠道
     */
    private long getAgencyChannel() {
        // Looks up the agency channel tied to the logged-in user; the result becomes the parent
        // id.
        RequestContext requestContext = RequestContext.get();
        long currUserId = requestContext.getCurrUserId();
        return CUserHelper.getAgencyChannelId(currUserId);
    }

    /**
     * 获取渠道上级的过滤条件
     */
    private QFilter getParentChannelQFilter() {
        RequestContext requestContext = RequestContext.get();
        long currUserId = requestContext.getCurrUserId();
        // The parent picker offers only channels the current user is authorized for.
        List<Long> authorizedChannelIdList = CUserHelper.getAuthorizedChannelIdList(currUserId);
        return new QFilter("id", "in", authorizedChannelIdList);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();

        switch (key) {
            case "group": {
                // 只能选择指定分类标准下的末级分组
                QFilter filter = new QFilter("classstandard", "=", 836014120472951808L);
                filter.and("isleaf", "=", Checked.YES.toString());
                e.getFormShowParameter().setHasRight(true);
                F7Utils.addF7Filter(e, filter);
            }
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        switch (opKey) {
            // The map picker is opened with the same action id, so the chosen point comes back in
            // closedCallBack.
            case "getlocation":
                CustomGeoMapHelper customGeoMapHelper = new CustomGeoMapHelper();
                customGeoMapHelper.getLocationWithMap(this.getView(), this, "getlocation");
                break;

            case OP_AUTHSUCCESS:
                this.authSuccess(false);
                break;

            case OP_SUBMIT:
                this.submit(false);
                break;
        }

        super.afterDoOperation(args);
    }

    /**
     * 提交按钮点击事件
     */
    private void submit(boolean ignorewarn) {
        // A null return means the save is waiting on a warning confirmation; confirmCallBack
        // resumes the action later.
        DynamicObject channelReq = this.saveChannelReq(ignorewarn, OP_SUBMIT);
        if (channelReq == null) {
            return;
        }

        // Submit runs as a separate operation on the saved id, using the shared mutex operate
        // option from CommonUtils.
        OperateOption operateOption = CommonUtils.getMutexOperateOption();
        OperationResult result = OperationServiceHelper.executeOperate("submit", "ocdbd_channelreq",
                new Object[]{channelReq.getLong("id")}, operateOption);
        if (!result.isSuccess()) {
            this.getView().showErrorNotification(OperationResultUtil.getErrorInfoMsg(result));
            return;
        }

        this.getView().showSuccessNotification("提交成功");
        // After a successful submit the page turns read-only.
        this.getView().setStatus(OperationStatus.VIEW);
    }

    /**
     * 认证完成按钮点击事件
     */
    private void authSuccess(boolean ignorewarn) {
        // Runs save, submit, audit, then the authsuccess operation in that order, each on the
        // saved id, stopping with an error notification at the first failure; a failure after
        // submit leaves the bill submitted and the page read-only.
        DynamicObject channelReq = this.saveChannelReq(ignorewarn, OP_AUTHSUCCESS);
        if (channelReq == null) {
            return;
        }
        long channelReqId = channelReq.getLong("id");
        this.getModel().setValue("id", channelReqId);

        OperateOption operateOption = CommonUtils.getMutexOperateOption();
        OperationResult result = OperationServiceHelper.executeOperate("submit", "ocdbd_channelreq",
                new Object[]{channelReqId}, operateOption);
        if (!result.isSuccess()) {
            this.getView().showErrorNotification(OperationResultUtil.getErrorInfoMsg(result));
            return;
        }

        // 【提交】操作成功后，当前页面切换为查看状态
        this.getView().setStatus(OperationStatus.VIEW);

        // Audit runs only once submit has succeeded.
        result = OperationServiceHelper.executeOperate("audit", "ocdbd_channelreq",
                new Object[]{channelReqId}, operateOption);
        if (!result.isSuccess()) {
            this.getView().showErrorNotification(OperationResultUtil.getErrorInfoMsg(result));
            return;
        }

        result = OperationServiceHelper.executeOperate(OP_AUTHSUCCESS, "ocdbd_channelreq",
                new Object[]{channelReq.getLong("id")}, operateOption);
        if (!result.isSuccess()) {
            this.getView().showErrorNotification(OperationResultUtil.getErrorInfoMsg(result));
            return;
        }

        this.getView().showSuccessNotification("认证成功");
    }

    /**
     * 保存当前的渠道申请单据
     */
    private DynamicObject saveChannelReq(boolean ignorewarn, String opKey) {
        // A positive id means the page holds a bill saved earlier, which is reloaded and updated;
        // zero means a new entity is built with the current user as creator.
        long id = (Long) this.getModel().getValue("id");

        DynamicObject channelReq = null;
        // 如果当前页面单据是更新
        if (id > 0) {
            channelReq = BusinessDataServiceHelper.loadSingle(id, "ocdbd_channelreq");
            if (channelReq == null) {
                // The page carries an id but the stored bill is gone, so the action stops with an
                // error instead of saving a new copy.
                throw new KDBizException("当前单据已被删除。");
            }
        } else {
            channelReq = BusinessDataServiceHelper.newDynamicObject("ocdbd_channelreq");
            channelReq.set("creator", UserUtil.getCurrUserId());
        }

        this.getPageDataToOrmData(channelReq);

        OperateOption operateOption = CommonUtils.getMutexOperateOption();
        // Both flags carry the same value: false on the first try, true after the user confirms a
        // warning.
        operateOption.setVariableValue("ignorewarn", String.valueOf(ignorewarn));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(ignorewarn));
        OperationResult result = OperationServiceHelper.executeOperate("save", "ocdbd_channelreq",
                new DynamicObject[]{channelReq}, operateOption);
        if (!result.isSuccess()) {
            // 保存操作存在警告时，允许确认后继续进行
            List<IOperateInfo> errorInfo = result.getAllErrorOrValidateInfo();
            if (errorInfo != null && !errorInfo.isEmpty()) {
                for (IOperateInfo opInfo : errorInfo) {
                    if ((opInfo instanceof OperateErrorInfo) && ErrorLevel.Warning.name().equals(((OperateErrorInfo) opInfo).getErrorLevel())) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(opKey, this);
                        this.getView().showConfirm(opInfo.getMessage() + ",是否继续。", MessageBoxOptions.YesNo,
                                ConfirmTypes.Default, confirmCallBacks);
                        return null;
                    }
                }
            }

            // 抛出异常
            throw new KDBizException(OperationResultUtil.getErrorInfoMsg(result));
        }

        // Storing the generated id on the page makes the next action reload and update this bill
        // instead of inserting another.
        this.getModel().setValue("id", channelReq.getLong("id"));
        return channelReq;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Any answer other than Yes drops the pending action and nothing is saved.
        boolean isYes = messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes);

        if (!isYes) {
            return;
        }

        // Callback ids match the opKey passed to saveChannelReq; rerunning with true retries the
        // save with ignorewarn and ignoreinteraction set.
        switch (callBackId) {
            case OP_SUBMIT:
                this.submit(true);
                break;

            case OP_AUTHSUCCESS:
                this.authSuccess(true);
                break;
        }

        super.confirmCallBack(messageBoxClosedEvent);
    }


    /**
     * 页面值写回到实体对象上，过滤掉界面上不需要的字段
     */
    private void getPageDataToOrmData(DynamicObject channelReq) {
        this.setData(this.getModel().getDataEntity(), channelReq, this.getPageHeadField());
        // Mobile extension fields are copied separately, mapping from this page's entity onto
        // ocdbd_channelreq.
        MobExtendHelper.setMobExtToOrmExt(this.getModel().getDataEntity(), channelReq, this.getView().getEntityId(),
                "ocdbd_channelreq");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "getlocation":
                // A null point means the map was closed without a choice, and the location fields
                // keep their values.
                CustomGeoMapPoint point = (CustomGeoMapPoint) closedCallBackEvent.getReturnData();
                if (point == null)
                    return;
                // The address is the point's address followed directly by its title, with no
                // separator.
                String address = String.join("", point.getAddress(), point.getTitle());
                this.getModel().setValue("address", address);
                this.getModel().setValue("latitude", point.getLatitude());
                this.getModel().setValue("longitude", point.getLongitude());

                // 所在地区根据当前位置解析出的城市或者省份匹配行政区划
                long areaId = findAdminDivisionId(point);
                // The area is set to 0 when no enabled division matches the name.
                this.getModel().setValue("area", areaId);
                this.setVisible("address", "area");
                break;
            case TIP:
                // Closing the tip form also closes this page.
                this.getView().close();
                break;
        }
    }

    /**
     * Prefers the city name and falls back to the province when the city is empty, e.g. empty city
     * and a set province gives a lookup by province; the match is an exact name among enabled
     * divisions, and with several matches the first returned row wins.
     */
    private long findAdminDivisionId(CustomGeoMapPoint point) {
        String city = point.getCity();
        String name;
        if (StringUtils.isNotEmpty(city)) {
            name = city;
        } else {
            name = point.getProvince();
        }

        QFilter filter = new QFilter("name", "=", name);
        filter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());

        DynamicObjectCollection query = QueryServiceHelper.query("bd_admindivision", "id", filter.toArray());
        return CollectionUtils.isEmpty(query) ? 0 : query.get(0).getLong("id");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "channeltype":
                this.handlerChannelTypeChange();
                break;

            case "parent":
                this.handlerParentChange();
                break;
        }

        super.propertyChanged(e);
    }

    /**
     * 处理渠道上级变化
     */
    private void handlerParentChange() {
        // No parent makes the channel direct with sale org cleared and editable; a parent makes it
        // indirect, sets it as the sale channel and locks sale org to the parent's value.
        DynamicObject parent = getF7Value("parent");
        if (parent == null) {
            setValue("channelproperty", ChannelProperty.DIRECT_CHANNEL);
            setValue("salechannel", null);
            setValue("saleorg", null);
            setEnable("saleorg");
        } else {
            setValue("channelproperty", ChannelProperty.INDIRECT_CHANNEL);
            setValue("salechannel", parent);
            Object saleOrg = parent.get("saleorg");
            setValue("saleorg", saleOrg);
            this.setUnEnable("saleorg");
        }
    }

    /**
     * 处理渠道类型变化
     */
    private void handlerChannelTypeChange() {
        DynamicObject channelType = getF7Value("channeltype");
        if (channelType == null) {
            return;
        }
        // The distributor type clears the store flag and the two store types set it; an unknown
        // type id or a cleared type leaves the flag as it is.
        ChannelTypeId customerTypeId = ChannelTypeId.ChannelTypeId(channelType.getString("typeid"));
        if (customerTypeId != null) {
            switch (customerTypeId) {
                case FENXIAOSHANG: {
                    setValue("isstore", Boolean.FALSE);
                    break;
                }
                case FENXIAOMENDIAN:
                case FENXIAOSHANGJIANMENDIAN: {
                    setValue("isstore", Boolean.TRUE);
                    break;
                }
            }
        }
    }
}
