/*
 * Maintains each user's tree of canvas categories (entity eb_analysiscanvas_cate); queries are
 * scoped to the current user as creator. getCateTree returns the user's categories as a nested
 * TreeNode. On first use it seeds a root with parent 0 and a "default"-numbered child. Sequence
 * and uniqueness checks support creating and editing nodes. delete removes child categories and
 * hands their canvas links to the parent category within one transaction.
 */
package kd.epm.eb.business.analysiscanvas;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;

public class AnalysisCanvasCateService {

  private static final String ENTITY_NAME = "eb_analysiscanvas_cate";
  private static final String DEFAULT = "default";

  private AnalysisCanvasCateService() {
  }

  // 单例模式
  private static class InnerClass {
    private static final AnalysisCanvasCateService instance = new AnalysisCanvasCateService();
  }

  public static AnalysisCanvasCateService getInstance() {
    return AnalysisCanvasCateService.InnerClass.instance;
  }

  /**
   * Loads the complete category object through BusinessDataServiceHelper rather than a
   * field-limited query.
   */
  public DynamicObject load(Long id) {
    return BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
  }

  /**
   * A category counts as default only when its number equals "default", the value addRootNode
   * gives the seeded child.
   */
  public boolean isDefault(Long id) {
    QFilter filter = new QFilter("id", "=", id);
    DynamicObject number = QueryServiceHelper.queryOne(ENTITY_NAME, "number", new QFilter[]{filter});
    return DEFAULT.equals(number.getString("number"));
  }

  public DynamicObjectCollection query() {
    QFilter creator = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
    return QueryServiceHelper.query(ENTITY_NAME, "id, parent, name",
        new QFilter[]{creator});
  }

  /**
   * Returns null when no category has this id.
   */
  public Long queryParentCate(Long nodeId) {
    QFilter qFilter = new QFilter("id", "=", nodeId);
    DynamicObject parent = QueryServiceHelper.queryOne(ENTITY_NAME, "parent", new QFilter[]{qFilter});
    return parent == null ? null : parent.getLong("parent");
  }

  /**
   * The root gets parent 0, which getCateTree uses to find the top node. The default category
   * hangs under the root. Both are saved and also appended to data, so the caller can build the
   * tree without querying again.
   */
  public void addRootNode(List<DynamicObject> data) {
    String rootName = ResManager.loadKDString("全部分类", "AnalysisCanvasCateService_0", "epm-eb-business", new Object[0]);
    String defaultName = ResManager.loadKDString("默认分类", "AnalysisCanvasCateService_1", "epm-eb-business", new Object[0]);
    DynamicObject rootDy = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
    long rootId = GlobalIdUtil.genGlobalLongId();
    rootDy.set("id", rootId);
    rootDy.set("parent", 0);
    rootDy.set("sequence", 0);
    rootDy.set("creator", RequestContext.get().getCurrUserId());
    rootDy.set("createdate", TimeServiceHelper.now());
    rootDy.set("number", "root");
    rootDy.set("name", rootName);
    DynamicObject defaultDy = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
    defaultDy.set("id", GlobalIdUtil.genGlobalLongId());
    defaultDy.set("parent", rootId);
    defaultDy.set("sequence", 0);
    defaultDy.set("creator", RequestContext.get().getCurrUserId());
    defaultDy.set("createdate", TimeServiceHelper.now());
    defaultDy.set("number", DEFAULT);
    defaultDy.set("name", defaultName);
    DynamicObject[] rootDys = {rootDy, defaultDy};
    SaveServiceHelper.save(rootDys);
    data.add(rootDy);
    data.add(defaultDy);
  }

  /**
   * Seeding happens only when the current user has no categories at all. If no node has parent
   * "0", the returned node is an empty TreeNode.
   */
  public TreeNode getCateTree() {
    TreeNode rootNode = new TreeNode();
    DynamicObjectCollection query = this.query();
    List<DynamicObject> data = new ArrayList<>(query);
    if (CollectionUtils.isEmpty(data)) {
      addRootNode(data);
    }
    List<TreeNode> nodes = data.stream().map(
        e -> {
          TreeNode node = new TreeNode();
          node.setId(e.getString("id"));
          node.setParentid(e.getString("parent"));
          node.setText(e.getString("name"));
          node.setIsOpened(true);
          return node;
        }
    ).collect(Collectors.toList());
    // The root's stored parent 0 is read as the string "0". Clearing it to "" makes the returned
    // tree start at this node.
    Optional<TreeNode> keyRoot = nodes.stream().filter(e -> "0".equals(e.getParentid())).findFirst();
    if (keyRoot.isPresent()) {
      rootNode = keyRoot.get();
      rootNode.setParentid("");
    }
    return covert(rootNode, nodes);
  }

  /**
   * Each call scans the whole list for nodes whose parent id equals this node's id and recurses
   * into them. Children are set only when some exist, so leaves keep no child list.
   */
  private TreeNode covert(TreeNode node, List<TreeNode> nodes) {
    List<TreeNode> children = nodes.stream().filter(e -> e.getParentid().equals(node.getId())).
        map(e -> covert(e, nodes)).collect(Collectors.toList());
    if (CollectionUtils.isNotEmpty(children)) {
      node.setChildren(children);
    }
    return node;
  }

  /**
   * The next sequence under a parent is the current user's highest sequence there plus one. For
   * example, sequences 0 and 2 give 3, and no siblings give 1.
   */
  public int getCurNodeSequence(Long parentId) {
    QFilter creator = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
    QFilter parent = new QFilter("parent", "=", parentId);
    QFilter[] filters = {creator, parent};
    int result = 0;
    DynamicObjectCollection dcs = QueryServiceHelper.query(ENTITY_NAME, "sequence",
        filters, "sequence desc");
    if (dcs != null && dcs.size() > 0) {
      result = dcs.stream().map(seqDy -> seqDy.getInt("sequence")).max((a, b) -> a > b ? 1 : -1).get();
      result++;
    } else {
      result = 1;
    }
    return result;
  }

  /**
   * Passing the id of the category being edited excludes it, so it does not clash with its own
   * number. Uniqueness is checked only among the current user's categories.
   */
  public boolean checkNumberExisted(Long id, String number) {
    QFBuilder qb = new QFBuilder();
    qb.add("creator", "=", RequestContext.get().getCurrUserId());
    qb.add("number", "=", number);
    if (IDUtils.isNotEmptyLong(id)) {
      qb.add(new QFilter("id", "!=", id));
    }
    return QueryServiceHelper.exists(ENTITY_NAME, qb.toArrays());
  }

  /**
   * Same rule as checkNumberExisted, applied to the category name.
   */
  public boolean checkNameExisted(Long id, String name) {
    QFBuilder qb = new QFBuilder();
    qb.add("creator", "=", RequestContext.get().getCurrUserId());
    qb.add("name", "=", name);
    if (IDUtils.isNotEmptyLong(id)) {
      qb.add(new QFilter("id", "!=", id));
    }
    return QueryServiceHelper.exists(ENTITY_NAME, qb.toArrays());
  }

  /**
   * Canvas ids linked to the child categories are gathered before anything is deleted. A node
   * without a parent, such as the root, causes an immediate return with nothing changed.
   */
  public void delete(Long nodeId, List<Long> childIds) {
    List<Long> canvasIds = AnalysisCanvasCollectService.getInstance()
        .queryCanvasIdByCate(childIds);
    Long parentCateId = queryParentCate(nodeId);
    if (IDUtils.isEmptyLong(parentCateId)) {
      return;
    }
    try (TXHandle tx = TX.required()) {
      try {
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(ENTITY_NAME),
            childIds.toArray());
        // The HashSet removes canvases linked through several child categories, so each canvas is
        // saved under the parent only once.
        AnalysisCanvasCollectService.getInstance()
            .save(parentCateId, new ArrayList(new HashSet(canvasIds)), childIds);
      } catch (Throwable e) {
        tx.markRollback();
        throw new KDBizException(e.getMessage());
      }
    }
  }
}
