package kd.epm.eb.olap.analysiscanvas.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;

/**
 * Looks up the analysis cubes that hold the sandbox copies of datasets used on analysis canvases.
 */
public class AnalysisCubeService {

    private static class InnerClass {
        private static final AnalysisCubeService instance = new AnalysisCubeService();
    }

    public static AnalysisCubeService getInstance() {
        return InnerClass.instance;
    }

    private AnalysisCubeService() {
    }

    /**
     * The analysis dataset of the dataset in the given box of the canvas; null when the box has
     * none.
     */
    public AnalysisCanvasDataset getAnalysisDataset(long canvasId, long boxId, long datasetId) {
        QFilter filter = new QFilter("canvas", "=", canvasId)
                .and(new QFilter("box", "=", boxId))
                .and(new QFilter("dataset", "=", datasetId));
        DynamicObject row = QueryServiceHelper.queryOne(BgFormConstant.EB_ANALYSIS_CANVAS_DATASET,
                "id,dataset,analysiscubeid,analysiscubenum,seq", filter.toArray());
        if (row == null) {
            return null;
        }
        return new AnalysisCanvasDataset(row.getLong("dataset"), row.getLong("analysiscubeid"),
                row.getString("analysiscubenum"), row.getInt("seq"));
    }

    /**
     * Removes the sandbox members that the given boxes hold in the analysis cubes: their data is
     * cleared from the analysis cubes and the boxes' analysis datasets are deleted.
     */
    public void delSandboxMember(List<Long> boxIds) {
        if (boxIds == null || boxIds.isEmpty()) {
            return;
        }
        for (DynamicObject row : QueryServiceHelper.query(BgFormConstant.EB_ANALYSIS_CANVAS_DATASET,
                "id,model,dataset,analysiscubeid,seq", new QFilter("box", "in", boxIds).toArray())) {
            Dataset dataset = DatasetServiceHelper.getInstance().getDataSet(row.getLong("dataset"));
            if (dataset == null) {
                continue;
            }
            // The analysis cube is named like the dataset's cube with the analysis cube id added.
            String cubeNumber = "CUBE" + dataset.getNumber() + "_ANA" + row.getLong("analysiscubeid");
            Map<String, Set<String>> deleteRange = new HashMap<>(1);
            deleteRange.put(SysDimensionEnum.Sandbox.getNumber(),
                    Collections.singleton(SysDimensionEnum.Sandbox.getShortNumber() + row.getInt("seq")));
            BgmdShrekDao.getInstance().delete(ModelCacheContext.getOrCreate(row.getLong("model")).getModelobj(),
                    cubeNumber, deleteRange);
        }
        DeleteServiceHelper.delete(BgFormConstant.EB_ANALYSIS_CANVAS_DATASET, new QFilter[]{new QFilter("box", "in", boxIds)});
    }
}
