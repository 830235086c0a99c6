/*
 * Lets a user reorder a list of dimension keys shown one per grid row, then hands the final order
 * back to the calling page. The list is loaded on first use from the "dimColOrders" show parameter
 * and kept in both a field and the page cache. Each move operation changes the list, rebuilds
 * every grid row from it and writes it back to the cache. The model id comes from the "model" show
 * parameter and is used to resolve row names. Clicking OK returns the cached JSON string to the
 * parent and closes, and beforeClosed clears both fields.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class ExecDimColOrderPlugin extends AbstractFormPlugin {

    /**
     * The page's model. Zero means not yet read, and beforeClosed resets it to zero.
     */
    private Long model = 0L;

    /**
     * Memo of the page's order list, kept the same way as model. Null means it must be reloaded
     * from the page cache or the show parameter.
     */
    private List<String> dimColOrders = null;

    /**
     * 注册事件
     * @param e
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // click below does not check which control fired it, so it relies on this being its only
        // registered source.
        addClickListeners("btn_ok");
    }


    @Override
    public void afterCreateNewData(final EventObject e) {
        // getDimColOrders gives an empty list when neither the page cache nor the show parameter
        // has a value, so creation fails here instead of showing an empty grid.
        List<String> dimColOrders = getDimColOrders();
        if (dimColOrders.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("\u7ef4\u5ea6\u987a\u5e8f\u83b7\u53d6\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5", "ExecDimColOrderPlugin_0", "epm-eb-formplugin"));
        }
        Long modelId = getModelId();
        // getModelId stays 0 when the "model" show parameter is missing.
        if (modelId == 0) {
            throw new KDBizException(ResManager.loadKDString("\u4f53\u7cfb\u83b7\u53d6\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5", "ExecDimColOrderPlugin_1", "epm-eb-formplugin"));
        }
        // 设置数据
        initEntryData(dimColOrders);
    }

    /**
     * 实体数据展示
     * @param dimColOrders
     */
    private void initEntryData(List<String> dimColOrders) {
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        // 先删除已有数据
        this.getModel().deleteEntryData("entryentity");
        for (String dimColOrder : dimColOrders) {
            // 创建新行
            int newEntryRow = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("dimkey", dimColOrder, newEntryRow);
            // Keys with this prefix carry a property id after the first underscore, e.g.
            // "rowdimprop_123" splits to "123" and gives propId 123.
            boolean isProp = dimColOrder.startsWith("rowdimprop_");
            if (isProp) {
                // 如果是属性维、需要单独处理
                Long propId = IDUtils.toLong(dimColOrder.split("_")[1]);
                CustomProperty property = memberPropCache.getProperty(propId);
                if (property == null) {
                    // An unknown property leaves the row with its key but an empty dimension cell,
                    // and the loop moves on.
                    continue;
                }
                this.getModel().setValue("dimension", property.getName(), newEntryRow);
                continue;
            }
            // Any other key is looked up directly as a dimension of the model.
            Dimension dimension = modelCacheHelper.getDimension(dimColOrder);
            this.getModel().setValue("dimension", dimension.getName(), newEntryRow);
        }
    }

    /**
     * 获取dimColOrders
     */
    private List<String> getDimColOrders() {
        // Lookup order: the memo, then the page cache, then the "dimColOrders" show
        // parameter. Only the show parameter result is written back to the cache.
        if (this.dimColOrders == null) {
            String dimColOrderCache = getPageCache().get("dimColOrders");
            if (StringUtils.isNotEmpty(dimColOrderCache)) {
                // A list read from the page cache is memoized in the field but not cached again.
                dimColOrders = SerializationUtils.fromJsonString(dimColOrderCache, ArrayList.class);
            } else {
                String dimColOrderJson = (String)this.getView().getFormShowParameter().getCustomParam("dimColOrders");
                if (StringUtils.isNotEmpty(dimColOrderJson)) {
                    dimColOrders = SerializationUtils.fromJsonString(dimColOrderJson, ArrayList.class);
                    // 缓存dimColOrders
                    cacheDimOrders(dimColOrders);
                } else {
                    // The empty list is memoized too, so later calls return it without rereading
                    // either source.
                    dimColOrders = new ArrayList<>(16);
                }
            }
        }
        return dimColOrders;
    }

    /**
     * 缓存dimColOrder
     */
    private void cacheDimOrders(List<String> dimColOrders) {
        // The field and the page cache are set together so the memo and the cached JSON hold the
        // same order.
        this.dimColOrders = dimColOrders;
        getPageCache().put("dimColOrders", SerializationUtils.toJsonString(dimColOrders));
    }

    /**
     * 获取体系
     */
    @Override
    public Long getModelId() {
        // The show parameter is read only while the value is 0, so a missing parameter makes each
        // call try again.
        if (model == 0) {
            Object modelObj = this.getView().getFormShowParameter().getCustomParam("model");
            if (modelObj != null) {
                model = ConvertUtils.toLong(modelObj);
            }
        }
        return model;
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate formOperate = (FormOperate) args.getSource();
        final String operateKey = formOperate.getOperateKey();
        // Other operations get only the base class handling.
        switch (operateKey) {
            case "moveentryup":
            case "moveentrydown":
            case "settop":
            case "setbottom":
                // 调整行顺序
                movePosition(operateKey);
                break;
        }
    }

    /**
     * 行交换顺序
     * @param operateKey
     */
    private void movePosition(String operateKey) {
        // The focus row doubles as the list index, which holds because initEntryData builds one
        // row per entry in list order.
        int selectRow = getSelectRow();
        List<String> dimColOrders = getDimColOrders();
        if ("moveentryup".equals(operateKey) || "moveentrydown".equals(operateKey)) {
            int exchangeRow;
            if ("moveentryup".equals(operateKey)) {
                exchangeRow = selectRow - 1;
            } else {
                exchangeRow = selectRow + 1;
            }
            // For a list of 3, moving row 2 down gives 3, which is out of range, so only a tip is
            // shown and nothing changes.
            if (exchangeRow < 0 || exchangeRow >= dimColOrders.size()) {
                getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u4e3a\u7b2c\u4e00\u884c\u6216\u6700\u540e\u4e00\u884c\uff0c\u65e0\u6cd5\u79fb\u52a8", "ExecDimColOrderPlugin_2", "epm-eb-formplugin"));
                return;
            }
            // 交换
            exchangePosition(dimColOrders, selectRow, exchangeRow);
        } else if ("settop".equals(operateKey)) {
            if (selectRow == 0) {
                getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u4e3a\u7b2c\u4e00\u884c\uff0c\u65e0\u6cd5\u79fb\u52a8", "ExecDimColOrderPlugin_3", "epm-eb-formplugin"));
                return;
            }
            // E.g. [a, b, c] with row 2 selected becomes [c, a, b].
            dimColOrders = changeToTop(dimColOrders, selectRow);
        } else {
            if (selectRow == dimColOrders.size() - 1) {
                getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u4e3a\u6700\u540e\u4e00\u884c\uff0c\u65e0\u6cd5\u79fb\u52a8", "ExecDimColOrderPlugin_4", "epm-eb-formplugin"));
                return;
            }
            // E.g. [a, b, c] with row 0 selected becomes [b, c, a].
            dimColOrders = changeToBottom(dimColOrders, selectRow);
        }
        // 重新赋值
        initEntryData(dimColOrders);
        // Caching after the rebuild points the field and the page cache at the new list, which
        // matters for settop and setbottom because they return a fresh list.
        cacheDimOrders(dimColOrders);
    }

    /**
     * 交换顺序
     * @param dimColOrders
     * @param selectRow
     * @param exchangeRow
     */
    private void exchangePosition(List<String> dimColOrders, int selectRow, int exchangeRow) {
        // Both indexes must already be in range; movePosition checks the target before calling.
        String selectOrder = dimColOrders.get(selectRow);
        String exchangeOrder = dimColOrders.get(exchangeRow);
        // 交换
        dimColOrders.set(selectRow, exchangeOrder);
        dimColOrders.set(exchangeRow, selectOrder);
    }

    /**
     * 置顶
     * @param dimColOrders
     * @param selectRow
     */
    private List<String> changeToTop(List<String> dimColOrders, int selectRow) {
        // The input list is left unchanged; the selected entry goes first, then the rest in their
        // old order.
        List<String> retOrder = new ArrayList<>(16);
        retOrder.add(dimColOrders.get(selectRow));
        for (int i = 0; i < dimColOrders.size(); i++) {
            if (i == selectRow) {
                continue;
            }
            retOrder.add(dimColOrders.get(i));
        }
        return retOrder;
    }

    /**
     * 置底
     * @param dimColOrders
     * @param selectRow
     */
    private List<String> changeToBottom(List<String> dimColOrders, int selectRow) {
        List<String> retOrder = new ArrayList<>(16);
        for (int i = 0; i < dimColOrders.size(); i++) {
            if (i == selectRow) {
                continue;
            }
            retOrder.add(dimColOrders.get(i));
        }
        // The selected entry is appended last, after the others in their old order.
        retOrder.add(dimColOrders.get(selectRow));
        return retOrder;
    }

    /**
     * 获取选择行号
     */
    private int getSelectRow() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        // This is the grid's focused row, not a checkbox selection.
        return entryGrid.getEntryState().getFocusRow();
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        // The raw JSON string is returned, not a parsed list; it is the value last written by
        // cacheDimOrders, which runs both on the first load from the show parameter and after each
        // move.
        String dimColOrdersCache = getPageCache().get("dimColOrders");
        this.getView().returnDataToParent(dimColOrdersCache);
        this.getView().close();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //清除缓存
        dimColOrders = null;
        model = 0L;
    }

}
