package kd.epm.eb.business.easupgrade.face;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.business.easupgrade.impl.dao.EASDim;

/**
 * Metadata of one EAS budget schema being upgraded: its identity, localized name and description,
 * creation and update times, a validity range, the cube it references, and its dimensions, which
 * are added one at a time and looked up by id. It also records whether the schema has a
 * consolidation dimension.
 */
public interface IEASSchema {
    
    void setSchemaId(String id);
    
    String getSchemaId();
    
    void setNumber(String number);
    
    String getNumber();
    
    void setName(ILocaleString name);
    
    ILocaleString getName();
    
    void setDescription(ILocaleString description);
    
    ILocaleString getDescription();
    
    void setCreateTime(Date createTime);
    
    Date getCreateTime();
    
    void setLastUpdateTime(Date lastUpdateTime);
    
    Date getLastUpdateTime();
    
    void setDateFrom(Date dateFrom);
    
    Date getDateFrom();
    
    void setDateTo(Date dateTo);
    
    Date getDateTo();
    
    void setRefCube(String refCube);
    
    String getRefCube();
    
    /**
     * Read-only, with no matching setter in this interface.
     */
    String getOffsetRefCube();
    
    void addEASDim(EASDim easDim);
    
    EASDim getEASDim(String dimId);

    boolean isHasConsolidationDim();

    void setHasConsolidationDim(boolean consolidationDim);
}
