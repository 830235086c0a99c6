/*
 * Collects property name/value pairs for one entity name, then creates a new DynamicObject through
 * BusinessDataServiceHelper and sets the pairs on it in insertion order. Instances come only from
 * getInstance because the constructor is private, and setProperty returns the builder so calls can
 * be chained.
 */
package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 动态对象构造器
 */
public class DynamicObjectBuilder {

    /**
     * 实体名称
     */
    private String entityNameString;
    /**
     * 左边字符串，右边值
     */
    private final List<Pair<String, Object>> propertyPairList = new ArrayList<>(16);

    /**
     * 私有化实例
     */
    private DynamicObjectBuilder() {
    }

    /**
     * 获取实体名称
     *
     * @return 实体名称
     */
    public String getEntityNameString() {
        return entityNameString;
    }

    /**
     * 获取实体属性值
     *
     * @return 实体属性值列表
     */
    public List<Pair<String, Object>> getPropertyPairList() {
        // Returns the live list, so changes made through it affect later toDynamicObject calls.
        return propertyPairList;
    }

    /**
     * 获取动态实例
     *
     * @param entityNameString 实体名称
     * @return 动态对象构造器
     */
    public static  DynamicObjectBuilder getInstance(String entityNameString) {
        DynamicObjectBuilder dynamicObjectBuilder = new DynamicObjectBuilder();
        dynamicObjectBuilder.entityNameString = entityNameString;
        return dynamicObjectBuilder;
    }

    /**
     * 设置属性
     *
     * @param propertyPair 左边属性，右边值
     * @return 动态对象构造器
     */
    public DynamicObjectBuilder setProperty(Pair<String, Object> propertyPair) {
        // Pairs are kept in call order, duplicates included, so a later pair for the same property
        // overwrites the earlier one in toDynamicObject.
        propertyPairList.add(propertyPair);
        return this;
    }

    /**
     * 获取动态对象
     *
     * @return 动态对象数据
     */
    public DynamicObject toDynamicObject() {
        // Each call creates a new object and applies every pair again, so one builder can produce
        // several objects.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityNameString);
        for (Pair<String, Object> propertyPair : propertyPairList) {
            dynamicObject.set(propertyPair.getKey(), propertyPair.getValue());
        }
        return dynamicObject;
    }
}
