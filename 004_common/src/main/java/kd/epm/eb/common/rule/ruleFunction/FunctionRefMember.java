/*
 * Carries the result of resolving a rule function against one dimension: the dimension number, the
 * resolved members, an optional attribute-filtered subset, and flags that tell callers how to
 * treat the members. It is a plain mutable holder with no checks, and every field starts null or
 * false until a rule function sets it.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.Set;

/**
 *
 * Description : 函数对象的映射维度成员列表
 *
 */

public class FunctionRefMember {

    /**
     * Number of the dimension the members belong to. It stays null in the empty result that
     * DateRuleFunction returns when no parameter resolves.
     */
    private  String dimNumber;

    // 解析后的成员（不包括属性、过滤）

    private  Set<String> members;

    // 按属性过滤后的成员

    private  Set<String> filterMembers;
    
    //属性函数引用的属性
    private String refProp;
    //成员是否跳过
    private boolean skip;
    //是否遍历处理---即 成员遍历处理
    private boolean loop;
    //是否所有成员--如当前成员函数中成员变量返回true,其结果是全成员处理
    private boolean allMember;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Set<String> getMembers() {
        return members;
    }

    public void setMembers(Set<String> members) {
        this.members = members;
    }

    public Set<String> getFilterMembers() {
        return filterMembers;
    }

    public void setFilterMembers(Set<String> filterMembers) {
        this.filterMembers = filterMembers;
    }

    public boolean isSkip() {
        return skip;
    }

    public void setSkip(boolean skip) {
        this.skip = skip;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public boolean isAllMember() {
        return allMember;
    }

    public void setAllMember(boolean allMember) {
        this.allMember = allMember;
    }

    public void setRefProp(String refProp){
        this.refProp = refProp;
    }
    public String getRefProp(){
        return this.refProp;
    }
}
