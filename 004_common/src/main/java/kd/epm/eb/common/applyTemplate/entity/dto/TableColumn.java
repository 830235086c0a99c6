package kd.epm.eb.common.applyTemplate.entity.dto;

import java.io.Serializable;

/**
 * One column of a generated table: its key (the column name) and its SQL type clause.
 */
public class TableColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;

    private String type;

    public TableColumn() {
    }

    public TableColumn(String key, String type) {
        this.key = key;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
