/*
 * Pushes analysis canvas updates to the page's custom control "customcontrolap" through one shared
 * instance. Each public method wraps its payload in a PropsData tagged with a PropsDataType (init,
 * remove, update, split, page config or event) and passes it to sendData. sendData serializes it
 * with fastjson, compresses the string with AnalysisCanvasUtils and sets it as the control's data.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasUtils;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.PageConfig;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasPluginConstants;
import kd.epm.eb.formplugin.analysiscanvas.constant.PropsDataType;
import kd.epm.eb.formplugin.analysiscanvas.model.PropsData;

public class CustomItemEvent {

    private static final Log log = LogFactory.getLog(AnalysisCanvasDesignPlugin.class);


    /**
     * Holder idiom: the JVM creates the instance once, the first time getInstance touches this
     * class, and class initialization makes that creation thread-safe.
     */
    private static class InnerClass {
        private static final CustomItemEvent instance = new CustomItemEvent();
    }

    public static CustomItemEvent getInstance() {
        return CustomItemEvent.InnerClass.instance;
    }

    /**
     * Private so getInstance is the only way to obtain the shared instance.
     */
    private CustomItemEvent() {

    }

    //#region 根据事件名称确定事件写入数据
    //页面初始化
    public void sendDataInitEvent(IFormView formView, List<CustomItem> itemList, PageConfig pageConfig, boolean designMode, String designStatus, String boxType) {
        PropsData data = new PropsData();
        data.setDataType(PropsDataType.DATA_INIT);
        data.setData(itemList);
        data.setPageConfig(pageConfig);
        data.setDesignMode(designMode);
        data.setDesignStatus(designStatus);
        data.setBoxType(boxType);
        // Only the init event carries page config, design flags, box type and the i18n texts; the
        // other events send just their own fields.
        data.setI18n(AnalysisCanvasI18N.getInstance().getI18NData());
        sendData(formView, data);
    }

    //删除事件
    public void sendDataRemoveEvent(IFormView formView, List<CustomItem> itemList) {
        // Remove, update and split share the data field: remove and update send a list of items,
        // while split sends one item.
        PropsData data = new PropsData();
        data.setDataType(PropsDataType.DATA_REMOVE);
        data.setData(itemList);
        sendData(formView, data);
    }

    //数据变化
    public void sendDataUpdateEvent(IFormView formView, List<CustomItem> itemList) {
        PropsData data = new PropsData();
        data.setDataType(PropsDataType.DATA_UPDATE);
        data.setData(itemList);
        sendData(formView, data);
    }

    //拆分
    public void sendDataSplitEvent(IFormView formView, CustomItem item) {
        PropsData data = new PropsData();
        data.setDataType(PropsDataType.DATA_SPLIT);
        data.setData(item);
        sendData(formView, data);
    }

    //发送事件类型
    public void sendEvent(IFormView formView, AnalysisCanvasPluginConstants.Event event) {
        PropsData data = new PropsData();
        data.setDataType(PropsDataType.EVENT);
        data.setEventName(event.getName());
        sendData(formView, data);
    }

    //发送事件类型加数据
    public void sendEventWithData(IFormView formView, AnalysisCanvasPluginConstants.Event event,Object data) {
        // Same as sendEvent, but the data field also carries a payload of any type.
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.EVENT);
        propsData.setEventName(event.getName());
        propsData.setData(data);
        sendData(formView, propsData);
    }

    //页面配置变化
    public void sendPageConfigEvent(IFormView formView, PageConfig pageConfig) {
        PropsData data = new PropsData();
        data.setDataType(PropsDataType.DATA_PAGECONFIG);
        data.setPageConfig(pageConfig);
        sendData(formView, data);
    }
    //#endregion

    //#region 发送数据
    private void sendData(IFormView formView, PropsData data) {
        // Circular reference detection is off, so an object reached twice is written out in full
        // each time rather than as a fastjson reference, which the receiving control can read as
        // plain JSON.
        String compressData = AnalysisCanvasUtils.compressData(JSONObject.toJSONString(data,
                SerializerFeature.DisableCircularReferenceDetect));
        // Each call replaces the control's data with this one message.
        CustomControl customcontrol = (CustomControl) formView.getControl("customcontrolap");
        customcontrol.setData(compressData);
    }
    //#endregion
}
