/*
 * Extends the member list selector with a status column and one column per custom property of the
 * dimension. beforeCreateListColumns adds a filterable text column for each property, keyed
 * "property_" plus the lower-cased property id, and records the key. beforePackageData loads, for
 * the members on the current page, a map from member id to column key to the property value's
 * name. packageData then turns the disableshow cell into enabled or disabled text and replaces any
 * cell whose text equals a recorded key with the looked-up value, so the columns and values must
 * be in place before cells are packaged.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.DynamicTextListColumn;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.LogStats;

public class MemberListPropF7 extends MemberListF7 {


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        // The parent formats the cell first, so the value checked below is the one it produced.
        super.packageData(evt);

        // Cells with no text are left untouched.
        if( evt.getFormatValue() == null ){
            return;
        }
        AbstractColumnDesc  source = (AbstractColumnDesc) evt.getSource();
        DynamicObject data = evt.getRowData();

        // The disableshow column gets its text from the row's disable flag.
        if("disableshow".equals(source.getKey())) {
            if (data.getBoolean("disable")){
                evt.setFormatValue(ResManager.loadKDString( "禁用", "MemberListF7_7",  "epm-eb-formplugin",  new Object[]{} ));
            }else{
                evt.setFormatValue(ResManager.loadKDString( "启用", "MemberListF7_8",  "epm-eb-formplugin",  new Object[]{} ));
            }
        }

        String _formatValue = evt.getFormatValue().toString();
        //处理扩展属性的值
        if(evt.getFormatValue()!= null
                && getPropertyKeys().contains(_formatValue)){
            String fillValue = getFillPropertyValue( data,_formatValue,getPropertyValues() );
            evt.setFormatValue(fillValue);
        }

    }

    /**
     * 获取列表中的属性值
     * @param member
     * @param propKey
     * @param propertyValues
     * @return
     */
    protected String getFillPropertyValue(DynamicObject member,String propKey, Map<Long,Map<String,String>> propertyValues){
        // Any missing input, or a member with no loaded values, yields null.
        if( member != null
            && propKey != null
            && propertyValues != null
            && !propertyValues.isEmpty()
        ){
            String fillValue = null;
            Map<String, String> propValue = propertyValues.get(member.getLong("id"));
            if( propValue != null ){
                fillValue = propValue.get(propKey);
            }
            return fillValue;
        }
        return null;
    }

    /**
     * 缓存属性的column key
     */
    private final Set<String> propertyKeys = Sets.newLinkedHashSet();

    /**
     * Each call ensures "disable" is in the set; the linked set ignores duplicates and keeps
     * insertion order.
     */
    protected Set<String> getPropertyKeys(){
        propertyKeys.add("disable");
        return propertyKeys;
    }

    /**
     * 缓存属性的值
     */
    private final Map<Long,Map<String,String>> propertyValues = Maps.newLinkedHashMap();
    protected Map<Long,Map<String,String>> getPropertyValues(){
        return  propertyValues;
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        // Property columns are added only when the parameter asks for them.
        MemberF7Parameter _f7Param = getF7Parameter();
        if( _f7Param.isShowCustomPropertyColumn() ) {
            Map<Object, DynamicObject> properties
                    = CustomPropertyUtils.getCustomProperty( _f7Param.getModelId(), _f7Param.getDimensionId() );
            if( properties != null && !properties.isEmpty() ){
                for(DynamicObject _property : properties.values())
                {
                    String propertyId = _property.getString("id");
                    String propertyName = _property.getString("name");
                    String propertyNumber = _property.getString("number");

                    // Lower-casing keeps the key identical to the one built in beforePackageData,
                    // which the cell lookup depends on.
                    String propertyKey = "property_" +propertyId;
                    propertyKey = propertyKey.toLowerCase();
                    //缓存key
                    getPropertyKeys().add(propertyKey);


                    // The column caption falls back to the property number when it has no name.
                    DynamicTextListColumn column = createDynamicColumn(propertyKey
                            ,propertyName != null ? propertyName : propertyNumber);
                    column.setColumnFilter(true);
                    args.addListColumn(column);//动态属性
                }
            }
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);

        if( getPropertyKeys().isEmpty() ){
            return;
        }

        LogStats stats = new LogStats("budget-log : ");

        stats.addInfo("begin-beforePackageData.");
        DynamicObjectCollection data = evt.getPageData();
        // Only the rows of the page being packaged are queried.
        List<Long> memberIds = Lists.newArrayListWithExpectedSize(data.size());
         for( DynamicObject member : data )
         {
             memberIds.add( member.getLong("id") );
         }

         //查询成员的属性值的关系表
        Map<Long, Set<Long>> propValueMap
                = CustomPropertyUtils.queryPropertyValue(memberIds);

        if( propValueMap != null && !propValueMap.isEmpty() ){
            //所有属性值
            Set<Long> propValueIds = Sets.newLinkedHashSet();
            // All value ids are merged so a single query fetches every value with its property.
            for( Set<Long> valueIdS : propValueMap.values() ){
                propValueIds.addAll(valueIdS);
            }

            //查询属性值，加上属性
            Map<Object, DynamicObject> propValues =
                    CustomPropertyUtils.getCustomPropertyValue(propValueIds,"id,name,property.id,property.number");

            if( propValues != null && !propValues.isEmpty() ){

                for( Map.Entry<Long, Set<Long>> entry : propValueMap.entrySet() ){
                    // Values whose record or property id is missing are skipped, but the member
                    // still receives a map, possibly empty.
                    Map<String, String> propertyMap = new HashMap<>(entry.getValue().size());
                    for(Long propertyId : entry.getValue() ){
                        DynamicObject propertyValue = propValues.get(propertyId);
                        if( propertyValue != null ){
                            DynamicObject property = propertyValue.getDynamicObject("property");
                            if( property != null && property.getString("id") !=null ){
                                propertyMap.put(
                                        "property_"+property.getString("id").toLowerCase(),
                                        propertyValue.getString("name")
                                );
                            }
                        }
                    }
                    // A member's entry is replaced on each page load, while entries for members
                    // from earlier pages stay in the map.
                    getPropertyValues().put( entry.getKey(),propertyMap );
                }
            }
        }
        stats.addInfo("end-beforePackageData.");
        // The begin and end markers gathered in stats are logged at info level.
        log.info(stats.toString());
    }


}
