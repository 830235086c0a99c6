/*
 * Prunes a DynamicObject tree in place by QFilter rules, optionally after cloning it. The dotted
 * filter paths are expanded into all their prefixes, and only properties whose full path is in
 * that set are walked, their values gathered into one shared path-to-value map. Each object level
 * may hold at most one collection property; after the other values of that level are gathered, the
 * rule is checked for the object and then, through recursion, for each collection entry, and
 * failing entries are removed. The check itself is filterByRule, which accepts everything here and
 * is the hook a subclass overrides.
 */
package kd.epm.eb.common.utils.obj;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 订制,属性过滤选择器
 *
 */
public class ObjectFilter {
	
	/**
	 * 属性(过滤器使用的属性)
	 */
	private Set<String> propertys = new LinkedHashSet<String>();

	/**
	 * 过滤对象数据
	 * @param model 对象
	 * @param filters 过滤条件组
	 * @return DynamicObject
	 */
	public DynamicObject filterObject(DynamicObject model, QFilter[] filters, boolean createNew) {
		DynamicObject _model = model;
		if(createNew){
			// If cloning throws, the error is swallowed and the caller's own object is filtered
			// and returned instead of a copy.
			try {
				_model = copyFrom(model);
			} catch (Throwable e) {
				// ignore exception
			}
		}
		this.filterObject(_model, filters);
		return _model;
	}

	/**
	 * 过滤对象数据
	 * @param model 对象
	 * @param filters 过滤条件组
	 */
	protected void filterObject(DynamicObject model, QFilter[] filters) {
		// The path set is an instance field read by isFilterProp, so it must be rebuilt from these
		// filters before the walk starts.
		initPorps(filters);
		// A fresh map and a null prefix start the walk at the root, where clearObjectValueMap
		// empties the map.
		this.filterObject(model, new HashMap<String, Object>(), filters, null);
	}

	/**
	 * 初始化过滤属性
	 * @param filters 过滤规则
	 */
	private void initPorps(QFilter[] filters){
		propertys.clear();
		for (QFilter filter : filters) {
			// Each path adds all its prefixes, e.g. "entries.material.number" adds "entries",
			// "entries.material" and the full path, so the walk can pass through the parent
			// objects to the leaf; the linked set drops duplicates and keeps first-seen order.
			String[] subProps = filter.getProperty().trim().split("[.]");
			StringBuilder p = new StringBuilder(subProps[0]);
			addSubProps(p.toString());
			for (int j = 1; j < subProps.length; j++) {
				p.append(".").append(subProps[j].trim());
				addSubProps(p.toString());
			}
		}
	}
	
	/**
	 * 添加属性
	 */
	private void addSubProps(String property) {
		propertys.add(property);
	}
	
	/**
	 * 过滤对象数据
	 * @param model 对象
	 * @param values 属性值
	 * @param filters 过滤条件
	 * @param preProp 前一个属性
	 * @return true = 保留，false = 过滤掉
	 */
	protected boolean filterObject(DynamicObject model, Map<String, Object> values, QFilter[] filters, String preProp){
		if(model == null || model.getDataEntityType() == null){
			throw new NullPointerException(ResManager.loadKDString("业务动态对象或者业务对象的数据类型为空。", "ObjectFilter_1", "epm-eb-common", new Object[0]));
		}
		if(values == null){
			throw new NullPointerException(ResManager.loadKDString("值对象集合为空。", "ObjectFilter_2", "epm-eb-common", new Object[0]));
		}
		
		// In a nested call the keys under this prefix are set to null rather than removed, so a
		// collection entry never sees the leaf values of the entry before it.
		clearObjectValueMap(values, preProp);
		String propName = null;
		IDataEntityType dt = model.getDataEntityType();
		Iterator<IDataEntityProperty> iter = dt.getProperties().iterator();
		while (iter.hasNext()) {
			IDataEntityProperty prop = iter.next();
			if(prop == null || StringUtils.isNotEmpty(prop.getName()) == false){
				continue;
			}
			
			// Full path is the parent path plus this name, e.g. "entries" and "qty" give
			// "entries.qty".
			String property = (StringUtils.isEmpty(preProp) ? "" : (preProp + ".")) + prop.getName();
			
			// Paths named by no filter are skipped.
			if(isFilterProp(property)){
				continue;
			}
			
			Object obj = model.get(prop.getName());
			if(obj instanceof DynamicObject){
				values.put(property, obj);
				// The nested result is ignored: a referenced object is walked for its values and
				// to prune any collection it holds, but is never removed itself.
				filterObject((DynamicObject) obj, values, filters, property);
			}else if(obj instanceof DynamicObjectCollection){
				// Only the first collection is remembered; its entries are processed after all
				// other values of this level are in the map.
				if(propName == null){
					propName = prop.getName();
				}else{
					throw new IllegalArgumentException(ResManager.loadKDString("预算维度匹配规则使用了两个或者以上的数据集合关系。",
							"ObjectFilter_0", "epm-eb-common", new Object[0]));
				}
			}else if(obj != null){
				values.put(property, obj);
			}
		}
		if(propName != null){
			String property = (StringUtils.isEmpty(preProp) ? "" : (preProp + ".")) + propName;
			// The object-level check sees only values above and beside the collection; on failure
			// it returns false before any entry is visited, and a collection-entry caller then
			// removes this object.
			boolean filter = filterByRule(values, filters, preProp);
			if(!filter){
				return false;
			}
			/* 移除不符合规则的集合条目 */
			DynamicObjectCollection removes = new DynamicObjectCollection();
			DynamicObjectCollection colls = (DynamicObjectCollection) model.get(propName);
			int in = colls.size();
			for (int i = 0; i < in; i++) {
				DynamicObject object = colls.get(i);
				// The current entry is stored under the collection path before recursing, so rules
				// can read the entry itself.
				values.put(property, object);
				filter = this.filterObject(object, values, filters, property);
				if(!filter){
					removes.add(object);
				}
			}
			if(!removes.isEmpty()){
				// Removal waits until the loop ends so the indexes of entries still to visit do
				// not shift.
				colls.removeAll(removes);
			}
			return true;
		}
		// A level without a collection is a leaf; its check gets a null parent path.
		return filterByRule(values, filters, null);
	}
	
	/**
	 * 清空对象的值集合
	 * @param values 值集合
	 * @param preProp 前缀
	 */
	private void clearObjectValueMap(Map<String, Object> values, String preProp) {
		if(values == null){
			throw new NullPointerException(ResManager.loadKDString("值对象集合为空。", "ObjectFilter_2", "epm-eb-common", new Object[0]));
		}
		
		if(StringUtils.isEmpty(preProp)){
			values.clear();
		}else{
			String _preProp = preProp + ".";
			Iterator<String> iter = values.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				if(key != null && key.startsWith(_preProp)){
					values.put(key, null);
				}
			}
		}
	}
	
	/**
	 * 判断是否过滤规则属性
	 * @param property 属性
	 * @return true = 是，false = 不是
	 */
	private boolean isFilterProp(String property) {
		return !propertys.contains(property);
	}

	/**
	 * 规则过滤器
	 * @param values 值集合
	 * @param filters 过滤规则
	 * @param preProp 子集合的上级集合属性
	 * @return true = 对应规则，false = 不对应规则
	 */
	protected boolean filterByRule(Map<String, Object> values, QFilter[] filters, String preProp){
		// The base rule accepts every object, so this class alone removes nothing.
		return true;
	}

	/**
	 * 克隆对象
	 * @param object
	 * @return DynamicObject
	 */
	public static DynamicObject copyFrom(DynamicObject object) {
		if(object == null){
			throw new NullPointerException("model is null.");
		}
		return (DynamicObject) OrmUtils.clone(object, true, false);
	}
}
