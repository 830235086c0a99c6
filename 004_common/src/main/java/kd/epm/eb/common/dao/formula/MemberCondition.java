/*
 * Describes one member chosen in a formula condition: its id, number, name and long number, its
 * relation and range, a nested condition of the same type, flags for property and variable
 * members, and an optional view id. Each constructor fills a different subset of fields and leaves
 * the others at their defaults. Callers therefore cannot count on id, relation or viewId being
 * set.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

import kd.epm.eb.common.enums.RangeEnum;

public class MemberCondition implements Serializable {
	
	private static final long	serialVersionUID	= -5690203152720358630L;

	private String id;
	
	private String number;
	
	private String name;
	
	private String relation;
	
	private String range;
	
	private int rangeLevel= 0;
	
	private String longnumber;
	
	private MemberCondition excludeMember;
	
	private boolean isProp=false;

    private String viewId;

    private boolean isVariable = false;
	/**
	 * Unlike the boolean flags above, this wrapper starts as null, so unboxing the value of
	 * getRemoveBoolean before it is set throws NullPointerException.
	 */
	private Boolean removeBoolean;

    public MemberCondition(){}

    public MemberCondition(Long id,String number,String name,String relation,String range){
        // String.valueOf on a null Long gives the text "null", not a null id.
        this.id = String.valueOf(id);
        this.number = number;
        this.name = name;
        this.relation = relation;
        this.range = range;
    }
    /**
     * Leaves id null, unlike the constructors that take a Long.
     */
    public MemberCondition(String number,String name,String relation,String range){

        this.number = number;
        this.name = name;
        this.relation = relation;
        this.range = range;
    }
    public MemberCondition(Long viewId,Long id,String number,String name,String range){
        this.viewId = String.valueOf(viewId);
        this.id = String.valueOf(id);
        this.number = number;
        this.name = name;
        this.range = range;
    }
    public MemberCondition(Long id,String range, boolean isProp){
		this.id=String.valueOf(id);
		this.range=range;
		this.isProp=isProp;
	}
	
	public MemberCondition(Long id){
		this.id=String.valueOf(id);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isVariable() {
		return isVariable;
	}

	public void setVariable(boolean variable) {
		isVariable = variable;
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

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public int getRangeLevel() {
		return rangeLevel;
	}

	public void setRangeLevel(int rangeLevel) {
		this.rangeLevel = rangeLevel;
	}

	public String getLongnumber() {
		return longnumber;
	}

	public void setLongnumber(String longnumber) {
		this.longnumber = longnumber;
	}

	@Override
    public String toString(){
        // range must hold an integer as text; a null or non-numeric range makes Integer.parseInt
        // throw NumberFormatException. The result joins the member's name with the range's name in
        // brackets.
        return name+"["+RangeEnum.getRangeByVal(Integer.parseInt(range)).getName()+"]";

    }

	 public void setExcludeMember(MemberCondition excludeMember) {
		this.excludeMember = excludeMember;
	}

	public MemberCondition getExcludeMember() {
		return excludeMember;
	}

	public boolean isProp() {
		return isProp;
	}

	public void setProp(boolean prop) {
		isProp = prop;
	}

	public Boolean getRemoveBoolean() {
		return removeBoolean;
	}

	public void setRemoveBoolean(Boolean removeBoolean) {
		this.removeBoolean = removeBoolean;
	}

	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}
}
