/*
 * Drives a page with a lazily loaded tree grid of entities against period columns, where clicking
 * a cell's hyperlink toggles its lock. A DataLockEntityContext in the page cache carries the
 * state. It is cached empty on a new page, the query button checks the selected case against the
 * database before calling initEntity, and each cell click records a pending add or remove edge.
 * Save repeats those checks under a lock keyed by class, model and case, then calls
 * saveDataLockCaseDetail and clears the changed flag. Reset calls initEntity again with the cached
 * case id, and exit closes at once or asks for confirmation depending on
 * couldExitWithoutConfirmBoolean.
 */
package kd.epm.eb.formplugin.datalock.bgmddatalockcase3;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.lazytree.LazyTreeContainer;
import kd.epm.eb.common.pojo.ColumnPojo;
import kd.epm.eb.common.pojo.EdgePojo;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase.CaseButtonControl;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase.DataLockRowNode;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase.LazyTreeHandler;

/**
 * Toolbar item clicks and grid hyperlink clicks are registered in registerListener; tree-node
 * queries arrive through queryTreeNodeChildren.
 */
public class DataLockEntityPlugin3 extends AbstractDataLockEntityPlugin implements ItemClickListener, HyperLinkClickListener, TreeNodeQueryListener {

    private static final Log log = LogFactory.getLog(DataLockEntityPlugin3.class);

    @Override
    public void afterCreateNewData(final EventObject e) {
        // 初始化页面时隐藏相关内容 
        getView().setVisible(false, new String[] {"flexpanelap4", "entryentity", "toolbarap"});

        // 初始化参数 
        final DataLockEntityContext dataLockEntityContext = new DataLockEntityContext();
        // Must run before any other handler reads the context: barreset dereferences the cached
        // context without a null check and relies on this put.
        CacheUtils.put(getPageCache(), dataLockEntityContext);
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        // When a case key is already cached on bind, the query runs by itself through a simulated
        // btnquery click, which is routed into click() below.
        if (super.getPageCache().get("currCaseKey") != null) {
            final Button button = (Button) getView().getControl("btnquery");
            addClickListeners(new String[] {"btnquery"});
            // The listener is attached to the button before click() so that the simulated click
            // reaches this plugin.
            button.addClickListener(this);
            button.click();
        }
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[] {"btnquery"});
        addItemClickListeners(new String[] {"toolbarap"});

        final TreeEntryGrid treeEntryGrid = this.getControl("entryentity");
        treeEntryGrid.addHyperClickListener(this);
        treeEntryGrid.addCellClickListener(this);
    }

    @Override
    public void click(final EventObject evt) {
        final Control source = (Control) evt.getSource();
        if ("btnquery".equals(source.getKey())) {
            // 1. 从页面缓存中检查当前要查询的方案
            final String dataLockCaseKeyString = super.getPageCache().get("currCaseKey");
            // CaseButtonControl turns the cached case key into an id, and a null id means the case
            // has no saved record yet, so the query stops with a tip.
            final Long dataLockCaseIdLong = new CaseButtonControl(this, getView()).getCaseId(dataLockCaseKeyString);
            if (dataLockCaseIdLong == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("请先保存数据锁定方案再点击查询。", "DataLockService_33", "epm-eb-common", new Object[] {}));
                return;
            }

            // 2. 判断当前是否已更改但未保存，是否已被删除
            final DynamicObject dataLockCaseDynamicObject = BusinessDataServiceHelper.loadSingle(dataLockCaseIdLong, "bgmd_datalockcase");
            if (dataLockCaseDynamicObject == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("锁定方案可能已经被删除，请重新进入页面。", "DataLockService_28", "epm-eb-common", new Object[] {}));
                return;
            }
            if (sameParamBetweenPageAndDb(dataLockCaseDynamicObject) == false) {
                getView().showTipNotification(ResManager.loadKDString("检测到锁定方案修改后未保存，请保存或重置锁定方案后再点击查询。",
                        "DataLockService_26", "epm-eb-common", new Object[] {}));
                return;
            }

            // 3. 查询方案相关的树，并放入缓存
            initEntity(dataLockCaseIdLong);
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String keyString = evt.getItemKey();
        switch (keyString) {
            case "barsave":
                LambdaUtils.run(() -> {
                    final DataLockEntityContext dataLockEntityContext = CacheUtils.get(this.getPageCache(), DataLockEntityContext.class);
                    // A freshly cached context has neither id, so saving before the context is
                    // filled shows the same tip as the query button.
                    if (dataLockEntityContext == null || dataLockEntityContext.getModelIdLong() == null
                            || dataLockEntityContext.getDataLockCaseIdLong() == null) {
                        getView().showTipNotification(
                                ResManager.loadKDString("请先保存数据锁定方案再点击查询。", "DataLockService_33", "epm-eb-common", new Object[] {}));
                        return;
                    }
                    // 按模型和方案加锁，控制线程间的访问
                    final List<String> keyStringList = new ArrayList<>(3);
                    // The lock key joins class name, model id and case id with "!", giving for
                    // model 10 and case 20 the key
                    // "kd.epm.eb.formplugin.datalock.bgmddatalockcase3.DataLockEntityPlugin3!10!20".
                    // Saves on the same model and case are serialized, while different cases do
                    // not block each other.
                    keyStringList.add(DataLockEntityPlugin3.class.getName());
                    keyStringList.add(ObjUtils.getString(dataLockEntityContext.getModelIdLong()));
                    keyStringList.add(ObjUtils.getString(dataLockEntityContext.getDataLockCaseIdLong()));

                    // 从页面缓存中检查当前要查询的方案
                    final String dataLockCaseKeyString = super.getPageCache().get("currCaseKey");
                    // The case id is read from the page outside the lock and compared inside it
                    // with the context's case id, so switching cases without querying again makes
                    // the save fail.
                    final Long dataLockCaseIdLong = new CaseButtonControl(this, getView()).getCaseId(dataLockCaseKeyString);
                    // Each check inside this block throws a KDBizException instead of returning,
                    // so saveDataLockCaseDetail runs only when every check passes.
                    LockUtils.lock(String.join("!", keyStringList), () -> {
                        // 判断锁定的方案未修改
                        if (dataLockCaseIdLong == null) {
                            // 锁定方案被清空
                            throw new KDBizException(
                                    ResManager.loadKDString("请先选择锁定方案。", "DataLockService_23", "epm-eb-common", new Object[] {}));
                        } else if (dataLockCaseIdLong.equals(dataLockEntityContext.getDataLockCaseIdLong()) == false) {
                            // 锁定方案被修改了
                            throw new KDBizException(ResManager.loadKDString("检测到锁定方案已切换，请重新查询。", "DataLockService_24",
                                    "epm-eb-common", new Object[] {}));
                        }

                        // 判断当前是否已更改但未保存，是否已被删除
                        final DynamicObject dataLockCaseDynamicObject = BusinessDataServiceHelper
                                .loadSingle(dataLockEntityContext.getDataLockCaseIdLong(), "bgmd_datalockcase");
                        if (dataLockCaseDynamicObject == null) {
                            throw new KDBizException(ResManager.loadKDString("锁定方案可能已经被删除，请重新进入页面。",
                                    "DataLockService_28", "epm-eb-common", new Object[] {}));
                        }
                        if (sameParamBetweenPageAndDb(dataLockCaseDynamicObject) == false) {
                            throw new KDBizException(ResManager.loadKDString("检测到锁定方案修改后未保存，请保存或重置锁定方案后再点击查询。",
                                    "DataLockService_26", "epm-eb-common", new Object[] {}));
                        }

                        // 判断范围未修改
                        if (sameParamBetweenPageAndContext(dataLockEntityContext) == false) {
                            throw new KDBizException(ResManager.loadKDString("检测到锁定方案的范围已修改，请重新查询。",
                                    "DataLockService_25", "epm-eb-common", new Object[] {}));
                        }

                        // 保存
                        saveDataLockCaseDetail(dataLockEntityContext);
                    });

                    // 更新状态
                    dataLockEntityContext.setDataChangedBoolean(null);
                    CacheUtils.put(getPageCache(), dataLockEntityContext);
                });
                break;
            case "barreset":
                LambdaUtils.run(() -> {
                    final DataLockEntityContext dataLockEntityContext = CacheUtils.get(this.getPageCache(), DataLockEntityContext.class);

                    // 需要设置该方案，才重置
                    if (dataLockEntityContext.getDataLockCaseIdLong() == null) {
                        getView().showTipNotification(ResManager.loadKDString("请先选择锁定方案再点击重置。", "DataLockService_29",
                                "epm-eb-common", new Object[] {}));
                        return;
                    }

                    // 初始化
                    initEntity(dataLockEntityContext.getDataLockCaseIdLong());
                });
                break;
            case "barexit":
                LambdaUtils.run(() -> {
                    final DataLockEntityContext dataLockEntityContext = CacheUtils.get(this.getPageCache(), DataLockEntityContext.class);

                    // When couldExitWithoutConfirmBoolean allows it the view closes at once;
                    // otherwise a Yes/No confirm is shown.
                    if (couldExitWithoutConfirmBoolean(dataLockEntityContext)) {
                        this.getView().close();
                        return;
                    }
                    final String messageString = ResManager.loadKDString("检测到锁定方案修改后未保存，请确认是否退出。",
                            "DataLockService_27", "epm-eb-common", new Object[] {});
                    // The callback id is the item key, which is "barexit" in this branch and
                    // matches the check in confirmCallBack.
                    getView().showConfirm(messageString, MessageBoxOptions.YesNo, new ConfirmCallBackListener(keyString));
                });
                break;
            default:
                break;
        }
    }

    // 确认回调 
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        if ("barexit".equals(messageBoxClosedEvent.getCallBackId())) {
            // Only No keeps the page open; any other result closes it.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
                return;
            }
            this.getView().close();
        }
    }

    // 实现懒加载树的父类方法 
    @Override
    public void queryTreeNodeChildren(final TreeNodeEvent treeNodeEvent) {
        final DataLockEntityContext dataLockEntityContext = CacheUtils.get(this.getPageCache(), DataLockEntityContext.class);
        // A new container is built on each expand from the cached root node and the period
        // number-to-column map.
        final LazyTreeContainer lazyTreeContainer = new LazyTreeContainer(
                this.getModel(), this.getView(), new LazyTreeHandler(dataLockEntityContext.getPeriodNumberToColumnMap()),
                this.getRootDataLockRowNode());
        lazyTreeContainer.queryTreeNodeChildren(treeNodeEvent);

        // 更新缓存 
        cacheRootDataLockRowNode();

        // 更新页面状态 
        updateEntityStatus(dataLockEntityContext, false);
    }

    /**
     * 点击超链接
     */
    public void hyperLinkClick(final HyperLinkClickEvent hyperLinkClickEvent) {
        final int rowIndexInt = hyperLinkClickEvent.getRowIndex();
        final String columnString = hyperLinkClickEvent.getFieldName();
        // 当前未锁定、需要加锁时为 true
        final boolean lockBoolean = !Boolean.TRUE.equals(getModel().getValue(columnString, rowIndexInt));

        // 找到当前节点
        final DataLockRowNode currentDataLockRowNode = getChildNodeByRowIndex(rowIndexInt, getRootDataLockRowNode());
        // 找到当前列的期间编码
        final DataLockEntityContext dataLockEntityContext = CacheUtils.get(this.getPageCache(), DataLockEntityContext.class);
        // Picks the ColumnPojo whose column name equals the clicked field and takes its period
        // number, so the edge runs from the row's entity number to that period number.
        final String periodNumberString = LambdaUtils
                .getTarget(dataLockEntityContext.getPeriodColumnPojoList(), item -> item.getColumnString().equals(columnString))
                .getNumberString();

        // 记录边
        final EdgePojo edgePojo = new EdgePojo().setFromString(currentDataLockRowNode.getEntityNumber()).setToString(periodNumberString);
        // No edge is removed from the opposite list, so locking and then unlocking one cell leaves
        // the same from/to pair in both lists.
        if (lockBoolean == true) {
            // 加锁
            List<EdgePojo> addEdgePojoList = dataLockEntityContext.getAddEdgePojoList();
            // The context starts with null lists, so a LinkedList is created and stored on the
            // first click of each kind.
            if (addEdgePojoList == null) {
                addEdgePojoList = new LinkedList<>();
                dataLockEntityContext.setAddEdgePojoList(addEdgePojoList);
            }
            addEdgePojoList.add(edgePojo);
        } else {
            // 解锁
            List<EdgePojo> removeEdgePojoList = dataLockEntityContext.getRemoveEdgePojoList();
            if (removeEdgePojoList == null) {
                removeEdgePojoList = new LinkedList<>();
                dataLockEntityContext.setRemoveEdgePojoList(removeEdgePojoList);
            }
            removeEdgePojoList.add(edgePojo);
        }

        // 更新状态
        updateEntityStatus(dataLockEntityContext, true);
        // Marks an unsaved change, and the context is put back into the cache so that save and
        // exit see both the flag and the new edge.
        dataLockEntityContext.setDataChangedBoolean(true);
        CacheUtils.put(this.getPageCache(), dataLockEntityContext);
    }

}
