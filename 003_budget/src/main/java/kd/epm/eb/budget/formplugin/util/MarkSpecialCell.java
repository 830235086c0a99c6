/*
 * Turns the corner marks of each dynamic base-point range in a spreadsheet control on or off by
 * sending "setCellTag" client calls. Each call carries the row "r", column "c", flag "st" and
 * "pos": 0 for the range's start cell, 2 for its end cell. drawMarkPoint reads a SpreadManager
 * that cacheOldFloat serialized under OLDSPREAD, unsets its marks, then sets marks for the new
 * manager, so cacheOldFloat must run first for old marks to be cleared. clearAreaMarkPoint unsets
 * a 3x3 block at each corner rather than single cells.
 */
package kd.epm.eb.budget.formplugin.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInfo;

public class MarkSpecialCell {

	public static void markSpecialCells(Object pif, boolean mark, IFormView view, String spreadkey){
		List<BasePointInfo> baseinfo = null;
		if(pif instanceof PositionInfo){
			PositionInfo info = (PositionInfo)pif;
			baseinfo = info.getBasePoints();
		}else if(pif instanceof BasePointInfo){
			BasePointInfo info = (BasePointInfo)pif;
			baseinfo = Collections.singletonList(info);
		}else{
			// Any other argument type, including null (instanceof is false for null), ends here.
			throw new KDBizException(ResManager.loadKDString("请传入PositionInfo或者BasePointInfo类型，如需支持其他类型请自行添加", "MarkSpecialCell_0", "epm-eb-budget", new Object[0]));
		}
		for(BasePointInfo base : baseinfo){
			String range = base.getDynaRange();
			int y_end = -1;
			// Base points without a range send no client calls.
			if(StringUtils.isNotEmpty(range)){
				//解析范围
				String[] array = range.split(":");
				int[] start = ExcelUtils.pos2XY(array[0]);
				int[] end = ExcelUtils.pos2XY(array[1]);
				// pos2XY gives [column, row], so index 0 feeds "c" and index 1 feeds "r".
				int x_start = start[0];
				int y_start = start[1];
				int x_end = end[0];
				y_end = end[1];
			
				Map<String, Object> features = new HashMap<String, Object>();
				features.put("r", y_start);
				features.put("c", x_start);
				// True draws the mark and false removes it, so one method serves both marking and
				// clearing.
				features.put("st", mark);
				features.put("pos", Lists.newArrayList(0));

				view.getService(IClientViewProxy.class).invokeControlMethod(spreadkey, "setCellTag",
						new Object[]{Lists.newArrayList(features)});
				
				Map<String, Object> features0 = new HashMap<String, Object>();
				features0.put("r", y_end);
				features0.put("c", x_end);
				features0.put("st", mark);
				features0.put("pos", Lists.newArrayList(2));
				
				view.getService(IClientViewProxy.class).invokeControlMethod(spreadkey, "setCellTag",
						new Object[]{Lists.newArrayList(features0)});
				
			}
		}
		
	}

	//存旧的序列号到缓存
	public static final String OLDSPREAD = "oldspread";
	
	public static void cacheOldFloat(IPageCache pageCache,SpreadManager spread){
		// The snapshot is stored as a serialized string so drawMarkPoint can later rebuild the
		// exact areas that were marked.
		pageCache.put(OLDSPREAD, ObjectSerialUtil.toByteSerialized(spread));
	}
	
	//清除缓存中旧的标记点，再标记新的点
	public static void drawMarkPoint(IPageCache pageCache,IFormView view,SpreadManager newspread,String spreadkey,boolean isclean){
		String serial = pageCache.get(OLDSPREAD);
		if(StringUtils.isNotEmpty(serial)){
			SpreadManager lastsm = (SpreadManager)ObjectSerialUtil.deSerializedBytes(serial);
			//先清除旧的
			for(PositionInfo pif : lastsm.getAreaManager().getPostionInfoSet()){
				markSpecialCells(pif,false,view,spreadkey);
			}
			
		}
		for(PositionInfo pif : newspread.getAreaManager().getPostionInfoSet()){
			markSpecialCells(pif,true,view,spreadkey);
		}
		// With isclean false the snapshot stays cached, so the next call clears the same old cells
		// again; the new manager is never cached here.
		if(isclean){
			pageCache.remove(OLDSPREAD);
		}
	}
	
	public static void drawMarkPoint(IPageCache pageCache,IFormView view,SpreadManager newspread,String spreadkey){
		drawMarkPoint(pageCache,view,newspread,spreadkey,true);
	}
	
	public static void clearAreaMarkPoint(Object pif,IFormView view,String spreadkey){
		// Starts as a mutable list because the SpreadManager branch adds to it; the other branches
		// replace it.
		List<BasePointInfo> baseinfo = new ArrayList<BasePointInfo>();
		if(pif instanceof PositionInfo){
			PositionInfo info = (PositionInfo)pif;
			baseinfo = info.getBasePoints();
		}else if(pif instanceof BasePointInfo){
			BasePointInfo info = (BasePointInfo)pif;
			baseinfo = Collections.singletonList(info);
		}else if(pif instanceof SpreadManager){
			SpreadManager sm = (SpreadManager)pif;
			for(PositionInfo ps : sm.getAreaManager().getPostionInfoSet()){
				baseinfo.addAll(ps.getBasePoints());
			}
		}else{
			throw new KDBizException(ResManager.loadKDString("请传入PositionInfo或者BasePointInfo类型，如需支持其他类型请自行添加", "MarkSpecialCell_0", "epm-eb-budget", new Object[0]));
		}
		for(BasePointInfo base : baseinfo){
			String range = base.getDynaRange();
			int y_end = -1;
			if(StringUtils.isNotEmpty(range)){
				//解析范围
				String[] array = range.split(":");
				int[] start = ExcelUtils.pos2XY(array[0]);
				int[] end = ExcelUtils.pos2XY(array[1]);
				int x_start = start[0];
				int y_start = start[1];
				int x_end = end[0];
				y_end = end[1];

				// Covers three columns and three rows from the start cell; a start at column 4,
				// row 5 clears columns 4–6 and rows 5–7.
				for(int i = x_start;i<=x_start+2;i++){
					for(int j = y_start;j<=y_start+2;j++){
						Map<String, Object> features = new HashMap<String, Object>();
						features.put("r", j);
						features.put("c", i);
						features.put("st", false);
						features.put("pos", Lists.newArrayList(0));
						
						view.getService(IClientViewProxy.class).invokeControlMethod(spreadkey, "setCellTag",
								new Object[]{Lists.newArrayList(features)});
					}
				}
				
				
				// Mirrors the start block but extends left and up from the end cell; an end at
				// column 9, row 12 clears columns 7–9 and rows 10–12.
				for(int i = x_end-2;i<=x_end;i++){
					for(int j = y_end-2;j<=y_end;j++){
						Map<String, Object> features = new HashMap<String, Object>();
						features.put("r", j);
						features.put("c", i);
						features.put("st", false);
						features.put("pos", Lists.newArrayList(2));
						
						view.getService(IClientViewProxy.class).invokeControlMethod(spreadkey, "setCellTag",
								new Object[]{Lists.newArrayList(features)});
					}
				}
				
			}
		}
		
	}
	
}
