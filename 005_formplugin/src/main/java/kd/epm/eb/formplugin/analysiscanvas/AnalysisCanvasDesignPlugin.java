package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasService;
import kd.epm.eb.business.analysiscanvas.AnalysisService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.PageConfig;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasPluginConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * 分析画布设计界面的插件。画布上的组件事件由 CustomItemEvent 处理，日志记在本插件名下。
 * <p>
 * 打开时（画布列表按画布 id 打开）读出画布的组件和页面设置及其当前沙盘，记入页面缓存（canvasId、usedBoxId，
 * 组件的配置界面从上级页面读取），按沙盘数据填好组件后交给自定义控件；控件的保存事件（save，参数为
 * {"itemList":[...],"pageConfig":{...}}）存入画布。
 */
public class AnalysisCanvasDesignPlugin extends AbstractBasePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long canvasId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam(AnalysisCanvasPluginConstants.PK_ID));
        AnalysisCanvas canvas = AnalysisCanvasService.getInstance().load(canvasId);
        if (canvas == null) {
            return;
        }
        AnalysisCanvasBox box = AnalysisCanvasBoxService.getInstance().loadActivated(canvasId);
        this.getPageCache().put(AnalysisCanvasPluginConstants.CANVAS_ID, String.valueOf(canvasId));
        this.getPageCache().put(AnalysisCanvasPluginConstants.CANVAS_STATUS, canvas.getStatus());
        this.getPageCache().put(AnalysisCanvasPluginConstants.USED_BOX_ID, String.valueOf(box.getId()));

        List<CustomItem> itemList = canvas.getItemList() == null ? new ArrayList<>(0) : canvas.getItemList();
        AnalysisService.getInstance().getItemDataFromBox(itemList, box, this.getView());
        PageConfig pageConfig = StringUtils.isBlank(canvas.getPage()) ? null : JSON.parseObject(canvas.getPage(), PageConfig.class);
        // 未发布的画布可设计（列表为暂存的画布进入设计页加编辑锁），已发布的只能查看
        boolean designMode = !AnalysisCanvasConstants.Status.RELEASE.getValue().equals(canvas.getStatus());
        CustomItemEvent.getInstance().sendDataInitEvent(this.getView(), itemList, pageConfig, designMode, canvas.getStatus(), box.getType());
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (!AnalysisCanvasPluginConstants.CTRL_CUSTOM_AP.equals(e.getKey())) {
            return;
        }
        Long canvasId = IDUtils.toLong(this.getPageCache().get(AnalysisCanvasPluginConstants.CANVAS_ID));
        if (AnalysisCanvasPluginConstants.Event.EVENT_SAVE.getName().equals(e.getEventName())) {
            AnalysisCanvasService.getInstance().updateCanvas(canvasId, e.getEventArgs());
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AnalysisCanvasDesignPlugin_1", "epm-eb-formplugin"));
        }
    }
}
