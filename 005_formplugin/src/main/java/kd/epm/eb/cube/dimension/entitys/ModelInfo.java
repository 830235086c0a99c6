/*
 * Holds the id, number, name and report type of a model, read from a DynamicObject and
 * serializable so it can be kept with the page. The values are fixed after construction.
 */
package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 维度管理当前体系的信息.
 */
public class ModelInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;

    private String number;

    private String name;

    private String reportType;

    public ModelInfo() {
    }

    /**
     * With a null model every field keeps its default, so reportType is null and isBgmd returns
     * false.
     */
    public ModelInfo(DynamicObject model) {
        if (model != null) {
            this.id = model.getLong("id");
            this.number = model.getString("number");
            this.name = model.getString("name");
            this.reportType = model.getString("reporttype");
        }
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getReportType() {
        return reportType;
    }

    /**
     * The comparison is called on the enum index, so a null reportType gives false rather than an
     * exception.
     */
    public boolean isBgmd() {
        return ApplicationTypeEnum.BGMD.getIndex().equals(reportType);
    }
}
