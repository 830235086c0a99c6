package kd.epm.eb.formplugin.rulemanage.utils;
import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.rule.edit.ExecuterangePojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.FuzzyMatchingMemberPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityUtils;
import kd.epm.eb.olap.service.LeafFeature;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {
 
	
	/**
	 * Joins the name and the bracketed number, for example "Sales" and "S01" give "Sales(S01)".
	 * Either part may be null, so "S01" alone gives "(S01)". Returns null only when both are null.
	 */
	public static String formatNameAndNum( String name, String number ){
		StringBuilder sb = new StringBuilder();
		if( name != null ){
			sb.append( name );
		}
		if( number != null ){
			sb.append( '(' ).append( number ).append( ')' );
		}
		if( sb.length() == 0 ){
			return null;
		}
		return sb.toString();
	}
	
	/**
	 * 设置 {@link ExecuterangePojo} 列表
	 * */
	public static void setExecuterangePojoList( final ModelPojo modelPojo ){
		if( modelPojo == null ){
			return;
		}
		List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
		if( CollectionUtils.isEmpty( ruleManageRowPojoList ) ){
			return;
		}
		for( RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList ){
			// 设置 执行范围 下拉列表
			ruleManageRowPojo.setExecuterangePojoList( RuleJsUtils.getExecuterangePojoList( ruleManageRowPojo ) );
			
			// This must run after the option list is set above, because the default is picked from
			// that list.
			ruleManageRowPojo.setExecuterangeString( defaultExecuterangeString( ruleManageRowPojo ) );
		}
	}
	
	/**
	 * Builds the three options in the fixed order ALL, LEAF, NOTLEAF, all enabled. Since
	 * defaultExecuterangeString picks the first enabled entry, ALL becomes the default.
	 */
	public static Map<String,ExecuterangePojo> getExecuterangePojoMap(){
		// 执行范围 下拉列表
		Map<String,ExecuterangePojo> executerangePojoMap = new LinkedHashMap<>( 3 );
		
		{
			ExecuterangePojo executerangePojo = new ExecuterangePojo();
			executerangePojo.setValueString( LeafFeature.ALL.name() );
			executerangePojo.setDisabledBoolean( false );
			executerangePojoMap.put( executerangePojo.getValueString(), executerangePojo );
		}
		{
			ExecuterangePojo executerangePojo = new ExecuterangePojo();
			executerangePojo.setValueString( LeafFeature.LEAF.name() );
			executerangePojo.setDisabledBoolean( false );
			executerangePojoMap.put( executerangePojo.getValueString(), executerangePojo );
		}
		{
			ExecuterangePojo executerangePojo = new ExecuterangePojo();
			executerangePojo.setValueString( LeafFeature.NOTLEAF.name() );
			executerangePojo.setDisabledBoolean( false );
			executerangePojoMap.put( executerangePojo.getValueString(), executerangePojo );
		}
		
		return executerangePojoMap;
	}
	
	/**
	 * Returns the row's current execute range if it is still an enabled option. Otherwise it
	 * returns the first enabled option, or null when the row is null, the list is empty, or every
	 * option is disabled.
	 */
	public static String defaultExecuterangeString( final RuleManageRowPojo ruleManageRowPojo ){
		if( ruleManageRowPojo == null ){
			return null;
		}
		// 执行范围 下拉列表
		List<ExecuterangePojo> executerangePojoList = ruleManageRowPojo.getExecuterangePojoList();
		if( CollectionUtils.isEmpty( executerangePojoList ) ){
			return null;
		}
		// Disabled entries are skipped. On a duplicate value the first occurrence wins, and
		// LinkedHashMap keeps the list order so "first item" below stays meaningful.
		Map<String,ExecuterangePojo> executerangePojoMap = executerangePojoList.stream()
			.filter(executerangePojo -> !Boolean.TRUE.equals( executerangePojo.getDisabledBoolean() ) ) // 只存不禁用的
			.collect( Collectors.toMap( ExecuterangePojo::getValueString, executerangePojo->executerangePojo, (oldVal, newVal)->oldVal, LinkedHashMap::new )
		);
		// A null or unknown current value falls through to the first enabled option.
		if( executerangePojoMap.containsKey( ruleManageRowPojo.getExecuterangeString() ) ){
			// 这个值在下拉列表可选项中存在，返回原值
			return ruleManageRowPojo.getExecuterangeString();
		}
		if( MapUtils.isEmpty( executerangePojoMap ) ){
			// 没有可供选择的项， 返回 null
			return null;
		}
		// 默认选中第一项
		return executerangePojoMap.values().iterator().next().getValueString();
	}
	
	public static List<ExecuterangePojo> getExecuterangePojoList(){
		return new ArrayList<>( getExecuterangePojoMap().values() );
	}
	
	/**
	 * Builds a localized button label keyed by locale. The Chinese text is always set. The English
	 * text is added only for the four listed show types; any other type leaves only zh_CN.
	 */
	public static Map<String, Object> getParamMap( ShowTypeEnum showTypeEnum ){
		Map<String, Object> paramMap = new HashMap<>( 1 );
		Map<String, Object> languageMap = new HashMap<>( 5 );
		languageMap.put( "zh_CN", ResManager.loadResFormat("显示%1", "RuleManagePlugin2_90",
				"epm-eb-formplugin", showTypeEnum.getName() ));
		if( ShowTypeEnum.NAME == showTypeEnum ){
			languageMap.put( "en_US", "Display Name" );
		}else if( ShowTypeEnum.NUMBER == showTypeEnum ){
			languageMap.put( "en_US", "Display Code" );
		}else if( ShowTypeEnum.NUMNAME == showTypeEnum ){
			languageMap.put( "en_US", "Display Code Name" );
		}else if( ShowTypeEnum.ALL == showTypeEnum ){
			languageMap.put( "en_US", "Display All" );
		}
		paramMap.put( "text", languageMap );
		return paramMap;
	}
	
	
	/*
	 * 模糊匹配维度成员
	 * */
	public static void selectFuzzyMatchingMember( final CustomControl customControl, final CustomEventArgs customEventArgs ){
		String eventArgsString = customEventArgs.getEventArgs();
		if( StringUtils.isBlank( eventArgsString ) ){
			return;
		}
		JsonNode jsonNode = JsonUtils.readTree( eventArgsString );
		final ModelPojo modelPojo = JsonUtils.readValue( jsonNode.get( "modelPojo" ), ModelPojo.class );
		if( modelPojo == null ){
			return;
		}
		// The finally block always sends the model back through "updateModelPojo", even on the
		// early returns below. This means the fuzzy matching state cleared next is pushed to the
		// front end whether or not a member is inserted.
		try {
			// Clear the fuzzy matching state before any early return, so the pushed model never
			// keeps a stale match.
			modelPojo.setFuzzyMatchingPojo( null );
			FuzzyMatchingMemberPojo fuzzyMatchingMemberPojo = JsonUtils.readValue( jsonNode.get( "fuzzyMatchingMemberPojo" ), FuzzyMatchingMemberPojo.class );
			if( fuzzyMatchingMemberPojo == null ){
				return;
			}
			
			// 获取当前的规则主体
			final RuleManageRowPojo ruleManageRowPojo = getFocusRuleManageRowPojo( modelPojo );
			if( ruleManageRowPojo == null ){
				return;
			}
			// 公式列表
			List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
			if( CollectionUtils.isEmpty( formulaPojoList ) ){
				return;
			}
			// “最后一个执行的节点uuid”
			final String lastComputeNodeUuidString = modelPojo.getLastComputeNodeUuidString();
			if( StringUtils.isBlank( lastComputeNodeUuidString ) ){
				return;
			}
			// Both indexes stay null until the uuid scan below finds a match. A null index aborts
			// the insertion.
			Integer lastComputeFormulaPojoIndexInteger = null; // “最后一个执行的公式对象”的索引
			Integer nextNodeFormulaPojoIndexInteger = null; // “下一个执行的公式对象”的索引
			// “下一个执行的节点uuid”
			String nextNodeUuidString = modelPojo.getNextNodeUuidString();
			if( StringUtils.isBlank( nextNodeUuidString ) ){
				nextNodeFormulaPojoIndexInteger = formulaPojoList.size() - 1;
			}
			int formulaPojoListSizeInt = formulaPojoList.size();
			for( int i=0; i<formulaPojoListSizeInt; i++ ){
				FormulaPojo itemFormulaPojo = formulaPojoList.get( i );
				if( StringUtils.isNotBlank( lastComputeNodeUuidString )
					&& lastComputeNodeUuidString.equals( itemFormulaPojo.getUuidString() )
				){
					// 找到了上一个执行的公式对象的索引
					lastComputeFormulaPojoIndexInteger = i;
				}
				if( StringUtils.isNotBlank( nextNodeUuidString )
					&& nextNodeUuidString.equals( itemFormulaPojo.getUuidString() )
				){
					// 找到了下一个执行的公式对象的索引
					nextNodeFormulaPojoIndexInteger = i;
				}
			}
			// Leave the formulas untouched when either position was not found, or when the last
			// computed formula comes after the next node. If the next node uuid is blank, the next
			// index is already the final element. If it is set but no formula carries it, the
			// index stays null and the method returns here.
			if( lastComputeFormulaPojoIndexInteger == null || nextNodeFormulaPojoIndexInteger == null || (lastComputeFormulaPojoIndexInteger > nextNodeFormulaPojoIndexInteger) ){
				return;
			}
			// 开始添加“维度成员”公式
			// 模型缓存
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate( ObjUtils.getLong( ruleManageRowPojo.getModelIdLongString() ) );
			// 维度视图ID
			Long viewIdLong = BusinessModelServiceHelper.getInstance()
				.getViewId( ObjUtils.getLong( ruleManageRowPojo.getBusinessModelIdLongString() ),
					ruleManageRowPojo.getDimensionNumberString(),
					modelCacheHelper.getModelobj().getId()
				);
			// 模糊查找到的维度成员
			final Member member = modelCacheHelper.getMember( ruleManageRowPojo.getDimensionNumberString(),
				viewIdLong, fuzzyMatchingMemberPojo.getNumberString()
			);
			// 新公式
			FormulaPojo newFormulaPojo = new FormulaPojo();
			// Each formula needs its own uuid, because the last and next node uuids are matched
			// against these values.
			newFormulaPojo.setUuidString( StrUtils.getSimpleUuidIdString() );
			newFormulaPojo.setCallbackMethodNameString( "showMembRange" ); // 回调函数名称
			newFormulaPojo.setMainMemberIdString( ObjUtils.getString( member.getId() ) );
			newFormulaPojo.setValueString( member.getName() ); // 名称
			newFormulaPojo.setNumberString( member.getNumber() ); // 编码
			newFormulaPojo.setTypeString( "member" );
			// 用于接收 formulaPojoList 中符合条件的元素项
			List<FormulaPojo> newFormulaPojoList = new ArrayList<>( 16 );
			// Rebuild the list in one pass. Formulas strictly between the two indexes are dropped.
			// The new member formula is inserted right after the last computed one. Example: with
			// last=1 and next=4, indexes 2 and 3 are dropped and the result is 0, 1, new, 4, 5...
			for( int i=0; i<formulaPojoList.size(); i++ ){
				if( (i>lastComputeFormulaPojoIndexInteger) && (i<nextNodeFormulaPojoIndexInteger) ){
					// “上一个执行的公式”和“下一个执行的公式”都有效时：中间的公式被移除
					continue;
				}
				// With no next node, the next index is the last element, so the trailing formula
				// is dropped in place of a middle range. The last computed formula is still kept
				// here, because the earlier check has already returned when last > next.
				if( StringUtils.isBlank( nextNodeUuidString ) && (i == nextNodeFormulaPojoIndexInteger) ){
					// “下一个执行的公式”无效时，直接移除
					continue;
				}
				newFormulaPojoList.add( formulaPojoList.get( i ) );
				if( i == lastComputeFormulaPojoIndexInteger ){// 加在“上一个执行的公式”后面
					newFormulaPojoList.add( newFormulaPojo );
				}
			}
			// Drop null entries and "text" formulas whose value is blank, so that removing
			// neighbours leaves no empty text fragments behind.
			newFormulaPojoList = newFormulaPojoList.stream()
				.filter( formulaPojo->{
					if( formulaPojo == null ){
						return false;
					}
					if( "text".equals( formulaPojo.getTypeString() ) ){
						return StringUtils.isNotBlank( formulaPojo.getValueString() );
					}
					return true;
				} )
				.collect( Collectors.toList() );
			ruleManageRowPojo.setFormulaPojoList( newFormulaPojoList );
		} finally {
			RuleJsUtils.invokeCustom( customControl, "updateModelPojo", modelPojo, null );
		}
	}
	
	/*
	 * 打开动态实体
	 * 属性值选择的维度成员时
	 * */
	public static void openPropDynamicEntryEntity( IFormView formView, CustomEventArgs customEventArgs ){
		JsonNode jsonNode = JsonUtils.readTree( customEventArgs.getEventArgs() );
		RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue( jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class );
		Long modelIdLong = ObjUtils.getLong( ruleManageRowPojo.getModelIdLongString() ); // 模型id
		RuleRangMemberPojo ruleRangMemberPojo = JsonUtils.readValue( jsonNode.get( FrontUtils.getNameString( RuleRangMemberPojo.class ) ), RuleRangMemberPojo.class ); // 维度成员
		RuleRangePojo ruleRangePojo = JsonUtils.readValue( jsonNode.get( FrontUtils.getNameString( RuleRangePojo.class ) ), RuleRangePojo.class ); // 维度
		RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo(); // 属性信息
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate( modelIdLong );
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate( modelIdLong );// 属性缓存
		Long viewIdLong = modelCacheHelper.getViewByBusModelAndDimNumber( ObjUtils.getLong( ruleManageRowPojo.getBusinessModelIdLongString() ), ruleRangePojo.getNumberString() ); // 维度视图
		List<Member> memberList = MemberPropCache.getMembersByPropValues( modelCacheHelper, memberPropCache, viewIdLong,
			ruleRangePojo.getNumberString(),
			propRuleRangMemberPojo.getNumberString(), // 属性
			ruleRangMemberPojo.getNumberString() // 属性值
		);
		
		List<String> pageTitleStringList = new ArrayList<>( 16 );
		pageTitleStringList.add( "(" );
		pageTitleStringList.add( ruleRangePojo.getNameString() ); // 维度名称
		pageTitleStringList.add( "-" );
		pageTitleStringList.add( propRuleRangMemberPojo.getNameString() );
		pageTitleStringList.add( "-" );
		pageTitleStringList.add( ruleRangMemberPojo.getNameString() ); // 属性值名称
		pageTitleStringList.add( ")" );
		if( CollectionUtils.isEmpty( memberList ) ){
			pageTitleStringList.add( ResManager.loadKDString( "自定义属性值包含的维度成员为空", "RuleManagePlugin3_5",
					"epm-eb-formplugin", new Object[]{} ) );
			formView.showTipNotification( String.join( "", pageTitleStringList ) );
			return;
		}
		DynamicEntryEntityPojo dynamicEntryEntityPojo = new DynamicEntryEntityPojo();
		pageTitleStringList.add( ResManager.loadKDString( "自定义属性值包含的维度成员", "RuleManagePlugin3_4",
			"epm-eb-formplugin", new Object[]{} ) );
		dynamicEntryEntityPojo.setPageTitleString( String.join( "", pageTitleStringList ) );
		
		Map<String,String> headerMap = new LinkedHashMap<>( 16 ); // 列头
		headerMap.put(
			"number",
			ResManager.loadKDString("编码", "DimensionCombinationPlugin_3", "epm-eb-formplugin", new Object[]{} )
		);
		headerMap.put(
			"name",
			ResManager.loadKDString("名称", "DimensionCombinationPlugin_4", "epm-eb-formplugin", new Object[]{} )
		);
		dynamicEntryEntityPojo.setHeaderMap( headerMap );
		// 行对象（一行为一个 Map）
		List<Map<String,String>> rowMapList = new ArrayList<>( 16 );
		dynamicEntryEntityPojo.setRowMapList( rowMapList );
		for( Member member : memberList ){
			Map<String,String> rowMap = new LinkedHashMap<>( 2 );
			rowMap.put( "number", member.getNumber() );
			rowMap.put( "name", member.getName() );
			rowMapList.add( rowMap );
		}
		
		// The entity is read-only, so only a close button is offered.
		dynamicEntryEntityPojo.setOnlyCloseButtonBoolean( true );
		
		DynamicEntryEntityUtils.openDynamicEntryEntity( formView, dynamicEntryEntityPojo, null );
	}

}
