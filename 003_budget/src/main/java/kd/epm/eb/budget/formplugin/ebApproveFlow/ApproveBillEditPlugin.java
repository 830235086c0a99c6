/*
 * Drives an approval bill form in the budget module: on load it caches the model id, rebuilds
 * dimension range captions from the bill's serialized dimension JSON, shows the creator's avatar
 * and template type names, and fills an attachment grid from related report attachments. Toolbar
 * clicks are checked against a remote permission service first. Grid cell clicks open attachment
 * preview or download URLs, a report view, or a modal page-dimension range selector. Dimension
 * buttons open member selection pages whose earlier choices are read back from the page cache.
 * Many steps read the "modelid" page cache entry, so it must be set before the dimension and
 * attachment steps run.
 */
package kd.epm.eb.budget.formplugin.ebApproveFlow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.AttachmentView;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.epm.eb.budget.formplugin.AbstractBaseFormPlugin;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.ebcommon.common.util.EBApproveTempPojo;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Form plugin that listens for control clicks, grid cell and row clicks and toolbar item clicks;
 * it keeps cross-call state in the page cache under "modelid", returnDataMessage, cachedatatype
 * and per-button keys.
 */
public class ApproveBillEditPlugin extends AbstractBaseFormPlugin implements ClickListener, BeforeF7SelectListener, CellClickListener, RowClickEventListener {

	private static final String CON_CTL_DIMORG= "dim_entity";//组织
	private static final String CON_CTL_DIMDATATYPE="dim_datatype";
	private static final String CON_CTL_EBORG="eborgid";//报表组织
	private static final String CON_CTL_DIMENSTIONJSON="dimensionjson";//维度范围JSON
	private static final String CON_CTL_CREATERID = "createrid";//申报人ID
	
	//按钮
	private static final String CON_CTL_BTNSAVE= "bnt_save";
	private static final String CON_CTL_BTNSUBMIT= "btn_submit";
	private static final String CON_CTL_BTNAUDIT= "btn_audit";
	
	private static final String CON_CTL_TEMPID= "tempid";//模版名称
	private static final String CON_CTL_TEMPTYPENAME= "temptypename";//模版类型
	private static final String CON_VERSION= "version";
	private static final String CON_NUMBER= "number";
	/**
	 * Page cache key under which setDataTypeControlFilter stores the data type scope list as JSON.
	 */
	private static final String CON_CACHE_DATATYPE="cachedatatype";

	/**
	 * 模态Form关闭后的返回字符。
	 */
	private static final String CON_CACHE_RETURNDATA = "returnDataMessage";
	
	private static final String CON_LANGEUAGE = "epm-eb-budget";
	private static final String ENTRYENTITY = "entryentity";
	private static final String ENTRYENTITY1 ="entryentity1";
	/**
	 * Field key of the model reference, read by getModelId when the page cache has no model id.
	 */
	private static final String CON_MODEL = "modelId";

	/**
	 * Field keys of the attachment grid cells that trigger preview or download in cellClick.
	 */
	private static final String PREVIEW = "preview";
	private static final String DOWNLOAD = "download";
	
	/**
	 * Prefers the "modelid" page cache entry and only falls back to the model field when that
	 * entry converts to a null id; the fallback needs the field to be set, or getLong is called on
	 * null.
	 */
	@Override
	public Long getModelId() {
		Long modelId  = IDUtils.toLong(getPageCache().get("modelid"));
		if (IDUtils.isNull(modelId)) {
			DynamicObject model  = (DynamicObject)this.getModel().getValue(CON_MODEL);
			modelId = model.getLong("id");
		}
		return modelId;
	}
	
	/**
	 * Calls the remote EPMPermissionService with model id, current user id, the business app id,
	 * the form entity id and the operation key, so every check depends on getModelId resolving
	 * first.
	 */
	private void checkEBPerm1(final String opkey){
		DispatchServiceHelper.invokeBizService("epm", "eb","EPMPermissionService", "checkPermission",
				new Object[]{this.getModelId(),UserUtils.getUserId(),AppMetadataCache.getAppInfo(this.getBizAppId()).getId(),this.getView().getEntityId(),opkey});
	}
	
	/**
	 * Runs the permission check after the base handling for every toolbar item, using the item key
	 * as the operation key.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		this.checkEBPerm1(evt.getItemKey());
	}
	
  
	/**
	 * Dimension control keys for change type, audit trail and the six user-defined dimensions,
	 * kept as a shared protected constant.
	 */
	protected static final List <String> InitHidedimsion=Lists.newArrayList(new String[]{"dim_changetype","dim_audittrail",
			"dim_userdefind1","dim_userdefind2","dim_userdefind3","dim_userdefind4","dim_userdefind5","dim_userdefind6"});

	/**
	 * Looks up the avatar path for the bill creator and sets it on the "userpic" image; with no
	 * creator the image keeps its current URL, but the control is still refreshed.
	 */
	private void updataUserInfoShow(){
		IDataModel dataModel = this.getModel();
		DynamicObject user = (DynamicObject)dataModel.getValue(CON_CTL_CREATERID);
		Image pic =  (Image)this.getControl("userpic");
		if(user !=null) {
			Long userId = user.getLong("id");
			List <Long> userIds =new ArrayList<>();
			userIds.add(userId);
			Map<Long, String> userPics = UserServiceHelper.getUserAvatarPath(userIds, true);
			pic.setUrl(userPics.get(userId));
		}
		this.getView().updateView("userpic");
	}
	
	@Override
    public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers click handling on every dimension button key returned by ApproveCommon, so
		// click() receives them.
		this.addClickListeners(ApproveCommon.SetAlldimsionValue(ApproveCommon.Alldimsion));
		this.addItemClickListeners("toolbarap","advcontoolbarap");
		EntryGrid grid = (EntryGrid) this.getView().getControl(ENTRYENTITY);
		if(grid!=null) {
			grid.addCellClickListener(this);
			// Only the template grid gets row clicks; the attachment grid (entryentity1) gets cell
			// clicks only.
			grid.addRowClickListener(this);// 为了获取每一行的信息
		}
		EntryGrid grid1 = (EntryGrid) this.getView().getControl(ENTRYENTITY1);
		if(grid1!=null) {
			grid1.addCellClickListener(this);
		}
    }
	
	/**
	 * After save, submit, unsubmit or close, clears the dirty flag and re-applies button
	 * enablement from the new bill status; other operations change nothing here.
	 */
	@Override
	public void afterDoOperation( AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		final FormOperate ope =(FormOperate) afterDoOperationEventArgs.getSource();
		String opType = ope.getType();
		
		if( opType.equalsIgnoreCase("save")) {
			 this.getModel().setDataChanged(false);
			 changeItemStatusByFormType();
		}else if( opType.equalsIgnoreCase("submit")) {
			 this.getModel().setDataChanged(false);
			 changeItemStatusByFormType();
		}else if( opType.equalsIgnoreCase("unsubmit")) {
			 this.getModel().setDataChanged(false);
			 changeItemStatusByFormType();
		}else if( opType.equalsIgnoreCase("close")) {
			 this.getModel().setDataChanged(false);
			 changeItemStatusByFormType();
		}
	}

	/**
	 * Routes a grid cell click by field key: attachment preview, attachment download, report view,
	 * or the page-dimension range dialog; any other key is ignored.
	 */
	@Override
	public void cellClick(final CellClickEvent cellClickEvent) {
		final String fieldKey = cellClickEvent.getFieldKey();
		if (PREVIEW.equals(fieldKey)) {
			if(previewOrDownload(cellClickEvent, true)) {
				return;
			}
		} else if (DOWNLOAD.equals(fieldKey)) {
			if(previewOrDownload(cellClickEvent, false)) {
				return;
			}
		} else if ("viewrpt".equals(fieldKey)) {
			final ApproveBillShowRpt apbillrpt = new ApproveBillShowRpt();
			apbillrpt.showReport(this.getView(), this.getModel(),true);
		} else if ("viewpagedim".equals(fieldKey)) {
			viewPageDimCellClick(cellClickEvent);
		} 
		
	}
	
	/**
	 * Builds an ApproveBill for the clicked template row and opens the range selector. The task
	 * process id is the first element of the deserialized task set, or 0 when that element is
	 * blank; the version id comes from the version member whose model and number match the bill's
	 * dim_version.
	 */
	private void viewPageDimCellClick(CellClickEvent cellClickEvent) {
		DynamicObject tempid = (DynamicObject) this.getModel().getValue(CON_CTL_TEMPID,cellClickEvent.getRow());
		DynamicObject modelid = (DynamicObject) this.getModel().getValue("modelId");
		String viewpagedim = (String) this.getModel().getValue("pagedimjson",cellClickEvent.getRow());
		String taskprocessjson = (String) this.getModel().getValue("taskprocessjson",cellClickEvent.getRow());
		// Rows without task process data open nothing.
		if(taskprocessjson == null) {
			return;
		}
		Set <Object> tasks = (Set <Object> )ObjectSerialUtil.deSerializedBytes(taskprocessjson);

		Map <String,String> templateName = new HashMap<>();
		templateName.put(tempid.get("id").toString(),tempid.getString("name"));
		ApproveBill bill = new ApproveBill();
		if (null != tasks && tasks.size() > 0) {
			Object taskProcessObj = tasks.iterator().next();
			Long taskProcessId = 0L;
			if (null != taskProcessObj && StringUtils.isNotEmpty(taskProcessObj.toString())) {
				taskProcessId = IDUtils.toLong(taskProcessObj.toString());
			}
			bill.setTaskProcessId(taskProcessId);
		}
		//版本
		bill.setDimVersion((String) this.getModel().getValue("dim_version"));
		QFBuilder qf = new QFBuilder();
		qf.add("model","=",modelid.getLong("id"));
		qf.add("number","=",bill.getDimVersion());
		final DynamicObject verDynamicObject = ApproveCommon.cacheMembDynamicObject(SysDimensionEnum.Version.getMemberTreemodel(), qf.toArray());
		bill.setDimVersionID(verDynamicObject.getString("id"));

		Map <Long,Long> templateTaskProcessId = new HashMap<>();
		templateTaskProcessId.put(tempid.getLong("id"),bill.getTaskProcessId());

		// Returns only after the version lookup, so a row with task data but no page-dimension
		// JSON still queries the version member and then opens nothing.
		if(StringUtils.isEmpty(viewpagedim)) {
			return;
		}
		// The page-dimension data maps each dimension key to (member, scope) pairs and is stored
		// under the template id, matching the single-entry templateTaskProcessId and templateName
		// maps.
		Map  <String,List <Pair <String,Integer>>> row = (Map<String, List<Pair<String, Integer>>>) ObjectSerialUtil.deSerializedBytes(viewpagedim);
		Map <Long,Map <String,List <Pair <String,Integer>>>> dimInfo = new HashMap<>();
		dimInfo.put(tempid.getLong("id"),row);
		bill.setTemplateDimMapWithScope(dimInfo);

		bill.setEbOrgId(Long.parseLong((((DynamicObject) this.getModel().getValue(CON_CTL_EBORG)).get("id")).toString()));

		showDimRangeSelect(modelid.get("id").toString(), bill, templateTaskProcessId,templateName);
	}
	
	/**
	 * Returns true when the caller should stop (no attachment rows, or the server reported an
	 * error) and false after opening a URL. The row comes from the clicked grid's first selected
	 * row and is read from the attachment entries, whose file_url holds the file id written by
	 * loadDataAttachments.
	 */
	private boolean previewOrDownload(final CellClickEvent cellClickEvent, boolean isPreview) {
		final EntryGrid grid = (EntryGrid) cellClickEvent.getSource();
		final int index = grid.getSelectRows()[0];
		DynamicObjectCollection attachments = this.getModel().getEntryEntity("entryentity1");
		if (attachments == null) {
			return true;
		}
		DynamicObject attachment = attachments.get(index);
		String  url = attachment.getString("file_url");
		// The file id is URL-encoded, expanded to a full attachment URL and given the session
		// token before the endpoint name is swapped.
		String attachmentFullUrl = EncreptSessionUtils.encryptSession(UrlService.getAttachmentFullUrl(URLEncoder.encode(url)));
		if (isPreview) {
			attachmentFullUrl=attachmentFullUrl.replace("download.do", "preview.do");
		} else {
			attachmentFullUrl=attachmentFullUrl.replace("preview.do", "download.do");
		}
		// When the swapped URL lacks the &kdedcba= parameter, the session is encrypted into it
		// again.
		if(!attachmentFullUrl.contains("&kdedcba=")) {
			attachmentFullUrl = EncreptSessionUtils.encryptSession(attachmentFullUrl);
		}
		attachmentFullUrl = attachmentFullUrl+"&fId=eb_reportattachment_copy" ;
		// Sends a GET to the attachment URL first; a JSON reply with status "error" shows its
		// description, and status "success" replaces the URL with the returned one.
		String resutlt = AttachmentView.sendGet(attachmentFullUrl, null);
		// 如果返回时error时先进行提示.
		try {
			JSONObject resultMap = (JSONObject) JSON.parse(resutlt);
			if (resultMap != null && "error".equals(resultMap.get("status"))) {
				getView().showTipNotification(resultMap.get("description").toString());
				return true;
			} else if (resultMap != null && "success".equals(resultMap.get("status"))) {
				attachmentFullUrl = resultMap.get("url").toString();
			}
		} catch (Exception e) {
		}
		// 非错误时打开附件地址
		getView().openUrl(attachmentFullUrl);
		return false;
	}
	
	/**
	 * Save, submit and audit are enabled only when the status is null or "A". Status "B" disables
	 * all three and then re-enables audit; any other status, such as "C", leaves all three
	 * disabled.
	 */
	private void changeItemStatusByFormType() {
		String billStatus =(String) this.getModel().getValue("billstatus");

		boolean bolEnable = (billStatus!=null && !billStatus.equals("A"));
		this.getView().setEnable(!bolEnable,new String [] {CON_CTL_BTNSAVE,CON_CTL_BTNSUBMIT,CON_CTL_BTNAUDIT});
		
		if(billStatus!=null&&billStatus.equals("B")) {
			this.getView().setEnable(Boolean.TRUE,new String [] {CON_CTL_BTNAUDIT});
		}
	}
	
	@Override
	public void afterBindData(final EventObject e) {
		// 将modelid缓存到页面
		this.setModelTempToPageChache();
		this.fillDataToPage(e);
		this.updataUserInfoShow();
		this.resetTempleTypeName();
		this.loadDataAttachments(((BillShowParameter)((BillView)e.getSource()).getFormShowParameter()).getPkId());
		
		// Values written while filling the page would otherwise mark the bill as changed.
		this.getModel().setDataChanged(false);
	}
	
	/**
	 * Two-step lookup: each entry row's ftaskprocessjson is split on commas and each part
	 * deserialized into task process ids; those ids select report attachment ids, which then
	 * select bos_attachment records of bill type eb_reportattachment_copy on attachmentpanelap.
	 */
	private void loadDataAttachments(Object billId) {
		String sql = "select ftaskprocessjson from t_eb_ebapprovebillentry "
				   + "where fid=?";

		Set <Object> reportIds = new HashSet<>(16);
		try (final DataSet ds =DB.queryDataSet("",DBRoute.of("epm"),sql,new Object[]{IDUtils.toLong(String.valueOf(billId))})){
			while (ds != null) {
				if(!ds.hasNext()) {
					break;
				}
				Row row = ds.next();
				final String ftaskprocessjson = row.getString("ftaskprocessjson");
				if(StringUtils.isEmpty(ftaskprocessjson)) {
					continue;
				}
				for(final String reportId : ftaskprocessjson.split(",")) {
					if(StringUtils.isNotEmpty(reportId)) {
						reportIds.addAll(
								(Collection<Object>) ObjectSerialUtil.deSerializedBytes(reportId));
					}
				}
			}
		}
		// With no task process ids no attachment rows are created and the grid is not refreshed.
		if(reportIds.isEmpty()) {
			return;
		}
		final SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select fid from t_eb_reportattachment where ");
		sqlBuilder.appendIn("ftaskproid",IDUtils.toLongs(reportIds).toArray());
		Set <String> attachmentIds = new HashSet<>(16);
		try (final DataSet ds =DB.queryDataSet("",DBRoute.of("epm"),sqlBuilder)){
			while (ds != null) {
				if(!ds.hasNext()) {
					break;
				}
				Row row = ds.next();
				attachmentIds.add(row.getString("fid"));
			}
		}
		QFilter qfs = new QFilter("fbilltype", "=", "eb_reportattachment_copy");
		 qfs.and("fattachmentpanel", "=", "attachmentpanelap");
		 qfs.and("finterid", "in", attachmentIds);
		 String selectFields = "fattachmentname,fextname,fcreatetime,ffileid,fdescription,fattachmentsize,fcreatemen.name";
		 DynamicObjectCollection attachments = QueryServiceHelper.query("bos_attachment", 
				 selectFields, qfs.toArray());
		 SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		 if(attachments !=null && attachments.size()>0) {
			 // Rows are created in one batch, so rows[i] pairs with attachments.get(i) in query
			 // order.
			 int[] rows = this.getModel().batchCreateNewEntryRow(ENTRYENTITY1, attachments.size());
			 for (int i = 0; i < rows.length; i++) {
				 DynamicObject dynamicObject = this.getModel().getEntryRowEntity(ENTRYENTITY1, rows[i]);
				 // Size is shown in whole KB by integer division, e.g. 5000 gives "(4KB)".
				 dynamicObject.set("file_name",
						 attachments.get(i).getString("fattachmentname")
						 +"("+attachments.get(i).getInt("fattachmentsize")/1024+"KB)");
				 dynamicObject.set("file_creator",attachments.get(i).getString("fcreatemen.name"));
				 try {
					 dynamicObject.set("file_createtime",sdf.format(attachments.get(i).getDate("fcreatetime")));
				 }catch(Exception e) {
					 dynamicObject.set("file_createtime","");
				 }
				 dynamicObject.set("file_description", attachments.get(i).getString("fdescription"));
				 dynamicObject.set("file_type",attachments.get(i).getString("fextname"));
				 // The file id goes into file_url, which previewOrDownload later turns into the
				 // attachment URL.
				 dynamicObject.set("file_url",attachments.get(i).getString("ffileid"));
			 }
		this.getView().updateView(ENTRYENTITY1);
		}
	}
	
	/**
	 * Writes a localized type name into each template row from its template's templatetype; rows
	 * without a template are left unchanged.
	 */
	private void resetTempleTypeName() {
		IDataModel dataModel = this.getModel();
		DynamicObjectCollection  templateInfos  = dataModel.getDataEntity().getDynamicObjectCollection("entryentity");
		if(templateInfos.size()>0) {
			for(DynamicObject templateInfo :templateInfos) {
				DynamicObject template =(DynamicObject)templateInfo.get(CON_CTL_TEMPID);
				if(template!=null) {
					String tempType = template.getString("templatetype");
					String tempTypeName = getTempleTypeName(tempType);
					templateInfo.set(CON_CTL_TEMPTYPENAME, tempTypeName);
				}
			}
		}
	}
	
	//模板类型  0=固定模板 1=浮动模板 2=工作底稿模板
	private String getTempleTypeName(String type) {
		// Unknown or null type codes give an empty name.
		String name="";
		if("0".equalsIgnoreCase(type)) {
			name=ResManager.loadKDString("固定模板","ApproveBillEditPlugin_4",CON_LANGEUAGE);
		}else if("1".equalsIgnoreCase(type)) {
			name=ResManager.loadKDString("浮动模板","ApproveBillEditPlugin_5",CON_LANGEUAGE);
		}else if("2".equalsIgnoreCase(type)) {
			name=ResManager.loadKDString("工作底稿模板","ApproveBillEditPlugin_6",CON_LANGEUAGE);
		}
		return name;
	}
	
    /**
     * Opens eb_dimrangeselect modally; the bill and task process map are passed as serialized
     * bytes and no close callback is set, so nothing returns to this form.
     */
    private void showDimRangeSelect(String modelId, ApproveBill currReportInfo, Map <Long,Long> templateTaskProcessId,
			Map <String,String> templateName) {
		FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_dimrangeselect");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("modelId", modelId);
        parameter.setCustomParam("templateName", templateName);
        parameter.setCustomParam("currReportInfo", ObjectSerialUtil.toByteSerialized(currReportInfo));
        parameter.setCustomParam("templateTaskProcessId", ObjectSerialUtil.toByteSerialized(templateTaskProcessId));

        getView().showForm(parameter);

	}
    
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		final String itemKey = evt.getItemKey();
		// Same report view as the "viewrpt" grid cell.
		if("btn_viewtplreport".equals(itemKey)){
			final ApproveBillShowRpt apbillrpt = new ApproveBillShowRpt();
			apbillrpt.showReport(this.getView(), this.getModel(),true);
		} 
	}

	
	@Override
    public void click(final EventObject evt) {
        super.click(evt);
        // The button key doubles as the dimension key, except that any key contained in "eborgid"
        // maps to the organization dimension, so the org button opens dim_entity members while
        // cache entries stay keyed by the button.
        final String buttonkey = ((Control)evt.getSource()).getKey();
        String dimkey = buttonkey;
        if(CON_CTL_EBORG.contains(buttonkey)) {
        	dimkey = CON_CTL_DIMORG;
        }
        // Before the picker opens, any earlier selection for this button is copied into the page
        // cache under the button key.
        if(ApproveCommon.Alldimsion.contains(dimkey)){
        	this.addSelectInfoToChache(buttonkey);
            this.openDimensionPage(dimkey,buttonkey);
        }
    }
	
	/**
	 * When the form has a model, its id is cached as a string; otherwise the field is set from the
	 * cache, keeping the two in step in either direction.
	 */
	private void setModelTempToPageChache() {
        if (this.getModel().getValue("modelid") != null) {
        	this.getPageCache().put("modelid", ((DynamicObject) this.getModel().getValue("modelid")).getString("id"));
        }else {
        	this.getModel().setValue("modelid", this.getPageCache().get("modelid"));
        }

    }
	
	/**
	 * Opens a modal member picker for the dimension; the code is the key after its four-character
	 * "dim_" prefix, e.g. "dim_entity" gives "entity", so keys shorter than four characters would
	 * throw.
	 */
	private void openDimensionPage(final String dimension,final String buttonkey) {
        final FormShowParameter para = new FormShowParameter();
        // 去掉 "dim_" 前缀得到维度编码
        String subdimension = dimension.substring(4, dimension.length());
        DynamicObject clickDimension = this.getClickDimension(subdimension);
        final Map<String, Object> params = new HashMap<>();
		// A null result means no dimension of the cached model has this number.
		if (clickDimension == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("没有相关维度，请确定是否设置了组织。", "ApproveBillEditPlugin_7", CON_LANGEUAGE));
			return;
		}
	
		params.put("sign", buttonkey);
		para.setFormId("eb_mulmemberf7base_tem");
		// Intercompany dimensions use a separate picker form.
		if(subdimension.equalsIgnoreCase(DimTypesEnum.INTERCOMPANY.getNumber())){
			para.setFormId("eb_mulmemberf7_tem_ic");
		}
         
        // The picker gets the dimension's dseq as a string and the button key as "sign";
        // KEY_MODEL_ID is copied from "modelid" into the page cache.
        params.put("dimension", clickDimension.getInt("dseq")+ "");
        para.setCustomParams(params);
        this.getPageCache().put("KEY_MODEL_ID", this.getPageCache().get("modelid"));
		para.setCaption(ResManager.loadResFormat("成员选择 - %1", "ApproveBillEditPlugin_10",CON_LANGEUAGE, clickDimension.getString("name")));
         
        // The close callback carries the button key as its action id.
        para.setCloseCallBack(new CloseCallBack(this, buttonkey));
        para.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(para);
    }
	
	/**
	 * Linear, case-insensitive match of the dimension number against the model's dimensions;
	 * returns null when none matches.
	 */
	private DynamicObject getClickDimension(String dimensionNumber) {
		DynamicObjectCollection dimension = ApproveCommon.getIntiDimension(Long.valueOf(this.getPageCache().get("modelid")));
		for(DynamicObject doc :dimension) {
			if( doc.getString(CON_NUMBER).equalsIgnoreCase(dimensionNumber) ) {
				return doc;
			}
		}
		return null;
	}
	
	/**
     * 保存成员返回的字符对像
     *
     * @param strValue
     */
    private void setJsonCache(final String strValue) {
    	// Keeps the page cache and the dimensionjson field holding the same Base64 string.
    	this.getPageCache().put(CON_CACHE_RETURNDATA, strValue);
    	this.getModel().setValue(CON_CTL_DIMENSTIONJSON, strValue);
    }
    
    /**
     * 获取前台点击的按钮信息，到后台缓存中
     *
     * @param buttonkey
     */
    private void addSelectInfoToChache(final String buttonkey) {
        // With no returnDataMessage entry nothing is written; when the entry lacks this button,
        // the button's key is set to null so older selections are not reused.
        Map<String, List<EBApproveTempPojo>> returnDataMap;

        if (this.getPageCache().get(CON_CACHE_RETURNDATA) != null) {
            returnDataMap=(Map<String, List<EBApproveTempPojo>>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CON_CACHE_RETURNDATA));

            if (returnDataMap.get(buttonkey) != null) {
                List<Map<String, String>> list = new ArrayList<>();
                this.setReturnDataToList(returnDataMap.get(buttonkey), list);
                this.getPageCache().put(buttonkey, SerializationUtils.toJsonString(list));
            } else {
            	this.getPageCache().put(buttonkey, null);
            }
        }
    }
    
    /**
     * 设置返回值给list
     *
     * @param EBApproveTempPojos
     * @param list
     */
    private void setReturnDataToList(List<EBApproveTempPojo> EBApproveTempPojos, List<Map<String, String>> list) {

        // Each pojo becomes a map of id, scope as text, number, name and an empty pid.
        for (EBApproveTempPojo pojo : EBApproveTempPojos) {
            Map<String, String> messageMap = new HashMap<>();
            messageMap.put("id", pojo.getDimid());
            messageMap.put("scope", pojo.getScope() + "");
            messageMap.put("number", pojo.getDimNumber());
            messageMap.put("name", pojo.getDimName());
            messageMap.put("pid", "");
            list.add(messageMap);
        }
    }
    
    /**
     * The bill id comes from the show parameter's primary key; a new bill without one would fail
     * on toString.
     */
    private void fillDataToPage(final EventObject e) {
    	Object pkid = ((BillShowParameter)((BillView)e.getSource()).getFormShowParameter()).getPkId();
    	this.getBillAndFilldimension(pkid.toString());
    }
    
    /**
     * 通过ID获取单据，并将相应的维度成员回写到界面
     *
     * @param billId 单据ID号
     */
    private void getBillAndFilldimension(final String billId) {
        // Loads only the dimensionjson property of the bill with this id; a missing bill leaves
        // the page as it is.
        final DynamicObject doc = BusinessDataServiceHelper.loadSingle("bcm_eb_approvebill", 
        		new StringBuilder().append(CON_CTL_DIMENSTIONJSON).toString(),
                new QFilter[]{new QFilter("id", "=", IDUtils.toLong(billId))});
        if (doc != null) {
            this.fillDimensionRangAndValue(doc, CON_CTL_DIMENSTIONJSON);
        }
    }
    
	/**
	 * Resolves the saved scope to member ids of the cached model and limits the data type F7 to
	 * those ids, then caches the scope list as JSON.
	 */
	private void setDataTypeControlFilter(final List<EBApproveTempPojo> lstScope) {
        final List<Long> idfilter = ApproveCommon.getListMemberFromScope(lstScope,
        		Long.valueOf(this.getPageCache().get("modelid")));

        final BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(CON_CTL_DIMDATATYPE);
        basedataEdit.setQFilter(new QFilter("id", "in", idfilter));
        this.getPageCache().put(CON_CACHE_DATATYPE, SerializationUtils.toJsonString(lstScope));

	}
	
	/**
    * 以单据为主。反向转换界面选择维度。
    *
    * @param doc
    * @param jsonField
    */

    private void fillDimensionRangAndValue(final DynamicObject doc, final String jsonField) {
        // Null or blank JSON means no dimension ranges were saved, so captions and caches stay
        // untouched.
        final String saveDimension = doc.getString(jsonField);
        if (saveDimension == null || saveDimension.trim().length() == 0) {
            return;
        }
        final Map<String, List<EBApproveTempPojo>> dimMap =(Map<String, List<EBApproveTempPojo>>) SerializationUtils.deSerializeFromBase64(saveDimension);
        final String[] defaultDimesion = new String[dimMap.size()];
        int i = 0;
        for (Map.Entry<String, List<EBApproveTempPojo>> dimKey:dimMap.entrySet()){
            // Keys are lowercased with the default locale before matching against the known
            // dimension keys; unknown keys are skipped.
            String dim = dimKey.getKey().toLowerCase(Locale.getDefault());

            if (ApproveCommon.Alldimsion.contains(dim) == false) {
                continue;
            }

            // The data type dimension is turned into an F7 filter instead of caption text.
            if (dim.equalsIgnoreCase(CON_CTL_DIMDATATYPE)) {
                this.setDataTypeControlFilter(dimKey.getValue());
                continue;
            }
            String text = null;
            final List<EBApproveTempPojo> map = dimKey.getValue();
            // 如果是自定义维度，需要根据界面上的名称来bind维度
            if(dim.startsWith("dim_userdefind")){
            	TextEdit textEdit = (TextEdit) this.getControl(dim);
            	textEdit.setCaption(new LocaleString(map.get(0).getDimensionName()));
            }
            // Builds captions like "A的<range>,B的<range>": the first member uses the single format
            // and each later one is appended with the comma format.
            for (EBApproveTempPojo pojo : map) {
                if (text == null) {
                	text = ResManager.loadResFormat("%1的%2", "ApproveBillEditPlugin_11", CON_LANGEUAGE, 
                			pojo.getDimName(), RangeEnum.getRangeByVal(pojo.getScope()).getName());
                } else {
                	text = ResManager.loadResFormat("%1,%2的%3", "ApproveBillEditPlugin_12", CON_LANGEUAGE, 
                			text, pojo.getDimName(), RangeEnum.getRangeByVal(pojo.getScope()).getName());
                }
            }
            
            this.getModel().setValue(dim, text);
            defaultDimesion[i] = map.get(0).getDimensionId();
            i++;
        }
        // The whole map, including skipped keys, is written back so later member selection starts
        // from the saved ranges.
        this.setJsonCache(SerializationUtils.serializeToBase64(dimMap));
    }

	/**
	 * Double clicks on either grid do nothing.
	 */
	@Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {
		
		
	}
	
}
