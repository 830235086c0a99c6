/*
 * Models the page-dimension property entry of a template: each instance binds one dimension to a
 * list of member properties and a list of custom properties, both kept in the underlying map under
 * "properties" and "customproperties". genDynamicObjectCollection flattens the member properties
 * into one row per property. loadDynaObject does the reverse, grouping rows by dimension id so
 * that each dimension becomes one entry holding its custom and member properties. isIncludeField
 * adds both lists and the dimension to the fields inherited from BaseEntry.
 */
package kd.epm.eb.ebBusiness.template.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class PageDimPropEntry extends BaseEntry implements
        ILoader<DynamicObjectCollection, List<PageDimPropEntry>, TemplateModel> {
    private static final long serialVersionUID = 1L;

    /**
     * Fresh empty lists are stored up front, so the getters below never return null on a new
     * entry.
     */
    public PageDimPropEntry(TemplateModel model) {
        super(model);
        put("properties", new ArrayList<MembProperty>());
        put("customproperties", new ArrayList<CustomProperty>());
        setDataEntityNumber("eb_templateentity_bg.pagepropentry");
    }

    public List<MembProperty> getAllMembProperties() {
        return (List<MembProperty>) get("properties");
    }

    public void addMembProperty(MembProperty m) {
        getAllMembProperties().add(m);
    }

    /**
     * Builds a new list of the member properties whose custom property equals p, in stored order;
     * an empty list means none match.
     */
    public List<MembProperty> getProperties(CustomProperty p) {
        List<MembProperty> membs = new ArrayList<MembProperty>();
        getAllMembProperties().forEach(e -> {
            if (e.getCustomProperty().equals(p)) {
                membs.add(e);
            }
        });
        return membs;
    }

    public List<CustomProperty> getCustomProperties() {
        return (List<CustomProperty>) get("customproperties");
    }

    /**
     * Duplicates are decided by the custom property's equals, so adding an equal instance twice
     * leaves one entry.
     */
    public void addCustomProperty(CustomProperty p) {
        if (!getCustomProperties().contains(p)) {
            getCustomProperties().add(p);
        }
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        // This object is only used to get the row type for the new collection; it is reassigned
        // for each row in the loop.
        DynamicObject dyna = convert2SimpleDynamicObject();// 构造entry属性

        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        // Sequence numbers are local to this entry and do not use the incrementer: with three
        // member properties, the rows get seq 1, 2 and 3, and the next entry starts again at 1.
        int i = 1;
        for (MembProperty p : getAllMembProperties()) {
            dyna = this.newSimpleDynamicObject();
            dyna.set("pagepropdim", getDimension().getId());
            dyna.set("property", p.getCustomProperty().getId());
            dyna.set("membprop", p.getId());
            dyna.set("seq", i++);
            dyna.set("propbound", p.getScope());
            coll.add(dyna);
        }
        return coll;
    }

    @Override
    public List<PageDimPropEntry> loadDynaObject(DynamicObjectCollection t,
                                                 Supplier<TemplateModel> s) {
        List<PageDimPropEntry> entries = new ArrayList<>();
        PageDimPropEntry entry = null;
        Dimension d = null;
        MembProperty membProp = null;
        CustomProperty prop = null;
        // Linked maps keep dimensions in the order they first appear in the rows, so the returned
        // entries follow the row order.
        Map<Long, PageDimPropEntry> Dim2EntryMap = new LinkedHashMap<Long, PageDimPropEntry>();
        Map<Long, CustomProperty> custMap = new LinkedHashMap<Long, CustomProperty>();
        for (DynamicObject o : t) {
            DynamicObject propDyna = o.getDynamicObject("property");
            long id = propDyna.getLong("id");
            long dimID = o.getDynamicObject("pagepropdim").getLong("id");
            long membID = o.getDynamicObject("membprop").getLong("id");
            // 组织所有的属性
            prop = new CustomProperty();
            prop.loadSimpleDynamicObject(propDyna);



            if (!Dim2EntryMap.containsKey(dimID)) {
                entry = new PageDimPropEntry(s.get());
                entry.setSeq(o.getInt("seq"));
                // The entry takes the property id and seq of the first row seen for its dimension;
                // later rows for the same dimension do not change them.
                entry.setId(id);// 以属性id作为entry的id

                d = new Dimension();
                d.loadSimpleDynamicObject(o.getDynamicObject("pagepropdim"));
                d.setMemberEntityNumber(o.getDynamicObject("pagepropdim").getString("membermodel"));
                entry.setDimension(d);
                Dim2EntryMap.put(dimID, entry);
            }

            // A new CustomProperty is built for every row, so only its equals decides whether it
            // is merged with one already on the entry.
            Dim2EntryMap.get(dimID).addCustomProperty(prop);// 添加自定义属性
            // 已有属性则不用处理
            if (!custMap.containsKey(membID)) {
                custMap.put(membID, prop);
            }

            membProp = new MembProperty();
            membProp.loadSimpleDynamicObject(o.getDynamicObject("membprop"));
            membProp.setScope(o.getInt("propbound"));
            membProp.setCustomProperty(custMap.get(membID));
            Dim2EntryMap.get(dimID).getAllMembProperties().add(membProp);

        }
        entries.addAll(Dim2EntryMap.values());
        return entries;// 以属性所属维度进行分组，获取所有维度的所拥有的属性
    }

    @Override
    protected boolean isIncludeField(Object key) {
        return super.isIncludeField(key) || "properties".equals(key) || "dimension".equals(key)
                || "customproperties".equals(key);
    }
}
