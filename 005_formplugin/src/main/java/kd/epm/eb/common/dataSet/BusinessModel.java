/*
 * Serializable value for a dataset's id, number and name. The three-argument constructor is the
 * only way to set them, since there are getters but no setters. The no-argument constructor leaves
 * all three null.
 */
package kd.epm.eb.common.dataSet;

import java.io.Serializable;

/**
 * 数据集（业务模型下的数据集）的简要信息.
 */
public class BusinessModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    public BusinessModel() {
    }

    public BusinessModel(Long id, String number, String name) {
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
}
