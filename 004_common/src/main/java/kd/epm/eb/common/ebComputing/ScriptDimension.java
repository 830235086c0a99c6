/*
 * Wraps one dimension for scripts. It turns member references written as a plain name or as a
 * '!'-separated path into ScriptMember objects and caches them per instance in a map keyed by the
 * exact text the script used. Path references are resolved through MemberReader with the outline's
 * model number. Plain names are resolved through the outline with a "dimension@member" key. It
 * also builds single-dimension scopes (In/in) and starts aggregation and expression computation
 * against the held OLAP connection and outline.
 */
package kd.epm.eb.common.ebComputing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.AggPair;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.epm.eb.common.ebComputing.datasource.IOutline;
import kd.epm.eb.common.ebComputing.datasource.OutlineNode;
import kd.epm.eb.common.ebComputing.datasource.ScriptAgg;
import kd.epm.eb.common.ebcommon.common.cache.IDNumberTreeNode;
import kd.epm.eb.common.ebcommon.common.cache.MemberReader;

@KSObject
public class ScriptDimension extends ScriptNode {
    /**
     * Not final and replaceable through the setter; agg, compute and run read it at call time, so
     * a new connection affects only later calls.
     */
    private OlapConnection olapConnection;

    private final IOutline outline;

    public ScriptDimension(String number, OlapConnection olapConnection, IOutline outline) {
        super(number);
        this.olapConnection = olapConnection;
        this.outline = outline;
    }

    public OlapConnection getOlapConnection() {
        return olapConnection;
    }

    public void setOlapConnection(OlapConnection olapConnection) {
        this.olapConnection = olapConnection;
    }

    @Override
    public IOutline getOutline() {
        return outline;
    }

    public Map<String, ScriptMember> getMap() {
        return map;
    }

    /**
     * Keys are the raw script text, so "!A!B" and "A!B" get separate entries even though both
     * resolve to the same long number; failed lookups are never stored.
     */
    private final Map<String, ScriptMember> map = new HashMap<>();

    /**
     * Handles bracket-style access such as dim["..."]: a cache hit is returned at once, text
     * containing '!' is treated as a member path, other text falls back to property lookup, and
     * non-string keys throw UnsupportedOperationException.
     */
    public Object __getUndefinedElement(Object element) {
        if (element instanceof String) {
            String eleStr = (String) element;
            ScriptMember member = map.get(eleStr);
            if (member == null) {
                int firstExclamationMark = eleStr.indexOf("!");
                if (firstExclamationMark >= 0) {
                    String _longNumber;
                    // Both path forms yield the same long number: with dimension "Account", "!A!B"
                    // becomes "Account!A!B" and "A!B" also becomes "Account!A!B".
                    if (firstExclamationMark == 0) {
                        _longNumber = number + eleStr;
                    } else {
                        _longNumber = number + '!' + eleStr;
                    }

                    String modelNum = outline.getModelNum();
                    IDNumberTreeNode node = MemberReader.findMemberByLongNumber(modelNum, number, _longNumber);
                    // The lookup signals absence with the NotFoundTreeNode sentinel, compared by
                    // identity, and the script then fails with ScriptAnalyzeException instead of
                    // getting null.
                    if (node == IDNumberTreeNode.NotFoundTreeNode) {
                        throw new ScriptAnalyzeException(
                            ResManager.loadResFormat(
                                "维度[%1]中找不到成员: %2，请确认该维度成员是否存在。",
                                "ScriptDimension_0",
                                "epm-eb-common",
                                number, _longNumber));
                    }
                    // Going through create means members of the currency, entity, year, period,
                    // process, scenario and account dimensions get their type-specific subclass.
                    member = ScriptMember.create(node.getNumber(), this, node.getId());
                    map.put(eleStr, member);
                    return member;
                } else {
                    // Without a '!', dim["number"] behaves exactly like dim.number.
                    return __getUndefinedProperty(eleStr);
                }
            } else {
                return member;
            }
        } else {
            throw new UnsupportedOperationException(String.format("%s not supported property [%s] operate", number, element));
        }
    }

    /**
     * Resolution order is the reserved names "number" and "members", then the cache, then the
     * outline; a null, blank or unresolved name throws UnsupportedOperationException, and a member
     * named "number" or "members" is shadowed by the reserved result.
     */
    @Override
    public Object __getUndefinedProperty(String propertyName) {
        if (propertyName != null && !propertyName.trim().isEmpty()) {
            //默认维度属性
            if ("number".equals(propertyName)) {
                return this.number;
            } else if ("members".equals(propertyName)) {
                String modelNum = outline.getModelNum();
                // "members" is rebuilt on every access and its ScriptMember objects are not put in
                // the cache; it is returned as an Object array for the script.
                Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(number, modelNum);
                ArrayList<ScriptMember> members = new ArrayList<>();
                for (IDNumberTreeNode node : nodes) {
                    members.add(ScriptMember.create(node.getNumber(), this, node.getId()));
                }
                return members.toArray();
            }
            //缓存
            ScriptMember member = map.get(propertyName);
            if (member != null) {
                return member;
            }
            //从成员缓存中获取
            OutlineNode memberNode = outline.tryGetNode(number + "@" + propertyName);

            if (memberNode != null) {
                member = ScriptMember.create(memberNode.getNumber(), this, memberNode.getId());
                map.put(propertyName, member);
                return member;
            }
        }
        throw new UnsupportedOperationException(String.format("%s not supported property [%s] operate", number, propertyName));
    }

    /**
     * Builds a filter naming only this dimension whose values are the given numbers taken as they
     * are, with no existence check; an empty call yields a filter with no values.
     */
    @KSMethod
    public ScopeInfo In(String... memberNames) {
        DimensionFilterItem filterItem = new DimensionFilterItem();
        filterItem.setName(this.number);
        filterItem.getValues().addAll(Arrays.asList(memberNames));

        List<DimensionFilterItem> list = new ArrayList<>();
        list.add(filterItem);
        return new ScopeInfo(list);
    }

    @KSMethod
    public ScopeInfo in(String... memberNames) {
        return this.In(memberNames);
    }

    public AggPair member(String memberName) {
        return new AggPair(this.number, null);
    }

    @KSMethod
    public void agg(ScopeInfo scopeInfo, String... memberNames) {
        // A fresh ScriptAgg is created per call, so no aggregation state carries over between
        // calls.
        ScriptAgg scriptAgg = new ScriptAgg(olapConnection);
        scriptAgg.agg(scopeInfo, memberNames);
    }

    @KSMethod
    public void compute(ScopeInfo scopeInfo, String expression, String... memberNames) {
        // Passes the "js" tag and this dimension's number with null args; run differs only by
        // passing the "fel" tag.
        ScriptBuiltin builtin = new ScriptBuiltin(olapConnection, null, outline);
        builtin.compute("js", this.number, scopeInfo, expression, memberNames);
    }

    @KSMethod
    public void run(ScopeInfo scopeInfo, String expression, String... memberNames) {
        ScriptBuiltin builtin = new ScriptBuiltin(olapConnection, null, outline);
        builtin.compute("fel", this.number, scopeInfo, expression, memberNames);
    }

    @KSMethod
    public void run(ScopeInfo scopeInfo, String expression) {
        // The shorter overload delegates with an empty member array, so both forms reach the same
        // compute call.
        this.run(scopeInfo, expression, new String[0]);
    }
}
