/*
 * Backs the edit form for an analysis canvas record. Before a save it stamps the modifier and
 * checks number, name, number uniqueness and type in that order, cancelling the save at the first
 * failure with a five-second tip. After a successful operation the "isAdd" custom parameter picks
 * a branch. A new canvas gets two default boxes, its id is returned to the parent and a log entry
 * is written. An existing canvas has its collect data removed and a log entry written. Both close
 * paths clear the model's changed flag.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasCollectService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasService;
import kd.epm.eb.business.analysiscanvas.AnalysisLogService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;

public class AnalysisCanvasEditPlugin extends AbstractBasePlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    	super.beforeDoOperation(args);
    	FormOperate formOperate = (FormOperate)args.getSource();
    	String opType = formOperate.getType();
    	
    	// The id from the opener is passed along with the number to the uniqueness check, so that
    	// check can tell the record being edited apart from others.
    	String id = (String)getView().getFormShowParameter().getCustomParam("id");
    	
    	if ("save".equals(opType)) {
    		// The modifier is set before any check runs, so a cancelled save still leaves the
    		// current user id in the model.
    		IDataModel dataModel = this.getModel();
    		//记录修改人
        	dataModel.setValue("modifier", this.getUserId());
        	
        	String number = (String)dataModel.getValue("number");
            String name = (String)dataModel.getValue("name");
        	//检查编码、名称是否正确
            if (StringUtils.isEmpty(number)) {
            	// Every failed check cancels the operation and returns, so the user sees one tip
            	// at a time and a later check never runs on input an earlier one rejected.
            	this.getView()
                    .showTipNotification(ResManager.loadKDString("编码不能为空，请修改后重试。", "AnalysisCanvasEditPlugin_7", "epm-eb-formplugin", new Object[0]), Integer.valueOf(5000));
            	args.setCancel(true);
                return;
            }
            // The format is checked only after emptiness, so an empty number always gets the
            // "cannot be empty" tip rather than the format tip.
            if (!CheckStringsUtil.checkNumber4(number)) {
            	this.getView()
                    .showTipNotification(ResManager.loadKDString("编码只能包含数字、字母和下划线，且不能以下划线开头和结尾，请修改后重试。", 
                         "AnalysisCanvasEditPlugin_5", 
                         "epm-eb-formplugin", new Object[0]), Integer.valueOf(5000));
            	args.setCancel(true);
                return;
            }
            else if (StringUtils.isEmpty(name)) {
            	this.getView()
                    .showTipNotification(ResManager.loadKDString("名称不能为空，请修改后重试。", "AnalysisCanvasEditPlugin_1", "epm-eb-formplugin", new Object[0]), Integer.valueOf(5000));
            	args.setCancel(true);
            	return;
            }
            else if (AnalysisCanvasService.getInstance().numberIsExists(id, number)) {

            	this.getView()
                    .showTipNotification(ResManager.loadKDString("编码重复，请修改。", "AnalysisCanvasEditPlugin_6", "epm-eb-formplugin", new Object[0]), Integer.valueOf(5000));
            	args.setCancel(true);
                return;
            }
            
            // The canvas type is checked last, after all number and name checks have passed.
            String type = (String)dataModel.getValue("type");
            //检查画布类型是否为空
            if (StringUtils.isEmpty(type)) {
            	this.getView()
                    .showTipNotification(ResManager.loadKDString("画布类型不能为空，请填写。", "AnalysisCanvasEditPlugin_2", "epm-eb-formplugin", new Object[0]), Integer.valueOf(5000));
            	args.setCancel(true);
                return;
            }
            
    	}
    	
    	if("close".equals(opType)) {
    		// Clearing the changed flag before a close lets the form close without the model
    		// reporting unsaved edits.
    		getModel().setDataChanged(false);
    	}
    	
    }
    
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    	super.beforeClosed(e);
    	getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
    	super.afterDoOperation(args);
    	
    	// This flag comes from the show parameter set by the opener. It is read after every
    	// operation, not only saves.
    	Boolean isAdd = (Boolean)getView().getFormShowParameter().getCustomParam("isAdd");
    	boolean success = args.getOperationResult().isSuccess();
    	if (success && isAdd) {
    		List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
    		if (CollectionUtils.isNotEmpty(successPkIds)) {
    			// Only the first successful primary key is used as the canvas id.
    			Long canvasId = IDUtils.toLong(successPkIds.get(0));
    			// Later operations in this form treat the canvas as existing.
    			getView().getFormShowParameter().setCustomParam("isAdd", Boolean.FALSE);
    			// Caching the parameter keeps the flipped flag for this form, so a second save
    			// takes the edit branch and does not insert default boxes again.
    			getView().cacheFormShowParameter();
    			//默认插入2个沙盘
    			//基准沙盘
    			AnalysisCanvasBox baseBox = new AnalysisCanvasBox();
    			//画布id
    			baseBox.setCanvasId(canvasId);
    			//沙盘名称
    			baseBox.setName(ResManager.loadKDString("基准沙盘", "AnalysisCanvasEditPlugin_3", "epm-eb-formplugin", new Object[0]));
    			//沙盘类型
    			baseBox.setType(AnalysisCanvasConstants.BoxType.BASE.getValue());
    			//沙盘状态
    			baseBox.setStatus(AnalysisCanvasConstants.BoxStatus.UNACTIVATED.getValue());
    			//沙盘顺序
    			baseBox.setSeq(1);
    			
    			
    			// The base box is saved first with seq 1 and the unactivated status. The sandbox
    			// follows with seq 2, so their seq values fix their display order.
    			AnalysisCanvasBoxService.getInstance().save(Collections.singletonList(baseBox));
    					
    			//1个默认填好的模拟沙盘
    			AnalysisCanvasBox sandBox = new AnalysisCanvasBox();
    			sandBox.setCanvasId(canvasId);
    			// The %1 placeholder is filled with 1, giving the first simulated sandbox the
    			// numbered name "模拟沙盘1".
    			sandBox.setName(ResManager.loadResFormat("模拟沙盘%1", "AnalysisCanvasEditPlugin_4", "epm-eb-formplugin", new Object[]{1}));
    			sandBox.setType(AnalysisCanvasConstants.BoxType.SANDBOX.getValue());
    			sandBox.setStatus(AnalysisCanvasConstants.BoxStatus.ACTIVATED.getValue());
    			sandBox.setSeq(2);
    			
    			
    			AnalysisCanvasBoxService.getInstance().save(Collections.singletonList(sandBox));
    			
    			//将新增画布id返回给父界面
    			Map<String, Object> returnMap = new HashMap<>();
    			returnMap.put("id", canvasId);
    			
    			// The parent form receives a map whose single "id" key holds the new canvas id.
    			getView().returnDataToParent(returnMap);
                
                // 记录操作日志
                String opName =  ResManager.loadKDString("新增保存", "AnalysisCanvasEditPlugin_8", "epm-eb-formplugin", new Object[0]);
                String opDesc = ResManager.loadResFormat("沙盘模拟id：%1保存成功", "AnalysisCanvasEditPlugin_10", "epm-eb-formplugin", new Object[]{canvasId});
                AnalysisLogService.getInstance().writeOperateLog(opName, opDesc, this.getView());
    		}
    	}
    	
    	// The edit branch reads the saved id the same way, from the first successful primary key.
    	if (success && !isAdd) {
    		List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
    		if (CollectionUtils.isNotEmpty(successPkIds)) {
    			Long canvasId = IDUtils.toLong(successPkIds.get(0));
    			//删除画布的收藏数据
    			AnalysisCanvasCollectService.getInstance().deleteByCanvas(canvasId);
    			
    			// 记录操作日志
                String opName =  ResManager.loadKDString("修改保存", "AnalysisCanvasEditPlugin_9", "epm-eb-formplugin", new Object[0]);
                // Both branches use the same description text with the canvas id. Only the
                // operation name differs, marking the save as an add or an edit.
                String opDesc = ResManager.loadResFormat("沙盘模拟id：%1保存成功", "AnalysisCanvasEditPlugin_10", "epm-eb-formplugin", new Object[]{canvasId});
                AnalysisLogService.getInstance().writeOperateLog(opName, opDesc, this.getView());
 
    		}
    	}
    }
}
