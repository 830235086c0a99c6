/*
 * Filters account members by their business-effective period and writes initial version records
 * for accounts. getVersionAccountTree loads every account of a model and passes the result through
 * the filterVersionAccountTree overloads. These resolve the year number, compute a cutoff date
 * from the model, year and period, and remove accounts from the given collection in place. An
 * account is removed if it is not effective on that date or if it is a descendant of an
 * ineffective non-leaf account. insertInitAccountVersionData sets the initial effective date on
 * each account's bizchangerds entry and saves the accounts; changeAccountVersionInitEffectDate
 * reloads a model's accounts and calls it with the model's begin date.
 */
package kd.epm.eb.ebBusiness.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.ebcommon.common.cache.IDNumberTreeNode;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.ebBusiness.serviceHelper.TreeStructureServiceHelper;

/**
 * 科目多版本工具类
 *
 */
public class AccountVersioningUtil {

    /**
     * Returns the model's accounts after filtering; the collection returned is the same one that
     * was filtered in place.
     */
    public static Collection<DynamicObject> getVersionAccountTree(long modelId, long yearId, long periodId) {
		Collection<DynamicObject> accountTree = BusinessDataServiceHelper.loadFromCache("epm_accountmembertree",
				new QFBuilder("model", "=", modelId).toArray()).values();
        filterVersionAccountTree( accountTree,  modelId,  yearId,  periodId);
        return accountTree;
    }

    public static void filterVersionAccountTree(Collection<DynamicObject> accountTree, long modelId, long yearId, long periodId) {
		// Looks up the year's number from its id and delegates to the overload that takes a
		// string.
		String yearNum = BusinessDataServiceHelper.loadSingleFromCache(yearId, "epm_yearmembertree",
                "number").getString("number");
        filterVersionAccountTree( accountTree,  modelId,  yearNum,  periodId);
    }

    public static void filterVersionAccountTree(Collection<DynamicObject> doc, long modelId, String yearNum, long periodId) {
    	DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(periodId);
        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
        // Without a cutoff date no filtering is done and the collection is left unchanged.
        if (lastDate == null) {
        	return;
        }
        // 取 bizchangerds 中的数据，过滤出已生效的维度值
        Set<Long> set = new HashSet<>();
        // Collects the ids of the incoming rows so their leaf flag and version records can be
        // reloaded in one query.
        doc.forEach(item -> set.add(item.getLong("id")));
		Collection<DynamicObject> allData = BusinessDataServiceHelper.loadFromCache("epm_accountmembertree",
				"id, isleaf, bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate", 
				new QFBuilder("id", "in", set).toArray()).values();
        Set<Long> exist = new HashSet<>();
        // 筛选生效的
        a1:
        for (DynamicObject account : allData) {
            DynamicObjectCollection bizchangerds = account.getDynamicObjectCollection("bizchangerds");
            if (bizchangerds == null || bizchangerds.isEmpty()) {
                // 如果没有 bizchangerds 数据，则表示为模版生成的成员，故需将模版成员保持显示
                exist.add(account.getLong("id"));
                continue;
            }
            for (int i = 0; i < bizchangerds.size(); i++) {
                DynamicObject rd = bizchangerds.get(i);
                Date bizeffdate = rd.getDate("bizeffdate");
                Date bizexpdate = rd.getDate("bizexpdate");
                // A record makes the account effective when it started on or before the cutoff and
                // either has no expiry or expires on or after the cutoff. For example, effective
                // time 10 and expiry 20 keep the account at cutoff 15 but not at cutoff 25. One
                // matching record is enough, so the labelled continue moves on to the next
                // account.
                if ((bizeffdate.getTime() <= lastDate.getTime() && bizexpdate == null) ||
                        (bizeffdate.getTime() <= lastDate.getTime() && bizexpdate.getTime() >= lastDate.getTime())) {
                    exist.add(account.getLong("id"));
                    // 已存在则跳过下面的：
                    continue a1;
                }
            }

        }
        // 筛选要删除的成员：未生效的非叶子成员，其所有下级都要删除
        Set<Long> toDel = new HashSet<>();
        // The model's full account tree is fetched so that removal can reach every descendant, not
        // only direct children.
        Map<Long, IDNumberTreeNode> nodeMap = TreeStructureServiceHelper.getAllNode("epm_accountmembertree", modelId);
        allData.forEach(tmp -> {
            Long accountId = tmp.getLong("id");
            // Only ineffective non-leaf accounts spread removal to their subtree; an ineffective
            // account missing from the tree map is still dropped below but removes no children.
            if (!exist.contains(accountId) && !tmp.getBoolean("isleaf")) {
                IDNumberTreeNode node = nodeMap.get(tmp.getLong("id"));
                if (node != null) {
                    toDel.addAll(TreeStructureServiceHelper.getIds(node.getAllChildren()));
                }
            }
        });
        // Drops rows that are ineffective or lie under an ineffective parent; a child under such a
        // parent is dropped even when its own record is effective.
        doc.removeIf(o -> {
            Long accountId = o.getLong("id");
            return toDel.contains(accountId) || !exist.contains(accountId);
        });
    }
    //插入科目版本数据
    public static void insertInitAccountVersionData(DynamicObject[] accounts, Date initEffDate, long userId) {

    	// Holds only the accounts that get a record; idx counts them so that only this filled
    	// prefix of the array is saved at the end.
    	DynamicObject[] accountsBizChangerds = new DynamicObject[accounts.length];
    	Date today = new Date();
    	int idx = 0;
    	// The model id and the entry type are read from the first account and applied to every
    	// account, so the array must be non-empty and its first element must have a model.
    	String modelid = accounts[0].getDynamicObject("model").getString("id");
    	DynamicObjectType accountType = accounts[0].getDynamicObjectCollection("bizchangerds").getDynamicObjectType();

        for (DynamicObject account : accounts) {
        	DynamicObject tmpData = new DynamicObject(accountType);
        	if (account.getDynamicObject("model") != null) {
                tmpData.set("bizmodifytime", today);
                tmpData.set("modelid", modelid);
                tmpData.set("bizmodifier", userId);
                tmpData.set("bizeffdate", initEffDate);
                DynamicObjectCollection bizs = account.getDynamicObjectCollection("bizchangerds");
                //如果之前没有科目多版本数据,分录会插入该条数据,如果有,分录只更新初始生效日期
				if (bizs.size() < 1) {
					// With no existing record, a new one is appended carrying the initial
					// effective date, the modifier and the modify time.
					account.getDynamicObjectCollection("bizchangerds").add(tmpData);
				} else {
					// 失效日期不覆盖,从第一条数据那去失效日期
					tmpData.set("bizexpdate", bizs.get(bizs.getStartRowIndex()).getDate("bizexpdate"));
					// Otherwise the first record is replaced; the new record keeps the expiry date
					// read from the collection's start row and takes the new effective date,
					// modifier and time.
					account.getDynamicObjectCollection("bizchangerds").set(0, tmpData);

				}
            	accountsBizChangerds[idx] = account;
            	idx++;
            }
        }
       // Saves only the collected accounts; e.g. 5 accounts of which 2 lack a model give idx 3,
       // and 3 accounts are saved.
       SaveServiceHelper.save(Arrays.copyOfRange(accountsBizChangerds, 0, idx));

    }
    
    /** 
     * 	修改期初数据生效日时，批量修改模型下科目的期初生效数据
    */
    public static void changeAccountVersionInitEffectDate(DynamicObject model, long userId) {
    	// The model's begin date becomes the new initial effective date for all of its accounts.
    	Date fyBeginDate = EntityVersioningUtil.getModelBeginDate(model);
    	String showNumber = model.getString("shownumber");
		// 获取model  ID
		QFilter selectByShowNumber = new QFilter("shownumber", "=", showNumber);
		// The model id is resolved by looking up the show number, not taken from the passed
		// object.
		DynamicObject thisModel = BusinessDataServiceHelper.loadSingle("epm_model", "id",
        		selectByShowNumber.toArray());
        String thisModelId = thisModel.getString("id");
        // DB commands：
		QFilter selectAccountByModelId = new QFilter("model.id", "=", thisModelId);
        DynamicObject[] accounts = BusinessDataServiceHelper.load("epm_accountmembertree",  
        		"id, model, bizchangerds, bizeffdate, bizexpdate, bizmodifier, bizmodifytime, modelid",
        		selectAccountByModelId.toArray());
        // Any exception thrown during the update is caught here and does not reach the caller.
        try {
        	insertInitAccountVersionData(accounts, fyBeginDate,  userId);
        	
        }catch(Exception e){
        	e.getMessage();
		}
    }
}
