/*
 * Builds the category tree of eb_rpa_integration_cate records for one model. Rows are read ordered
 * by sequence, grouped by parent id, and linked recursively starting from parent id 0; a single
 * top-level category becomes the returned root. When no such tree can be built, a root record with
 * number root is created under a distributed lock, or an existing one is reused.
 */
package kd.epm.eb.common.tree.integrationcate;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.tree.AbstractTreeNode;
import kd.epm.eb.common.utils.UserUtils;

public class IntegrationCateTreeBuild {
	public static IntegrationCateTree getIntegrationCateTree(Long modelId) {
		String selectFields = "id,name,number,parent,sequence";
		//查询条件
		QFilter fModelId = new QFilter("model", "=", modelId);
		QFilter[] filters = new QFilter[] { fModelId };
		String orderBys = "sequence";
		// Ordering by sequence sets the order within each parent's LinkedHashSet group, and the
		// children are added to their parent in that order.
		DynamicObjectCollection dys = QueryServiceHelper.query("eb_rpa_integration_cate", selectFields, filters, orderBys);
		IntegrationCateTree tree = getCommonTree(dys);
		// getCommonTree returns null both when there are no rows and when no row has parent 0.
		if(tree == null) {    //例外情况，为了保证模型下有一个方案分类的根目录
			tree = createRootRpaIntegrationCate(modelId);
		}
		return tree;
	}

	/**
	 * 转换为分类树
	 * @param dys 分类集合
	 * @return
	 */
	public static IntegrationCateTree getCommonTree(List<DynamicObject> dys) {
		if(dys == null || dys.size() == 0) return null;
		Map<Long, Set<AbstractTreeNode>> allNodes = new HashMap<Long, Set<AbstractTreeNode>>(16);
		for (DynamicObject dy : dys) {
			// Rows are grouped by parent id; a row whose parent is neither 0 nor a row reached
			// from 0 is never attached to the tree.
			Long parentid = dy.getLong("parent");
			Set<AbstractTreeNode> childs = allNodes.get(parentid);
			if (childs == null) {
				childs = new LinkedHashSet<AbstractTreeNode>();
				allNodes.put(parentid, childs);
			}
			IntegrationCateTree child = new IntegrationCateTree(dy.getLong("id"), dy.getString("name"), dy.getString("number"));
			DataEntityPropertyCollection dyProperties = dy.getDynamicObjectType().getProperties();  //获取该实体上所有的属性集合
			// The seq is set only when the row's type has a sequence field.
			if(dyProperties.containsKey("sequence")) {
				child.setSeq(dy.getInt("sequence"));
			}
			childs.add(child);
		}
		IntegrationCateTree result = getIntegrationCateTree(allNodes);
		return result;
	}

	/**
	 * 创建模型下的分类根目录
	 */
	public static IntegrationCateTree createRootRpaIntegrationCate(Long modelId){
		DLock dLock= DLock.create("bgmd/rpaIntegration/model/create/" + modelId);
		dLock.fastMode();
		// Waits up to 5000 ms for the per-model lock; if another caller holds it longer, a
		// business exception asks the user to try again.
		boolean lockFlag= dLock.tryLock(5*1000);  //锁5秒
		if (!lockFlag) {
			throw new KDBizException(ResManager.loadKDString("该体系的方案分类根目录正在创建中，请稍后尝试。", "IntegrationCateTreeBuild_1", "epm-eb-common", new Object[0]));
		}
		try{
			String rootName = ResManager.loadKDString("方案分类", "IntegrationCateTreeBuild_0", "epm-eb-common", new Object[0]);
			QFilter qFilter = new QFilter("model", "=", modelId);
			qFilter.and(new QFilter("number","=","root"));
			// The check is repeated under the lock, so a root created by a concurrent caller is
			// reused rather than saved a second time.
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_rpa_integration_cate", "id", qFilter.toArray());
			if(dynamicObject != null) {   //表示已经加了方案分类，并默认带了根节点
				// The returned node takes the current localized name rather than the stored one,
				// because only the id is queried, and it has no children.
				IntegrationCateTree root = new IntegrationCateTree(dynamicObject.getLong("id"), rootName, "root");
				root.SetIsOpened(true);
				return root;
			}
			//新增方案分类的根目录，并设置默认的父级为0
			Date  nowDate = TimeServiceHelper.now();
			DynamicObject rootDy = BusinessDataServiceHelper.newDynamicObject("eb_rpa_integration_cate");
			rootDy.set("model",modelId);
			rootDy.set("parent",0);
			rootDy.set("sequence",0);
			rootDy.set("creator", UserUtils.getUserId());
			rootDy.set("createtime", nowDate);
			rootDy.set("number","root");
			rootDy.set("name",rootName);
			DynamicObject[] rootDys = new DynamicObject[]{rootDy};
			SaveServiceHelper.save(rootDys);
			// The id is read back from rootDy after the save; the returned node has no children
			// and is marked as opened.
			IntegrationCateTree root = new IntegrationCateTree(rootDy.getLong("id"), rootName, "root");
			root.SetIsOpened(true);
			return root;
		}finally {
			dLock.unlock();
		}
	}

	/**
	 * 最简单的方式构造树
	 */
	private static IntegrationCateTree getIntegrationCateTree(Map<Long, Set<AbstractTreeNode>> allnodes) {
		// A virtual node with id 0 collects the top-level rows; when several rows have parent 0,
		// only the first one from its child set's iterator is returned.
		IntegrationCateTree root_root = new IntegrationCateTree(0L, null, null);  //只有以0为父节点的，才是根节点
		circleTransDynaToTreeNode(root_root, allnodes);
		if(root_root.getChildren() == null || root_root.getChildren().size() == 0) return null;
		return (IntegrationCateTree)root_root.getChildren().iterator().next();   //只有一个根节点
	}

	private static void circleTransDynaToTreeNode(AbstractTreeNode parent, Map<Long, Set<AbstractTreeNode>> allNodes) {
		Long id = parent.getId();
		Set<AbstractTreeNode> children = allNodes.get(id);
		if (children != null && children.size() > 0) {
			for (AbstractTreeNode child : children) {
				child.setParent(parent);
				parent.addChild(child);
				// A parent is marked as opened whenever it receives at least one child.
				parent.SetIsOpened(true);
				circleTransDynaToTreeNode(child, allNodes);
			}
		}
	}


}
