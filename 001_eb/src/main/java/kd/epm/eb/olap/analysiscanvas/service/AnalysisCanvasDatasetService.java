/*
 * Reads the datasets and analysis cubes attached to a canvas box through one shared instance.
 */
package kd.epm.eb.olap.analysiscanvas.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;

/**
 * 分析画布中各卡片（box）使用的数据集及其分析立方体
 */
public class AnalysisCanvasDatasetService {

    /**
     * Holder class, so the single instance is created on first getInstance call under the JVM's
     * class initialization lock.
     */
    private static class InnerClass {
        private static final AnalysisCanvasDatasetService instance = new AnalysisCanvasDatasetService();
    }

    public static AnalysisCanvasDatasetService getInstance() {
        return InnerClass.instance;
    }

    private AnalysisCanvasDatasetService() {
    }

    /**
     * 查询卡片下的全部分析数据集，按沙盘序号排序；没有时返回空列表
     */
    public List<AnalysisCanvasDataset> loadByBox(long boxId) {
        // Rows are read in ascending seq order. Each one becomes a dataset, cube id, cube number
        // and sequence object, and a box with no rows gives an empty list.
        List<AnalysisCanvasDataset> result = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(BgFormConstant.EB_ANALYSIS_CANVAS_DATASET,
                "id,dataset,analysiscubeid,analysiscubenum,seq", new QFilter("box", "=", boxId).toArray(), "seq")) {
            result.add(new AnalysisCanvasDataset(row.getLong("dataset"), row.getLong("analysiscubeid"),
                    row.getString("analysiscubenum"), row.getInt("seq")));
        }
        return result;
    }
}
