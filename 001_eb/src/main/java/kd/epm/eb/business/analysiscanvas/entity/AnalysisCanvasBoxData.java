/*
 * Serializable bean that pairs a canvas, a sandbox (sanboxId) and a component id with the
 * component's stored data.
 */
package kd.epm.eb.business.analysiscanvas.entity;

import java.io.Serializable;

/**
 * The data a component holds in a sandbox, as JSON.
 */
public class AnalysisCanvasBoxData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so null until set.
     */
    private Long id;

    private Long canvasId;

    /**
     * 沙盘id
     */
    private Long sanboxId;

    /**
     * 组件id
     */
    private String itemId;

    /**
     * 数据（JSON）
     */
    private String data;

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

    public Long getSanboxId() {
        return sanboxId;
    }

    public void setSanboxId(Long sanboxId) {
        this.sanboxId = sanboxId;
    }

    /**
     * The component id is a String, while the canvas and sandbox ids are Long.
     */
    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    /**
     * Returns the raw JSON string; nothing here parses or checks it.
     */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
