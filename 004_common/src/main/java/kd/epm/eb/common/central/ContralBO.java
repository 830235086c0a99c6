/*
 * Holds one scheme's ranges in set form for CentralizedServiceImpl.checkCondition: account codes,
 * the control dimension, unrestricted ranges and entity-grouped ranges. It is a plain holder with
 * getters and setters and no logic, except that setControlMembers takes an ArrayList while its
 * getter returns a List.
 */
package kd.epm.eb.common.central;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Pair;

/**
 * 归口方案BO类
 *
 */
public class ContralBO {

    //控制的科目成员ID缓存
    private Set<String> controlAccounts;
    //控制维度
    private Dimension controlDimension;
    //管控主体
    private List<String> controlEntitys;
    //空组织限制维度
    private List<Set<String>> emptyControl;
    //组织管控维度成员，不为空
    private List<Pair<Set<String>,List<Set<String>>>> controlMembers;
    //当前空组织管控维度
    private Set<String> newEmptyControl;

    public Set<String> getControlAccounts() {
        return controlAccounts;
    }

    public void setControlAccounts(Set<String> controlAccounts) {
        this.controlAccounts = controlAccounts;
    }

    public Dimension getControlDimension() {
        return controlDimension;
    }

    public void setControlDimension(Dimension controlDimension) {
        this.controlDimension = controlDimension;
    }


    public List<String> getControlEntitys() {
        return controlEntitys;
    }

    public void setControlEntitys(List<String> controlEntitys) {
        this.controlEntitys = controlEntitys;
    }

    public void setEmptyControl(List<Set<String>> emptyControl) {
        this.emptyControl = emptyControl;
    }

    /**
     * checkCondition treats these sets as member ranges with no entity restriction, or as entity
     * ranges when the control dimension is Entity, and rejects any overlap between them.
     */
    public List<Set<String>> getEmptyControl() {
        return emptyControl;
    }

    public void setControlMembers(ArrayList<Pair<Set<String>, List<Set<String>>>> controlMembers) {
        this.controlMembers = controlMembers;
    }

    /**
     * Each pair holds an entity set and its member sets; checkCondition merges those sets into one
     * and requires them not to overlap.
     */
    public List<Pair<Set<String>, List<Set<String>>>> getControlMembers() {
        return controlMembers;
    }

    public void setNewEmptyControl(Set<String> newEmptyControl) {
        this.newEmptyControl = newEmptyControl;
    }

    public Set<String> getNewEmptyControl() {
        return newEmptyControl;
    }
}
