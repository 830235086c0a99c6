package kd.epm.eb.budget.formplugin.template.multiview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.budget.formplugin.report.dynamic.DynamicUtils;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.budget.formplugin.template.AbstractTemplateBasePlugin;
import kd.epm.eb.budget.formplugin.template.ICommunicateBtwForm;
import kd.epm.eb.budget.formplugin.template.util.TemplateScanMemberService;
import kd.epm.eb.budget.formplugin.util.ObjectConvertUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.ebcommon.bg.AppUtil;
import kd.epm.eb.common.ebcommon.common.FormluaMessage;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.common.ebcommon.common.enums.StorageTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.WeaveInfoEnum;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.ebcommon.enums.TemplateTypeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebBusiness.serviceHelper.DistrubutionRecordHelper;
import kd.epm.eb.ebBusiness.template.model.AreaRangeEntry;
import kd.epm.eb.ebBusiness.template.model.MembSettingBaseDetail;
import kd.epm.eb.ebBusiness.template.model.PageDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebBusiness.template.model.ViewPointDimensionEntry;
import kd.epm.eb.ebBusiness.util.SerialSpliter;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInfo;
import kd.epm.eb.ebSpread.domain.view.event.IAfterEventHandle;
import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;
import kd.epm.eb.ebSpread.util.GZIPUtils;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle,
		ICommunicateBtwForm, MainPage {

	/**
	 * 保存模板引用的维度成员：扫描到的成员、页面维度成员和视图点成员
	 * @param templateId
	 * @param template
	 */
	private void saveQuote(Long templateId, TemplateModel template) {
		if(IDUtils.isNull(templateId)){
			return;
		}
		List<MemberQuoteDao> quotes = new LinkedList<>();

		Long modelId = this.getModelId();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		Map<String, kd.epm.eb.common.cache.impl.Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
		
		//维度成员，key为 维度编码_成员编码
		if(dimAndMem != null && !dimAndMem.isEmpty()){
			for(String dimKey : dimAndMem.keySet()){
				// Keys have the form "dimension number_member number" and are split at the first
				// underscore, so a member number may itself contain underscores. An index of 0 or
				// less means there is no underscore, or it is the first character, so the key has
				// no dimension part and is skipped.
				int index = dimKey.indexOf('_');
				if(index<=0) continue;
				String dimNumber = dimKey.substring(0, index);
				String memberNumber = dimKey.substring(index + 1);
				kd.epm.eb.common.cache.impl.Dimension dimension = dimensionMap.get(dimNumber);
				Member member = dimension.getMember(memberNumber);
				// Members no longer found in the model cache are left out instead of being saved
				// as quotes.
				if(member != null){
					quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), member.getId(), MemberQuoteResourceEnum.Template, templateId));
				}
			}
		}

		//页面维度
		if(template.getPageDimensionEntries() != null){
			for(PageDimensionEntry page : template.getPageDimensionEntries()){
				// A LinkedHashSet drops duplicates when the single page member is also in the
				// member list, and it keeps their order.
				Set<Long> memberIds = new LinkedHashSet<>();
				if(page.getDimension() != null && page.getMembers() != null){
					for(kd.epm.eb.ebBusiness.template.model.Member _member : page.getMembers()){
						if(_member == null) continue;
						memberIds.add(_member.getId());
					}
				}
				if(page.getDimension() != null && page.getMember() != null){
					memberIds.add(page.getMember().getId());
				}
				// Each page dimension gives one quote that carries all of its member ids.
				// Dimensions with no members add nothing.
				if(!memberIds.isEmpty()){
					quotes.add(new MemberQuoteDao(modelId,0L,Long.valueOf(page.getDimension().getId()),memberIds,MemberQuoteResourceEnum.Template,templateId));
				}
			}
		}

		//视图点
		if(template.getViewPointDimensionEntries() != null){
			for(ViewPointDimensionEntry entry : template.getViewPointDimensionEntries()){
				// Entries that lack a dimension or a member are skipped, so only complete view
				// points are quoted.
				if(entry.getDimension() == null || entry.getMember() == null) continue;
				quotes.add(new MemberQuoteDao(modelId, 0L, Long.valueOf(entry.getDimension().getId()), Long.valueOf(entry.getMember().getId()), MemberQuoteResourceEnum.Template,templateId));
			}
		}

		// The remote save call is made only when at least one quote was collected.
		if(!quotes.isEmpty()){
			DispatchServiceHelper.invokeBizService("epm","eb","MemberQuoteService","save", new Object[]{quotes});
		}
	}

	/**
	 * 模板保存后的处理
	 * @param templateId 
	 */
	protected void afterSaveTemplate(Long templateId) {
		afterSaveTemplateByEb(templateId);
	}

	/**
	 * 保存模板后，把模板的数据和spread同步到使用该模板的报表
	 */
	protected void afterSaveTemplateByEb(Long templateId) {
		String appId = this.getView().getFormShowParameter().getAppId();
		// The report sync below runs only for EPM apps.
		if(!AppUtil.isEpmAppId(appId)){
			return;
		}

		// A null or 0 id means the template has not been saved, so there is nothing to sync.
		if(templateId == null || templateId == 0){
			return;
		}
		QFilter qFilter = new QFilter("id","=",templateId);
		DynamicObject templateInfo = QueryServiceHelper.queryOne("eb_templateentity_bg", "rptdata, rptspreadjson", new QFilter[]{qFilter});
		String rptdata = templateInfo.getString("rptdata");
		String rptspreadjson = templateInfo.getString("rptspreadjson");

		// Every report built from this template is overwritten with the template's data and spread
		// JSON, so any change made in a single report is lost.
		String sql = "update t_eb_report set fdata = ?, fspreadjson = ? where ftemplateid = ?";
		DB.execute(BgBaseConstant.epm, sql,new Object[]{rptdata,rptspreadjson,templateId});
	}


	/**
	 * 判断模板类型：动态表或固定表
	 */
	private TemplateTypeEnum findTemplateType(SpreadManager spread) {
		TemplateTypeEnum type = TemplateTypeEnum.FIX;
		if (DynamicUtils.isDynamicReport(getSpreadModel())) {
			type = TemplateTypeEnum.DYNA;
		}
		return type;
	}


	/**
	 * 把视图点上的组织成员自动分配到当前的模板
	 * @param templateid
	 */
	private void autoDispenseTemplateRecord(long templateid){
		getTemplateModel().getViewPointDimensionEntries().forEach(e -> {
			if("epm_entitymembertree".equals(e.getDimension().getMemberEntityNumber())){
				DistrubutionRecordHelper.saveRecordForTemplateSetting(getModelId(),templateid,e.getMember().getId(),e.getMember().getName());
			}
		});
	}

	/**
	 * 扫描并获取所有的成员，并存储
	 * @param spread
	 * @param spreadCopy
	 * @param temp
	 */
	private void ScanSpreadMemberFill2TemplateModel(SpreadManager spread, SpreadManager spreadCopy,TemplateModel temp) {
		TemplateScanMemberService service = new TemplateScanMemberService(getSpreadModel(), getTemplateModel());
		service.scan();
		// dimAndMem is filled here and read later by saveQuote, so the scan must run before the
		// quotes are saved.
		dimAndMem = service.getDimAndMem();
		service.updaterule(spreadCopy);
		String spreadJson = temp.getSpreadJson();
		// The spread JSON is rewritten only when the scan produced cell formulas to apply.
		if(!service.getCellValues().isEmpty() && StringUtils.isNotEmpty(spreadJson)){
			spreadJson = TempFormulaUtil.dealBase64Str(spreadJson);
			// The stored spread JSON is Base64 text of GZIP data, so it is decoded first and then
			// uncompressed.
			String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadJson)));
			// OrderedField together with an ordered JSONObject keeps the original key order, so
			// the rewritten JSON keeps the same layout order as the stored one.
			LinkedHashMap<String, Object> orderedJsonObject = (LinkedHashMap<String, Object>) JSON.parseObject(ssjson,LinkedHashMap.class, Feature.OrderedField);
			JSONObject object = new JSONObject(true);
			object.putAll(orderedJsonObject);
			// The client spread receives the new formulas before unused formulas are removed from
			// the saved JSON.
			SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), "template_spread", service.getCellValues());
			String json = TempFormulaUtil.removeUnUsedFormula(spread, spreadCopy, object, service.getCellValues());
			temp.setSpreadJson(json);
		}
	}
	
	//扫描得到的维度成员
	private HashMap<String, Pair<Long, Object>> dimAndMem = null;
	
	/**
	 * 打开多维的F7选择
	 * @param row
	 * @param col
	 */
	public void spreadF7Click(int row, int col) {
		String[] entityNums = this.findEntityNumFromTemplateModel(row, col);
		
		// A cell bound to exactly one member entity opens a single-member F7 with its current
		// members preselected. Any other count opens the member setting list instead.
		if (entityNums.length == 1) {
			String[] dimNums = this.getDimensionNumberOnRowOrColDim(row, col);
			Long[] memberIds = this.getSelectCellMemberIDs(entityNums, false);
			Long modelId =this.getModelId();
			// With a single entity, the first dimension number is taken as the dimension for the
			// F7.
			MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNums[0]));
			if (memberIds != null && memberIds.length > 0) {
				f7Param.setSelectIds(Arrays.stream(memberIds).collect(Collectors.toSet()));
			}
			NewF7Utils.openF7(this.getView(), f7Param, NewF7Utils.closeCallBack(this, "cellF7"));
		} else {
			openFormPage("eb_template_membsetlist", "cellF7");
		}
	}

	/**
	 * 判断该单元格是否能添加公式，根据视图点及所在的行列成员判断
	 * @param row
	 * @param col
	 * @return 不能添加时的提示信息，能添加时为null
	 */
	private String checkCanAddFormula(int row,int col) {

		//已有编制信息的单元格不能添加公式
		String formula = this.getEffectiveSheet().getCell(row, col).getFormula();
		// A cell with no formula is checked against its view point, row and column members. A cell
		// that already has a formula is blocked only when that formula is a unit, date or currency
		// weave entry.
		if(formula == null){
			TemplateModel templatemodel = this.getTemplateModel();
			Long modelid =templatemodel.getModelId();
			QFilter modelfilter = new QFilter("model","=",modelid);
			String dchangetype = null;
			String changetypeMemberNum = null;
			/*
			 * 视图点成员的判断
			 */
			Iterator<ViewPointDimensionEntry> iter = templatemodel.getViewPointDimensionEntries().iterator();
			// The first view point member that fails the check ends the whole check with its
			// message.
			while(iter.hasNext()){
				ViewPointDimensionEntry dement = iter.next();
				String entityname = dement.getMember().getDataEntityNumber();
				String number = dement.getMember().getNumber();
				String msg = this.checkFormulaDimember(entityname, number, modelfilter, dchangetype, changetypeMemberNum);
				if(StringUtils.isNotEmpty(msg)){
					return msg;
				}
			}
			
			
			PositionInfo e = this.getOverlapPosition(this.getSpreadSelector().getRect());
			// A selection outside any area only has to pass the view point checks.
			if(e == null){
				return null;
			}
			int[] dataxy = ExcelUtils.pos2XY(e.getStartPosition());
			// Old templates store positions shifted by one, so the area start row and column are
			// reduced by 1 for them.
			int	srow = this.getTemplateModel().isOldTemplate() ? dataxy[1]-1 : dataxy[1];
			int scol = this.getTemplateModel().isOldTemplate() ? dataxy[0]-1 : dataxy[0];
			
			// Column dimension members are read at the area's start row in the clicked column. Row
			// dimension members are read in the clicked row at the area's start column.
			String msg1 = checkRowAndCol(srow, col, modelfilter, dchangetype, changetypeMemberNum, false);
			if(StringUtils.isNotEmpty(msg1)){
				return msg1;
			}
			String msg2 = checkRowAndCol(row, scol, modelfilter, dchangetype, changetypeMemberNum, true);
			if(StringUtils.isNotEmpty(msg2)){
				return msg2;
			}
			
			return null;
		}else{
			if(formula.startsWith(WeaveInfoEnum.UNIT.getFormlua()) || formula.startsWith(WeaveInfoEnum.DATE.getFormlua())
					|| formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())){
				return ResManager.loadKDString("此单元格已包含编制信息，不可添加公式", "MultiViewTemplateProcess_42", "epm-eb-budget", new Object[0]);
			}else{
				return null;
			}
		}
	}
	
	
	private String checkFormulaDimember(String entityname,String number,QFilter modelfilter,String dchangetype,String changetypeMemberNum ) {
		// Each rule below returns a message when the member fails it, and null means the member
		// may take a formula.
		if("epm_changetypemembertree".equals(entityname)){
			changetypeMemberNum = number;
		}
		// A process member must be IRpt, and an audit trail member must be EntityInput.
		if("epm_processmembertree".equals(entityname) && !"IRpt".equals(number)){
			return FormluaMessage.getProcessMseeage();
		}
		if("epm_audittrialmembertree".equals(entityname) && !"EntityInput".equals(number))
		{
			return FormluaMessage.getAuditTrailMseeage();
		}
		QFilter numberqfilter = new QFilter("number","=",number);
		String selectfields = null;
		boolean isScene = false;
		if("epm_scenemembertree".equals(entityname)){
			selectfields = "isleaf, dchangetype, storagetype";
			isScene = true;
		}else{
			selectfields = "isleaf, storagetype";
		}
		DynamicObject dot = QueryServiceHelper.queryOne(entityname, selectfields, new QFilter[]{modelfilter , numberqfilter});
		if(dot != null){
			boolean isleaf = dot.getBoolean("isleaf");
			String storagetype = dot.getString("storagetype");
			// Only leaf members whose storage type is not label may take a formula.
			if(!isleaf){
				return FormluaMessage.getDetailMseeage();
			}else if(StorageTypeEnum.LABEL.index.equals(storagetype)){
				return FormluaMessage.getStoragetypeMseeage();
			}else {
				if(isScene){
					dchangetype = dot.getString("dchangetype");
				}
				return null;
			}
		}else{
			// A member number that cannot be found in the model is treated as an error rather than
			// as a pass.
			throw new KDBizException(ResManager.loadResFormat("编码为: %1 的维度成员不存在", "MultiViewTemplateProcess_43", "epm-eb-budget", new Object[]{number}));
		}
	}
	
	private String checkRowAndCol(int row,int col,QFilter modelfilter,String dchangetype,String changetypeMemberNum,boolean isRow) {
		Cell rowdimensionmember = this.getEffectiveSheet().getCell(row, col);
		// Cells outside the data domain, or with no bound members, pass this check.
		if(!rowdimensionmember.isMdDataDomain() || rowdimensionmember.getMemberFromUserObject() == null || rowdimensionmember.getMemberFromUserObject().isEmpty()){
			return null;
		}else {
			for(PositionInfo info : this.getSpreadModel().getAreaManager().getPostionInfoSet()){
				String parea = info.getStartPosition();
				ExcelUtils.pos2XY(parea);
				for(BasePointInfo baseInfo : info.getBasePoints()){
					String[]  area = baseInfo.getDynaRange().split(":");
					int[] startXY = ExcelUtils.pos2XY(area[0]);
					ExcelUtils.pos2XY(area[1]);
					// Direction 1 matches a base point by column, and any other direction matches
					// by row. A cell on a dynamic base line skips the member check.
					if(baseInfo.getDirect() == 1){
						if(startXY[0] == col){
							return null;
						}
					}else {
						if(startXY[1] == row){
							return null;
						}
					}
				}
			}

			AreaRangeEntry area = this.getTemplateModel().findAreaByArea(getSelectorRect());
			List<MembSettingBaseDetail> list = new ArrayList<MembSettingBaseDetail>();
			if(isRow){
				if(area != null){
					area.getRowDimEntries().forEach(r -> list.add(r));
				}
			}else {
				if(area != null){
					area.getColDimEntries().forEach(r->list.add(r));
				}
			}
			String msg1 = null;
			// Each row or column dimension entry of the selected area is checked against the
			// member of the same dimension bound to the cell.
			for(MembSettingBaseDetail m : list){
				String rowdimnumber = m.getDimension().getNumber();
				String rowentity = DimEntityNumEnum.getEntieyNumByNumber(rowdimnumber);
				String rowdimmemberNum = null;
				for(IDimMember member:rowdimensionmember.getMemberFromUserObject()){
					if(rowdimnumber.equals(member.getDimension().getNumber())){
						rowdimmemberNum = member.getNumber();
						break;
					}
				}
				msg1 = this.checkFormulaDimember(rowentity, rowdimmemberNum, modelfilter, dchangetype, changetypeMemberNum);
				if(msg1 != null){
					return msg1;
				}
			}
			// This is null when the area has no entries of this direction or when every member
			// passed.
			return msg1;
		}
	}
	
	
	/**
	 * 获取选中行列交叉点的维度不同的成员ids
	 * @param entityNums
	 * @return
	 */
	private Long[] getSelectCellMemberIDs(String[] entityNums,boolean isOnCross){
		List<IDimMember> members = this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol()).getMemberFromUserObject();
		String serial = (String) this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol()).getUserObject("cross_nums","");
		AreaRangeEntry areaEntry =getTemplateModel().findAreaByArea(getSelectorRect());
		
		// This path maps the cell's own members to ids, but only for dimensions that appear in the
		// area's row or column entries. anyMatch stops at the first matching entry in each list.
		if(areaEntry != null &&  members != null && !isOnCross){
			List<Long> ids = new ArrayList<>();
			for(IDimMember m : members){
				areaEntry.getRowDimEntries().stream().anyMatch(r -> {
					if(r.getDimension().getNumber().equals(m.getDimension().getNumber())){
						DynamicObject dynaObj1 = getMemberInfo(r.getDimension().getMemberEntityNumber(), m.getDimension().getNumber(), m.getNumber());
						ids.add(dynaObj1.getLong("id"));
						return true;
					}
					return false;
				});
				areaEntry.getColDimEntries().stream().anyMatch(c -> {
					if(c.getDimension().getNumber().equals(m.getDimension().getNumber())){
						DynamicObject dynaObj1 = getMemberInfo(c.getDimension().getMemberEntityNumber(), m.getDimension().getNumber(), m.getNumber());
						ids.add(dynaObj1.getLong("id"));
						return true;
					}
					return false;
				});
			}
			return ids.toArray(new Long[0]);
		}
		else if(StringUtils.isNotEmpty(serial) && serial.split(String.valueOf('#')).length == entityNums.length){
			SerialSpliter spliter = new SerialSpliter(serial);
			Long[] ids = new Long[entityNums.length];
			if(spliter.getPairs().size() == entityNums.length){
				ids = new Long[entityNums.length];
				for(int i = 0; i < entityNums.length ;i++){
					DynamicObject dynaObj = getMemberInfo(entityNums[i], (String)spliter.getPairs().getPair(i).p1, (String)spliter.getPairs().getPair(i).p2);
					ids[i] = dynaObj.getLong("id");
				}
				return ids;
			}else{
				return null;
			}
		}
		return null;
	}
	
	/**
	 * 已经选择了F7,回填已经选择的成员
	 * @param arg
	 */
    public void setSpreadF7Item(F7ItemFillBackArgs arg){
		String[] entityNums = findEntityNumFromTemplateModel(arg.getR(),arg.getC());
		this.checkEntityExists(entityNums);
		String[] dimNums = getDimensionNumberOnRowOrColDim(arg.getR(),arg.getC());
		DynamicObject dynaObj = QueryServiceHelper.queryOne("epm_dimension", "id,name,number",
				new QFilter[] {new QFilter("membermodel", "=", entityNums[0]),this.getQFilterByModelID(),
				new QFilter("number","=",dimNums[0])});
		IDimension dimension = ObjectConvertUtils.toIDimension(dynaObj);
		IDimMember member = new DimMember(arg.getName(),arg.getNumber(),arg.getName(),dimension);
    	// Existing members are cleared before the new one is added, so an empty member number
    	// leaves the cell with no member.
    	this.getEffectiveSheet().getCell(arg.getR(), arg.getC()).clearMembersOfUserObject();
		if(!StringUtils.isEmpty(member.getNumber())){
			this.getEffectiveSheet().getCell(arg.getR(), arg.getC()).addDim2UserObject(member);
		}
		// The client is refreshed before the model is cached, so the cached model matches what is
		// shown.
		this.invokeJsupdateCellValues(arg.getR(), arg.getC());
		this.cacheSpreadModel();
    }
	
}
