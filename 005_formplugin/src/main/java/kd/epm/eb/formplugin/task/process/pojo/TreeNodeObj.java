/*
 * Holds one node of a tree whose nodes carry per-state form counts, a date range, an extra id and
 * a sort object. addChildNode attaches a child and sets the child's parent link at the same time.
 * iterate walks the subtree depth-first and visits each node before its children, so a callback
 * can fold the counts over a whole branch.
 */
package kd.epm.eb.formplugin.task.process.pojo;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

public class TreeNodeObj extends TreeNode {
    private TreeNodeObj parentNode;
    /**
     * Stays null until the first child is added, then becomes a LinkedList; hasChild treats null
     * and empty alike.
     */
    private List<TreeNodeObj> childNodes;
    private int submitted;      //表单状态 已上报
    private int notStart;       //表单状态 未开始
    private int starting;       //表单状态 填报中
    private int audited;        //表单状态 已审批
    private int overdue;        //逾期未提交
    private int readOnly;       //表单状态 只读
    private int inComplete;       //未完成
    private Date beginDate;     //开始日期
    private Date endDate;       //结束日期
    private Long extraId;       //额外的id
    private Object sortObj;     //排序用的对象

    private int level;

    private int desq;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getDesq() {
        return desq;
    }

    public void setDesq(int desq) {
        this.desq = desq;
    }

    public Object getSortObj() {
        return sortObj;
    }

    public void setSortObj(Object sortObj) {
        this.sortObj = sortObj;
    }

    public TreeNodeObj() {
    }

    private Long fid;
    private String fname;

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public TreeNodeObj(String name, Long id) {
        this.fid = id;
        this.fname = name;
    }

    @Override
    public void addChildNode(TreeNode childNode) {
        if (childNode != null) {
            TreeNodeObj child = (TreeNodeObj) childNode;
            if (childNodes == null) {
                childNodes = new LinkedList<>();
            }
            childNodes.add(child);
            child.parentNode = this;
        }
    }

    public TreeNodeObj getParentNode() {
        return parentNode;
    }

    public void setParentNode(TreeNodeObj parentNode) {
        this.parentNode = parentNode;
    }

    public List<TreeNodeObj> getChildNodes() {
        return childNodes;
    }

    /**
     * Replaces the list as given, without setting the children's parentNode links the way
     * addChildNode does.
     */
    public void setChildNodes(List<TreeNodeObj> childNodes) {
        this.childNodes = childNodes;
    }

    public int getSubmitted() {
        return submitted;
    }

    public void setSubmitted(int submitted) {
        this.submitted = submitted;
    }

    public int getNotStart() {
        return notStart;
    }

    public void setNotStart(int notStart) {
        this.notStart = notStart;
    }

    public int getStarting() {
        return starting;
    }

    public void setStarting(int starting) {
        this.starting = starting;
    }

    public int getAudited() {
        return audited;
    }

    public void setAudited(int audited) {
        this.audited = audited;
    }

    public int getOverdue() {
        return overdue;
    }

    public void setOverdue(int overdue) {
        this.overdue = overdue;
    }

    public int getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(int readOnly) {
        this.readOnly = readOnly;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getExtraId() {
        return extraId;
    }

    public void setExtraId(Long extraId) {
        this.extraId = extraId;
    }

    /**
     * Visits in pre-order by recursion, so the stack depth grows with tree depth; a null callback
     * fails on the first accept.
     */
    public void iterate(Consumer<TreeNodeObj> callback) {
        callback.accept(this);
        if (hasChild()) {
            for (TreeNodeObj child : getChildNodes()) {
                child.iterate(callback);
            }
        }
    }

    @Override
    public boolean hasChild() {
        return childNodes != null && childNodes.size() > 0;
    }

    public int getInComplete() {
        return inComplete;
    }

    public void setInComplete(int inComplete) {
        this.inComplete = inComplete;
    }

    /**
     * Sums six of the seven counters, leaving overdue out, so notStart 2, starting 1 and submitted
     * 3 give 6 whatever overdue holds.
     */
    public int getAllCount() {
        return notStart + starting + submitted + inComplete + audited + readOnly;
    }


}
