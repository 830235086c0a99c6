/*
 * Collects the parameters of a user permission query: model and business model ids and names, the
 * current user, the dimension groups to set, the users who receive rights, and the permission
 * types. Further fields hold the form type, flags for whether single-source forms must build group
 * columns or dimensions, and string-keyed sets for single and group dimensions. Only the six core
 * values go through the constructor; every other field stays null or false until its setter runs.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.permission.enums.DimMembPermType;

public class UserPermQueryPojo {

    /**
     * 方案id
     */
    private long modelId;
    /**
     * 业务模型id
     */
    private long bizModelId;
    private UserInfo currentUser;
    /**
     * 将设置的维度组合
     */
    private List<List<String>> dimGroups;
    /**
     * 被赋权用户
     */
    private List<UserInfo> userInfos;
    /**
     * 权限类型
     */
    private List<DimMembPermType> permTypes;

    /**
     * 维度权限分配表单名形态
     */
    private String formType;
    /**
     * 单数据源形态时,需要构建权限組
     */
    private boolean needBuildGroupColumn;

    /**
     * Defaults to false and is set independently of needBuildGroupColumn; one flag does not imply
     * the other.
     */
    public boolean isNeedBuildDimension() {
        return needBuildDimension;
    }

    public void setNeedBuildDimension(boolean needBuildDimension) {
        this.needBuildDimension = needBuildDimension;
    }

    /**
     * 单数据源形态时,需要构建维度
     */
    private boolean needBuildDimension;

    public String getFormType() {
        return formType;
    }

    public void setFormType(String formType) {
        this.formType = formType;
    }

    public boolean isNeedBuildGroupColumn() {
        return needBuildGroupColumn;
    }

    public void setNeedBuildGroupColumn(boolean needBuildGroupColumn) {
        this.needBuildGroupColumn = needBuildGroupColumn;
    }

    /**
     * The lists are stored by reference, so any later change the caller makes to dimGroups,
     * userInfos or permTypes shows up in this object.
     */
    public UserPermQueryPojo(long modelId, long bizModelId, UserInfo currentUser,
                             List<List<String>> dimGroups, List<UserInfo> userInfos, List<DimMembPermType> permTypes) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.currentUser = currentUser;
        this.dimGroups = dimGroups;
        this.userInfos = userInfos;
        this.permTypes = permTypes;
    }

    /**
     * modelId and bizModelId are primitive longs, so they can never be null, unlike currentUser
     * and the lists.
     */
    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public UserInfo getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(UserInfo currentUser) {
        this.currentUser = currentUser;
    }

    public List<List<String>> getDimGroups() {
        return dimGroups;
    }

    public void setDimGroups(List<List<String>> dimGroups) {
        this.dimGroups = dimGroups;
    }

    public List<UserInfo> getUserInfos() {
        return userInfos;
    }

    public void setUserInfos(List<UserInfo> userInfos) {
        this.userInfos = userInfos;
    }

    public List<DimMembPermType> getPermTypes() {
        return permTypes;
    }

    public void setPermTypes(List<DimMembPermType> permTypes) {
        this.permTypes = permTypes;
    }


    /**
     * Maps each string key to a set of strings. It stays null until setMemberNumberMap is called,
     * so readers need a null check.
     */
    private Map<String, Set<String>> memberNumberMap;

    public Map<String, Set<String>> getMemberNumberMap() {
        return memberNumberMap;
    }

    public void setMemberNumberMap(Map<String, Set<String>> memberNumberMap) {
        this.memberNumberMap = memberNumberMap;
    }

    public Map<String, Set<String>> getGroupMemberNumberMap() {
        return groupMemberNumberMap;
    }

    public void setGroupMemberNumberMap(Map<String, Set<String>> groupMemberNumberMap) {
        this.groupMemberNumberMap = groupMemberNumberMap;
    }

    /**
     * This map is kept apart from memberNumberMap and is likewise null until its own setter runs.
     * Setting one map does not fill the other.
     */
    private Map<String, Set<String>> groupMemberNumberMap;

    /**
     * singleDimension and groupDimension are plain strings set independently. Nothing in this
     * class ties them to the two maps above or checks them against the form flags.
     */
    private String singleDimension;

    public String getSingleDimension() {
        return singleDimension;
    }

    public void setSingleDimension(String singleDimension) {
        this.singleDimension = singleDimension;
    }

    public String getGroupDimension() {
        return groupDimension;
    }

    public void setGroupDimension(String groupDimension) {
        this.groupDimension = groupDimension;
    }

    private String groupDimension;

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getBizModelName() {
        return bizModelName;
    }

    public void setBizModelName(String bizModelName) {
        this.bizModelName = bizModelName;
    }

    private String modelName;
    private String bizModelName;

}
