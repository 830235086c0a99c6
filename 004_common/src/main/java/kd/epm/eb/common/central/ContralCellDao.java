/*
 * Stores one control cell in string form: the target entity ID, the dimension range with its
 * display text and codes, and the organization range after the target changes with its codes.
 * ContralDao.toVO reads only the target, dimensionrange and entityRange values and resolves them
 * into a ContralCell with Member lists.
 */
package kd.epm.eb.common.central;

public class ContralCellDao {
    /**目标成员*/
    private Long targetEntity;
    /**维度范围*/
    private String dimensionrange;
    /**
     * Display text of the dimension range, kept apart from dimensionrange, which is the value that
     * toVO resolves into members.
     */
    private String dimensionrangeShow;
    /**维度范围编码*/
    private String rangenumbers;
    
    /**目标成员变更  后  组织范围*/
    private String entityRange;
    
    /**目标成员变更  后  组织范围编码*/
    private String entityRangeNumbers;
    
    
    public Long getTargetEntity() {
        return targetEntity;
    }
    public void setTargetEntity(Long targetEntity) {
        this.targetEntity = targetEntity;
    }
    public String getDimensionrange() {
        return dimensionrange;
    }
    public void setDimensionrange(String dimensionrange) {
        this.dimensionrange = dimensionrange;
    }
    public String getRangenumbers() {
        return rangenumbers;
    }
    public void setRangenumbers(String rangenumbers) {
        this.rangenumbers = rangenumbers;
    }
    
    public String getDimensionrangeShow() {
        return dimensionrangeShow;
    }
    public void setDimensionrangeShow(String dimensionrangeShow) {
        this.dimensionrangeShow = dimensionrangeShow;
    }
    
    public String getEntityRange() {
        return entityRange;
    }
    public void setEntityRange(String entityRange) {
        this.entityRange = entityRange;
    }
    
    public String getEntityRangeNumbers() {
        return entityRangeNumbers;
    }
    public void setEntityRangeNumbers(String entityRangeNumbers) {
        this.entityRangeNumbers = entityRangeNumbers;
    }
    
    
    
}
