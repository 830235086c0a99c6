/*
 * Loads a permission-item spreadsheet from the classpath once into two lookup maps held by a
 * lazily created singleton. The private constructor reads the first sheet twice. The first pass
 * groups column 3 values by column 2. The second maps column 0 to inner maps keyed by column 1,
 * whose values join columns 2 and 3 with "@". Because of the holder-class idiom, the file is
 * parsed on the first getInstance call and every caller then shares the same maps. A read failure
 * surfaces as a KDBizException.
 */
package kd.epm.eb.common.permission.cache;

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

public class BcmPermSingleModel {

    private static final Log log = LogFactory.getLog(BcmPermSingleModel.class);
    
    /**
     * Form value (column 0) mapped to operation sign (column 1) mapped to "entity@permitem" built
     * from columns 2 and 3.
     */
    private Map<String,Map<String,String>> permitem;
    
    /**
     * Entity (column 2) mapped to its permission items (column 3) in sheet row order; duplicate
     * items are kept.
     */
    private Map<String,List<String>> permbyentity;

    /**
     * The JVM initializes this nested class only when INSTANCE is first referenced, so
     * construction happens once and lazily.
     */
    private static class BcmPermSingleModelHolder {

        private static final BcmPermSingleModel INSTANCE = new BcmPermSingleModel();
    }

    private BcmPermSingleModel() {
        // Each loader opens its own stream on the resource, so the two calls do not depend on each
        // other's order.
        this.setPermitem(getPermItem());
        this.setPermbyentity(getPermByEntity());
    }

    public Map<String, Map<String, String>> getPermitem() {
        return permitem;
    }
    
    private void setPermitem(Map<String, Map<String, String>> permitem) {
        this.permitem = permitem;
    }

    /**
     * Returns the stored map itself, so any change a caller makes is seen by every other caller.
     */
    public Map<String, List<String>> getPermbyentity() {
        return permbyentity;
    }

    private void setPermbyentity(Map<String, List<String>> permbyentity) {
        this.permbyentity = permbyentity;
    }

    public static BcmPermSingleModel getInstance() {
        return BcmPermSingleModelHolder.INSTANCE;
    }
    
    private Map<String, List<String>> getPermByEntity(){
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        InputStream in = null;
         try{
             in = getClass().getClassLoader().getResourceAsStream("perm/permitemlist.xlsx");
             XSSFWorkbook hssfWorkbook = new XSSFWorkbook(in);
            XSSFSheet sheetAt = hssfWorkbook.getSheetAt(0);
            // Starts at row 1 to skip the header; getLastRowNum is a zero-based inclusive index,
            // hence the <=.
            for (int rowNum = 1; rowNum <= sheetAt.getLastRowNum(); rowNum++) {
                XSSFRow row = sheetAt.getRow(rowNum);
                // Blank cells read as "", so rows with no entity are grouped under the
                // empty-string key.
                String entity = getCellValue(row.getCell(2));
                List<String> list = map.get(entity);
                if(list==null) {
                    list = new ArrayList<String>();
                } 
              String permitem = getCellValue(row.getCell(3));
              list.add(permitem);
              // The put is needed on every row because a newly created list is not yet in the map.
              map.put(entity, list);
            }
        } catch (IOException e) {
            throw new KDBizException(ThrowableHelper.toString(e));
        }finally{
            if(in!=null){
                try {
                    in.close();
                } catch (IOException e) {
                      log.error(e.getMessage());
                }
            }
        }
         return map;
    }
    
    private Map<String, Map<String, String>> getPermItem(){
        Map<String, Map<String, String>> map = new HashMap<>();
        InputStream in = null;
         try{
             in = getClass().getClassLoader().getResourceAsStream("perm/permitemlist.xlsx");
             XSSFWorkbook hssfWorkbook = new XSSFWorkbook(in);
            XSSFSheet sheetAt = hssfWorkbook.getSheetAt(0);
            for (int rowNum = 1; rowNum <= sheetAt.getLastRowNum(); rowNum++) {
                XSSFRow row = sheetAt.getRow(rowNum);
              String form = getCellValue(row.getCell(0));
              // Rows with a blank form are skipped here, although getPermByEntity still counts
              // them.
              if(!StringUtils.isEmpty(form)) {
	                  Map<String, String> itemmap = map.get(form);
	                  if(itemmap==null) {
	                      itemmap = new HashMap<>();
	                  }
	                  String opsign = getCellValue(row.getCell(1));
	                String entity = getCellValue(row.getCell(2));
	              String permitem = getCellValue(row.getCell(3));
	              // For example, entity "e1" and item "p1" are stored as "e1@p1".
	              String value = entity + "@" +permitem;
	              // A later row with the same form and operation sign overwrites the earlier
	              // value.
	              itemmap.put(opsign, value);
	              map.put(form, itemmap);
              }              
            }
        } catch (IOException e) {
            throw new KDBizException(ThrowableHelper.toString(e));
        }finally{
            if(in!=null){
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
   * A missing cell reads as "", which keeps map keys and values non-null.
   */
  private String getCellValue(XSSFCell c){
        if(c==null) return "";
        return c.getStringCellValue();
    }
}
