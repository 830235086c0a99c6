/*
 * Validates attribute changes to an organization member of the entity dimension before it is
 * saved. The constructor loads the stored member record once by id, and the change checks compare
 * that stored record with the new flag strings coming from the form, so one instance must be built
 * for the member being edited. Each check returns a pair of pass flag and message, where TRUE with
 * an empty message means the change is allowed. The checks query the member tree, offset rules and
 * offset entries for conflicts with the model hierarchy or with existing rules and entries.
 */
package kd.epm.eb.formplugin.memberedit;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MemberServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

public class EntityMemberSaveValidator {

    private static final String LONG_NUMBER_FIELD = "longnumber";
    private static final String BOL_VALUE = "true";

    /**
     * Stored state of the edited member, read by the three offset checks for its current
     * merger-node, inner-org and outer-org flags.
     */
    private final DynamicObject orgEntity;

    public EntityMemberSaveValidator(long id) {
        orgEntity = getEntityObj(id);
    }

    private DynamicObject getEntityObj(long id) {
        DynamicObject organization = BusinessDataServiceHelper.loadSingleFromCache(id, "epm_entitymembertree");
        return organization;
    }

    /**
     * 组织为内部往来组织时,对该节点的上下级校验，下级如有内部往来组织,则不能将上级设置为内部往来组织
     *
     * @param modelId    模型id
     * @param longNumber 组织长编码
     * @param isLeaf     是否叶子节点
     */
    public Pair<Boolean, String> nodeIsOnlyInnerOrgValidate(long modelId, String innerOrg, String longNumber, String isLeaf) {
        // Only setting the flag to exactly "true" is checked; any other value passes at once.
        if (BOL_VALUE.equals(innerOrg)) {
            // Yields the numbers of the ancestor nodes parsed from the long number, so an empty
            // set means the node has no parent.
            Set<String> nodeNumberSet = MemberServiceHelper.longNumberTokenizer(longNumber);
            QFilter qFilter = new QFilter("model", "=", modelId);
            QFilter orFilter = null;
            //不存在上级节点
            if (nodeNumberSet.isEmpty()) {
                // A root node can only conflict with descendants, matched by long numbers that
                // start with its own long number plus the "!" separator; the leaf flag is not
                // consulted here.
                qFilter.and(LONG_NUMBER_FIELD, "like", longNumber + "!%");
            } else {
                // For example, long number "A!B" with ancestors {"A"} that is not a leaf matches
                // number in {"A"} or longnumber like "A!B!%"; a leaf checks ancestors only.
                orFilter = new QFilter("number", "in", nodeNumberSet);
                //存在下级
                if (!BOL_VALUE.equals(isLeaf)) {
                    orFilter.or(LONG_NUMBER_FIELD, "like", longNumber + "!%");
                }
            }
            if (orFilter != null) {
                qFilter.and(orFilter);
            }
            // The hit must be in the same model and already flagged as an inner organization.
            qFilter.and("isinnerorg", "=", true);
            boolean exists = QueryServiceHelper.exists("epm_entitymembertree", qFilter.toArray());
            if (exists) {
                return Pair.of(Boolean.FALSE, ResManager.loadKDString("该组织的上级或下级中已有内部往来组织，不能再将其设置为内部往来组织。", "EntityMemberEdit_11", "epm-eb-formplugin", new Object[]{}));
            }
        }
        return Pair.of(Boolean.TRUE, "");

    }

    public Pair<Boolean, String> innerOrgAndMergerNodeValidate(String innerOrg, String outerOrg, String mergerNode) {
        // Matching is exact and case-sensitive against "true", unlike the Boolean.parseBoolean
        // checks in the methods below.
        boolean orgBol = BOL_VALUE.equals(innerOrg) || BOL_VALUE.equals(outerOrg);
        if (orgBol && BOL_VALUE.equals(mergerNode)) {
            return Pair.of(Boolean.FALSE, ResManager.loadKDString("组织不能既为往来组织又是合并节点。", "EntityMemberEdit_12", "epm-eb-formplugin", new Object[]{}));
        }
        return Pair.of(Boolean.TRUE, "");

    }

    /**
     * 修改合并节点属性时需校验：如果这是合并节点在抵销规则中被使用,抵销规则界面不能再去掉启用。再要去掉启用，必须在抵销规则中去掉
     */
    public Pair<Boolean, String> mergerNodeAboutOffsetRuleValidate(Object idObj, String newMergerNodeFromView) {
        // A null or zero id means the member is not stored yet, so there is nothing in use to
        // protect.
        if (null == idObj || Long.parseLong(idObj.toString()) == 0) {
            return Pair.of(Boolean.TRUE, "");
        }
        long id = IDUtils.toLong(idObj);
        boolean oldMergerNodeFromDB = orgEntity.getBoolean("mergernode");

        // Only the change from true in the database to false in the view is checked; turning the
        // flag on always passes.
        if (oldMergerNodeFromDB == Boolean.parseBoolean(newMergerNodeFromView) || !oldMergerNodeFromDB) {//not modified, or old value is false
            return Pair.of(Boolean.TRUE, "");
        }
        // A rule that lists this organization among its orgs blocks clearing the merger-node flag.
        QFilter qFilter1 = new QFilter("orgs.org.id", "=", id);
        boolean exists = QueryServiceHelper.exists("eb_offsetrule", qFilter1.toArray());
        if (exists) {
            return Pair.of(Boolean.FALSE, ResManager.loadKDString("该合并节点已在抵销规则中使用，请先在抵销规则中禁用。", "EntityMemberEdit_13", "epm-eb-formplugin", new Object[]{}));
        }
        return Pair.of(Boolean.TRUE, "");
    }

    /**
     * 修改组织的是否内部往来组织属性时需校验：如果该节点或其上级节点在抵销规则中被使用,不能再去掉内部往来组织属性。再要去掉，必须在抵销规则中去掉
     */
    public Pair<Boolean, String> innerOrgOffsetRuleValidate(Object idObj, String newIsInnerOrgFromView, String longNumber, long modelId) {
        if (null == idObj || Long.parseLong(idObj.toString()) == 0) {
            return Pair.of(Boolean.TRUE, "");
        }
        long id = IDUtils.toLong(idObj);
        boolean oldIsInnerOrgFromDB = orgEntity.getBoolean("isinnerorg");

        if (oldIsInnerOrgFromDB == Boolean.parseBoolean(newIsInnerOrgFromView) || !oldIsInnerOrgFromDB) {//not modified, or old value is false
            return Pair.of(Boolean.TRUE, "");
        }

        // Ancestors are looked up by number in the same model, so a rule on any ancestor also
        // blocks clearing the flag on this node.
        Set<String> set = MemberServiceHelper.longNumberTokenizer(longNumber);//当前节点的上级节点编码
        QFilter qFilter2 = new QFilter("number", "in", set);
        qFilter2.and("model", "=", modelId);
        DynamicObjectCollection query = QueryServiceHelper.query("epm_entitymembertree", "id,longnumber,number", qFilter2.toArray());
        Set<Long> idSet = new HashSet<>(16);
        if (!query.isEmpty()) {
            for (DynamicObject dy : query) {
                idSet.add(dy.getLong("id"));
            }
        }
        // The node's own id is added last, so the set is never empty even for a root node.
        idSet.add(id);

        QFilter qFilter1 = new QFilter("orgs.org.id", "in", idSet);
        boolean exists = QueryServiceHelper.exists("eb_offsetrule", qFilter1.toArray());
        if (exists) {
            return Pair.of(Boolean.FALSE, ResManager.loadKDString("该节点或其父节点已在抵销规则中使用，请先在抵销规则中禁用。", "EntityMemberEdit_15", "epm-eb-formplugin", new Object[]{}));
        }
        return Pair.of(Boolean.TRUE, "");
    }

    /**
     * 已使用于抵消分录的往来组织,不支持修改性质
     */
    public Pair<Boolean, String> offsetEntityValidate(Object idObj, String newInnerOrg, String newOuterOrg) {
        if (null == idObj || Long.parseLong(idObj.toString()) == 0) {
            return Pair.of(Boolean.TRUE, "");
        }
        long id = IDUtils.toLong(idObj);
        boolean oldIsInnerOrg = orgEntity.getBoolean("isinnerorg");
        // If neither the inner-org flag nor the outer-org flag changed, there is nothing to check.
        if (oldIsInnerOrg == Boolean.parseBoolean(newInnerOrg)
                && orgEntity.getBoolean("isouterorg") == Boolean.parseBoolean(newOuterOrg)) {
            return Pair.of(Boolean.TRUE, "");
        }

        // An entry blocks the change whether it names the organization as its own org or as the
        // counterparty.
        QFilter qFilter1 = new QFilter("entryentity.myorg", "=", id);
        qFilter1.or(new QFilter("entryentity.interorg", "=", id));
        boolean exists = QueryServiceHelper.exists("eb_offsetentry", qFilter1.toArray());

        //内部往来组织去掉勾选的情况
        if (oldIsInnerOrg && exists && oldIsInnerOrg != Boolean.parseBoolean(newInnerOrg)) {
            return Pair.of(Boolean.FALSE, ResManager.loadKDString("该组织节点已在抵销分录中使用，不允许修改往来组织属性。", "EntityMemberEdit_14", "epm-eb-formplugin", new Object[]{}));
        }
        //外部往来组织去掉勾选的情况
        boolean oldisouterorg = orgEntity.getBoolean("isouterorg");
        // Reached only when a flag changed but no block occurred. This branch then
        // blocks clearing the outer-org flag when entries exist.
        if (oldisouterorg != Boolean.parseBoolean(newOuterOrg)) {
            // As with the inner flag, only clearing a stored true value is blocked.
            if (oldisouterorg && exists) {
                return Pair.of(Boolean.FALSE, ResManager.loadKDString("该组织节点已在抵销分录中使用，不允许修改往来组织属性。", "EntityMemberEdit_14", "epm-eb-formplugin", new Object[]{}));
            }
        }

        return Pair.of(Boolean.TRUE, "");
    }
}
