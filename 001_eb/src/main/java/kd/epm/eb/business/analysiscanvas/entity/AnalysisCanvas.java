/*
 * Plain serializable bean with one private field per canvas attribute and a getter and setter for
 * each; it validates nothing and holds no logic beyond storing values.
 */
package kd.epm.eb.business.analysiscanvas.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;

/**
 * An analysis canvas (eb_analysiscanvas): its header, page settings and components; item holds
 * the components as JSON and itemList the parsed components.
 */
public class AnalysisCanvas implements Serializable {

    /**
     * Fixed version id for Java serialization; changing it makes instances serialized under the
     * old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so an unset id reads null rather than 0.
     */
    private Long id;

    private String number;

    private String name;

    /**
     * type and status are free strings; the setters accept any value, including null.
     */
    private String type;

    private String status;

    private String description;

    /**
     * 页面配置
     */
    private String page;

    /**
     * 组件（JSON）
     */
    private String item;

    /**
     * 组件
     */
    private List<CustomItem> itemList;

    /**
     * 体系
     */
    private String model;

    /**
     * 分享类型
     */
    private String share;

    /**
     * Creator and modifier are kept as ids only; no user object is resolved here.
     */
    private Long creatorId;

    private Date createTime;

    private Long modifierId;

    private Date modifyTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    /**
     * item and itemList are independent fields: setting one does not parse or rebuild the other,
     * so the caller has to keep them consistent.
     */
    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    /**
     * Returns the stored list itself, so changes made through it change this canvas.
     */
    public List<CustomItem> getItemList() {
        return itemList;
    }

    /**
     * Keeps the caller's list by reference, not a copy.
     */
    public void setItemList(List<CustomItem> itemList) {
        this.itemList = itemList;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getShare() {
        return share;
    }

    public void setShare(String share) {
        this.share = share;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    /**
     * Returns the stored Date itself; mutating it changes this canvas's creation time.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
