/*
 * Fills the rows of a tree entry grid from VersionCopyTreeNode objects, each of which may hold a
 * version copy scheme and an execution record. Rows for non-root nodes get the scheme and record
 * flattened into text columns. Version and executor names are resolved by writing an id into the
 * shared model's "version" or "executor" field and reading the resolved object back. The handler
 * also matches nodes by text and lists the chain of nodes from the root down to a given node.
 */
package kd.epm.eb.common.lazytree.versionCopy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.lazytree.ILazyTreeHandler;
import kd.epm.eb.common.lazytree.ITreeNode;
import kd.epm.eb.common.lazytree.LazyTreeUtils;

public class VersionCopyLazyTreeHandler implements ILazyTreeHandler {

  /**
   * Shared form model used only as a lookup, so filling a row overwrites its "version" and
   * "executor" values with the last row's ids.
   */
  private IDataModel model;

  @Override
  public String getEntryKey() {
    return "treeentryentity";
  }

  public VersionCopyLazyTreeHandler(IDataModel model) {
    this.model = model;
  }

  @Override
  public void doFillEntryRow(DynamicObject row, ITreeNode tree) {
    // Every node passed in must be a VersionCopyTreeNode, or the cast throws.
    VersionCopyTreeNode versionCopyTreeNode = (VersionCopyTreeNode) tree;
    DynamicObject versionCopyScheme = versionCopyTreeNode.getVersionCopyScheme();
    // The root node has no parent, so it gets only the id, number and name set at the end.
    if (versionCopyTreeNode.getParent() != null) {
      if (versionCopyScheme != null) {
        row.set("schemenum", versionCopyScheme.getString("schemenum"));
        row.set("schemename", versionCopyScheme.getString("schemename"));
        // This id is replaced by the target version name further down.
        row.set("tarversion", versionCopyScheme.getDynamicObject("tarversion").getLong("id"));
        List<String> ent_datatype = versionCopyScheme
            .getDynamicObjectCollection("ent_datatype")
            .stream()
            .map(x -> x.getString("datatype.name"))
            .collect(Collectors.toList());
        // Names are joined with commas, so data types "A" and "B" give "A,B"; an empty collection
        // gives an empty string.
        row.set("datatype", String.join(",", ent_datatype));
        // 期间
        List<String> ent_period = versionCopyScheme
            .getDynamicObjectCollection("ent_period")
            .stream()
            .map(x -> x.getString("period.name"))
            .collect(Collectors.toList());
        row.set("period", String.join(",", ent_period));
        // 源版本
        model.setValue("version", versionCopyScheme.getDynamicObject("srcversion").getLong("id"));

        // Reading back after setValue yields the resolved version object, whose name fills the
        // column.
        DynamicObject modelValue = (DynamicObject)model.getValue("version");
        row.set("srcversion", modelValue.getString("name"));
        // 目标版本
        model.setValue("version", versionCopyScheme.getDynamicObject("tarversion").getLong("id"));

        // The same model field is reused for the target version, replacing the source version
        // value.
        modelValue = (DynamicObject)model.getValue("version");
        row.set("tarversion", modelValue.getString("name"));
        // 拼接执行参数
        row.set("executeparam",createExectPparams(versionCopyScheme));
      }
      // The record is checked apart from the scheme, so a node may fill either group of columns or
      // both.
      DynamicObject record = versionCopyTreeNode.getRecord();
      if (record != null) {
        //执行人
        model.setValue("executor", record.getLong("executor"));

        // The executor id is resolved to a named object through the model, the same way as the
        // versions.
        DynamicObject modelValue = (DynamicObject)model.getValue("executor");
        row.set("executorname", modelValue.getString("name"));
        // 执行开始时间
        row.set("executetime", record.getDate("executetime"));
        // 执行状态
        row.set("status", ExecutorSatusEnum.getValue(record.getString("status")));
        // 存储执行状态值
        row.set("newmsg", record.getString("status"));
      }
    }
    // Runs for every node, the root included.
    row.set("id", versionCopyTreeNode.getId());
    row.set("entitynum", versionCopyTreeNode.getNumber());
    row.set("entityName", versionCopyTreeNode.getName());
  }

  /**
   * Builds one localized line from the version names and the comma-joined source and target trial
   * names.
   */
  private String createExectPparams(DynamicObject versionCopyScheme) {
    StringBuilder s = new StringBuilder();
    String version_1 = versionCopyScheme.getDynamicObject("srcversion").getString("name");
    String version_2 = versionCopyScheme.getDynamicObject("tarversion").getString("name");
    //源线索
    List<String> trial_1 = versionCopyScheme.getDynamicObjectCollection("ent_srctrial")
        .stream()
        .map(x -> x.getString("srctrial.name"))
        .collect(Collectors.toList());
    //目标线索
    List<String> trial_2 = versionCopyScheme.getDynamicObjectCollection("ent_tartrial")
        .stream()
        .map(x -> x.getString("tartrial.name"))
        .collect(Collectors.toList());
    // Placeholders %1 to %4 take the array items in order: source version, target version, source
    // trials, target trials.
    s.append(ResManager
        .loadResFormat("源版本:[%1],目标版本:[%2],源线索:[%3],目标线索:[%4]", "VersionCopyLazyTreeHandler_0", "epm-eb-common",
            new Object[]{version_1, version_2, String.join(",",trial_1),String.join(",",trial_2)}));
    return s.toString();
  }

  @Override
  public boolean match(ITreeNode treeNode, String text) {
    VersionCopyTreeNode versionCopyTreeNode = (VersionCopyTreeNode) treeNode;
    // Case-sensitive substring test on name or number, so an empty text matches every node.
    return versionCopyTreeNode.getName().contains(text) || versionCopyTreeNode.getNumber().contains(text);
  }

  @Override
  public List<ITreeNode> findNodeCascadeSuper(Long currNodeId, ITreeNode rootNode) {
    // Looks up the current node under the root. If the lookup yields null, the loop never runs and
    // an empty list is returned.
    ITreeNode currNode = LazyTreeUtils.getChildNodeByNodeId(currNodeId, rootNode);
    VersionCopyTreeNode entityTree = (VersionCopyTreeNode) currNode;
    List<ITreeNode> treeNodes = new ArrayList<>(16);
    while (entityTree != null) {
      treeNodes.add(entityTree);
      entityTree = entityTree.getParent();
    }
    // Parents are collected from the node upward, so reversing puts the root first: current node B
    // under A under root gives [root, A, B].
    Collections.reverse(treeNodes);
    return treeNodes;
  }

  @Override
  public boolean isRootVisable() {
    return true;
  }

  @Override
  public boolean collapseAll() {
    return false;
  }
}
