/*
 * Plain holder for one dataset catalog, with a factory that turns query rows into a list. Catalogs
 * point to their parent by id, so the tree is rebuilt by matching parentId against id.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A catalog of datasets in the dataset tree.
 */
public class DatasetCatalog {

    private Long id;

    private Long parentId;

    private String number;

    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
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
     * Keeps row order; a null collection yields an empty list, never null.
     */
    public static List<DatasetCatalog> of(DynamicObjectCollection catalogs) {
        // Sized to the row count up front; null is tested first because size() cannot be called on
        // null.
        List<DatasetCatalog> list = new ArrayList<>(catalogs == null ? 0 : catalogs.size());
        if (catalogs == null) {
            return list;
        }
        for (DynamicObject row : catalogs) {
            DatasetCatalog catalog = new DatasetCatalog();
            catalog.setId(row.getLong("id"));
            // The parent column is read as an id, so the parent record itself is not loaded.
            catalog.setParentId(row.getLong("parent"));
            catalog.setNumber(row.getString("number"));
            catalog.setName(row.getString("name"));
            list.add(catalog);
        }
        return list;
    }
}
