/*
 * Shows the custom properties of one model and dimension as top-level nodes under a hidden root,
 * and loads a property's values as its children when it is expanded. Property nodes get an empty
 * child list so that the base expansion treats them as loadable, and they are disabled unless
 * isCheckedProperty returns true. In F7 mode (function type 1), nodes whose ids appear in the
 * parameter's selected data or in the shown selected ids are ticked after the build or after an
 * expansion. Permission checks are switched off.
 */
package kd.epm.eb.business.tree;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class CusPropertyTreeBuilder extends BaseTreeBuilder {

	private final MemberF7Parameter f7Parameter;
	/** 获取维度成员查询参数 */
	protected MemberF7Parameter getF7Parameter() {
		return f7Parameter;
	}

	public static CusPropertyTreeBuilder get(@NotNull MemberF7Parameter f7Parameter) {
		return new CusPropertyTreeBuilder(f7Parameter);
	}

	public static CusPropertyTreeBuilder get(@NotNull MemberF7Parameter f7Parameter, @NotNull LogStats stats) {
		CusPropertyTreeBuilder builder = get(f7Parameter);
		builder.setStats(stats);
		return builder;
	}

	protected CusPropertyTreeBuilder(@NotNull MemberF7Parameter f7Parameter) {
		this.f7Parameter = f7Parameter;
	}
	
	@Override
	protected String getCacheTreeKey() {
		// A tree key gives each tree its own cache entry: key "a" gives
		// "CACHE_TREE_PROPERTY_NODE_DATA_a", so two trees on one page do not overwrite each
		// other's cached root.
		if(StringUtils.isNotEmpty(this.getTreeKey())) {
			return "CACHE_TREE_PROPERTY_NODE_DATA_" + this.getTreeKey();
		}
		return "CACHE_TREE_PROPERTY_NODE_DATA";
	}
	
	@Override
	public boolean isShowRoot() {
		return false;
	}

	@Override
	protected TreeNode getRoot(@NotNull IPageCache pageCache) {
		return builderPropertyTree(pageCache);
	}

	protected TreeNode builderPropertyTree(@NotNull IPageCache pageCache){
		TreeNode root = this.createNode("", "root", "root");// 虚拟根节点，页面不显示

		List<Map<String, Object>> properties = queryCustomProperty();
		if (properties != null && !properties.isEmpty()) {
			for (Map<String, Object> property : properties) {
				// Every property is tagged with the root id so that transNode sets "root" as its
				// parent.
				property.put("parent.id", root.getId());
			}
		}

		List<TreeNode> memNodes = this.transTreeNodes(properties, true);
		root.addChildren(memNodes);
		
		return root;
	}
	
	protected List<Map<String, Object>> queryCustomProperty() {
		QFBuilder builder = new QFBuilder();
		builder.add("model", "=", getF7Parameter().getModelId());
		builder.add("dimension", "=", getF7Parameter().getDimensionId());
		// Rows are filtered by model and dimension and ordered by dseq. The dataset is closed by
		// try-with-resources after it has been turned into maps.
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryCusProperty", "eb_customproperty", "id,number,name", builder.toArray(), "dseq")) {
			List<Map<String, Object>> propertyData = CommonServiceHelper.transDataSet(ds);
			return propertyData;
		}
	}
	
	/**
	 * Keeps input order and drops any node for which transNode returns null.
	 */
	protected List<TreeNode> transTreeNodes(@NotNull List<Map<String, Object>> nodeDatas, boolean hasProperty) {
		List<TreeNode> nodes = new ArrayList<>(nodeDatas.size());
		for (Map<String, Object> nodeData : nodeDatas) {
			TreeNode node = this.transNode(nodeData, hasProperty);
			if (node != null) {
				nodes.add(node);
			}
		}

		return nodes;
	}

	protected boolean isCheckedProperty() {
		return false;
	}
	/**
	 * 将节点数据转换为树节点，属性节点预置一层空的下级
	 * @param nodeData
	 * @param hasProperty
	 * @return
	 */
	protected TreeNode transNode(@NotNull Map<String, Object> nodeData, boolean hasProperty) {
		TreeNode node = new TreeNode();
		node.setId(IDUtils.toString(nodeData.get("id")));
		node.setParentid(IDUtils.toString(nodeData.get("parent.id")));
		node.setText(F7TreeUtils.nodeShowType(nodeData, getF7Parameter().getShowType()));

		Long propertyId = IDUtils.toLong(nodeData.get("id"));
		// Nodes found selected during the full build are collected here, and afterBuilderTree
		// ticks them. During expansion they are added to the list as well.
		if (this.checkHasSelect(propertyId)) {
			/* 剥离出来已选节点 */
			this.getSelected().add(node);
		}

		if (hasProperty) {
			/* 只预置一层 */
			node.addChildren(new ArrayList<>());
			node.setDisabled(!isCheckedProperty());// 节点是否可以选择，false为可以选择
		}
	
		return node;
	}

	/**
	 * The parameter's selected data is read once, on the first F7 check, and reused afterwards.
	 */
	private boolean loadSelected = false;
	private Map<Long, Integer> selectIds = null;
	/**
	 * 检查当前成员是否选中
	 * @param pk
	 * @return
	 */
	protected boolean checkHasSelect(@NotNull Long pk) {
		// F7类型
		if(this.getF7Parameter().getFunctionType() == 1) {
			if(!this.loadSelected) {
				this.selectIds = this.getF7Parameter().getSelectedData();
				this.loadSelected = true;
			}
			// 在已选数据中或在当前展示的已选成员中，则回写
			return this.selectIds != null && this.selectIds.containsKey(pk) || (this.getShowSelectedIds() != null && this.getShowSelectedIds().contains(pk));
		}
		
		// In every function type other than 1, nothing is pre-selected.
		return false;
	}
	
	@Override
	protected void afterBuilderTree(@NotNull TreeView treeView) {
		super.afterBuilderTree(treeView);
		// F7选择时，则需要选中已选择数据到指定节点
		if(this.getF7Parameter().getFunctionType() == 1 && CollectionUtils.isNotEmpty(this.getSelected())) {
			treeView.checkNodesWithoutChild(this.getSelected());
		}
	}

	@Override
	protected List<TreeNode> getChildrenNode(TreeNode parent, TreeNode root) {
		if (parent == null) {
			return null;
		}
		String propertyId = parent.getId();
		QFBuilder builder = new QFBuilder();
		
		// A null range applies no filter. An empty range becomes the set {0}, so the in-clause is
		// never given an empty set.
		if (this.getF7Parameter().getSelectRangeIds() != null) {
			Set<Long> tmpIds = new HashSet<>(this.getF7Parameter().getSelectRangeIds());
			if (tmpIds.isEmpty())// 空范围时以0占位
			{
				tmpIds.add(0L);
			}
			builder.add("id", "in", tmpIds);
		}

		getStats().addInfo("begin-query-stepData.");

		List<Map<String, Object>> treeDatas = DimensionPropertyServiceHelper.getInstance().queryDimensionPropertyValue(IDUtils.toLong(propertyId), "id,number,name", builder);
		if (treeDatas != null && !treeDatas.isEmpty()) {
			for (Map<String, Object> treeData : treeDatas) {
				// Values are tagged with the expanded property's id so that they become its
				// children.
				treeData.put("parent.id", propertyId);
			}
		}

		getStats().add("end-query-stepData.");
		return this.transTreeNodes(treeDatas, false);
	}
	
	@Override
	protected List<TreeNode> getCheckedChildrenNode(List<TreeNode> children) {
		// Null or empty input returns null, which stepLoadTree treats as nothing to check.
		if(kd.epm.eb.common.utils.CollectionUtils.isEmpty(children)) {
			return null;
		}

		List<TreeNode> checkedNodes = Lists.newArrayListWithExpectedSize(children.size());
		for(TreeNode child : children) {
			if(this.checkHasSelect(IDUtils.toLong(child.getId()))) {
				checkedNodes.add(child);
			}
		}
		return checkedNodes;
	}
	

	@Override
	protected boolean isVerifyPermission() {
		return false;
	}

	@Override
	protected Set<Long> loadPermission() {
		return null;
	}

}
