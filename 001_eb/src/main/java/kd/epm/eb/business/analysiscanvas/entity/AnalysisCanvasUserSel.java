package kd.epm.eb.business.analysiscanvas.entity;

import java.util.Date;
import java.util.Stack;

public class AnalysisCanvasUserSel {

    public Stack getCanvasId() {
        // GAP: body to write
        return null;
    }

    public Stack getDataSetId() {
        // GAP: body to write
        return null;
    }

    public void setId(Object id) {
        // GAP: body to write
    }

    public void setCanvasId(Long canvasId) {
        // GAP: body to write
    }

    public void setModelId(Long modelId) {
        // GAP: body to write
    }

    public void setDataSetId(Long dataSetId) {
        // GAP: body to write
    }

    public void setDimMember(String dimMember) {
        // GAP: body to write
    }

    public void setDimView(String dimView) {
        // GAP: body to write
    }

    public void setModifierId(Long modifierId) {
        // GAP: body to write
    }

    public void setModifyDate(Date modifyDate) {
        // GAP: body to write
    }

    public Long getId() {
        // GAP: body to write
        return null;
    }

    public Object getModelId() {
        // GAP: body to write
        return null;
    }

    public Object getDimMember() {
        // GAP: body to write
        return null;
    }

    public Object getDimView() {
        // GAP: body to write
        return null;
    }

    public Object getModifyDate() {
        // GAP: body to write
        return null;
    }
}
