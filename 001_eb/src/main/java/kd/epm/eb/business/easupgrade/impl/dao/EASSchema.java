/*
 * Holds the header of a source schema: id, number, localized texts, create and update times, a
 * date range and the referenced cube. It also holds the schema's dimensions, indexed two ways.
 * addEASDim registers each dim under both its id and its number, and getEASDim finds a dim by
 * either key, trying id first. Both indexes are ConcurrentHashMaps, which reject null keys, so
 * addEASDim screens out nulls before putting.
 */
package kd.epm.eb.business.easupgrade.impl.dao;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.business.easupgrade.face.IEASSchema;

public class EASSchema implements IEASSchema {

    private String schemaId = null;

    @Override
    public void setSchemaId(String schemaId) {
        this.schemaId = schemaId;
    }

    @Override
    public String getSchemaId() {
        return schemaId;
    }


    private String number = null;

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }


    private ILocaleString name = null;

    @Override
    public void setName(ILocaleString name) {
        this.name = name;
    }

    @Override
    public ILocaleString getName() {
        return name;
    }


    private ILocaleString description = null;

    @Override
    public void setDescription(ILocaleString description) {
        this.description = description;
    }

    @Override
    public ILocaleString getDescription() {
        return description;
    }


    private Date createTime = null;

    @Override
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    @Override
    public Date getCreateTime() {
        return createTime;
    }

    private Date lastUpdateTime = null;

    @Override
    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    @Override
    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    private Date dateFrom = null;

    @Override
    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    @Override
    public Date getDateFrom() {
        return dateFrom;
    }

    private Date dateTo = null;

    @Override
    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    @Override
    public Date getDateTo() {
        return dateTo;
    }

    private String refCube = null;

    @Override
    public void setRefCube(String refCube) {
        this.refCube = refCube;
    }

    @Override
    public String getRefCube() {
        return refCube;
    }

    /**
     * Replaces every "BGDATA" in refCube with "BGCFSDATA". For example, "T_BGDATA01" becomes
     * "T_BGCFSDATA01". refCube must be set first, or the call throws NullPointerException.
     */
    @Override
    public String getOffsetRefCube() {
        return refCube.replace("BGDATA", "BGCFSDATA");
    }

    /**
     * Both maps point to the same EASDim objects. Re-adding a dim with an existing id or number
     * replaces only the entry under that key, so an earlier dim can stay reachable under its other
     * key.
     */
    private Map<String, EASDim> easDimIdMap = new ConcurrentHashMap<>();
    private Map<String, EASDim> easDimNumMap = new ConcurrentHashMap<>();

    @Override
    public void addEASDim(EASDim dim) {
        // srcNumber is not used as a key but must still be non-null. Dims that fail this check are
        // dropped without any error.
        if (dim == null || dim.id == null || dim.number == null
            || dim.srcNumber == null) {
            return;
        }

        easDimIdMap.put(dim.id, dim);
        easDimNumMap.put(dim.number, dim);
    }

    @Override
    public EASDim getEASDim(String idOrNumber) {
        if (idOrNumber == null) {
            return null;
        }

        // Because the id map is checked first, a string that is one dim's id and another dim's
        // number returns the dim matched by id.
        EASDim easDim = easDimIdMap.get(idOrNumber);
        if (easDim == null) {
            easDim = easDimNumMap.get(idOrNumber);
        }
        return easDim;
    }

    /**
     * Package-private, defaults to false until setHasConsolidationDim is called.
     */
    boolean hasConsolidationDim = false;

    @Override
    public boolean isHasConsolidationDim() {
        return hasConsolidationDim;
    }

    @Override
    public void setHasConsolidationDim(boolean hasConsolidationDim) {
        this.hasConsolidationDim = hasConsolidationDim;
    }
}
