/*
 * A tree node holding an id, a number, an optional name and a map of extra values, with parent and
 * child links kept in step by addChild. Lookups by id or by number search the subtree depth-first.
 * checkContainByScope decides by a scope code whether a given number lies in this node's subtree,
 * and in which part of it.
 */
package kd.epm.eb.common.cache.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 维度节点
**/
public class DynamicMember implements Serializable{

    private long id;
    private String name;
    private String number;
    private DynamicMember parent;
    /**
     * Children kept in insertion order. Lookups scan them in this order, so the first match wins
     * when numbers repeat.
     */
    private List<DynamicMember> childs = new ArrayList<>();
    //其它属性
    private Map<String,Object> otherVals = null;

    public DynamicMember(long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }
    
    public DynamicMember(long id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getId() {
        return id;
    }

    /**
     * 获取父级节点
    **/
    public DynamicMember getParent(){
        return parent;
    }

    /**
     * 获取下一级的子节点
    **/
    public List<DynamicMember> getChilds(){
        // Returns the live list. Adding to it directly bypasses addChild and leaves the child's
        // parent unset.
        return childs;
    }
    
    public <T> T get(String key) {
    	if(otherVals == null) {
    		return null;
    	}
       // The cast is unchecked, so a stored value of another type fails with ClassCastException
       // only where the caller uses it as T.
       return (T) otherVals.get(key);
    }
    
    public <T> T get(String key, T defaultVal) {
    	if(otherVals == null) {
    		return defaultVal;
    	}
    	T t = (T) otherVals.get(key);
    	// A stored null and a missing key both give defaultVal.
    	return t == null ? defaultVal : t;
    }

    /**
     * 底下添加子成员
    **/
    public void addChild(DynamicMember chilldMemb){
        childs.add(chilldMemb);
        // Only sets the back link. A child already under another node stays in that node's list
        // too.
        chilldMemb.parent = this;
    }

    /**
     * 递归按照id查找该成员（按层级向下查找）
     * @param membId
    **/
    public DynamicMember getChildMembById(long membId){
        DynamicMember target = null;
        // Pre-order depth-first: each child is tested, then its subtree, before the next child.
        // This node's own id is never compared.
        for(DynamicMember member:childs){
            if(member.id == membId){
                return member;
            }
            target = member.getChildMembById(membId);
            if(target != null){
                return target;
            }
        }
        return null;
    }

    /**
     * 递归按照number查找该成员（按层级向下查找）
     * @param number
     **/
    public DynamicMember getChildMembByNumber(String number){
        DynamicMember target = null;
        // Same pre-order as getChildMembById; this node's own number is not compared.
        for(DynamicMember member:childs){
            if(member.number.equals(number)){
                return member;
            }
            target = member.getChildMembByNumber(number);
            if(target != null){
                return target;
            }
        }
        return null;
    }
    
    /**
     * 判断根据number 判断其是否在scope下
     * **/
    public boolean checkContainByScope(String membNum,String scope){
        boolean result = false;
        // Scope must not be null, since switching on a null String throws NullPointerException. An
        // unknown code falls through to false.
        switch (scope){
            // Scope 10 matches this node alone.
            case "10":
                // 判断当前组织和所传组织number相等
                if (number.equals(membNum)){
                    return true;
                }
                break;
            case "40":
                // For "40", every descendant's number is checked, excluding this node's own.
                for (DynamicMember childMemb: this.getChilds()){
                    if (childMemb.number.equals(membNum)){
                        return true;
                    }else {
                        result = childMemb.checkContainByScope(membNum,scope);
                        if (result){
                            return true;
                        }
                    }
                }
                break;
            case "50":
                // 先判断自己，然后判断子组织
                if (number.equals(membNum)){
                    return true;
                }
                for (DynamicMember childMemb: this.getChilds()){
                    result = childMemb.checkContainByScope(membNum,scope);
                    if (result){
                        return true;
                    }
                }
                break;
            case "90":
                // 判断所有的子组织中是否有叶子节点，然后判断组织number是否相等
                for (DynamicMember childMemb: this.getChilds()){
                    if (childMemb.getChilds().isEmpty()){
                        if (childMemb.number.equals(membNum)){
                            return true;
                        }
                    }else {
                        result = childMemb.checkContainByScope(membNum,scope);
                        if (result){
                            return true;
                        }
                    }
                }
                break;
            case "110":
                // Scope 110 matches only descendants that have children, and it recurses only
                // through such nodes, so a leaf child is neither compared nor searched.
                for (DynamicMember childMemb: this.getChilds()){
                    if (!childMemb.getChilds().isEmpty()){
                        if (childMemb.number.equals(membNum)){
                            return true;
                        }else {
                            result = childMemb.checkContainByScope(membNum,scope);
                            if (result){
                                return true;
                            }
                        }
                    }
                }
                break;
        }
        return false;
    }

}
