/*
 * Queries template and catalog rows and assembles them into a TreeNode hierarchy. getTemplateTree
 * walks the catalog list recursively from a root id, attaching each catalog's templates and then
 * its sub-catalogs, all opened.
 */
package kd.epm.eb.budget.formplugin.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReportListUtil {

    /**
     * 查询模版和目录结构
     */
    public static DynamicObjectCollection getCollection(String entityName, QFilter[] filters, String orderBys) {

        // Only id, name, number, parent and isleaf are selected.
        return QueryServiceHelper.query(ReportListUtil.class.getName(), entityName, "id,name,number,parent,isleaf",
                filters, orderBys);
    }

    /**
     * 获取模版的树结构
     */
    public static TreeNode getTemplateTree(List<Map<String, String>> templatecatalogList,
                                           DynamicObjectCollection templateColls, List<TreeNode> templateNodeList, String rootid, TreeNode root) {
        // On each recursive call, the templates collected by the parent level become this node's
        // first children.
        if (templateNodeList.size() != 0) {
            root.setChildren(templateNodeList);
        }
        // An empty catalog list returns a new empty node rather than root.
        if (templatecatalogList.size() == 0) {
            return new TreeNode();
        }
        Iterator<Map<String, String>> iter = templatecatalogList.iterator();
        String fieldId = "";
        String fieldName = "";
        String parentid = "";
        while (iter.hasNext()) {
            Map<String, String> map = iter.next();
            fieldId = map.get("id");
            fieldName = map.get("name");
            parentid = map.get("parentid");
            // Every map needs a parentid; only catalogs directly under rootid are handled at this
            // level.
            if (parentid.equals(rootid)) {
                if (null != templateColls && templateColls.size() > 0) {
                    //遍历模板
                    templateNodeList = new ArrayList<TreeNode>();
                    Iterator<DynamicObject> templateIter = templateColls.iterator();
                    while (templateIter.hasNext()) {
                        DynamicObject templateObject = templateIter.next();
                        //查询父目录是否相同
                        if (templateObject.get("templatecatalog").toString().equals(fieldId)) {
                            TreeNode templateNode = new TreeNode();
                            templateNode.setParentid(fieldId);
                            templateNode.setId(templateObject.get("id").toString());
                            // The version is added only when the template type has versionnumber:
                            // number T01, name Budget and version 2 give "T01   BudgetV2.0".
                            String versionnumber = templateObject.getDynamicObjectType().getProperty("versionnumber")==null?""
                                    :String.format("V%.1f", templateObject.getBigDecimal("versionnumber").floatValue());
                            templateNode.setText(templateObject.get("number").toString() + "   " + //模板编码
                                    templateObject.get("name").toString() + versionnumber);//模板名称,版本号
                            templateNode.setData(null);
                            templateNodeList.add(templateNode);
                        }
                    }
                }
                TreeNode entry = new TreeNode();
                entry.setParentid(parentid);
                entry.setId(fieldId);
                entry.setText(fieldName);
                entry.setData(map.get("number"));
                // Recursing with this catalog's id attaches its templates and sub-catalogs before
                // it is appended to root.
                entry = getTemplateTree(templatecatalogList, templateColls, templateNodeList, fieldId, entry);
                List<TreeNode> children = root.getChildren();
                if (children == null) {
                    children = new ArrayList<TreeNode>();
                    root.setChildren(children);
                }
                children.add(entry);
                entry.setIsOpened(true);
            }
        }

        return root;// 在一级最后执行返回对象
    }


}
