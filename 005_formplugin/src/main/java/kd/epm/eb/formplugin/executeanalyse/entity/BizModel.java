/*
 * Serializable holder for one business model's id, number and name plus the BusinessModel entries
 * under it. The list starts empty and getBusModels hands out the field itself, so callers fill it
 * through that getter.
 */
package kd.epm.eb.formplugin.executeanalyse.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.dataSet.BusinessModel;

/**
 * 业务模型及其下的数据集.
 */
public class BizModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    private final List<BusinessModel> busModels = new ArrayList<>(16);

    /**
     * Leaves id, number and name null. Only the three-argument constructor sets them, as there are
     * no setters.
     */
    public BizModel() {
    }

    public BizModel(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public List<BusinessModel> getBusModels() {
        return busModels;
    }
}
