/*
 * Stores and displays cell remarks and attachments for a spreadsheet model, working from the
 * code's own behaviour. getTaskCellKeys reads cell attachment rows, keeps the newest remark per
 * members key and turns each key's JSON into a MembersKey ordered by a dimension list. The tag and
 * comment builders turn spreadsheet coordinate strings into maps and push them into an
 * ISpreadContainer. saveAttachInTemplate runs a fixed sequence on a template's description record:
 * filterNotDelAtt, deleteAttachmentData, saveAttachmentData, then uploadTargetAttachments copies
 * the result to bgm_report_desc. The static log is their only shared state.
 */
package kd.epm.eb.spread.utils;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.spread.control.ISpreadContainer;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description: 附件服务
 */
public class AttachmentHelper {

	/**
	 * Used by saveAttachInTemplate and saveAttachmentData to record exceptions they catch before
	 * rethrowing or falling back.
	 */
	private static final Log log = LogFactory.getLog(AttachmentHelper.class);

	/**
	 * @description: 获取带有批注的单元格DimKeys
	 */
	public static Map<MembersKey, String> getTaskCellKeys(Long modelId, List<String> orderDims) {
		// Queries the model's rows of CELL type, groups them by the raw members-key string and
		// keeps the remark of each group's latest row. For example, rows for one key modified at
		// 10:00 with "a" and at 11:00 with "b" yield "b". No rows yields an empty map.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("select ter.fmemberskey as memberskey,")
				.append("ter.fremark  as remark,")
				.append("ter.fattachmentcount as attachmentcount,")
				.append("ter.fmodifytime  as modifytime")
				.append(" from t_eb_reportattachment ter")
				.append(" where ter .fmodelid  = ? ")
				.append("and ftype  = ? ");
		Map<MembersKey, String> cellTagMaps = new HashMap<>(16);
		List<AttachmentQueryDTO> attachmentQueryDTOList = new ArrayList<>(16);
		// The two placeholders take the model id and the CELL type value in that order;
		// try-with-resources closes the DataSet even if reading a row fails.
		try(DataSet ds = DB.queryDataSet("gettaskcellkeys", DBRoute.of("epm"),
				stringBuilder.toString(), new Object[]{modelId,AttachementTypeEnum.CELL.getValue()})) {
			while (ds.hasNext()) {
				Row row = ds.next();
				attachmentQueryDTOList.add(new AttachmentQueryDTO(row.getString("memberskey"),
						row.getString("remark"), row.getInteger("attachmentcount"), row.getDate("modifytime")));
			}
		}

		if(CollectionUtils.isNotEmpty(attachmentQueryDTOList)){
			Map<String, List<AttachmentQueryDTO>> collect = attachmentQueryDTOList.stream()
					.collect(Collectors.groupingBy(AttachmentQueryDTO::getMemberskey,
							Collectors.toList()));
			if(collect.size() > 0){
				for (Map.Entry<String, List<AttachmentQueryDTO>> stringListEntry : collect.entrySet()) {
					List<AttachmentQueryDTO> value = stringListEntry.getValue();
					if(CollectionUtils.isNotEmpty(value)){
						// Sorting the group in place by modify time, newest first, makes index 0
						// the most recent row for this key.
						value.sort(Comparator.comparing(AttachmentQueryDTO::getModifytime).reversed());
						AttachmentQueryDTO attachmentQueryDTO = value.get(0);
						// A key whose dimension count differs from orderDims becomes a MembersKey
						// holding only the leading null slot.
						MembersKey membersKey = getMembersKeyByStrAttachment(
								attachmentQueryDTO.getMemberskey(),orderDims);
						cellTagMaps.put(membersKey, attachmentQueryDTO.getRemark());
					}
				}
			}
		}
		return cellTagMaps;
	}

	/**
	 * One row of the attachment query, so that rows can be grouped by key and sorted by modify
	 * time before conversion.
	 */
	static class AttachmentQueryDTO{

		private String memberskey;
		private String remark;
		private Integer attachmentcount;
		private Date modifytime;

		public AttachmentQueryDTO(String memberskey, String remark, Integer attachmentcount, Date modifytime) {
			this.memberskey = memberskey;
			this.remark = remark;
			this.attachmentcount = attachmentcount;
			this.modifytime = modifytime;
		}

		public String getMemberskey() {
			return memberskey;
		}

		public void setMemberskey(String memberskey) {
			this.memberskey = memberskey;
		}

		public String getRemark() {
			return remark;
		}

		public void setRemark(String remark) {
			this.remark = remark;
		}

		public Integer getAttachmentcount() {
			return attachmentcount;
		}

		public void setAttachmentcount(Integer attachmentcount) {
			this.attachmentcount = attachmentcount;
		}

		public Date getModifytime() {
			return modifytime;
		}

		public void setModifytime(Date modifytime) {
			this.modifytime = modifytime;
		}
	}

	/**
	 * 暂留
	 */
	public static MembersKey getMembersKeyByStr(String membersKeyJson, List<String> orderDims) {
		// Parses the key JSON into a dimension-to-member map and, when orderDims is non-empty,
		// reorders it to that list, dropping dimensions not named there. It then prepends a null
		// slot. For example, {"Entity":"E1","Account":"A1"} with [Account, Entity] gives keys
		// [null, A1, E1]. An empty or null JSON returns a MembersKey with no keys set.
		MembersKey membersKey = new MembersKey();
		if (!StringUtils.isEmpty(membersKeyJson)) {
			Map<String, String> membersMap = SerializationUtils.fromJsonString(membersKeyJson, Map.class);
			if (orderDims != null && orderDims.size() > 0) {
				membersMap = sortDimByDataSet(membersMap, orderDims);
			}
			List<String> memberList = membersMap.values().stream().collect(Collectors.toList());
			//补齐membersKey
			memberList.add(0, null);
			String[] membersArr = memberList.toArray(new String[memberList.size()]);
			membersKey.setKeys(membersArr);
		}
		return membersKey;
	}

	/**
	 * @description: 单元格附件专用对membersKey排序
	 */
	public static MembersKey getMembersKeyByStrAttachment(String membersKeyJson, List<String> orderDims) {
		// Same as getMembersKeyByStr, except that it uses sortDimByDataSetAttachment. A JSON whose
		// dimension count differs from orderDims therefore gives keys [null] instead of a partial
		// key.
		MembersKey membersKey = new MembersKey();
		if (!StringUtils.isEmpty(membersKeyJson)) {
			Map<String, String> membersMap = SerializationUtils.fromJsonString(membersKeyJson, Map.class);
			if (orderDims != null && orderDims.size() > 0) {
				membersMap = sortDimByDataSetAttachment(membersMap, orderDims);
			}
			List<String> memberList = membersMap.values().stream().collect(Collectors.toList());
			//补齐membersKey
			memberList.add(0, null);
			String[] membersArr = memberList.toArray(new String[memberList.size()]);
			membersKey.setKeys(membersArr);
		}
		return membersKey;
	}

	/**
	 * @description: 构造批注的批注标签
	 */
	public static Map<String, Object> getCellTag(int row, int col, boolean mark, int pos) {
		// Builds the tag map the container reads: "r" and "c" are the cell position, "st" is the
		// shown flag, and "pos" is a one-element list holding the tag type.
		Map<String, Object> cellTag = new HashMap<>();
		cellTag.put("r", row);
		cellTag.put("c", col);
		cellTag.put("st", mark);
		cellTag.put("pos", Lists.newArrayList(pos));
		return cellTag;
	}

	/**
	 * @description: 通过坐标范围设置批注的批注标签
	 */
	public static Map<String, Object> getCellTag(String pointStr, boolean mark, int pos) {
		// The coordinate string is split by ExcelUtils into column (pos2X) and row (pos2Y), and
		// the overload takes the row first.
		int col = ExcelUtils.pos2X(pointStr);
		int row = ExcelUtils.pos2Y(pointStr);
		return getCellTag(row, col, mark, pos);
	}


	/**
	 * @description: 设置地点理由标签
	 * @Param: List<String>  ranges 坐标
	 * @Param: isShow  isShow控制是否显示
	 */
	public static List<Map<String, Object>> getTaskCellTags(List<String> ranges, Boolean isShow) {
		// Uses tag type 1 for every range and skips null or empty range strings; ranges itself
		// must not be null.
		List<Map<String, Object>> cellTagMaps = new ArrayList<>(16);
		for (String areaRange : ranges) {
			if (!StringUtils.isEmpty(areaRange)) {
				Map<String, Object> cellTags = getCellTag(areaRange, isShow, 1);
				cellTagMaps.add(cellTags);
			}
		}
		return cellTagMaps;
	}

	/**
	 * @description: 设置地点理由标签
	 * @Param: List<String>  ranges 坐标
	 * @Param: isShow  isShow控制是否显示
	 * @Param: position  position批注标签类型标签
	 */
	public static List<Map<String, Object>> getTaskCellTags(List<String> ranges, Boolean isShow, int position) {
		// Same as the two-argument version, but with a tag type chosen by the caller for every
		// range.
		List<Map<String, Object>> cellTagMaps = new ArrayList<>(16);
		for (String areaRange : ranges) {
			if (!StringUtils.isEmpty(areaRange)) {
				Map<String, Object> cellTags = getCellTag(areaRange, isShow, position);
				cellTagMaps.add(cellTags);
			}
		}
		return cellTagMaps;
	}

	/**
	 * @description: 通过坐标设置地点理由标签范围
	 */
	public static void setTaskCellTagsByRange(List<String> ranges, Boolean isShow, ISpreadContainer spreadContainer) {
		// Calls setCellTags only when at least one tag was built, so a list of only empty ranges
		// leaves the container untouched.
		List<Map<String, Object>> taskCellTags = getTaskCellTags(ranges, isShow);
		if (taskCellTags != null && taskCellTags.size() > 0) {
			spreadContainer.setCellTags(taskCellTags);
		}
	}

	/**
	 * @description: 批量设置地点理由标签
	 */
	public static void setTaskCellTagsByRange(List<Map<String, Object>> taskCellTags,
											  ISpreadContainer spreadContainer) {
		// Null or empty input is ignored instead of being sent to the container.
		if (taskCellTags != null && taskCellTags.size() > 0) {
			spreadContainer.setCellTags(taskCellTags);
		}
	}

	/**
	 * @description: 通过坐标设置地点理由标签范围
	 */
	public static void setTaskCellTagsByRange(List<String> ranges, Boolean isShow, ISpreadContainer spreadContainer, int position) {
		// Builds the tags with the given type and pushes them only when at least one was produced.
		List<Map<String, Object>> taskCellTags = getTaskCellTags(ranges, isShow, position);
		if (taskCellTags != null && taskCellTags.size() > 0) {
			spreadContainer.setCellTags(taskCellTags);
		}
	}

	/**
	 * @description: 批量设置地点和理由批注
	 */
	public static void setCellCommonByRange(Map<String, String> commentMap, Boolean isShow, ISpreadContainer spreadContainer) {
		// Each map key is a coordinate and each value is the remark text; nothing is sent when no
		// comment is built.
		List<Map<String, Object>> taskCellComments = getComments(commentMap, isShow);
		if (taskCellComments != null && taskCellComments.size() > 0) {
			spreadContainer.setComment(taskCellComments, 0);
		}
	}

	/**
	 * @description: 设置地点理由批注
	 */
	public static void setCellCommonByRange(List<Map<String, Object>> taskCellComments,
			ISpreadContainer spreadContainer) {
		// Same guard as the other overloads: only a non-empty list reaches setComment.
		if (taskCellComments != null && taskCellComments.size() > 0) {
			spreadContainer.setComment(taskCellComments, 0);
		}
	}

	/**
	 * @description: 获取批注标签
	 */
	public static List<Map<String, Object>> getComments(Map<String, String> commentMap, Boolean isShow) {
		// Entries whose coordinate key is null or empty are skipped; commentMap must not be null.
		List<Map<String, Object>> comments = new ArrayList<>(16);
		for (Map.Entry<String, String> comment : commentMap.entrySet()) {
			if (!StringUtils.isEmpty(comment.getKey())) {
				Map<String, Object> cellTags = getComment(comment.getKey(), comment.getValue(), isShow);
				comments.add(cellTags);
			}
		}
		return comments;
	}

	/**
	 * @description: 构造批注标签
	 */
	public static Map<String, Object> getComment(int row, int col, String remark, Boolean isShow) {
		// "remove" is the inverse of isShow, so hiding a comment is expressed as a removal
		// request; isShow must be non-null, because unboxing null throws.
		Map<String, Object> cellTag = new HashMap<>();
		cellTag.put("r", row);
		cellTag.put("c", col);
		cellTag.put("v", remark);
		cellTag.put("remove", !isShow);
		return cellTag;
	}

	/**
	 * @description: 通过坐标范围构造批注标签
	 */
	public static Map<String, Object> getComment(String pointStr, String remark, Boolean isShow) {
		int col = ExcelUtils.pos2X(pointStr);
		int row = ExcelUtils.pos2Y(pointStr);
		return getComment(row, col, remark, isShow);
	}

	/**
	 * 根据数据集排序规则对当前维度进行排序
	 */
	public static Map<String, String> sortDimByDataSet(Map<String, String> allDimMap, List<String> orderDims) {
		// Output order follows orderDims and includes only dimensions present in allDimMap. For
		// example, {A:1, B:2, C:3} with [C, A, D] gives {C:3, A:1}, dropping B and ignoring D.
		Map<String, String> result = new LinkedHashMap<>(16);
		for (String dimNum : orderDims) {
			if (allDimMap.containsKey(dimNum)) {
				result.put(dimNum, allDimMap.get(dimNum));
			}
		}
		return result;
	}

	/**
	 * @description: 根据数据集排序规则对当前维度进行排序,单元格附件专用
	 */
	public static Map<String, String> sortDimByDataSetAttachment(Map<String, String> allDimMap, List<String> orderDims) {
		Map<String, String> result = new LinkedHashMap<>(16);
		//维度数目不符,返回空map
		if (allDimMap.size() != orderDims.size()) {
			return result;
		}
		result = sortDimByDataSet(allDimMap, orderDims);
		return result;
	}

	/**
	 * Orders entries by ascending position value in a LinkedHashMap; for example, {Account:2,
	 * Entity:0} becomes Entity, Account. Null or empty input returns an empty map.
	 */
	public static Map<String, Integer> sortDimNumByPos(Map<String, Integer> dimPosMap) {
		Map<String, Integer> result = new LinkedHashMap<>(16);
		if (dimPosMap == null || dimPosMap.size() == 0) {
			return result;
		}
		List<Map.Entry<String, Integer>> list = new ArrayList<>(dimPosMap.entrySet());
		list.sort(new Comparator<Map.Entry<String, Integer>>() {
			@Override
			public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
				return o1.getValue().compareTo(o2.getValue());
			}
		});
		// The merge function never runs, because the entries come from a map and their keys are
		// already unique.
		result = list.stream()
				.collect(Collectors.toMap(key -> key.getKey(), key -> key.getValue(), (o1, o2) -> o1,
						LinkedHashMap::new));
		return result;
	}

	/**
	 * Orders entries by String.compareTo on the key, which is case-sensitive, so "Zeta" sorts
	 * before "alpha". Null or empty input returns an empty map.
	 */
	public static Map<String, String> sortDimNumByKey(Map<String, String> dimMap) {
		Map<String, String> result = new LinkedHashMap<>(16);
		if (dimMap == null || dimMap.size() == 0) {
			return result;
		}
		List<Map.Entry<String, String>> list = new ArrayList<>(dimMap.entrySet());
		list.sort(new Comparator<Map.Entry<String, String>>() {
			@Override
			public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
				return o1.getKey().compareTo(o2.getKey());
			}
		});
		result = list.stream()
				.collect(Collectors.toMap(key -> key.getKey(), key -> key.getValue(), (o1, o2) -> o1,
						LinkedHashMap::new));
		return result;
	}

	/**
	 * 保存下载文件夹文件到附件
	 */
	public static void saveAttachInTemplate(Long templateId, String urlStr, String desc, String weaveId) {


		// Empty desc combined with an empty or empty-decoding urlStr deletes the description
		// record and all its attachments, then returns. Otherwise the record is created or
		// updated, and the attachments are synced and re-uploaded. The record itself is saved only
		// after the attachment steps succeed.
		List<Map<String, Object>> urls = null;
		// weaveId must be numeric, or parseLong throws before anything is deleted or saved.
		Long id = Long.parseLong(weaveId);
		// This filter selects every attachment of the record; it is narrowed later, before the
		// delete that keeps unchanged files.
		QFilter qFilter = new QFilter("fInterID", "=", weaveId);
		if (StringUtils.isEmpty(desc)) {
			if (StringUtils.isEmpty(urlStr)) {
				DeleteServiceHelper.delete("eb_weavedescentity", new QFilter[]{new QFilter("id", "=", id)});
				deleteAttachmentData(qFilter);
				return;
			} else {
				urls = SerializationUtils.deSerializeFromBase64(urlStr);
				if (urls == null || urls.size() == 0) {
					DeleteServiceHelper.delete("eb_weavedescentity", new QFilter[]{new QFilter("id", "=", id)});
					deleteAttachmentData(qFilter);
					return;
				}
			}
		}

		// The existing record is looked up by template, not by weaveId; a new record gets weaveId
		// as its id.
		DynamicObject weaveInfo = BusinessDataServiceHelper.loadSingle("eb_weavedescentity",
				"desc, modifier, modifydate",
				new QFilter[]{new QFilter("template", "=", templateId)});
		Long user = UserUtils.getUserId();
		Date time = TimeServiceHelper.now();
		if (weaveInfo == null) {
			weaveInfo = BusinessDataServiceHelper.newDynamicObject("eb_weavedescentity");
			weaveInfo.set("id", weaveId);
			weaveInfo.set("template", templateId);
			weaveInfo.set("creater", user);
			weaveInfo.set("createdate", time);
		}
		weaveInfo.set("desc", desc);
		weaveInfo.set("modifier", user);
		weaveInfo.set("modifydate", time);

		if (!StringUtils.isEmpty(urlStr)) {
			// urlStr is decoded again here because the earlier decode only runs when desc is
			// empty.
			urls = SerializationUtils.deSerializeFromBase64(urlStr);
			if (urls == null) {
				urls = new ArrayList<>(16);
			}
			if (urls.size() != 0) {
				// filterNotDelAtt also removes the unchanged entries from urls, so
				// saveAttachmentData below saves only new or edited attachments.
				List<String> numbers = filterNotDelAtt(urls, id);
				if (numbers.size() != 0) {
					// Attachments whose number matched an incoming entry are excluded from
					// deletion, so their stored files survive.
					qFilter.and(new QFilter("fnumber", "not in", numbers));
				}
			}
		} else {
			urls = new ArrayList<>(16);
		}
		// The order matters: stale attachments are deleted before new rows are saved, and the
		// saved set is read back before being copied to bgm_report_desc. Any failure is logged and
		// rethrown as a KDBizException.
		try {
			//删附件的宣告文件
			deleteAttachmentData(qFilter);
			//保存附件的宣告文件
			saveAttachmentData(urls, id, "eb_weavedescentity");
			//保存附件到目标单据
			List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("eb_weavedescentity", weaveId, "attachmentpanelap");
			uploadTargetAttachments("bgm_report_desc", templateId, "attachmentpanelap1", attachments);

		} catch (Exception e) {
			log.error(e);
			throw new KDBizException(ResManager.loadKDString("保存附件失败。",
					"AttachementHelper_0", "epm-eb-spread", new Object[0]));
		}
		// Reached only if the attachment block succeeded, so a failed upload leaves the
		// description record unchanged.
		SaveServiceHelper.save(new DynamicObject[]{weaveInfo});
	}

	/**
	 * 过滤需要保存的和修改过的附件列表。
	 * @return 不用删的附件列表
	 */
	public static List<String> filterNotDelAtt(List<Map<String, Object>> urls, Long id){
		// For every stored attachment of the record, each incoming map that checkAttSame judges
		// identical has its number collected and is marked for removal from urls. This mutates the
		// caller's list. A stored attachment matching several maps adds its number once per match.
		List<String> numbers = new ArrayList<>(16);
		List<Map<String, Object>> toRemove = new ArrayList<>(16);
		String sql = "id, fattachmentname, fattachmentsize, fnumber, fdescription";
		QFilter qFilter = new QFilter("fInterID", "=", String.valueOf(id));
		DynamicObjectCollection attachments = QueryServiceHelper.query("bos_attachment", sql, new QFilter[]{qFilter});
		//判断下载的附件是否与数据库的相同，如果相同，则不删除附件和它的宣告文件。
		for (DynamicObject attachment : attachments) {
			urls.forEach(e ->{
				if(checkAttSame(e, attachment)){
					numbers.add(attachment.getString("fnumber"));
					toRemove.add(e);
				}
			});
		}
		//过滤掉已仍在控件中的附件信息(避免重复保存)
		urls.removeAll(toRemove);
		return numbers;
	}
	/**
	 * 保存附件数据，临时文件转存到文件服务器
	 */
	public static void saveAttachmentData(List<Map<String, Object>> urls, Long id, String formId) throws UnsupportedEncodingException {
		// Creates one bos_attachment row per map and saves them all in one call; an empty list
		// saves nothing. Each map needs "url" and "name" values, because their toString calls
		// throw on null.
		DynamicObject dynObj = null;
		if (urls.size() == 0) {
			return;
		}
		List<DynamicObject> attachList = new ArrayList<>(16);
		for (Map<String, Object> url : urls) {
			dynObj = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
			dynObj.set("fBillType", formId);
			dynObj.set("fInterID", id);
			dynObj.set("fCreateMen_Id", url.get("creator"));
			dynObj.set("fCreateTime", url.containsKey("createdate") ? Convert.toDate(url.get("createdate")) : Convert.toDate(System.currentTimeMillis()));
			dynObj.set("fnumber", url.get("uid"));
			String urlToSave = url.get("url").toString();
			String name = url.get("name").toString();
			//地址已含表单标识时直接使用，否则从临时文件转存到文件服务器
			if (urlToSave.contains(formId)) {
				dynObj.set("fFileId", urlToSave);
			} else {
				dynObj.set("fFileId", AttachmentServiceHelper.saveTempToFileService(urlToSave, "epm", formId, id, name));
			}
			dynObj.set("fAttachmentName", name);
			// The extension is the text after the last dot: "report.xlsx" gives "xlsx". A name
			// without a dot gives -1 + 1 = 0, so the whole name is used.
			int index = name.lastIndexOf(".") + 1;
			String type = name.substring(index);
			dynObj.set("fExtName", type);
			// A missing size is stored as 100.
			dynObj.set("fAttachmentSize", url.get("size") == null ? 100 : url.get("size"));
			dynObj.set("FBillStatus", "A");
			dynObj.set("fModifyMen_Id", url.get("creator"));
			Date modifyTime = null;
			try {
				if (url.containsKey("lastModified")) {
					// lastModified is expected as "yyyy-MM-dd HH:mm:ss" text; without the key, the
					// current time is used.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Long time = sdf.parse(url.get("lastModified").toString()).getTime();
					modifyTime = Convert.toDate(time);
				} else {
					modifyTime = Convert.toDate(System.currentTimeMillis());
				}
			} catch (Exception e) {
				// If parsing fails, the raw value is handed to Convert.toDate, for example when it
				// is already epoch milliseconds.
				log.error(e);
				modifyTime = Convert.toDate(url.get("lastModified"));
			}
			dynObj.set("fModifyTime", modifyTime);
			dynObj.set("fdescription", url.get("description"));
			dynObj.set("fattachmentpanel", "attachmentpanelap");
			attachList.add(dynObj);
		}
		SaveServiceHelper.save(attachList.toArray(new DynamicObject[0]));
	}
	/**
	 * 判断前端附件是否与后台保存值一致,不一致要重新储存
	 */
	public static boolean checkAttSame(Map<String, Object> url, DynamicObject dynObj) {
		// Two attachments count as the same when name, size, uid and description all match; size
		// is compared as text, and a null description counts as "". The map must carry non-null
		// name, size and uid.
		String name = url.get("name").toString();
		String size = url.get("size").toString();
		String uid = url.get("uid").toString();
		String desc = Convert.toStr(url.get("description"), "");
		return dynObj.getString("fattachmentname").equals(name)
				&& dynObj.getString("fattachmentsize").equals(size)
				&& dynObj.get("fnumber").equals(uid)
				&& dynObj.getString("fdescription").equals(desc);
	}

	/**
	 * 删除对应qFilter附件对象
	 */
	public static void deleteAttachmentData(QFilter qFilter) {
		// Collects the distinct file ids of matching rows and deletes each stored file that
		// exists. It then deletes the rows with the same filter, so no row points to a removed
		// file. No matching rows means nothing is deleted.
		FileService attachmentFileService = null;
		DynamicObjectCollection attachments = QueryServiceHelper.query("bos_attachment", "fFileId", new QFilter[]{qFilter});
		if (attachments == null || attachments.size() == 0) {
			return;
		}
		Set<String> urls = attachments.stream().map(e -> e.getString("fFileId")).collect(Collectors.toSet());
		attachmentFileService = FileServiceFactory.getAttachmentFileService();
		for (String url : urls) {
			if (attachmentFileService.exists(url)) {
				attachmentFileService.delete(url);
			}
		}
		DeleteServiceHelper.delete("bos_attachment", new QFilter[]{qFilter});
		return;
	}

	/**
	 * 将附件重新上传到目标单据
	 */
	public static void uploadTargetAttachments(String targetBillNo, Object targetPkid, String attachKey, List<Map<String, Object>> attachments) {
		// Clears every attachment of the target bill first, then re-creates each entry from its
		// stored file and uploads the whole list in one call. The maps in attachments are modified
		// in place.
		AttachmentServiceHelper.remove(targetBillNo, targetPkid);
		for (Map<String, Object> attachItem : attachments) {
			//获取附件地址
			DynamicObject obj = AttachmentServiceHelper.getAttCreatorByUID((String) attachItem.get("uid"));
			// Each entry's uid must resolve to an existing attachment record, otherwise obj is
			// null and getPkValue throws.
			AttachmentDto attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(obj.getPkValue());
			String resourcePath = attachmentDto.getResourcePath();
			TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
			FileService fs = FileServiceFactory.getAttachmentFileService();
			String tempUrl;
			try (InputStream inputStream = fs.getInputStream(resourcePath)) {
				// The stored file is copied into the temporary file cache with a timeout of 2 * 60
				// * 60 = 7200, producing a temporary url to re-import.
				tempUrl = cache.saveAsUrl((String) attachItem.get("name"),inputStream, 2 * 60 * 60);
			} catch (IOException e) {
				// Wrapping as unchecked lets the error pass out of this method;
				// saveAttachInTemplate catches it and turns it into a KDBizException.
				throw new UncheckedIOException(e);
			}
			tempUrl = EncreptSessionUtils.encryptSession(tempUrl);
			String address = RequestContext.get().getClientFullContextPath();
			// Guarantees exactly one separator between the client context path and the temporary
			// url.
			if(!address.endsWith("/")) {
				address = address + "/";
			}
			String tempUrl3 = address + tempUrl;
			MainEntityType dataEntityType = MetadataServiceHelper
					.getDataEntityType(targetBillNo);
			String appId = dataEntityType.getAppId();
			String name = (String) attachItem.get("name");
			// The file is saved under the target bill's own app id, and the returned path replaces
			// the entry's url so that the upload points at the new copy.
			String path = AttachmentServiceHelper.saveTempToFileService(tempUrl3,appId,targetBillNo,targetPkid,name);
			attachItem.put("url",path);
			Object lastModifiedValue = attachItem.get("lastModified");
			// A Timestamp lastModified is replaced by its epoch milliseconds; other value types
			// are left unchanged.
			if(lastModifiedValue instanceof java.sql.Timestamp){
				Timestamp lastModified = (java.sql.Timestamp) lastModifiedValue;
				attachItem.put("lastModified",lastModified.getTime());
			}
			Object description = attachItem.get("description");
			attachItem.put("description",description);
		}
		// The upload uses the given attachment panel key, with the rewritten url and lastModified
		// values.
		AttachmentServiceHelper.upload(targetBillNo,targetPkid, attachKey, attachments);
	}
}
