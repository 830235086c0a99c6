/*
 * Collects the members, variables, properties, property values and views that a parsed spreadsheet
 * template uses, and turns them into MemberQuoteDao records for one model, dataset and resource.
 * build runs four passes (viewpoint, page, area ranges, row/column partitions) that all write into
 * one QuoteBuilderData created per call. Member quotes are keyed by dimension number, with a
 * view-derived suffix when a view applies, so repeated uses of a dimension and view merge into one
 * quote. After the passes, the collected variable names, property numbers and property value
 * numbers are looked up and appended as separate quotes, followed by one quote per template view
 * entry.
 */
package kd.epm.eb.business.quote.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * @Description 从模板中引用构建
 */
public class QuoteTemplateBuilder {
	
	public static final Log log = LogFactory.getLog(QuoteTemplateBuilder.class);
	
	/**
	 * Each call returns a new instance; all working data lives in the QuoteBuilderData that build
	 * creates, so instances carry nothing between calls.
	 */
	public static QuoteTemplateBuilder get() {
		return new QuoteTemplateBuilder();
	}
	
	/**
	 * 构建成员引用
	 *
	 * @param modelId 模型ID
	 * @param datasetId 数据集ID
	 * @param templateModel 解析后的模板
	 * @param resourceId 资源Id，比如templateId
	 * @param modelCache 模型缓存操作对象
	 */
	public List<MemberQuoteDao> build(Long modelId, Long datasetId, ITemplateModel templateModel, Long resourceId, IModelCacheHelper modelCache) {
		// Any missing id, template or cache returns an empty list before any lookup, so callers
		// get no quotes rather than a failure.
		if (IDUtils.isNull(modelId) || IDUtils.isNull(datasetId) || templateModel == null || IDUtils.isNull(resourceId) || modelCache == null) {
			return Collections.emptyList();
		}

		// Shared by every pass below; the variable, property and property value builders further
		// down only read what these passes stored, so they must run after all four.
		QuoteBuilderData builderData = new QuoteBuilderData();
		// 解析 VIEW POINT 区域的维度成员
		this.buildViewDim(modelId, datasetId, templateModel, resourceId, modelCache, builderData);
		// 解析 PAGE 区域的维度成员
		this.buildPageDim(modelId, datasetId, templateModel, resourceId, modelCache, builderData);
		// 解析 区域取数 ROWS/COLS 区域的维度成员
		this.buildRangeDim(modelId, datasetId, templateModel, resourceId, modelCache, builderData);
		// 解析 行列映射 ROWS/COLS 区域的维度成员
		this.buildRowColDim(modelId, datasetId, templateModel, resourceId, modelCache, builderData);


		// At this point each map value already merges the members from every region that used the
		// same dimension and view key.
		List<MemberQuoteDao> quotes = new ArrayList<>(builderData.getQuotesMap().values());
		// 解析{@年+0}等变量
		quotes.addAll(this.buildVarQuote(modelId, resourceId, modelCache, builderData));
		// 解析属性
		quotes.addAll(this.buildPropertyQuote(modelId, resourceId, modelCache, builderData));
		// 解析属性值
		quotes.addAll(this.buildPropertyValueQuote(modelId, resourceId, modelCache, builderData));
		// 解析模板的视图
		quotes.addAll(this.buildView(modelId, datasetId, templateModel.getDimemsionViews(),  resourceId, modelCache));
		// Order of the result: member quotes in hash map order, then variable, property, property
		// value and view quotes.
		return quotes;
	}
	
	/**
	 * 解析view point区域
	 * 
	 * @param modelId
	 * @param datasetId
	 * @param templateModel
	 * @param resourceId
	 * @param modelCache
	 * @param builderData
	 */
	private void buildViewDim(Long modelId, Long datasetId, ITemplateModel templateModel, Long resourceId, IModelCacheHelper modelCache, QuoteBuilderData builderData) {
		for (IViewPointDimensionEntry viewEntry : templateModel.getViewpointmembentry()) {
			this.buildViewPointDim(modelId, datasetId, viewEntry, templateModel, resourceId, modelCache, builderData);
		}
	}

	/**
	 * 解析单个view point
	 *
	 * @param modelId
	 * @param datasetId
	 * @param viewEntry
	 * @param templateModel
	 * @param resourceId
	 * @param modelCache
	 * @param builderData
	 */
	private void buildViewPointDim(Long modelId, Long datasetId, IViewPointDimensionEntry viewEntry, ITemplateModel templateModel, Long resourceId, IModelCacheHelper modelCache, QuoteBuilderData builderData) {
		// Dimension is resolved by number when the entry carries no id, otherwise by id.
		Dimension dimension = null;
		if (IDUtils.isNull(viewEntry.getDimension().getId())) {
			dimension = modelCache.getDimension(viewEntry.getDimension().getNumber());
		} else {
			dimension = modelCache.getDimension(viewEntry.getDimension().getId());
		}
		if (dimension != null) {
			Long dimensionId = dimension.getId();
			// Viewpoint entries look up their view by the bare dimension number, while partition
			// and sheet cells use suffixed keys such as "<dim>_r0".
			Long viewId = templateModel.getDimemsionViews().get(dimension.getNumber());
			String quoteKey = dimension.getNumber();
			// 维度根据是否有视图id来区分
			if (IDUtils.isNotNull(viewId)) {
				// '@' + viewId adds the char code 64 to the unboxed id, so dimension "Entity" with
				// view 123 gets key "Entity187"; without a view the key is just "Entity".
				quoteKey += ('@' + viewId);
			}
			// Reuses a quote created earlier for the same key in any pass, so members accumulate
			// instead of replacing each other.
			MemberQuoteDao quote = builderData.getQuotesMap().computeIfAbsent(
					quoteKey,
					f -> new MemberQuoteDao(modelId, datasetId, dimensionId, MemberQuoteResourceEnum.Template, resourceId));
			// Only plain members are resolved here; numbers starting with '@' (variables) and
			// property-type members are left to buildVar and buildProperty below, which receive
			// the same member.
			if (viewEntry.getMember() != null && RangeF7PropertyCataEnum.Member == this.getMemberCata(viewEntry.getMember())) {
				Member member = null;
				if (IDUtils.isNull(viewEntry.getMember().getId())) {
					// Member is looked up within the view, with viewId possibly null.
					member = dimension.getMember(viewId, viewEntry.getMember().getNumber());
				} else {
					member = dimension.getMember(viewId, viewEntry.getMember().getId());
				}
				if (member != null) {
					//记录成员ID集合
					quote.getMemberIds().add(member.getId());
					// 记录成员和视图ID的映射关系Map<Long, Long> memberView
					if (IDUtils.isNotNull(viewId)) {
						quote.getMemberViewMap().put(member.getId(), viewId);
					}
				} else {
					// An unresolved member is only logged; the dimension quote stays, possibly
					// with no members.
					log.warn("QuoteTemplateBuilder-member-error" +SerializationUtils.toJsonString(viewEntry.getMember()));
				}
			}

			// {@年+0}等变量
			this.buildVar(viewEntry.getDimension(),
					CollectionUtils.asList(viewEntry.getMember()),
					builderData);

			// 解析属性值
			this.buildProperty(viewEntry.getDimension(),
					CollectionUtils.asList(viewEntry.getMember()),
					modelCache, builderData);
		} else {
			// An unresolved dimension skips the whole entry, including its variables and
			// properties.
			log.warn("QuoteTemplateBuilder-dimension-error" +SerializationUtils.toJsonString(viewEntry.getDimension()));
		}
	}
	
	/**
	 * 解析page区域
	 *
	 * @param modelId
	 * @param datasetId
	 * @param templateModel
	 * @param resourceId
	 * @param modelCache
	 * @param builderData
	 */
	private void buildPageDim(Long modelId, Long datasetId, ITemplateModel templateModel, Long resourceId, IModelCacheHelper modelCache, QuoteBuilderData builderData) {

		// Same resolution as a viewpoint entry, except a page entry has several members, each with
		// a hierarchy scope.
		for (IPageDimensionEntry pageEntry : templateModel.getPagemembentry()) {
			Dimension dimension = null;
			if (IDUtils.isNull(pageEntry.getDimension().getId())) {
				dimension = modelCache.getDimension(pageEntry.getDimension().getNumber());
			} else {
				dimension = modelCache.getDimension(pageEntry.getDimension().getId());
			}
			if (dimension != null) {
				Long dimensionId = dimension.getId();
				Long viewId = templateModel.getDimemsionViews().get(dimension.getNumber());
				String quoteKey = dimension.getNumber();
				//维度根据是否有视图ID来区分
				if (IDUtils.isNotNull(viewId)) {
					quoteKey += ('@' + viewId);
				}
				MemberQuoteDao quote = builderData.getQuotesMap().computeIfAbsent(
						quoteKey,
						f -> new MemberQuoteDao(modelId, datasetId, dimensionId, MemberQuoteResourceEnum.Template, resourceId));
				
				// Null members in the list are skipped.
				for (IDimensionMember _member : pageEntry.getMembers()) {
					if (_member != null) {
						if (RangeF7PropertyCataEnum.Member == this.getMemberCata(_member)) {
							Member member = null;
							if (IDUtils.isNull(_member.getId())) {
								member = dimension.getMember(viewId, _member.getNumber());
							} else {
								member = dimension.getMember(viewId, _member.getId());
							}
							if (member != null) {
								//记录成员ID集合
								quote.getMemberIds().add(member.getId());

								// 记录成员和层级范围的映射关系Map<Long, Set<Integer>> memberRange
								if (RangeEnum.ONLY.getIndex() != _member.getScope()) {
									// Scopes other than ONLY are kept per member id; the
									// LinkedHashSet drops duplicates and keeps first-seen order,
									// and a member used only with ONLY has no entry here.
									Set<Integer> rangeSet = quote.getMemberRangeMap().computeIfAbsent(member.getId(), f -> Sets.newLinkedHashSet());
									rangeSet.add(_member.getScope());
								}
								// 记录成员和视图ID的映射关系Map<Long, Long> memberView
								if (IDUtils.isNotNull(viewId)) {
									quote.getMemberViewMap().put(member.getId(), viewId);
								}
							} else {
								log.warn("QuoteTemplateBuilder-member-error" +SerializationUtils.toJsonString(_member));
							}
						}
					}
				}
				// PAGE区域的组织维度默认带上Entity成员
				if (SysDimensionEnum.Entity.getNumber().equals(pageEntry.getDimension().getNumber())) {
					// When the page dimension is the system Entity dimension, the member numbered
					// "Entity" is always added to the quote, even if the page did not pick it; it
					// is fetched without a view and gets no range or view mapping.
					dimension = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());
					if (dimension != null) {
						Member member = dimension.getMember("Entity");
						if (member != null) {
							quote.getMemberIds().add(member.getId());
						}
					}
				}

				// 解析{@年+0}等变量
				this.buildVar(pageEntry.getDimension(), pageEntry.getMembers(), builderData);

				// 解析属性值
				this.buildProperty(pageEntry.getDimension(), pageEntry.getMembers(), modelCache, builderData);
			} else {
				log.warn("QuoteTemplateBuilder-dimension-error" +SerializationUtils.toJsonString(pageEntry.getDimension()));
			}
		}
	}
	
	/**
	 * 区域取数支持
	 * @param modelId
	 * @param datasetId
	 * @param templateModel
	 * @param resourceId
	 * @param modelCache
	 * @param builderData
	 */
	private void buildRangeDim(Long modelId, Long datasetId, ITemplateModel templateModel, Long resourceId, IModelCacheHelper modelCache, QuoteBuilderData builderData) {
		//区域取数模板支持
		if (templateModel.getAreaRangeEntry() != null) {
			// For the single area-range entry, only headers are read, and they only feed property
			// numbers.
			IAreaRangeEntry rangeEntry = templateModel.getAreaRangeEntry();
			//行区域
			if (rangeEntry.getRowHeaders() != null) {
				// Row and column headers are handled identically.
				for (IHeaderInfo head : rangeEntry.getRowHeaders()) {
					this.buildRangeHead(head, modelCache, builderData);
				}
			}
			//列区域
			if (rangeEntry.getColHeaders() != null) {
				for (IHeaderInfo head : rangeEntry.getColHeaders()) {
					this.buildRangeHead(head, modelCache, builderData);
				}
			}
		}

		// Each multi-area setting contributes header properties, its own viewpoint members, float
		// partitions and sheet cell mappings.
		if (templateModel.getAreaRanges() != null) {
			for (IMultiAreaSetting _multiArea : templateModel.getAreaRanges()) {
				//行区域
				if (_multiArea.getRowHeaders() != null) {
					for (IHeaderInfo head : _multiArea.getRowHeaders()) {
						this.buildRangeHead(head, modelCache, builderData);
					}
				}
				//列区域
				if (_multiArea.getColHeaders() != null) {
					for (IHeaderInfo head : _multiArea.getColHeaders()) {
						this.buildRangeHead(head, modelCache, builderData);
					}
				}
				//取数范围的视点成员区域
				if (_multiArea.getAreaViewpointmembentry() != null) {
					for (IViewPointDimensionEntry entry : _multiArea.getAreaViewpointmembentry()) {
						// Reuses the template viewpoint logic, so these entries also look up views
						// by bare dimension number, not by area tag.
						this.buildViewPointDim(modelId, datasetId, entry, templateModel, resourceId, modelCache, builderData);
					}
				}
				//浮动数据解析
				if (_multiArea.getFloatInfos() != null) {
					// The tag is the text before the first ':' of the area range, e.g. "X:Y" gives
					// "X"; the array is empty only when the range is made solely of ':'
					// characters, and then the whole range is used.
					String[] tmpStr = _multiArea.getAreaRange().split(":");
					String tag = tmpStr.length > 0 ? tmpStr[0] : _multiArea.getAreaRange();
					for (MultiAreaSetting.FloatInfo floatData : _multiArea.getFloatInfos()) {
						if (floatData.getPartition() != null) {
							// The tag is neither "r" nor "c", so buildPartitionDim looks up views
							// as "<dim>_<tag>" with no partition index.
							this.buildPartitionDim(modelId, datasetId, templateModel, CollectionUtils.asList(floatData.getPartition()),
									tag,
									resourceId, modelCache, builderData);
						}
					}
				}
				//单元格映射区域
				this.buildSheetDim(modelId, datasetId, _multiArea, templateModel, resourceId, modelCache, builderData);
			}
		}
	}

	/**
	 * 构建区域表头数据
	 *
	 * @param head
	 * @param modelCache
	 * @param builderData
	 */
	private void buildRangeHead(IHeaderInfo head, IModelCacheHelper modelCache, QuoteBuilderData builderData) {
		// Only headers of type "Property" are used; the header number is collected as a property
		// number under the referenced dimension's id, and an unresolved dimension is silently
		// ignored.
		if (StringUtils.equals("Property", head.getType())) {
			// 处理属性
			Dimension dimension = modelCache.getDimension(head.getRefDimension());
			if (dimension != null) {
				Set<String> properties = builderData.getPropertyMap().computeIfAbsent(
						dimension.getId(), f -> Sets.newHashSet()
				);
				properties.add(head.getNumber());
			}
		}
	}

	/**
	 * 构建单元格映射成员引用
	 *
	 * @param modelId
	 * @param datasetId
	 * @param multiArea
	 * @param templateModel
	 * @param resourceId
	 * @param modelCache
	 * @param builderData
	 */
	private void buildSheetDim(Long modelId, Long datasetId, IMultiAreaSetting multiArea, ITemplateModel templateModel,
							   Long resourceId, IModelCacheHelper modelCache, QuoteBuilderData builderData) {
		// Null guard; buildRangeDim always passes non-null values, so this only matters for other
		// callers.
		if (multiArea == null || modelCache == null || builderData == null) {
			return;
		}
		ISheet sheet = multiArea.getAreaSheet();
		if (sheet != null) {
			// Same tag rule as for float partitions in buildRangeDim.
			String[] tmpStr = multiArea.getAreaRange().split(":");
			String tag = tmpStr.length > 0 ? tmpStr[0] : multiArea.getAreaRange();
			// Only cells with a user object are considered; the object supplies the dimension
			// number under "dimnumber" and the member number under "number".
			sheet.iteratorECells(cell -> {
				if (cell.getUserObject() != null) {
					String dimNumber = String.valueOf(cell.getUserObject().get("dimnumber"));
					String memberNumber = String.valueOf(cell.getUserObject().get("number"));
					if (StringUtils.isNotEmpty(dimNumber) && StringUtils.isNotEmpty(memberNumber)) {
						Dimension _dimension = modelCache.getDimension(dimNumber);
						if (_dimension != null) {
							// String concatenation here, so the view key reads e.g. "Account_X"
							// for dimension Account and tag X.
							Long viewId = templateModel.getDimemsionViews().get(_dimension.getNumber() + '_' + tag);
							String quoteKey = _dimension.getNumber();
							//维度根据是否有视图ID来区分
							if (IDUtils.isNotNull(viewId)) {
								quoteKey += ('@' + viewId);
							}

							// Unlike the other passes, the quote is created only after the member
							// resolves, so a cell with only unresolved numbers adds no empty
							// quote.
							Member member = _dimension.getMember(viewId, memberNumber);
							if (member != null) {
								MemberQuoteDao quote = builderData.getQuotesMap().computeIfAbsent(
										quoteKey,
										f -> new MemberQuoteDao(modelId, datasetId, _dimension.getId(), MemberQuoteResourceEnum.Template, resourceId));

								//记录成员ID集合
								quote.getMemberIds().add(member.getId());

								// 记录成员和视图ID的映射关系Map<Long, Long> memberView
								if (IDUtils.isNotNull(viewId)) {
									quote.getMemberViewMap().put(member.getId(), viewId);
								}
							} else {
								// An unresolved number starting with '@' is treated as a variable
								// with scope ONLY, so only its name and offset are recorded, never
								// a range.
								RangeF7PropertyCataEnum cata = this.hasVarCata(memberNumber);
								if (RangeF7PropertyCataEnum.Var == cata) {
									boolean hasPeriod = hasPeriod(_dimension.getNumber());
									// 解析变量
									this.buildVar(_dimension.getNumber(), memberNumber, RangeEnum.ONLY.getIndex(),
											hasPeriod, builderData);
								} else {
									log.warn("QuoteTemplateBuilder-member-error" + memberNumber);
								}
							}
						}
					}
				}
			});
		}
	}

	/**
	 * 从行列对等映射中获取引用的成员
	 *
	 * @param modelId
	 * @param datasetId
	 * @param templateModel
	 * @param resourceId
	 * @param modelCache
	 * @param builderData
	 */
	private void buildRowColDim(Long modelId, Long datasetId, ITemplateModel templateModel, Long resourceId, IModelCacheHelper modelCache, QuoteBuilderData builderData) {
		// Row partitions use tag "r" and column partitions "c", which switches buildPartitionDim
		// to index-suffixed view keys.
		if (templateModel.getPartitionSetting() != null) {
			this.buildPartitionDim(modelId, datasetId, templateModel,
					templateModel.getPartitionSetting().getRowPartition(),
					"r",
					resourceId, modelCache, builderData);
			this.buildPartitionDim(modelId, datasetId, templateModel,
					templateModel.getPartitionSetting().getColPartition(),
					"c",
					resourceId, modelCache, builderData);
		}
	}

	/**
	 * 从行列映射数据中获取引用成员
	 *
	 * @param modelId
	 * @param datasetId
	 * @param templateModel
	 * @param partitions
	 * @param rowColTag
	 * @param resourceId
	 * @param modelCache
	 * @param builderData
	 */
	private void buildPartitionDim(Long modelId, Long datasetId, ITemplateModel templateModel,
			List<RowColPartition> partitions, String rowColTag,
			Long resourceId, IModelCacheHelper modelCache, QuoteBuilderData builderData) {
		// Counts partitions in list order; with tag "r" the second partition's Account view is
		// looked up as "Account_r1".
		int index = 0;
		// False for area tags from float partitions, whose view key then carries no index.
		boolean hasRowCol = StringUtils.equals("r", rowColTag) || StringUtils.equals("c", rowColTag);
		for (RowColPartition partition : partitions) {
			for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
				Dimension dimension = null;
				if (IDUtils.isNull(entry.getDimension().getId())) {
					dimension = modelCache.getDimension(entry.getDimension().getNumber());
				} else {
					dimension = modelCache.getDimension(entry.getDimension().getId());
				}
				if (dimension != null) {
					Long dimensionId = dimension.getId();
					Long viewId = null;
					if (hasRowCol) {
						// String concatenation; e.g. "Account" + '_' + "c" + 0 gives "Account_c0".
						viewId = templateModel.getDimemsionViews().get(dimension.getNumber() + '_' + rowColTag + index);
					} else {
						viewId = templateModel.getDimemsionViews().get(dimension.getNumber() + '_' + rowColTag);
					}
					String quoteKey = dimension.getNumber();
					//维度根据是否有视图ID来区分
					if (IDUtils.isNotNull(viewId)) {
						quoteKey += ('@' + viewId);
					}
					MemberQuoteDao quote = builderData.getQuotesMap().computeIfAbsent(
							quoteKey,
							f -> new MemberQuoteDao(modelId, datasetId, dimensionId, MemberQuoteResourceEnum.Template, resourceId));
					// Same member handling as page entries: plain members only, scopes other than
					// ONLY kept, view recorded when present.
					for (IDimensionMember _member : entry.getMembers()) {
						if (_member != null) {
							if (RangeF7PropertyCataEnum.Member == this.getMemberCata(_member)) {
								Member member = null;
								if (IDUtils.isNull(_member.getId())) {
									member = dimension.getMember(viewId, _member.getNumber());
								} else {
									member = dimension.getMember(viewId, _member.getId());
								}
								if (member != null) {
									//记录成员ID集合
									quote.getMemberIds().add(member.getId());
									// 记录成员和层级范围的映射关系Map<Long, Set<Integer>> memberRange
									if (RangeEnum.ONLY.getIndex() != _member.getScope()) {
										Set<Integer> rangeSet = quote.getMemberRangeMap().computeIfAbsent(member.getId(), f -> Sets.newLinkedHashSet());
										rangeSet.add(_member.getScope());
									}
									// 记录成员和视图ID的映射关系Map<Long, Long> memberView
									if (IDUtils.isNotNull(viewId)) {
										quote.getMemberViewMap().put(member.getId(), viewId);
									}
								} else {
									log.warn("QuoteTemplateBuilder-member-error" +SerializationUtils.toJsonString(_member));
								}
							}
						}
					}
					// 行列对等配置的默认成员
					if (entry.isQuickAddNew() && StringUtils.isNotEmpty(entry.getDefaultParentNum())) {
						Member member = dimension.getMember(viewId, entry.getDefaultParentNum());
						if (member != null) {
							//记录成员ID集合
							quote.getMemberIds().add(member.getId());
							// 记录成员和视图ID的映射关系Map<Long, Long> memberView
							if (IDUtils.isNotNull(viewId)) {
								quote.getMemberViewMap().put(member.getId(), viewId);
							}
						} else {
							log.warn("QuoteTemplateBuilder-member-error" + entry.getDefaultParentNum());
						}
					}

					// 解析{@年+0}等变量
					this.buildVar(entry.getDimension(), entry.getMembers(), builderData);

					// 解析属性值
					this.buildProperty(entry.getDimension(), entry.getMembers(), modelCache, builderData);
				} else {
					log.warn("QuoteTemplateBuilder-dimension-error" +SerializationUtils.toJsonString(entry.getDimension()));
				}
			}
			// Incremented after the entries and before the metric check, so every partition
			// advances the index whether or not it has entries.
			index++;
			// 指标维度成员
			if (!partition.getMetricDimMmebers().isEmpty()) {
				Dimension metricDim = modelCache.getDimension("Metric");
				MemberQuoteDao quote = builderData.getQuotesMap().computeIfAbsent(
						metricDim.getNumber(),
						f -> new MemberQuoteDao(modelId, datasetId, metricDim.getId(), MemberQuoteResourceEnum.Template, resourceId));
				for (IDimensionMember _metric : partition.getMetricDimMmebers()) {
					quote.getMemberIds().add(_metric.getId());
				}
			}
		}
	}


	/**
	 * 获取成员的类型
	 *
	 * @param member
	 */
	private RangeF7PropertyCataEnum getMemberCata(IDimensionMember member) {
		// Precedence: a number starting with '@' is a variable whatever its type, then a property
		// type gives Property, anything else is a plain Member; a null number skips the variable
		// check.
		if (member == null) {
			return null;
		}
		RangeF7PropertyCataEnum cataEnum = null;
		if (member.getNumber() != null && member.getNumber().charAt(0) == '@') {
			cataEnum = RangeF7PropertyCataEnum.Var;
		} else if (RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())) {
			cataEnum = RangeF7PropertyCataEnum.Property;
		} else {
			cataEnum = RangeF7PropertyCataEnum.Member;
		}
		return cataEnum;
	}
	/**
	 * 是否包含动态变量
	 *
	 * @param memberNumber
	 */
	private RangeF7PropertyCataEnum hasVarCata(String memberNumber) {
		// Only the first character decides; anything not starting with '@' returns null, which
		// callers compare against Var with ==.
		if (StringUtils.isEmpty(memberNumber)) {
			return null;
		}
		RangeF7PropertyCataEnum cataEnum = null;
		if (memberNumber.charAt(0) == '@') {
			cataEnum = RangeF7PropertyCataEnum.Var;
		}
		return cataEnum;
	}

	/**
	 * 构建{@年+0}变量
	 *
	 * @param dimension
	 * @param members
	 * @param builderData
	 */
	private void buildVar(IDimension dimension, Collection<IDimensionMember> members, QuoteBuilderData builderData) {
		// Period status is decided once per dimension; each member's own scope is passed on,
		// unlike the sheet path which always uses ONLY.
		if (dimension == null || members == null || members.isEmpty() || builderData == null) {
			return;
		}
		boolean hasPeriod = hasPeriod(dimension.getNumber());
		//{@年+0} 变量处理
		for (IDimensionMember member : members) {
			if (member != null) {
				if (RangeF7PropertyCataEnum.Var == this.getMemberCata(member)) {
					// 解析变量
					this.buildVar(dimension.getNumber(), member.getNumber(), member.getScope(),
							hasPeriod, builderData);
				}
			}
		}
	}

	/**
	 * 是否是周期维度
	 *
	 * @param dimensionNumber
	 */
	private boolean hasPeriod(String dimensionNumber) {
		// Exact match on the two dimension numbers; only these get offsets and scopes recorded in
		// buildVar.
		return StringUtils.equals(dimensionNumber, "BudgetPeriod")
				|| StringUtils.equals(dimensionNumber, "Year");
	}

	/**
	 * 解析变量
	 *
	 * @param dimensionNumber
	 * @param memberNumber
	 * @param scope
	 * @param hasPeriod
	 * @param builderData
	 */
	private void buildVar(String dimensionNumber, String memberNumber, int scope,
			boolean hasPeriod,
			QuoteBuilderData builderData) {
		// Empty inputs are ignored, so null or empty cell numbers never reach the split below.
		if (StringUtils.isEmpty(dimensionNumber) || StringUtils.isEmpty(memberNumber) || builderData == null) {
			return;
		}
		// Splits on '+', '-' or space; "@V+1" and "@V-1" both give ["@V", "1"], and "@V" alone
		// gives ["@V"].
		String[] varNumbers = memberNumber.split("[+\\- ]");
		String varNumber = varNumbers[0];
		Set<String> varNumberSet = builderData.getVarNumberMap().computeIfAbsent(dimensionNumber, f -> Sets.newHashSet());
		// The variable name is recorded per dimension for every dimension, period or not.
		varNumberSet.add(varNumber);
		if (hasPeriod) {
			// The sign is taken from whether the whole number contains '-' after its first
			// character, not from the position of the split.
			int SEP_INDEX = memberNumber.indexOf('-');
			// 处理offset {@年+0}，例如+0,-1
			if (varNumbers.length > 1) {
				String offset = varNumbers[1];
				if (SEP_INDEX > 0) {
					// "@V-1" stores offset "-1", while "@V+2" stores "2" without a sign.
					offset = "-" + varNumbers[1];
				}
				// Offsets are keyed by variable name only, so the same name used on both period
				// dimensions shares one offset set.
				Set<String> extInfo = builderData.getVarExtMap().computeIfAbsent(varNumber, f -> Sets.newHashSet());
				extInfo.add(offset);
			}

			// 变量的层级范围
			if (RangeEnum.ONLY.getIndex() != scope) {
				// Scopes are also keyed only by variable name, merged across all places the
				// variable appears.
				Set<Integer> varRanges = builderData.getVarRangeMap().computeIfAbsent(varNumber, t -> Sets.newHashSet());
				varRanges.add(scope);
			}
		}
	}

	/**
	 * 解析变量引用的基础资料
	 *
	 * @param modelId 模型级
	 * @param resourceId 资源id
	 * @param modelCache 模型缓存操作对象
	 * @param builderData 解析数据
	 */
	private List<MemberQuoteDao> buildVarQuote(Long modelId, Long resourceId, IModelCacheHelper modelCache, QuoteBuilderData builderData) {
		if (IDUtils.isNull(modelId) || modelCache == null
				|| builderData == null
				|| builderData.getVarNumberMap().isEmpty()) {
			return Collections.emptyList();
		}

		// 获取所有变量
		List<MemberQuoteDao> quotes = new ArrayList<>();
		//变量集合
		Set<String> allVarNumbers = new LinkedHashSet<>();
		// All names from all dimensions are flattened so a single query loads every candidate
		// variable.
		builderData.getVarNumberMap().values().forEach(allVarNumbers::addAll);
		//维度集合
		Map<String, Dimension> dimensionMap = modelCache.getDimensionMap();
		//维度对应的变量ID集合
		Map<String, Set<Long>> dimVarIds = Maps.newHashMapWithExpectedSize(allVarNumbers.size());
		//变量ID对应的层级范围
		Map<Long, Set<Integer>> varRangeMap = Maps.newHashMapWithExpectedSize(allVarNumbers.size());
		//变量扩展数据
		Map<Long, Map<String, String>> varExtDataMap = Maps.newHashMapWithExpectedSize(builderData.getVarExtMap().size());

		QFBuilder builder = new QFBuilder();
		builder.add("model", "=", modelId);
		builder.add("number", "in", allVarNumbers);
		// Loads variables of this model whose number is in the collected set, with id, number and
		// owning dimension number.
		Map<Object, DynamicObject> _variables = BusinessDataServiceHelper.loadFromCache("eb_periodvariable",
				"id, number, dimension.number",
				builder.toArray());
		for (DynamicObject variable : _variables.values()) {
			String dimensionNumber = variable.getString("dimension.number");
			// 哪个维度，哪个变量
			String varNumber = variable.getString("number");
			// A loaded variable counts only if its own dimension collected that name; a name
			// collected on another dimension is not enough.
			Set<String> varNumbers = builderData.getVarNumberMap().get(dimensionNumber);
			if (varNumbers != null && varNumbers.contains(varNumber)) {
				Set<Long> varIds = dimVarIds.computeIfAbsent(dimensionNumber, f -> Sets.newHashSetWithExpectedSize(32));
				varIds.add(variable.getLong("id"));
			}
			// 是否设置了层级范围
			if (builderData.getVarRangeMap().containsKey(varNumber)) {
				Set<Integer> varRanges = varRangeMap.computeIfAbsent(variable.getLong("id"), t -> Sets.newHashSet());
				varRanges.addAll(builderData.getVarRangeMap().get(varNumber));
			}
			// 追溯的offset
			if (PeriodLeadUtils.hasPeriodDim(dimensionNumber)) {
				Set<String> varExtSet = builderData.getVarExtMap().get(variable.getString("number"));
				if (varExtSet != null) {
					Map<String, String> varExtData = varExtDataMap.computeIfAbsent(variable.getLong("id"), f -> Maps.newHashMap());
					// Offsets are joined with ';', e.g. {"-1", "2"} becomes "-1;2" in hash set
					// order.
					varExtData.put("offset", StringUtils.join(varExtSet, ';'));
				}
			}
		}
		if (!dimVarIds.isEmpty()) {
			for (Map.Entry<String, Set<Long>> varEntry : dimVarIds.entrySet()) {
				Dimension dimension = dimensionMap.get(varEntry.getKey());
				if (dimension != null) {
					// One VARIABLE quote per dimension with dataset 0; the range map passed in
					// covers the variables of every dimension, not only this one.
					MemberQuoteDao quote = new MemberQuoteDao(modelId,
							0L,
							dimension.getId(),
							varEntry.getValue(),
							MemberQuoteResourceEnum.Template,
							resourceId,
							varRangeMap);
					quote.setMemberType(MemberTypeEnum.VARIABLE);
					//维护变量扩展数据
					if (PeriodLeadUtils.hasPeriodDim(dimension.getNumber())) {
						if (!varExtDataMap.isEmpty()) {
							// The whole offset map is attached, including entries for variables of
							// other period dimensions.
							quote.setExtInfo(varExtDataMap);
						}
					}
					quotes.add(quote);
				}
			}
		}
		return quotes;
	}

	/**
	 * 构建属性值数据
	 *
	 * @param dimension
	 * @param members
	 * @param modelCache
	 * @param builderData
	 */
	private void buildProperty(IDimension dimension, Collection<IDimensionMember> members, IModelCacheHelper modelCache, QuoteBuilderData builderData) {
		// No cache null check here; callers in this class always pass the cache checked in build.
		if (dimension == null || members == null || members.isEmpty()) {
			return;
		}
		for (IDimensionMember member : members) {
			if (member != null && RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())) {
				Dimension _dimension = null;
				if (IDUtils.isNull(dimension.getId())) {
					_dimension = modelCache.getDimension(dimension.getNumber());
				} else {
					_dimension = modelCache.getDimension(dimension.getId());
				}
				if (_dimension != null) {
					Set<String> propertyNumbers = builderData.getPropertyValueMap().computeIfAbsent(
							_dimension.getId(), f -> Sets.newLinkedHashSet()
					);
					// The long number is stored as collected; buildPropertyValueQuote later
					// matches it against "<property number>!<value number>", so other forms
					// produce no quote.
					propertyNumbers.add(member.getLongNumber());
				}
			}
		}
	}

	/**
	 * 构建属性引用
	 * 
	 * @param modelId
	 * @param resourceId
	 * @param modelCache
	 * @param builderData
	 */
	private List<MemberQuoteDao> buildPropertyQuote(Long modelId, Long resourceId, IModelCacheHelper modelCache, QuoteBuilderData builderData) {
		if (IDUtils.isNull(modelId) || modelCache == null
				|| builderData == null
				|| builderData.getPropertyMap().isEmpty()) {
			return Collections.emptyList();
		}

		List<MemberQuoteDao> quotes = new ArrayList<>();
		Set<String> propertyNumbers = new HashSet<>();
		// Numbers from all dimensions go into one query, then results are regrouped by each
		// record's own dimension id.
		builderData.getPropertyMap().values().forEach(propertyNumbers::addAll);
		QFBuilder builder = new QFBuilder();
		builder.add("model", "=", modelId);
		builder.add("number", "in", propertyNumbers);
		Map<Object, DynamicObject> properties = BusinessDataServiceHelper.loadFromCache("eb_customproperty",
				"id,dimension.id,number",
				builder.toArray());

		// 维度对应的属性id集合
		Map<Long, Set<Long>> propertyMap = Maps.newHashMapWithExpectedSize(builderData.getPropertyMap().size());
		properties.values().forEach(p -> {
			Set<Long> _propertyIds = propertyMap.computeIfAbsent(p.getLong("dimension.id"), f -> new HashSet<>());
			_propertyIds.add(p.getLong("id"));
		});

		// 构建Quote
		for (Map.Entry<Long, Set<String>> dimProperty : builderData.getPropertyMap().entrySet()) {
			// A dimension's quote takes every loaded property of that dimension whose number was
			// collected for any dimension: if A collects "P1", B collects "P2" and A also owns a
			// "P2", A's quote includes it.
			Dimension dimension = modelCache.getDimension(dimProperty.getKey());
			if (dimension != null) {
				Set<Long> propertyIds = propertyMap.get(dimension.getId());
				if (propertyIds != null && !propertyIds.isEmpty()) {
					// Property quotes use dataset 0 and are only added when at least one id
					// matched.
					quotes.add(new MemberQuoteDao(modelId,
							0L,
							dimProperty.getKey(),
							propertyIds,
							MemberTypeEnum.ATTRIBUTE,
							MemberQuoteResourceEnum.Template,
							resourceId));
				}
			}
		}

		return quotes;
	}

	/**
	 * 构建属性值引用
	 *
	 * @param modelId
	 * @param resourceId
	 * @param modelCache
	 * @param builderData
	 */
	private List<MemberQuoteDao> buildPropertyValueQuote(Long modelId, Long resourceId, IModelCacheHelper modelCache, QuoteBuilderData builderData) {
		if (IDUtils.isNull(modelId) || modelCache == null
				|| builderData == null
				|| builderData.getPropertyValueMap().isEmpty()) {
			return Collections.emptyList();
		}
		List<MemberQuoteDao> quotes = new ArrayList<>();
		// Property values come from the per-model member property cache rather than a query.
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
		for (Map.Entry<Long, Set<String>> dimProperty : builderData.getPropertyValueMap().entrySet()) {
			List<CustomPropertyValue> propertyValues = memberPropCache.getPropertyValuesByDim(dimProperty.getKey());
			if (propertyValues != null && !propertyValues.isEmpty()) {
				//属性值标识按属性编码及属性值编码拼装
				Set<Long> propValueIds = propertyValues.stream()
						.filter(e -> dimProperty.getValue().contains(e.getProp().getNumber() + "!" + e.getNumber()))
						.map(CustomPropertyValue::getId).collect(Collectors.toSet());
				if (!propValueIds.isEmpty()) {
					// Property value quotes also use dataset 0 and are skipped when nothing
					// matched.
					quotes.add(new MemberQuoteDao(modelId,
							0L,
							dimProperty.getKey(),
							propValueIds,
							MemberTypeEnum.ATTRIBUTEVALUE,
							MemberQuoteResourceEnum.Template,
							resourceId));
				}
			}
		}

		return quotes;
	}
	
	/**
	 * Turns every view map entry into a VIEW quote; unlike the other derived quotes it keeps the
	 * real dataset id and carries the view id instead of member ids.
	 */
	private List<MemberQuoteDao> buildView(Long modelId, Long datasetId, Map<String, Long> viewIds, Long resourceId, IModelCacheHelper modelCache) {
		if (IDUtils.isNull(modelId)
				|| viewIds == null || viewIds.isEmpty()
				|| IDUtils.isNull(resourceId) || modelCache == null) {
			return Collections.emptyList();
		}

		List<MemberQuoteDao> quotes = Lists.newArrayListWithExpectedSize(viewIds.size());
		Map<String, Dimension> dimensionMap = modelCache.getDimensionMap();
		for (Map.Entry<String, Long> view : viewIds.entrySet()) {
			String dimensionNumber = view.getKey();
			// 视图key可能带有区域后缀，如 维度编码_标识
			if (dimensionNumber.indexOf('_') >= 0) {
				dimensionNumber = dimensionNumber.split("_")[0];
			}
			Dimension dimension = dimensionMap.get(dimensionNumber);
			if (dimension != null) {
				MemberQuoteDao quote = new MemberQuoteDao(modelId,
						datasetId,
						dimension.getId(),
						view.getValue(),
						MemberQuoteResourceEnum.Template,
						resourceId);
				quote.setMemberType(MemberTypeEnum.VIEW);
				quotes.add(quote);
			}
		}
		return quotes;
	}

	/**
	 * 模板生成成员引用时的临时数据
	 */
	public static class QuoteBuilderData {
		
		//解析出的所有引用成员
		//map的key：维度编码，有视图ID时再拼接由视图ID计算出的后缀，用于区分同一个维度的不同视图
		// memberIds:成员ID集合  memberView:成员与视图对应的Map  memberRange:成员与层级的Map
		private final Map<String, MemberQuoteDao> quotesMap = Maps.newHashMapWithExpectedSize(64);
		
		/**
		 * Returns the live field; every pass writes into it through computeIfAbsent and build
		 * reads its values once all passes finish.
		 */
		public Map<String, MemberQuoteDao> getQuotesMap() {
			return quotesMap;
		}
		
		//存放变量的原始信息数据
		// map的key：维度编码，value：变量名集合
		private final Map<String, Set<String>> varNumberMap = Maps.newHashMapWithExpectedSize(32);
		
		/**
		 * Filled only by the string form of buildVar, for every dimension; buildVarQuote uses it
		 * both to query and to check a variable's owning dimension.
		 */
		public Map<String, Set<String>> getVarNumberMap() {
			return varNumberMap;
		}
		
		//存放变量名和范围的集合
		//map的key：变量名 ， value：层级范围集合
		private final Map<String, Set<Integer>> varRangeMap = Maps.newHashMapWithExpectedSize(64);
		
		/**
		 * Filled only for period dimensions with a scope other than ONLY; read by buildVarQuote by
		 * variable name.
		 */
		public Map<String, Set<Integer>> getVarRangeMap() {
			return varRangeMap;
		}
		
		//存放变量的扩展信息
		//map的key：变量名，value：offset集合
		private final Map<String, Set<String>> varExtMap = Maps.newHashMapWithExpectedSize(32);
		
		/**
		 * Offsets are stored as text, signed only when negative; buildVarQuote joins them with
		 * ';'.
		 */
		public Map<String, Set<String>> getVarExtMap() {
			return varExtMap;
		}
		//存放属性值
		//map的key：维度ID，value：属性值编码集合
		private final Map<Long, Set<String>> propertyValueMap = Maps.newHashMapWithExpectedSize(32);
		
		/**
		 * Filled by buildProperty with member long numbers and read only by
		 * buildPropertyValueQuote.
		 */
		public Map<Long, Set<String>> getPropertyValueMap() {
			return propertyValueMap;
		}
		
		//存放属性
		//map的key：维度ID，value：属性编码集合
		private final Map<Long, Set<String>> propertyMap = Maps.newHashMapWithExpectedSize(32);
		
		/**
		 * Filled only from "Property" headers in buildRangeHead and read only by
		 * buildPropertyQuote.
		 */
		public Map<Long, Set<String>> getPropertyMap() {
			return propertyMap;
		}
		
	}
}
