/*
 * Holds an immutable analysis target: a cube id, or a canvas and box id pair, together with a
 * sequence number. Each constructor takes primitives and fills the ids it isn't given with 0. The
 * boxed getters therefore never return null. For example, new AnalysisContext(5L) gives cube 5,
 * canvas 0, box 0 and seq 0.
 */
package kd.epm.eb.common.olapdao;

/**
 * @description: 分析上下文
 */
public class AnalysisContext {

    private final Long analysisCubeId;

    private final Long analysisCanvasId;

    private final Long analysisBoxId;

    private final Integer seq;

    public AnalysisContext(long analysisCubeId) {
        this.analysisCubeId = analysisCubeId;

        this.analysisCanvasId = 0L;
        this.analysisBoxId = 0L;
        this.seq = 0;
    }

    public AnalysisContext(long analysisCanvasId, long analysisBoxId) {
        this.analysisCubeId = 0L;
        this.analysisCanvasId = analysisCanvasId;
        this.analysisBoxId = analysisBoxId;

        this.seq = 0;
    }

    /**
     * Sets all four values as given and defaults none of them.
     */
    public AnalysisContext(long analysisCubeId, long analysisCanvasId, long analysisBoxId, int seq) {
        this.analysisCubeId = analysisCubeId;
        this.analysisCanvasId = analysisCanvasId;
        this.analysisBoxId = analysisBoxId;
        this.seq = seq;
    }

    public Long getAnalysisCubeId() {
        return analysisCubeId;
    }

    public Long getAnalysisCanvasId() {
        return analysisCanvasId;
    }

    public Long getAnalysisBoxId() {
        return analysisBoxId;
    }

    public Integer getSeq() {
        return seq;
    }

}
