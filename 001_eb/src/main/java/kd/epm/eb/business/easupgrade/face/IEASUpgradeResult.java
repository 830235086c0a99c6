/*
 * Serializable outcome of one upgrade step. It carries the upgrade log and detail entities, the
 * old and new dimension identifiers, the view and union ids, and a member number. Messages are
 * grouped in three maps of run, warning and error entries, each mapping a key to a list of texts.
 * The add methods append entries under a key, the get...Info methods render them as text, and
 * merge folds another result into this one.
 */
package kd.epm.eb.business.easupgrade.face;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.easupgrade.impl.dao.EasDataUpgradeDetail;
import kd.epm.eb.business.easupgrade.impl.dao.EasDataUpgradeLog;

public interface IEASUpgradeResult extends Serializable {

    void setUpgradeData(boolean upgradeData);

    boolean isUpgradeData();

    EasDataUpgradeLog getEasDataUpgradeLog();

    void setEasDataUpgradeLog(EasDataUpgradeLog easDataUpgradeLog);

    EasDataUpgradeDetail getEasDataUpgradeDetail();

    void setEasDataUpgradeDetail(EasDataUpgradeDetail easDataUpgradeDetail);

    void setOldDimId(String oldDimId);
    
    String getOldDimId();

    void setOldDimNumber(String oldDimNumber);

    String getOldDimNumber();

    void setNewDimId(Long newDimId);

    Long getNewDimId();

    void setNewDimNumber(String newDimNumber);

    String getNewDimNumber();

    /**
     * View fields identify the view the result refers to by id, number and name.
     */
    void setViewId(Long viewId);
    Long getViewId();
    void setViewNumber(String viewNumber);
    String getViewNumber();
    void setViewName(String viewName);
    String getViewName();

    void setUnionId(String unionId);

    String getUnionId();

    void setMemberNumber(String memberNumber);

    String getMemberNumber();

    boolean isSuccess();
    
    Map<String, List<String>> getRun();
    
    Map<String, List<String>> getWarring();
    
    Map<String, List<String>> getErrors();
    
    void addRunInfo(String key, String info);
    
    void addWarring(String key, String warring);
    
    void addErrorInfo(String key, String info);
    
    /**
     * Overload for recording an exception instead of a prepared message under the given key.
     */
    void addErrorInfo(String key, Throwable error);
    
    String getErrorsInfo();
    
    String getWarringInfo();
    
    String getRunInfo();
    
    String getAllInfo();
    
    /**
     * Combines the other result's entries into this one, so checks run in parallel can be gathered
     * into one result.
     */
    void merge(IEASUpgradeResult other);
}
