/*
 * Stores a small table without metadata: an ordered list of property names defines the column
 * positions, and each InfoObject row keeps its values in that same order. Rows can only be created
 * through addInfo, because the InfoObject constructor is private. Name-based lookups first resolve
 * the name to an index with getPropIndex (a linear scan, first match) and then read that position
 * from each row. InfoObject is an inner class, so its lookups by name use the property list of the
 * collection that owns it.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 自定义表体集合，类似于元数据的体，但不是基于元数据而是自定义的实体
 * 有名称,属性
 *
 *
 */
public class DynamicInfoCollection implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 科目id
     */
    private long accountId;

    private long datasetId;

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(long datasetId) {
        this.datasetId = datasetId;
    }

    /**
     * 实体内的属性,与BD属性类似
     * 
     * @return
     */
    public List<String> getProps() {
        return props;
    }

    /**
     * 内容 list 每个元素InfoObject为内容,每个元素值对应属性值
     * 
     * @return
     */
    public List<InfoObject> getValues() {
        // Recreates the row list if it is null, so callers always get a list they can add to.
        if (infos == null)
            infos = new LinkedList<InfoObject>();
        return infos;
    }

    /**
     * 分录名称,也可以是:科目名称
     * 
     * @return
     */
    public String getName() {
        return name;
    }

    private List<String> props = new LinkedList<String>();
    private List<InfoObject> infos = new LinkedList<InfoObject>();
    private String name;

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param props
     *            属性名称
     */
    public DynamicInfoCollection(String name, String... props) {
        // The order of the given names fixes each property's index for every row added later.
        super();
        this.name = name;
        for (int i = 0; i < props.length; i++) {
            this.props.add(props[i]);
        }
    }

    /**
     * 删除元素,单个属性即可
     * 
     * @param propName
     * @param propVal
     * @return
     */
    public boolean removeInfoByOneProp(String propName, Object propVal) {
        boolean result = false;
        // An unknown property returns false. Only the first row whose value equals propVal is
        // removed, and, unlike the lookups, the value's class is not compared.
        int propIndex = getPropIndex(propName);
        Object val = null;
        if (propIndex != -1) {
            for (Iterator<InfoObject> iterator = infos.iterator(); iterator.hasNext();) {
                InfoObject info = iterator.next();
                val = info.getValueByPropIndex(propIndex);
                if (val != null && val.equals(propVal)) {
                    iterator.remove();// 删除
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 移除相同的InfoObject对象,如果有重复对象请小心使用
     * 
     * @param info
     * @return 删除是否成功
     */
    public boolean removeInfo(InfoObject info) {
        // InfoObject does not override equals, so this matches the same row instance and removes
        // only its first occurrence.
        boolean result = false;
        if (info != null) {
            for (Iterator<InfoObject> iterator = infos.iterator(); iterator.hasNext();) {
                InfoObject infoObject = iterator.next();
                if (info.equals(infoObject)) {
                    iterator.remove();// 删除
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public void clearInfo() {
        // Replaces the list instead of clearing it, so a list obtained earlier from getValues()
        // still holds the old rows.
        infos = new LinkedList<InfoObject>();
    }

    /**
     * 添加元素
     * 
     * @param value
     *            对应属性顺序
     * @return
     */
    public InfoObject addInfo(Object... value) {
        InfoObject info = new InfoObject();
        List<Object> values = info.getValues();
        // Values beyond the number of properties are dropped, and missing ones are simply not
        // added. With props (a,b), addInfo(1,2,3) stores [1,2], and addInfo(1) stores [1], so
        // reading b gives null.
        for (int i = 0; i < value.length; i++) {
            if (i >= props.size()) {
                break;
            }
            values.add(value[i]);
        }
        getValues().add(info);
        return info;
    }

    /**
     * 获得第一个匹配的对象
     * 
     * @param propName
     * @param propValue
     * @return
     */
    public InfoObject getInfoByOneProp(String propName, Object propValue) {
        if (propName == null || propValue == null) {
            return null;
        }
        int propIndex = getPropIndex(propName);
        if (propIndex != -1) {
            for (InfoObject info : infos) {
                Object value = info.getValueByPropIndex(propIndex);
                // Requires the same runtime class as well as equals. For example, a stored Integer
                // 1 does not match a Long 1L.
                if (value != null && value.getClass() == propValue.getClass() && value.equals(propValue)) {
                    return info;
                }
            }
        }
        return null;
    }

    public List<InfoObject> getAllInfoByOneProp(String propName, Object propValue) {
        List<InfoObject> infos = new LinkedList<InfoObject>();
        // Returns an empty list, never null, when either argument is null or the property is
        // unknown.
        if (propName == null || propValue == null) {
            return infos;
        }
        int propIndex = getPropIndex(propName);
        if (propIndex != -1) {
            for (InfoObject info : getValues()) {
                Object value = info.getValueByPropIndex(propIndex);
                if (value != null && value.getClass() == propValue.getClass()
                    && value.equals(propValue)) {
                    infos.add(info);
                }
            }
        }
        return infos;
    }

    /**
     * 获得指定属性的所有值
     * 
     * @param propName
     * @return
     */
    public List<Object> getAllValOfOneProp(String propName) {
        List<Object> propVals = new LinkedList<Object>();
        int propIndex = getPropIndex(propName);
        if (propIndex != -1) {
            // Rows shorter than the property's index add null, so the result has one entry per
            // row.
            getValues().forEach((val) -> {
                propVals.add(val.getValueByPropIndex(propIndex));
            });
        }
        return propVals;
    }

    /**
     * 获得一个属性的所有值,用在根据其他属性找到InfoObject
     * 
     * @param propName
     * @param anotherProp
     * @param value
     * @return
     */
    public List<Object> getAllValOfOnePropByAnotherProp(String propName, String anotherProp,
        Object value) {
        List<Object> propVals = new LinkedList<Object>();
        // Rows are chosen by matching anotherProp with the same class-and-equals rule as
        // getAllInfoByOneProp, and then propName is read from each.
        List<InfoObject> infos = getAllInfoByOneProp(anotherProp, value);
        int propIndex = getPropIndex(propName);
        if (propIndex != -1) {
            for (InfoObject info : infos) {
                propVals.add(info.getValueByPropIndex(propIndex));
            }
        }
        return propVals;
    }

    /**
     * 根据一个属性获取另一个属性值
     * 
     * @param propName
     * @param anotherProp
     * @param value
     * @return 泛型返回
     */
    @SuppressWarnings("unchecked")
    public <T> T getValOfOnePropByAnotherProp(String propName, String anotherProp, Object value) {
        T propVal = null;
        // Uses only the first matching row. The cast is unchecked, so a wrong T fails with
        // ClassCastException where the caller assigns the result.
        InfoObject info = getInfoByOneProp(anotherProp, value);
        if (info != null) {
            propVal = (T)info.getValueByPropName(propName);
        }
        return propVal;
    }
    
    /**
     * 根据属性获取相同的属性值
     * @param propName
     * @param anotherProp
     * @param value
     * @return
     */
    public List<Object> getValOfAllPropByAnotherProp(String propName, String anotherProp, Object value) {
    	// Same selection as getAllValOfOnePropByAnotherProp, but each value is read through
    	// InfoObject.getValueByPropName.
    	List<InfoObject> infos = getAllInfoByOneProp(anotherProp, value);
    	List<Object> lists = new ArrayList<>(infos.size());
    	if (!infos.isEmpty()) {
			for (InfoObject info : infos) {
				lists.add(info.getValueByPropName(propName));
			}
		}
    	return lists;
    }

    /**
     * 从属性获取对应属性的索引
     * 
     * @param propName
     * @return -1为没有找到
     */
    private int getPropIndex(String propName) {
        // Expects no null property names, since each name's equals is called. If a name appears
        // twice, the first position wins.
        int index = -1;
        for (int i = 0; i < props.size(); i++) {
            String prop = props.get(i);
            if (prop.equals(propName)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * 描述信息
     */
    public String toString() {
        // Produces the name in brackets followed by the property names. For example, name "x" with
        // props a and b gives "[x]a,b".
        StringBuilder str = new StringBuilder();
        str.append("[").append(name).append("]");
        for (String prop : props) {
            str.append(prop).append(",");
        }
        if (!props.isEmpty()) {
            // 删除最后一个逗号
            str.deleteCharAt(str.length() - 1);
        }
        return str.toString();
    }

    /**
     * 判断分录是否为空
     * 
     * @return
     */
    public boolean isEmpty() {
        return getValues().isEmpty();
    }

    /**
     * 对象内容
     * 
     *
     */
    public class InfoObject implements Serializable {
        private static final long serialVersionUID = 1L;
        // 和属性对应的值
        private List<Object> values = new LinkedList<Object>();

        private InfoObject() {
            super();
        }

        /**
         * 内容对象
         * 
         * @return
         */
        public List<Object> getValues() {
            return values;
        }

        /**
         * 较少用,最好用索引方式
         * 
         * @param propName
         * @return
         */
        @SuppressWarnings("unchecked")
        public <T> T getValueByPropName(String propName) {
            int propIndex = getPropIndex(propName);
            return (T)getValueByPropIndex(propIndex);
        }

        /**
         * 设置值
         * 
         * @param propName
         * @param value
         */
        public void setValueByPropName(String propName, Object value) {
            // Only replaces a value that already exists. A row shorter than the property's index,
            // or an unknown name, is left unchanged.
            int propIndex = getPropIndex(propName);
            if ((values.size() > propIndex && propIndex > -1)) {
                values.set(propIndex, value);
            }
        }

        /**
         * 通过属性索引获取值
         * 
         * @param index
         * @return 可能为空 需要进行判断
         */
        public Object getValueByPropIndex(int index) {
            // Out-of-range and -1 indexes give null, so an unknown property name and a short row
            // both read as null.
            if ((values.size() > index && index > -1)) {
                return values.get(index);
            }
            return null;
        }

        public String toString() {
            StringBuilder str = new StringBuilder();
            str.append("[");
            for (Object val : values) {
                str.append(val.toString()).append(",");
            }
            if (!values.isEmpty()) {
                // 删除最后一个逗号
                str.deleteCharAt(str.length() - 1);
            }
            str.append("]");
            return str.toString();
        }

    }

}
