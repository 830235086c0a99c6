package kd.epm.eb.budget.formplugin.template.multiview;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.common.IRefreshList;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.budget.formplugin.spread.SpreadEasyInvoker;
import kd.epm.eb.budget.formplugin.template.AbstractTemplateBasePlugin;
import kd.epm.eb.budget.formplugin.template.ICommunicateBtwForm;
import kd.epm.eb.budget.formplugin.template.util.TemplateFloatUtil;
import kd.epm.eb.budget.formplugin.util.MarkSpecialCell;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.ebBusiness.serviceHelper.ConfigServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.MutexServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.UserServiceHelper;
import kd.epm.eb.ebBusiness.template.model.AreaRangeEntry;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.Sheet;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInfo;
import kd.epm.eb.ebSpread.domain.view.event.IAfterEventHandle;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage{

	private boolean isFromChangeArea = false;

    @Override
    public boolean communicateMsg() {

    	//用于与地址选择时同步数据到spread的地址选择区域
        final String area = (String) this.getFormCustomParam("area");

        // Stop here when the range is invalid; checkCell has already shown the tip and set
        // "areasetting" to "false".
        if(!this.checkCell(area)) {
        	return false;
        }

        // The spread selection and selector are set by checkCell first, so the area setting
        // handling and the member-setting page below see the range just entered.
        handleAreaSettingEvent();

        //标记已从区域范围设置进入
        this.isFromChangeArea = true;
        //维度设置
        this.openFormPage("eb_template_ranksetting", "callBack4MembSetting");
        this.getPageCache().put("areasetting", "true");
        return true;
    }

    /**
     * Accepts an "A1:B2" style range and mirrors it as the spread selection and the cached
     * selector. Returns false and sets "areasetting" to "false" on any failure.
     */
    private boolean checkCell(final String area) {
    	//校验单元格格式
        String msg = "";
        if(StringUtils.isEmpty(area)){
            msg = ResManager.loadKDString("区域不能为空。","MultiViewTemplateProcess_59", "epm-eb-budget", new Object[0]);
        }else if(area.indexOf(58)==-1) {
            msg= ResManager.loadKDString("请输入正确的单元格范围。" ,"MultiViewTemplateProcess_60", "epm-eb-budget", new Object[0]);
        }

        if (StringUtils.isNotEmpty(msg)){
            this.getView().showTipNotification(msg);
            this.getPageCache().put("areasetting", "false");
            return false;
        }

        // Bad cell text from pos2XY lands in the IllegalArgumentException handler, which also
        // catches NumberFormatException.
        try {
            //左上地址，右下地址
            final int[] rangeSxy = ExcelUtils.pos2XY(area.split(":")[0]);
            final int[] rangeExy = ExcelUtils.pos2XY(area.split(":")[1]);
            final int c = rangeSxy[0];
            final int r = rangeSxy[1];
            // Both ends are inclusive. For example, "B2:D5" gives cc = 3 columns and rc = 4 rows.
            final int cc = rangeExy[0] - rangeSxy[0] + 1;
            final int rc = rangeExy[1] - rangeSxy[1] + 1;
            // A zero span is handled as a malformed range through the same catch path.
            if(cc==0 || rc==0){
                throw new NumberFormatException();
            }
            //电子表格设置选择区
            final Map<String, Object> params = new HashMap<>();
            params.put(SpreadProperties.FieldInsertMethod.R.k(), r);
            params.put(SpreadProperties.FieldInsertMethod.C.k(), c);
            params.put(SpreadProperties.FieldInsertMethod.RC.k(), rc);
            params.put(SpreadProperties.FieldInsertMethod.CC.k(), cc);
            SpreadClientInvoker.invokeSetSelectionsMethod(this.getClientViewProxy(), "template_spread", params);
            //记录选区变化，以便其它事件中用到区域信息
            final SpreadSelector selector = new SpreadSelector(rangeSxy[1], rangeSxy[0], rangeExy[1], rangeExy[0]);
            this.setSelector(selector);
            // The selector is also serialized into the page cache, so later requests can read the
            // range after this plugin instance is gone.
            this.getPageCache().put("spread_selector", ObjectSerialUtil.toByteSerialized(selector));

            return true;
        }
        catch (IllegalArgumentException e) {
        	this.log.error(e);
            this.getView().showTipNotification(ResManager.loadKDString("请输入正确的单元格范围。", "MultiViewTemplateProcess_60", "epm-eb-budget", new Object[0]));
            this.getPageCache().put("areasetting", "false");
            return false;
        }

    }

    /**
     * 打开浮动层
     */
    private void openFloat(final String pageType) {
        final FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_template_areasetting");
        //页面的一个标识
        formShowParameter.setCustomParam("type", pageType);
        formShowParameter.setCustomParam("area", this.getSpreadSelector().getRect());
        formShowParameter.setCustomParam(KEY_SPREAD_MODEL, this.getSpreadModelSerial());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        final CloseCallBack closeCallBack = new CloseCallBack(this, "areafloat");
        formShowParameter.setCloseCallBack(closeCallBack);
        // The page id is cached so the floating page can be reached later.
        this.getPageCache().put("pageId", formShowParameter.getPageId());
        this.getView().showForm(formShowParameter);
        this.getView().setEnable(Boolean.valueOf(false), new String[] { "toolbarap" });
    }

    /**
     * Closing is cancelled only when this page holds the lock and there is either an unsaved
     * change not already confirmed by "close_window" or a pending formula edit. && binds tighter
     * than ||, so the formula edit alone is enough.
     */
    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
    	//拿缓存里的pageCache_oldMutexKey判断是否上过锁
        if(null != this.getPageCache().get("pageCache_oldMutexKey") 
                && (this.getSpreadModel().hasModified(false) && !this.isTrueFlagInCache("close_window") || null != this.getPageCache().get("formulaedit"))) {
            //模板有未保存的修改，提示是否保存
            this.getView().showConfirm(ResManager.loadKDString("模板发生了变化，是否进行保存？", "MultiViewTemplateProcess_61", "epm-eb-budget", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm", this));
            //取消本次关闭操作
            e.setCancel(true);
        }
        else{
            // Otherwise the list page that opened this template is refreshed, through the EPM
            // service or directly through its plugins.
            final String listPageID = (String) this.getFormCustomParam("listPageID");
            if (this.isEPM() && !isEb()) {
                // On the non-EB EPM path the report lock is released here before the refresh
                // service is called.
                this.unlockReport();
                DispatchServiceHelper.invokeBizService("epm", "eb", "IBcmTemplateRefresh", "refresh", new Object[] { listPageID, this.getView().getPageId() });
			} else if (StringUtils.isNotEmpty(listPageID)){
				final IFormView listView = this.getView().getMainView().getView(listPageID);
				if (listView != null) {
					final FormViewPluginProxy pluginProxy = (FormViewPluginProxy)listView.getService(FormViewPluginProxy.class);
					pluginProxy.getPlugIns().forEach(p -> {
						if (IRefreshList.class.isAssignableFrom(p.getClass())) {
							((IRefreshList) IRefreshList.class.cast(p)).refreshList();
						}
					});
					// sendFormAction pushes the list view's refreshed state to the client.
					this.getView().sendFormAction(listView);
				}
			}
        }
    }

    /**
     * The "pageCache_oldMutexKey" entry marks that this page may edit. Without it the toolbar, the
     * spread toolbar and the whole sheet are locked read-only.
     */
    private void mutexControl() {
        // When the global mutex parameter is off, a holder key is written first, so the check
        // below counts the page as holding the lock and never requests one.
        if (!ConfigServiceHelper.getGlobalBoolParam("P001")) {
        	//未启用互斥锁时视为已持有锁
        	this.getPageCache().put("pageCache_oldMutexKey", "P001");
        }
        //锁定页面
        boolean success;
        final String locked = this.getPageCache().get("pageCache_locked");
        final String mutexKey = this.getPageCache().get("pageCache_oldMutexKey");
        // The lock is requested only once per page. After one failure, "pageCache_locked" keeps
        // later calls from asking again.
        if (locked == null && mutexKey == null) {
            success = this.requestMutex();
        }
        else {
            success = (mutexKey != null);
        }
        //如果没申请到锁 禁止操作
        if (!success) {
            this.lockToolbar(false);
            SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(this.getClientViewProxy(), "template_spread", true);
            this.lockSheet();
        }
    }


    /**
     * On success the page id is stored as the holder. On failure the user is told who holds the
     * lock, if that lock info is available.
     */
    private boolean requestMutex() {
        //申请锁，申请不到时提示锁定人
        final String opDesc = ResManager.loadKDString("修改","MultiViewTemplateProcess_62", "epm-eb-budget", new Object[0]);
        // The lock is keyed by template id, so two pages cannot edit the same template at once.
        final String mutexKey = this.getTemplateModel().getId() + "";
        final boolean mutex = MutexServiceHelper.request(mutexKey, "eb_templateentity_bg", opDesc);
        if (!mutex) {
            this.getPageCache().put("pageCache_locked", "true");
            //查看锁信息
            Map<String, String> lockInfo = null;
            lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "eb_templateentity_bg", opDesc);
            if (lockInfo != null) {
                final String tips = ResManager.loadResFormat("已被 %s 锁定，只能查看", "MultiViewTemplateProcess_63", "epm-eb-budget", UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
                this.getView().showTipNotification(tips, (Integer)3000);
            }
        }
        else {
        	this.getPageCache().put("pageCache_oldMutexKey", this.getView().getPageId());
        }
        return mutex;
    }

    /**
     * 锁定整个表格
     */
    private void lockSheet() {
        final Sheet sheet = this.getEffectiveSheet();
        final SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), "template_spread");
        // Covers the sheet from (0,0) across its maximum row and column counts.
        easyInvoker.lockCell(0 ,0 ,sheet.getMaxRowCount() ,sheet.getMaxColumnCount());
    }

	private void lockToolbar(boolean success) {
		this.getView().setEnable(success, new String[] {"btn_save","btn_baseinfo", "btn_weaveexplain", "btn_weaveinfo","btn_dimsetting","btn_areasetting","btn_deletearea","btn_membsetting","btn_floatsetting","btn_clearcross","btn_restorecross","btn_modifycross", "btn_yearvar","btn_stylefill",
				"bar_formulaview"});
	}

    /**
     * 释放上次操作锁
     */
    private void releaseOldMutexLock() {
        // The lock is released only if this page recorded itself as holder. The release uses the
        // same template-id key and op description as the request.
        final String mutexHolder = this.getPageCache().get("pageCache_oldMutexKey");
        if(mutexHolder!=null) {
            final String opDesc = ResManager.loadKDString("修改","MultiViewTemplateProcess_62", "epm-eb-budget", new Object[0]);
            MutexServiceHelper.release(this.getTemplateModel().getId() + "", "eb_templateentity_bg", opDesc);
        }
    }

    @Override
    public void pageRelease(final EventObject e) {
        this.releaseOldMutexLock();
    }

    public boolean isEb() {
    	return ApplicationTypeEnum.EB.getAppnum().equals(getView().getFormShowParameter().getAppId());
    }

    /**
     * 锁定或解锁浮动区域中组织成员之后的单元格
     */
    private void lockArea(final PositionInfo currentinfo, final boolean dolock, final SpreadManager sManager) {
        final int orgMemColIndex = currentinfo.getOrgMemColIndex();

        if (orgMemColIndex != -1) {
            final String startposition = currentinfo.getOriginalStartPosition();

            if (!currentinfo.getBasePoints().isEmpty()) {
                final int direct = ((BasePointInfo)currentinfo.getBasePoints().get(0)).getDirect();
                final String areaRange = currentinfo.getAreaRange();

                final List<Map<String, Object>> cells = new ArrayList<Map<String, Object>>();
                final Map<String, Object> cell = new HashMap<String, Object>();
                final String[] splitArr = areaRange.split(":");
                int cc = 1;
                int rc = 1;
                String lockposition;
                // Locking starts one past the org-member offset and runs to the end cell of the
                // area range. For example, with start B3, offset 1 and area end H3, the lock
                // begins at D3 and cc = 5.
                if (direct == 1) {
                    //右横
                    lockposition = ExcelUtils.offsetAxisByRow(startposition, orgMemColIndex + 1);
                    cc = ExcelUtils.pos2X(splitArr[1]) - ExcelUtils.pos2X(lockposition) + 1;
                }
                else {
                    //下纵
                    lockposition = ExcelUtils.offsetAxisByCol(startposition, orgMemColIndex + 1);
                    rc = ExcelUtils.pos2Y(splitArr[1]) - ExcelUtils.pos2Y(lockposition) + 1;
                }
                final int startRowIndex = ExcelUtils.pos2Y(lockposition);
                final int startColIndex = ExcelUtils.pos2X(lockposition);

                cell.put(SpreadProperties.LockCellMethod.R.k(), startRowIndex);
                cell.put(SpreadProperties.LockCellMethod.C.k(), startColIndex);
                cell.put(SpreadProperties.LockCellMethod.RC.k(), rc);
                cell.put(SpreadProperties.LockCellMethod.CC.k(), cc);
                cells.add(cell);

                // When locking, the cells' member data is cleared both on the client and in the
                // server sheet, so the locked strip carries no members.
                if (dolock) {
                    final Sheet sheet = sManager.getBook().getSheet(0);
                    final List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>();
                    if (direct == 1) {
                        for (int i = startColIndex; i < cc + startColIndex; ++i) {
                            final Cell ce = sheet.getCell(startRowIndex, i);
                            cellValues.add(this.packedUpdateCellMap(startRowIndex, i, null));
                            ce.clearMembersOfUserObject();
                        }
                    }
                    else {
                        for (int i = startRowIndex; i < startRowIndex + rc; ++i) {
                            final Cell ce = sheet.getCell(i, startColIndex);
                            cellValues.add(this.packedUpdateCellMap(i, startColIndex, null));
                            ce.clearMembersOfUserObject();
                        }
                    }
                    // Values are cleared before the cells are locked.
                    SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "template_spread", cellValues);
                    SpreadClientInvoker.invokeLockCellMethod(this.getClientViewProxy(), "template_spread", cells);

                }
                else {
                    SpreadClientInvoker.invokeUnLockCellMethod(this.getClientViewProxy(), "template_spread", cells);
                }
            }
        }
    }

    @Override
    public IClientViewProxy getClientViewProxy() {
        return (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
    }

    @Override
    public Map<String, Object> packedUpdateCellMap(final int r, final int c, final Object value) {
        final Map<String, Object> valMap = new HashMap<String, Object>();
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
        return valMap;
    }

    @Override
    public void dealMsg(final CommandParam com){
        if("changeMark".equals(com.getOperation())){
            PositionInfo current_positioninfo = null;
            PositionInfo last_positioninfo =null;

            // The current area comes from the cache, and the previous area is its equal entry in
            // the cached model's area set.
            final String returnpositioninfo = this.getPageCache().get("returnpositioninfo");
            if(StringUtils.isNotEmpty(returnpositioninfo)){
            	current_positioninfo = (PositionInfo) ObjectSerialUtil.deSerializedBytes(returnpositioninfo);
            }

            final SpreadManager lastsm = this.getSpreadModel();

            for(final PositionInfo pif : lastsm.getAreaManager().getPostionInfoSet()){
            	if(pif == null) {
            		continue;
            	}
              if(pif.equals(current_positioninfo)){
            	  last_positioninfo = pif;
            	  break;
              }
            }
            TemplateFloatUtil.setFloatAreaCellLock(this.getView(), "template_spread", current_positioninfo, last_positioninfo);
            // The previous area is restored and unlocked before the current one is marked, so
            // cells in both areas end up in the current area's state.
            if(last_positioninfo!=null){
                //上次操作的区域 恢复为可填写区域
                MarkSpecialCell.markSpecialCells(last_positioninfo, false, this.getView(), "template_spread");
                this.lockArea(last_positioninfo, false, lastsm);
            }
            final SpreadManager sm = (SpreadManager) com.getParam().get(0);
            if(current_positioninfo!=null){
                //当前操作的区域，以特殊格式显示，单元格锁定
                MarkSpecialCell.markSpecialCells(current_positioninfo, true, this.getView(),"template_spread");
                this.lockArea(current_positioninfo, true, lastsm);
                final List<Map<String, Object>> lockCells = TemplateFloatUtil.getAbountCells(current_positioninfo);
                //当前操作的区域 去除可填写
                final Sheet sheet = sm.getBook().getSheet(0);

    		    final String startpoint = current_positioninfo.getStartPosition();
    		    for (final Map<String, Object> m : lockCells){
    	          final int r = (int) m.get("r");
    	          final int c = (int) m.get("c");
    	          final String point = ExcelUtils.xy2Pos(c, r);
    	          // The start cell keeps its area link but loses its start-point members. The
    	          // other cells lose all their members. Both lose "cross_nums".
    	          if(startpoint.equals(point)){
    	        	  TemplateFloatUtil.removeStartPointMem(sheet.getCell(r, c),this.getAreaByStratpoint(startpoint),((BasePointInfo)current_positioninfo.getBasePoints().get(0)).isDirectHoriz());
    	        	  sheet.getCell(r, c).removeUserObject("cross_nums");
              }else if(sheet.getCell(r, c).getMemberFromUserObject()!=null){
                  //清除单元格关联的维度成员
                  sheet.getCell(r, c).getMemberFromUserObject().clear();
                  sheet.getCell(r, c).removeUserObject("cross_nums");
              }
            }
        }

            // The model passed in the command, which was changed above, replaces the cached model.
            this.cacheSpreadModel(sm);
        }
    }

    /**
     * Matches on exact start position. Throws a business exception when no area starts there.
     */
    private AreaRangeEntry getAreaByStratpoint(final String sp) {
    	for(final AreaRangeEntry ar : this.getTemplateModel().getAreaRangeEntries()) {
    		if(ar.getStartPosition().equals(sp)) {
    			return ar;
    		}
    	}
    	throw new KDBizException(ResManager.loadKDString("找不到区域", "MultiViewTemplateProcess_64", "epm-eb-budget", new Object[0]));
    }

    /**
     * Replaces all beginning-period dimension rows of this template. Existing rows are deleted
     * first, then rows are rebuilt per area.
     */
    private void saveBopOfTemplate(final long templateId) {
        final QFilter filter = new QFilter("model", "=", this.getModelId());
        filter.and("template", "=", templateId);
        //删除该模板已有的期初维度数据
        DeleteServiceHelper.delete("eb_beginperioddims", new QFilter[] { filter });
        this.getTemplateModel().getAreaRangeEntries().forEach(e -> {
            final Set<String> changeTypes = new HashSet<>();
            final Set<Long> accountIds = new HashSet<>();
            e.getRowDimEntries().forEach(r -> this.setAreaRangeValue(changeTypes, accountIds, r));
            e.getColDimEntries().forEach(c -> this.setAreaRangeValue(changeTypes, accountIds, c));
            // An area is saved only when it has both change types and accounts. Each pair becomes
            // one row, so 2 change types and 3 accounts give 6 rows.
            if (changeTypes.size() > 0 && accountIds.size() > 0) {
                final List<DynamicObject> beginPeriodDims = new ArrayList<>();
                //循环 字段值保存
                changeTypes.forEach(changeTyp -> accountIds.forEach(accountId -> {
                    final DynamicObject beginPeriodDim = BusinessDataServiceHelper.newDynamicObject("eb_beginperioddims");
                    beginPeriodDim.set("model", this.getModelId());
                    beginPeriodDim.set("template", templateId);
                    beginPeriodDim.set("changetype", changeTyp);
                    beginPeriodDim.set("account", accountId);
                    beginPeriodDims.add(beginPeriodDim);
                }));
                SaveServiceHelper.save(beginPeriodDims.toArray(new DynamicObject[0]));
            }
        });
    }
}
