package kd.epm.eb.olap.analysiscanvas.model;

import java.io.Serializable;

/**
 * A dataset used in a box of an analysis canvas, with the analysis cube that holds its sandbox
 * copy. The sequence numbers the sandbox member of the box.
 */
public class AnalysisCanvasDataset implements Serializable {

    private static final long serialVersionUID = -5541981733541744813L;

    private final long dataset;

    private final long analysisCubeId;

    private final String analysisCubeNum;

    private final int seq;

    public AnalysisCanvasDataset(long dataset, long analysisCubeId, String analysisCubeNum, int seq) {
        this.dataset = dataset;
        this.analysisCubeId = analysisCubeId;
        this.analysisCubeNum = analysisCubeNum;
        this.seq = seq;
    }

    public long getDataset() {
        return dataset;
    }

    public long getAnalysisCubeId() {
        return analysisCubeId;
    }

    public String getAnalysisCubeNum() {
        return analysisCubeNum;
    }

    public int getSeq() {
        return seq;
    }
}
