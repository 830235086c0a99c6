/*
 * Carries one template's id, name and number together with the id, name and number of the data set
 * the template belongs to. It has only the implicit no-argument constructor, so every field starts
 * null and is filled through setters.
 */
package kd.epm.eb.spread.utils.ReportVar;

/**
 * 模板详情：模板及其所属数据集
 */
public class Template {

    private Long id;

    private String name;

    private String number;

    /**
     * The data set fields are kept apart from the template fields and are never derived from them
     * here.
     */
    private Long dataSetId;

    private String dataSetName;

    private String dataSetNumber;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public String getDataSetName() {
        return dataSetName;
    }

    public void setDataSetName(String dataSetName) {
        this.dataSetName = dataSetName;
    }

    public String getDataSetNumber() {
        return dataSetNumber;
    }

    public void setDataSetNumber(String dataSetNumber) {
        this.dataSetNumber = dataSetNumber;
    }
}
