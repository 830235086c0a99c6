/*
 * Holds one decompose dimension entry: the dimension number, the chosen member, a status and an
 * agent value, stored without validation.
 */
package kd.epm.eb.common.decompose.entity;

public class DecDimension {

    private String dimNumber;
    private String dimMember;
    private Integer status;
    private String agent;

    /**
     * Leaves every field null; the four-argument constructor below sets all of them in one step,
     * in the order number, member, status, agent.
     */
    public DecDimension() {

    }

    public DecDimension(String dimNumber, String dimMember, Integer status, String agent) {
        this.dimNumber = dimNumber;
        this.dimMember = dimMember;
        this.status = status;
        this.agent = agent;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimMember() {
        return dimMember;
    }

    public void setDimMember(String dimMember) {
        this.dimMember = dimMember;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }
}
