/*
 * Serializable bean for one ancestor-descendant row of a canvas's sharing chain, with plain
 * getters and setters.
 */
package kd.epm.eb.business.analysiscanvas.entity;

import java.io.Serializable;

/**
 * Who got a canvas through whom: ancestor shared it, directly (distance 1) or through others, to
 * descendant.
 */
public class AnalysisCanvasShareRel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long canvasId;

    /**
     * ancestor and descendant hold ids only; no user object is resolved here.
     */
    private Long ancestor;

    private Long descendant;

    /**
     * distance is a boxed Long like the ids, so it reads null until set; nothing here checks that
     * it is positive.
     */
    private Long distance;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCanvasId() {
        return canvasId;
    }

    public void setCanvasId(Long canvasId) {
        this.canvasId = canvasId;
    }

    public Long getAncestor() {
        return ancestor;
    }

    public void setAncestor(Long ancestor) {
        this.ancestor = ancestor;
    }

    public Long getDescendant() {
        return descendant;
    }

    public void setDescendant(Long descendant) {
        this.descendant = descendant;
    }

    public Long getDistance() {
        return distance;
    }

    public void setDistance(Long distance) {
        this.distance = distance;
    }
}
