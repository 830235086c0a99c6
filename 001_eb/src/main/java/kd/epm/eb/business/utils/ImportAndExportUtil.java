/*
 * Builds .xlsx workbooks from string tables and publishes them as temporary download URLs. export
 * turns each (sheet name, header row, data rows) tuple into one sheet, then writeFile serializes
 * the workbook in memory and stores it in the platform temp-file cache, which returns the URL.
 * exportEntryData reads the selected rows of a form entry grid and converts each column value to
 * text through the column configuration from BillImpExpUtils. It then hands the URL to the client
 * as a download action. addTempFileCheck records a file id together with its entity and app in the
 * distributed cache, with an expiry.
 */
package kd.epm.eb.business.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.UrlUtil;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.business.billimpexp.col.ComboCol;
import kd.epm.eb.business.billimpexp.col.DateCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ImportAndExportUtil {

	/**
	 * Shared distributed cache; in this class only addTempFileCheck writes to it.
	 */
	private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("",new DistributeCacheHAPolicy(true,true));

	/**
	 * 导出多sheet
	 * @param fileName 文件名称（不需要加.xlsx）
	 * @param sheets 多少个Sheet
	 * @return url
	 */
	@SafeVarargs
	public static String export(String fileName,
								ThreeTuple<String, String[], List<String[]>>... sheets) {
		XSSFWorkbook workBook = new XSSFWorkbook();
		// One title style is created per workbook and reused for every header cell in every sheet.
		CellStyle titleCellStyle = WriteExcelUtil.createCellStype(workBook,
				IndexedColors.GREY_25_PERCENT.getIndex(), IndexedColors.BLACK.getIndex());
		for (ThreeTuple<String, String[], List<String[]>> sheet : sheets) {
			// item1 is the sheet name; POI rejects a second sheet with the same name, so tuples
			// need distinct names.
			XSSFSheet xssfSheet = workBook.createSheet(sheet.item1);
			// 创建标题
			XSSFRow row = xssfSheet.createRow(0);
			String[] rowsVal = sheet.item2;
			for (int i = 0 ; i < rowsVal.length; i++) {
				XSSFCell cell = row.createCell(i,CellType.STRING);
				cell.setCellValue(rowsVal[i]);
				cell.setCellStyle(titleCellStyle);
			}

			// 创建数据行
			List<String[]> datas = sheet.item3;
			// Data row i is written to sheet row i + 1 because row 0 holds the titles, e.g.
			// datas.get(0) lands in row 1. Each row writes only its own cells, so rows longer or
			// shorter than the header are kept as they are.
			for (int i = 0; i < datas.size(); i++) {
				String[] rowData = datas.get(i);
				row = xssfSheet.createRow(i + 1);
				for (int j = 0; j < rowData.length; j++) {
					XSSFCell cell = row.createCell(j,CellType.STRING);
					cell.setCellValue(rowData[j]);
				}
			}
		}
		try
		{
			// The checked IOException is rethrown as an unchecked KDException with the system
			// error code.
			return writeFile(workBook, fileName);
		}
		catch (IOException ex)
		{
			throw new KDException(ex, BosErrorCode.systemError, new Object[0]);
		}
	}

	/**
	 * 写入文件
	 * @param wb 工作簿
	 * @param fileName 文件名
	 * @param timeout 过期时间
	 * @return url
	 * @throws IOException
	 */
	public static String writeFile(Workbook wb, String fileName, int timeout) throws IOException
	{
		ByteArrayOutputStream outStream = null;
		ByteArrayInputStream inStream = null;
		try
		{
			outStream = new ByteArrayOutputStream();
			// The whole workbook is buffered in memory and then copied into a byte array for the
			// input stream that the temp-file cache reads.
			wb.write(outStream);
			outStream.flush();

			inStream = new ByteArrayInputStream(outStream.toByteArray());

			// The ".xlsx" suffix is added here, so callers pass the name without it; timeout is
			// handed straight to saveAsUrl.
			return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", inStream, timeout);
		}
		finally
		{
			if (outStream != null) {
				outStream.close();
			}
			if (inStream != null) {
				inStream.close();
			}
		}
	}
	/**
	 * 写入文件
	 * @param wb 工作簿
	 * @param fileName 文件名
	 * @return url
	 * @throws IOException
	 */
	public static String writeFile(Workbook wb, String fileName) throws IOException
	{
		// Uses a fixed timeout of 10000 for the cached file.
		return writeFile(wb,fileName,10000);
	}

	/**
	 * 加入到导出文件检查列表中
	 * @param url url
	 * @param entityNum 原实体标识
	 * @param appId 应用ID
	 * @param timoutSeconds 超时检查时间
	 */
	public static void addTempFileCheck(String url,String entityNum,String appId,int timoutSeconds) {

		// The file id is the "id" query parameter of the download URL. It becomes the key
		// "TempFileCheckId:<id>", and its JSON value {entityNum, appId} expires after
		// timoutSeconds.
		String fileId = UrlUtil.getParam(url, "id");
		Map<String,Object> refEntitiyMap = new HashMap<>(2);
		refEntitiyMap.put("entityNum", entityNum);
		refEntitiyMap.put("appId", appId);
		redisCache.put("TempFileCheckId:"+fileId, SerializationUtils.toJsonString(refEntitiyMap), timoutSeconds);
	}


	/**
	 * 导出
	 * @param fileName 文件名，此为xlsx，实际会+.xlsx
	 * @param entryKey 分录标识
	 * @param view
	 * @param ignoreCols 不需要导出的列
	 */
	public static void exportEntryData(String fileName, String entryKey, IFormView view, Set<String> ignoreCols) {

		EntryGrid entryGrid = (EntryGrid) view.getControl(entryKey);
		// With no selected rows the user gets a tip and no file is produced.
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows.length==0) {
			view.showTipNotification(ResManager.loadKDString("请先选择操作的行", "ImportAndExportUtil_2", "epm-eb-business"));
			return;
		}
		IDataModel dataModel = view.getModel();
		List<DynamicObject> selRows = new ArrayList<>(selectRows.length);
		// Each selected grid index is resolved to its row entity, keeping the selection order.
		for (int index : selectRows) {
			selRows.add(dataModel.getEntryRowEntity(entryKey, index));
		}
		exportEntryData( fileName,  entryKey, selRows,  view,ignoreCols);
	}

	/**
	 * 导出分录中的数据
	 * @param fileName 文件名，此为xlsx，实际会+.xlsx
	 * @param entryKey 分录标识
	 * @param entryRows 选中的行数据
	 * @param view
	 * @param ignoreCols 不需要导出的列
	 */
	public static void exportEntryData(String fileName, String entryKey, List<DynamicObject> entryRows, IFormView view, Set<String> ignoreCols) {
		// When CollectionUtils does not report the list as non-empty, the method returns without a
		// file or a message.
		if (!CollectionUtils.isNotEmpty(entryRows)) {
			return;
		}

		// Column configuration is built from the entry's entity type, with the columns in
		// ignoreCols excluded.
		BillColGroup entryColGroup = BillImpExpUtils.getColConfig(entryKey,
				(IDataEntityType) view.getModel().getDataEntityType().getAllEntities().get(entryKey), true, view, true, ignoreCols);
		Collection<ExcelCol> baseCols = entryColGroup.getBaseCols().values();
		// An entry with no exportable base columns also ends silently.
		if (baseCols.isEmpty()) {
			return;
		}
		// Combo and date columns are switched to their display settings before any value is read,
		// so the getVal calls below use them.
		baseCols.forEach(col->{
			if (col instanceof ComboCol) {
				((ComboCol) col).setShowTitle(true);
			}else 	if (col instanceof DateCol) {
				((DateCol) col).setFormat(true);
			}
		});
		// Titles follow the iteration order of baseCols, and the value loop uses the same order,
		// so headers and cells line up. Because baseCols is non-empty here, toArray returns an
		// array of exactly the right size with no trailing null.
		String[] titles = baseCols.stream().map(ExcelCol::getTitle).collect(Collectors.toList()).toArray(new String[1]);
		List<String[]> rowsVal = new ArrayList<>(entryRows.size());
		for (DynamicObject row : entryRows) {
			String[] rowVal = new String[baseCols.size()];
			int seq = 0;
			for (ExcelCol col : baseCols) {
				Object val = col.getVal(row);
				// Base-data values come back as a Pair, and only its second element is exported;
				// null values become empty strings.
				if (val instanceof Pair) {
					@SuppressWarnings("unchecked")
					Pair<String, String> baseDataVal = (Pair<String, String>) val;
					val = baseDataVal.p2;
				}
				rowVal[seq++] = val == null ? "" : val.toString();
			}
			rowsVal.add(rowVal);
		}
 		// All rows go into a single sheet named "sheet".
 		ThreeTuple<String, String[], List<String[]>>    rowsData  = new ThreeTuple<>("sheet", titles, rowsVal);
		String exportUrl = ImportAndExportUtil.export(fileName, rowsData);
		// Only a non-empty URL triggers the download action and the success message, which reports
		// the number of exported rows.
		if (StringUtils.isNotEmpty(exportUrl)) {
			view.getService(IClientViewProxy.class).addAction("download", exportUrl);
			view.showSuccessNotification(ResManager.loadKDString("成功引出%s行数据", "ImportAndExportUtil_1",
					"epm-eb-business", rowsVal.size()));
		}
	}
}
