/*
 * Shows the ocdbd_channelreq list inside the "list" container when a new page is created, and
 * after the applychannel operation opens a floating ocdbd_channelreq_mob bill in add-new mode. The
 * same constant serves as both the operation key and the close-callback action id. closedCallBack
 * can therefore recognise that bill's close and reload the list.
 */
package kd.occ.ocsaa.formplugin.channel;

import java.util.EventObject;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.MobileListShowParameter;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;

/**
 * @功能说明 ：新增渠道申请单移动端插件
 */

public class ChannelReqMobPlugin extends OcbaseFormMobPlugin {

	// 特殊跳转处理
	private static final String OP_APPLY_CHANNEL = "applychannel";
		
	@Override
	public void afterCreateNewData(EventObject e) {
		// 显示渠道申请单列表
		this.showForm("ocdbd_channelreq");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		
		// super runs before the key check, so base-class handling comes first; only the
		// applychannel key opens the bill.
		super.afterDoOperation(args);
		
		String key = args.getOperateKey();
		if (OP_APPLY_CHANNEL.equals(key)) {
			this.openApplyChannelForm();
		}

	}

	private void openApplyChannelForm() {
		MobileBillShowParameter mobileBillShowParameter = new MobileBillShowParameter();
		mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		mobileBillShowParameter.setAppId("ocdbd");
		mobileBillShowParameter.setFormId("ocdbd_channelreq_mob");
		mobileBillShowParameter.setStatus(OperationStatus.ADDNEW);
		mobileBillShowParameter.setHasRight(true);
		// Registers this plugin to receive the child's close under the applychannel id; without it
		// closedCallBack would never reload the list.
		mobileBillShowParameter.setCloseCallBack(new CloseCallBack(this, OP_APPLY_CHANNEL));
		getView().showForm(mobileBillShowParameter);
	}

	/**
	 * 显示指定类型界面.
	 *
	 * @param number 界面编码.
	 */
	private void showForm(String number) {
		// The list renders inside the "list" container.
		MobileListShowParameter showParameter = new MobileListShowParameter();
		OpenStyle openStyle = new OpenStyle();
		showParameter.setBillFormId(number);
		openStyle.setShowType(ShowType.InContainer);
		openStyle.setTargetKey("list");
		showParameter.setOpenStyle(openStyle);
		showParameter.setHasRight(true);
		this.getView().showForm(showParameter);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		// Any other action id matches no case and passes straight to super; for applychannel the
		// list is rebuilt before super runs.
		switch (actionId) {
		case OP_APPLY_CHANNEL:
			// 返回后刷新列表
			this.showForm("ocdbd_channelreq");
			break;
		}

		super.closedCallBack(closedCallBackEvent);
	}

}
