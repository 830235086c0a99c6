/*
 * Loads permission control items once from the first sheet of perm/permitemlist.xlsx on the
 * classpath and keeps them in two maps: form to operation sign to "entity@permitem", and entity to
 * its permission items. A lazily created holder instance backs getInstance, and its constructor
 * parses the workbook twice, once per map. Columns are fixed: 0 form, 1 operation sign, 2 entity,
 * 3 permission item, and the first row is treated as a header.
 */
package kd.epm.eb.ebBusiness.permission.cache;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 封装权限控制项（读取 perm/permitemlist.xlsx）
 * form -> opsign -> entity@permitem
 * entity -> permitem
 */
public class BcmPermSingleModel {
	private static final Log log=LogFactory.getLog(BcmPermSingleModel.class);
	/**
	 * The holder class is initialised on the first getInstance call, so the workbook is read then;
	 * an exception from the constructor surfaces as a class initialisation error.
	 */
	private static class BcmPermSingleModelHolder{
		private static final BcmPermSingleModel INSTANCE=new BcmPermSingleModel();
	}
	
	//Map<formName,Map<opsign,entity@permitem>>
	private Map<String,Map<String,String>> permitem;
	//按实体归集存放使用了那些控制项
	private Map<String,List<String>> permbyentity;

	
		
	public Map<String, Map<String, String>> getPermitem() {
		return permitem;
	}

	private void setPermitem(Map<String, Map<String, String>> permitem) {
		this.permitem = permitem;
	}

	public Map<String, List<String>> getPermbyentity() {
		return permbyentity;
	}

	private void setPermbyentity(Map<String, List<String>> permbyentity) {
		this.permbyentity = permbyentity;
	}

	public static BcmPermSingleModel getInstance() {
        return BcmPermSingleModelHolder.INSTANCE;
	}
	private BcmPermSingleModel() {
		setPermitem(getPermItem());
		setPermbyentity(getPermByEntity());

	}

	/**
	 * Every data row is added, including ones with an empty entity, so a blank entity cell
	 * collects under the key ""; repeated items are kept in row order.
	 */
	private Map<String, List<String>> getPermByEntity() {
		Map<String, List<String>> map=new HashMap<>();
		InputStream in=null;
		try {
			in=this.getClass().getClassLoader().getResourceAsStream("perm/permitemlist.xlsx");
			XSSFWorkbook hssfWorkbook=new XSSFWorkbook(in);
			XSSFSheet sheetAt=hssfWorkbook.getSheetAt(0);  
			// getLastRowNum is zero-based and inclusive, hence <=; starting at 1 skips the header
			// row.
			for(int rowNum=1;rowNum<=sheetAt.getLastRowNum();rowNum++) {
				XSSFRow row=sheetAt.getRow(rowNum);
				//实体
				String entity=getCellValue(row.getCell(2));
				List<String> list=map.get(entity);
				if(list==null) {
					list=new ArrayList<>();
				}
				//权限控制域
				String permitem=getCellValue(row.getCell(3));
				list.add(permitem);
				map.put(entity, list);
			}			
			
		} catch (IOException e) {
			// Read failures are rethrown as a business exception, while a failure to close the
			// stream is only logged.
			throw new KDBizException(ThrowableHelper.toString(e));
		}finally {
			if(in!=null) {
				try {
					in.close();
				} catch (IOException e) {
					log.error(e.getMessage());
				}
			}
		}
		return map;
	}
	private Map<String,Map<String,String>> getPermItem(){
		Map<String,Map<String,String>> map=new HashMap<>();
		InputStream in=null;
		try {
			in=this.getClass().getClassLoader().getResourceAsStream("perm/permitemlist.xlsx");
			XSSFWorkbook hssfWorkbook=new XSSFWorkbook(in);
			XSSFSheet sheetAt=hssfWorkbook.getSheetAt(0);  
			for(int rowNum=1;rowNum<=sheetAt.getLastRowNum();rowNum++) {
				XSSFRow row=sheetAt.getRow(rowNum);
				//表单
				String form=getCellValue(row.getCell(0));
				// Rows without a form are skipped; a missing cell reads as "" and counts as empty.
				if(StringUtils.isEmpty(form))
					continue;
				Map<String,String> itemmap=map.get(form);				
				if(itemmap==null) {
					itemmap=new HashMap<>();
				}
				//业务标识
				String opsign=getCellValue(row.getCell(1));
				//实体
				String entity=getCellValue(row.getCell(2));
				//权限控制域
				String permitem=getCellValue(row.getCell(3));
				String value=entity+"@"+permitem;				
				// A repeated operation sign within a form keeps the last row: rows (f1, op1, e1,
				// p1) then (f1, op1, e2, p2) leave f1 → op1 → "e2@p2".
				itemmap.put(opsign, value);
				map.put(form, itemmap);
			}			
			
		} catch (IOException e) {
			throw new KDBizException(ThrowableHelper.toString(e));
		}finally {
			if(in!=null) {
				try {
					in.close();
				} catch (IOException e) {
					log.error(e.getMessage());
				}
			}
		}
		return map;
	}
	/**
	 * Cells must be blank or hold text, since POI's getStringCellValue throws for numeric cells.
	 */
	private String getCellValue(XSSFCell c) {
		if(c==null)
			return "";
		else
			return c.getStringCellValue();
	}
}
