/*
 * Integration helpers. One returns an organization followed by its ancestors in the model's entity
 * member tree, caching the tree per thread; the other picks the account-book form number that
 * exists in the metadata database.
 */
package kd.epm.eb.ebBusiness.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.ebBusiness.serviceHelper.QueryTreenodeHelper;

/**
 * 用于各种集成的工具类
 *
 */
public class IntergrationUtil {

    public static List<String> getOrgParentNodeList(String modelid,String orgid){
        // The full node list is loaded once per thread and model, then reused from ThreadCache
        // under the entity name plus model id.
        List<Map<String, String>> treeList = (List<Map<String, String>>) ThreadCache.get("epm_entitymembertree" + modelid);
        if (treeList == null) {
            treeList = QueryTreenodeHelper.getallnode("epm_entitymembertree", modelid);
            ThreadCache.put("epm_entitymembertree" + modelid, treeList);
        }

        List<String> orgparent = new ArrayList<>();
        // The organization itself comes first, followed by the parents found by
        // queryAllParentNodeList.
        orgparent.add(orgid);
        orgparent.addAll(QueryTreenodeHelper.queryAllParentNodeList(orgid, new ArrayList<>(), treeList));
        return orgparent;
    }

    public static String getAccountBookMetadataNumber(){
        String sql = "select fid from t_meta_formdesign where fnumber = ? ";
        DataSet result = DB.queryDataSet("IntergrationUtil", DBRoute.meta, sql, new Object[] {"bd_accountbooks"});
        // Returns "bd_accountbooks" when that form design exists in the metadata database, and
        // "gl_accountbook" otherwise. The DataSet is closed before returning.
        try {
            if ( result.hasNext() ){
                return "bd_accountbooks";
            }
            return "gl_accountbook" ;
        } finally {
            result.close();
        }
    }
}
