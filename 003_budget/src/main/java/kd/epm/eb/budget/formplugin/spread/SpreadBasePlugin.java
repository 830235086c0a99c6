/*
 * Base form plugin that drives a spreadsheet control. On initialize it registers a spread
 * data-model service built around itself and installs default after-listeners for row and column
 * add and remove actions. Before and after listeners are kept per action name in an event chain,
 * and the notify callbacks relay events to them. The current selection is read lazily from the
 * page cache and then held in a field. Update-value commands build up in a list and go to the
 * client in one call once the UPDATE_VALUE action has finished.
 */
package kd.epm.eb.budget.formplugin.spread;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.AbstractBaseFormPlugin;
import kd.epm.eb.budget.formplugin.template.model.AskExcuteInfo;
import kd.epm.eb.budget.formplugin.template.model.SpreadDataModel;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.ebSpread.domain.view.event.EventConstant;
import kd.epm.eb.ebSpread.domain.view.event.IAfterEventHandle;
import kd.epm.eb.ebSpread.domain.view.event.IRegisterEvent;
import kd.epm.eb.ebSpread.domain.view.event.ISpreadListener;
import kd.epm.eb.ebSpread.domain.view.event.NotifyEvent;
import kd.epm.eb.ebSpread.domain.view.event.NotifyListener;
import kd.epm.eb.ebSpread.domain.view.event.SpreadEventChain;

/**
 * 用于处理相关的Spread批量操作的基类插件，适合与特定的界面结合使用
 *
 */
public class SpreadBasePlugin extends AbstractBaseFormPlugin implements IRegisterEvent, ISpreadListener, IAfterEventHandle {
    // 当前选中区域
    private SpreadSelector selector;
    /**
     * Listeners keyed by action name and by phase; doBeforeNotify reads the before side and
     * doAfterNotify the after side.
     */
    private SpreadEventChain eventChain = new SpreadEventChain();
    /**
     * Update-value command maps queued by the merge methods; created on first merge, so null means
     * nothing has been queued yet.
     */
    protected List<java.util.Map<String, Object>> commands;

    /** 初始化监听器 */
    @Override
    public void initialize() {
        super.initialize();
        // Lets the view route spread actions to a SpreadDataModel that calls back into this
        // plugin; subclasses can supply another service through getSpreadDataModelService.
        getView().addService(ISpreadAction.class, getSpreadDataModelService());
        // Without these defaults, row and column add or remove actions would not be pushed back to
        // the client control.
        initDefaultSpreadListener();
    }

    /**
     * 默认加锁
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        // Asks the client to lock the spread and switch view and upload file as soon as new data
        // is created, addressing the control by getSpreadKey.
        SpreadClientInvoker.invokeLockSwitchViewAndUploadFile(getClientViewProxy(), getSpreadKey());
    }

    // 获取不同界面的数据模型服务
    protected ISpreadAction getSpreadDataModelService() {
        return new SpreadDataModel(this);
    }

    // 注册前置事件监听器
    public void registerBeforeEvent(EventConstant.ActionName name, NotifyListener ls) {
        eventChain.registerBeforeEvent(name, ls);
    }

    // 解绑前置事件监听器
    public NotifyListener unregisterBeforeEvent(EventConstant.ActionName name) {
        return eventChain.unregisterBeforeEvent(name);
    }

    // 注册后置事件监听器
    public void registerAfterEvent(EventConstant.ActionName name, NotifyListener ls) {
        eventChain.registerAfterEvent(name, ls);
    }

    // 解绑后置事件监听器
    public NotifyListener unregisterAfterEvent(EventConstant.ActionName name) {
        return eventChain.unregisterAfterEvent(name);
    }

    // 前置通知回调
    @Override
    public void doBeforeNotify(NotifyEvent event) {
        // A registered listener runs only when the event is not cancelled; with no listener for
        // the action name, the event passes through silently.
        if (eventChain.containsBeforeActionName(event.getActionName())) {
            if (!event.isCancel()) {
                eventChain.getListener(true, event.getActionName()).doNotify(event);
            }
        }
    }

    // 后置通知回调
    @Override
    public void doAfterNotify(NotifyEvent event) {
        // Same rule as the before phase, applied to the after listeners.
        if (eventChain.containsAfterActionName(event.getActionName())) {
            if (!event.isCancel()) {
                eventChain.getListener(false, event.getActionName()).doNotify(event);
            }
        }
    }

    /**
     * 获取Selector，多线程不安全
     *
     * @return SpreadSelector
     */
    public SpreadSelector getSpreadSelector() {
        // The field takes priority, so after a first read or setSelector the page cache is not
        // consulted again on this instance.
        if (selector != null) {
            return selector;
        }
        String selectorSerial = this.getPageCache().get("spread_selector");
        if (StringUtils.isNotEmpty(selectorSerial)) {
            // Caches the deserialized selector for later calls; with no cached value and nothing
            // in the page cache, the method throws and asks the user to select cells.
            selector = (SpreadSelector) deSerializedBytes(selectorSerial);
            return selector;
        }
        throw new KDBizException(ResManager.loadKDString("请先选中单元格。", "SpreadBasePlugin_0", "epm-eb-budget"));
    }

    public void setSelector(SpreadSelector selector) {
        this.selector = selector;
    }

    protected int getSelectorStartRow() {
        return this.getSpreadSelector().getStartRow();
    }

    protected int getSelectorStartCol() {
        return this.getSpreadSelector().getStartCol();
    }

    protected String getSelectorRect() {
        return this.getSpreadSelector().getRect();
    }

    protected List<Integer> getSelectRows() {
        String selectorSerial = this.getPageCache().get("spread_selectrows");
        List<Integer> list = null;
        if (StringUtils.isNotEmpty(selectorSerial)) {
            list = (List<Integer>) deSerializedBytes(selectorSerial);
            // Rows must be consecutive and ascending: [3,4,5] passes, [3,5] fails because 5-3 is
            // 2, and [5,4] fails because the difference is -1. A list with one element or none
            // skips the check and is returned as is.
            if (list.size() > 1) {
                for (int i = 0; i < list.size() - 1; i++) {
                    if (list.get(i + 1) - list.get(i) != 1) {
                        throw new KDBizException(ResManager.loadKDString("请选中连续的行。", "SpreadBasePlugin_2", "epm-eb-budget"));
                    }
                }
            }
            return list;
        }
        throw new KDBizException(ResManager.loadKDString("请先选中行。", "SpreadBasePlugin_1", "epm-eb-budget"));
    }

    /**
     * 双击加锁单元格的回调，默认不处理
     */
    public void doubleClickLockedCell(int row, int col) {
    }

    /**
     * Appends every map in the batch to the queue, creating the list on first use.
     */
    protected void mergeInvokeUpdateValueCommands(List<java.util.Map<String, Object>> item) {
        if (commands == null) {
            commands = new ArrayList<>();
        }
        commands.addAll(item);
    }

    protected void mergeInvokeUpdateValueCommands(java.util.Map<String, Object> item) {
        if (commands == null) {
            commands = new ArrayList<>();
        }
        commands.add(item);
    }

    /**
     * 监听后触发的事件，可以一些收尾的动作
     */
    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        // Sends the queue only after an UPDATE_VALUE action that has queued commands; other action
        // names leave it untouched.
        if (EventConstant.ActionName.UPDATE_VALUE == actionName && commands != null) {
            // Without a spread key there is no control to address, so the queued commands are not
            // sent.
            if (getSpreadKey() == null) {
                return;
            }
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), commands);
        }
    }

    /**
     * Returns null here, so unless a subclass overrides it, afterSpreadEventHandle sends nothing
     * and the other client calls get a null key.
     */
    public String getSpreadKey() {
        return null;
    }

    public void updateRowAndCol(AskExcuteInfo excuteinfo) {
        updateRowAndCol2View(this.getClientViewProxy(), getSpreadKey(), excuteinfo);
    }

    /**
     * Builds a parameter map with status true and a data entry, then calls the client method named
     * by the execute info on the given control.
     */
    public static void updateRowAndCol2View(IClientViewProxy view, String spreadKey, AskExcuteInfo excuteinfo) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("status", true);

        if (excuteinfo.getOperationdata().size() > 0) {
            // For a contiguous selection the indices collapse into one range: operation data
            // [4,5,6] becomes {index 4, count 3}, using the first element as the start.
            if (excuteinfo.isCon()) {
                List<java.util.Map<String, Object>> rangeList = new ArrayList<>();
                java.util.Map<String, Object> data = new HashMap<>();
                data.put("index", excuteinfo.getOperationdata().get(0));
                data.put("count", excuteinfo.getOperationdata().size());
                rangeList.add(data);
                map.put("data", rangeList);
            } else {
                // Non-contiguous indices are sent unchanged as a plain list.
                map.put("data", excuteinfo.getOperationdata());
            }
        } else if (!excuteinfo.getBatchOperationData().isEmpty()) {
            // Only used when there is no operation data; each batch item becomes one range built
            // from its position and size.
            List<java.util.Map<String, Object>> rangeList = new ArrayList<>();
            excuteinfo.getBatchOperationData().forEach(e -> {
                java.util.Map<String, Object> data = new HashMap<>();
                data.put("index", e.getOprtPosition());
                data.put("count", e.getSize());
                rangeList.add(data);
            });
            map.put("data", rangeList);
        }
        // When the operation data and the batch data are both empty, no data key is set and no
        // client call is made.
        if (map.containsKey("data")) {
            view.invokeControlMethod(spreadKey, excuteinfo.getMethod().getMethod(), new Object[]{map});
        }
    }


    private void initDefaultSpreadListener() {
        // Each default listener expects the event source to be an AskExcuteInfo and forwards it to
        // updateRowAndCol.
        this.registerAfterEvent(EventConstant.ActionName.ADD_ROW, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            updateRowAndCol(excuteinfo);
        });
        this.registerAfterEvent(EventConstant.ActionName.ADD_COL, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            updateRowAndCol(excuteinfo);
        });
        this.registerAfterEvent(EventConstant.ActionName.REMOVE_COL, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            updateRowAndCol(excuteinfo);
        });
        this.registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            updateRowAndCol(excuteinfo);
        });
    }

    public void insertRow() {
        // Uses the start row of the current selection, so this throws when no cells have been
        // selected.
        updateRowAndCol2View("insertRow", getSpreadSelector().getStartRow());
    }

    public void insertCol() {
        updateRowAndCol2View("insertCol", getSpreadSelector().getStartCol());
    }

    public void deleteRow() {
        updateRowAndCol2View("deleteRow", getSpreadSelector().getStartRow());
    }

    public void deleteCol() {
        updateRowAndCol2View("deleteCol", getSpreadSelector().getStartCol());
    }

    /**
     * Wraps the method name and a single index into the invoke parameters "method" and "data",
     * builds an AskExcuteInfo from them, and sends it down the same static path the listeners use.
     */
    public void updateRowAndCol2View(String method, Integer val) {
        SpreadPostDataInfo data = new SpreadPostDataInfo();
        LinkedHashMap<String, Object> invokeParams = new LinkedHashMap<>();
        List<Integer> vals = new ArrayList<>();
        vals.add(val);
        invokeParams.put("method", method);
        invokeParams.put("data", vals);
        data.setInvokeParams(invokeParams);
        AskExcuteInfo askExcuteInfo = new AskExcuteInfo(data);
        updateRowAndCol2View(this.getClientViewProxy(), this.getSpreadKey(), askExcuteInfo);
    }

    public void showFormulaPanel(int row, int col) {
        // Formula editing is refused with a tip notification; the row and column are ignored.
        getView().showTipNotification(ResManager.loadKDString("不支持公式编辑。", "SpreadBasePlugin_3", "epm-eb-budget"));

    }

}
