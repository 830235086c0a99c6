/*
 * Holds the stored attributes of one scheme column as a Serializable bean with a fixed
 * serialVersionUID. Equality and hash code rest on number alone, so settings are matched by number
 * whatever their other fields hold.
 */
package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * @ClassName SchemeColSetting
 **/
public class SchemeColSetting implements Serializable {


    private static final long serialVersionUID = -8179769136836827052L;
    /**
     * Ids default to 0L, not null, so a fresh instance reports 0 for id and schemeId.
     */
    private Long id = 0L;
    private int order = 0;
    private Long schemeId = 0L;
    private String number = null;

    private String analyseInfo = null;
    private String formula = null;
    private String showName = null;
    /**
     * Defaults make a fresh setting shown (true), not new (false) and without a type (colType
     * null).
     */
    private Boolean show = true;
    private SchemeColType colType = null;
    private String desc = null;
    private Boolean isNew = false;

    private Date modifyTime = null;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAnalyseInfo() {
        return analyseInfo;
    }

    public void setAnalyseInfo(String analyseInfo) {
        this.analyseInfo = analyseInfo;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public Boolean getShow() {
        return show;
    }

    public void setShow(Boolean show) {
        this.show = show;
    }

    public SchemeColType getColType() {
        return colType;
    }

    public void setColType(SchemeColType colType) {
        this.colType = colType;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Reads the isNew field; the accessor pair is named getNew and setNew rather than after the
     * field.
     */
    public Boolean getNew() {
        return isNew;
    }

    public void setNew(Boolean aNew) {
        isNew = aNew;
    }

    /**
     * Two settings with the same number are equal even when id, schemeId or order differ, and two
     * settings whose number is null are equal to each other. An instance of a subclass is never
     * equal to a plain SchemeColSetting, because getClass must match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SchemeColSetting that = (SchemeColSetting) o;
        return Objects.equals(number, that.number);
    }

    /**
     * Built from number only, matching equals, so equal settings land in the same hash bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(number);
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
