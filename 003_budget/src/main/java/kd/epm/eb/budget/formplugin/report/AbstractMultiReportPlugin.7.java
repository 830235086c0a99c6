package kd.epm.eb.budget.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.util.ObjectConvertUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.common.enums.CurrencyEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.ebcommon.common.util.DataEntityUtils;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebBusiness.serviceHelper.MemberServiceHelper;
import kd.epm.eb.ebBusiness.template.model.Member;
import kd.epm.eb.ebBusiness.template.model.PageDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.ViewPointDimensionEntry;
import kd.epm.eb.ebBusiness.util.TemplateRangeService;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;

import org.apache.commons.collections4.CollectionUtils;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, BeforeF7SelectListener {

	private Map<Long, Boolean> entityIsLeafMap;
	private boolean isNewDisplayStyle = false;

	protected void initMemberFromReportList(){
		// 通用过滤初始化
		String filterDimensinInfo = getCommonFilterDimensionInfo();
		ORM orm = ORM.create();
		DataEntityPropertyCollection props  = this.getModel().getDataEntityType().getProperties();
		if (StringUtils.isNotEmpty(filterDimensinInfo)){
			JSONObject dims = JSONObject.parseObject(filterDimensinInfo);

			for (Map.Entry<String,Object> entry : dims.entrySet()) {
				if(!props.containsKey(entry.getKey())){
					continue;
				}
				// Each common filter value must be a JSON object carrying id, number and name.
				JSONObject item = (JSONObject)entry.getValue();
				DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entry.getKey());
				DynamicObject dimDyna = new DynamicObject(dataEntiyType, null);
				dimDyna.set("id",item.getLong("id"));
				dimDyna.set("number",item.getString("number"));
				dimDyna.set("name",item.getString("name"));
				this.getModel().getDataEntity(). set(entry.getKey(), dimDyna);
			}
		}

		// Runs after the common filter, so report tab values overwrite common filter values stored
		// under the same key.
		for (Iterator<Map.Entry<String, Map<String,Object>>> it = getReportTabInfoManager().getCurrSelectReportTabInfo().filterIterator(); it.hasNext();) {
			Map.Entry<String, Map<String,Object>> entry = it.next();
			if(entry.getValue() == null || !props.containsKey(entry.getKey())){
				continue;
			}

			DynamicObject dimDyna;
			if(isUserDefineDimension(entry.getKey())){
				// 自定义维度使用自定义维成员树
				dimDyna = orm.newDynamicObject("epm_userdefinedmembertree");
			}else{
				DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entry.getKey());
				dimDyna = new DynamicObject(dataEntiyType, null);
			}

			dimDyna.set("id",entry.getValue().get("id"));
			dimDyna.set("number",(String)entry.getValue().get("number"));
			dimDyna.set("name",(String)entry.getValue().get("name"));
			this.getModel().getDataEntity(). set(entry.getKey(), dimDyna);

			// 按F7标识加载成员，同步到页面维过滤
			dimDyna =  BusinessDataServiceHelper.loadSingleFromCache(entry.getValue().get("id") ,getEntityNumByF7key(entry.getKey()));
			// If the member cannot be loaded, the field is still set but the page dimension filter
			// stays unchanged.
			if(dimDyna != null) {
				IDimension dim = ObjectConvertUtils.toIDimension(dimDyna.getDynamicObject("dimension"));
				IDimMember m = ObjectConvertUtils.toDimMember(dimDyna, dim);
				dim.addMember(m);
				getSpreadModel().getFilter().changePageDim(dim);
			}
		}
	}

	/**
	 * 获取默认过程成员
	 */
	protected DynamicObject getProcessDefaultMember() {
		return getProcessMemb(isLeafNodeOfEntity());
	}

	protected DynamicObject getAuditTrialDefaultMember() {
		QFBuilder qf = new QFBuilder();
		qf.add("model","=",getModelId());
		// The audit trial default is always the member numbered EntityInput within the current
		// model.
		qf.add("number", "=" , "EntityInput");
	final DynamicObject dyna =BusinessDataServiceHelper.loadSingleFromCache(
				"epm_audittrialmembertree", "id,number,name,dimension", qf.toArray());
		return dyna;
	}

	/**
	 * 当前币种是否不是组织本位币
	 */
	protected boolean isPC(){
		return !isEC();
	}

	private boolean isEC() {
		// The answer is requested from ThreadCache under the fixed key "isEC", which carries
		// neither currency nor entity, so any stored value is shared across both.
		return (Boolean) ThreadCache.get("isEC", () -> {
			String selectCurrency = null;
			DynamicObject currency = getModel().getDataEntity().getDataEntityType().getProperties().containsKey("epm_currencymembertree") ?
					getModel().getDataEntity().getDynamicObject("epm_currencymembertree") : null;
			if (currency != null) {
				selectCurrency = currency.getString("number");
			}
			// With no currency selected this returns false, so isPC reports true.
			if (StringUtils.isEmpty(selectCurrency)) {
				return false;
			}
			Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
			String query_currency = null;
			if (ids != null) {
				Object entity = ids.get(DimTypesEnum.ENTITY);
				DynamicObject orgCurrency = null;
				if (entity != null) {
					// When an entity id is present, year and period ids must also be present and
					// numeric, or Long.parseLong throws.
					orgCurrency = getCurrencyDynaObjByOrgId(Long.parseLong(entity.toString()), Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()), Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
				}
				if (orgCurrency != null) {
					query_currency = orgCurrency.getString("number");
				}
			}
			// The EC currency number always counts as the organisation currency; any other
			// selection matches only when it equals the entity's currency number for that year and
			// period.
			return CurrencyEnum.EC.number.equals(selectCurrency) || (selectCurrency != null && selectCurrency.equals(query_currency));

		});
	}

	protected void initDimDefaultMember(Predicate<Object> pre, String dimEntityNum , String dimNum, DynamicObject defaultMemb){
		// The predicate is tested with null and acts only as an on/off switch for this dimension.
		if(!pre.test(null)){
			return;
		}
		boolean hasManualSetting = getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey(dimEntityNum);
		// A member set by hand on the report tab wins, except under CSL, where the default
		// overwrites it.
		if(hasManualSetting && !isCsl()){
			return;
		}
		// 页面维中不存在该维度时不处理
		boolean isExistAssignDim = getSpreadModel().getFilter().getPageDomain()
				.getDimensions().stream().anyMatch(d -> d.getNumber().equals(dimNum));
		if (!isExistAssignDim) {
			return;
		}

		// One status object is shared by the page dimension, page property and viewpoint range
		// checks, all run against the default member id.
		TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
		TemplateRangeService.handlePageDimRange(status, dimEntityNum, getTemplateModel(), defaultMemb.get("id"));
		TemplateRangeService.handlePagePropRange(status, dimEntityNum, getTemplateModel(), defaultMemb.get("id"));
		TemplateRangeService.handleViewPointRange(status, dimEntityNum, getTemplateModel(), defaultMemb.get("id"));

		// 默认成员不在模板范围内且非CSL时不处理
		if(!status.isInner() && !isCsl()){
			return;
		}

		IDimension dim = ObjectConvertUtils.toIDimension(defaultMemb.getDynamicObject("dimension"));
		IDimMember m = ObjectConvertUtils.toDimMember(defaultMemb, dim);
		dim.addMember(m);
		getSpreadModel().getFilter().changePageDim(dim);
		getModel().getDataEntity().set(dimEntityNum, defaultMemb);
	}

	/**
	 * 取实体页面维成员 是否是末级
	 */
	protected boolean isLeafNodeOfEntity() {
		boolean isExistEntityOnViewOrPageDim = this.getModel().getDataEntityType().getProperties().containsKey("epm_entitymembertree");
		DynamicObject entity = null;
		Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
		Map<DimTypesEnum, Object> numparam = getCurrentReportCommonParam("number");
		if (isExistEntityOnViewOrPageDim) {  //如果包含
			entity = getModel().getDataEntity().getDynamicObject("epm_entitymembertree");
		} else {
			entity = BusinessDataServiceHelper.loadSingleFromCache("epm_entitymembertree", new QFilter[]{new QFilter("id", "=", IDUtils.toLong(idparam.get(DimTypesEnum.ENTITY)))});
		}
		// With no entity member to look at, the entity is treated as a leaf.
		if (entity == null) {
			return true;
		}

		// The map is restored from the page cache before first use and written back after each new
		// entry, so answers outlive this plugin instance.
		if(entityIsLeafMap == null){
			String serial  = getPageCache().get("KEY_entityIsLeafMap");
			if(StringUtils.isNotEmpty(serial)){
				entityIsLeafMap = (Map<Long, Boolean>)deSerializedBytes(serial);
			}else{
				entityIsLeafMap = new HashMap<>();
			}
		}
		if(entityIsLeafMap.containsKey(entity.getLong("id"))){
			return entityIsLeafMap.get(entity.getLong("id"));
		}


		String yearNum = (String)numparam.get(DimTypesEnum.YEAR);
		idparam.get(DimTypesEnum.PERIOD);
		// 作为共享成员父级的组织不视为末级
		Set<Long> parentIds = (Set<Long>)MemberServiceHelper.getShareMembInfo(getModelId()).get(SysDimensionEnum.Entity.getNumber());

		boolean isLeaf = entity.getBoolean("isLeaf");
		// Only a leaf can be downgraded: a leaf entity that is the parent of shared members counts
		// as non-leaf, and a non-leaf never becomes a leaf.
		if(isLeaf && parentIds !=null ){
			isLeaf = !parentIds.contains(entity.getLong("id"));
		}

		entityIsLeafMap.put(entity.getLong("id"),isLeaf);
		getPageCache().put("KEY_entityIsLeafMap", toByteSerialized(entityIsLeafMap));
		return isLeaf;
	}

	private DynamicObject getProcessMemb(boolean isLeaf) {
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", getModelId());
		qf.add("number", "=", getDefaultProcessNumber(isLeaf));
		final DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("epm_processmembertree", qf.toArray());
		return dyna;
	}

	private String getDefaultProcessNumber(boolean isLeaf) {
		return "IRpt";
	}


	/**
	 * 用模板中视点维成员和页面维首个成员初始化界面过滤值
	 */
	protected void initDefaultFirstMemberFromTemplateModel() {
		ORM orm = ORM.create();
		for (ViewPointDimensionEntry e : getTemplateModel().getViewPointDimensionEntries()) {
			String entityNum = e.getDimension().getMemberEntityNumber();
			DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
			DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
			memberDyna.set("id", e.getMember().getId());
			memberDyna.set("number", e.getMember().getNumber());
			memberDyna.set("name", e.getMember().getName());
			getModel().getDataEntity().set(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
		}
		IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
		boolean entityInPage = false;
		for (PageDimensionEntry e : getTemplateModel().getPageDimensionEntries()) {
			// Page dimensions without members set no default value.
			if (e.getMembers() == null || e.getMembers().isEmpty()) {
				entityInPage = true;
				continue;
			}
			String entityNum = e.getDimension().getMemberEntityNumber();
			DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
			DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
			// Only the first template member supplies the default.
			Member m = e.getMembers().get(0);

			Object[] obj = getMember(m, ObjectConvertUtils.toIDimension(e.getDimension()));
			boolean isMatch = false;
			SysDimensionEnum enumByTreeNumber = SysDimensionEnum.getEnumByTreeNumber(entityNum);
			if (obj != null) {
				// 从报表进度界面进入时，优先取通用过滤中选中的成员
				if ("eb_cslreportprocess".equals(getView().getEntityId())  && enumByTreeNumber != null) {
					String commonFilterDimensionInfo = getCommonFilterDimensionInfo();
					// 0 means no common filter member was chosen for this dimension.
					Long filterId = 0L;
					if (StringUtils.isNotEmpty(commonFilterDimensionInfo)) {
						JSONObject dims = JSONObject.parseObject(commonFilterDimensionInfo);
						Object dim = dims.get(entityNum);
						if (dim != null) {
							JSONObject item = (JSONObject) dim;
							filterId = item.getLong("id");
						}
					}
					if (filterId != 0) {
						for(Member member : e.getMembers()){
							List<kd.epm.eb.common.cache.impl.Member> members = orCreate.getMember(enumByTreeNumber.getNumber(), member.getNumber(), member.getScope());
							// Once a member has matched, the remaining template members are not
							// searched, since the break only leaves the inner loop.
							if (CollectionUtils.isNotEmpty(members) && !isMatch) {
								for (kd.epm.eb.common.cache.impl.Member memberDetail : members) {
									if (filterId.equals(memberDetail.getId())) {
										memberDyna.set("id", filterId);
										memberDyna.set("number", memberDetail.getNumber());
										memberDyna.set("name", memberDetail.getName());
										getModel().getDataEntity().set(sugarF7Key(entityNum, member.getDimension().getNumber()), memberDyna);
										isMatch = true;
										// 同步到页面维过滤
										final DynamicObject temp = BusinessDataServiceHelper
												.loadSingleFromCache(filterId, getEntityNumByF7key(enumByTreeNumber.getMemberTreefrom()));
										if(temp != null){
											IDimension dim = ObjectConvertUtils.toIDimension(temp.getDynamicObject("dimension"));
											IDimMember  m1 = ObjectConvertUtils.toDimMember(temp, dim);
											dim.addMember(m1);
											getSpreadModel().getFilter().changePageDim(dim);

										}
										break;
									}
								}
							}
						}
					}
				}
				// Falls back to the template's first member, with the id taken from obj[1].
				if(!isMatch){
					IDimMember member = (IDimMember) obj[0];
					long id = IDUtils.toLong(obj[1]);
					memberDyna.set("id", id);
					memberDyna.set("number", member.getNumber());
					memberDyna.set("name", member.getName());
					getModel().getDataEntity().set(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
					// The page dimension filter is synced only when the view is the report
					// progress view.
					if ("eb_cslreportprocess".equals(getView().getEntityId())) {
						memberDyna = BusinessDataServiceHelper.loadSingleFromCache(id, getEntityNumByF7key(entityNum));
						if (memberDyna != null) {
							IDimension dim = ObjectConvertUtils.toIDimension(memberDyna.getDynamicObject("dimension"));
							IDimMember m1 = ObjectConvertUtils.toDimMember(memberDyna, dim);
							dim.addMember(m1);
							getSpreadModel().getFilter().changePageDim(dim);
						}
					}
				}
			}
		}
	}

	private void bindCtrlMapping(){
		String f7MapFields = getPageCache().get("f7MapFields");
		if(StringUtils.isEmpty(f7MapFields)){
			return;
		}
		// The list is semicolon-separated and is written by initOldStylePageViewPanel.
		String[]  fields= f7MapFields.split(";");
		MainEntityType mainEntityType = getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();

		for(String field : fields){
			if(!props.containsKey(field)){
				// In the old style every missing field goes into the main panel; in the new style
				// only fields in displaySequence and variable dimensions do, and the rest go into
				// the more-fields panel.
				if(ShortcutSelectStrategy.displaySequence.containsKey(field) && isNewDisplayStyle() || !isNewDisplayStyle() || isVarDimension(field)){
					// 自定义维度统一使用自定义维成员树
					DataEntityUtils.addBasedataF7ToMainEntity((Container)getControl("fieldsetpanelap"), mainEntityType,field, unpackEntityNumber(field),getModel(),getView());
				}else{
					DataEntityUtils.addBasedataF7ToMainEntity((Container)getControl("morefieldsetpanel"), mainEntityType,field, unpackEntityNumber(field),getModel(),getView());
				}
			}
		}
		//create 'shortcut_select'
		if(!props.containsKey("shortcut_select") && isNewDisplayStyle()){
			FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainEntityType.getName(), MetaCategory.Form), MetaCategory.Form);
			EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
			DataEntityUtils.addComboToMainEntity((Container)getControl("fieldsetpanelap"), mainEntityType, "shortcut_select", null, entityMeta, getModel(), getView());
		}

		// 重新创建实例，使动态添加的属性生效
		getModel().getDataEntityType().createInstance();
	}

	protected void clearOutdatedProps(){
		doClearOutdatedProps("fieldsetpanelap");
		if(isNewDisplayStyle()){
			doClearOutdatedProps("morefieldsetpanel");
		}
	}

	private void doClearOutdatedProps(String containerKey){
		DataEntityPropertyCollection props  = getModel().getDataEntityType().getProperties();
		Container targContainer = (Container)getControl(containerKey);
		// Walks the properties from the end because matching ones are removed during the loop, and
		// a reverse index keeps the positions still to be visited valid.
		for(int i = props.size() - 1; i >= 0; i --){
			IDataEntityProperty p = props.get(i);
			// 清理掉之前已经有的属性字段
			if(checkControlKeyPrefix(getView(), p.getName())  || "shortcut_select".equals(p.getName())){
				props.remove(p);
			}

			// Property keys ending in "_id" are dropped from the properties but have no control of
			// their own to remove.
			if(checkControlKeyPrefix(getView(), p.getName()) && !p.getName().endsWith("_id")){
				// 清理界面控件
				List<Control> items = targContainer.getItems();
				for(Control item :items){
					if(p.getName().equals(item.getKey())){
						// Stops right after removing, since the for-each over the same list must
						// not advance once the list has changed.
						items.remove(item);
						break;
					}
				}
			}
		}
	}


	private String unpackEntityNumber(String f7Key) {
		return isUserDefineDimension(f7Key) ? "epm_userdefinedmembertree" : f7Key;
	}

	private boolean isNewDisplayStyle() {
		// Recomputed on every call from whether the more-fields panel exists, so the field always
		// holds the latest result.
		isNewDisplayStyle = getControl("morefieldsetpanel") != null;
		return isNewDisplayStyle;
	}

	protected void initPageViewPanel() {
		if(isNewDisplayStyle()){
			initNewStylePageViewPanel();
		}else{
			initOldStylePageViewPanel();
		}
	}


	private void initOldStylePageViewPanel() {
		FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
		fieldsetpanelap.setKey("fieldsetpanelap");
		fieldsetpanelap.setGrow(0);
		fieldsetpanelap.setName(new LocaleString(ResManager.loadKDString("视点页面维", "AbstractMultiReportPlugin_23", "epm-eb-budget", new Object[0])));
		Consumer<EntryFieldAp> consumer = field -> {
			fieldsetpanelap.getItems().add(field);
		};

		// Order sets the panel order: page dimensions, then page properties, then viewpoint
		// dimensions, with only the viewpoint entries flagged true.
		addF7Items(getTemplateModel().getPageDimensionEntries(), false, consumer);
		addF7Items(getTemplateModel().getPagePropEntries(), false, consumer);
		addF7Items(getTemplateModel().getViewPointDimensionEntries(), true, consumer);
		//动态更新界面
		getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());

		// 缓存F7字段标识，供重建控件映射时使用
		StringBuilder sb = new StringBuilder();
		for(ControlAp<?> ap : fieldsetpanelap.getItems()){
			if(checkControlKeyPrefix(getView(), ap.getKey())){
				sb.append(ap.getKey()).append(';');
			}
		}
		// Drops the trailing semicolon; with no F7 keys an empty string is stored, which
		// bindCtrlMapping treats as nothing to bind.
		if(sb.length() > 0){
			sb.deleteCharAt(sb.length() - 1);
		}
		getPageCache().put("f7MapFields", sb.toString());
	}
}
