package kd.epm.eb.business.analysiscanvas.entity;

import java.util.Date;

public class AnalysisCanvas {

    public String getItem() {
        // GAP: body to write
        return null;
    }

    public String getName() {
        // GAP: body to write
        return null;
    }

    public String getNumber() {
        // GAP: body to write
        return null;
    }

    public void setId(Long id) {
        // GAP: body to write
    }

    public void setName(Object name) {
        // GAP: body to write
    }

    public void setNumber(Object number) {
        // GAP: body to write
    }

    public void setStatus(String status) {
        // GAP: body to write
    }

    public void setItem(Object item) {
        // GAP: body to write
    }

    public void setCreatorId(Long creatorId) {
        // GAP: body to write
    }

    public void setCreateTime(Date now) {
        // GAP: body to write
    }

    public void setModifierId(Long modifierId) {
        // GAP: body to write
    }

    public void setModifyTime(Date modifyTime) {
        // GAP: body to write
    }

    public void setType(String type) {
        // GAP: body to write
    }

    public void setDescription(String description) {
        // GAP: body to write
    }

    public void setPage(String page) {
        // GAP: body to write
    }

    public void setModel(String model) {
        // GAP: body to write
    }

    public void setShare(String share) {
        // GAP: body to write
    }

    public void setItemList(Object itemList) {
        // GAP: body to write
    }

    public Long getId() {
        // GAP: body to write
        return null;
    }

    public Object getCreatorId() {
        // GAP: body to write
        return null;
    }

    public Object getCreateTime() {
        // GAP: body to write
        return null;
    }

    public Object getStatus() {
        // GAP: body to write
        return null;
    }

    public Object getType() {
        // GAP: body to write
        return null;
    }

    public Object getDescription() {
        // GAP: body to write
        return null;
    }

    public Object getPage() {
        // GAP: body to write
        return null;
    }

    public Object getModifierId() {
        // GAP: body to write
        return null;
    }

    public Object getModel() {
        // GAP: body to write
        return null;
    }

    public Object getShare() {
        // GAP: body to write
        return null;
    }
}
