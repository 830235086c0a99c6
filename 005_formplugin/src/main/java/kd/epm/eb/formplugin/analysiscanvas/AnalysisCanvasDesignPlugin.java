/*
 * Backs the analysis canvas design page. On new data it loads the canvas named by the show
 * parameter. It caches the canvas id, status and activated box id, fills the elements from the box
 * and sends them to the custom control. Events from that control either save the canvas or open a
 * modal element page through openItemConfig, which caches the element's JSON. closedCallBack
 * parses that cached element back, applies what the page returned, recalculates on the cached box
 * and pushes the changed elements to the control. Afterwards the cache holds only one element, the
 * one whose page opened last.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasService;
import kd.epm.eb.business.analysiscanvas.AnalysisService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.BaseModel;
import kd.epm.eb.business.analysiscanvas.model.BizModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DupontModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.PageConfig;
import kd.epm.eb.business.analysiscanvas.model.TabModel;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasPluginConstants;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasControlHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 分析画布设计界面的插件。画布上的组件事件由 CustomItemEvent 处理，日志记在本插件名下。
 * <p>
 * 打开时（画布列表按画布 id 打开）读出画布的组件和页面设置及其当前沙盘，记入页面缓存（canvasId、usedBoxId，
 * 组件的配置界面从上级页面读取），按沙盘数据填好组件后交给自定义控件；控件的保存事件（save，参数为
 * {"itemList":[...],"pageConfig":{...}}）存入画布。
 * 表格组件的配置事件（tabConfig，参数为该组件）打开表格配置界面（customItem、canvasId、usedBoxId），其关闭时返回的
 * {"event":"ok","data":表格模型} 写入组件，组件关联的过滤器随之新增或修改，按当前沙盘查询数据后交给控件更新。
 * 图表组件的配置事件（chartConfig）同样打开图表配置界面（eb_analysiscanvas_parent，其子页面按图表类型配置），返回的图表模型同样处理；
 * 业务指标（bizConfig，eb_analysiscanvas_biz）和杜邦（dupontConfig，eb_analysiscanvas_dupont）组件亦然。
 * 批注（openNote）打开组件的批注页（eb_analysiscanvas_note）；关联（relateConfig，参数为 {"item":组件,"items":[画布的组件]}）
 * 打开关联配置界面（eb_analysiscanvas_relate），返回的关联组件 id 写入组件模型后交给控件更新；分割点（splitConfig，参数为分割点模型）
 * 打开分割点配置界面（eb_analysiscanvas_split），返回的模型随该事件交给控件；沙盘比较（boxCompare）打开画布的沙盘列表
 * （eb_analysiscanvas_boxlist），选中的沙盘 id 随该事件交给控件；比较方案（compConfig）打开画布的比较方案列表（eb_analysiscanvas_comp）。
 */
public class AnalysisCanvasDesignPlugin extends AbstractBasePlugin {

    /** the config pages whose OK returns the element's model: their close callbacks and the model's class */
    private static final Map<String, Class<? extends BaseModel>> CONFIG_MODELS = Map.of(
            AnalysisCanvasPluginConstants.CLOSE_CALLBACK_TAB_CONFIG, TabModel.class, AnalysisCanvasPluginConstants.CLOSE_CALLBACK_CHART_CONFIG, ChartModel.class,
            AnalysisCanvasPluginConstants.CLOSE_CALLBACK_BIZ_CONFIG, BizModel.class, AnalysisCanvasPluginConstants.CLOSE_CALLBACK_DUPONT_CONFIG, DupontModel.class);

    /** the key each of those models is kept under in the element's config */
    private static final Map<String, String> CONFIG_MODEL_KEYS = Map.of(
            AnalysisCanvasPluginConstants.CLOSE_CALLBACK_TAB_CONFIG, AnalysisCanvasConstants.MODEL_TAB, AnalysisCanvasPluginConstants.CLOSE_CALLBACK_CHART_CONFIG, AnalysisCanvasConstants.MODEL_CHART,
            AnalysisCanvasPluginConstants.CLOSE_CALLBACK_BIZ_CONFIG, AnalysisCanvasConstants.MODEL_BIZ, AnalysisCanvasPluginConstants.CLOSE_CALLBACK_DUPONT_CONFIG, AnalysisCanvasConstants.MODEL_DUPONT);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The canvas id comes from the PK_ID show parameter. When no canvas loads, nothing is
        // cached and no init event is sent, so later events find no ids in the page cache.
        Long canvasId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam(AnalysisCanvasPluginConstants.PK_ID));
        AnalysisCanvas canvas = AnalysisCanvasService.getInstance().load(canvasId);
        if (canvas == null) {
            return;
        }
        // box.getId() and box.getType() are read below without a null check, so this path requires
        // the canvas to have an activated box.
        AnalysisCanvasBox box = AnalysisCanvasBoxService.getInstance().loadActivated(canvasId);
        this.getPageCache().put(AnalysisCanvasPluginConstants.CANVAS_ID, String.valueOf(canvasId));
        this.getPageCache().put(AnalysisCanvasPluginConstants.CANVAS_STATUS, canvas.getStatus());
        // Ids are cached as strings. The note page, the comparison list and closedCallBack turn
        // them back into Long with IDUtils.toLong.
        this.getPageCache().put(AnalysisCanvasPluginConstants.USED_BOX_ID, String.valueOf(box.getId()));

        // A canvas with no saved elements gets an empty list, so the box lookup and the init event
        // always receive a list.
        List<CustomItem> itemList = canvas.getItemList() == null ? new ArrayList<>(0) : canvas.getItemList();
        AnalysisService.getInstance().getItemDataFromBox(itemList, box, this.getView());
        // A blank page setting is passed to the control as a null PageConfig.
        PageConfig pageConfig = StringUtils.isBlank(canvas.getPage()) ? null : JSON.parseObject(canvas.getPage(), PageConfig.class);
        // 未发布的画布可设计（列表为暂存的画布进入设计页加编辑锁），已发布的只能查看
        boolean designMode = !AnalysisCanvasConstants.Status.RELEASE.getValue().equals(canvas.getStatus());
        // designMode is false only for RELEASE status. Every other status, including any not
        // listed, opens as designable.
        CustomItemEvent.getInstance().sendDataInitEvent(this.getView(), itemList, pageConfig, designMode, canvas.getStatus(), box.getType());
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Only the custom control's events are handled; events from other controls fall through
        // untouched.
        if (!AnalysisCanvasPluginConstants.CTRL_CUSTOM_AP.equals(e.getKey())) {
            return;
        }
        Long canvasId = IDUtils.toLong(this.getPageCache().get(AnalysisCanvasPluginConstants.CANVAS_ID));
        if (AnalysisCanvasPluginConstants.Event.EVENT_SAVE.getName().equals(e.getEventName())) {
            // The raw event argument JSON (itemList plus pageConfig) is handed to updateCanvas as
            // is.
            AnalysisCanvasService.getInstance().updateCanvas(canvasId, e.getEventArgs());
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AnalysisCanvasDesignPlugin_1", "epm-eb-formplugin"));
        } else if (AnalysisCanvasPluginConstants.Event.EVENT_TAB_CONFIG.getName().equals(e.getEventName())) {
            // The table, chart, biz and dupont pages get no extra parameters. Their callback ids
            // are exactly the keys of CONFIG_MODELS, which is how closedCallBack finds the model
            // class for what they return.
            openItemConfig("eb_analysiscanvas_table", e.getEventArgs(), AnalysisCanvasPluginConstants.CLOSE_CALLBACK_TAB_CONFIG, Map.of());
        } else if (AnalysisCanvasPluginConstants.Event.EVENT_CHART_CONFIG.getName().equals(e.getEventName())) {
            openItemConfig("eb_analysiscanvas_parent", e.getEventArgs(), AnalysisCanvasPluginConstants.CLOSE_CALLBACK_CHART_CONFIG, Map.of());
        } else if (AnalysisCanvasPluginConstants.Event.EVENT_BIZ_CONFIG.getName().equals(e.getEventName())) {
            openItemConfig("eb_analysiscanvas_biz", e.getEventArgs(), AnalysisCanvasPluginConstants.CLOSE_CALLBACK_BIZ_CONFIG, Map.of());
        } else if (AnalysisCanvasPluginConstants.Event.EVENT_DUPONT_CONFIG.getName().equals(e.getEventName())) {
            openItemConfig("eb_analysiscanvas_dupont", e.getEventArgs(), AnalysisCanvasPluginConstants.CLOSE_CALLBACK_DUPONT_CONFIG, Map.of());
        } else if (AnalysisCanvasPluginConstants.Event.EVENT_OPEN_NOTE.getName().equals(e.getEventName())) {
            // the note page reads the canvas and box ids as numbers
            openItemConfig("eb_analysiscanvas_note", e.getEventArgs(), AnalysisCanvasPluginConstants.CLOSE_CALLBACK_OPEN_NOTE, Map.of(AnalysisCanvasPluginConstants.CANVAS_ID, canvasId,
                    AnalysisCanvasPluginConstants.USED_BOX_ID, IDUtils.toLong(this.getPageCache().get(AnalysisCanvasPluginConstants.USED_BOX_ID))));
        } else if (AnalysisCanvasPluginConstants.Event.EVENT_RELATE_CONFIG.getName().equals(e.getEventName())) {
            // the event's arguments: the element ("item") and the canvas's elements ("items")
            openItemConfig("eb_analysiscanvas_relate", JSON.parseObject(e.getEventArgs()).getString("item"), AnalysisCanvasPluginConstants.CLOSE_CALLBACK_RELATE_CONFIG,
                    Map.of("evtArgs", e.getEventArgs()));
        } else if (AnalysisCanvasPluginConstants.Event.EVENT_SPLIT_CONFIG.getName().equals(e.getEventName())) {
            // the event's argument is the split's model
            openItemConfig("eb_analysiscanvas_split", e.getEventArgs(), AnalysisCanvasPluginConstants.CLOSE_CALLBACK_GAUGE_SPLIT, Map.of("splitModel", e.getEventArgs()));
        } else if (AnalysisCanvasPluginConstants.Event.EVENT_BOX_COMPARE.getName().equals(e.getEventName())) {
            // The box list receives the event arguments as its customItem parameter, like the
            // element pages do.
            openItemConfig("eb_analysiscanvas_boxlist", e.getEventArgs(), AnalysisCanvasPluginConstants.CLOSE_CALLBACK_SELECT_BOX, Map.of());
        } else if (AnalysisCanvasPluginConstants.Event.EVENT_COMP_CONFIG.getName().equals(e.getEventName())) {
            // the comparison list reads the canvas id as a number
            openItemConfig("eb_analysiscanvas_comp", e.getEventArgs(), AnalysisCanvasPluginConstants.CLOSE_CALLBACK_COMPARE_CONFIG,
                    Map.of(AnalysisCanvasPluginConstants.CANVAS_ID, canvasId));
        }
    }

    /** opens an element's page on the element, the canvas and its box; params: the page's own, or those ids as the types the page reads */
    private void openItemConfig(String formId, String customItem, String callbackId, Map<String, Object> params) {
        // Caching the element here is what closedCallBack relies on. Opening another page before
        // this one closes replaces it, so the earlier close would be applied to the later element.
        this.getPageCache().put(AnalysisCanvasPluginConstants.CUSTOM_ITEM, customItem);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam(AnalysisCanvasPluginConstants.CUSTOM_ITEM, customItem);
        // The ids go out as cached strings. The params applied after this can replace them under
        // the same key, as the note and comparison events do with Long values.
        showParameter.setCustomParam(AnalysisCanvasPluginConstants.CANVAS_ID, this.getPageCache().get(AnalysisCanvasPluginConstants.CANVAS_ID));
        showParameter.setCustomParam(AnalysisCanvasPluginConstants.USED_BOX_ID, this.getPageCache().get(AnalysisCanvasPluginConstants.USED_BOX_ID));
        params.forEach(showParameter::setCustomParam);
        // The callback id decides which branch of closedCallBack handles the returned data.
        showParameter.setCloseCallBack(new CloseCallBack(this, callbackId));
        this.getView().showForm(showParameter);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Box selection is handled before the "ok" check: any non-null return data is forwarded to
        // the control with the boxCompare event.
        if (AnalysisCanvasPluginConstants.CLOSE_CALLBACK_SELECT_BOX.equals(e.getActionId()) && e.getReturnData() != null) {
            // the box picked to compare with goes back to the control with its event
            CustomItemEvent.getInstance().sendEventWithData(this.getView(), AnalysisCanvasPluginConstants.Event.EVENT_BOX_COMPARE, e.getReturnData());
            return;
        }
        // The relate page is also handled before the "ok" check. It only needs a Map carrying
        // "ids".
        if (AnalysisCanvasPluginConstants.CLOSE_CALLBACK_RELATE_CONFIG.equals(e.getActionId()) && e.getReturnData() instanceof Map) {
            // the relate page returns the ids of the elements related to this one, comma-joined
            CustomItem item = JSON.parseObject(this.getPageCache().get(AnalysisCanvasPluginConstants.CUSTOM_ITEM), CustomItem.class);
            BaseModel model = ModelHelper.getModel(item);
            String ids = (String) ((Map<String, Object>) e.getReturnData()).get("ids");
            // For example, "a1,b2" becomes [a1, b2]. A blank or missing value gives an empty list,
            // which clears the element's relations.
            model.setRelationId(StringUtils.isBlank(ids) ? new ArrayList<>(0) : new ArrayList<>(Arrays.asList(ids.split(","))));
            ModelHelper.updateModel(item, model);
            CustomItemEvent.getInstance().sendDataUpdateEvent(this.getView(), Collections.singletonList(item));
            return;
        }
        // Every remaining callback needs a Map whose "event" is "ok". A cancelled page or any
        // other event leaves the element unchanged.
        if (!(e.getReturnData() instanceof Map) || !"ok".equals(((Map<String, Object>) e.getReturnData()).get("event"))) {
            return;
        }
        if (AnalysisCanvasPluginConstants.CLOSE_CALLBACK_GAUGE_SPLIT.equals(e.getActionId())) {
            // the split's model goes back to the control with its event
            CustomItemEvent.getInstance().sendEventWithData(this.getView(), AnalysisCanvasPluginConstants.Event.EVENT_SPLIT_CONFIG,
                    ((Map<String, Object>) e.getReturnData()).get("data"));
            return;
        }
        // The note and comparison callbacks, and any unknown id, have no model class here and stop
        // at this point.
        Class<? extends BaseModel> modelClass = CONFIG_MODELS.get(e.getActionId());
        if (modelClass == null) {
            return;
        }
        CustomItem item = JSON.parseObject(this.getPageCache().get(AnalysisCanvasPluginConstants.CUSTOM_ITEM), CustomItem.class);
        // The returned "data" map is serialised and parsed again so fastjson binds it to the
        // concrete model class for this callback.
        BaseModel newModel = JSON.parseObject(JSON.toJSONString(((Map<String, Object>) e.getReturnData()).get("data")), modelClass);
        Long canvasId = IDUtils.toLong(this.getPageCache().get(AnalysisCanvasPluginConstants.CANVAS_ID));
        AnalysisCanvas canvas = AnalysisCanvasService.getInstance().load(canvasId);
        // The filter ("select") elements come from the stored canvas, so ones added in the control
        // but not yet saved are not among them.
        List<CustomItem> selectItems = ModelHelper.getItems("select", canvas.getItemList() == null ? new ArrayList<>(0) : canvas.getItemList());
        if (item.getC() == null) {
            item.setC(new JSONObject());
        }
        // A first-time configuration lacks the model's key in the element config, so the
        // new-selector path adds its filters. Otherwise the old model, still read from the element
        // at this point, is compared with the new one to decide which filters change.
        boolean isNew = !item.getC().containsKey(CONFIG_MODEL_KEYS.get(e.getActionId())) || AnalysisCanvasControlHelper.isAdd(item);
        List<CustomItem> changed = new ArrayList<>(isNew ? AnalysisCanvasControlHelper.getNewItemSelector(newModel, item, selectItems)
                : AnalysisCanvasControlHelper.getModifyItemSelector(ModelHelper.getModel(item), newModel, item, selectItems));
        // This must follow the selector step, because after it ModelHelper.getModel(item) would
        // return the new model and the old one would be lost.
        ModelHelper.updateModel(item, newModel);
        // The configured element goes first, followed by the affected filter elements. All of them
        // are recalculated on the cached box with INIT and sent to the control in one update.
        changed.add(0, item);
        AnalysisService.getInstance().calc(IDUtils.toLong(this.getPageCache().get(AnalysisCanvasPluginConstants.USED_BOX_ID)), changed,
                null, AnalysisCanvasConstants.OptType.INIT, this.getView());
        CustomItemEvent.getInstance().sendDataUpdateEvent(this.getView(), changed);
    }
}
