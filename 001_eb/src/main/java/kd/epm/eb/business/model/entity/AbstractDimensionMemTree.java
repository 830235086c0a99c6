/*
 * Builds an in-memory tree of dimension members for a model and writes it out as platform dynamic
 * objects. The constructor and setDimension make sure the dimension is held as a DynamicObject by
 * converting any other component through its own initToDyna. Each node's initToDyna stamps the
 * current user and time, converts the node through an inner DimensionMember, then defers to the
 * interface default. actionSaveTreeMemAndOlap walks the tree depth-first from this node,
 * converting each member number only once, then saves the dimension object before the collected
 * objects.
 */
package kd.epm.eb.business.model.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.interfaces.IDimensionComponent;
import kd.epm.eb.model.interfaces.IInitSpecialTree;
import kd.epm.eb.model.interfaces.ISaveTreeAndOlap;

public abstract class AbstractDimensionMemTree implements IDimensionComponent, ISaveTreeAndOlap, IInitSpecialTree{

	private static final long serialVersionUID = 1L;
	
	private List<AbstractDimensionMemTree> children = new ArrayList<>(); // 成员树
	/**
	 * Generated when the node is built and generated again by readResolve, so a deserialized node
	 * never keeps its serialized id.
	 */
	private Long id = GlobalIdUtil.genGlobalLongId(); // 不取快照中的id了
	
	protected Object dimension; // 维度
	
	protected DynamicObject model; // 模型
	
	private String name; //成员名称
	private String nameKey; //成员nameKey(多语言兼容)
	private String number; //成员编码
	private String aggoprt;
	
	private Long parent = 0L;
	private boolean isleaf = true;
	private int dseq = 1;
	private int level = 1;
	private String longnumber;
	private String membersource = MemberSourceEnum.PRESET.getIndex(); // 默认预置
	private String status = "C";
	private String enable = "1"; // 启用
	private DynamicObject creator;
	private DynamicObject modifier;
	private Date createtime;
	private Date modifytime;
	private String storagetype;
	
	public AbstractDimensionMemTree() {	}
	
	public AbstractDimensionMemTree(DynamicObject model, Object dimension) {
		this.model = model;
		this.dimension = dimension;
		// 如果不是动态对象 才尝试初始化
		checkDyn(dimension);
	}
	
	/**
	 * A non-DynamicObject dimension must implement IDimensionComponent or the cast throws
	 * ClassCastException; a null dimension fails the instanceof test and then throws
	 * NullPointerException on initToDyna.
	 */
	private final void checkDyn(Object dimension) {
		if (!(dimension instanceof DynamicObject)) { // 如果不是动态对象 则初始化
			this.dimension = ((IDimensionComponent) dimension).initToDyna();
		}
	}
	
	/**
	 * Carries this node's name, number, dimension and model into a DimensionMember so that member
	 * can be converted in turn.
	 */
	private class DimensionMem extends DimensionMember {
		public DimensionMem() {
			this.setName(AbstractDimensionMemTree.this.name);
			this.setNumber(AbstractDimensionMemTree.this.number);
			// Converts again here because the protected dimension field can be assigned directly
			// without going through setDimension.
			AbstractDimensionMemTree.this.checkDyn(AbstractDimensionMemTree.this.dimension);
			this.setDimension(AbstractDimensionMemTree.this.dimension); // 已经是动态对象了
			this.setModel(AbstractDimensionMemTree.this.model);
		}
	}
	
	@Override
	public String getDynaEntityname() {
		// Requires dimension to already be a DynamicObject; a node built with the no-argument
		// constructor and no setDimension call has a null dimension and throws here.
		return ((DynamicObject) dimension).getString("membermodel");
	}

	@Override
	public DynamicObject initToDyna() {
		// Audit fields must be filled before the interface default runs.
		initDimensionMem();
		return IDimensionComponent.super.initToDyna();
	}
	
	@Override
	public void initSpecialTrees() { // 初始树
		
	}
	
	/**
	 * 初始化维度成员树
	 */
	private void initDimensionMem() {
		// The creator object carries only the current user id, and modifier shares that same
		// instance. Each call overwrites any creator, modifier or times set earlier through the
		// setters.
		creator = BusinessDataServiceHelper.newDynamicObject("bos_user");
		creator.set("id", UserUtils.getUserId());
		modifier = creator;
		// Create and modify times are the same instant.
		createtime = modifytime = TimeServiceHelper.now();
		(new DimensionMem()).initToDyna();
	}

	@Override
	public void actionSaveTreeMemAndOlap() { // 随着保存事件保存Olap和树
		List<DynamicObject> dotmembertrees = new ArrayList<>();
		Map<String, DynamicObject> dotmembers = new HashMap<>();
		List<String> numbers = new ArrayList<>(); // 保存成员的编码数组
		DynamicObject dimensionobj = (DynamicObject) getDimension();
		
		iteratorTrees(this, dotmembertrees, dotmembers, numbers);
		
		numbers.remove("CNone");
		numbers.remove("ICNone");
		numbers.remove("PRONone");
		numbers.remove("BPNone");
		numbers.remove("MBNone");
		numbers.remove("PJNone");
		numbers.remove("VNone");
		
		// Saves run in order: the dimension object, then the member map, then the converted tree
		// nodes.
		SaveServiceHelper.save(new DynamicObject[] { dimensionobj }); // 维度模板
		SaveServiceHelper.save(dotmembers.values().toArray(new DynamicObject[0]));
		SaveServiceHelper.save(dotmembertrees.toArray(new DynamicObject[0]));
	}
	
	/**
	 * Pre-order recursion: a node is handled before its children, in list order.
	 */
	private void iteratorTrees(AbstractDimensionMemTree tree, List<DynamicObject> dotmembertrees, Map<String, DynamicObject> dotmembers, List<String> numbers) {
		saveData(tree, dotmembertrees, dotmembers, numbers);
		for (Iterator<AbstractDimensionMemTree> btree = tree.getChildren().iterator(); btree.hasNext();) {
			AbstractDimensionMemTree atree = btree.next();
			iteratorTrees(atree, dotmembertrees, dotmembers, numbers);
		}
	}
	
	/**
	 * Deduplicates by member number: a later node with an already recorded number is not
	 * converted, but iteratorTrees still visits that node's children.
	 */
	private void saveData(AbstractDimensionMemTree tree, List<DynamicObject> dotmembertrees, Map<String, DynamicObject> dotmembers, List<String> numbers) {
		if (numbers.contains(tree.getNumber())) {
			return;
		}
		
		// Polymorphic call, so a subclass's initToDyna is used, and the audit fields are refreshed
		// for every converted node.
		DynamicObject dot = tree.initToDyna(); // 添加及更新
		numbers.add(tree.getNumber());
		// Entity dimension: member "A01" records both "A01" and "<Entity number>_A01", so a later
		// node numbered with that composite is skipped. The root member with the Entity number and
		// "RatePreset" get no composite.
		if (((DynamicObject) tree.getDimension()).getString("number").equals(SysDimensionEnum.Entity.getNumber())) {
			if (!tree.getNumber().equals(SysDimensionEnum.Entity.getNumber()) 
					&& !tree.getNumber().equals("RatePreset")) {
				numbers.add(SysDimensionEnum.Entity.getNumber() + "_" + tree.getNumber());
			}
		} else if (((DynamicObject) tree.getDimension()).getString("number").equals(SysDimensionEnum.Metric.getNumber())) {
			// Metric members of currency or rate data type are forced to 2 decimal places on the
			// converted object, whatever decimalnum the node held.
			if (MetricDataTypeEnum.CURRENCY.getIndex().equals(dot.getString("datatype")) 
					|| MetricDataTypeEnum.RATE.getIndex().equals(dot.getString("datatype"))) {
				dot.set("decimalnum", 2);
			}
		}
		dotmembertrees.add(dot);
	}
	
	public List<AbstractDimensionMemTree> getChildren() {
		return children;
	}

	public void setChildren(List<AbstractDimensionMemTree> children) {
		this.children = children;
	}

	public String getAggoprt() {
		return aggoprt;
	}
	
	public void setAggoprt(String aggoprt) {
		this.aggoprt = aggoprt;
	}

	public Object getDimension() {
		return dimension;
	}
	
	public DynamicObject getModel() {
		return model;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNameKey(String nameKey) {
		this.nameKey = nameKey;
	}
	
	public String getNameKey() {
		return nameKey;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Long getParent() {
		return parent;
	}

	public void setParent(Long parent) {
		this.parent = parent;
	}

	public boolean getIsleaf() {
		return isleaf;
	}

	public void setIsleaf(boolean isleaf) {
		this.isleaf = isleaf;
	}

	public int getDseq() {
		return dseq;
	}

	public void setDseq(int dseq) {
		this.dseq = dseq;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getLongnumber() {
		return longnumber;
	}

	public void setLongnumber(String longnumber) {
		this.longnumber = longnumber;
	}

	public void setDimension(Object dimension) {
		this.dimension = dimension;
		checkDyn(dimension);
	}

	public void setModel(DynamicObject model) {
		this.model = model;
	}
	
	public Long getId() {
		return id;
	}
	
	/**
	 * Java serialization calls this on the restored object; returning this keeps the instance and
	 * only replaces its id.
	 */
	public Object readResolve() {
		this.id = GlobalIdUtil.genGlobalLongId();
		return this;
	}
	
	public String getMembersource() {
		return membersource;
	}

	public void setMembersource(String membersource) {
		this.membersource = membersource;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}

	public DynamicObject getCreator() {
		return creator;
	}

	public void setCreator(DynamicObject creator) {
		this.creator = creator;
	}

	public DynamicObject getModifier() {
		return modifier;
	}

	public void setModifier(DynamicObject modifier) {
		this.modifier = modifier;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public Date getModifytime() {
		return modifytime;
	}

	public void setModifytime(Date modifytime) {
		this.modifytime = modifytime;
	}

	public void setId(Long id) {
		this.id = id;
	}
	
	public String getStoragetype() {
		return storagetype;
	}

	public void setStoragetype(String storagetype) {
		this.storagetype = storagetype;
	}

	/**
	 * Depth-first pre-order search that returns the first node whose number equals treeNumber, or
	 * null if none matches. A null treeNumber throws NullPointerException. Each child must be an
	 * AbstractDimensionMemTree or the cast fails. Reassigning the parameter inside the loop has no
	 * effect outside this call.
	 */
	protected AbstractDimensionMemTree searchTree(AbstractDimensionMemTree roottreemodel, String treeNumber) {
		if (treeNumber.equals(roottreemodel.getNumber())) {
			return roottreemodel;
		}
		
		AbstractDimensionMemTree truetree = null;
		for (IDimensionComponent child : roottreemodel.getChildren()) {
			roottreemodel = (AbstractDimensionMemTree) child;
			truetree = searchTree(roottreemodel, treeNumber);
			if (truetree != null) {
				break;
			}
		}
		
		return truetree;
	}
}
