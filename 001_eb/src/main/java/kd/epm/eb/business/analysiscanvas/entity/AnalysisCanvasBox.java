/*
 * Serializable bean for one box of a canvas, linked to the canvas through canvasId, with a plain
 * getter and setter per field.
 */
package kd.epm.eb.business.analysiscanvas.entity;

import java.io.Serializable;

/**
 * A box of a canvas (the base box or a sandbox) with its order and status.
 */
public class AnalysisCanvasBox implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    /**
     * Holds the owning canvas's id, not a reference to the canvas object.
     */
    private Long canvasId;

    private String name;

    /**
     * 盒子类型：基础或沙盘
     */
    private String type;

    /**
     * 顺序
     */
    private int seq;

    private String status;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * seq is a primitive int, so a box whose order was never set reads 0, while the Long ids read
     * null.
     */
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
