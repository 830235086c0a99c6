/*
 * Keeps a server-side spreadsheet model in step with edits made in the client spread and passes
 * each change to the hosting form plug-in. Most handlers load the SpreadManager, apply the posted
 * change to sheet 0 and hand the model back to the plug-in for caching. It is taken from the
 * plug-in if the plug-in supplies one, else from the page cache. Each change is first sent as a
 * before-notify that the plug-in may cancel, then as an after-notify. Both go out only when the
 * plug-in implements ISpreadListener. Client requests to run plug-in methods by name are checked
 * against a fixed list before reflection calls them.
 */
package kd.epm.eb.budget.formplugin.template.model;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadActionAdapter;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.report.AbstractMultiReportPlugin;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.JsonSerializerUtil;
import kd.epm.eb.ebSpread.domain.view.Sheet;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.ebSpread.domain.view.event.EventConstant.ActionName;
import kd.epm.eb.ebSpread.domain.view.event.IAfterEventHandle;
import kd.epm.eb.ebSpread.domain.view.event.ISpreadListener;
import kd.epm.eb.ebSpread.domain.view.event.NotifyEvent;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.MethodUtils;

/**
 * Holds no model state of its own: handlers re-read the model on every event and must cache it
 * back after changing it, or the next event sees the old model.
 */
public class SpreadDataModel extends SpreadActionAdapter{

	public SpreadDataModel(AbstractFormPlugin plugin){
		super(plugin);
	}
	/**
	 * Left empty, like the three handlers below, so these plain row and column events change
	 * nothing in the model here.
	 */
	public void deleteRows(SpreadEvent event){
		
	}
	public void deleteColumns(SpreadEvent event){
	}
	
	public void addRows(SpreadEvent event){
		
	}
	public void addColumns(SpreadEvent event){

	}
	
	
	/**
	 * 连续插入行列时，将序号统一为首行或首列序号，再同步调整sheet模型
	 */
	@SuppressWarnings("unchecked")
	public void askExecute(SpreadEvent event) {
		// The adapter's own handling runs first; the model is then read, so a missing model makes
		// getSpreadManager throw rather than skip.
		super.askExecute(event);
        SpreadManager sm=this.getSpreadManager(event);
		if(sm!=null)
		{
			Spread spread = (Spread)event.getSource();
			SpreadPostDataInfo data =spread.getPostDataInfo();
			if(data.getInvokeParams()!=null&&data.getInvokeParams().size()>0)
			{
				// The invoke params are rewritten in place before AskExcuteInfo is built from the
				// same post data, so the wrapper sees the unified positions.
				this.adjustExcuteInfo(data.getInvokeParams());
				AskExcuteInfo askExcuteInfo= new AskExcuteInfo(data);
				NotifyEvent notifyEvent =new NotifyEvent(askExcuteInfo,askExcuteInfo.getActionname(),null);
				this.doBeforeNotify(notifyEvent);
				// A cancelled before-notify skips the sheet change, the after-notify and the
				// re-caching together.
				if(!notifyEvent.isCancel())
				{
					this.adjustSheet(askExcuteInfo,sm);//从start开始增减行或列
					this.doAfterNotify(askExcuteInfo, askExcuteInfo.getActionname());
					this.cacheSpreadModel(sm);
				}
			}
		}
	}
	
	/**
	 * Only insertCol and insertRow are touched. A consecutive list such as [3,4,5] becomes
	 * [3,3,3], so each repeated insert lands at the same start position. A list with a gap, such
	 * as [3,5], or a single entry is left unchanged.
	 */
	@SuppressWarnings("unchecked")
	private void adjustExcuteInfo(LinkedHashMap<String,Object> param){
		
		String method = (String)param.get("method");
		if(SpreadProperties.InsertMethod.INSERTCOL.k().equals(method)||SpreadProperties.InsertMethod.INSERTROW.k().equals(method)){
			if(param.get("data") instanceof List){
				List<Integer> val = (List<Integer>)param.get("data");
				if(val.size()>1){
					boolean isContinute = true;
					for(int i = 1;i<val.size();i++){
						if(val.get(i)!=val.get(i-1)+1)
						{
							isContinute = false;
							break;
						}
					}
					if(isContinute)
					{
						List<Integer> newval = new ArrayList<Integer>(val.size());
						int insert = val.get(0);
						for(int i = 0;i<val.size();i++){
							newval.add(insert);
						}
						param.put("data", newval);
					}
					return;
				}
			}
			else
			if(param.get("data") instanceof Map)
			{
			    // The map form is expanded the same way: {"selectIndex":2,"count":3} becomes
			    // [2,2,2]. A missing key fails when the null Integer is unboxed.
			    Map<String,Integer> data=(Map<String,Integer>)param.get("data");//{"selectIndex":0,"count":1}
				int selectIndex= (int)data.get("selectIndex");
				int oprtCount= (int)data.get("count");
				List<Integer> newval = new ArrayList<Integer>(oprtCount);
				for(int i = 0;i<oprtCount;i++){
					newval.add(selectIndex);
				}
				param.put("data", newval);
			}
		}
	}
	
	
	public void selectedSpread(SpreadEvent event){
		SpreadPostDataInfo data =event.getPostData();
		if(data.getSelRows()!=null&&data.getSelRows().size()>0&&data.getSelCols()!=null&&data.getSelCols().size()>0){
			// Sorting can leave a list empty once the -1 entry is removed, hence the second
			// emptiness check.
			this.sortSelectData(data);
			if(data.getSelRows().isEmpty()||data.getSelCols().isEmpty())
				return;
		    // The selector is the bounding box of the selection. Rows [5,-1,3] sort to [-1,3,5],
		    // lose -1 and give rows 3 to 5.
		    SpreadSelector selector=new SpreadSelector(data.getSelRows().get(0),data.getSelCols().get(0),data.getSelRows().get(data.getSelRows().size()-1),data.getSelCols().get(data.getSelCols().size()-1));
		    this.cacheIt(event, "spread_selector", ObjectSerialUtil.toByteSerialized(selector));
		    NotifyEvent evtdelcol=new NotifyEvent(data, ActionName.CELL_SELECT,null);
		    this.doBeforeNotify(evtdelcol);
			if(!evtdelcol.isCancel())
			{
			   this.doAfterNotify(data, ActionName.CELL_SELECT);
			}
		}
	}
	
	/**
	 * Sorts both lists ascending and drops the first -1 entry. After sorting, a single -1 is at
	 * index 0. remove takes an int here, so it removes by position, not by value.
	 */
	private void sortSelectData(SpreadPostDataInfo data){
		data.getSelRows().sort(this.sortSmallTobig());
		data.getSelCols().sort(this.sortSmallTobig());
		int rowindex = data.getSelRows().indexOf(-1);
		int colindex = data.getSelCols().indexOf(-1);
		if(rowindex!=-1)
		{
		   data.getSelRows().remove(rowindex);
		}
		if(colindex!=-1)
		{
		   data.getSelCols().remove(colindex);
		}
	}
	
	public void updateCellValue(SpreadEvent event){
		SpreadManager sm=null;
		try{
		     // A failure to find the model is swallowed, so the whole update is skipped instead of
		     // thrown.
		     sm=this.getSpreadManager(event);
		}catch(Exception e){
		}
		if(sm!=null)
		{
			Spread spread = (Spread)event.getSource();
			SpreadPostDataInfo data =spread.getPostDataInfo();
			// The spread's own post data is preferred, and the event's post data is the fallback.
			if(data==null)
			{
				data=event.getPostData();
			}
			if(data.getValues()!=null)
			{
				// String values are trimmed in place before any listener sees them.
				data.getValues().forEach(v->{
					  if(v.get("v") instanceof String)
					      v.put("v", v.get("v").toString().trim());});
				Sheet sheet= sm.getBook().getSheet(0);
				NotifyEvent mulevt=new NotifyEvent(sm,ActionName.UPDATE_MULVALUE,data);
				// The batch before-notify is sent only for a non-empty list, yet the loop and
				// after-notify below run for an empty one too.
				if(data.getValues().size() > 0){
					this.doBeforeNotify(mulevt);
				}
				if(!mulevt.isCancel())
				{
					 for(LinkedHashMap<String,Object> e :data.getValues()){
						 Object val= e.get("v");
						 // Values of any other type, such as booleans or maps, are skipped without
						 // notice.
						 if(val instanceof Number||val instanceof String ||val instanceof Character|| val==null)
						 {
							Cell cell= sheet.getCell((int)e.get("r"), (int)e.get("c"));
							// Amount-like text is turned into a BigDecimal. For "(1,234.50)" the
							// signs and commas are stripped to "(1234.50)", the parentheses mark
							// it negative, and the value becomes -1234.50.
							if(val instanceof String&&val!=null&& this.isNotSupportExcelFormat(val.toString())&& !(StringUtils.isNumeric(val.toString())) ) // 判断不是要支持excel格式的内容，若是数字一部分，不走以下逻辑
							{
				                 String vdata=this.removeAmountSign(val.toString().trim()).trim();
				                 boolean isNegative = vdata.startsWith("(");
				                 String validateData = vdata.replaceAll("\\(", "").replaceAll("\\)", "").replaceAll(",", "");
				                 if(!validateData.startsWith("-")&&isNegative)
				                 {
				                	 validateData = "-"+validateData;
				                 }
				                 val = new BigDecimal(validateData);
							}
							NotifyEvent evt =new NotifyEvent(cell,ActionName.UPDATE_VALUE,val);
							this.doBeforeNotify(evt);
							if(!evt.isCancel()){
								// The after-notify is sent only when setValue reports that the
								// cell took the value.
								if(cell.setValue(val))
								{
									this.doAfterNotify(cell, ActionName.UPDATE_VALUE);}
								}
						 	}
					     }
					   if(plugin instanceof AbstractMultiReportPlugin)
					   {
					      ((AbstractMultiReportPlugin)plugin).clearTipCount();
					   }
					   this.doAfterNotify(data, ActionName.UPDATE_MULVALUE);
					}
					// These two steps sit outside the cancel check, so they run even when the
					// batch was cancelled, as long as values were posted.
					this.doAfterEventHandle(ActionName.UPDATE_VALUE);
					this.cacheSpreadModel(sm);
				}
			}
	}
	
	/**
	 * Optional opening parenthesis and minus sign, digits either plain or in comma groups of
	 * three, optional decimals, optional closing parenthesis.
	 */
	private static String AMOUNT_PATTERN = "^\\(?((-?([0-9]+|[0-9]{1,3}(,[0-9]{3})*))(\\.[0-9]{1,})?)\\)?$";

	/**
	 * Returns true when the text, after sign removal, is a non-empty amount matching
	 * AMOUNT_PATTERN.
	 */
	protected boolean isNotSupportExcelFormat(String data) {
		String vdata = this.removeAmountSign(data);
		return (StringUtils.isNotEmpty(vdata) && Pattern.matches(AMOUNT_PATTERN, vdata.trim()));
	}
	
	private String removeAmountSign(String data) {
		// Removes every character listed inside the brackets wherever it occurs. For example
		// "$1,234" becomes "1234", because both "$" and "," are in the class.
		return data.replaceAll("[\\\\$,US\\\\$,£,¥]", "");
	}
	
	private void doBeforeNotify(NotifyEvent evt){
		// A plug-in without ISpreadListener gets no notify, so no event is ever cancelled.
		if(ISpreadListener.class.isAssignableFrom(plugin.getClass()))
		{
			ISpreadListener.class.cast(plugin).doBeforeNotify(evt);
		}
		
	}
	private void doAfterNotify(Object source,ActionName actionName){
		if(ISpreadListener.class.isAssignableFrom(plugin.getClass()))
		{
			ISpreadListener.class.cast(plugin).doAfterNotify(new NotifyEvent(source,actionName));
		}
	}
	private void doAfterEventHandle(ActionName actionName){
		// Called once per batch of value updates, after all cells are handled.
		if(IAfterEventHandle.class.isAssignableFrom(plugin.getClass()))
		{
			IAfterEventHandle.class.cast(plugin).afterSpreadEventHandle(actionName);
		}
	}
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void updateFormula(SpreadEvent event){
		SpreadManager sm =this.getSpreadManager(event);
		if(sm!=null)
		{

			Spread spread = (Spread)event.getSource();
			SpreadPostDataInfo data =spread.getPostDataInfo();
			// Each formula is notified and set on its own, but the model is cached once after all
			// of them.
			if(data.getInvokeParams()!=null&&data.getInvokeParams().get("formulas")!=null)
			{
                ((List)data.getInvokeParams().get("formulas")).forEach(e->{
                	
                	 LinkedHashMap<String,Object> item = (LinkedHashMap)e;
					 Cell cell= sm.getBook().getSheet(0).getCell((int)item.get("r"), (int)item.get("c"));
					 String val=(String)item.get("f");
					 NotifyEvent evt =new NotifyEvent(cell,ActionName.UPDATE_FORMULA,val);
					 this.doBeforeNotify(evt);
					 if(!evt.isCancel())
					 {
						 cell.setFormula(val);
						 this.doAfterNotify(cell, ActionName.UPDATE_FORMULA);
					 }
				 
				 
				  });
				 this.cacheSpreadModel(sm);
			}
		}
	}
	
	public void showCellDimInfo(SpreadEvent event){
		
	}
	
	//插入
	public void insertRangeRow(SpreadEvent event){
		SpreadManager sm=this.getSpreadManager(event);
		if(sm!=null)
		{
			Spread spread = (Spread)event.getSource();
			SpreadPostDataInfo data =spread.getPostDataInfo();
			  // Row inserts are bounded by the posted column range; the column handlers below use
			  // the row range instead.
			  this.insertRangeRows(sm.getBook().getSheet(0), data.getStartCol(), data.getEndCol(),data.getSelcIndex(),data.getOprtCount());
			  this.cacheSpreadModel(sm);
		}
	}
	public void insertRangeCols(SpreadEvent event){
		SpreadManager sm=this.getSpreadManager(event);
		if(sm!=null)
		{
			Spread spread = (Spread)event.getSource();
			SpreadPostDataInfo data =spread.getPostDataInfo();
			this.insertRangeCols(sm.getBook().getSheet(0), data.getStartRow(), data.getEndRow(),data.getSelcIndex(),data.getOprtCount());
			this.cacheSpreadModel(sm);
		}
	}
	public void delRangeRow(SpreadEvent event){
		SpreadManager sm=this.getSpreadManager(event);
		if(sm!=null)
		{
			Spread spread = (Spread)event.getSource();
			SpreadPostDataInfo data =spread.getPostDataInfo();
			this.delRangeRows(sm.getBook().getSheet(0), data.getStartCol(), data.getEndCol(),data.getSelcIndex(),data.getOprtCount());
			this.cacheSpreadModel(sm);
		}
	}
	public void delRangeCols(SpreadEvent event){
		SpreadManager sm=this.getSpreadManager(event);
		if(sm!=null)
		{
			Spread spread = (Spread)event.getSource();
			SpreadPostDataInfo data =spread.getPostDataInfo();
			this.delRangeCols(sm.getBook().getSheet(0), data.getStartRow(), data.getEndRow(),data.getSelcIndex(),data.getOprtCount());
			this.cacheSpreadModel(sm);
		}
	}

	/**
	 * These four static helpers only forward to the matching Sheet method with the arguments
	 * unchanged.
	 */
	public static void insertRangeRows(Sheet sheet, int fromColIdx, int toColIdx, int selcRowindex, int rowCount){
       sheet.insertRangeRows(fromColIdx,toColIdx, selcRowindex,rowCount);
	}
	public static void insertRangeCols(Sheet sheet, int fromRowIdx, int toRowIdx, int selcColindex, int colCount){
		sheet.insertRangeCols(fromRowIdx, toRowIdx, selcColindex, colCount);
	}
	public static void delRangeRows(Sheet sheet, int fromColIdx, int toColIdx, int selcRowindex, int rowCount){
		 sheet.delRangeRows(fromColIdx,toColIdx, selcRowindex,rowCount);
		}
	public static void delRangeCols(Sheet sheet, int fromRowIdx, int toRowIdx, int selcColindex, int colCount){
         sheet.delRangeCols(fromRowIdx, toRowIdx, selcColindex, colCount);
	}
	
	
	private SpreadManager getSpreadManager(SpreadEvent event){
		SpreadManager sm=null;
		// A model held by the plug-in wins over the serialized copy in the page cache.
		if(ISpreadModelSupplier.class.isAssignableFrom(plugin.getClass()))
		{
			sm=ISpreadModelSupplier.class.cast(plugin).getSpreadModel();
		}
		if(sm!=null)
			return sm;
		        IPageCache pageCache=plugin.getPageCache();
		        String serial=pageCache.get("KEY_SPREAD_MODEL");
		        if(serial!=null)
		           sm=JsonSerializerUtil.toSpreadManager(serial);
		        // With neither source available a RuntimeException is thrown, so callers never
		        // receive null from here.
		        if(sm==null)
		          throw new RuntimeException(ResManager.loadKDString("找不到spread模型序列", "SpreadDataModel_0", "epm-eb-budget", new Object[0]));
		  return sm;
	}
	private void cacheIt(SpreadEvent event,String cacheKey,String serial){
		IPageCache pageCache=plugin.getPageCache();
		pageCache.put(cacheKey,serial);
	}
	
	/**
	 * Unlike loading, saving has no page-cache fallback. A plug-in without ISpreadModelSupplier
	 * makes every editing handler throw after the sheet was already changed.
	 */
	private void cacheSpreadModel(SpreadManager sm){
		if(ISpreadModelSupplier.class.isAssignableFrom(plugin.getClass()))
		{
			ISpreadModelSupplier.class.cast(plugin).cacheSpreadModel(sm);
		}
		else
        {
              throw new KDBizException("not implement interface's method[cacheSpreadModel] ");
        }
	}
	
	private Comparator<Integer> sortSmallTobig(){
		return new Comparator<Integer>(){
			public int compare(Integer x,Integer y){
				return Integer.compare(x, y);
			}
		};
	}
	
	
	
	
	/**
	 * Applies single positions first, then each batch entry repeated getSize() times at the same
	 * position. A method name matching no case changes nothing.
	 */
	public static void  adjustSheet(AskExcuteInfo excuteinfo,SpreadManager sm){
		Sheet sheet = sm.getBook().getSheet(0);
		switch(excuteinfo.getMethod().getMethod())
		{
		case "deleteCol":
			excuteinfo.getOperationdata().forEach(e->{sheet.delColumn(e);});
			excuteinfo.getBatchOperationData().forEach(e->{
					         for(int i=0;i<e.getSize();i++)
					          sheet.delColumn(e.getOprtPosition());
					});
			 break;
		case "insertCol":
			 excuteinfo.getOperationdata().forEach(e->{sheet.insertColumn(e);});
			 excuteinfo.getBatchOperationData().forEach(e->{
					 for(int i=0;i<e.getSize();i++)
				      sheet.insertColumn(e.getOprtPosition());
			 });
			break;
		case "deleteRow":
			excuteinfo.getOperationdata().forEach(e->{sheet.delRow(e);});
			excuteinfo.getBatchOperationData().forEach(e->{
					 for(int i=0;i<e.getSize();i++)
				      sheet.delRow(e.getOprtPosition());
			});
			break;
		case "insertRow":
			excuteinfo.getOperationdata().forEach(e->{sheet.insertRow(e);});
			excuteinfo.getBatchOperationData().forEach(e->{
				 for(int i=0;i<e.getSize();i++)
				  sheet.insertRow(e.getOprtPosition());
			});
			break;
		}
	}
	
	/**
	 * Nothing happens when no invoke params were posted.
	 */
	public void getLookupData(SpreadEvent event){
		if(event.getPostData().getInvokeParams()!=null) {
			int r=(int)event.getPostData().getInvokeParams().get("r");
			int c=(int)event.getPostData().getInvokeParams().get("c");
			@SuppressWarnings("unchecked")
		    Map<String, Object> lookupDataInfo= (Map<String, Object> )event.getPostData().getInvokeParams().get("lookupInfo");
		    LookUpDataArgs bean= new LookUpDataArgs();
		    this.populate(bean, lookupDataInfo);
		    // r and c are set after populate, so they override any r or c keys in lookupInfo.
		    bean.setR(r);
		    bean.setC(c);
		    // The plug-in must declare spreadF7LookUpData taking a LookUpDataArgs, or the
		    // reflective call fails with a KDBizException.
		    this.invokePluginMethod("spreadF7LookUpData",bean);
		}
	} 
	
	
	/**
	 * BeanUtils copies the matching map entries onto the bean's properties. Its checked failures
	 * are rethrown as KDBizException.
	 */
	private void populate(Object populateBean,Map<String,? extends Object> values){
		   try {
				BeanUtils.populate(populateBean,values);
			} catch (IllegalAccessException | InvocationTargetException e) {
				throw new KDBizException("convert exception:"+e);
			}
	   }
	
	/**
	 * Takes the method name from the caller unchecked, unlike the event overload below that checks
	 * the client list.
	 */
	private void invokePluginMethod(String methodName,Object params){
    	 try {
			MethodUtils.invokeMethod(this.plugin, methodName, params);
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			throw new KDBizException(ThrowableHelper.toString (e));
		}
    }
	
	
	/**
	 * The plug-in methods the client may call back by name: the callbacks the plug-ins ask the
	 * spread for, their context menu items and their shortcut commands.
	 */
	private static final Set<String> CLIENT_METHODS = new HashSet<>(Arrays.asList("actionSaveSpreadJson",
			"saveSpreadJsonAfterCalculate", "actionSaveConvertReport", "invokeSaveEvent", "hadleUnitChangeEvent",
			"syncroStyle2Model", "formulaSelfAdaption", "actionSave", "insertRow", "insertCol", "deleteRow", "deleteCol",
			"fetchCellInfo", "forceReleaseMutex", "openDebug", "showDebugSwitcher", "showCalcFormulaDebug",
			"repairNoneDimTemplateConfirm"));

	public void invokePluginMethod(SpreadEvent event){
		String methodName = (String)event.getPostData().getInvokeParams().get("invokemethod");
		Object data = event.getPostData().getInvokeParams().get("data");
		// A name is allowed if it is in CLIENT_METHODS or, for a multi-report plug-in, equals its
		// save-spread-JSON method name. Anything else is rejected before reflection runs.
		if (!CLIENT_METHODS.contains(methodName) && !(plugin instanceof AbstractMultiReportPlugin
				&& ((AbstractMultiReportPlugin) plugin).getSaveSpreadJsonMethodName().equals(methodName))) {
			throw new KDBizException("method not invokable:" + methodName);
		}
		try {
			// MethodUtils picks the method by name and the runtime type of data. Lookup and
			// invocation failures become a KDBizException carrying the original stack text.
			MethodUtils.invokeMethod(this.plugin, methodName, data);
		} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			throw new KDBizException(ThrowableHelper.toString (e));
		}
	}
	
}
