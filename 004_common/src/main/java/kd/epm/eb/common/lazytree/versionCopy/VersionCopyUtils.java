/*
 * Builds the version-copy entity tree from cached dimension members. getRootMember finds the
 * Entity dimension root for a view, getMemberTree prunes it to members the user may write, and
 * buildTree turns the result into VersionCopyTreeNode objects, attaching an execution record to
 * each node. Pruning flattens the permitted members, cuts their child links and relinks each one
 * to its nearest permitted ancestor by long number, so the members passed in are modified in
 * place.
 */
package kd.epm.eb.common.lazytree.versionCopy;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class VersionCopyUtils {

  public static VersionCopyTreeNode buildTree(Member rootMember, Long modelId, long businessModelId, DynamicObject versionCopyScheme, Map<Long, List<DynamicObject>> recordMap) {
    // Returns null unless the model, business model, scheme and root member are all present.
    if (!IDUtils.isEmptyLong(modelId) && businessModelId != 0 && versionCopyScheme != null && rootMember != null) {
      return createBgmdEntityTree(null, rootMember,versionCopyScheme,recordMap,null);
    }
    return null;
  }

  /**
   * record is inherited from the parent; the first entry in this member's list whose entity
   * matches and whose executetime is later replaces it. Example: parent record at 10:00 and list
   * [09:00, 11:00]: 09:00 is skipped, 11:00 is taken, and the children then inherit 11:00.
   */
  private static VersionCopyTreeNode createBgmdEntityTree(VersionCopyTreeNode parent, Member member, DynamicObject versionCopyScheme, Map<Long, List<DynamicObject>> recordMap,DynamicObject record){
    if (recordMap != null) {
      List<DynamicObject> dynamicObjects = recordMap.get(member.getId());
      if (dynamicObjects != null) {
        for (DynamicObject object : dynamicObjects) {
          // 取第一条比当前记录更新的执行记录
          if (object.getLong("ent_entity.entity") == member.getId() &&
              (null == record || record.getDate("executetime").compareTo(object.getDate("executetime")) < 0)) {
            record = object;
            break;
          }
        }
      }
    }
    VersionCopyTreeNode rootTree = new VersionCopyTreeNode(member.getId(), member.getName(),member.getNumber(), parent, null,versionCopyScheme,record);
    rootTree.setChildren(createChildren(rootTree, member,versionCopyScheme,recordMap,record));
    return rootTree;
  }

  private static List<VersionCopyTreeNode> createChildren(VersionCopyTreeNode parent, Member parentMember, DynamicObject versionCopyScheme, Map<Long, List<DynamicObject>> recordMap,DynamicObject record){
    //此节点下所有子树
    if (CollectionUtils.isNotEmpty(parentMember.getChildren())) {
      List<Member> children = parentMember.getChildren(true);
      if (CollectionUtils.isNotEmpty(children)) {
        List<VersionCopyTreeNode> entityTrees = Lists.newArrayListWithExpectedSize(children.size());
        for (Member child : children) {
          // Disabled members and their subtrees are left out; if every child is disabled the list
          // comes back empty, and null is returned only when the member has no children.
          if (!child.isDisable()) {
            entityTrees.add(createBgmdEntityTree(parent, child,versionCopyScheme,recordMap,record));
          }
        }
        return entityTrees;
      }
    }
    return null;
  }

  /**
   * @Description 获取根据有权限得成员结构树
   * @param rootMember
   * @param modelId
   * @return kd.epm.eb.common.cache.impl.Member
   */
  public static Member getMemberTree(Member rootMember, Long modelId,Long businessmodel) {
    // Managers keep every member; others keep the members in the write-permission id set, and an
    // empty result gives the root to managers and null to everyone else.
    List<Member> list = new ArrayList<>(16);
    Set<Long> permMembIds = DimMembPermHelper.getPermMembIdsByGroup(SysDimensionEnum.Entity.getNumber(), modelId,
        businessmodel, null, DimMembPermType.WRITE);
    getHasPermMember(rootMember, list,modelId,businessmodel,ModelServiceHelper.isModelManager(modelId), permMembIds);
    if (CollectionUtils.isEmpty(list)) {
      if (ModelServiceHelper.isModelManager(modelId)) {
        return rootMember;
      } else {
        return null;
      }
    }
    // When only the root survived it is returned as is, since its child links were already cleared
    // while collecting.
    if (list.size() == 1 && list.get(0).equals(rootMember)) {
      return rootMember;
    }
    // The root's children are rebuilt from scratch; a permitted member with no permitted ancestor
    // hangs directly under the root, e.g. a permitted R!A!B without R!A attaches to R.
    rootMember.setChildren(null);
    for (Member member1 : list) {
      Member parentMember = getParentMember(member1, list);
      if (parentMember == null && !rootMember.equals(member1)){
        if (rootMember.getChildren() == null) {
          rootMember.setChildren(new ArrayList<>(list.size()));
        }
        rootMember.getChildren().add(member1);
        continue;
      }
      if (parentMember != null) {
        if (parentMember.getChildren() == null) {
          parentMember.setChildren(new ArrayList<>(list.size()));
        }
        parentMember.getChildren().add(member1);
      }
    }
    return rootMember;
  }

  /**
   * Strips the last '!' segment repeatedly and returns the first listed member at the same or a
   * higher level whose long number equals the prefix. For 'R!A!B' it tries 'R!A', then 'R', and
   * returns null once no '!' remains past the first character.
   */
  private static Member getParentMember(Member member, List<Member> li){
    String[] split = member.getLongNumber().split("!");
    String longNumber = member.getLongNumber();
    for (int i=0;i<split.length;i++) {
      int i1 = longNumber.lastIndexOf("!");
      if (i1 < 1) {
        return null;
      }
      longNumber = longNumber.substring(0,i1);
      for (Member member1 : li) {
        if (member.getLevel() >= member1.getLevel()){
          if (longNumber.equals(member1.getLongNumber())){
            return member1;
          }
        }
      }
    }
    return null;
  }

  /**
   * @Description 获取有权限的成员们
   * @param member
   * @param members
   * @param permIds
   */
  private static void getHasPermMember(Member member, List<Member> members,Long modelId,long businessmodel, boolean isManage,Set<Long> permIds) {
    // Walks the tree depth first, recursing under both permitted and unpermitted members; a
    // permitted member is added to the flat list and its child links are cut after its subtree is
    // visited.
    boolean hasPerm = false;
    if (isManage) {
      hasPerm = true;
    } else if (CollectionUtils.isNotEmpty(permIds)){
      hasPerm = permIds.contains(member.getId());
    }
    if (hasPerm) {
      members.add(member);
      if (!CollectionUtils.isEmpty(member.getChildren())) {
        member.getChildren().stream().forEach(x -> getHasPermMember(x, members, modelId,businessmodel,isManage,permIds));
      }
      member.setChildren(null);
    } else {
      if (!CollectionUtils.isEmpty(member.getChildren())) {
        member.getChildren().stream().forEach(x -> getHasPermMember(x, members, modelId,businessmodel,isManage,permIds));
      }
    }
  }

  /**
   * @Description 获取成员根节点
   * @param modelId
   * @return kd.epm.eb.common.cache.impl.Member
   */
  public static Member getRootMember(Long modelId,long businessModelId, Long viewId){
    // Without a view id, the Entity view registered for the business model is used, falling back
    // to 0 when none is found; the member whose number equals the Entity dimension number is
    // returned.
    IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
    if (viewId == null || viewId == 0L) {
      Map<String, Long> viewsByBusModel = modelCache.getViewsByBusModel(businessModelId);
      if (viewsByBusModel != null) {
        viewId = viewsByBusModel.getOrDefault(SysDimensionEnum.Entity.getNumber(), 0L);
      }
    }
    Member member = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewId,
        SysDimensionEnum.Entity.getNumber());
    return member;
  }

}
