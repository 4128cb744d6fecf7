/*
 * Opens the map selection page as a floating mobile form and ties a close callback to the given
 * plugin and action id, so the plugin's closedCallBack can tell this page's return by actionId.
 */
package kd.occ.ocbase.business.customcontrol;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 地图选点
 */
public class CustomGeoMapHelper {

    /**
     * 打开地图页面，关闭时以 CustomGeoMapPoint 回调插件的 closedCallBack
     */
    public void getLocationWithMap(IFormView view, AbstractFormPlugin plugin, String actionId) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setFormId("ocbase_custommap");
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        view.showForm(parameter);
    }
}
