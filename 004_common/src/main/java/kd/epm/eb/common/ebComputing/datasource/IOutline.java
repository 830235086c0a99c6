/*
 * Declares the queries that computing code runs against a dimension structure of OutlineNode
 * objects. These cover node lookup or creation, and searches returning related nodes by member
 * number, generation, level or property. It also declares yes-or-no tests that take a ScopeInfo.
 * Implementations also carry the model number and a ComputingContext, which callers attach with
 * setComputingContext and read back with getComputingContext.
 */
package kd.epm.eb.common.ebComputing.datasource;

import java.util.List;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.ebComputing.ComputingContext;
import kd.epm.eb.common.ebComputing.ScopeInfo;

/**
 * 维度结构接口
 */
public interface IOutline {

    /**
     *
     * @param dimNum 维度别名
     * @param memberNum 成员标识（别名/全名）
     * @return ONode
     */
    OutlineNode getAggNode(String dimNum, String memberNum);

    /**
     * 尝试获取OutlineNode
     */
    OutlineNode tryGetNode(String memberNum);


    /**
     * 获取维度结构节点
     *
     * @param member 成员标识（动态）
     * @return Outlinenode
     */
    OutlineNode getOrCreateOutlineNode(DynamicObject member);

    OutlineNode searchParent(String dimNum, String memberNum);

    /**
     * 根据层次找儿子
     *
     * @return tree<dseq,onode>
     */
    TreeMap<Integer, OutlineNode> searchChildren(String dimNum, String memberNum);

    /**
     * 获取Ancestors
     */
    List<OutlineNode> searchAncestors(String dimNum, String memberNum);


    List<OutlineNode> searchDescendants(String dimNum, String memberNum);

    List<OutlineNode> searchIdesc(String dimNum, String memberNum);

    List<OutlineNode> searchGeneration(String dimNum, int generation);

    /**
     * Selects by an int level and takes no member number, unlike the relation searches above it.
     */
    List<OutlineNode> searchSiblings(String dimNum, int level);


    List<OutlineNode> searchAttribute(String dimNum, String propertyName, String propertyVal);

    /**
     * The only search that takes no dimension number; both arguments are untyped Objects.
     */
    List<OutlineNode> searchRemove(Object filed, Object eq);

    String searchProperties(String propertyName, String propertyVal, String memberNum,ScopeInfo scopeInfo);


    /**
     * Takes the member as an Object, while the other is-tests take it as a String.
     */
    Boolean isMember(Object dynamicOrString,ScopeInfo scopeInfo);

    Boolean isParent(String member,ScopeInfo scopeInfo);

    Boolean isIparent(String member,ScopeInfo scopeInfo);

    Boolean isAncest(String member,ScopeInfo scopeInfo);

    Boolean isIancest(String member,ScopeInfo scopeInfo);

    Boolean isChild(String member,ScopeInfo scopeInfo);

    Boolean isIchild(String member,ScopeInfo scopeInfo);

    Boolean isDescendants(String member,ScopeInfo scopeInfo);

    Boolean isIdescendant(String member,ScopeInfo scopeInfo);

    Boolean isSibling(String member,ScopeInfo scopeInfo);

    Boolean isIsibling(String member,ScopeInfo scopeInfo);

    Boolean isProperties(String name,String property,String value,ScopeInfo scopeInfo);

    String getModelNum();

    ComputingContext getComputingContext();

    /**
     * Replaces the context that getComputingContext returns.
     */
    void setComputingContext(ComputingContext computeContext);



}
