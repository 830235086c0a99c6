/*
 * Holds a centralized control scheme as a serializable bean: its identity, its enable flag, its
 * model ids, the control dimension, the dimension ids that can be picked, the account members and
 * the control cells. The accessors store and return each value as given, and the lists are kept
 * without copying.
 */
package kd.epm.eb.common.central;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

/**
 * A centralized control scheme as the pages and the import work with it: number, description,
 * model and business model, the control dimension, the accounts and the control cells.
 */
public class ContralVO implements Serializable {

    /**
     * Fixed at 1 so the serialized form keeps the same stream version and is not given one
     * computed from the class shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so a scheme that is not saved yet has a null id.
     */
    private Long id;
    private String number;
    /**
     * The description is an ILocaleString, not a plain String. Callers read and write it through
     * that type.
     */
    private ILocaleString description;
    /**
     * A primitive boolean that starts false, so a new scheme is disabled until setEnable(true) is
     * called.
     */
    private boolean enable;
    private Long modelId;
    private Long bussinessModelId;
    /**
     * 归口管理范围（管控维度）
     */
    private Dimension controlDimension;
    /**
     * 业务模型下可选的管控维度id
     */
    private List<Long> controlDimIds;
    /**
     * Both lists are null until set, so callers must check for null before they iterate.
     */
    private List<Member> accountMembers;
    private List<ContralCell> cells;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getDescription() {
        return description;
    }

    public void setDescription(ILocaleString description) {
        this.description = description;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBussinessModelId() {
        return bussinessModelId;
    }

    public void setBussinessModelId(Long bussinessModelId) {
        this.bussinessModelId = bussinessModelId;
    }

    public Dimension getControlDimension() {
        return controlDimension;
    }

    public void setControlDimension(Dimension controlDimension) {
        this.controlDimension = controlDimension;
    }

    /**
     * Returns the stored list itself, so adding an id through the result changes this scheme.
     */
    public List<Long> getControlDimIds() {
        return controlDimIds;
    }

    public void setControlDimIds(List<Long> controlDimIds) {
        this.controlDimIds = controlDimIds;
    }

    public List<Member> getAccountMembers() {
        return accountMembers;
    }

    public void setAccountMembers(List<Member> accountMembers) {
        this.accountMembers = accountMembers;
    }

    public List<ContralCell> getCells() {
        return cells;
    }

    public void setCells(List<ContralCell> cells) {
        this.cells = cells;
    }
}
