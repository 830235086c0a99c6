/*
 * Represents one dimension view as a member tree, loaded on demand from the view-member entity. A
 * view gets its header from an eb_dimensionview row, either by id or through the setters. For any
 * view that is not a system view, it must then receive its model and dimension before init runs.
 * init skips system-source views and views already loaded. Otherwise initData, holding a lock on
 * the class, loads the view's member rows, translates each row's parent from a view-member id to a
 * dimension-member id, and hands the members to buildMemberTree before setInit(true) and
 * afterInit.
 */
package kd.epm.eb.common.cache.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

public abstract class AbstractView extends AbstractTree {
	
	private static final Log log = LogFactory.getLog(AbstractView.class);
	
	/**
	 * The id constructor does not fill model or dimension; initData throws NullPointerException
	 * while either of them, or its id, is null.
	 */
	private Model model = null;
	public void setModel(Model model) {
		this.model = model;
	}
	public Model getModel() {
		return model;
	}
	
	private Dimension dimension = null;
	public void setDimension(Dimension dimension) {
		this.dimension = dimension;
	}
	public Dimension getDimension() {
		return dimension;
	}
	
	/*整数实体(eb_dimensionview)字段：视图来源 1：系统视图*/
	private String source = null;
	public void setSource(String source) {
		this.source = source;
	}
	public String getSource() {
		return source;
	}
	
	/*整数实体(eb_dimensionview)字段：视图用途 0：编辑视图 1：分析视图*/
	private String usage = null;
	public void setUsage(String usage) {
		this.usage = usage;
	}
	public String getUsage() {
		return usage;
	}
	
	public boolean isEditView(){
		return StringUtils.equals(USAGE_EDIT, getUsage());
	}
	
	public boolean isAnalyseView(){
		return StringUtils.equals(USAGE_ANALYSE, getUsage());
	}
	
	private Long baseViewId = null;
	public Long getBaseViewId() {
		return baseViewId;
	}
	public void setBaseViewId(Long baseViewId) {
		this.baseViewId = baseViewId;
	}

	/**
	 * Columns that the id constructor reads from eb_dimensionview; baseview.id yields the base
	 * view id.
	 */
	public static final String VIEW_FIELDS = "id,number,name,source,usage,version,baseview.id";
	public static final String SYS_SOURCE = "1";
	public static final String USAGE_EDIT = "0";
	public static final String USAGE_ANALYSE = "1";
	
	
	public boolean checkHasSysView(){
		return StringUtils.equals(SYS_SOURCE, getSource());
	}
	
	public static boolean checkHasSysView(DynamicObject view) {
		return view != null && StringUtils.equals(SYS_SOURCE, view.getString("source"));
	}
	
	public static boolean checkHasEditView(DynamicObject view) {
		return view != null && StringUtils.equals(USAGE_EDIT, view.getString("usage"));
	}
	
	public AbstractView() {
		super();
	}

	/**
	 * Loads the view header through the cache and throws KDBizException when no row has this id;
	 * only header fields are set here, and the members load later in initData.
	 */
	public AbstractView(Long viewId) {
		DynamicObject view = BusinessDataServiceHelper.loadSingleFromCache(viewId, 
				"eb_dimensionview", VIEW_FIELDS);
		if(view == null) {
			throw new KDBizException(ResManager.loadResFormat("视图不存在，视图id为：%1", "AbstractView_0", 
					"epm-eb-common", viewId));
		}
		
		setId(view.getLong("id"));
		setName(view.getString("name"));
		setNumber(view.getString("number"));
		this.source = view.getString("source");
		this.usage = view.getString("usage");
		this.baseViewId = view.getLong("baseview.id");
		setVersion(view.getLong("version"));
	}
	
	@Override
	protected void init() {
		// System views return here without loading any members.
		if(checkHasSysView()) {
			return;
		}
		
		if(isInit()) {
			return;
		}
		
		// The lock is on the class, so initData calls made through init run one at a time for
		// every view. initData checks isInit again inside the lock, so a thread that waited does
		// not reload a view another thread has just built.
		synchronized (AbstractView.class) {
			initData();
		}
	}
	
	protected void initData() {
		if(getId() == null) {
			throw new NullPointerException("view init error. viewId is null.");
		}
		
		if(getModel() == null || getModel().getId() == null) {
			throw new NullPointerException("view init error. model is null.");
		}
		
		if(getDimension() == null || getDimension().getId() == null) {
			throw new NullPointerException("view init error. dimension is null.");
		}
		
		LogStats stats = new LogStats("budget-data-log : ");
		stats.addInfo("begin buildMembers.");
		stats.addInfo("model number = " + getModel().getNumber());
		stats.addInfo("dimension number = " + getDimension().getNumber());
		stats.addInfo("view id = " + getId());
		
		if(isInit()) {
			stats.addInfo("initData is end.");
			log.info(stats.toString());
			return;
		}
		
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "=", this.getModel().getId()));
		builder.add(new QFilter("dimension", "=", this.getDimension().getId()));
		builder.add(new QFilter("view", "=", this.getId()));
		
		List<Member> members = new ArrayList<>();
		// Rows are filtered by model, dimension and view together. A null result passes an empty
		// list to buildMemberTree, and the view is still marked loaded.
		Map<Object, DynamicObject> objects = 
				BusinessDataServiceHelper.loadFromCache("eb_viewmember", 
						"id, memberid, name, number, longnumber, level, parent.id, aggoprt,dseq,disable", 
						builder.toArrays());
		
		if(objects != null) {
			members = Lists.newArrayListWithExpectedSize(objects.size());
			
			// 视图成员id -> 维度成员id
			Map<Long, Long> viewIdMap = Maps.newHashMapWithExpectedSize(objects.size());
			// First pass: every row goes into viewIdMap before any parent is resolved, because a
			// child row may come before its parent. Example: rows {id 500, memberid 9000} and {id
			// 501, memberid 9001, parent.id 500} give {500→9000, 501→9001}.
			Iterator<DynamicObject> iterator = objects.values().iterator();
			
			while(iterator.hasNext()) {
				DynamicObject obj = iterator.next();
				viewIdMap.put(obj.getLong("id"), obj.getLong("memberid"));
			}
			
			for (DynamicObject obj : objects.values()) {
				Long id = obj.getLong("memberid");
				// parent.id points at a view-member row, so it is translated to that row's
				// dimension member id. In the example, member 9001 gets parent 9000; a parent not
				// found in this view gives 0.
				Long parentId = viewIdMap.get(obj.getLong("parent.id"));
				Member source = null;
				Member member = createMember();
				member.setId(id);
				member.setName(obj.getString("name"));
				member.setNumber(obj.getString("number"));
				member.setLongNumber(obj.getString("longnumber"));
				member.setLevel(obj.getInt("level"));
				member.setParentId((parentId == null ? 0 : parentId));
				member.setAggType(obj.getString("aggoprt"));
				member.setSeq(obj.getInt("dseq"));
				member.setDisable(obj.getBoolean("disable"));
				
				// The creator is copied from the dimension's own member with the same id, when the
				// dimension has one.
				source = this.dimension.getMember(id);
				if(source != null) {
					member.setCreator(source.getCreator());
				}
				// VId keeps the view-member row id alongside the dimension member id.
				if(member instanceof ViewMember) {
					((ViewMember)member).setVId(obj.getLong("id"));
				}
				members.add(member);
			}
		}
		
		buildMemberTree(members, stats);
		
		stats.addInfo("member size = " + getRefMember().size());
		stats.addInfo("end buildMembers.");
		log.info(stats.toString());
		
		// The view is marked loaded only after the tree is built, so an exception above leaves it
		// unloaded and the next init runs initData again.
		setInit(true);
		afterInit();
	}
	
	@Override
	protected Member createMember() {
		return new ViewMember(this.dimension);
	}
	
	@Override
	protected void clear() {
		super.clear();
	}
	
	@Override
	protected boolean canLoadVirtualMember() {
		return isEditView();
	}
	@Override
	protected Long getDimIdByVirtualMember() {
		return getDimension().getId();
	}
	@Override
	public String getDimNum() {
		return getDimension().getDimNum();
	}
}
