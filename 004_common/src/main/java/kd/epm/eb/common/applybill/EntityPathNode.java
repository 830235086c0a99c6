/*
 * Represents one level in a navigation path through bill entries. It holds a key, the focused row
 * id of the previous level, a title, a data index, a render index, an expand-all flag and a
 * referenced dimension column key. The key comes from the caller or from
 * ApplyBillPathNodeHelper.getNewPathNodeKey and has no setter. Neither constructor sets nodeIndex,
 * so isInitNode, which is true only when nodeIndex equals 1, stays false until setNodeIndex(1) is
 * called.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;

public class EntityPathNode implements Serializable {

    /**
     * 主键key
     */
    private String nodeKey;

    /**
     * 上一节点聚焦行Id
     */
    private Long preNodeFocusRowId;

    /**
     * 标题文字
     */
    private String nodeText;

    /**
     * 节点数据下标
     */
    private int nodeDataIndex;

    /**
     * 节点渲染Index
     */
    private int nodeIndex;

    /**
     * 是否展开全部
     */
    public boolean isOpenAll() {
        return isOpenAll;
    }

    /**
     * 设置展开状态
     *
     * @param openAll
     */
    public void setOpenAll(boolean openAll) {
        // The flag defaults to false, so a new node does not expand all until this is called with
        // true.
        isOpenAll = openAll;
    }

    /**
     * 是否展开全部
     */
    private boolean isOpenAll = false;


    /**
     * 参照的维度列key值
     */
    private String refDimColumnKey;

    private static final long serialVersionUID = 1L;

    public String getRefDimColumnKey() {
        return refDimColumnKey;
    }

    public void setRefDimColumnKey(String refDimColumnKey) {
        this.refDimColumnKey = refDimColumnKey;
    }

    public void setPreNodeFocusRowId(Long preNodeFocusRowId) {
        this.preNodeFocusRowId = preNodeFocusRowId;
    }

    public void setNodeText(String nodeText) {
        this.nodeText = nodeText;
    }

    public EntityPathNode(Long preNodeFocusRowId, String nodeText) {
        // Obtains the key from ApplyBillPathNodeHelper; the three-argument constructor takes an
        // existing key instead.
        this.nodeKey = ApplyBillPathNodeHelper.getNewPathNodeKey();
        this.preNodeFocusRowId = preNodeFocusRowId;
        this.nodeText = nodeText;
    }

    public EntityPathNode(String nodeKey, Long preNodeFocusRowId, String nodeText) {
        this.nodeKey = nodeKey;
        this.preNodeFocusRowId = preNodeFocusRowId;
        this.nodeText = nodeText;
    }

    public String getNodeKey() {
        return nodeKey;
    }

    public Long getPreNodeFocusRowId() {
        return preNodeFocusRowId;
    }

    public String getNodeText() {
        return nodeText;
    }

    /**
     * 是否是初始节点 第一个层级
     *
     * @return
     */
    public boolean isInitNode() {
        // 根据index判断
        return this.nodeIndex == 1;
    }

    public int getNodeDataIndex() {
        return nodeDataIndex;
    }

    /**
     * nodeDataIndex and nodeIndex are independent, and only nodeIndex decides isInitNode.
     */
    public void setNodeDataIndex(int nodeDataIndex) {
        this.nodeDataIndex = nodeDataIndex;
    }

    public int getNodeIndex() {
        return nodeIndex;
    }

    public void setNodeIndex(int nodeIndex) {
        this.nodeIndex = nodeIndex;
    }
}
