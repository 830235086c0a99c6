/*
 * Reads the custom properties defined on a model's dimensions, their values, and the property
 * values linked to individual dimension members, and also finds the highest property sequence,
 * checks whether a property has values, and deletes properties. Property definitions come from
 * eb_customproperty and values from eb_custompropertyvalue. Member links come from each member
 * record's propertyentry rows. The two grouped lookups share getPropertyDysByFilter, whose dimId
 * and dimNum column aliases are what their grouping lambdas read. The single shared instance holds
 * no other state, so calls need no particular order.
 */
package kd.epm.eb.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;

public class DimensionPropertyServiceHelper {

	/**
	 * Private so that callers go through getInstance and share the one eagerly built instance.
	 */
	private DimensionPropertyServiceHelper(){

	}
	private static final DimensionPropertyServiceHelper instance = new DimensionPropertyServiceHelper();
	
	public static DimensionPropertyServiceHelper getInstance(){
		return instance;
	}
	
	public List<Long> queryDimensionPropertys(Long modelId,Long dimensionId){
		// Returns null, not an empty list, when either id is null or zero, so callers must check
		// for null. The null test comes before the zero test so that unboxing cannot throw.
		if (modelId == null || modelId == 0 || dimensionId == null || dimensionId ==0) return null;
		List<Long> propertyIds=new LinkedList<Long> ();
		// Plain SQL on the epm route, not an ORM query. Try-with-resources closes the DataSet even
		// if reading a row throws.
		try(DataSet ds=DB.queryDataSet("dimensionproperty",
				DBRoute.of("epm"), "select fid from t_eb_customproperty where fmodelid = ? and fdimensionid = ?",
				new Object[]{modelId,dimensionId})){
			if(ds!=null) {
				Row row=null;
				while(ds.hasNext()) {
					row = ds.next();
					propertyIds.add(row.getLong("fid"));
				} 
			}
		} 
		// An empty list here means the ids were valid but no property rows matched.
		return propertyIds;
	}
	
	
	/**
	 * 查询维度的属性
	 * 
	 * @param modelId
	 * @param dimensionId
	 * @param selectFields
	 * @return
	 */
	public DynamicObjectCollection queryDimensionPropertys(Long modelId,Long dimensionId,String selectFields){
		// Unlike the two-argument overload, null or zero ids are not rejected and go straight into
		// the filters. Rows come back ordered by dseq ascending.
		QFilter qFilter=new QFilter("model", "=", modelId);
		QFilter qFilter1=new QFilter("dimension", "=", dimensionId);
		DynamicObjectCollection dynamicObjects= QueryServiceHelper.query("eb_customproperty", selectFields, new QFilter[] {qFilter,qFilter1},"dseq asc");	
		return dynamicObjects;
	}
	
	public DynamicObjectCollection queryDimensionPropertyValuie(Long propertyId,String selectFields){
		// Only the values of a single property are returned, ordered by dseq ascending.
		// queryDimCustomProperties relies on this order.
		QFilter qFilter=new QFilter("property", "=", propertyId);
		DynamicObjectCollection dynamicObjects= QueryServiceHelper.query("eb_custompropertyvalue", selectFields, new QFilter[] {qFilter},"dseq asc");	
		return dynamicObjects;
	}
	
	public List<Map<String,Object>> queryDimensionPropertyValue(List<Long> propertyIds,String selectFields){
		// The list is used as an "in" filter, and rows are ordered by value number, not by dseq.
		// The finally block closes the DataSet even if transDataSet throws.
		QFilter qFilter=new QFilter("property", "in", propertyIds);
		DataSet ds = QueryServiceHelper.queryDataSet("queryPropertyValue", "eb_custompropertyvalue", selectFields, new QFilter[] {qFilter},"number");
		try{
			return CommonServiceHelper.transDataSet(ds);
		}finally {
			if(ds != null){
				ds.close();
			}
		}
	}

	/**
	 * 获取属性值
	 * @param propertyId 属性id
	 * @param selectFields
	 * @param builder
	 * @return
	 */
	public List<Map<String,Object>> queryDimensionPropertyValue(Long propertyId, String selectFields, QFBuilder builder){
		QFilter filter = new QFilter("property", "=", propertyId);
		// The caller's extra conditions are ANDed only when a builder is given and it holds at
		// least one filter. Otherwise only the property filter applies.
		if(builder != null && !builder.getFilters().isEmpty()){
			filter.and(builder.toFilter());
		}
		DataSet ds = QueryServiceHelper.queryDataSet("queryPropertyValue", "eb_custompropertyvalue", selectFields, filter.toArray(),"number");
		try{
			return CommonServiceHelper.transDataSet(ds);
		}finally {
			if(ds != null){
				ds.close();
			}
		}
	}

	public Map<String,CustomProperty> queryDimCustomProperties(long modelId,long dimensionId) {
		// Insertion order is kept, so entries follow property dseq ascending. A repeated property
		// number overwrites the earlier entry.
		Map<String, CustomProperty> propertyMap = new LinkedHashMap<>(16);
		DynamicObjectCollection properties=this.queryDimensionPropertys(modelId, dimensionId, "id,number,name,dseq");
		for (DynamicObject property : properties) {
			CustomProperty customProperty = new CustomProperty(property.getLong("id"),property.getString("number"),
					property.getString("name"),property.getInt("dseq"));
			// One value query runs per property, so the number of queries grows with the property
			// count. Values are keyed by their number, so a repeated value number keeps the last
			// row.
			DynamicObjectCollection values = this.queryDimensionPropertyValuie(property.getLong("id"), "id,number,name,dseq");
			Map<String,CustomPropertyValue> customPropertyValues=customProperty.getValues();
			for (DynamicObject value : values) {
				customPropertyValues.put(value.getString("number"), new CustomPropertyValue(value.getLong("id"),
						value.getString("number"),value.getString("name"),value.getInt("dseq")));
			}
			propertyMap.put(customProperty.getNumber(), customProperty);
		}
		return propertyMap;
	}
	
	public int getMaxSeq(Long modelId,Long dimensionId){
		int seq = 0;
		QFilter qFilter=new QFilter("model", "=", modelId);
		QFilter qFilter1=new QFilter("dimension", "=", dimensionId);
		// Sorts by dseq descending and takes one row, so the result is the highest dseq. For
		// example, properties with dseq 1, 3 and 2 give 3.
		DynamicObjectCollection dynamicObjects= QueryServiceHelper.query("eb_customproperty", "dseq", new QFilter[] {qFilter,qFilter1},"dseq desc",1);
		if(dynamicObjects!=null && dynamicObjects.size()>0){
			seq = dynamicObjects.get(0).getInt("dseq");
		}
		// Returns 0 when the dimension has no properties.
		return seq;
	}


	public Map<Long, List<PropertyObj>> queryMembersCustomProperties(List<Long> memberids,String memberKey ) {
		Map<String ,DynamicObject> map = new HashMap<String,DynamicObject>(16);
		// With an empty list the load is skipped, but a null list throws here.
		if (memberids.size() > 0) {
			QFBuilder qfBuilder = new QFBuilder("id", "in",memberids);
			String selectFileds = "id ,dimension,propertyentry.propertyvalue";
			DynamicObject[] load = BusinessDataServiceHelper.load(memberKey, selectFileds, qfBuilder.toArray());
			for (DynamicObject object : load) {
				// Keys are ids as strings, which is why the lookup below converts each Long with
				// String.valueOf.
				map.put(object.getString("id"), object);
			}
		}
		Map<Long, List<PropertyObj>> properties = new HashMap<>(memberids.size());
		for (Long memberid : memberids) {
			 DynamicObject object = map.get(String.valueOf(memberid));
			 List<PropertyObj> list = new ArrayList<PropertyObj>(16);
			 // A member id that was not found still gets an empty list in the result.
			 if (object!=null) {
				 // If the entity type has no propertyentry, continue skips the put below, so that
				 // member is left out of the result entirely rather than mapped to an empty list.
				 if (!object.getDynamicObjectType().getProperties().containsKey("propertyentry")){
					 continue;
				 }
				 DynamicObjectCollection propertyentry = object.getDynamicObjectCollection("propertyentry");
				 for (DynamicObject dynamicObject : propertyentry) {
				 	DynamicObject propertyValue = dynamicObject.getDynamicObject("propertyvalue");
				 	// An entry row with no value is skipped.
				 	if (propertyValue == null) {
					    continue;
				    }
				 	
				 	DynamicObject property = propertyValue.getDynamicObject("property");
				 	PropertyObj propertyObj = new PropertyObj(property.getLong("id"), property.getString("name"), property.getString("number"));
				 	List<PropertyMemObj> propertyValueEntries = new ArrayList<>(4);
				 	// Each PropertyObj carries exactly one value. A member holding two values of
				 	// the same property therefore yields two separate PropertyObj entries, one per
				 	// value.
				 	propertyValueEntries.add(new PropertyMemObj(propertyValue.getLong("id"), propertyValue.getString("name"), propertyValue.getString("number"), 10));
				 	propertyObj.setPropertyValueEntries(propertyValueEntries);
				 	list.add(propertyObj);
				 }
			}
			 
			 properties.put(memberid, list);
		 }
		return properties;
	}

	/**
	 * 获取指定维度成员扩展属性
	 * @param memberNumbers 成员编码集合
	 * @param modelId 模型id
	 * @param dimensionNum 维度编码
	 * @return key-成员编码
	 */
	public Map<String, List<PropertyObj>> queryMembersCustomProperties(List<String> memberNumbers, long modelId, String dimensionNum) {
		Map<String ,DynamicObject> map = new HashMap<String,DynamicObject>(16);
		// An empty number list skips the load. Filtering by model and dimension number keeps
		// same-numbered members of other dimensions out.
		if (memberNumbers.size() > 0) {
			QFBuilder qfBuilder = new QFBuilder("number", "in", memberNumbers);
			qfBuilder.add("model", "=", modelId);
			qfBuilder.add("dimension.number", "=", dimensionNum);
			String selectFileds = "number,propertyentry.propertyvalue";
			// The member entity to load is resolved from the dimension number rather than passed
			// in by the caller.
			String memberKey = SysDimensionEnum.getMemberTreemodelByNumber(dimensionNum);
			DynamicObject[] load = BusinessDataServiceHelper.load(memberKey, selectFileds, qfBuilder.toArray());
			for (DynamicObject object : load) {
				map.put(object.getString("number"), object);
			}
		}
		Map<String, List<PropertyObj>> properties = new HashMap<>(memberNumbers.size());
		for (String number : memberNumbers) {
			DynamicObject object = map.get(String.valueOf(number));
			List<PropertyObj> list = new ArrayList<PropertyObj>(16);
			if (object!=null) {
				// As in the id-based overload, a member whose type lacks propertyentry is omitted,
				// while a member that was not found maps to an empty list.
				if (!object.getDynamicObjectType().getProperties().containsKey("propertyentry")){
					continue;
				}
				DynamicObjectCollection propertyentry = object.getDynamicObjectCollection("propertyentry");
				for (DynamicObject dynamicObject : propertyentry) {
					DynamicObject propertyValue = dynamicObject.getDynamicObject("propertyvalue");
					if (propertyValue == null) {
						continue;
					}

					DynamicObject property = propertyValue.getDynamicObject("property");
					PropertyObj propertyObj = new PropertyObj(property.getLong("id"), property.getString("name"), property.getString("number"));
					List<PropertyMemObj> propertyValueEntries = new ArrayList<>(4);
					propertyValueEntries.add(new PropertyMemObj(propertyValue.getLong("id"), propertyValue.getString("name"), propertyValue.getString("number"), 10));
					propertyObj.setPropertyValueEntries(propertyValueEntries);
					list.add(propertyObj);
				}
			}
			properties.put(number, list);
		}
		return properties;
	}

	/**
	 * 指定维度集获取维度，扩展属性,并按序号倒序排列
	 * @param modelId 模型id
	 * @param dimensionIds 维度id集合
	 * @return
	 */
	public Map<Long,List<PropertyObj>> queryDimensionPropertys(Long modelId,List<Long> dimensionIds){
		Map<Long,List<PropertyObj>> result = new HashMap<>(16);
		// Invalid input yields an empty map, unlike the two-argument overload, which returns null.
		if (modelId == null || modelId == 0 || dimensionIds == null || dimensionIds.size() == 0) {
			return result;
		}
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("model", "=", modelId));
		filters.add(new QFilter("dimension", "in", dimensionIds));

		DynamicObjectCollection propertyDys = this.getPropertyDysByFilter(filters);
		// Groups rows by the dimId alias set in getPropertyDysByFilter. Dimensions with no
		// properties have no group, hence the containsKey check.
		Map<Long, List<DynamicObject>> propertysMap = propertyDys.stream().collect(Collectors.groupingBy(dy->dy.getLong("dimId")));
		for (Long dimId : dimensionIds) {
			List<PropertyObj> curList = new ArrayList<>(16);
			if (propertysMap.containsKey(dimId)) {
				// The negated compare sorts by dseq descending. For example, dseq 1, 3, 2 becomes
				// 3, 2, 1.
				List<DynamicObject> curPropertyDys = propertysMap.get(dimId).stream().sorted((x, y) ->
						-Long.compare(x.getInt("dseq"), y.getInt("dseq"))).collect(Collectors.toList());
				for (DynamicObject propertyDy : curPropertyDys) {
					PropertyObj propertyObj = new PropertyObj(propertyDy.getLong("id"), propertyDy.getString("name"),
							propertyDy.getString("number"));
					propertyObj.setDseq(propertyDy.getInt("dseq"));
					curList.add(propertyObj);
				}
			}
			// Every requested dimension gets an entry, possibly empty. A repeated id simply
			// overwrites its entry with an equal list.
			result.put(dimId,curList);
		}
		return result;
	}


	/**
	 * 指定维度集获取维度，扩展属性,并按序号倒序排列
	 * @param modelId 模型id
	 * @param dimensionNums 维度编码集合
	 * @return key-维度编码
	 */
	public Map<String,List<PropertyObj>> queryDimensionPropertysByNum(Long modelId,List<String> dimensionNums){
		Map<String,List<PropertyObj>> result = new HashMap<>(16);
		if (modelId == null || modelId == 0 || dimensionNums == null || dimensionNums.size() == 0) {
			return result;
		}
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("model", "=", modelId));
		filters.add(new QFilter("dimension.number", "in", dimensionNums));

		DynamicObjectCollection propertyDys = this.getPropertyDysByFilter(filters);
		// Same as the id-based version but grouped by the dimNum alias, so the keys are dimension
		// numbers.
		Map<String, List<DynamicObject>> propertysMap = propertyDys.stream().collect(Collectors.groupingBy(dy->dy.getString("dimNum")));
		for (String dimNum : dimensionNums) {
			List<PropertyObj> curList = new ArrayList<>(16);
			if (propertysMap.containsKey(dimNum)) {
				// Descending dseq, in the same way as the id-based version.
				List<DynamicObject> curPropertyDys = propertysMap.get(dimNum).stream().sorted((x, y) ->
						-Long.compare(x.getInt("dseq"), y.getInt("dseq"))).collect(Collectors.toList());
				for (DynamicObject propertyDy : curPropertyDys) {
					PropertyObj propertyObj = new PropertyObj(propertyDy.getLong("id"), propertyDy.getString("name"),
							propertyDy.getString("number"));
					propertyObj.setDseq(propertyDy.getInt("dseq"));
					curList.add(propertyObj);
				}
			}
			result.put(dimNum,curList);
		}
		return result;
	}

	DynamicObjectCollection getPropertyDysByFilter(List<QFilter> filters){
		// No order is given here, so the callers sort each group themselves. The dimId and dimNum
		// aliases must match the names the callers group by.
		DynamicObjectCollection propertyDys = QueryServiceHelper.query("eb_customproperty", "id,dimension dimId,dimension.number dimNum,dseq,name,number", filters.toArray(new QFilter[filters.size()]));
		return propertyDys;
	}
	
	/**
	 * 判断该属性名下是否有数据存在
	 * @param propertyId
	 * @return
	 */
	public boolean	checkPropertyExistValue(Long propertyId){
		QFilter qFilter=new QFilter("property", "=", propertyId);
		// True as soon as any value row references the property.
		return QueryServiceHelper.exists("eb_custompropertyvalue", new QFilter[] {qFilter});
	}
	
	/**
	 * 删除属性信息
	 * @param propertyIds
	 */
	public void deleteProperty(Object[] propertyIds){
		// No value check runs here. checkPropertyExistValue is a separate call, and the delete
		// goes through the entity's metadata.
		DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_customproperty"),propertyIds);
	}
	
}
