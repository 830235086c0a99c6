package kd.epm.eb.formplugin.rulebatch;

/**
 * What the rule batch page is opened for: a new batch of a model, or an existing batch to open
 * or copy. The type is the name of an OpenRuleBatchPojoTypeEnum constant. It is passed to the page
 * as JSON under this class name.
 */
public class OpenRuleBatchPojo {

    private Long modelIdLong;

    private Long ruleBatchIdLong;

    private String typeString;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public OpenRuleBatchPojo setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }

    public Long getRuleBatchIdLong() {
        return ruleBatchIdLong;
    }

    public OpenRuleBatchPojo setRuleBatchIdLong(Long ruleBatchIdLong) {
        this.ruleBatchIdLong = ruleBatchIdLong;
        return this;
    }

    public String getTypeString() {
        return typeString;
    }

    public OpenRuleBatchPojo setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }
}
