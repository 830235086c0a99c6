/*
 * Turns a dimension member hierarchy into a tree of permission nodes. buildPermTree looks up the
 * root member in the model cache, first switching the business range id for the DATA permission
 * group. The public buildTree then takes one of two paths: the account path filters the root's
 * direct children through an ignore check tied to the business control range, and the plain
 * recursive path handles every other dimension and every deeper level. Each node carries id,
 * number, name, the userSize value, a sequence, and custom data holding the parent id and,
 * optionally, the long number.
 */
package kd.epm.eb.common.permission;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermTreeNode;

/**
 * 维度成员权限树构建工具类
 */
public class DimMembPermTreeUtil {

    public static DimMembPermTreeNode buildTree(Member root, boolean needLongNum, int userSize, Long bizCtrlRangeId) {
        if (root == null) {
            return null;
        }
        /**
         * 科目维度按业务控制范围过滤成员
         */
        if (SysDimensionEnum.Account.getNumber().equals(root.getDimension().getNumber())) {
            // A null or zero range means no filtering: the check stays null and every direct child
            // of the account root is kept. Otherwise the account-specific check for that range
            // decides which children are dropped.
            IIgnoreMembCheck ignoreMembCheck = (bizCtrlRangeId == null || bizCtrlRangeId.equals(0L))
                    ? null
                    : IgnoreMembCheck4Account.getInstance(bizCtrlRangeId);
            return buildAccoutnTree(root, needLongNum, userSize, ignoreMembCheck);
        } else {
            return buildTree(root, needLongNum, userSize);
        }
    }

    /**
     * 构建维度成员权限树
     */
    private static DimMembPermTreeNode buildTree(Member root, boolean needLongNum, int userSize) {
        DimMembPermTreeNode rootNode = null;
        if (root != null) {
            // Every node in one tree receives the same userSize value.
            rootNode = new DimMembPermTreeNode(root.getId(), root.getNumber(), root.getName(), userSize);
            rootNode.setGlobalSeq(root.getGlobalSeq());
            setTreeNodeCustomData(rootNode, needLongNum, root);

            // Leaf members stop the recursion. For other members, children come from
            // getChildrenNotWithCosmic, and each is built depth-first and attached in iteration
            // order.
            if (!root.isLeaf()) {
                for (Member childMemb : root.getChildrenNotWithCosmic()) {
                    DimMembPermTreeNode childNode = buildTree(childMemb, needLongNum, userSize);

                    if (childNode != null) {
                        rootNode.addChild(childNode);
                    }
                }
            }
        }

        return rootNode;
    }

    private static DimMembPermTreeNode buildAccoutnTree(Member root, boolean needLongNum,
                                                        int permSize,IIgnoreMembCheck ignoreMembCheck) {
        if (root == null) {
            return null;
        }
        DimMembPermTreeNode rootNode = new DimMembPermTreeNode(root.getId(), root.getNumber(), root.getName(), permSize);
        // The account root's global sequence is fixed at 0 instead of being read from the member,
        // unlike nodes built on the plain path.
        rootNode.setGlobalSeq(0);
        setTreeNodeCustomData(rootNode, needLongNum, root);

        // Only the root's direct children pass through the ignore check, and they are read with
        // getChildren. A kept child's whole subtree is then built by the unfiltered recursive
        // buildTree, so filtering applies at this one level only.
        root.getChildren().forEach(memb -> {
            if (ignoreMembCheck == null || !ignoreMembCheck.ignore(memb)) {
                DimMembPermTreeNode childNode = buildTree(memb, needLongNum, permSize);
                if (childNode != null) {
                    rootNode.addChild(childNode);
                }
            }
        });
        return rootNode;
    }

    /**
     * 设置节点的自定义数据<br/>
     * 包含： <br/>
     * pid：父id<br/>
     * longNumber:长编码（needLongNum为true时）<br/>
     * 同时设置节点的dseq为成员顺序<br/>
     *
     * @param node 树节点
     * @param needLongNum 是否需要长编码
     * @param member 维度成员
     */
    private static void setTreeNodeCustomData(DimMembPermTreeNode node, boolean needLongNum, Member member) {
        // At most two entries are stored: pid is always present and longNumber only when
        // requested. The member sequence goes onto the node itself as dseq.
        Map<String, Object> customData = new HashMap<>(3);
        customData.put("pid", member.getParentId());
        node.setDseq(member.getSeq());

        if (needLongNum) {
            customData.put("longNumber", member.getLongNumber());
        }

        node.setCustomData(customData);
    }

    /**
     * Returns null unless modelId, bizCtrlRangeId and dimNum are all non-null. A null permGroup
     * simply skips the range switch.
     */
    public static DimMembPermTreeNode buildPermTree(int userSize, Long modelId, Long bizCtrlRangeId, String dimNum, PermGroupEnum permGroup) {
        if (modelId != null && bizCtrlRangeId != null && dimNum != null) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            if (permGroup == PermGroupEnum.DATA) {
                // For the DATA group the range id is replaced before the view lookup, and the
                // replaced id is also the one the account filter uses later.
                bizCtrlRangeId = DimMembPermUtil.switchBizModelId(bizCtrlRangeId, dimNum,modelId);
            }
            Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizCtrlRangeId, dimNum);
            Member rootMemb = modelCacheHelper.getMember(dimNum, viewId, dimNum);
            // addVrMember may replace the root before the tree is built, and long numbers are
            // never requested on this path.
            rootMemb=DimMembPermUtil.addVrMember(modelCacheHelper,bizCtrlRangeId,viewId,dimNum,rootMemb);
            return buildTree(rootMemb, false, userSize, bizCtrlRangeId);
        }
        return null;
    }

}
