/*
 * Rewrites the year, data-type and version members of a budget spreadsheet template, which was
 * designed against base values stored in the template model's "dimension:value;dimension:value"
 * var-base string, so that they follow the values of the current run. Header cells that hold a
 * year are recorded as a map of row, column, text and four-digit prefix; transHeadVar2Value later
 * reads that map from the template's var JSON and shifts each year inside the compressed spread
 * JSON. Area domains are rewritten member by member from request parameters or task data.
 * replease2BaseVar goes the other way and turns concrete values into @Y/@D/@V variable notation.
 * Boolean user objects on the effective sheet mark a conversion as done, so later calls skip it.
 */
package kd.epm.eb.budget.formplugin.template;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.Domain;
import kd.epm.eb.ebSpread.domain.view.Sheet;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.dao.Tuple;
import kd.epm.eb.ebSpread.util.GZIPUtils;

/**
 * Stateless helper: every member is static, and all state lives in the plugin's template model,
 * spread model and sheet user objects.
 */
public class TemplateSetBaseVarForEB {
	
	 /**
	  * Matched exactly against the business app id in isBudgetApp.
	  */
	 private static final String CON_EBSYS = "eb";
	 
	 /**
	  * Matched as a substring of the business app id, so any id containing it counts as a budget
	  * app.
	  */
	 private static final String CON_BGSYS = "bg";

	// 固定主题：年份
	private static final String CON_YEAR_FY = "FY";

	/**
	 * Segment separator for display text parsed by getCellOldValue; the var-base string is split
	 * on the same character.
	 */
	private static final String CON_CELLVALUE_SPLITKEY = ";";

	// 年份关键字
	private static String getCON_YEARC_HEAD_FINDKEY() {
	    // Localized year keyword; doYearValue only accepts text that contains it.
	    return ResManager.loadKDString("年","TemplateSetBaseVarForEB_0","epm-eb-budget",new Object[0]);
	}

	// BOTP六位带感叹号
	private static String getCON_YEARC_DATARANGE_FINDKEY() {
	    // Find key that marks the year member in display text; getCellOldValue also uses it to
	    // switch on its six-character special case.
	    return ResManager.loadKDString("财年!","TemplateSetBaseVarForEB_1","epm-eb-budget",new Object[0]);
	}

	/**
	 * @Description 偏移量
	 */
	private static String getCON_YEAR_PY() {
		return ResManager.loadKDString("基准财年偏移","TemplateSetBaseVarForEB_2","epm-eb-budget",new Object[0]);
	}

	private static String getCON_TYPE_FINDKEY()
    {
      // Find key that marks the data-type member in display text.
      return ResManager.loadKDString("数据类型!", "TemplateSetBaseVarForEB_3", "epm-eb-budget", new Object[0]);
    }

	private static String getCON_VERSTION_FINDKEY()
    {
      // Find key that marks the version member in display text.
      return ResManager.loadKDString("版本!", "TemplateSetBaseVarForEB_4", "epm-eb-budget", new Object[0]);
    }

    /**
     * These dimension numbers are the keys shared by the var-base map, the member maps from
     * getVarBaseDimMap, the task map and the header-position map keys.
     */
    private static final String DIMTYPE_YEAR = DimTypesEnum.YEAR.getNumber();
    private static final String DIMTYPE_TYPE = DimTypesEnum.DATATYPE.getNumber();
    private static final String DIMTYPE_VERSION = DimTypesEnum.VERSION.getNumber();
    private static final String BASEYEARVAR = "varbaseforeb";
	private static final String CON_HEADJSON = "varjsonforeb";
    /**
     * Marker inserted after a shifted four-digit year in transHeadVar2Value, so text that is
     * already converted is not matched by a later replacement, and then stripped again;
     * replease2BaseVar also uses it as the year variable written into display text.
     */
    private static final String CON_YEARVARPREFIX = "@Y";

    /**
     * Passed as the runtime value in replease2BaseVar; because it contains '@', the matched type
     * member is replaced by this token.
     */
    private static final String CON_TYPEVARPREFIX = "@D";
    /**
     * Version counterpart of the data-type token, used the same way.
     */
    private static final String CON_VERSTIONVARPREFIX = "@V";
    //##region判断条件
    
    /**
   	 * @Description 是否设置基准年份
   	 */
   	public static Boolean isSetBaseYearVar(AbstractTemplateBasePlugin plugin) {
   		
   		// True only for a non-null, non-empty var-base string; whether it parses is not checked
   		// here.
   		return plugin.getTemplateModel().getVarBase() != null
   				&& plugin.getTemplateModel().getVarBase().length() > 0;
   	}	
   	
   	/** 
   	 * @Description:是否是基准财年应用场景  
   	 */
    public static Boolean isBudgetApp(AbstractTemplateBasePlugin plugin) {
    	// Null app ids are rejected first, so the contains and equals checks never see null.
    	return plugin.getBizAppId() != null
    			&& (plugin.getBizAppId().contains(CON_BGSYS) || CON_EBSYS.equals(plugin.getBizAppId())
    					|| ApplicationTypeEnum.WF.getAppnum().equals(plugin.getBizAppId())
    					|| ApplicationTypeEnum.WF2.getAppnum().equals(plugin.getBizAppId()));
    }
    
    //##endregion
    
    //##region公共部分
    /**
     *  找到年表头位置
     */
    public static Map<String,String []> loopRecordHeadPos(AbstractTemplateBasePlugin plugin) {
        // Keyed by getMapKey with the year dimension; each value is {row, column, full cell text,
        // four-digit year prefix}. An empty map is returned when the app is not a budget app or
        // either JSON is missing.
        Map<String,String []> mapPos = new HashMap<>();
        if (!isBudgetApp(plugin) 
			|| plugin.getTemplateModel().getSpreadJson() == null
			|| plugin.getTemplateModel().getVarJson() == null) {
        	return mapPos;
        }

		Sheet sheet = plugin.getEffectiveSheet();
        
        // Visits every cell of the effective sheet; only cells whose text passes doYearValue are
        // recorded, e.g. "2024年" gives prefix "2024".
        sheet.iteratorCells(cell -> {
        	if(cellIsNotNull(cell)) {
        		String cellValue = cell.getValue().toString();
        		String strYearPreFix = doYearValue(cellValue);
        		if (!"".equals(strYearPreFix)) {
        			mapPos.put(getMapKey(cell, DIMTYPE_YEAR), new String[]{
        					String.valueOf(cell.getRow()),
        					String.valueOf(cell.getCol()),
        					cellValue,strYearPreFix});
        		}
        	}
        });
        
        return mapPos;
    }

	private static boolean cellIsNotNull(Cell cell) {
		// A cell counts only when its value is present and its string form is non-empty.
		return cell != null && cell.getValue() != null && cell.getValue().toString().length() > 0;
	}

	private static String getMapKey(Cell cell, String dimKey) {
		// Example: dimension key K, row 3, column 5 gives "K|3:5", so one entry exists per cell
		// and dimension.
		return dimKey + '|' + cell.getRow() + ':' + cell.getCol();
	}

    /**
     * 变量启用后格式在改的话，要先重置
     * 
     */
    public static void cellChangeRecordHeadPos(AbstractTemplateBasePlugin plugin, Map<String,String []> mapPos, Cell cell) {
        // 启用，多次应用变量，格式改变，有可能应用变量
        // 应用比基准财年大的值，切换基准财年变量回来
        // 切换后如果选到小年份应用，没问题
        if (!isBudgetApp(plugin) || !cellIsNotNull(cell)) {
			return;
		}
        
        // Only the local reference is replaced, so the caller sees the updates only when it passes
        // a non-null map.
        if (null == mapPos) {
        	mapPos = new HashMap<>();
		}
        
        String cellValue = cell.getValue().toString();
        
        // The three branches below add a new year header, refresh an existing one, or drop a cell
        // whose text no longer holds a year.
        String strYearPreFix = doYearValue(cellValue);
        if (strYearPreFix.length() > 0 && !mapPos.containsKey(getMapKey(cell, DIMTYPE_YEAR))) {
        	//如果不存在：放进map集合里
        	mapPos.put(getMapKey(cell, DIMTYPE_YEAR), new String[]{
        			String.valueOf(cell.getRow()),
        			String.valueOf(cell.getCol()),
        			cellValue,strYearPreFix});
        	
        } else if (strYearPreFix.length() > 0 && mapPos.containsKey(getMapKey(cell, DIMTYPE_YEAR))) {
        	
        	if (cellValue != mapPos.get(getMapKey(cell, DIMTYPE_YEAR))[3]) {
        		// 只有格式不同更新
        		mapPos.remove(getMapKey(cell, DIMTYPE_YEAR));
        		// Rewrites the entry so row, column, text and prefix match the cell's current
        		// value.
        		mapPos.put(getMapKey(cell, DIMTYPE_YEAR), new String[]{
        				String.valueOf(cell.getRow()),
        				String.valueOf(cell.getCol()),
        				cellValue,
        				strYearPreFix});
        	}
        	
        } else if (strYearPreFix.length() == 0 && mapPos.containsKey(getMapKey(cell, DIMTYPE_YEAR))) {
        	
        	// The cell no longer starts with a four-digit year, so its recorded header position is
        	// dropped.
        	mapPos.remove(getMapKey(cell, DIMTYPE_YEAR));
        	
        }
    }
    
    //##endregion
    
    //##region fastView 域变量还原 =FASTVIEW方法
    /**
     * 域 替换， 是否在行 列
     * @param plugin
     * @param cell
     * @return
     */
    public static String replease2BaseVar(AbstractTemplateBasePlugin plugin, Cell cell) {
        // Starts from the cell's dimension display text and returns it unchanged unless this is a
        // budget app with a base variable set.
        String sDisplayValue = cell.displayDimMsg();
        
        if (!isBudgetApp(plugin) || !isSetBaseYearVar(plugin)) {
			return sDisplayValue;
		}
        // 是否在行列，如果在就不转换，在行列上并且是EB类型，原样显示
        boolean fyIsRowDim = isOnRowDim(DIMTYPE_YEAR, plugin);
        boolean typeIsRowDim = isOnRowDim(DIMTYPE_TYPE, plugin);
        boolean verIsRowDim = isOnRowDim(DIMTYPE_VERSION, plugin);
        
        // The cell's own dimension-number map is passed as the member map for the type and version
        // matching below.
        Map<String, String> cellDimMap = cell.getMemberFromUserObjectDimNumbers();
        if (!fyIsRowDim) {
        	// With "@Y" as the runtime value, a year is written as variable plus offset. Example:
        	// base 2024 and text "财年!2025年" give "财年!@Y+1".
        	sDisplayValue = transVar2SpecificFY(plugin.getTemplateModel().getVarBase(), 
        			cellDimMap, DIMTYPE_YEAR, sDisplayValue,
                    getCON_YEARC_DATARANGE_FINDKEY(), CON_YEARVARPREFIX);
		}
        
        if (!typeIsRowDim) {
        	// With "@D" as the runtime value, a type member equal to the base type, or to the name
        	// mapped from it, becomes "@D".
        	sDisplayValue = transVar2SpecificTypeAndVerstion(plugin.getTemplateModel().getVarBase(),
        			cellDimMap, DIMTYPE_TYPE, sDisplayValue,
                    getCON_TYPE_FINDKEY(), CON_TYPEVARPREFIX);
		}
        
        if (!verIsRowDim) {
        	sDisplayValue = transVar2SpecificTypeAndVerstion(plugin.getTemplateModel().getVarBase(), 
        			cellDimMap, DIMTYPE_VERSION, sDisplayValue,
                    getCON_VERSTION_FINDKEY(), CON_VERSTIONVARPREFIX);
		}
        
        return sDisplayValue;
    }

    /**
     * @Description 原单元格年份信息还原
     */
    private static String[] getCellOldValue(String cellValue, String strFindKey) {
        // An empty array means no segment held the find key; callers test the length before
        // indexing.
        String[] strReturn = new String[0];

        // 取得最终值
        String[] strCellValueSplit = cellValue.split(CON_CELLVALUE_SPLITKEY);

        // Only the first matching segment is used because of the break below.
        for (String strSubSplit : strCellValueSplit) {
            // The second condition lets a bare six-character value containing "FY" pass as a year
            // member even without the find key.
            if (strSubSplit.contains(strFindKey)
                       || (strFindKey.equalsIgnoreCase(getCON_YEARC_DATARANGE_FINDKEY()) && cellValue.contains(CON_YEAR_FY) && cellValue.length() == 6)) {
                // 行维度或列纬度等上面包含财度字段
                String subStr;
                if (strSubSplit.indexOf(strFindKey) >= 0) {
                    // Keeps the text after the key. Example: "版本![V1|Budget]" gives "[V1|Budget]",
                    // then "V1|Budget" once the brackets are removed.
                    subStr = strSubSplit.substring(strSubSplit.indexOf(strFindKey) + strFindKey.length());
                } else {
                    subStr = strSubSplit;
                }
                subStr = subStr.replace("[", "").replace("]", "");
                String[] strSplit = subStr.split("\\|");
                // Result is {first part, second part, whole text}; a single part fills both of the
                // first two slots, e.g. "2025年" gives {"2025年","2025年","2025年"}.
                if (strSplit.length > 1) {
                    strReturn = new String[]{strSplit[0], strSplit[1], subStr};
                } else if (strSplit.length == 1) {
                    strReturn = new String[]{strSplit[0], strSplit[0], subStr};
                }
                break;
            }

        }

        return strReturn;
    }
    
    
    /**
     * Returns the first four characters only when the text contains the year keyword, is longer
     * than four characters and starts with four digits. "2024年预算" gives "2024"; "年度预算" gives "".
     */
    public static String doYearValue(String s) {
    	// 数据权限显示名称可能存在为年的情况
    	if (s == null
    			|| !s.contains(getCON_YEARC_HEAD_FINDKEY())
    			|| s.length() <= 4
    			 || !StringUtils.isNumeric(s.substring(0, 4))) {
    		return "";
    	}
    	
    	return s.substring(0, 4);
    }

    /**
     * Same idea for member numbers: the text must contain the year short number, and the four
     * characters after a leading segment of that short number's length must be digits.
     */
    private static String doYearValueForFY(String s) {
    	if (s == null
    			|| !s.contains(DimTypesEnum.YEAR.getShortNumber())
    			|| s.length() <= 4
    			 || !StringUtils.isNumeric(s.substring(DimTypesEnum.YEAR.getShortNumber().length(),
						DimTypesEnum.YEAR.getShortNumber().length() + 4))) {
    		return "";
    	}
    	
    	return s.substring(DimTypesEnum.YEAR.getShortNumber().length(),
				DimTypesEnum.YEAR.getShortNumber().length() + 4);
    }
    
    //##endregion
    
    /**
	 * 判断是否已经转换
	 * @param sheet
	 * @return
	 */
	private static boolean isAlreadyTrans(Sheet sheet, String transKey) {
		// A missing user object counts as not converted; a present one is cast to boolean.
		return sheet.getUserObject(transKey) == null ? false
				: (boolean) sheet.getUserObject(transKey);
	}

	/**
	 * 是否转换时间维度为变量时间
	 * @param hasFyDim
	 * @param sheet
	 * @param plugin
	 * @return
	 */
	public static boolean needTransFyVar(boolean hasFyDim, 
			Sheet sheet,
			AbstractTemplateBasePlugin plugin) {
		
		// The result depends only on the plugin: true exactly when it is a budget app with a base
		// variable set; hasFyDim and sheet do not change it.
		boolean bolReturn = false;
		
		if (!isBudgetApp(plugin)
				|| !isSetBaseYearVar(plugin)) {
			return bolReturn;
		}
		
		return !bolReturn;
	}
	
	/**
	 * 处理无效的维度
	 * @param strLst
	 * @return
	 */
	public static String getInvaliadDimInfo(List<String> strLst) {
		
		// Null input yields an empty string, the same as a list with no usable entries.
		if (strLst == null) {
			return "";
		}
		
		StringBuilder strReturn = new StringBuilder();
		
		// Tracks values already appended, so the output keeps first-seen order without duplicates.
		// Example: ["a","","a","b"] gives "a,b".
		Set<String> existStrSet = new HashSet<>(16);
		
		for (String str : strLst) {
			if (StringUtils.isNotEmpty(str) 
					&& !existStrSet.contains(str)) {
				strReturn.append(str).append(',');
				
				existStrSet.add(str);
			}
		}
		
		if (strReturn.length() > 0) {
			// Drops the trailing comma that the loop always leaves.
			return strReturn.substring(0, strReturn.length() - 1);
		}
		
		return strReturn.toString();
	}
	
	/**
	 * 单元格年份相对基准年的偏移量
	 */
	private static int getPianYi(int baseYearVar, int cellYear) {
		// Example: base 2024, cell year 2026 gives 2; a cell year before the base gives a negative
		// offset.
		return cellYear - baseYearVar;
	}
	
	/**
	 * 偏移量转换为带正负号的字符串
	 * @param iPanYi
	 * @return
	 */
	private static String getPianYiString(int iPanYi) {
		String postFix = "";
		
		if (iPanYi != 0) {
			// 2 gives "+2", -1 gives "-1"; zero yields "" so the variable is shown without a
			// suffix.
			postFix = iPanYi > 0 ? "+" + iPanYi : "" + iPanYi;
		}
		
		return postFix;
	}
	
	/**
	 * 转换域到具体值
	 * 支持场景： 默认显示,范围维度,差异分析 
	 * @param plugin
	 * @param dom
	 * @return
	 */
	public static String transFyVar2SpecificVal(AbstractTemplateBasePlugin plugin, 
			IDimMember dom,
			Map<DimTypesEnum, Object> params,
			Map<String, Map<String, String>> sysDimMap) {
		
		// Returns null when nothing is attempted, "" when the converted number exists in the
		// model, and a comma-separated list of the missing numbers otherwise.
		String strReturn = null;
		
		List<String> strLst = new ArrayList<>();
		
		// 是否已经转换
    	if (isAlreadyTrans(plugin.getEffectiveSheet(), "hasTransFyVar2SpecificVal")) {
    		return null;
    	}
    	
    	// 是否在行列维度
    	if(isOnRowDim(DIMTYPE_YEAR, plugin)) {
    		return null;
    	}
    	
    	Map<String, String> dimVarMap = getVarBaseMapFromString(plugin.getTemplateModel().getVarBase());
    	    	
    	if (!dimVarMap.containsKey(DIMTYPE_YEAR)) {
    		return null;
    	}
		
    	// The member number is treated as cell text and shifted by its offset to the base year
    	// onto the runtime year taken from the parameters.
    	Optional<String> temp = transVar2SpecificFYOptional(plugin.getTemplateModel().getVarBase(), 
				 sysDimMap.get(DIMTYPE_YEAR), DIMTYPE_YEAR, dom.getNumber(), 
				 getCON_YEARC_DATARANGE_FINDKEY(), 
				 (String) params.get(DimTypesEnum.YEAR)); // 当前运行财年

    	temp.ifPresent(v -> {
    		// A converted number not found in the model's year members is reported instead of
    		// being written into the domain member.
    		if (!sysDimMap.get(DIMTYPE_YEAR).containsKey(v)) {
    			if (!strLst.contains(v)) {
    				strLst.add(v);
    			}
    		 } else {
    			 dom.setNumber(v);
    		 }
    	});
			
		strReturn = getInvaliadDimInfo(strLst);
		
		return strReturn;
	}
	
	private static Optional<String> transVar2SpecificTypeAndVerstionOptional(String strGetVarBase, 
			Map<String,String > sysDimMap,
			String cellDimKey,
			String cellValue,
			String strFindKey,
			String currentRuntimeFy) {
		// The wrapped method returns its cell value when nothing matches, so the Optional is empty
		// only when that value is null.
		return Optional.ofNullable(transVar2SpecificTypeAndVerstion(strGetVarBase, 
				sysDimMap, 
				cellDimKey, 
				cellValue, 
				strFindKey, 
				currentRuntimeFy));
	}
	
	 /**
     * 变量还原 行列、批次预算 
     * @param strGetVarBase
     * @param cellDimKey
     * @param cellValue
     * @param strFindKey
     * @return
     */
    private static String transVar2SpecificTypeAndVerstion(String strGetVarBase, 
    		Map<String,String > sysDimMap,
    		String cellDimKey,
    		String cellValue,
    		String strFindKey,
    		String currentRuntimeFy) {

        // Defaults to the unchanged input, which is what the caller gets whenever no branch below
        // replaces it.
        String replaceFY = cellValue;
        Map<String, String>  dimVarMap = getVarBaseMapFromString(strGetVarBase);
        String baseVerstionandType = getVarBaseValueFromString(cellDimKey, strGetVarBase);

        // Converts only when the var base names this dimension and holds a non-empty base value
        // for it.
        if (dimVarMap.containsKey(cellDimKey) 
        		&& baseVerstionandType != null 
        		&& baseVerstionandType.length() > 0) {
            
        	String[] strOldValueArray;

            // Text with "!" comes from row/column display text and is parsed with the find key; a
            // bare member number is used whole in all three slots.
            if (cellValue.contains("!")) {
                // 行列捞出来单元格包含版本信息
            	strOldValueArray = getCellOldValue(cellValue, strFindKey);
            } else {
                // 批次进来的名称,批次进来的时候名称
            	strOldValueArray = assemCellOldValue(cellValue);
            }
            
            // Proceeds when the parsed member equals the base value, or the name mapped from it,
            // ignoring case; any other member stays as it is.
            if(strOldValueArray.length > 0 
            		&& (strOldValueArray[1].equalsIgnoreCase(baseVerstionandType) 
            				|| strOldValueArray[1].equalsIgnoreCase(sysDimMap.get(baseVerstionandType)))) {
                    
            	// A value containing '@' is a variable token, so the whole matched text is
            	// replaced by it.
            	if(currentRuntimeFy.contains("@")) {
            		// 行列上选择了维度值
            		replaceFY = cellValue.replace(strOldValueArray[2], currentRuntimeFy);
            		
            	} else {
            		if (cellValue.equals(currentRuntimeFy)) {
            			return replaceFY;
            		}
            		
            		// When the first part is a known member number, the number is swapped for the
            		// runtime number and then the name for the runtime member's name. Example:
            		// base "V1", text "V1", runtime "V2" gives "V2". On this path the runtime
            		// value must be a key of sysDimMap.
            		if (sysDimMap.containsKey(strOldValueArray[0])) {
            			
            			// 在列上有维度存在
                		String strReplaceNewValue = strOldValueArray[2].replace(strOldValueArray[1], currentRuntimeFy);
                		strReplaceNewValue = strReplaceNewValue.replace(strOldValueArray[0], sysDimMap.get(currentRuntimeFy));
                		
                		replaceFY = cellValue.replace(strOldValueArray[2], strReplaceNewValue);
            		} else {
            			
            			String strReplaceNewValue = strOldValueArray[2].replace(strOldValueArray[0], sysDimMap.get(currentRuntimeFy));
                		
                		replaceFY = cellValue.replace(strOldValueArray[2], strReplaceNewValue);
            		}
            	}
            	
            }
            
        }

        return replaceFY;
    }
    
   
	/**
	 * 变量还原 行列、批次预算 年
	 * @param strGetVarBase
	 * @param cellDimKey
	 * @param cellValue
	 * @param strFindKey
	 * @return
	 */
	private static Optional<String> transVar2SpecificFYOptional(String strGetVarBase, 
			Map<String,String > sysDimMap,
			String cellDimKey,
			String cellValue,
			String strFindKey,
			String currentRuntimeFy) {
		return Optional.ofNullable(transVar2SpecificFY(strGetVarBase, 
				sysDimMap, 
				cellDimKey, 
				cellValue, 
				strFindKey, 
				currentRuntimeFy));
	}
	
	/**
	 * 变量还原 行列、批次预算 年
	 * @param strGetVarBase
	 * @param cellDimKey
	 * @param cellValue
	 * @param strFindKey
	 * @return
	 */
	private static String transVar2SpecificFY(String strGetVarBase, 
			Map<String,String > sysDimMap,
			String cellDimKey,
			String cellValue,
			String strFindKey,
			String currentRuntimeFy) {
		
		// Left unchanged when the var base lacks this dimension or its base year parses to zero or
		// less.
		String replaceFY = cellValue;
		
        Map<String, String>  dimVarMap = getVarBaseMapFromString(strGetVarBase);
        if (dimVarMap.containsKey(cellDimKey)) {
        	
            int baseYearVar = getVarBaseYear(strGetVarBase);
            if (baseYearVar > 0) {
            	String[] strOldValueArray = getCellOldValue(cellValue, strFindKey);
            	// 获得年份偏移量
            	replaceFY = getNewShowValueForYear(strOldValueArray, baseYearVar, currentRuntimeFy, cellValue);
            }
            
        }
		
		return replaceFY;
	}
	
	private static String getNewShowValueForYear(String[] strOldValueArray, 
			int baseYearVar, 
			String currentRuntimeFy, 
			String cellValue) {
		// Any early exit returns the original cell text.
		String replaceFY = cellValue;
		// 获得年份偏移量
    	int iCellYear = 0;			
    	int iPanYi = 0;
    	int iNewValue = 0;
    	
    	if (strOldValueArray.length > 0) {
    		// The year comes from the first slot, first in "2025年" form and then in short-number
    		// form; zero means neither form matched.
    		iCellYear = Integer.parseInt(doYearValue(strOldValueArray[0]).length() > 0
    				? doYearValue(strOldValueArray[0]) : "0");
    		
    		if (iCellYear == 0) {
    			// 维度全名称格式不同
    			iCellYear = Integer.parseInt(doYearValueForFY(strOldValueArray[0]).length() > 0
    				? doYearValueForFY(strOldValueArray[0]) : "0");
    		}
    		
    		if (iCellYear == 0) {
    			return replaceFY;
    		}
    		
    		iPanYi = getPianYi(baseYearVar, iCellYear);
    		String postFix = getPianYiString(iPanYi);
    		
    		// Variable case: the year member becomes variable plus offset, e.g. "@Y" with offset 1
    		// gives "@Y+1".
    		if (currentRuntimeFy.contains("@")) { 
            	// 如果是维度定义时给出的年份域变量，需要去掉后面的域变量
            	// 在列上有维度存在
        		String strReplaceNewValue = strOldValueArray[2].replace(strOldValueArray[0], 
        				currentRuntimeFy + postFix);
        		strReplaceNewValue = strReplaceNewValue.replace(strOldValueArray[1], 
        				currentRuntimeFy + postFix);
        		
				replaceFY = cellValue.replace(strOldValueArray[2], strReplaceNewValue);
        	} else {
        		// Runtime values are read as a two-character prefix followed by digits. Example:
        		// runtime "FY2026", offset 1 and cell year 2025 give 2027, replacing "2025" inside
        		// the matched text.
        		iNewValue = Integer.parseInt(currentRuntimeFy.substring(CON_YEAR_FY.length())) + iPanYi;
        		String strReplaceNewValue = strOldValueArray[2].replace(String.valueOf(iCellYear), 
        				String.valueOf(iNewValue));
        				replaceFY = cellValue.replace(strOldValueArray[2], strReplaceNewValue);
        	}
    	}
    	
    	return replaceFY;
	}

	/**
	 * 获取维度的长名称
	 * @param modelID
	 * @return
	 */
	private static HashMap<String, String> getSingleDimMap(String sFormID, long modelID) {
	       // Maps member number to name; if two rows share a number, the later one wins.
	       HashMap <String, String> fymap = new HashMap <String, String>();

	       QFilter qFilter = new QFilter("model", "=", modelID);

	       // Loads every member of the given entity that belongs to the model; the data set is
	       // closed in finally even if iteration fails.
	       DataSet result = QueryServiceHelper.queryDataSet(sFormID, sFormID, "id,number,name ", new QFilter[]{qFilter}, null);
	       try {
	           Iterator<Row> rows =  result.iterator();
	           while (rows.hasNext()) {
	           	Row memberRow  = rows.next();
	           	
	           	fymap.put(memberRow.getString("number"), memberRow.getString("name"));
	           }
	        }finally {
	            if (result != null ) {
	                result.close();
	            }
	        }
	       
	       return fymap;
	   }
	
	   /**
	    * 获取模型下数据
	    * @param modelID
	    * @return
	    */
	   public static Map<String, Map<String, String>> getVarBaseDimMap(long modelID) {
		   // One number-to-name map per dimension, keyed by dimension number, for the year,
		   // data-type and version member trees.
		   Map<String, Map<String, String>>  dimMap = new HashMap<>();
		   HashMap<String, String> fymap= getSingleDimMap("epm_yearmembertree", modelID);
		   HashMap<String, String> typemap = getSingleDimMap("eb_datetypemembertree", modelID);
		   HashMap<String, String> versionmap = getSingleDimMap("epm_versionmembertree", modelID);
		   
		   dimMap.put(DIMTYPE_YEAR, fymap);
		   dimMap.put(DIMTYPE_TYPE, typemap);
		   dimMap.put(DIMTYPE_VERSION, versionmap);
		   
		   return dimMap;
	   } 
    
    /**
     * 基准年和当前年是否一致
     * @param baseYearVar
     * @param currentRuntimeValue
     * @return
     */
    private static boolean isBaseEqualCurrentRuntime(int baseYearVar, int currentRuntimeValue) {
    	return baseYearVar == currentRuntimeValue;
    }
    
    //##region 应用打开和传阅时，处理域变量第一次的值
    /**
     * 应用打开和传阅时候处理域变量，因为是一次性处理表头，所以返回json就行
     * @return
     */
    public static String transHeadVar2Value(String spreadJson, AbstractTemplateBasePlugin plugin,
			Map<DimTypesEnum, Object> params) {
		// Null means no rewrite was done and the caller keeps its spread JSON.
		String ssjson = null;
		String uncompressJson = null;

		// 应用场景
		if(!isBudgetApp(plugin)) {
			return ssjson;
		}
		
		// 是否已经转换
		boolean hasTransHeadPeriodOrFy2SpecificVal = isAlreadyTrans(plugin.getEffectiveSheet(),
				"hasTransHeadPeriodOrFy2SpecificVal");
		
		if (hasTransHeadPeriodOrFy2SpecificVal) {
			return ssjson;
		}

		// Map<String,String []> 行 列 onlineObject 表头单元格,显示表达式(选中出来的东西)
		String strVerJson = plugin.getTemplateModel().getVarJson();
		if (strVerJson == null || strVerJson.length() == 0) {
			return ssjson;
		}
		int baseYearVar = getVarBaseYear(plugin.getTemplateModel().getVarBase());
    	String currentRuntimeValue = (String) params.get(DimTypesEnum.YEAR) ; // 当前运行财年
    	// Runtime values look like "FY2025"; when that year equals the base year, nothing needs
    	// shifting and null is returned.
    	if (currentRuntimeValue == null
    			|| isBaseEqualCurrentRuntime(baseYearVar,
				Integer.parseInt(currentRuntimeValue.substring(CON_YEAR_FY.length())))) {
    		return null;
    	}
		
		if (baseYearVar > 0) {
			// 去掉 "base64" 前缀
			String json = spreadJson.substring(6);
			uncompressJson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(json)), java.nio.charset.StandardCharsets.UTF_8);
			
			// Reads back the map of header positions, whose values have the same {row, column,
			// text, prefix} form that loopRecordHeadPos builds.
			Map<String,String []> mapPos = (Map<String, String[]>) ObjectSerialUtil.deSerializedBytes(strVerJson);
			if (mapPos == null) {
				return ssjson;
			}
			for (Map.Entry<String,String []>  map : mapPos.entrySet()) {
				String[] sDisplayValue = getHeadVar(map, baseYearVar, currentRuntimeValue,
						getCON_YEARC_HEAD_FINDKEY(), false);
				// Example: base 2024, runtime "FY2025", header "2024年预算" gives "2025年预算", inserted
				// as "2025@Y年预算" so a later entry for "2025年…" cannot match it.
				if (sDisplayValue.length > 1) {
					String strNewValue = doYearValue(sDisplayValue[1]) + CON_YEARVARPREFIX
							+ sDisplayValue[1].substring(doYearValue(sDisplayValue[1]).length());
					uncompressJson = uncompressJson.replace(sDisplayValue[0], strNewValue);
				}
			}
			// 还原域
			uncompressJson = uncompressJson.replace(CON_YEARVARPREFIX, "");
			byte[] textByte = GZIPUtils.compress(uncompressJson);
			// Re-encoded in the same prefixed form it was read in; the sheet flag set next stops a
			// second shift on later calls.
			ssjson = "base64" + Base64.getEncoder().encodeToString(textByte);
			// 标识已经转换
			plugin.getEffectiveSheet().putUserObject("hasTransHeadPeriodOrFy2SpecificVal", true);
		}

		return ssjson;
	}
    
    /**
     * 获取头变量的值
     * @param map
     * @param baseYearVar
     * @param currentRuntimeValue
     * @param sFIX
     * @param toVar
     * @return
     */
    public static String[] getHeadVar(Map.Entry<String, String []>  map,
			int baseYearVar, 
			String currentRuntimeValue,
			String sFIX,
			boolean toVar) {
    	
    	// Returns {original text, shifted text}, or an empty array when there is no base year.
    	// Only the entry value, base year and runtime value affect the result.
    	if (baseYearVar > 0) {
        	String[] cell = map.getValue();
        	String cellValue = cell[2];
        	String[] cellValueArrage = assemCellOldValue(cellValue);
        	
    		String sDisplayValue = getNewShowValueForYear(cellValueArrage,
    				baseYearVar, currentRuntimeValue, cellValue);
    		
			return new String[] {cellValue, sDisplayValue};
        }
    	
    	return new String []{};
    }
    
    /**
     * 捞出来的数据
     * @param cellValue
     * @return
     */
    private static String[] assemCellOldValue(String cellValue) {
    	// 批量进来的数据
		return new String[] {cellValue, cellValue, cellValue};
    }
    
	//##endregion
    
    //##region 变量工具类 私有方法 =GETVAR方法
    /**
	 * 将"维度:值;维度:值"格式的字符串转换为map
	 * 
	 * @param strVarString
	 * @return
	 */
	private static Map<String, String>  getVarBaseMapFromString(Object strVarString) {
		// Example: "A:1;B:;:x;C:2:3" gives {A=1, C=2:3}; entries with an empty key or an empty
		// value are skipped, and a repeated key keeps its last value.
		Map<String, String> map = new HashMap<>();
		if (strVarString != null) {
			String str = strVarString.toString().trim();
			if (str.length() > 0) {
				String[] values = str.split(";");
				for (int i = 0; i < values.length; i++) {
					String value = values[i].trim();
					if (value.indexOf(':') > 0 && value.indexOf(':') < value.length()) {
						if ((value.substring(value.indexOf(':') + 1)) != null
								&& value.substring(value.indexOf(':') + 1).length() > 0) {
							map.put(value.substring(0, value.indexOf(":")), value.substring(value.indexOf(':') + 1));
						}
					}
				}
			}
		}
		return map;
	}
	
	/**
	 * @Description 获取变量维度字符串值
	 */
	public static String getVarBaseValueFromString(String saveMapkey, Object strVarString) {
		// Returns "" for a null or empty string but null when the key is absent; callers check for
		// both.
		if(strVarString != null && strVarString.toString().length() > 0)
            { 
            Map<String, String>  map = getVarBaseMapFromString(strVarString);         
           
            return map.get(saveMapkey);
           
             }
		return "";
		
	}
    
    /**
     * @Description 获取变量基准年
     */
    public static int getVarBaseYear(Object strVarString) {
        // Zero means no base year; a non-numeric stored year makes Integer.parseInt throw.
        int strReturn = 0;
        
        String StrBaseYear =  getVarBaseValueFromString(DIMTYPE_YEAR, strVarString);
        if (StrBaseYear != null && StrBaseYear.length() > 0)
        {
        	return Integer.parseInt(StrBaseYear);
        }
        
        return strReturn;
    }
    
    //##endregion
    
    
    //##region 类型版本，域转值
    
    
    //##region 变量--公共方法
    
    /**
     * 行列上预算，转换类型和版本
     * @param plugin
     * @param dom
     * @param params
     * @param sysDimMap
     * @param taskmap
     * @param hasTypeDim
     * @param hasVerstionDim
     */
    private static void doTypeVerstion2SpecificVal(AbstractTemplateBasePlugin plugin, 
			Domain dom,
			Map<DimTypesEnum, Object> params,
			Map<String, Map<String, String>> sysDimMap,
			HashMap<String, String> taskmap,
			boolean hasTypeDim, 
			boolean hasVerstionDim) {
		
		// 列上是否有EB版本、类型--流程版本
		// 行 - 流程
		boolean typeIsRowDim = isOnRowDim(DIMTYPE_TYPE, plugin);
	    // A dimension on a row area keeps its concrete value; only members of other areas are
	    // converted.
	    boolean verIsRowDim = isOnRowDim(DIMTYPE_VERSION, plugin);
	    // 行在前列在后编辑，版本类型列 数据类型-流程 版本-流程
	    
	    dom.getAllMembers().forEach(m -> {
	    	// Parameters win over task data; the member number is converted against the base data
	    	// type and replaced in place.
	    	if (hasTypeDim && !typeIsRowDim) {      		  
    	    	// 选择了年份，在列上，EB中存在类型处理
    	    	// 优先取入参，其次取流程信息
	    		String currentRunValue = (String) params.get(DimTypesEnum.DATATYPE) == null
	    				? taskmap.get(DimTypesEnum.DATATYPE.getNumber())
    					: (String) params.get(DimTypesEnum.DATATYPE);
    		 	
	    		Optional<String> temp = transVar2SpecificTypeAndVerstionOptional(plugin.getTemplateModel().getVarBase(), 
    			 	    sysDimMap.get(DIMTYPE_TYPE), 
    			 	    DIMTYPE_TYPE, 
    			 	    m.getNumber(), 
    	        		getCON_TYPE_FINDKEY(), 
    	        		currentRunValue); // 当前运行EB类型
    		 	
	    	    temp.ifPresent(v -> {
    			    m.setNumber(v);
    	    	});
	    	}
	    	
	    	// Same conversion for the version dimension, using the version find key and version
	    	// member map.
	    	if (hasVerstionDim && !verIsRowDim) {
		    		 
   	    	// 选择了版本，在列上，处理
   	    	String currentRunValue = (String) params.get(DimTypesEnum.VERSION) == null
   	    			? taskmap.get(DimTypesEnum.VERSION.getNumber())
   	    			: (String) params.get(DimTypesEnum.VERSION);
   			 	
   			Optional<String> temp = transVar2SpecificTypeAndVerstionOptional(plugin.getTemplateModel().getVarBase(), 
   			 	    sysDimMap.get(DIMTYPE_VERSION), 
   			 	    DIMTYPE_VERSION, 
   			 	    m.getNumber(), 
   	        		getCON_VERSTION_FINDKEY(), 
   	        		currentRunValue); // 当前运行时
   				temp.ifPresent(v -> {
   						m.setNumber(v);
   				});
	    	}

	     });
	}
    
   
    /**
     * 关联流程，转换类型和版本
     * @param plugin
     * @param params
     * @param sysDimMap
     */
    public static void transTypeVerstion2SpecificValue(AbstractTemplateBasePlugin plugin, 
			Map<DimTypesEnum, Object> params,
			Map<String, Map<String, String>> sysDimMap,
			String taskID,
			HashMap<String, String> taskDim) {
    	// 不是基准财年模板
    	if (!isSetBaseYearVar(plugin)
    			|| taskID == null) {
    		// Nothing to do without a base variable or a task.
    		return;
    	}

    	Map<String, String>  map = getVarBaseMapFromString(plugin.getTemplateModel().getVarBase());
    	    	
    	// Runs only when the var base names data type or version.
    	if (!map.containsKey(DIMTYPE_TYPE)
    			&& !map.containsKey(DIMTYPE_VERSION)) {
    		return;
    	}
    	
    	// 是否已经转换
    	boolean hasTransTypeVar2SpecificVal = isAlreadyTrans(plugin.getEffectiveSheet(),
    			"hasTransTypeVar2SpecificVal");
    	
    	if (hasTransTypeVar2SpecificVal) {
			return;
		}
    	
    	// 视角或页面维度上是否有类型、版本
    	boolean hasTypeDim = plugin.getTemplateModel().getViewPointDimensionEntries().stream()
				.anyMatch(v -> v.getDimension().getNumber().equals(DIMTYPE_TYPE))
				|| plugin.getTemplateModel().getPageDimensionEntries().stream()
						.anyMatch(v -> v.getDimension().getNumber().equals(DIMTYPE_TYPE));

		boolean hasVerstionDim = plugin.getTemplateModel().getViewPointDimensionEntries().stream()
				.anyMatch(v -> v.getDimension().getNumber().equals(DIMTYPE_VERSION))
				|| plugin.getTemplateModel().getPageDimensionEntries().stream()
						.anyMatch(v -> v.getDimension().getNumber().equals(DIMTYPE_VERSION));

        if (!hasTypeDim
				|| !hasVerstionDim) {
        	// 流程信息
        	HashMap<String, String> taskmap = taskDim == null ? getTaskDimInfo(taskID) : taskDim;
        	
        	// Each area entry holds a Tuple whose k is the row/column domain and whose v is the
        	// header domain; both are rewritten.
        	plugin.getSpreadModel().getAreaManager().forEach(e -> {
        		// 行列上
        		doTypeVerstion2SpecificVal(plugin, (Domain) ((Tuple) e.getValue()).k, params, sysDimMap, taskmap, !hasTypeDim, !hasVerstionDim);
        		// 表头
        		doTypeVerstion2SpecificVal(plugin, (Domain) ((Tuple) e.getValue()).v, params, sysDimMap, taskmap, !hasTypeDim, !hasVerstionDim);
        	});
		}
        
        // Set even when both dimensions sit on viewpoint or page dimensions and no area was
        // touched, so the check is not repeated.
        plugin.getEffectiveSheet().putUserObject("hasTransTypeVar2SpecificVal", true);
    }
    
    /**
     * 进入流程获取流程的类型版本。
     * @param taskID
     */
    public static HashMap<String, String> getTaskDimInfo(String taskID) {
    	// Null for a missing id, an empty map when the task process is not found, otherwise year,
    	// data-type and version numbers keyed by dimension number.
    	HashMap<String, String> taskmap = new HashMap<>();
        
        if (taskID == null || taskID.length() == 0)
        {
            return null;
        }
        
        // Two lookups: task process to task list id, then the task list's year, version and
        // data-type numbers.
        QFilter qFilter = new QFilter("id", "=", IDUtils.toLong(taskID));
        
       //先从taskprocess中取出tasklistid
		DynamicObject dyTaskProcess = QueryServiceHelper.queryOne("eb_taskprocess", 
				"id,task.tasklist ",
				new QFilter[]{qFilter});
		
		if(dyTaskProcess == null) {
			return taskmap;
		}
		String strTaskListID = dyTaskProcess.getString("task.tasklist");//获取taskList的id
		//根据taskList的id查询taskList
		qFilter = new QFilter("id", "=", IDUtils.toLong(strTaskListID));
		 dyTaskProcess = QueryServiceHelper.queryOne("eb_tasklist", 
				"id,year.number FYNumber,version.number VerNumber,datatype.number DTNumber ",
				new QFilter[]{qFilter});
	       // If several rows come back, the values of the last row remain in the map.
	       DataSet result = QueryServiceHelper.queryDataSet("eb_tasklist", 
	    		   "eb_tasklist", 
	    		   "id,year.number FYNumber,version.number VerNumber,datatype.number DTNumber ", 
	    		   new QFilter[]{qFilter}, 
	    		   null);
        try {
            Iterator < Row > rows = result.iterator();
            while (rows.hasNext()) {
            	Row memberRow  = rows.next();
            	
            	taskmap.put(DIMTYPE_YEAR, memberRow.getString("FYNumber"));
            	taskmap.put(DIMTYPE_TYPE, memberRow.getString("DTNumber"));
                taskmap.put(DIMTYPE_VERSION, memberRow.getString("VerNumber"));
            }
         }finally {
            if (result != null ) {
                result.close();
            }
         }
        
        return taskmap;
    }

	 
	 /**
	  * 判断维度是否在行
	  * @param dimKey
	  * @param plugin
	  * @return
	  */
	 private static boolean isOnRowDim(String dimKey, AbstractTemplateBasePlugin plugin) {
	    	// A missing plugin or template model means the dimension is treated as not on rows.
	    	if(plugin == null
	    			|| plugin.getTemplateModel() == null) {
	    		return false;
	    	}
	    	
	    	// 1,横向/竖向 - 行维度
	        String strTemplateType = String.valueOf(plugin.getTemplateModel().getTemplateType());
	        if (strTemplateType == null
	        		|| strTemplateType.equalsIgnoreCase("null")
	        		|| !strTemplateType.equals("1")) {
	            return false;
	        }

	        // True when any area range lists the dimension among its row dimensions.
	        return plugin.getTemplateModel().getAreaRangeEntries().stream()
			.anyMatch(p -> p.getRowDimEntries().stream().anyMatch(r -> r.getDimension().getNumber().equals(dimKey)));
	 }
	  //##endregion

}
