/*
 * Stores the saved selection (model, dimension members and view) of one dataset on a canvas, one
 * row per canvas and dataset pair. Saving is an upsert: getId finds the existing row for that
 * pair, and packageDynamicObject either loads and overwrites it or creates a new one. Every save
 * stamps the current user as modifier. Lookups return the row with the highest id first.
 */
package kd.epm.eb.business.analysiscanvas;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasUserSel;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

public class AnalysisCanvasUserSelService {

    private static final Log log = LogFactory.getLog(AnalysisCanvasUserSelService.class);

    private static final String ENTITY_NAME = "eb_analysiscanvas_usersel";

    private static class InnerClass {
        private static final AnalysisCanvasUserSelService instance = new AnalysisCanvasUserSelService();
    }

    public static AnalysisCanvasUserSelService getInstance(){
        return InnerClass.instance;
    }

    private AnalysisCanvasUserSelService() {
    }

    /**
     * Returns the rows ordered by descending id, or an empty list rather than null when the canvas
     * has none.
     */
    public List<AnalysisCanvasUserSel> queryCurrentCanvas(Long canvasId){
        QFilter qFilter = new QFilter("canvasid", QCP.equals, canvasId);
        DynamicObjectCollection dataList = QueryServiceHelper.query(ENTITY_NAME,"id,canvasid,modelid,datasetid,dimmember,dimview, modifierid, modifydate",
                qFilter.toArray(),"id desc");
        if (CollectionUtils.isEmpty(dataList)){
            return Collections.emptyList();
        }
        return dataList.stream().map(this::transToModel).collect(Collectors.toList());
    }

    /**
     * Finds the newest selection that the current user last modified on any canvas other than the
     * given one, or null if there is none.
     */
    public AnalysisCanvasUserSel queryOtherCanvas(Long canvasId) {
        QFilter qFilter = new QFilter("canvasid", QCP.not_equals, canvasId);
        qFilter.and(new QFilter("modifierid", QCP.equals, RequestContext.get().getCurrUserId()));
        return queryOne(qFilter);
    }

    public AnalysisCanvasUserSel queryByDataset(Long canvasId, Long datasetId) {
        QFilter qFilter = new QFilter("canvasid", QCP.equals, canvasId);
        qFilter.and(new QFilter("datasetid", QCP.equals, datasetId));
        return queryOne(qFilter);
    }

    /**
     * The query is limited to one row ordered by id descending, so the highest id wins when
     * several rows match. It returns null when no row matches.
     */
    public AnalysisCanvasUserSel queryOne(QFilter qFilter){
        DynamicObjectCollection data = QueryServiceHelper.query("QueryServiceHelper.eb_analysiscanvas_usersel",
                ENTITY_NAME,"id,canvasid,modelid,datasetid,dimmember,dimview, modifierid, modifydate",
                qFilter.toArray(),"id desc",1);
        return data.size()==0?null:transToModel(data.get(0));
    }

    /**
     * Looks the row up by the canvas and dataset pair, ignoring any id already on the model, and
     * returns null when no row exists.
     */
    public Long getId(AnalysisCanvasUserSel model){
        QFilter qFilter = new QFilter("canvasid", QCP.equals, model.getCanvasId());
        qFilter.and(new QFilter("datasetid", QCP.equals, model.getDataSetId()));
        DynamicObject data = QueryServiceHelper.queryOne(ENTITY_NAME, "id", qFilter.toArray());
        if (data == null) {
            return null;
        }
        return data.getLong("id");
    }

    public void save(AnalysisCanvasUserSel model){
        // Overwrites the model's id with the stored id for its canvas and dataset, so saving the
        // same pair twice updates one row instead of adding a second.
        model.setId(this.getId(model));
        DynamicObject dynamicObject = packageDynamicObject(model);
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Removes every selection row of the given canvases, with no transaction of its own.
     */
    public void delete(List<Long> canvasIds) {
        DeleteServiceHelper.delete(ENTITY_NAME,new QFilter[] {new QFilter("canvasid",QCP.in,canvasIds)});
    }

    private AnalysisCanvasUserSel transToModel(DynamicObject dynamicObject) {
        AnalysisCanvasUserSel model = new AnalysisCanvasUserSel();
        model.setId(dynamicObject.getLong("id"));
        model.setCanvasId(dynamicObject.getLong("canvasid"));
        model.setModelId(dynamicObject.getLong("modelid"));
        model.setDataSetId(dynamicObject.getLong("datasetid"));
        model.setDimMember(dynamicObject.getString("dimmember"));
        model.setDimView(dynamicObject.getString("dimview"));
        model.setModifierId(dynamicObject.getLong("modifierid"));
        model.setModifyDate(dynamicObject.getDate("modifydate"));
        return model;
    }

    private DynamicObject packageDynamicObject(AnalysisCanvasUserSel model){
        DynamicObject dynamicObject;
        Long id = model.getId();
        // When IDUtils.isNull reports no stored id, a new object is created; otherwise the
        // existing row is loaded so that saving updates it in place.
        if (IDUtils.isNull(id)) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        }
        dynamicObject.set("canvasid",model.getCanvasId());
        dynamicObject.set("modelid",model.getModelId());
        dynamicObject.set("datasetid",model.getDataSetId());
        dynamicObject.set("dimmember",model.getDimMember());
        dynamicObject.set("dimview",model.getDimView());
        dynamicObject.set("modifierid",RequestContext.get().getCurrUserId());
        // The modifier is always the current user, while modifydate is whatever the caller set on
        // the model.
        dynamicObject.set("modifydate",model.getModifyDate());
        return dynamicObject;
    }

}
