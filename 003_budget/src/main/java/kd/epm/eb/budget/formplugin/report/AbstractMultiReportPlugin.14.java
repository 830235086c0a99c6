package kd.epm.eb.budget.formplugin.report;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.epm.eb.budget.formplugin.report.floatreport.FloatLogicImpl;
import kd.epm.eb.budget.formplugin.report.postman.ReportPostmanByEntity;
import kd.epm.eb.budget.formplugin.report.style.StyleContext;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.budget.formplugin.template.util.TemplateFloatUtil;
import kd.epm.eb.budget.formplugin.util.CellDataTypeUtil;
import kd.epm.eb.budget.formplugin.util.DimensionUtil;
import kd.epm.eb.budget.formplugin.util.ObjectConvertUtils;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.EbAttachmentStatusEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebBusiness.serviceHelper.MemberServiceHelper;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab,
                BeforeF7SelectListener {


    private Map<String, DataTypeAcctCacheInfo> dimCacheInfo;

    private Map<String, Map<String, Map<String, String>>> result =  new HashMap<>();


    private List<Integer> updateenumindex;

    private boolean isForConvert = false;
    

    /**
    * @param isOnlyQueryTextField 是否仅查询备注字段
    */
    private DynamicObject queryNonFinReport(ReportPostmanByEntity pm, boolean isOnlyQueryTextField) {
        // Together these filters pick a report by entity, member currency, year, period, model and
        // the template of the first pair.
        QFilter entFilter = new QFilter("entity.id", QCP.equals, IDUtils.toLong(pm.getEntityPK(null)));
        QFilter currFilter = new QFilter("currency.id", QCP.equals,
                fixBaseCurrency2MembCurrency(pm.getCurrencyPK(), pm.getModelPK()).getLong("id"));
        QFilter yearFilter = new QFilter("fyear.id", QCP.equals, IDUtils.toLong(pm.getYearPK()));
        QFilter periodFilter = new QFilter("period.id", QCP.equals, IDUtils.toLong(pm.getPeriodPK()));
        QFilter modelFilter = new QFilter("model.id", QCP.equals, IDUtils.toLong(pm.getModelPK()));
        QFilter templateFilter = new QFilter("template.id", QCP.equals,
                IDUtils.toLong(pm.getTemplatePK((Pair) pm.getPairs().get(0))));

        // Only id and the text field are fetched. The full object is loaded by id only when more
        // than the text is asked for. A null result means no matching report.
        DynamicObject report = QueryServiceHelper.queryOne("eb_reportentity", "id,nofin.text",
                new QFilter[] { entFilter, currFilter, yearFilter, periodFilter, modelFilter, templateFilter });
        if (!isOnlyQueryTextField && report != null) {
            report = BusinessDataServiceHelper.loadSingle(report.get("id"), "eb_reportentity");
        }
        return report; 
    }
   

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        super.hyperLinkClick(event);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        boolean byrowkey = false;
        // "pasteFloat" has no break, so after clearing the processing flag it falls through into
        // the "cellF7" handling with byrowkey set to true. Only that path places members by the
        // selected row keys.
        switch (actionId) {
            case "pasteFloat":
                getPageCache().remove("processing");
                byrowkey = true;
            case "cellF7":
                // An empty or cancelled selection also drops the paste index, so a later callback
                // does not reuse it.
                if (evt.getReturnData() == null) {
                    getPageCache().remove("pasteindex");
                    return;
                }
                Object result = evt.getReturnData();
                if (result instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
                    if (coll.size() == 0) {
                        getPageCache().remove("pasteindex");
                        return;
                    }
                }
                //报表按行粘贴选择维度成员时不使用缓存
                clearDimEPMMembParmCache(byrowkey);
                dealCellF7CallBack(result, byrowkey);
                // 更新浮动区域中记录的度量坐标并刷新样式
                if (updateenumindex != null) {
                    PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(),
                            getSelectorStartRow(), getSelectorStartCol());
                    if (ps != null) {
                        FloatLogicImpl.UpdateEnumByindex(getStyleContext(true), getPageCache(), getClientViewProxy(),
                                updateenumindex, ps.getAreaRange());
                        StyleContext ctx = getStyleContext(true);
                        controlFloatStyle(ctx); // 控制度量 借风格
                        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), commands);
                    }
                }
                    
                break;
            case "dimmemberadd":
                // f7新增维度成员后刷缓存
                if (getPageCache().get("userdefineddim") != null) {
                    List<String> userdefined = CellDataTypeUtil.getUserDefined(getModelId(), getPageCache());
                    // The cache map is restored lazily from the page cache. Without a serialized
                    // copy, nothing is invalidated.
                    if (dimCacheInfo == null) {
                        String serial = getPageCache().get("DataTypeAcctCacheKey");
                        if (StringUtils.isEmpty(serial)) {
                            return;
                        }
                        dimCacheInfo = (Map<String, DataTypeAcctCacheInfo>) deSerializedBytes(serial);
                    }
                    for (String dim : userdefined) {
                        // The entry for each user-defined dimension is set to null. The map is
                        // then written back to the page cache so the change lasts beyond this
                        // request.
                        dimCacheInfo.put(dim, null);
                    }
                    getPageCache().put("DataTypeAcctCacheKey", toByteSerialized(dimCacheInfo));
                }
                break;

            case "callback_upload_attchement":
                setReportAttachStr();
                break;
            case "eb_confirm":
            default:
                break;
        }
    }


    // 根据批注和附件情况设置报表状态
    protected void setReportAttachStr() {
        String pageMembersKey = getPageMembersKey();
        QFilter qfs = new QFilter("templateid", QCP.equals, getTemplateModel().getId());
        qfs.and("modelid", QCP.equals, getModelId());
        // The members key is passed to like as it is; no wildcards are added here.
        qfs.and("memberskey", QCP.like, pageMembersKey);
        qfs.and("type", QCP.equals, AttachementTypeEnum.TEMPLATE.getValue());
        qfs.and("taskproid",QCP.equals, IDUtils.toLong(getCurrentReportTabInfo().getReportId()));

        DynamicObject attachment = QueryServiceHelper.queryOne("eb_reportattachment_copy", "remark,attachmentcount", qfs.toArray());
        EbAttachmentStatusEnum attachmentStatusEnum = EbAttachmentStatusEnum.NO_ANNOTATION_NO_ATTACHMENT;
        if (attachment != null) {
            // Any other combination, including an empty remark with zero attachments or a negative
            // count, keeps the default no-annotation, no-attachment status.
            if(StringUtils.isNotEmpty(attachment.getString("remark"))&& attachment.getInt("attachmentcount")>0){
                attachmentStatusEnum = EbAttachmentStatusEnum.HAS_ANNOTATION_HAS_ATTACHMENT;
            }else if(StringUtils.isNotEmpty(attachment.getString("remark")) && attachment.getInt("attachmentcount")==0){
                attachmentStatusEnum = EbAttachmentStatusEnum.HAS_ANNOTATION_NO_ATTACHMENT;
            }else if(StringUtils.isEmpty(attachment.getString("remark"))  && attachment.getInt("attachmentcount")>0){
                attachmentStatusEnum = EbAttachmentStatusEnum.NO_ANNOTATION_HAS_ATTACHMENT;
            }

        }

        getPageCache().put("report_status_cache", attachmentStatusEnum.getIndex());
        //设置状态栏
        setReportStausBar(attachmentStatusEnum.getName());

    }




    /**
     * Asks the client for the spread JSON. The client answers through invokeAction by calling
     * saveSpreadJsonAfterCalculate.
     */
    public void invokeSaveSpreadJsonAfterCalculate() {
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "saveSpreadJsonAfterCalculate");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }
 

    public void saveSpreadJsonAfterCalculate(String json) {
        DynamicObject record = null;
        // An existing record is looked up only when it will be referenced; otherwise null is
        // passed on.
        if (willBeReferenceReportRecord()) {
            record = queryReportRecord(commonFilterMap());
        }
        saveReportRecord(json, record);
    }



    private void invokeSaveConvertReportEvent(List<Pair<Long, String>> cvtPaths) {
        // Entry 0 of cvtPaths is skipped and the later entries supply the target ids: paths [A, B,
        // C] give [B.p1, C.p1]. The list must be non-empty, because a capacity of -1 makes
        // ArrayList throw.
        List<Long> convertIds = new ArrayList<>(cvtPaths.size() - 1);
        for (int i = 0; i < cvtPaths.size() - 1; i++) {
            convertIds.add(cvtPaths.get(i + 1).p1);
        }
        // The ids go through the page cache because the non-EC path gets the spread JSON in a
        // later client callback. actionSaveConvertReport reads them back from there.
        getPageCache().put("convertIds", SerializationUtils.toJsonString(convertIds));
        //EC直接使用当前页签的spreadJson
        if(isEC()){
            actionSaveConvertReport(getCurrentTabModel().getSpreadJson());
        }else{
            Map<String, String> params = new HashMap<>(16);
            params.put("callback", "invokeAction");
            params.put("invokemethod", "actionSaveConvertReport");
            SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
        }
    }
    
   
    
    public void actionSaveConvertReport(String spreadJson) {
        String cas = getPageCache().get("convertIds");
        List<Long> convertIds = (List<Long>) SerializationUtils.fromJsonString(cas, List.class);
        List<DynamicObject> objs = new ArrayList<>(10);
        // Stays true only while the records are being filled.
        isForConvert = true;
        for (long curid : convertIds) {
            Map<String, Long> filterMap = commonFilterMap();
            // The currency filter is replaced for each target currency, so each id queries its own
            // report record.
            filterMap.put("epm_currencymembertree", curid);
            DynamicObject record = queryReportRecord(filterMap);
            boolean isExists = true;
            String oldStatus = "";
            if (record == null) {
                isExists = false;
            } else {
                // The status is read before fillValue2Record and written back after it, so
                // converting never changes the status of an existing record.
                oldStatus = record.getString("reportstatus");
            }
            // An existing record is reloaded in full by id; a missing one becomes a new object.
            record = (record == null) ? ORM.create().newDynamicObject("eb_reportentity")
                    : BusinessDataServiceHelper.loadSingle(record.getLong("id"), "eb_reportentity");
            if (isExists) {
                // 保留原有的创建人和创建时间
                record.set("creator", record.get("creator"));
                record.set("createtime", record.get("createtime"));
            }
            
            fillValue2Record(record, filterMap, isExists, spreadJson);
            
            if(isExists) {
                record.set("reportstatus", oldStatus);
            }
            objs.add(record);
        }
        // All converted records are saved in one batch after the loop.
        SaveServiceHelper.save(objs.toArray(new DynamicObject[objs.size()]));
        
        isForConvert = false; 
    }


    @Override
    protected void invokeSpreadUpdateValueMethod(List<Map<String, Object>> cellValues) {
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
    }

    @Override
    protected Pair<Long, String> getCurrentOrgInfo() {
        // Both maps must hold an ENTITY entry, or toString fails on null.
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> numbers = getCurrentReportCommonParam("number");
        return Pair.onePair(Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString()),
            numbers.get(DimTypesEnum.ENTITY).toString());
    }

    @Override
    protected Pair<Long, String> getRealOrgInfo() {
        return super.getRealOrgInfo();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Every F7 opened from this form returns under "cellF7", so its result is handled by
        // closedCallBack.
        event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "cellF7"));
    }
  
    private void dealCellF7CallBack(Object result,boolean byrowkey) {
        int insertcol = getSelectorStartCol();
        int insertrow = getSelectorStartRow();
  
        // A pending paste index overrides the insert row when the float is horizontal, and the
        // insert column otherwise. It is removed so it applies to one callback only.
        String pasteindex = getPageCache().get("pasteindex");
        if (pasteindex != null) {
        	if(FloatLogicImpl.isDirectHoriz(getPageCache())) {
        		insertrow = Integer.parseInt(pasteindex);
        	}else {
        		insertcol = Integer.parseInt(pasteindex);
        	}
        	
            
            getPageCache().remove("pasteindex");
        }

        // 判断能插入几行/列
        BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(),
            insertrow, insertcol);

        //判断浮动维度的排序
        PositionInfo.FloatMemDisplayPattern pattern =
            TemplateFloatUtil.findFloatDisplayPattern(getSpreadModel(), getSelectorStartRow(), getSelectorStartCol());
        //转化为0 1。。。 不要一大堆+1 -1
        int ordinal = pattern == null ? 0 : pattern.ordinal() + 1;

        // 选择的区域是横项浮动还是纵向浮动
        BasePointInfo baseinfo =
            TemplateFloatUtil.getBasePointInfoByRowAndCol(getSpreadModel(), getSelectorStartRow(), getSelectorStartCol());
        
        PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(), getSelectorStartRow(),
            getSelectorStartCol());
        
        
        
        List<Map<String, Object>> cellValues = new ArrayList<>();
        // A single returned object is wrapped as a one-row collection keyed by its memberid.
        if (result instanceof DynamicObject) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            rows.add(new ListSelectedRow(((DynamicObject) result).get("memberid")));
            result = rows;
        }
        if (result instanceof ListSelectedRowCollection) {

            // 获取共享公司父级信息
            Map<String, Set<Long>> shareMembParent = MemberServiceHelper.getShareMembInfo(getModelId());
            
            

            ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
            int startindex;
            // 横向插入 排列的方式是右边的列
            if(baseinfo.isDirectHoriz()) {
            	startindex = getSelectorStartCol();
            }else {
            	//纵向插入 排列的方式是下面的行
            	startindex = getSelectorStartRow();
            }
            // When pasting several rows, the target cells are blanked in a separate client call
            // first. The list is copied before clear() so that the call keeps its values.
            if (byrowkey && coll.size() > 1) {
                for (int i = 0; i < coll.size(); i++) {
                    cellValues.add(packedUpdateCellMap(startindex + i, insertcol,null));
                }
                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", Lists.newArrayList(cellValues));
                cellValues.clear();
            }
            List<IDimMember> members = new ArrayList<>();
            // An empty selection returns before the model is cached and before any update is sent.
            if (coll.size() == 0) {
                return;
            }
            Set<Long> baseMembIds = Sets.newHashSetWithExpectedSize(coll.size());
            ListSelectedRowCollection newColl = new ListSelectedRowCollection();
            // Each selected row is reduced to a base member id. If the data map has a non-zero
            // sharememberid, the member id from the map replaces the row's key. Repeated ids keep
            // only the first row and its row key, so picking a base member and its shared copy
            // yields one entry.
            coll.forEach(row -> {
                Long primaryKey;
                String shareMembId;
                if (row.getDataMap() == null || (shareMembId = (String)row.getDataMap().get("sharememberid")) == null
                        || shareMembId.equals("0")){
                    primaryKey = IDUtils.toLong(row.getPrimaryKeyValue());
                } else {
                    //如果是共享公司需要取基础公司
                    primaryKey = Long.parseLong((String)row.getDataMap().get("memberid"));
                }
                if (baseMembIds.add(primaryKey)) {
                    ListSelectedRow e = new ListSelectedRow(primaryKey);
                    e.setRowKey(row.getRowKey());
                    newColl.add(e);
                }
            });
            coll = newColl;
            
            if (innerInfo.length == 1) {
                BasePointInnerLineInfo info = innerInfo[0];
                // 插入行数
                if (coll.size() > 1) {
                    // 如果是左侧插入 向右 向下移
                    insertRank(startindex, coll.size() - 1, baseinfo.getDynaRange(), baseinfo.isDirectHoriz());
                }else if(coll.size() == 1 && baseinfo != null && StringUtils.isNotEmpty(baseinfo.getDynaRange())){
                    // 判断成员行或列是不是选择区的最后一行或列
                    // 是否是横向
                    boolean isCol =   baseinfo.isDirectHoriz(); 
                    // 获取选择区的范围，取末尾位置来判断
                    String range = baseinfo.getDynaRange();
                    // With a single member, a row or column is inserted only when the insert point
                    // sits on the last row or column of the dynamic range. That range is the part
                    // after ':'. The insert count here is zero.
                    int endindex = isCol?ExcelUtils.pos2X(range.split(":")[1]):ExcelUtils.pos2Y(range.split(":")[1]);
                    if(endindex == insertrow || endindex == insertcol) {
                        insertRank(startindex, coll.size() - 1, baseinfo.getDynaRange(), baseinfo.isDirectHoriz());
                    }
                    
                }
                // 查询维度名称
                DynamicObject dimendion = QueryServiceHelper.queryOne("epm_dimension", "name,number",
                        new QFilter[] { new QFilter("model", QCP.equals, getModelId()),
                                new QFilter("number", QCP.equals, info.getDimension().getNumber()) });
                
                // 按id查询所选成员
                Map<Long,DynamicObject> resultMap = FloatLogicImpl.getDyObjMapByid(coll,info.getDimension().getNumber());
                // Rows whose key is "0" are skipped.
                for (int i = 0; i < coll.size(); i++) {
                    String idkey = coll.get(i).getPrimaryKeyValue()+"";
                    if("0".equals(idkey)) {
                        continue;
                    }
                    
                    members.clear();
                    
                    int row = insertrow;
                    int col = insertcol;
                    // With byrowkey each member goes to its own row key. Otherwise members fill
                    // consecutive cells from the insert point: vertically, insertrow 10 and three
                    // members give rows 10, 11 and 12.
                    if(baseinfo.isDirectHoriz()) {
                    	if(byrowkey) {
                    		col = coll.get(i).getRowKey();
                    	}else {
                    		col = insertcol + i;
                    	}
                    }else {
                    	if(byrowkey) {
                    		row = coll.get(i).getRowKey();
                    	}else {
                    		row = insertrow + i;
                    	}
                    }
                   
                    Cell cell = getEffectiveSheet().getCell(row, col);
                    collectNeedToClearCell(baseinfo.isDirectHoriz(), ps, getSelectorStartRow(), getSelectorStartCol());
                    
                    IDimension dimension = ObjectConvertUtils.toIDimension(dimendion);
                    //清空用户对象渲染内容
                    cell.clearMembersOfUserObject();
                    Long backId = IDUtils.toLong(coll.get(i).getPrimaryKeyValue());
                    // Members missing from the batch lookup are queried one by one.
                    DynamicObject dynaObj = resultMap.get(backId);
                    
                    if (dynaObj == null) {
                        dynaObj = QueryServiceHelper.queryOne(DimensionUtil.getDimMembEntityNumByDimNum(info.getDimension().getNumber()),
                            "id,name,number,isleaf", new QFilter[] {new QFilter("id", QCP.equals, backId)});
                    }
                    
                    if (dynaObj != null) {
                        IDimMember member = ObjectConvertUtils.toDimMember(dynaObj, dimension);
                        members.add(member);
                        // 设置用户对象
                        cell.addDims2UserObject(members);
                        collectupdateCellValues(row, col, ordinal, cellValues);

                        // 设置出错信息，因上面清空了用户对象
                        TemplateFloatUtil.setMsgBack2Cell(getModelId(), getSpreadModel(), row, col, null, false, true);
                        // 记录度量的坐标
                        updateenumindex = FloatLogicImpl.addToUpdateEnumindex(cell.getRow(), cell.getCol(), getPageCache(),
                                updateenumindex);
                        // 作为共享成员父级的成员不按叶子处理
                        Set<Long> parentIds = shareMembParent.get(dimension.getNumber());
                        // A leaf that is also the parent of a shared member is not treated as a
                        // leaf when choosing which cells to clear.
                        boolean isleaf = dynaObj.getBoolean("isLeaf");
                        if (isleaf && parentIds != null){
                            isleaf = !parentIds.contains(dynaObj.getLong("id"));
                        }
                        List<Map<String, Object>> delcells = collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(getPageCache()), ps,
                                cell.getRow(), cell.getCol(),false,isleaf,true);
                        cellValues.addAll(delcells);
                    }
                }
            } else {
                // 复合维度
                for (int i = 0; i < innerInfo.length; i++) {

                    DynamicObject dynaObj = QueryServiceHelper.queryOne(
                        DimensionUtil.getDimMembEntityNumByDimNum(innerInfo[i].getDimension().getNumber()),
                        "dimension.id,dimension.name,dimension.number",
                        new QFilter[] {new QFilter("id", QCP.equals, IDUtils.toLong(coll.get(i).getPrimaryKeyValue()))});
                    IDimension dimension = ObjectConvertUtils.toIDimension(dynaObj);
                    dynaObj = QueryServiceHelper.queryOne(
                        DimensionUtil.getDimMembEntityNumByDimNum(innerInfo[i].getDimension().getNumber()), "id,name,number",
                        new QFilter[] {new QFilter("id", QCP.equals, IDUtils.toLong(coll.get(i).getPrimaryKeyValue()))});
                    IDimMember member = ObjectConvertUtils.toDimMember(dynaObj, dimension);
                    members.add(member);
                }
                if (!members.isEmpty()) {
                    // The cell's members are cleared first so it holds only this selection.
                    getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()).clearMembersOfUserObject();
                    // 复合维度一个单元格保存多个成员
                    getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()).addDims2UserObject(members);
                    invokeJsupdateCellValues(getSelectorStartRow(), getSelectorStartCol(), ordinal);
                    TemplateFloatUtil.setMsgBack2Cell(getModelId(), getSpreadModel(), getSelectorStartRow(),
                            getSelectorStartCol());
                    updateenumindex = FloatLogicImpl.addToUpdateEnumindex(getSelectorStartRow(), getSelectorStartCol(),
                            getPageCache(), updateenumindex);
                }

            }
        }
        // The models are cached before values are pushed to the client. This also happens when the
        // result is not a row collection, in which case an empty update is sent.
        cacheSpreadModel();
        getCurrentTabModel().cache();
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", Lists.newArrayList(cellValues));
    }


    /**
     * Defaults for the trailing flags: true, true, false.
     */
    private List<Map<String, Object>> collectNeedToClearCell(boolean isH, PositionInfo ps, int r, int c) {
        return collectNeedToClearCell(isH, ps, r, c, true, true, false);
    }


}
