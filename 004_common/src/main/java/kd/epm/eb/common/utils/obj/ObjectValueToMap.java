/*
 * Flattens a DynamicObject into a list of row maps holding the values of requested dotted paths:
 * one row per entry of a collection property, or a single row when none is reached. execute
 * expands the paths into all prefixes, then flatten walks only those paths, gathering values into
 * one shared map that each collection entry partly resets, and adds a row at each level that has
 * no collection and is not under a reference object. Several collections on one level, or an empty
 * one, are recorded in errorMessages and emptyEntryErrMessage instead of thrown. For the entity
 * "gl_voucher", assist objects read under "entries.assgrp" and flex keys taken from the paths are
 * collected and handed to ObjectVoucherUtils after the walk.
 */
package kd.epm.eb.common.utils.obj;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 订制，业务对象值转Map
 *
 */
public class ObjectValueToMap {

	/**
	 * 所有属性集合
	 */
	private List<String> properties = new LinkedList<String>();
	/**
	 * Ordered, duplicate-free prefixes of the requested paths; they fix the key order of every
	 * row.
	 */
	private List<String> getProperties() {
		return properties;
	}
	
	/**
	 * Lookup set for the same paths, used by isFilterProp and putValue and as the duplicate check
	 * in addSubProps.
	 */
	private Set<String> propKeys = Sets.newLinkedHashSet();
	private Set<String> getPropKeys() {
		return propKeys;
	}
	
	/**
	 * 是否为凭证对象
	 */
	private boolean isVoucher = false;

	/**
	 * true=凭证对象；false=非凭证对象。
	 */
	private boolean isVoucher() {
		return isVoucher;
	}
	
	/**
	 * 辅助核算处理
	 */
	private Map<Long, DynamicObject> assist = null;

	/**
	 * 辅助核算集合属性
	 */
	protected Map<Long, DynamicObject> getAssist() {
		// Filled by getObject with assist objects keyed by id.
		if(assist == null){
			assist = Maps.newLinkedHashMap();
		}
		return assist;
	}
	
	/**
	 * 核算项目（目前使用辅助核算）值
	 */
	private Set<String> flexProps = null;

	/**
	 * 核算项目（目前使用辅助核算）值
	 */
	protected Set<String> getFlexProps() {
		if(flexProps == null){
			flexProps = Sets.newLinkedHashSet();
		}
		return flexProps;
	}
	
	/**
	 * 核算项目明细
	 */
	private Map<String, DynamicObject> flexPropMap = null;

	/**
	 * 核算项目明细
	 */
	protected Map<String, DynamicObject> getFlexPropMap() {
		if(flexPropMap == null){
			flexPropMap = Maps.newLinkedHashMap();
		}
		return flexPropMap;
	}
	
	/**
	 * 错误消息
	 */
	private List<String> errorMessages = new LinkedList<String>();
	
	/**
	 * 获取错误消息
	 * @return
	 */
	public List<String> getErrorMessage() {
		return errorMessages;
	}
	
	/**
	 * 错误集合提示信息(动态BOS是动态集合的条目为空)
	 */
	public String emptyEntryErrMessage = null;
	
	/**
	 * 带赋值的map
	 * @param props 指定要转换到的字段列表
	 * @return
	 */
	public List<Map<String, Object>> execute(DynamicObject model, String[] props){
		// A null model or null or empty props give an empty list and leave all state untouched.
		List<Map<String, Object>> propValues = new ArrayList<>();
		if(model == null || props == null || props.length == 0){
			return propValues;
		}
		// Voucher detection must come first because getObject reads isVoucher during the walk.
		hasVoucher(model, props);
		initProps(props);
		// The root call has a null prefix, which clears the map, and expands collections.
		flatten(model, propValues, new LinkedHashMap<String, Object>(), null, false);
		/* 处理 辅助核算属性(目前处理辅助核算项目属性值) */
		if(isVoucher()){
			// Runs after the walk, once getObject has filled the assist map.
			ObjectVoucherUtils.get().getAssistData(propValues, getFlexProps(), getFlexPropMap(), getAssist(),
					getExtFlexProps(props, getFlexProps()));
		}
		return propValues;
	}
	
	/**
	 * 初始化要转为map的字段
	 * @param props 字段集合
	 */
	private void initProps(String[] props) {
		getProperties().clear();
		for (String property : props) {
			if(property == null || property.trim().length() == 0){
				continue;
			}
			// Each path adds all its prefixes, e.g. "entries.account.number" adds "entries",
			// "entries.account" and itself; a prefix shared by several paths is added once.
			String[] subProps = property.trim().split("[.]");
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
	 * @param property 字段
	 */
	private void addSubProps(String property) {
		// The set decides novelty, so the list keeps first-seen order without duplicates.
		if(getPropKeys().add(property)){
			getProperties().add(property);
		}
	}

	/**
	 * 对象单一化。将从动态对象model获取的数据写入propValues。
	 * @param model 业务或动态对象
	 * @param propValues 对象的过滤属性值
	 * @param values 属性全名 ==> 属性值的Map
	 * @param preProp 前一个属性全名
	 * @param isIgnoreCollection 是否忽略集合属性
	 */
	private void flatten(DynamicObject model, List<Map<String, Object>> propValues, Map<String, Object> values, String preProp, boolean isIgnoreCollection) {
		
		if(model == null){
			throw new NullPointerException(ResManager.loadKDString("业务对象为空", "ObjectValueToMap_0", "epm-eb-common", new Object[0]));
		}
		if(values == null){
			throw new NullPointerException(ResManager.loadKDString("值对象集合为空。", "ObjectFilter_2", "epm-eb-common", new Object[0]));
		}
		// At the root the map is emptied; in a nested call keys under the prefix are set to null,
		// so an entry does not inherit the leaf values of the entry before it.
		clearObjectValueMap(values, preProp);
		String propName = null;
		String collProName = "";//集合属性（名称）
		IDataEntityType dt = model.getDataEntityType();
		Iterator<IDataEntityProperty> iter = dt.getProperties().iterator();
		while (iter.hasNext()) {
			IDataEntityProperty prop = iter.next();
			if(prop == null || StringUtils.isNotEmpty(prop.getName()) == false){
				continue;
			}
			String property = (StringUtils.isEmpty(preProp) ? "" : (preProp + ".")) + prop.getName();
			// Paths outside the requested prefixes are skipped, so unrequested branches are never
			// read.
			if(isFilterProp(property)){
				continue;
			}
			try {
				Object obj = getObject(model, prop.getName(), property);
				if(obj instanceof DynamicObject){
					putValue(values, property, obj);
					// A referenced object is walked with collections ignored, so it only adds its
					// own values; a collection below it is noted but neither expanded nor turned
					// into rows.
					flatten((DynamicObject) obj, propValues, values, property, true);
				}else if(obj instanceof DynamicObjectCollection){
					// Only the first collection property of a level is expanded; its display name
					// is kept for the messages.
					if(propName == null){
						propName = prop.getName();   //获取表体字段值
							if(model.getDynamicObjectType().getProperty(propName) != null) {
								collProName = model.getDynamicObjectType().getProperty(propName).getDisplayName().getLocaleValue();
							}
						//动态集合为空
						if( ((DynamicObjectCollection) obj).isEmpty()){
							
							// An empty first collection only sets this message; the expansion loop
							// then adds no row for this object.
							emptyEntryErrMessage = ResManager.loadResFormat("预算控制引用业务单据分录“%1”不能为空，请检查", "ObjectFilter_4", "epm-eb-common",new Object[]{collProName});
						}
						
					}else{
						String thisCollProName = "";
						if(model.getDynamicObjectType().getProperty(prop.getName()) != null) {
							thisCollProName = model.getDynamicObjectType().getProperty(prop.getName()).getDisplayName().getLocaleValue();    
						}		
						// A second collection on the same level is recorded as an error and not
						// expanded, and the walk goes on.
						errorMessages.add(ResManager.loadResFormat("维度匹配规则的业务字段和控制过程方案的取值字段中，包含业务单据“%1”与“%2”两个或以上集合类型的属性，请修改至同一集合类型的属性。",
								"ObjectFilter_3", "epm-eb-common", new Object[]{collProName, thisCollProName}));
					}
				}else if(obj instanceof OrmLocaleValue){
					// Locale-aware values are stored as their string form.
					putValue(values, property, ((OrmLocaleValue) obj).toString());
				}else if(obj != null){
					putValue(values, property, obj);
				}
				
			} catch (Exception ex) {
				// Any failure, including one from a nested call, is rethrown as KDBizException
				// carrying only the message.
				throw new KDBizException(ex.getMessage());
			}

		}
		
		// Walks under a reference object stop here and leave row creation to the level above.
		if(isIgnoreCollection){
			return;
		}
		if(propName != null){
			/* 逐条展开集合条目 */
			DynamicObject object = null;
			String property = (StringUtils.isEmpty(preProp) ? "" : (preProp + ".")) + propName;
			DynamicObjectCollection colls = (DynamicObjectCollection) model.get(propName);
			int in = colls.size();
			// Each entry is stored under the collection path and walked, adding its rows: with
			// paths "billno" and "entries.qty", a bill "B1" with two entries of qty 5 and 7 yields
			// {billno=B1, entries=entry 1, entries.qty=5} and {billno=B1, entries=entry 2,
			// entries.qty=7}.
			for (int i = 0; i < in; i++) {
				object = colls.get(i);
				putValue(values, property, object);
				flatten(object, propValues, values, property, false);
			}
		}else{
			// A level without a collection is a leaf: copy the current values into a new row in
			// the order of properties, with null for any path not set.
			Map<String, Object> newValues = new LinkedHashMap<String, Object>(getProperties().size());
			for (int i = 0; i < getProperties().size(); i++) {
				String property = getProperties().get(i).trim();
				newValues.put(property, values.get(property));
			}
			propValues.add(newValues);
		}
	}
	
	/**
	 * 设置值（在map等于）
	 * @param values 值对应map
	 * @param key 键
	 * @param value 值
	 */
	private void putValue(Map<String, Object> values, String key, Object value){
		// Keys outside the requested paths are dropped.
		if(getPropKeys().contains(key)){
			values.put(key, value);
		}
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
			Iterator<String> iterator = values.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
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
		return !getPropKeys().contains(property);
	}
	
	/**
	 * 判断是否为凭证对象，并收集核算项目
	 * @param model 对象
	 * @param props 字段集合
	 */
	private void hasVoucher(DynamicObject model, String[] props) {
		// A missing entity type leaves isVoucher false.
		isVoucher = model.getDataEntityType() != null
				&& model.getDataEntityType().getName().equals("gl_voucher");
		if(isVoucher()){
			for (String prop : props) {
				// Only paths for which getFlexKey returns non-null add a flex number.
				String flexNumber = ObjectVoucherUtils.getFlexKey(prop);
				if(flexNumber != null){
					getFlexProps().add(flexNumber);
				}
			}
			if(getFlexProps().isEmpty() == false){
				getFlexPropMap().putAll(ObjectVoucherUtils.getFlexProp(getFlexProps()));
			}
		}
	}
	
	/**
	 * 取值
	 * @param model 对象
	 * @param property 属性
	 * @param allProperty 全属性
	 * @return Object
	 */
	private Object getObject(DynamicObject model, String property, String allProperty) {
		if(model == null || property == null || allProperty == null){
			return null;
		}
		if(isVoucher()){
			// Assist objects read under "entries.assgrp" are recorded by id as a side effect of
			// reading; an id seen again replaces the earlier object.
			if( allProperty.equals("entries.assgrp")){
				Object object = model.get(property);
				if(object instanceof DynamicObject){
					DynamicObject flexData = (DynamicObject) object;
					getAssist().put(flexData.getLong("id"), flexData);
				}
				return object;
			}
		}
		return model.get(property);
	}
	
	/**
	 * 获取扩展核算项目属性
	 * @param flexProps 辅助核算属性
	 * @param props 字段集合
	 * @return 扩展核算项目属性集合
	 */
	private Map<String, Map<String, String>> getExtFlexProps(String[] props, Set<String> flexProps) {
		if(props == null || props.length == 0 || flexProps == null){
			return null;
		}
		Map<String, Map<String, String>> extFlexProps = Maps.newLinkedHashMap();
		// Skips "entries.assgrp" and the dot after it, 15 characters.
		int index = "entries.assgrp".length() + 1;
		for (String prop : props) {
			if(!prop.startsWith("entries.assgrp.")){
				continue;
			}
			String _prop = prop.substring(index);
			int tmpIndex = _prop.indexOf('.');
			// Needs a non-empty flex number followed by a dot: "entries.assgrp.X.name" gives flex
			// number "X" and property "name", mapping X to {name="entries.assgrp.X.name"}, while
			// "entries.assgrp.X" is skipped.
			if(tmpIndex <= 0){
				continue;
			}
			String flexNumber = _prop.substring(0, tmpIndex);
			String flexProp = _prop.substring(tmpIndex + 1);
			// Only flex numbers collected by hasVoucher are kept.
			if(flexProps.contains(flexNumber)){
				Map<String, String> extProps = extFlexProps.computeIfAbsent(flexNumber, f -> Maps.newLinkedHashMap());
				extProps.put(flexProp, prop);
			}
		}
		return extFlexProps;
	}
	
}
