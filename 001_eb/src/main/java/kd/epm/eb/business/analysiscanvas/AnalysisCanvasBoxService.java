/*
 * Reads, creates, copies, activates and deletes the sandbox box records (entity
 * eb_analysiscanvas_box) that belong to an analysis canvas, and converts each stored DynamicObject
 * to and from the AnalysisCanvasBox model through transToModel and the two package methods. One
 * lazily created instance serves every caller. Writes run inside TX.required transactions; on any
 * Throwable they mark rollback, log, and rethrow as KDBizException. Each canvas has a base box,
 * and loadActivated falls back to it and activates it when no box is flagged activated. Deleting
 * boxes first removes their cube members, box data and comments in the same transaction.
 */
package kd.epm.eb.business.analysiscanvas;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 分析画布沙盘
 */
public class AnalysisCanvasBoxService {
    private static final Log log = LogFactory.getLog(AnalysisCanvasBoxService.class);
    private static final String ENTITY_NAME = "eb_analysiscanvas_box";

    /**
     * Holder idiom: the instance is built on the first getInstance call, and JVM class
     * initialisation ensures it is created only once.
     */
    private static class InnerClass {
        private static final AnalysisCanvasBoxService instance = new AnalysisCanvasBoxService();
    }

    public static AnalysisCanvasBoxService getInstance() {
        return AnalysisCanvasBoxService.InnerClass.instance;
    }

    private AnalysisCanvasBoxService() {
    }

    /**
     * Throws KDBizException with the "sandbox no longer exists" message instead of returning null
     * when no row has this id.
     */
    public AnalysisCanvasBox load(Long id) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(ENTITY_NAME, "id,canvasid,name,status,type,bseq",
                new QFilter[]{new QFilter("id", "=", id)});
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("当前沙盘不存在，可能已被删除，请关闭画布重新打开。", "AnalysisCanvasService_1", "epm-eb-business", new Object[0]));
        }
        return transToModel(dynamicObject);
    }

    /**
     * Reorders the results to follow the caller's id list rather than the database order. For
     * example, ids [5, 3] yields box 5 then box 3. Ids with no row are simply absent.
     */
    public List<AnalysisCanvasBox> load(List<Long> ids) {
        DynamicObjectCollection dataList = QueryServiceHelper.query(ENTITY_NAME, "id,canvasid,name,status,type,bseq",
                new QFilter[]{new QFilter("id", "in", ids)});
        if (CollectionUtils.isEmpty(dataList)) {
            return Collections.emptyList();
        }
        return dataList.stream()
                .map(this::transToModel)
                .sorted(Comparator.comparingInt(o -> ids.indexOf(o.getId())))
                .collect(Collectors.toList());
    }

    /**
     * Finds the canvas's box whose type is BASE. Missing it raises the same business exception as
     * load.
     */
    public AnalysisCanvasBox loadBaseBox(Long canvasId) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(ENTITY_NAME, "id,canvasid,name,status,type,bseq",
                new QFilter[]{new QFilter("canvasid", "=", canvasId).and("type", "=", AnalysisCanvasConstants.BoxType.BASE.getValue())});
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("当前沙盘不存在，可能已被删除，请关闭画布重新打开。", "AnalysisCanvasService_1", "epm-eb-business", new Object[0]));
        }
        return transToModel(dynamicObject);
    }

    /**
     * When no box of the canvas is ACTIVATED, the base box is activated in the database and
     * returned. When there is also no base box, loadBaseBox throws.
     */
    public AnalysisCanvasBox loadActivated(Long canvasId) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(ENTITY_NAME, "id,canvasid,name,status,type,bseq",
                new QFilter[]{new QFilter("canvasid", "=", canvasId).and("status", "=", AnalysisCanvasConstants.BoxStatus.ACTIVATED.getValue())});
        if (dynamicObject == null) {
            AnalysisCanvasBox baseBox = this.loadBaseBox(canvasId);
            this.updateActivatedBox(baseBox.getId(), canvasId);
            return baseBox;
        }
        return transToModel(dynamicObject);
    }

    /**
     * Sorted by id ascending, so the last element is the most recently created box if ids grow
     * over time. getSeq relies on this order.
     */
    public List<AnalysisCanvasBox> loadByCanvas(Long canvasId) {
        DynamicObjectCollection dataList = QueryServiceHelper.query(ENTITY_NAME, "id,canvasid,name,status,type,bseq",
                new QFilter[]{new QFilter("canvasid", "=", canvasId)}, "id");
        if (CollectionUtils.isEmpty(dataList)) {
            return Collections.emptyList();
        }
        return dataList.stream()
                .map(this::transToModel)
                .collect(Collectors.toList());
    }

    /**
     * Returns primary keys of at most two boxes of the canvas, ordered by bseq ascending.
     */
    public List<Object> loadCompareCanvas(Long canvasId) {
        QFilter qFilter = new QFilter("canvasid", "=", canvasId);
        return QueryServiceHelper.queryPrimaryKeys(ENTITY_NAME, qFilter.toArray(), "bseq", 2);
    }

    /**
     * Returns up to size primary keys, highest id first.
     */
    public List<Object> loadLatestBox(Long canvasId, int size) {
        QFilter qFilter = new QFilter("canvasid", "=", canvasId);
        return QueryServiceHelper.queryPrimaryKeys(ENTITY_NAME, qFilter.toArray(), "id desc", size);
    }

    /**
     * The next sequence is the seq of the box with the largest id plus one, not the maximum seq.
     * For example, boxes ordered by id with seqs 1, 3, 2 give 3. An empty canvas gives 1.
     */
    public int getSeq(long canvasId) {
        List<AnalysisCanvasBox> boxList = this.loadByCanvas(canvasId);
        if (CollectionUtils.isNotEmpty(boxList)) {
            return boxList.get(boxList.size() - 1).getSeq() + 1;
        }
        return 1;
    }

    public List<Long> loadBoxIdByCanvas(Long canvasId) {
        return loadByCanvas(canvasId).stream()
                .map(AnalysisCanvasBox::getId)
                .collect(Collectors.toList());
    }

    /**
     * 为画布主数据复制画布沙盘对象
     *
     * @param oldCanvasId 旧画布id
     * @param newCanvasId 新画布id
     */
    public void copySandbox(Long oldCanvasId, Long newCanvasId) {
        List<AnalysisCanvasBox> oldAnalysisCanvasBoxList = loadByCanvas(oldCanvasId);
        List<AnalysisCanvasBox> newAnalysisCanvasBoxList = getNewAnalysisCanvasBoxList(oldAnalysisCanvasBoxList, newCanvasId);
        // copyDataSave inserts fresh rows under the ids assigned in getNewAnalysisCanvasBoxList.
        // Names, types, seqs and statuses are kept from the old canvas.
        copyDataSave(newAnalysisCanvasBoxList);
    }

    /**
     * 获取新的BOX对象列表
     *
     * @param oldAnalysisCanvasBoxList 旧数据
     * @param newCanvasId              新画布标识
     * @return 新的画布对象
     */
    public List<AnalysisCanvasBox> getNewAnalysisCanvasBoxList(List<AnalysisCanvasBox> oldAnalysisCanvasBoxList, Long newCanvasId) {
        // One global id is generated per old box, and the ids are sorted ascending. They are then
        // handed out in list order, so new ids keep the relative order of the old list (id order
        // when it comes from loadByCanvas).
        int size = oldAnalysisCanvasBoxList.size();
        List<AnalysisCanvasBox> newAnalysisCanvasBoxList = new ArrayList<>(size);
        List<Long> ids = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            ids.add(GlobalIdUtil.genGlobalLongId());
        }

        Collections.sort(ids);

        AtomicInteger num = new AtomicInteger(0);
        oldAnalysisCanvasBoxList.forEach(oldAnalysisCanvasBox -> {
            AnalysisCanvasBox newAnalysisCanvasBox = new AnalysisCanvasBox();
            try {
                // Commons BeanUtils takes the destination first. All readable properties,
                // including the old id and canvas id, are copied and then overwritten below.
                BeanUtils.copyProperties(newAnalysisCanvasBox, oldAnalysisCanvasBox);
            } catch (IllegalAccessException | InvocationTargetException e) {
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
            newAnalysisCanvasBox.setCanvasId(newCanvasId);
            newAnalysisCanvasBox.setId(ids.get(num.getAndIncrement()));
            newAnalysisCanvasBoxList.add(newAnalysisCanvasBox);
        });
        return newAnalysisCanvasBoxList;
    }

    /**
     * Returns whatever SaveServiceHelper.save returns for the packaged objects. Models without an
     * id are inserted with a new id; models with one overwrite the stored row.
     */
    public Object[] save(List<AnalysisCanvasBox> models) {
        DynamicObject[] objects = models.stream()
                .map(this::packageDynamicObject)
                .toArray(DynamicObject[]::new);

        Object[] os;
        // The try-with-resources closes the handle. markRollback must precede the rethrow so the
        // enclosing transaction is rolled back rather than committed.
        try (TXHandle tx = TX.required()) {
            try {
                os = SaveServiceHelper.save(objects);
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
        return os;
    }


    /**
     * 复制数据保存
     *
     * @param models 模型
     */
    public void copyDataSave(List<AnalysisCanvasBox> models) {
        // Unlike save, each model becomes a brand-new object using the model's own id. Callers
        // must therefore supply ids not yet stored.
        DynamicObject[] objects = models.stream()
                .map(this::copyPackageDynamicObject)
                .toArray(DynamicObject[]::new);

        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(objects);
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * First sets every box of the canvas to UNACTIVATED, then sets boxId to ACTIVATED. Swapping
     * the two statements would deactivate the target as well. Both run in one transaction, so a
     * failure leaves the previous state.
     */
    public void updateActivatedBox(Long boxId, Long canvasId) {
        try (TXHandle tx = TX.required()) {
            try {
                DB.update(BgBaseConstant.epm, "update T_EB_ANALYSISCANVAS_BOX set fstatus = ? where fcanvasid = ?", new Object[]{AnalysisCanvasConstants.BoxStatus.UNACTIVATED.getValue(), canvasId});
                DB.update(BgBaseConstant.epm, "update T_EB_ANALYSISCANVAS_BOX set fstatus = ? where fid = ?", new Object[]{AnalysisCanvasConstants.BoxStatus.ACTIVATED.getValue(), boxId});
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Dependent sandbox members, box data and comments are removed before the box rows. All four
     * deletes share one transaction, so a failure in any of them rolls back the others.
     */
    public void delete(List<Long> ids) {
        try (TXHandle tx = TX.required()) {
            try {
                // 删除沙盘维度成员
                AnalysisCubeService.getInstance().delSandboxMember(ids);
                // 删除画布数据
                AnalysisCanvasBoxDataService.getInstance().deleteByBox(ids);
                // 删除画布评论
                AnalysisCanvasCommentService.getInstance().deleteByBox(ids);
                DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id", "in", ids)});
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }


    /**
     * A canvas with no boxes leads to delete being called with an empty id list.
     */
    public void deleteByCanvasId(Long canvasId) {
        List<Long> boxIds = loadBoxIdByCanvas(canvasId);
        delete(boxIds);
    }


    /**
     * Maps stored field bseq to the model's seq. The other fields keep the same names.
     */
    public AnalysisCanvasBox transToModel(DynamicObject dynamicObject) {
        AnalysisCanvasBox model = new AnalysisCanvasBox();
        model.setId(dynamicObject.getLong("id"));
        model.setCanvasId(dynamicObject.getLong("canvasid"));
        model.setType(dynamicObject.getString("type"));
        model.setName(dynamicObject.getString("name"));
        model.setSeq(dynamicObject.getInt("bseq"));
        model.setStatus(dynamicObject.getString("status"));
        return model;
    }

    /**
     * When IDUtils.isNull judges the id empty, a new object and a fresh global id are created.
     * Otherwise the existing row is loaded so that saving updates it instead of inserting.
     */
    private DynamicObject packageDynamicObject(AnalysisCanvasBox model) {
        Long id = model.getId();
        DynamicObject dynamicObject;
        if (IDUtils.isNull(id)) {
            id = GlobalIdUtil.genGlobalLongId();
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        }
        // The id is written in both branches, so a new object carries the generated id into save.
        dynamicObject.set("id", id);

        dynamicObject.set("canvasid", model.getCanvasId());
        dynamicObject.set("name", model.getName());
        dynamicObject.set("type", model.getType());
        dynamicObject.set("bseq", model.getSeq());
        dynamicObject.set("status", model.getStatus());
        return dynamicObject;
    }

    /**
     * 复制打包动态对象
     *
     * @param model 模型
     * @return {@link DynamicObject}
     */
    private DynamicObject copyPackageDynamicObject(AnalysisCanvasBox model) {

        // Never loads an existing row; the object is always new and takes the model's id
        // unchanged.
        DynamicObject dynamicObject;
        dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);

        dynamicObject.set("id", model.getId());
        dynamicObject.set("canvasid", model.getCanvasId());
        dynamicObject.set("name", model.getName());
        dynamicObject.set("type", model.getType());
        dynamicObject.set("bseq", model.getSeq());
        dynamicObject.set("status", model.getStatus());
        return dynamicObject;
    }

}
