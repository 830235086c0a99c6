/*
 * Carries the main-sub settings of one data-model import. These cover whether the import is
 * main-sub at all, whether sub models are synced and with which date, the executing user, and the
 * parent level, number and description. They also hold the form ids to leave out, the entities per
 * sub model, and the per-form error messages gathered while releasing rules. The error map and
 * excluded set start empty, while entityByIc stays null until set; since the class implements
 * Serializable, its field values must be serializable too.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.utils.UserUtils;

/**
 * @desc :  数据模型传输 主子模型改动 导入参数
 **/
public class DMMainSubImportParam implements Serializable {

    //是否主子模型导入
    private boolean isMainSubModel = false;
    //转换到主子模型管理员
    private long toMainSubModelAdmin;

    //是否同步子模型
    private Boolean isSubSync = false;
    //同步时间
    private Date syncDate = null;
    //执行人
    private Long executeUserId = UserUtils.getUserId();
    //父级层级
    private int parentLevel;

    //模型描述信息
    private String description;
    //父模型编号
    private String parentNumber;

    //不导入的单据页面
    private Set<String> excludeImportFormIds = new HashSet<>(16);

    //子模型拥有实体
    private Map<Long, Set<Long>> entityByIc;
    //key:表单formid
    //value:该表单下错误提示数据 key:业务规则编号 value:错误提示
    private Map<String, Map<String, Set<String>>> errorTransFormDataDesc = new HashMap<>(16);
    /**
     * Returns the live map, not a copy. DMMainSubImportDetail adds to it with computeIfAbsent,
     * keyed by form id and then by rule number.
     */
    public Map<String, Map<String, Set<String>>> getErrorTransFormDataDesc() {
        return errorTransFormDataDesc;
    }

    public Set<String> getExcludeImportFormIds() {
        return excludeImportFormIds;
    }

    public void setExcludeImportFormIds(Set<String> excludeImportFormIds) {
        this.excludeImportFormIds = excludeImportFormIds;
    }

    public Map<Long, Set<Long>> getEntityByIc() {
        return entityByIc;
    }

    public void setEntityByIc(Map<Long, Set<Long>> entityByIc) {
        this.entityByIc = entityByIc;
    }

    public boolean isMainSubModel() {
        return isMainSubModel;
    }

    public void setMainSubModel(boolean mainSubModel) {
        isMainSubModel = mainSubModel;
    }

    public long getToMainSubModelAdmin() {
        return toMainSubModelAdmin;
    }

    public void setToMainSubModelAdmin(long toMainSubModelAdmin) {
        this.toMainSubModelAdmin = toMainSubModelAdmin;
    }

    /**
     * Defaults to false. Both the sync-date choice in DMMainSubSpecial and the rule re-release in
     * DMMainSubImportDetail read this flag.
     */
    public Boolean getSubSync() {
        return isSubSync;
    }

    public void setSubSync(Boolean subSync) {
        isSubSync = subSync;
    }

    public Date getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(Date syncDate) {
        this.syncDate = syncDate;
    }

    /**
     * Defaults to the user id read from UserUtils when this object is constructed.
     */
    public Long getExecuteUserId() {
        return executeUserId;
    }

    public void setExecuteUserId(Long executeUserId) {
        this.executeUserId = executeUserId;
    }

    public int getParentLevel() {
        return parentLevel;
    }

    public void setParentLevel(int parentLevel) {
        this.parentLevel = parentLevel;
    }


    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }
}
