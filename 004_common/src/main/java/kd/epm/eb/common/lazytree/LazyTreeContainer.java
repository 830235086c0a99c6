/*
 * Drives a lazily loaded tree shown in a TreeEntryGrid, where entry rows are created in the data
 * model only when a node is opened, and a handler supplies the entry key, row filling, root
 * visibility and caching choices. initTree rebuilds the top rows from rootNode and reopens nodes
 * the grid reported as expanded. queryTreeNodeChildren and queryPageTreeNodeChildren add children
 * under a clicked row. search, searchBefore and searchNext keep a SearchInfo in the page cache and
 * use focusMatchNode to add missing ancestor rows and expand them. Every row is created through
 * insertRow, so the rows stay in the same order as the node lists handed to it.
 */
package kd.epm.eb.common.lazytree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.lazytree.datalock.DataLockUtils;
import kd.epm.eb.common.lazytree.datalock.EntityTree;

/**
 * 懒加载树
 */
public class LazyTreeContainer {

	/**
	 * 当前树功能的数据模型
	 */
	private IDataModel dataModel;

	/**
	 * 当前树功能的界面
	 */
	private IFormView view;

	/**
	 * 树功能实现类
	 */
	private ILazyTreeHandler handler;

	/**
	 * 树的根节点
	 */
	private ITreeNode rootNode;

	/**
	 * The references are kept as given; a null rootNode makes initTree only clear the entry.
	 */
	public LazyTreeContainer(IDataModel dataModel, IFormView view,
							 ILazyTreeHandler handler, ITreeNode rootNode) {
		this.dataModel = dataModel;
		this.view = view;
		this.handler = handler;
		this.rootNode = rootNode;
	}

	public void initTree() {
		this.dataModel.deleteEntryData(this.handler.getEntryKey());

		if (this.rootNode == null) {
			return;
		}

		// Expanded ids and the focused row are read here so the earlier expansion state can be
		// restored once the rows are rebuilt.
		TreeEntryGrid entryGrid = this.view.getControl(this.handler.getEntryKey());

		List<String> expandIds = (List) entryGrid.getExpandNodes();
		int focusRowIndex = this.view.getModel().getEntryCurrentRowIndex(this.handler.getEntryKey());

		// The root's children are inserted directly below, so the root id is dropped to avoid
		// loading those children a second time.
		if (expandIds == null) {
			expandIds = new ArrayList<>();
		} else if (this.rootNode.getId() != null) {
			// remove 移除根节点
			expandIds = expandIds.stream().filter(x -> x != null && !x.equals(String.valueOf(rootNode.getId())))
					.collect(Collectors.toList());
		}

		boolean rootVisable = this.handler.isRootVisable();
		List<ITreeNode> needInsertNode = new ArrayList<>(16);
		if (rootVisable) {
			needInsertNode.add(this.rootNode);
		}
		// 根节点的子节点
		List<ITreeNode> children = this.rootNode.getChildren();
		if (children != null) {
			needInsertNode.addAll(children);
		}

		// isCreate is true, so rows are appended with batchCreateNewEntryRow rather than inserted
		// at row 0.
		insertRow(0, entryGrid, needInsertNode, true);

		this.view.updateView(this.handler.getEntryKey());

		if (this.handler.cacheRootAfterInit()) {
			// 缓存根节点
			this.view.getPageCache().put("cacheRoot", SerializationUtils.serializeToBase64(this.rootNode));
		}

		// 查询记录中已展开的节点
		List<Integer> rowIndexs = new ArrayList<>();
		DynamicObjectCollection objs = null;
		// Each pass loads the first row whose id is remembered and not yet loaded, so nested nodes
		// come up in later passes; with expandIds [A, A1] and A at row 0, pass one loads A's
		// children, which brings in A1's row for pass two.
		for (int i = 0; i < expandIds.size(); i++) {
			int row = -1;
			if (objs == null) {
				objs = this.view.getModel().getEntryEntity(this.handler.getEntryKey());
			}
			for (int j = 0; j < objs.size(); j++) {
				if (expandIds.contains(objs.get(j).getString("id"))) {
					row = j;
					if (!rowIndexs.contains(Integer.valueOf(row))) {
						rowIndexs.add(Integer.valueOf(row));
						break;
					}
					row = -1;
				}
			}

			if (row >= 0) {
				Map<String, Object> map = new HashMap<>();
				map.put("rowkey", Integer.valueOf(row));
				map.put("id", objs.get(row).get("id"));
				entryGrid.loadChildrenData(map);
				// Reset so the next pass rereads the entry rows, which may now include the
				// children just loaded.
				objs = null;
			}
		}
		// The two validation list forms stay collapsed; other forms reopen the recorded rows, and
		// with nothing recorded the first row is expanded and selected.
		if (!rowIndexs.isEmpty()) {
			// 校验列表不按记录展开节点
			if (this.view.getEntityId().equals("eb_datavalidationlist") || this.view.getEntityId().equals("eb_datavalidationlist_nbg")) {
				entryGrid.setCollapse(true);
				entryGrid.selectRows(focusRowIndex);
			} else {
				entryGrid.expandOne(rowIndexs.stream().mapToInt(Integer::intValue).toArray());
				entryGrid.selectRows(focusRowIndex);
			}
		} else if (children != null) {
			entryGrid.setCollapse(true);
			entryGrid.expandOne(0);
			entryGrid.selectRows(0);
		}
	}

	/**
	 * Only the entry rows are removed; rootNode and page cache values stay as they are.
	 */
	public void clearTree() {
		this.dataModel.deleteEntryData(this.handler.getEntryKey());
	}

	/**
	 * 加载当前树节点的子节点
	 */
	public void queryTreeNodeChildren(final TreeNodeEvent treeNodeEvent) {
		String entryKey = ((TreeEntryGrid) treeNodeEvent.getSource()).getEntryKey();
		int rowIndex = treeNodeEvent.getRowKey();
		DynamicObject row = this.dataModel.getEntryRowEntity(entryKey, rowIndex);
		long nodeId = row.getLong("id");
		TreeEntryGrid entryGrid = this.view.getControl(this.handler.getEntryKey());
		// The node is looked up by the row's id in the in-memory tree under rootNode, not
		// reloaded.
		ITreeNode  currentNode = LazyTreeUtils.getChildNodeByNodeId(nodeId, this.rootNode);
		List<ITreeNode> needInsertNode = new ArrayList<>(16);
		// A leaf adds no rows, but the view is still refreshed and the row selected.
		if (!currentNode.isLeaf()) {
			needInsertNode.addAll(currentNode.getChildren());
		}
		// 插入查询到的节点信息
		if (!needInsertNode.isEmpty()) {
			insertRow(rowIndex, entryGrid, needInsertNode, false);
		}
		// 刷新表体数据
		this.view.updateView(this.handler.getEntryKey(), rowIndex);
		// 选中当前子节点
		entryGrid.selectRows(rowIndex, false);
	}


	/**
	 * 分页加载子节点，每页1000个
	 */
	public void queryPageTreeNodeChildren(ITreeNode parentNode, int rowIndex, Map<String, Set<String>> dataLockData,
										  String modelId, QFilter qFilter, Boolean isSearch) {
		// 获取树列表控件
		TreeEntryGrid entryGrid = this.view.getControl(this.handler.getEntryKey());
		List<ITreeNode> needInsertNode = new ArrayList<>(16);
		if (!parentNode.isLeaf()) {
			// off is the page number derived from the children already held; with 2000 children
			// off is 2, buildPageTree is asked for that page, and skipping 2000 inserts only the
			// children past the ones already shown. parentNode must be an EntityTree and modelId
			// must parse as a long.
			int off = parentNode.getChildren().size() / 1000;
			DataLockUtils.buildPageTree((EntityTree) parentNode, Long.parseLong(modelId), dataLockData, qFilter, off, isSearch);
			needInsertNode.addAll((Collection) parentNode.getChildren().stream().skip(off * 1000).collect(Collectors.toList()));
		}
		if (!needInsertNode.isEmpty()) {
			int count = dataModel.getEntryRowCount("entryentity");
			// A rowIndex at or past the row count of entryentity means the rows are appended
			// rather than inserted.
			if (rowIndex >= count) {
				// 表示从顶层进行展开子节点
				insertRow(rowIndex, entryGrid, needInsertNode, true);
			} else {
				insertRow(rowIndex, entryGrid, needInsertNode, false);
			}
		}
		// 刷新表体数据
		this.view.updateView(this.handler.getEntryKey(), rowIndex);
	}



	/**
	 * 按名称搜索
	 *
	 * @param searchEnterEvent
	 */
	public void search(SearchEnterEvent searchEnterEvent) {
		String searchText = searchEnterEvent.getText();

		// Null or whitespace-only text shows a tip and leaves any cached search unchanged.
		if (searchText == null || searchText.trim().equals("")) {
			this.view.showTipNotification(ResManager
					.loadKDString("请输入要搜索的内容", "EbDataPermPlugin_26", "epm-eb-formplugin", new Object[0]));
			return;
		}

		List<Long> matchedNodes = LazyTreeUtils.searchMember(this.rootNode, searchText, this.handler);
		if (matchedNodes.isEmpty()) {
			// 无检索结果时，显示悬浮泡泡提示框
			this.view.showTipNotification(
					ResManager.loadKDString("暂无相关数据", "EbDataPermPlugin_28", "epm-eb-formplugin", new Object[0]));
			return;
		}

		// The first match is focused and index 0 is cached under the handler's key, which is where
		// searchSkip starts from.
		Long matchNodeId = matchedNodes.get(0);
		this.focusMatchNode(matchNodeId);
		// 缓存正查询到的信息列表以及当前所在的索引
		SearchInfo searchInfo = new SearchInfo(0, matchedNodes);
		this.view.getPageCache().put(handler.getSearchCacheKey(), SerializationUtils.serializeToBase64(searchInfo));
	}

	private void focusMatchNode(Long matchNodeId) {
		// The handler returns the chain from the top ancestor down; the last entry is selected and
		// the others are expanded.
		List<ITreeNode> superNodes = this.handler.findNodeCascadeSuper(matchNodeId, this.rootNode);
		// 找到需要展开的表格中对应的序号，并加载节点
		if (superNodes != null && superNodes.size() > 0) {
			DynamicObjectCollection allRows = this.dataModel.getEntryEntity(this.handler.getEntryKey());
			int[] matchIndexs = new int[superNodes.size()];
			int index = 0;
			int i;
			int beginIndex = 0;
			ITreeNode node = superNodes.get(index);
			// One forward pass matches the chain in order, so each ancestor's row must come after
			// the previous one's; index counts how many already have rows, and beginIndex is the
			// deepest such row.
			for (i = 0; i < allRows.size(); i++) {
				DynamicObject doj = allRows.get(i);
				if (node.getId().longValue() == doj.getLong("id")) {
					matchIndexs[index] = i;
					beginIndex = i;
					index++;
					if (index >= superNodes.size()) {
						node = null;
						break;
					}
					node = superNodes.get(index);
				}
			}

			TreeEntryGrid entryGrid = this.view.getControl(this.handler.getEntryKey());
			// Part of the chain has no rows yet, so the missing levels are inserted beneath the
			// deepest row found.
			if (node != null && index > 0) {
				List<ITreeNode> needInsertNode = new ArrayList<>(16);
				// Fills needInsertNode and the remaining matchIndexs entries, counted from
				// beginIndex.
				getNeedInsertNode(superNodes, matchIndexs, index - 1, needInsertNode, beginIndex);
				if (!needInsertNode.isEmpty()) {
					this.insertRow(matchIndexs[index - 1], entryGrid, needInsertNode, false);
				}
				this.view.updateView(this.handler.getEntryKey());
			}
			entryGrid.selectRows(matchIndexs[matchIndexs.length - 1]);
			// All but the last index are expanded, which opens every ancestor of the selected
			// match.
			int[] copys = Arrays.copyOf(matchIndexs, matchIndexs.length - 1);
			entryGrid.expandOne(copys);
		}
	}

	/**
	 * 检索左移
	 */
	public void searchBefore() {
		this.searchSkip(-1);
	}


	/**
	 * 检索右移
	 */
	public void searchNext() {
		this.searchSkip(1);
	}

	/**
	 * 检索移动
	 *
	 * @param skipStep
	 */
	private void searchSkip(int skipStep) {
		String matchInfoStr = this.view.getPageCache().get(handler.getSearchCacheKey());
		if (matchInfoStr == null) {
			this.view.showTipNotification(ResManager
					.loadKDString("请先输入内容并按回车键进行搜索", "EbDataPermPlugin_14", "epm-eb-formplugin", new Object[0]));
			return;
		}

		SearchInfo searchInfo = (SearchInfo) SerializationUtils.deSerializeFromBase64(matchInfoStr);
		int matchIndex = searchInfo.getCurrentMatchIndex();
		matchIndex += skipStep;

		List<Long> matchNodes = searchInfo.getMatchNodes();

		// An out-of-range step leaves the cached index unchanged, so pressing again at either end
		// shows the same tip.
		if (matchIndex < 0) {
			// 已经是第一条记录时，显示悬浮泡泡提示框
			this.view.showTipNotification(
					ResManager.loadKDString("当前选中的是第一条内容", "EbDataPermPlugin_16", "epm-eb-formplugin", new Object[0]));

		} else if (matchIndex >= matchNodes.size()) {
			// 已经是最后一条记录时，显示悬浮泡泡提示框
			this.view.showTipNotification(
					ResManager.loadKDString("当前选中的是最后一条内容", "EbDataPermPlugin_17", "epm-eb-formplugin", new Object[0]));
		} else {
			Long nodeId = matchNodes.get(matchIndex);
			this.focusMatchNode(nodeId);
			searchInfo.setCurrentMatchIndex(matchIndex);
			view.getPageCache().put(handler.getSearchCacheKey(), SerializationUtils.serializeToBase64(searchInfo));
		}
	}
	/**
	 * 表格动态插入表格
	 *
	 * @param rowIndex
	 * @param entryGrid
	 * @param needInsertNode
	 * @param isCreate
	 */
	private void insertRow(int rowIndex, TreeEntryGrid entryGrid, List<ITreeNode> needInsertNode, boolean isCreate) {
		if (needInsertNode.isEmpty()) {
			return;
		}
		// Rows are created between beginInit and endInit and only filled afterwards.
		this.dataModel.beginInit();
		int[] indexs;
		// When the handler caches row indexes, rows are always appended and rowIndex is ignored.
		if (handler.needCacheRowIndex()) {
			indexs = this.dataModel.batchCreateNewEntryRow(handler.getEntryKey(), needInsertNode.size());
		} else if (isCreate) {
			indexs = this.dataModel.batchCreateNewEntryRow(handler.getEntryKey(), needInsertNode.size());
		} else {
			indexs = this.dataModel.batchInsertEntryRow(handler.getEntryKey(), rowIndex, needInsertNode.size());
		}

		this.dataModel.endInit();
		// 为插入的表格进行填充
		for (int i = 0; i < indexs.length; i++) {
			DynamicObject row = this.dataModel.getEntryRowEntity(this.handler.getEntryKey(), indexs[i]);
			handler.fillEntryRow(indexs[i], row, needInsertNode.get(i));
		}
		// New rows start collapsed until their own children are loaded.
		entryGrid.collapse(indexs);
	}

	/**
	 * 按顺序返回各级节点的待插入的子节点
	 * @param superNodes 查询到的当前选中节点的各级父节点的数组，顺序从上到下，从父到子，如1,11,111
	 * @param matchIndexs 当前选中节点的各级父节点数组各级节点在表格中的所在行index数组
	 * @param index 当前查询到的梯队
	 * @param needInsertNode 返回的结果 也是从上到下返回的
	 * @param beginIndex
	 */
	private void getNeedInsertNode(List<ITreeNode> superNodes, int[] matchIndexs, int index, List<ITreeNode> needInsertNode, int beginIndex) {
		// All of currNode's children go into one flat list, and the next ancestor's children are
		// added right after it. For a parent at row 5 with children [a, b, c] where b is next: b
		// gets 5 + 2 = 7, b's children b1 and b2 get offsets 8 and 9, and c gets 10. beginIndex
		// stays the same through the recursion because every offset is counted from the one start
		// row.
		ITreeNode currNode = superNodes.get(index ++);
		ITreeNode nextNode = index < superNodes.size() ? superNodes.get(index) : null;
		List<ITreeNode> children = currNode.getChildren();
		// A leaf contributes no rows even though its children list was read.
		if (currNode.isLeaf()) {
			return;
		}
		for (ITreeNode treeNode : children) {
			needInsertNode.add(treeNode);
			if (treeNode.equals(nextNode)) {
				matchIndexs[index] = beginIndex + needInsertNode.size();
				// Recursion stops at the last ancestor, so the match's own children are not added.
				if (index < superNodes.size() - 1) {
					// 如果当前项被查询到，计算当前项距离首行的距离
					getNeedInsertNode(superNodes,matchIndexs,index, needInsertNode, beginIndex);
				}
			}
		}

	}
}
