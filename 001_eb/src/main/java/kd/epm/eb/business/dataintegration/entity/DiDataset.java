/*
 * Plain holder for one dataset, with a factory that turns query rows into a list in row order;
 * each dataset points to its catalog by id.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A dataset in the dataset tree, under its catalog.
 */
public class DiDataset {

    private Long id;

    /**
     * 目录
     */
    private Long catalog;

    private String number;

    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCatalog() {
        return catalog;
    }

    public void setCatalog(Long catalog) {
        this.catalog = catalog;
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

    /**
     * A null collection yields an empty list, never null; rows are copied without checks.
     */
    public static List<DiDataset> of(DynamicObjectCollection datasets) {
        // Sized to the row count; null is tested first because size() cannot be called on null.
        List<DiDataset> list = new ArrayList<>(datasets == null ? 0 : datasets.size());
        if (datasets == null) {
            return list;
        }
        for (DynamicObject row : datasets) {
            DiDataset dataset = new DiDataset();
            dataset.setId(row.getLong("id"));
            // The catalog column is read as a long id, which matches DatasetCatalog.getId().
            dataset.setCatalog(row.getLong("catalog"));
            dataset.setNumber(row.getString("number"));
            dataset.setName(row.getString("name"));
            list.add(dataset);
        }
        return list;
    }
}
