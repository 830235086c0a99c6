package kd.epm.eb.formplugin.dimension.view;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.member.opertion.MemberDeleteUtils;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.DimensionViewConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 *    维度视图编辑插件
 */
public class OrganizationViewEditPlugin extends MainSubAbstractFormPlugin implements DimensionViewConstant, TreeNodeClickListener {
	/**
	 * 保存编辑界面的数据：新增/修改
	 */
	private void entitrySave(){
		
		boolean isCopy=isCopy();
		String viewId = (String) getPageCache().get("viewId");

		//验证编码
		String number = (String) getModel().getValue("number");
		if(!CheckStringsUtil.checkNumber5(number)){
			throw new KDBizException(
					ResManager.loadKDString("编码只可包含半角数字和半角字母，请修改后重试。", "OrganizationViewEditPlugin_29", "epm-eb-formplugin", new Object[0])
			);
		}
		if(checkNumberExist(number)){
			throw new KDBizException(
					ResManager.loadKDString("已存在此编码的维度视图，请修改后重试。", "OrganizationViewEditPlugin_30", "epm-eb-formplugin", new Object[0])
			);
		}
		String name = (String) getModel().getValue("name");
		if(StringUtils.isEmpty(name)){
			throw new KDBizException(
					ResManager.loadKDString("请输入名称。", "OrganizationViewEditPlugin_45", "epm-eb-formplugin", new Object[0])
			);
		}
		if(!checkEntry()){
			throw new KDBizException(
					ResManager.loadKDString("选择包含下级后请选择所包含的级次。", "OrganizationViewEditPlugin_41", "epm-eb-formplugin", new Object[0])
			);
		}
		// A copy is saved as a new view, so clearing viewId skips every check on existing members
		// and references below.
		if(isCopy) {
			viewId = null;
		}
		DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
		// The containment and data/reference checks apply only to an existing view that is used in
		// a business model.
		if(StringUtils.isNotEmpty(viewId) && checkUsedInBizModel(Long.parseLong(viewId))) {
			if(checkTreeNodeContains(entity)) {
				throw new KDBizException(
						ResManager.loadKDString("添加的成员与已选成员存在包含关系，不允许保存", "OrganizationViewEditPlugin_41", "epm-eb-formplugin", new Object[0])
				);
			}
			checkTreeNodeHasDataOrRef(viewId, entity);
		}
		Map<String, TreeNode> map = this.resolvingData(entity);
		if(map == null){
			throw new KDBizException(
					ResManager.loadKDString("已选列表数据无法构成树，存在断层，请修改后重试。", "OrganizationViewEditPlugin_32", "epm-eb-formplugin", new Object[0])
			);
		} else if(map.size() == 0){
			String viewName = (String) getPageCache().get("viewName");
			// If the model has no name value this line throws NullPointerException, although the
			// earlier isEmpty check on name normally prevents that.
			if(getModel().getValue("name").equals(viewName)){
				//没做修改,也不保存
				throw new KDBizException(
						ResManager.loadKDString("已选列表为空。", "OrganizationViewEditPlugin_33", "epm-eb-formplugin", new Object[0])
				);
			}
		}
		TreeNode root = this.dealTreeNode(map);
		if(root == null){
			throw new KDBizException(
					ResManager.loadKDString("已选列表数据无法构成树，存在断层，请修改后重试。", "OrganizationViewEditPlugin_32", "epm-eb-formplugin", new Object[0])
			);
		}
		Long _modelId = this.getModelId();
		Long _dimensionId = getDimensionId();
		if (StringUtils.isNotEmpty(viewId)) {
		    Long _viewId = IDUtils.toLong(viewId);
            Map<Long, String> oldMemberMap = null;
		    // The reference and data checks on removed members run only when the view already has
		    // a row in t_eb_viewentry for this dimension.
		    if(filterByViewId(_dimensionId, _viewId)) {
                // 检查删除的数据是否被引用
                oldMemberMap = getOldMember(_modelId, _viewId);
                // The map is copied so that removing the kept IDs leaves oldMemberMap intact.
                // oldMemberNumbers is taken from every old member, including kept ones.
                Map<Long, String> oldMemberIds = new HashMap<>(oldMemberMap);
                Set<String> oldMemberNumbers = new HashSet<>(oldMemberMap.values());

                Set<Long> _tmpSet = IDUtils.toLongs(map.keySet());
                // Map keys are member IDs as strings. After these removals, oldMemberIds holds
                // only the members dropped from the view.
                _tmpSet.forEach(oldMemberIds::remove);

                if(!oldMemberIds.isEmpty()) { //有删除的成员
                    CheckQuote checkQuote = QuoteBuilder.build(
                            _modelId, _dimensionId, _viewId, oldMemberIds.keySet(), MemberTypeEnum.MEMBER);
                    // References from view members, dimension views and business rules are ignored
                    // here, so only other kinds of use block the removal.
                    checkQuote.addExclude(MemberQuoteResourceEnum.ViewMember);
                    checkQuote.addExclude(MemberQuoteResourceEnum.DimView);
                    checkQuote.addExclude(MemberQuoteResourceEnum.BizRule);
                    QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(checkQuote);
                    if(quote.isHasQuote()) {
                        throw new KDBizException(ResManager.loadResFormat("成员(%1)被引用，不能重新生成编制视图。",
                                "OrganizationViewEditPlugin_58", "epm-eb-formplugin", quote.getMsg()));
                    }

                    // 组织维度还需检查往来组织视图（IC_编码）中对应的删除成员是否被引用
                    if(getDimensionNumber().equals(SysDimensionEnum.Entity.getNumber())) {
                        Dimension icDim = getModelCache(_modelId, false)
                                .getDimension(SysDimensionEnum.InternalCompany.getNumber());
                        if(icDim != null) {
                            QFBuilder builder = new QFBuilder();
                            builder.add("model", "=", _modelId);
                            builder.add("dimension", "=", icDim.getId());
                            // The matching internal-company view is found by the "IC_" prefix plus
                            // this view's number; for view number ABC that is IC_ABC.
                            builder.add("number", "=", "IC_" + number);
                            DynamicObject icView = QueryServiceHelper.queryOne("eb_dimensionview", "id",
                                    builder.toArray());
                            if(icView != null) {
                                Set<Long> icMemberIds = Sets.newLinkedHashSet();
                                SqlBuilder sql = new SqlBuilder();
                                sql.append("select fmemberid from t_eb_viewmember where fmodelid = ? and fviewid = ?",
                                        _modelId, icView.getLong("id"));
                                sql.append(" and ");
                                // Removed members are matched to internal-company view members by
                                // number, not by ID.
                                sql.appendIn("fnumber", oldMemberIds.values().toArray());
                                try(DataSet ds = DB.queryDataSet("queryViewMemberNum", BgBaseConstant.epm, sql)) {
                                    if(ds != null) {
                                        for(Row row : ds) {
                                            icMemberIds.add(row.getLong("fmemberid"));
                                        }
                                    }
                                }
                                if(!icMemberIds.isEmpty()) {
                                    checkQuote = QuoteBuilder.build(_modelId, icDim.getId(), icView.getLong("id"),
                                            icMemberIds, MemberTypeEnum.MEMBER);
                                    checkQuote.addExclude(MemberQuoteResourceEnum.ViewMember);
                                    quote = MemberQuote.get().checkQuoteResult(checkQuote);
                                    if(quote.isHasQuote()) {
                                        throw new KDBizException(ResManager.loadResFormat("往来组织成员(%1)被引用，不能重新生成编制视图。",
                                                "OrganizationViewEditPlugin_59", "epm-eb-formplugin", quote.getMsg()));
                                    }
                                }
                            }
                        }
                    }
                }

                // 判断删除数据是否存在数据
                List<Dataset> datasets = DatasetServiceHelper.getDatasetsByViewId(_modelId, _viewId);
                Set<String> existDataNumbers = ShrekOlapServiceHelper.getExistDataMember(
                        getModelCache(_modelId, false).getModelobj(), datasets, getDimensionNumber(), oldMemberNumbers);
                // Old members that hold cube data must still exist and be leaves in the new tree.
                // Non-leaf nodes are reported first, then members that are missing.
                if(existDataNumbers != null && !existDataNumbers.isEmpty()) { // 有数据
                    Set<String> noLeafNumbers = Sets.newLinkedHashSet();
                    filterNoLeafNode(root, existDataNumbers, noLeafNumbers);
                    if(!noLeafNumbers.isEmpty()) {
                        throw new KDBizException(ResManager.loadResFormat(
                                "维度成员(%1)已存在数据，不能重新生成编制视图，如仍需继续操作请联系运维人员于多维数据库中删除数据，数据删除不可逆，请谨慎操作。",
                                "OrganizationViewEditPlugin_55", "epm-eb-formplugin",
                                StringUtils.join(noLeafNumbers, ',')));
                    }

                    Set<String> noExistNumbers = Sets.newLinkedHashSet();
                    filterNotExistNode(root, existDataNumbers, noExistNumbers);
                    if(!noExistNumbers.isEmpty()) {
                        throw new KDBizException(ResManager.loadResFormat(
                                "维度成员(%1)已存在数据，并且重新保存后不存在，不能重新生成编制视图，如仍需继续操作请联系运维人员于多维数据库中删除数据，数据删除不可逆，请谨慎操作。",
                                "OrganizationViewEditPlugin_56", "epm-eb-formplugin",
                                StringUtils.join(noExistNumbers, ',')));
                    }

                }
            }

			// 检查自定义分析视图是否被引用
            Map<Long, String> analyseViews = DimensionViewServiceHelper.getAnalyseViews(_modelId, _viewId);
            if(!analyseViews.isEmpty()) {
			    // 上面未查询过原成员时在此查询
                if(oldMemberMap == null) {
                    oldMemberMap = getOldMember(_modelId, _viewId);
                }
                Set<Long> _tmpSet = IDUtils.toLongs(map.keySet());
                _tmpSet.forEach(oldMemberMap::remove);

                if(!oldMemberMap.isEmpty()) { // 如果有删除的成员，要判断是否被分析视图引用
                    for(Map.Entry<Long, String> analyseView : analyseViews.entrySet()) {
                       Map<String, String> checkMembers = checkAnalyseViewRefMember(_modelId, analyseView.getKey(),
                               oldMemberMap);
                       if(!checkMembers.isEmpty()) { //有被引用的
                           StringBuilder msg = new StringBuilder();
                           int index = 0;
                           boolean isBreak = false;
                           for(Map.Entry<String, String> entry : checkMembers.entrySet()) {
                               msg.append(entry.getKey()).append('-').append(entry.getValue()).append(',');
                               // The message lists at most 26 number-name pairs and then ends with
                               // "......".
                               if((++index) > 25) {
                                   isBreak = true;
                                   break;
                               }
                           }
                           // This strips the trailing comma before the optional ellipsis is added.
                           if(msg.length() > 0) { // 去除,
                               msg.setLength(msg.length() - 1);
                           }
                           if(isBreak) {
                               msg.append("......");
                           }
                           throw new KDBizException(ResManager.loadResFormat("维度成员(%1)被分析视图(%2)引用，不能删除，请检查。",
                                   "OrganizationViewEditPlugin_62", "epm-eb-formplugin",
                                   msg.toString(), analyseView.getValue()));
                       }
                    }
                }
            }
        }

		// Outside the if-block, viewId may be null for a new or copied view, so _viewId may be
		// null too; the view member lookups that follow then run against a null view.
		Long _viewId = IDUtils.toLong(viewId);
		QFilter modelFilter = new QFilter("model", "=",_modelId);
        // The stored member numbers are captured before saving, so getDeleteData can later compare
        // against what the view held originally.
        Set<String> dbData = getDBData(_viewId);
		QFilter viewFilter = new QFilter("view", "=",_viewId);
		// The sync status of each existing view member is read before the transaction. A member
		// that is deleted and has a non-empty status aborts the whole save.
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_viewmember", "number, syncstatus", new QFilter[]{modelFilter, viewFilter});
		Map<String, String> viewMemberMap = new HashMap<>(16);
		if(CollectionUtils.isNotEmpty(dynamicObjects)){
			for(DynamicObject dynamicObject : dynamicObjects){
				viewMemberMap.put(dynamicObject.getString("number"), dynamicObject.getString("syncstatus"));
			}
		}

		Map<String, Member> oldMembers;
		// Everything that writes the view runs in a new transaction. Any exception inside marks it
		// for rollback and is rethrown as KDBizException with only the original message kept.
		try (TXHandle txHandle = TX.requiresNew()) {
			try{
				saveByEntryView(viewId);
				oldMembers = saveViewMember(root);
				saveSelect();
				updateSubSign("btn_confirm", "", Sets.newHashSet(_viewId));

				Set<String> set = getDeleteData(_viewId, dbData);
				if(CollectionUtils.isNotEmpty(set)){
					MemberDeleteUtils.get().deleteMember(_modelId, _dimensionId, _viewId, set, getModelCache(_modelId, false));
					QFilter qFilter = new QFilter("view.number", "=", getModel().getValue("number"));
					updateSubSign("btn_confirm_delete", set, null, qFilter);
					String errorInfo = ResManager.loadKDString("主体系管控的视图成员不允许删除。", "", "epm-eb-formplugin", new Object[0]);
					if(viewMemberMap.size() > 0){
						for(String s : set){
							if(StringUtils.isNotEmpty(viewMemberMap.get(s))){
								// This check comes after deleteMember has already run; throwing
								// here relies on the surrounding rollback to undo that deletion.
								throw new KDBizException(errorInfo);
							}
						}
					}
				}
				// The success notification goes to the parent only when the form was not opened
				// with a memberSync parameter.
				if(getView().getParentView() != null && getView().getFormShowParameter().getCustomParam("memberSync") == null){
					getView().getParentView().showSuccessNotification(
							ResManager.loadKDString("视图保存成功。", "OrganizationViewEditPlugin_49", "epm-eb-formplugin", new Object[0])
					);
				}
			} catch (Exception e){
				txHandle.markRollback();
				throw new KDBizException(e.getMessage());
			}
		} finally {
			// 更新维度版本
			CubeUtils.updateDimensionVersion(_modelId, _dimensionId);
		}

		// This runs only after the transaction has committed, so a failure in the OLAP sync does
		// not undo the saved view.
		syncOlapData(viewId, oldMembers);

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(_modelId);
		String modelNumber = modelCache.getModelobj().getNumber();
		String op = ResManager.loadResFormat("体系：%1，视图：%2", "OrganizationViewEditPlugin_61", "epm-eb-formplugin", modelNumber, number);
		writeLog(ResManager.loadKDString("保存视图", "OrganizationViewEditPlugin_60", "epm-eb-formplugin", new Object[0]), op);

		// The page-cache viewId is returned to the parent, not the local variable, which is null
		// for copies.
		this.getView().returnDataToParent(getPageCache().get("viewId"));
		getPageCache().put("viewchange", null);
		this.getView().close();
	}

    /**
     * 获取视图原成员信息
     */
	protected Map<Long, String> getOldMember(Long modelId, Long viewId) {
	    // A linked map keeps the members in query order, keyed by member ID, with the member
	    // number as value.
	    Map<Long, String> oldMemberMap = Maps.newLinkedHashMap();
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fmemberid, fnumber from t_eb_viewmember where fmodelid = ? and fviewid = ?",
                modelId, viewId);
        try (DataSet ds = DB.queryDataSet("queryViewMemberNum", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    oldMemberMap.put(row.getLong("fmemberid"), row.getString("fnumber"));
                }
            }
        }
        return oldMemberMap;
    }

    /**
     * 检查分析视图是否引用了删除的成员
     */
	protected Map<String, String> checkAnalyseViewRefMember(Long modelId, Long viewId, Map<Long, String> members) {
	    // Null or empty input returns an immutable empty map, so callers must not add to it.
	    if(members == null || members.isEmpty()) {
	        return Collections.emptyMap();
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fnumber, fname from t_eb_viewmember where fmodelid = ? and fviewid = ?", modelId, viewId);
        // This depends on SqlBuilder leaving whitespace between the first clause and "and".
        sql.append("and ");
        sql.appendIn("fnumber", members.values().toArray());

        // Keys are member numbers and values are names in the analysis view; duplicate numbers
        // keep the last name read.
        Map<String, String> checkMember = Maps.newHashMapWithExpectedSize(members.size());
        try (DataSet ds = DB.queryDataSet("queryMember", BgBaseConstant.epm, sql)) {
            if(ds != null) {
                for(Row row : ds) {
                    checkMember.put(row.getString("fnumber"), row.getString("fname"));
                }
            }
        }
        return checkMember;
    }

    /**
     * 判断维度视图在视图分录中是否已有记录
     * @param dimensionId 维度ID
     * @param viewId 视图ID
     * @return true：有记录，false：无记录
     */
	protected boolean filterByViewId(Long dimensionId, Long viewId) {
	    // A null dimension or view ID is treated as having no entry, which skips the checks that
	    // rely on this method.
	    if(IDUtils.isNull(dimensionId) || IDUtils.isNull(viewId)) {
	        return false;
        }
        boolean refCheck = false;
        SqlBuilder sql = new SqlBuilder();
        sql.append("select top 1 fid from t_eb_viewentry where fdimensionid = ? and fviewid = ?",
                dimensionId, viewId);
        try (DataSet ds = DB.queryDataSet("queryRefView", BgBaseConstant.epm, sql)) {
            if(ds != null && ds.hasNext()) {
                refCheck = true;
            }
        }
        return refCheck;
    }
}
