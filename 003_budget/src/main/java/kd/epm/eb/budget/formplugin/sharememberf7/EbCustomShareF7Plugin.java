/*
 * Drives a member-selection dialog for one dimension of a model. It shows a left tree of members,
 * a paged grid on the right listing members under the focused tree node, and a list of picked
 * items. afterCreateNewData builds the tree from member rows, optionally with share members, and
 * narrows it by the dimRang scope conditions, a permission id set, and the rootid and filter
 * parameters. It then caches the tree in the page cache together with an id-to-data map. Tree
 * clicks, searches, the getall checkbox, page size and the paging buttons all relist or page the
 * grid from that cached tree, while grid selection events keep a cached id list in step. btnok
 * returns that list to the parent view as selected rows and closes.
 */
package kd.epm.eb.budget.formplugin.sharememberf7;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.util.DimensionUtil;
import kd.epm.eb.business.utils.EPMTreeUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.MemberEntity;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.ebSpread.common.util.StringUtil;

public class EbCustomShareF7Plugin extends AbstractFormPlugin implements TreeNodeClickListener,
		SearchEnterListener, SelectRowsEventListener, F7SelectedListRemoveListener{

	
	/**
	 * Key of the grid entry in use and prefix of its field names, for example entrysingle_id.
	 * initialize switches it to entrymutil for multi-select, so every later grid read and write
	 * follows that choice.
	 */
	private String entryKey="entrysingle";
    /**
     * Set from the show parameter in initialize. In single-select mode, selection changes and tree
     * clicks replace the cached selection instead of adding to it.
     */
    private boolean isMulti = false;
    /**
     * Custom parameter key holding a member id whose parent becomes the head passed to the tree
     * builder in buildLeftTree.
     */
    public static final String ROOTID="rootid";//基准页范围选择根节点

	
	/**
	 * Hooks tree clicks, search entry, the four paging images, the OK button and both remove
	 * events of the picked list to this plugin. The grid's row-selection listener is attached in
	 * initialize, because the grid key is only decided there.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
        TreeView treeView=this.getLeftTreeControl();
        treeView.addTreeNodeClickListener(this);
        Search search= this.getControl("searchap1");
        search.addEnterListener(this);
        this.addClickListeners("img_first","img_pre","img_next",
        		"img_last","btnok");
        F7SelectedList selectedList= this.getControl("f7selectedlistap");
        selectedList.addF7SelectedListRemoveListener(this);
        // Both remove listeners land in RemoveClick, and removeSelectRow clears the whole
        // selection when the event param is null.
        selectedList.addF7SelectedListRemoveAllListener(this);
        


	}
	
	/**
	 * Turns the grid's old and new row sets into changes to the cached id list, then pushes names
	 * for the resulting ids into the picked list. Row numbers are page-relative, so only rows on
	 * the current page are added or removed; ids chosen on other pages stay in the cache.
	 */
	@Override
	public void selectRowsChange(SelectRowsEvent evt) {
		List<Integer> newSelectRows=evt.getNewRows();
		List<Integer> oldSelectRows=evt.getOldRows();
		// Set differences of row indices: old [0,2] and new [2,3] give added [3] and removed [0].
		List<Integer> addRows=newSelectRows.stream().filter(num -> !oldSelectRows.contains(num)).collect(Collectors.toList());
		List<Integer> removeRows=oldSelectRows.stream().filter(num -> !newSelectRows.contains(num)).collect(Collectors.toList());
		List<Long> selectMembIds=null;
	    // Multi-select builds on the cached ids. Single-select starts empty, so only the newly
	    // added row survives.
	    if(this.isMulti){
	    	selectMembIds = this.getSelectedMembIds();
	    }
	    else{
	    	selectMembIds=new ArrayList<>();
	    }
		IDataModel dataModel=this.getModel();
		DynamicObject row=null;
		if(!addRows.isEmpty()){
			for(Integer rowNum:addRows){
				row = dataModel.getEntryRowEntity(this.entryKey, rowNum);
			    selectMembIds.add(row.getLong(this.entryKey +"_id"));
		    }
	    }
		if(!removeRows.isEmpty()){
			for(Integer rowNum:removeRows){
				row=dataModel.getEntryRowEntity(this.entryKey, rowNum);
				// getLong yields a primitive long, which cannot narrow to int, so this resolves to
				// remove(Object) and deletes the id value rather than a list position.
				selectMembIds.remove(row.getLong(this.entryKey +"_id"));
			}
		}
		
		List<ValueTextItem> vlist=new ArrayList<>();
		F7SelectedList list= this.getControl("f7selectedlistap");
		if(!selectMembIds.isEmpty()){
			//取得所有成员的缓存
			Map<String,Map<String,String>> allMembs =this. getCacheNodeMap();
			Map<String,String> m=null;
			ValueTextItem item=null;
			// Names come from the map cached by cacheNodeMap. Ids absent from it, such as
			// caller-passed ids outside the built tree, are left out of the picked list but still
			// kept in the cache.
			for(Long membId:selectMembIds){
				m=allMembs.get(String.valueOf(membId));
				if(m!=null){
					// The text is the stored name, which getMemberList formats as number, a blank
					// line, then name.
					item=new ValueTextItem(String.valueOf(membId),m.get("name"));
					vlist.add(item);
				}
			}
		}
		list.addItems(vlist);
		// Written after the picked list is updated; getSelectedMembIds reads it back on the next
		// event.
		this.cacheSelectedMembIds(selectMembIds);
	}
	
	//取得所有成员
		private Map<Long,MemberEntity> getAllMemb(){
			// Loads every member of the dimension (id, parent, number, dseq) from its member tree
			// entity, plus share members from eb_dimsharemember under the same model and dimension
			// filter. It then links each member to its parent so queryMemberByRange can walk
			// children. Members whose parent is not in the map stay unlinked but remain in the
			// map.
			Map<Long,MemberEntity> members=new HashMap<>(16);
			MemberEntity memb=null;
			String dimNumber = getDimensionNum();
			Long modelId= getModelId();
			QFBuilder qf = new QFBuilder("model", "=", modelId);
			qf.add("dimension.number", "=", dimNumber);
			// Uses this class's own number-to-entity lookup, which falls back to the user-defined
			// member tree for numbers that are not system dimensions.
			String memberModel = getMemberTreemodelByNumber(dimNumber);
			if (SysDimensionEnum.AuditTrail.getMemberTreemodel().equals(memberModel)) {
				//移除掉一些没用的节点
				qf.add("number", "not in", Arrays.asList("ADJE","CWP","ManualJournal","AutoJournal"));
			}
			String selectFileds="id,number,parent,dseq";
			DataSet dataSet= QueryServiceHelper.queryDataSet(this.getClass().getName(), 
					memberModel,selectFileds, qf.toArray(), null);
			Row row=null;
			while(dataSet.hasNext()){
				row=dataSet.next();
				Long id=row.getLong("id");
				memb=new MemberEntity(id,row.getLong("parent"),null,row.getString("number"),0,row.getInteger("dseq"));
				members.put(id, memb);
			}
			dataSet.close();
			
			//获取共享成员
			DataSet dataSet1= QueryServiceHelper.queryDataSet(this.getClass().getName(), 
			        "eb_dimsharemember",selectFileds, qf.toArray(), null);
		    while(dataSet1.hasNext()){
		        row=dataSet1.next();
		        Long shareMemid=row.getLong("id");
		        memb=new MemberEntity(shareMemid,row.getLong("parent"),null,row.getString("number"),0,row.getInteger("dseq"));
		        members.put(shareMemid, memb);
		    }
		    dataSet1.close();
			
			//生成成员树
			if(!members.isEmpty()){
				// Linking runs only after both queries have filled the map, so a child read before
				// its parent still finds it.
				members.values().forEach(member ->{
					MemberEntity parent = members.get(member.getParentId());
					if(parent != null) {
						parent.getChilds().add(member);
					}
				});
			}
			
			return members;
		}
		
		//查询出的维度成员范围
		private List<Long> queryMemberByRange(String range,MemberEntity member,Map<Long,MemberEntity> allMembs){
			// Expands one scope condition into member ids by range code, using the linked map from
			// getAllMemb. 20 gives direct children and 30 the member plus its direct children. 40
			// and 50 give what member.iterate(20, ...) visits, without and with the member itself.
			// 60 and 70 give the parent's children, without and with the member. 90 gives visited
			// leaves and 110 visited non-leaves, both excluding the member. Unknown codes and a
			// member missing from the map give an empty list.
			if(member == null)return new ArrayList<>(16);
			List<Long> childrenId;
			Long id = member.getId();
			switch(range) {
				case "20":
					childrenId = new ArrayList<>();
					member.getChilds().forEach(memb -> {
						childrenId.add(memb.getId());
					});
				    break;
				case "30":
					childrenId = new ArrayList<>();
					childrenId.add(member.getId());
					member.getChilds().forEach(memb -> {
						childrenId.add(memb.getId());
					});
					break;
				case "40":{
					childrenId = new ArrayList<>();
					member.iterate(20, memb ->{
						childrenId.add(memb.getId());
					});
					// getId returns an object id, so remove(Object) is chosen and the member's own
					// id is dropped by value.
					childrenId.remove(member.getId());
					break;
				}
				case "50":
					childrenId = new ArrayList<>();
					member.iterate(20, memb ->{
						childrenId.add(memb.getId());
					});
					break;
				case "60":{
					MemberEntity parent = allMembs.get(member.getParentId());
					childrenId = new ArrayList<>();
					parent.getChilds().forEach(memb ->{
						if(!memb.getId().equals(member.getId())) {
							childrenId.add(memb.getId());
						}
					});
					break;
				}
				case "70":{
					MemberEntity parent = allMembs.get(member.getParentId());
					childrenId = new ArrayList<>();
					parent.getChilds().forEach(memb ->{
						childrenId.add(memb.getId());
					});
					break;
				}
				case "90":
					childrenId = new ArrayList<>();
					member.iterate(20, memb ->{
						if(memb.getChilds().isEmpty() && !memb.getId().equals(id)) {
							childrenId.add(memb.getId());
						}
					});
					break;
				
				case "110":
					childrenId = new ArrayList<>();
					member.iterate(20, memb ->{
						if(!memb.getChilds().isEmpty() && !memb.getId().equals(id)) {
							childrenId.add(memb.getId());
						}
					});
					break;
			
				default :
					childrenId = new ArrayList<>();
			
			}
			return childrenId;
		}
	
	/**
	 * Reads the dimRang custom parameter, a JSON array of objects, into a list of maps whose scope
	 * and id entries getNeedDimensionMap reads. A missing or empty parameter yields an empty list.
	 */
	@SuppressWarnings({"unchecked","rawtypes"})
	private List getDimmensionRang() {
		String memberlist=(String) this.getView().getFormShowParameter().getCustomParam("dimRang");
		if(StringUtils.isNotEmpty(memberlist)){
			return SerializationUtils.fromJsonStringToList(memberlist, Map.class);
		}
		return new ArrayList<>();
	}
	
	/**
	 * Reads the Base64-serialized id list written by cacheSelectedMembIds, or returns a new empty
	 * list when nothing is cached yet. Each call deserializes a fresh list, so a caller's edits
	 * only persist once it calls cacheSelectedMembIds.
	 */
	@SuppressWarnings("unchecked")
	public List<Long> getSelectedMembIds(){
		String cacheStr=this.getPageCache().get("selectMembIds");
		List<Long> membIds=null;
		if(cacheStr!=null){
			membIds=(List<Long>)SerializationUtils.deSerializeFromBase64(cacheStr);
		}
		else{
			membIds=new ArrayList<>();
		}
		return membIds;
	}
	
	/**
	 * Overwrites the whole selection entry; paths that change the selection end here.
	 */
	public void cacheSelectedMembIds(List<Long> membIds){
		this.getPageCache().put("selectMembIds", SerializationUtils.serializeToBase64(membIds));
	}
	
	/**
	 * Wraps each cached id in a ListSelectedRow. When the needNameAndNum parameter is present with
	 * any value, it also fills name, number and a copy of the node data from the cached node map;
	 * the name is the composite number-blank-line-name text. With an empty selection nothing is
	 * returned, but the view still closes.
	 */
	public void setReturnData(){
	    List<Long> selectMembIds=this.getSelectedMembIds();
	    if(!selectMembIds.isEmpty()){//不为空 返回选中项
	        ListSelectedRowCollection selectedRows=new ListSelectedRowCollection();
	        ListShowParameter listShowParameter=(ListShowParameter)this.getView().getFormShowParameter();
	        //获取是否需要返回名称和编码
            Object needNameAndNum = listShowParameter.getCustomParam("needNameAndNum");
	        for(Long membId:selectMembIds){
	            selectedRows.add(new ListSelectedRow(membId));
	        }
	      //补充返回数据的名称、编码
	        if(needNameAndNum!=null){
	            Map<String,Map<String,String>> membs =this.getCacheNodeMap();
	            for(ListSelectedRow row:selectedRows){
	                // Rows whose id is not in the node map are returned with only the primary key.
	                Map<String,String> memb=membs.get(String.valueOf(row.getPrimaryKeyValue()));
	                if(memb != null) {
	                    row.setName(memb.get("name"));
	                    row.setNumber(memb.get("number"));
	                    Map<String,Object> dataMap = new HashMap<>(memb);
	                    row.setDataMap(dataMap);
	                }
	            }
	        }
	        this.getView().returnDataToParent(selectedRows);
	    }
	    this.getView().close();
	}
	
	/**
	 * Decides single or multi mode before any grid access. The grid key chosen here is the one the
	 * selection listener is attached to and that every later entry read uses.
	 */
	@Override
	public void initialize() {
		super.initialize();
		this.isMulti=((ListShowParameter)this.getView().getFormShowParameter()).isMultiSelect();
		if(this.isMulti){
			//多选
			this.entryKey="entrymutil";
		}
		EntryGrid entryGrid=this.getControl(this.entryKey);
		entryGrid.addSelectRowsListener(this);
	}
	
	public TreeView getLeftTreeControl(){
		TreeView treeView= this.getControl("treeview1");
		return treeView;
	}
	
	public BillList getRightListControl(){
		BillList billList=this.getControl("billlistap");
		return billList;
	}
	
	/**
	 * Order matters here. The tree and node map must be cached before the grid is filled, and the
	 * caller's ids must be cached before refleshRightList marks matching rows. getall is forced on
	 * so the first listing uses the walk argument 20 from the focused root.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
	    this.getModel().setValue("getall", Boolean.TRUE);
		this.buildLeftTree();
		this.initEntity();
		this.cacheSelectIdsOnInit();
		this.refleshRightList(true);

	}
	
	//初始化 缓存传入的selectIds
	public void cacheSelectIdsOnInit(){
		// Seeds the selection cache with the primary keys of the rows the caller passed in. Each
		// key is cast to Long, so callers must pass Long keys.
		ListShowParameter listShowParameter=(ListShowParameter)this.getView().getFormShowParameter();
		List<Long> selectMembIds=new ArrayList<>();
		for(ListSelectedRow row:listShowParameter.getListSelectedRowCollection()){
	     	selectMembIds.add((Long)row.getPrimaryKeyValue());
	    }
		this.cacheSelectedMembIds(selectMembIds);
	}
	
	public void initEntity(){
		// Only the multi-select case changes visibility; single-select leaves it untouched.
		if(this.entryKey.equals("entrymutil")){
			this.getView().setVisible(Boolean.FALSE, "entrysingle");
			this.getView().setVisible(Boolean.TRUE, "entrymutil");
		}
	}

    
    /**
     * Collects the ids allowed by the dimRang conditions: scope 10 adds the given id as is, and
     * any other scope expands it through queryMemberByRange. The result may hold duplicates. An
     * empty result, whether from no conditions or from conditions matching nothing, makes
     * buildLeftTree drop every member.
     */
    private List<Long> getNeedDimensionMap() {
        List<Long> childIds=new ArrayList<>();
        List<Long> containsId=new ArrayList<>();
        List<Map<String,String>> memberList=getDimmensionRang();
        if(memberList.isEmpty()) {
        	return containsId; 	 
        }
        //取得所有成员
        Map<Long,MemberEntity> allMembs = this.getAllMemb();
        for(Map<String, String> memberCondition:memberList) {
            // Clearing the previous list is harmless because its ids were already copied into
            // containsId.
            childIds.clear();
        	String range=memberCondition.get("scope");
        	//仅成员本身
       		if("10".equals(range)){
       		    // Scope 10 is not checked against the loaded members, so an id outside the
       		    // dimension is still returned and simply matches no row later.
       		    childIds.add(Long.valueOf(memberCondition.get("id")));
       		}
       		else{
				MemberEntity member = allMembs.get(Long.valueOf(memberCondition.get("id")));
				childIds = queryMemberByRange(range,member,allMembs);
       		}
       		containsId.addAll(childIds);
        }
        
        return containsId;
    }
	
    /**
     * 构建左侧成员树
    **/
    public void buildLeftTree(){
        // Builds the left tree in stages. It loads member rows, keeps those in the dimRang range,
        // drops rows whose memberid is in the permission id set, and attaches the rest under a
        // synthetic root 0. It then prunes by the filter parameter, expands, and caches the tree,
        // its focused id and an id-to-data map for later grid fills and name lookups.
        TreeView tree=this.getLeftTreeControl();
        Long dimensionId=this.getDimensionId();
        DynamicObjectCollection dcs = getPresetMemberDoc(dimensionId);
        // Fetched before filtering. delNoPermMember removes rows whose memberid is in this set, so
        // a share row follows the set membership of the member it points to.
        Set<Long> noPermMembIds=DimMembPermHelper.getPermMembIds(this.getDimensionNum(), this.getModelId(), 0L, DataPermTypeEnum.READ, false);
        List<Long> rangeMemb=getNeedDimensionMap();
        if(rangeMemb.size()>0) {
        	// Keeps only rows whose id is in the range list, preserving the level and dseq order.
        	dcs.removeIf(e ->!rangeMemb.contains(e.getLong("id")));
        }
        else {
        	dcs.clear();
        	this.getView().showTipNotification(ResManager.loadKDString("成员范围内不存在可用成员。", "EbCustomShareF7Plugin_1", "epm-eb-budget", new Object[0]));
        }
        //删除没有权限的成员
        List<Map<String,String>> menberList=this.getMemberList(dcs);
        this.delNoPermMember(menberList, noPermMembIds);
        
        TreeNode membertree=new TreeNode();
        membertree.setId("0");
        membertree.setText(ResManager.loadKDString("全部成员", "EbCustomShareF7Plugin_0", "epm-eb-budget", new Object[0]));
        // Rows are ordered by level then dseq, so the first row's parent is used as the head under
        // which the tree builder attaches members. With no rows the head is 0.
        String headId = menberList.isEmpty() ? "0" : menberList.get(0).get("parentid");
        
        //处理维度范围选择，基准页面选择的节点为最大范围
        if(this.getView().getFormShowParameter().getCustomParam(ROOTID)!=null) {
        	 long rootId=(long)this.getView().getFormShowParameter().getCustomParam(ROOTID);
        	 //取得根节点id
        	 DynamicObject oo=QueryServiceHelper.queryOne(this.getMemberModel(),"parent.id", new QFilter[] {new QFilter("id","=",rootId)});
        	 if(oo!=null) {
        	 headId=oo.getString("parent.id");
        	 }
        }
        EPMTreeUtils.setEntryNodeWithBreak(membertree, menberList, headId);
        //按传入的成员过滤
        List<String> filter = (List<String>) this.getView().getFormShowParameter().getCustomParam("filter");
        if(filter != null) {
        	membertree = EPMTreeUtils.filterTree(membertree, p ->{
        		return filter.contains(p.getId());
        	});
        }
        if(membertree == null) {
        	membertree=new TreeNode();
            membertree.setId("0");
            membertree.setText(ResManager.loadKDString("全部成员", "EbCustomShareF7Plugin_0", "epm-eb-budget", new Object[0]));
        }
        

        tree.addNode(membertree);
        //特殊维度的多选成员F7只展开到第二级
        if(DimensionUtil.isExpand2SecondLevel4MultiMemberF7(this.getMemberModel())){
            tree.expand(membertree.getId());
            if(membertree.getChildren() != null)
                membertree.getChildren().forEach(c -> {
                    if(c.getChildren() != null && c.getChildren().size() > 0){
                        tree.expand(c.getId());
                    }
                });
        }else{
            //统一展开父成员节点
            EPMTreeUtils.spreadAllNode(membertree);
        }
        // The root is focused because refleshRightList reads the focused id to decide where
        // listing starts.
        tree.focusNode(membertree);
        this.cacheLeftNodeId(membertree.getId());
        this.cacheLeftTree(membertree);
        this.cacheNodeMap(membertree);
    }
    
    
    /**
     * 根据维度编号取成员树表
     */
    public static String getMemberTreemodelByNumber(String number) {
    	// Linear scan over the system dimension enum by number. Any other number maps to
    	// epm_userdefinedmembertree, and a null number throws on equals.
    	for (SysDimensionEnum se : SysDimensionEnum.values()) {
			if (number.equals(se.getNumber())) {
				return se.getMemberTreemodel();
			}
		}
		// 取默认
		return "epm_userdefinedmembertree";
    }
    
    //将左侧树的节点数据缓存为id到数据的映射
  	  private void cacheNodeMap(TreeNode root) {
  		// Flattens the tree into id to node data and stores it as JSON under allMember; the root 0
  		// is included with whatever data it carries.
  		Map<String,Map<String,String>> map=new HashMap<>(16);
  		getNode(root,map);
  		this.getPageCache().put("allMember", SerializationUtils.toJsonString(map));
  	  }  	  
  	  
  	 /**
  	  * Returns an empty map before cacheNodeMap has run, so lookups then find nothing rather than
  	  * failing.
  	  */
  	 private Map<String,Map<String,String>> getCacheNodeMap(){
  	    String str=this.getPageCache().get("allMember");
  	    Map<String,Map<String,String>> map =new HashMap<>(16);
  	    if(StringUtils.isNotEmpty(str)) {
  	    	map=SerializationUtils.fromJsonString(str, Map.class);
  	    }
  	    return map;
  	  }
  	  
  	  @SuppressWarnings({"unchecked"})
  	  private void getNode(TreeNode root,Map<String,Map<String,String>> map) {
  		  if(root == null) {
  			  return;
  		  }
  		  Map<String, String> data=(Map<String, String>)root.getData();
  		  map.put(root.getId(), data);
  		  if(root.getChildren()!=null) {
  			  List<TreeNode> children=root.getChildren();
  			  for(TreeNode child:children) {
  				  getNode(child,map);
  			  }
  		  }	  
  	  }
    
    private String getMemberModel() {
        // Uses the enum's own lookup, unlike getAllMemb, which uses the static method of this
        // class.
        return SysDimensionEnum.getMemberTreemodelByNumber(this.getDimensionNum());
    }
    
   //把查询结果转换为Map结构
  	public List<Map<String, String>> getMemberList(DynamicObjectCollection dcs){
  		// Turns member rows into string maps for the tree builder. name is stored as number, a
  		// blank line, then name; pageTurn and refleshRightList split on the blank line to show
  		// only the name. For example, number A01 and name Cash give A01, a blank line, Cash, and
  		// the grid shows Cash. Through the query aliases, plain rows carry their own id and 0 as
  		// memberid and sharememberid, while share rows carry the pointed member and their own id.
  		List<Map<String, String>> menberList=new ArrayList<>();
  		if(dcs!=null && dcs.size()>0) {
  			for(DynamicObject task :dcs) {
  				Map<String,String> memberMap=new HashMap<>();
  				memberMap.put("id", task.get("id").toString());
  				memberMap.put("number",task.getString("number"));
  				memberMap.put("name",task.getString("number")+"\n\n"+task.getString("name"));
  				memberMap.put("parentid", task.get("parent").toString());
  				memberMap.put("storagetype", task.getString("storagetype"));
  				memberMap.put("isleaf", task.getString("isleaf"));
  				memberMap.put("level", task.getString("level"));
  				memberMap.put("dseq", task.getString("dseq"));
  				memberMap.put("memberid", task.getString("memberid"));
  				memberMap.put("sharememberid",task.getString("sharememberid"));
  				menberList.add(memberMap);
  			}
  		}
  		return menberList;
  	}
  	
	/**
	 * 通过权限匹配，剔除没有权限的成员数据
	 */
	protected void delNoPermMember(List<Map<String, String>> menberList, Set<Long> noPermIds) {
		// When the current model is in the user's limited model set, nothing is removed and
		// rootuser is flagged in the page cache. Otherwise each row whose memberid is in noPermIds
		// is removed in place through the iterator. A null or empty set removes nothing.
		Long modelid = this.getModelId();
		Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
		if (modelIds.contains(modelid)) {
			this.getPageCache().put("rootuser", "true");
			return;
		}

		if (noPermIds != null && !noPermIds.isEmpty()) {
			Iterator<Map<String, String>> permIt = menberList.iterator();

			Long membId = null;
			while (permIt.hasNext()) {
				Map<String, String> map = permIt.next();
				// memberid must parse as a number; for share rows it is the referenced member's
				// id.
				membId = Long.valueOf(map.get("memberid"));

				if (noPermIds.contains(membId)) {
					permIt.remove();
				}
			}
		}
	}
    
	/** 根据维度id获取成员数据，需要时追加共享成员
	 *  
	 * @param dimensionid 维度id
	 * @return 成员数据
	 */
	protected DynamicObjectCollection getPresetMemberDoc(Long dimensionid ){
		// Queries members of the dimension with the list filters from the show parameter, ordered
		// by level then dseq, and appends share members when isContainShare holds. The share query
		// uses only the dimension filter, with the audit-trail exclusion, not the list filters,
		// and its rows get the share tag appended to their name. The entity branch also drops
		// offset entries and does not cache storage types.
		ListShowParameter showParameter = (ListShowParameter)this.getView().getFormShowParameter();
		List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
	    String entityName = SysDimensionEnum.getMemberTreemodelByNumber(this.getDimensionNum());
	    String memberFields = "id,name,number,parent,storagetype,longnumber,level,dseq,isleaf,id as memberid,'0' as sharememberid";

        // Mirrors memberFields with the alias roles swapped, so both row kinds expose the same
        // columns to getMemberList.
        String shareMemberFields = "id,id as sharememberid,name,number,parent,storagetype,longnumber,level,dseq,isleaf,memberid";
        QFilter filter1=new QFilter("dimension", "=",  dimensionid);
	    //审计调整科目 只获取有实际意义的节点
	    if ("epm_audittrialmembertree".equals(entityName)) {
	    	filter1.and(new QFilter("number", "not in", Arrays.asList("ADJE","CWP","ManualJournal","AutoJournal")));
	    }
	    List<QFilter>filters=new ArrayList<>(16);
	    filters.add(filter1);
	    if(qFilters!=null){
	    	filters.addAll(qFilters); 
	    }
	    String orderBys="level,dseq";  //排序规则 级次 序号
	    // The default tag text begins with a blank line. Splitting a tagged name on blank lines
	    // therefore still yields the plain name at index 1, with the tag at index 2.
	    String tag= ResManager.loadKDString("\n\n（共享）","EbCustomShareF7Plugin_2", "epm-eb-budget", new Object[0]);
	    
		// Entity members need isoffsetentry to filter out offset nodes, which the generic field
		// list lacks.
		if ("epm_entitymembertree".equals(entityName)) {
			memberFields += ",isoffsetentry";
		    DynamicObjectCollection query = QueryServiceHelper.query(entityName, memberFields, filters.toArray(new QFilter[0]), orderBys);
			//手动剔除专用节点
			query.removeIf(dy -> {
				return dy.getBoolean("isoffsetentry");
			});
			//判断是否添加共享成员
	        if(this.isContainShare()){
	        	 DynamicObjectCollection shareMembers= QueryServiceHelper.query("eb_dimsharemember", shareMemberFields,new QFilter[]{filter1}, orderBys);
				if(shareMembers != null && shareMembers.size() > 0){
                    shareMembers.forEach(e-> e.set("name",e.getString("name")+tag));
					query.addAll(shareMembers);
				}
	        }
			return query;
		}
		
		DynamicObjectCollection members= QueryServiceHelper.query(entityName, memberFields, filters.toArray(new QFilter[0]), orderBys);
		//缓存成员的存储类型
		this.cacheStoragetypeMap(members);
		
		//判断是否添加共享成员
        if(this.isContainShare()){
        	 DynamicObjectCollection shareMembers= QueryServiceHelper.query("eb_dimsharemember", shareMemberFields,new QFilter[]{filter1}, orderBys);
     		if(shareMembers != null && shareMembers.size() > 0){
                shareMembers.forEach(e->e.set("name",e.getString("name")+tag));
     			members.addAll(shareMembers);
     		}
        }
		return members;
	}
	
	/**
	 * Stores id to storage type as JSON under storagetypemap. It runs before share rows are
	 * appended, so only regular members are included.
	 */
	private void cacheStoragetypeMap(DynamicObjectCollection members) {
		Map<Long, String> map = new HashMap<>(16);
		for (DynamicObject member : members) {
			map.put(member.getLong("id"), member.getString("storagetype"));
		}
		this.getPageCache().put("storagetypemap", SerializationUtils.toJsonString(map));
	}

    
    /**
     * getall and page-size changes relist from the focused node without touching the selection.
     * pageinput changes page the cached list. The exception is the set to 1 done by initPagePanel,
     * flagged with isinit, because refleshRightList has already filled page 1.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propKey=e.getProperty().getName();
        switch(propKey){
            case "getall":
            case "page_size_select" :{
            	this.refleshRightList(false);
            	break;
            }
            case "pageinput" :{
            	// Page numbers of 0 or less are ignored.
            	int newPageNum=(int) e.getChangeSet()[0].getNewValue();
            	//如果页码小于等于0 则跳出
            	if(newPageNum > 0){
            		//初始化时 如果页码为1 则跳过
            		if(newPageNum==1 && this.getPageCache().get("isinit")!=null){
            		}
            		else{
            			// Clearing isinit makes a later return to page 1 by the user actually
            			// page.
            			this.getPageCache().remove("isinit");
            			this.pageTurn(newPageNum);
            		}
       	        }
       	    	break;
            }
            default:break;
        }     
    }
	
	/**
	 * The paging buttons and btnok all need the cached current page, total count and page size. If
	 * any is missing the handler returns, so OK does nothing before refleshRightList has stored
	 * them.
	 */
	@Override
	public void click(EventObject evt) {
		Control control=(Control)evt.getSource();
		String clickKey=control.getKey();
		String currentPageStr=this.getPageCache().get("currentPage");
		String allCountStr=this.getPageCache().get("allCount");
		String pageSizeStr=(String)this.getModel().getValue("page_size_select");
		if(currentPageStr == null || allCountStr == null || pageSizeStr == null){
			return ;
		}
		int currentPage=Integer.parseInt(currentPageStr);
		int allCount=Integer.parseInt(allCountStr);
		int pageSize=Integer.parseInt(pageSizeStr);
		
		switch(clickKey){
			case "img_first":this.firstPage(currentPage, allCount, pageSize);break;
			case "img_pre":this.prePage(currentPage, allCount, pageSize);break;
			case "img_next":this.nextPage(currentPage, allCount, pageSize);break;
			case "img_last":this.lastPage(currentPage, allCount, pageSize);break;
			case "btnok":this.setReturnData();break;
			default:break;
		}

	}
	
	//下一页
	public void nextPage(int currentPage,int allCount,int pageSize){
		// Page count is the ceiling of allCount over pageSize. 45 rows at 20 per page give 45/20+1
		// = 3. 40 rows give 3, then minus one for the zero remainder, so 2. Setting pageinput
		// triggers propertyChanged, which does the actual paging.
		int allPage=allCount / pageSize + 1;
		if(allCount % pageSize == 0){
			allPage--;
		}
		if(currentPage + 1 <=allPage){
			this.getModel().setValue("pageinput", currentPage+1);
		}
	}
	
	//前一页
	public void prePage(int currentPage,int allCount,int pageSize){
		// Only moves when past page 1; pageinput's change handler does the paging.
		if(currentPage>1){
			this.getModel().setValue("pageinput", currentPage-1);
		}
	}
	
	//首页
	public void firstPage(int currentPage,int allCount,int pageSize){
		// Setting page 1 here pages normally, unless isinit is still set from initPagePanel, in
		// which case the change handler skips it since page 1 is already shown.
		if(currentPage>1){
			this.getModel().setValue("pageinput", 1);
		}
	}
	
	//末页
	public void lastPage(int currentPage,int allCount,int pageSize){
		// Same ceiling as nextPage; with zero rows the page count is 0 and nothing moves.
		int allPage=allCount / pageSize + 1;
		if(allCount % pageSize == 0){
			allPage--;
		}
		if(currentPage < allPage){
			this.getModel().setValue("pageinput", allPage);
		}
	}
	
	/**
	 * Refills the grid with one page of the cached searchMatch list and re-marks rows whose ids
	 * are in the selection cache. The row count is pageSize except on the last page. For 45
	 * matches at 20 per page, page 3 gives sub = 45 - 60 = -15, so 20 - 15 = 5 rows starting at
	 * index 40. pageinput's data scope from updatePageSize keeps the page within the list.
	 */
	@SuppressWarnings("unchecked")
	public void pageTurn(int newPageNum){
		int pageSize=Integer.parseInt((String)this.getModel().getValue("page_size_select"));
		String cacheStr=this.getPageCache().get("searchMatch");
		if(cacheStr != null){
			List<TreeNode> searchMatchMemb=(List<TreeNode>)SerializationUtils.deSerializeFromBase64(cacheStr);
			if(!searchMatchMemb.isEmpty()){
				IDataModel dataModel=this.getModel();
				dataModel.deleteEntryData(this.entryKey);
				//取得余量，用于确定最后一页跳转的数量
				int sub = searchMatchMemb.size() - (newPageNum * pageSize);
				int membCounts=sub<0?pageSize+sub:pageSize;
				dataModel.batchCreateNewEntryRow(this.entryKey, membCounts);
				DynamicObject row=null;
				TreeNode memb=null;
				String idFile=this.entryKey +"_id";
				String nameFile=this.entryKey +"_name";
				String numberFile=this.entryKey +"_number";
				String storageFile = this.entryKey +"_storagetype";
				//设置开始索引
				int beginIndex=(newPageNum-1)*pageSize;
				//标识已选项
				List<Long> selectMembIds=this.getSelectedMembIds();
				List<Integer> rowNums=new ArrayList<>();
				Map<String,String> data =null;
				
				for(int i=0;i<membCounts;i++){
					row=dataModel.getEntryRowEntity(this.entryKey, i);
					memb=searchMatchMemb.get(beginIndex+i);
					if(selectMembIds.contains(Long.parseLong(memb.getId()))){
						// Indices are page-relative, matching the row numbers selectRowsChange
						// later receives.
						rowNums.add(i);
					}
					data=(Map<String,String>)memb.getData();
				    row.set(idFile, Long.parseLong(memb.getId()));
					// Index 1 of the split is the bare name, dropping the number and any share
					// tag.
					row.set(nameFile, data.get("name").split("\n\n")[1]);
					row.set(numberFile, data.get("number"));
					row.set(storageFile, data.get("storagetype"));
				}
				this.getView().updateView(this.entryKey);
				//选择
			    if(rowNums.size()>0){
			    	int rowIndexs[]=new int[rowNums.size()];
				    for(int i=0;i<rowNums.size();i++){
				    	rowIndexs[i]=rowNums.get(i);
				    }
					EntryGrid entryGrid=this.getControl(this.entryKey);
					// The first selected row also becomes the focused row.
					entryGrid.selectRows(rowIndexs, rowIndexs[0]);
			    }
			    // Stored only after a fill, so click computes the next move from the page actually
			    // shown.
			    this.getPageCache().put("currentPage", String.valueOf(newPageNum));
			}
		}
	}
	
	/**
	 * Relists the grid from page 1. It collects nodes under the focused tree node, filters by the
	 * search text, resets the paging panel, fills the first page and marks selected rows. It then
	 * caches the full match list, currentPage 1 and allCount for pageTurn and click. When
	 * selectLeftMemb is true in single-select mode, the focused node itself becomes the selection.
	 */
	@SuppressWarnings("unchecked")
	public void refleshRightList(boolean selectLeftMemb){
		TreeView treeView=this.getLeftTreeControl();
	    String leftNodeId=treeView.getTreeState().getFocusNodeId();
	    boolean isAll=(boolean)this.getModel().getValue("getall");
	    String searchKey=this.getPageCache().get("searchField");
	    TreeNode root=this.getLeftTreeCache();
	    if(root == null){
	        return ;
	    }
	    // The focused id is looked up in the cached tree; an id not found there leaves the list
	    // empty.
	    TreeNode node=root.getTreeNode(leftNodeId, 20);
	    List<TreeNode> listMemb=new ArrayList<>(16);
	    if(node!=null){
		    // The walk argument is 1 with getall off and 20 with it on; node 0, the synthetic
		    // root, is never listed.
		    if(!isAll){
				node.iterate(1, child -> {
					//排除系统全部
					if(!"0".equals(child.getId())) {
						listMemb.add(child);
					}
				});
		    }
		    else{
				node.iterate(20, child -> {
					if(!"0".equals(child.getId())) {
						listMemb.add(child);
					}
				});
		    }
	    }
	    if(searchKey!=null && searchKey.trim().length()>0){
	    	String searchFile=searchKey.trim();
	    	// Plain case-sensitive substring match on node text.
	    	listMemb.removeIf(child -> !child.getText().contains(searchFile));
	    }
	    int pageSize=Integer.parseInt((String)this.getModel().getValue("page_size_select"));
		int allMembCount=listMemb.size();
		// Ceiling of count over page size: 45 and 20 give 3, and 0 gives 0.
		int maxSize=allMembCount / pageSize + 1;
		if(allMembCount % pageSize == 0 ){
			maxSize--;
		}
		//更新分页面板
		this.initPagePanel(allMembCount, maxSize);
	    IDataModel iDataModel=this.getModel();
	    iDataModel.deleteEntryData(this.entryKey);
	    if(allMembCount>0){
	    	// Creates at most one page of rows.
	    	iDataModel.batchCreateNewEntryRow(this.entryKey, (pageSize < allMembCount)?pageSize:allMembCount);
	    	DynamicObject row=null;
	    	TreeNode memb=null;
	    	List<Long> selectMembIds=null;
	    	if(!this.isMulti && selectLeftMemb){
	    		selectMembIds=new ArrayList<>();
	    		// The focused id replaces the selection. For the root this is 0, which matches no
	    		// listed row.
	    		selectMembIds.add(Long.valueOf(Long.parseLong(leftNodeId)));
	    	}
	    	else{
	    		selectMembIds=this.getSelectedMembIds();
	    	}
			List<Integer> rowNums=new ArrayList<>();
			Map<String,String> data =null;
			String idFile=this.entryKey +"_id";
			String nameFile=this.entryKey +"_name";
			String numberFile=this.entryKey +"_number";
			String storageFile = this.entryKey +"_storagetype";
	    	for(int rowIndex=0;rowIndex<pageSize&&rowIndex<allMembCount;rowIndex++){
	    		row=iDataModel.getEntryRowEntity(this.entryKey, rowIndex);
	    		memb=listMemb.get(rowIndex);
				if(selectMembIds.contains(Long.parseLong(memb.getId()))){
					rowNums.add(rowIndex);
				}
				data=(Map<String,String>)memb.getData();
			    row.set(idFile, memb.getId());
				row.set(nameFile, data.get("name").split("\n\n")[1]);
				row.set(numberFile, data.get("number"));
				row.set(storageFile, data.get("storagetype"));
	    	}
	    	
	    	this.getView().updateView(this.entryKey);
	    	//选择
		    if(rowNums.size()>0){
		    	int rowIndexs[]=new int[rowNums.size()];
			    for(int i=0;i<rowNums.size();i++){
			    	rowIndexs[i]=rowNums.get(i);
			    }
			    EntryGrid entryGrid=this.getControl(this.entryKey);
				entryGrid.selectRows(rowIndexs, rowIndexs[0]);
		    }
		    //点击节点时自动选择节点存入缓存
		    if(!this.isMulti && selectLeftMemb){
		    	// If the focused node is not on the first page, or is the root, the single
		    	// selection is cleared rather than kept.
		    	if(rowNums.isEmpty()){
		    		selectMembIds.clear();
		    	}
		    	this.cacheSelectedMembIds(selectMembIds);;
		    }
	    }
	    // Written on every call, so pageTurn and click always work from the latest listing, even
	    // an empty one.
	    this.getPageCache().put("searchMatch", SerializationUtils.serializeToBase64(listMemb));
        this.getPageCache().put("currentPage", "1");
        this.getPageCache().put("allCount", String.valueOf(listMemb.size()));
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}

	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Re-marks cached ids in the grid on the first bind only; the firsttime flag stops later
		// binds from reapplying the selection.
		if(this.getPageCache().get("firsttime")==null){
			List<Long> selectIds=this.getSelectedMembIds();
	        this.selectRowsOnEntity(selectIds);
	        this.getPageCache().put("firsttime", "true");
		}
	}
	
	//更新页面板参数
	public void initPagePanel(int allSize,int maxSize){
		// pageNum is the same ceiling as maxSize. isinit is set before pageinput goes to 1, so the
		// resulting change event skips pageTurn.
		int pageSize=Integer.parseInt((String)this.getModel().getValue("page_size_select"));
		int pageNum=allSize/pageSize+1;
		if(allSize%pageSize==0){
			pageNum--;
		}
		//如果下面初始化页码为1 则让翻页不进行操作
		this.getPageCache().put("isinit", "true");
		this.getModel().setValue("allpage", pageNum);//设置总页数
		this.getModel().setValue("pageinput", 1);//设置当前页
		//更新最大页码控制区域
		this.updatePageSize(maxSize);
	}
	
	//更新页码最大值
	public void updatePageSize(int maxSize){
    	// Replaces pageinput's control metadata with an integer field limited to 1..maxSize, e.g.
    	// [1,3] for 45 rows at 20 per page. With no rows the range reads [1,0].
    	FieldAp fieldAp = new FieldAp();
    	fieldAp.setKey("pageinput");
    	IntegerField field = new IntegerField();
        field.setKey("pageinput");
        fieldAp.setField(field);
        field.setDataScope("[1,"+maxSize+"]");
        this.getView().updateControlMetadata(fieldAp.getKey(), fieldAp.createControl());
	}

	/**
	 * Clicking a node relists its members; in single-select mode the clicked node also becomes the
	 * selection.
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		this.refleshRightList(true);
	}
	
	public String getDimensionNum(){
		// The dimension number comes only from the dimensionNum custom parameter and is null when
		// absent.
		ListShowParameter showParameter = (ListShowParameter)this.getView().getFormShowParameter();
        String dimNum=(String)showParameter.getCustomParam("dimensionNum");
   	    return dimNum;
	}
	
	private Long getDimensionId(){
		// An id cached under the page key dimension takes precedence. Otherwise the id is looked
		// up in epm_dimension by model and number, and an empty member tree name for the number
		// gives 0.
		if(this.getPageCache().get("dimension")!=null){
			Long dimensionId=Long.parseLong(this.getPageCache().get("dimension"));
			return dimensionId;
		}
		String dimensionNum=this.getDimensionNum();
		String membertree=SysDimensionEnum.getMemberTreemodelByNumber(dimensionNum);
		if(StringUtils.isEmpty(membertree)){
			return 0L;
		}
		QFilter qFilter=new QFilter("model", "=", this.getModelId());
		QFilter qFilter1=new QFilter("number", "=", dimensionNum);
		DynamicObject dimension=QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter[]{qFilter,qFilter1});
		return dimension.getLong("id");
	}
	
	public Long getModelId(){
		// The model parameter may be a String or a Long. Its absence raises a business exception,
		// so every query depending on the model fails at this point.
		ListShowParameter showParameter = (ListShowParameter)this.getView().getFormShowParameter();
        Object model=showParameter.getCustomParam("model");
        Long modelId=null;
        if(model==null){
        	throw new KDBizException(ResManager.loadKDString("获取体系失败。", "EbCustomShareF7Plugin_3", "epm-eb-budget", new Object[0]));
        }
        else{
        	modelId=(model instanceof String)?Long.valueOf((String)model):(Long)model;
        }
        return modelId;
	}
	
	public TreeNode getLeftTreeCache(){
		// Throws instead of returning null when no tree is cached.
		String cacheStr=this.getPageCache().get("LeftTreeCache");
		if(cacheStr==null){
			throw new KDBizException(ResManager.loadKDString("获取左树缓存失败。", "EbCustomShareF7Plugin_4", "epm-eb-budget", new Object[0]));
		}
		TreeNode leftTreeNode=(TreeNode)SerializationUtils.deSerializeFromBase64(cacheStr);
		return leftTreeNode;
	}
	
	public void cacheLeftTree(TreeNode leftTreeRoot){
		this.getPageCache().put("LeftTreeCache", SerializationUtils.serializeToBase64(leftTreeRoot));
	}
	
	public void cacheLeftNodeId(String leftTreeNodeId){
		this.getPageCache().put("CacheLeftNodeId", leftTreeNodeId);
	}
	
	
	/**
	 * Stores the search text and relists. The root is focused first, so the match covers the whole
	 * tree rather than the previously focused branch.
	 */
	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		//获取treeroot
		TreeNode leftRoot=this.getLeftTreeCache();
		this.getLeftTreeControl().focusNode(leftRoot);
		this.getPageCache().put("searchField", searchEnterEvent.getText());
		this.refleshRightList(false);
	}

	/**
	 * The event param identifies the removed item and is handed on unchanged.
	 */
	@Override
	public void RemoveClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent) {
		Object param=f7SelectedListRemoveEvent.getParam();
		this.removeSelectRow(param);
	}
	
	/**
	 * A null id clears the selection; a String or Long id removes that one value. Grid marks are
	 * refreshed from the remaining ids before the cache is written.
	 */
	public void removeSelectRow(Object membId){
		List<Long> selectMembs = this.getSelectedMembIds();
		if(membId==null){
			selectMembs.clear();
		}
		else{
			// Ids of any other type would fail the Long cast.
			Long id=(membId instanceof String)?Long.valueOf((String)membId):(Long)membId;
			selectMembs.remove(id);
		}
		//更新右侧表格选中状态
		this.selectRowsOnEntity(selectMembs);
		this.cacheSelectedMembIds(selectMembs);
	}
	
	/**
	 * Marks current grid rows whose id is in the list, and clears all row state when the list is
	 * empty. The grid index is seq minus one, so the row with seq 3 is index 2.
	 */
	public void selectRowsOnEntity(List<Long> selectMembs){
		EntryGrid entryGrid=this.getControl(this.entryKey);
	    DynamicObjectCollection rows = this.getModel().getEntryEntity(this.entryKey);
	    if(selectMembs.size()>0){
	    	List<Integer> rowNums=new ArrayList<>();
	    	for (DynamicObject row : rows) {
				// Only rows on the current page can be marked; ids from other pages stay in the
				// selection cache.
				if (selectMembs.contains(row.getLong(this.entryKey +"_id"))) {
					rowNums.add(row.getInt("seq")-1);
				}
			}
	    	if(rowNums.size()>0){
		    	int rowIndexs[]=new int[rowNums.size()];
			    for(int i=0;i<rowNums.size();i++){
			    	rowIndexs[i]=rowNums.get(i);
			    }
				entryGrid.selectRows(rowIndexs, rowIndexs[0]);
		    }
	    }
	    else{
	    	entryGrid.clearEntryState();
	    }
	}
	
	//判断当前维度是否包含共享成员
		private boolean isContainShare() {
			// Share members are shown for any dimension number isHasShareDim accepts.
			if(!isHasShareDim(this.getDimensionNum())){
				return false;
				
			}
			return true;
		}

		/**
		 * Accepts Account, Entity and any number not among the system dimensions of the ebcommon
		 * enum, and rejects the other system dimensions and empty numbers. This enum is a
		 * different class from the SysDimensionEnum imported at the top.
		 */
		private boolean isHasShareDim(String dimNumber){
			if(StringUtil.isEmptyString(dimNumber)){
				return false;
			}
			List<String> enums=Arrays.asList(kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum.values()).stream().map(kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum::getNumber).collect(Collectors.toList());
			enums.remove(kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum.Account.getNumber());
			enums.remove(kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum.Entity.getNumber());
			if(enums.contains(dimNumber)){
				return false;
			}
			return true;
		}
}
