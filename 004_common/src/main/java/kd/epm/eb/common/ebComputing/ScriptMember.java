/*
 * Represents one member of a dimension inside scripts, identified by its number, its owning
 * ScriptDimension and its id. The create factory chooses a subclass from the dimension's number.
 * The backing tree node is fetched by id through MemberReader on first use and then kept. That
 * node serves property reads (longNumber, aggOprt, storageType, dataType and the dimension's
 * custom properties) and tree navigation (parent, children, base, descendants, hierarchy). The
 * relation tests walk the parent chain of the same node. Equality and ordering first require the
 * same dimension number, then defer to ScriptNode's case-insensitive number comparison.
 */
package kd.epm.eb.common.ebComputing;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.epm.eb.common.ebComputing.datasource.IOutline;
import kd.epm.eb.common.ebComputing.member.ScriptMemberAccountNode;
import kd.epm.eb.common.ebComputing.member.ScriptMemberCurrencyNode;
import kd.epm.eb.common.ebComputing.member.ScriptMemberEntityNode;
import kd.epm.eb.common.ebComputing.member.ScriptMemberPeriodNode;
import kd.epm.eb.common.ebComputing.member.ScriptMemberProcessNode;
import kd.epm.eb.common.ebComputing.member.ScriptMemberScenarioNode;
import kd.epm.eb.common.ebComputing.member.ScriptMemberYearNode;
import kd.epm.eb.common.ebcommon.common.cache.IDNumberTreeNode;
import kd.epm.eb.common.ebcommon.common.cache.MemberReader;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;

public class ScriptMember extends ScriptNode implements ScriptObject {

    private final ScriptDimension dimension;

    /**
     * Key for fetching the tree node; isHierarchy also compares ids directly to detect the member
     * itself.
     */
    private final long id;

    public ScriptDimension getDimension() {
        return dimension;
    }

    public ScriptMember(String number, ScriptDimension dimension, long id) {
        super(number);
        this.dimension = dimension;
        this.id = id;
    }

    /**
     * Every member built in these files goes through here, so a dimension whose number matches one
     * of the seven DimTypesEnum entries always yields its dedicated subclass, and any other
     * dimension yields a plain ScriptMember.
     */
    public static ScriptMember create(String number, ScriptDimension dimension, long id) {
        if (DimTypesEnum.CURRENCY.getNumber().equals(dimension.number)) {
            return new ScriptMemberCurrencyNode(number, dimension, id);
        } else if (DimTypesEnum.ENTITY.getNumber().equals(dimension.number)) {
            return new ScriptMemberEntityNode(number, dimension, id);
        } else if (DimTypesEnum.YEAR.getNumber().equals(dimension.number)) {
            return new ScriptMemberYearNode(number, dimension, id);
        } else if (DimTypesEnum.PERIOD.getNumber().equals(dimension.number)) {
            return new ScriptMemberPeriodNode(number, dimension, id);
        } else if (DimTypesEnum.PROCESS.getNumber().equals(dimension.number)) {
            return new ScriptMemberProcessNode(number, dimension, id);
        } else if (DimTypesEnum.SCENARIO.getNumber().equals(dimension.number)) {
            return new ScriptMemberScenarioNode(number, dimension, id);
        } else if (DimTypesEnum.ACCOUNT.getNumber().equals(dimension.number)) {
            return new ScriptMemberAccountNode(number, dimension, id);
        } else {
            return new ScriptMember(number, dimension, id);
        }
    }


    @Override
    public IOutline getOutline() {
        return dimension.getOutline();
    }

    /**
     * Filled by the first getIDNumberTreeNode call and never cleared here, so one ScriptMember
     * keeps the node it first loaded for its whole life.
     */
    private IDNumberTreeNode _currentNode = null;

    protected IDNumberTreeNode getIDNumberTreeNode() {
        if (_currentNode == null) {
            IOutline outline = getOutline();
            String modelNum = outline.getModelNum();
            // The entity number passed to the lookup is derived from the dimension number through
            // DimEntityNumEnum.
            _currentNode = getIDNumberTreeNode(modelNum, DimEntityNumEnum.getEntieyNumByNumber(dimension.number), id);
        }
        return _currentNode;
    }

    protected IDNumberTreeNode getIDNumberTreeNode(String modelNum, String entityNum, Long id) {
        return MemberReader.findMemberById(modelNum, DimEntityNumEnum.getEntieyNumByNumber(dimension.number), id);
    }


    /**
     * Custom property names of the owning dimension, loaded once per member object and converted
     * to a set for the contains checks in __getUndefinedProperty.
     */
    private Set<String> _dimensionPropSet = null;

    private Set<String> getDimensionPropSet() {
        if (_dimensionPropSet == null) {
            IOutline outline = getOutline();
            String modelNum = outline.getModelNum();
            List<String> dimensionPropList = MemberReader.getDimensionProp(modelNum, dimension.number);
            _dimensionPropSet = new HashSet<>(dimensionPropList);
        }
        return _dimensionPropSet;
    }

    /**
     * Members from different dimensions are never equal even with the same number; otherwise the
     * comparison ignores case and also accepts plain strings, so member "a01" equals "A01".
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ScriptMember) {
            ScriptMember other = (ScriptMember) obj;
            if (!dimension.getNumber().equals(other.dimension.getNumber())) {
                return false;
            }

        }
        return super.equals(obj);
    }

    /**
     * Members of different dimensions always compare as -1 whichever side is asked, so no
     * consistent order exists across dimensions; within one dimension numbers are compared
     * ignoring case.
     */
    @Override
    public int scriptCompareTo(Object o) {
        if (o instanceof ScriptMember) {
            ScriptMember other = (ScriptMember) o;
            if (!dimension.getNumber().equals(other.dimension.getNumber())) {
                return -1;
            }
        }
        return super.scriptCompareTo(o);
    }

    /**
     * Bracket access with a string is identical to dot access; members, unlike dimensions, have no
     * path syntax here.
     */
    public Object __getUndefinedElement(Object element) {
        if (element instanceof String) {
            return __getUndefinedProperty((String) element);
        } else {
            throw new UnsupportedOperationException(String.format("%s not supported property [%s] operate", number, element));
        }
    }

    /**
     * Fixed names come first: longNumber, aggOprt and storageType must match exactly, while
     * dataType matches in any case. Next come the dimension's custom properties. Anything else,
     * including blank names, falls through to ScriptNode, which answers only "number" and
     * otherwise throws.
     */
    @Override
    public Object __getUndefinedProperty(String propertyName) {

        if (propertyName != null && !propertyName.trim().isEmpty()) {
            //默认维度属性
            if ("longNumber".equals(propertyName)) {
                return getIDNumberTreeNode().getLongNumber();
            } else if ("aggOprt".equals(propertyName)) {
                return getIDNumberTreeNode().getAggOprt();
            } else if ("storageType".equals(propertyName)) {
                return getIDNumberTreeNode().getStorageType().toString();
            } else if ("dataType".equalsIgnoreCase(propertyName)) {
                // dataType is read from the node's loaded "datatype" value and returned as an int.
                return getIDNumberTreeNode().loadAndConsumerProp("datatype", dyna -> {
                    return dyna.getInt("datatype");
                });
            } else if (getDimensionPropSet().contains(propertyName)) {
                return getIDNumberTreeNode().getCustomPropVal(propertyName);
            }
        }
        return super.__getUndefinedProperty(propertyName);
    }

    /**
     * Returns true only when the argument names this member's immediate parent, ignoring case; a
     * top-level member has no parent and returns false, and a null or blank argument throws.
     */
    @KSMethod
    public boolean isChild(String memberNumber) {
        checkNumberIsNotNull(memberNumber);
        IDNumberTreeNode parent = getIDNumberTreeNode().getParent();
        return parent != null && memberNumber.equalsIgnoreCase(parent.getNumber());
    }

    @KSMethod
    public boolean isChild(ScriptMember scriptMember) {
        return isChild(scriptMember.getNumber());
    }

    /**
     * True when the argument is any ancestor of this member; the member's own number is not
     * counted.
     */
    @KSMethod
    public boolean isDescendant(String memberNumber) {
        checkNumberIsNotNull(memberNumber);
        IDNumberTreeNode node = getIDNumberTreeNode();
        return isDescendantByNumber(node, memberNumber);
    }

    @KSMethod
    public boolean isDescendant(ScriptMember scriptMember) {
        return isDescendant(scriptMember.getNumber());
    }

    /**
     * Climbs from the parent to the root. With the chain A above B above C, C checked against "a"
     * gives true, while C checked against "C" gives false because the walk starts at the parent.
     */
    private boolean isDescendantByNumber(IDNumberTreeNode node, String memberNumber) {
        IDNumberTreeNode parent = node.getParent();
        while (parent != null) {
            if (memberNumber.equalsIgnoreCase(parent.getNumber())) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * A non-leaf returns false at once; a leaf returns true only if the argument is one of its
     * ancestors.
     */
    @KSMethod
    public boolean isBase(String memberNumber) {
        checkNumberIsNotNull(memberNumber);
        IDNumberTreeNode node = getIDNumberTreeNode();
        if (!node.isLeaf()) {
            return false;
        }
        return this.isDescendant(memberNumber);
    }

    @KSMethod
    public boolean isBase(ScriptMember scriptMember) {
        return isBase(scriptMember.getNumber());
    }

    /**
     * Without an argument this is a pure leaf test on the cached node.
     */
    @KSMethod
    public boolean isBase() {
        return getIDNumberTreeNode().isLeaf();
    }


    /**
     * Wraps only the direct children, in the order the tree node returns them.
     */
    @KSMethod
    public ScriptMember[] children() {
        List<IDNumberTreeNode> children = getIDNumberTreeNode().getChildren();
        ScriptMember[] scriptMembers = new ScriptMember[children.size()];
        for (int i = 0; i < children.size(); i++) {
            IDNumberTreeNode node = children.get(i);
            scriptMembers[i] = create(node.getNumber(), dimension, node.getId());
        }
        return scriptMembers;
    }

    /**
     * Returns null for a member with no parent, so scripts must check before chaining calls.
     */
    @KSMethod
    public ScriptMember parent() {
        IDNumberTreeNode parent = getIDNumberTreeNode().getParent();
        if (parent != null) {
            return ScriptMember.create(parent.getNumber(), dimension, parent.getId());
        }
        return null;
    }

    @KSMethod
    public ScriptMember[] base() {
        // Each node returned by getAllChildren(2) is wrapped through create, keeping subclass
        // selection consistent.
        List<IDNumberTreeNode> leafChildren = getIDNumberTreeNode().getAllChildren(2);
        ScriptMember[] scriptMembers = new ScriptMember[leafChildren.size()];
        for (int i = 0; i < leafChildren.size(); i++) {
            IDNumberTreeNode node = leafChildren.get(i);
            scriptMembers[i] = create(node.getNumber(), dimension, node.getId());
        }
        return scriptMembers;
    }

    /**
     * Index 0 is always this same object; the nodes from getAllChildren() follow from index 1, so
     * an empty list gives a one-element array.
     */
    @KSMethod
    public ScriptMember[] hierarchy() {
        List<IDNumberTreeNode> leafChildren = getIDNumberTreeNode().getAllChildren();
        ScriptMember[] scriptMembers = new ScriptMember[leafChildren.size() + 1];
        scriptMembers[0] = this;
        for (int i = 0; i < leafChildren.size(); i++) {
            IDNumberTreeNode node = leafChildren.get(i);
            scriptMembers[i + 1] = create(node.getNumber(), dimension, node.getId());
        }
        return scriptMembers;
    }

    /**
     * A path containing '!' is resolved through the dimension's bracket lookup, which throws if
     * the path is unknown and caches the result in the dimension, and is then matched by id or
     * ancestry. A plain number matches this member ignoring case, or else any ancestor.
     */
    @KSMethod
    public boolean isHierarchy(String memberNumber) {
        int firstExclamationMark = memberNumber.indexOf("!");
        if (firstExclamationMark >= 0) {
            Object memberObj = this.getDimension().__getUndefinedElement(memberNumber);
            if (memberObj instanceof ScriptMember) {
                ScriptMember member = (ScriptMember) memberObj;
                if (this.id == member.id) {//属于自己
                    return true;
                }
                return this.isDescendant(member);
            } else {
                throw new ScriptAnalyzeException(
                    ResManager.loadResFormat(
                        "维度[%1]中找不到成员: %2，请确认该维度成员是否存在。",
                        "ScriptMember_0",
                        "epm-eb-common",
                        this.getDimension().getNumber(), memberNumber));
            }
        }
        //只需要判断挂靠在维度下的的成员即可
        if (this.getNumber().equalsIgnoreCase(memberNumber)) {//属于自己
            return true;
        }
        return this.isDescendant(memberNumber);
    }


    /**
     * Identity here is by id alone, and the ancestor test then uses the other member's number.
     */
    @KSMethod
    public boolean isHierarchy(ScriptMember scriptMember) {
        if (this.id == scriptMember.id) {//属于自己
            return true;
        }
        return this.isDescendant(scriptMember);
    }


    /**
     * The same nodes as hierarchy(), but without this member at the front.
     */
    @KSMethod
    public ScriptMember[] descendant() {
        List<IDNumberTreeNode> leafChildren = getIDNumberTreeNode().getAllChildren();
        ScriptMember[] scriptMembers = new ScriptMember[leafChildren.size()];
        for (int i = 0; i < leafChildren.size(); i++) {
            IDNumberTreeNode node = leafChildren.get(i);
            scriptMembers[i] = create(node.getNumber(), dimension, node.getId());
        }
        return scriptMembers;
    }


    /**
     * Rejects null and whitespace-only numbers with a RuntimeException before any tree access.
     */
    private void checkNumberIsNotNull(String number) {
        if (number == null || number.trim().isEmpty()) {
            throw new RuntimeException(String.format("number [%s] can't be null or empty", number));
        }
    }

}
