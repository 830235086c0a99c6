/*
 * Node of the version-copy entity tree: it holds id, number and name, links to its parent and
 * children, and carries the copy scheme and execution record that VersionCopyLazyTreeHandler
 * renders into rows.
 */
package kd.epm.eb.common.lazytree.versionCopy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.epm.eb.common.lazytree.ITreeNode;

public class VersionCopyTreeNode implements ITreeNode {


  /**
   * 主键
   */
  private long id;
  //number
  private String number;
  //name
  private String name;

  private VersionCopyTreeNode parent;
  //子树集合
  private List<VersionCopyTreeNode> children;

  // 方案
  private DynamicObject versionCopyScheme;
  // 执行记录
  private DynamicObject record;

  /**
   * children may be passed as null and set afterwards, which lets a node exist before its subtree
   * is built.
   */
  public VersionCopyTreeNode(
      long id, String name, String number, VersionCopyTreeNode parent,
      List<VersionCopyTreeNode> children, DynamicObject versionCopyScheme, DynamicObject record) {
    this.id = id;
    this.number = number;
    this.name = name;
    this.parent = parent;
    this.children = children;
    this.versionCopyScheme = versionCopyScheme;
    this.record = record;
  }


  public void setId(long id) {
    this.id = id;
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

  public VersionCopyTreeNode getParent() {
    return parent;
  }

  public void setParent(VersionCopyTreeNode parent) {
    this.parent = parent;
  }

  public void setChildren(List<VersionCopyTreeNode> children) {
    this.children = children;
  }

  public DynamicObject getVersionCopyScheme() {
    return versionCopyScheme;
  }

  public void setVersionCopyScheme(DynamicObject versionCopyScheme) {
    this.versionCopyScheme = versionCopyScheme;
  }

  @Override
  public Long getId() {
    return this.id;
  }

  @Override
  public long getParentId() {
    // A root node reports parent id 0.
    return parent == null ? 0 : parent.getId();
  }

  @Override
  public List<VersionCopyTreeNode> getChildren() {
    return this.children;
  }

  @Override
  public boolean isLeaf() {
    // Leaf status comes only from the children list, so a node whose children were never built
    // counts as a leaf.
    return CollectionUtils.isEmpty(children);
  }

  public DynamicObject getRecord() {
    return record;
  }

  public void setRecord(DynamicObject record) {
    this.record = record;
  }
}
