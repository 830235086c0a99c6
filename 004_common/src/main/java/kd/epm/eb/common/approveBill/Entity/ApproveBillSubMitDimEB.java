/*
 * Extends the submit filter with year, scene, period and currency ids. These four are not part of
 * the inherited getKey, and clone copies them along with the parent's fields. toString prints only
 * these four, not the parent's fields.
 */
package kd.epm.eb.common.approveBill.Entity;

public class ApproveBillSubMitDimEB extends ApproveBillSubMitDim {
    /**
     * Gives this subclass's serialized form its own version id, separate from the parent's.
     */
    private static final long serialVersionUID = 3468893443981231815L;
    private Long yearId;
    private Long sceneId;
    private Long periodId;
    private Long currencyId;

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    @Override
    public String toString() {
        return "ApproveBillSubMitDimEB{" +
                "yearId=" + yearId +
                ", sceneId=" + sceneId +
                ", periodId=" + periodId +
                ", currencyId=" + currencyId +
                '}';
    }
}
