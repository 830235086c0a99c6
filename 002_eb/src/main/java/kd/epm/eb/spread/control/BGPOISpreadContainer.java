/*
 * Turns spreadsheet JSON into an Apache POI workbook. The JSON is loaded into a GrapeCity
 * Workbook, saved as XLSX bytes, stored in the temporary file cache, and read back as an
 * XSSFWorkbook. Cell updates extend the parent's so that an entry with no value clears its cell.
 */
package kd.epm.eb.spread.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.spread.command.rangedefined.RedPointCell;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;

public class BGPOISpreadContainer extends POISpreadContainer {

    public BGPOISpreadContainer(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void rebuildSpread(String json) {
        String jsonObj = null;
        if(json!=null){
            // A "base64" prefix marks Base64-encoded gzip data; the six prefix characters are cut
            // off before decoding, and the uncompressed bytes are read as UTF-8.
            if(json.startsWith("base64")){
                jsonObj = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(json.substring(6))), java.nio.charset.StandardCharsets.UTF_8);
            }else{
                jsonObj = json;
            }
            // OrderedField keeps the original key order, so the JSON written back lists fields in
            // the same sequence.
            this.baseJsonMap = JSON.parseObject(jsonObj, LinkedHashMap.class, Feature.OrderedField);
            // Only an existing tabStripVisible key is forced to true; if the key is absent, it is
            // not added.
            if(this.baseJsonMap.containsKey("tabStripVisible")){
                this.baseJsonMap.put("tabStripVisible" , true);
            }
            JSONObject result = new JSONObject(true);
            result.putAll(baseJsonMap);
            jsonObj = result.toJSONString();
        }
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        Workbook workbook_gc = new Workbook();
        // When json is null, jsonObj is still null here and is passed as-is to fromJson.
        workbook_gc.fromJson(jsonObj);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook_gc.save(out, SaveFileFormat.Xlsx);
        // The bytes are cached under the container's fileName plus the xlsx extension, and POI
        // reads them back through the returned URL.
        String excelUrl =  cache.saveAsUrl(fileName+"."+XSSFWorkbookType.XLSX.getExtension(), out.toByteArray(), 1000);

        try {
            workbook = (XSSFWorkbook) WorkbookFactory.create(cache.getInputStream(excelUrl));
            // The first sheet is renamed to this container's sheetName.
            workbook.setSheetName(0, this.sheetName);
        } catch (IOException e) {
            log.error(e);
            // The IOException is logged, then rethrown as a KDBizException carrying only its
            // message.
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public void setCellTag(List<RedPointCell> redPointCells) {
    }

    @Override
    public void updateCellValue(List<Map<String, Object>> parameters) {
        // The parent update runs first. The loop below then only blanks cells. For example, {r:2,
        // c:3} with no "v" sets cell (2,3) to an empty string.
        super.updateCellValue(parameters);
        if(this.getSheet() == null){
            return;
        }
        if (CollectionUtils.isEmpty(parameters))
        {
            return;
        }

        for (Map<String, Object> map : parameters) {
            if (map == null) {
                continue;
            }
            Integer r =(Integer)  map.get("r");
            Integer c = (Integer) map.get("c");
            Object value =  map.get("v");

            // Entries missing either "r" or "c" are skipped.
            if (r != null && c != null) {
                Cell cell = getCell(r, c);
                //还原默认值
                if(cell != null && value == null) {
                    cell.setCellValue("");
                }
            }
        }

    }
}
