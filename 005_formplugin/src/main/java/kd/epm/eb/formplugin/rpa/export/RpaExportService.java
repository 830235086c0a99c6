/*
 * Builds a downloadable zip for one RPA scheme: each organisation row in the scheme gets a file
 * name from the scheme's stored name format, then a workbook from EbReportDataService and INI text
 * from JqIniService. Each workbook and INI pair is packed into its own folder of an in-memory zip,
 * converted to .xls first when the scheme's file type asks for it. The zip is stored in the
 * temporary file cache. getExportUrl drives the whole flow; it also records the exported names in
 * the view's page cache and shows a tip when nothing could be exported.
 */
package kd.epm.eb.formplugin.rpa.export;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.dao.RpaSchemeDao;
import kd.epm.eb.business.rpa.entity.RpaScheme;
import kd.epm.eb.common.enums.JoinerTypeEnum;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.formplugin.report.excel.BgmReportExportFileRulePlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * RPA 方案导出服务类
 */
public class RpaExportService {

    private final static Log log = LogFactory.getLog(RpaExportService.class);

    /**
     * LOG 前缀标识
     */
    private static final String LOG_PREFIX = "RPA-EXPORT";

    /**
     * Holder-class singleton: the JVM creates the instance once, when getInstance first touches
     * this class, without explicit locking.
     */
    private static class InnerClass {
        private static final RpaExportService instance = new RpaExportService();
    }

    public static RpaExportService getInstance() {
        return InnerClass.instance;
    }

    private RpaExportService() {
    }

    /**
     * 获取 RPA 方案导出 URL
     *
     * @param rpaSchemeId RPA 方案 ID
     * @param formView    表单视图对象
     * @return Pair(key=[下载文件名称], val=[url])
     */
    public Pair<String, String> getExportUrl(long rpaSchemeId, IFormView formView) {
        // Map = (key=[组织ID], value=[组织对应的文件名称])
        Map<Long, String> orgAndFileName = getOrgAndFileName(rpaSchemeId);
        // One 17-digit timestamp, down to milliseconds, is shared by the zip name and every INI
        // file of this export.
        String downloadFileName = getDownloadFileName();

        // 要导出的 Excel 数据集合
        Map<String, Workbook> workbookMap = new HashMap<>(orgAndFileName.size());
        // Holds INI text under the same keys as workbookMap, so createZipFile can pair each file
        // with its workbook.
        Map<String, String> iniFileMap = new HashMap<>(orgAndFileName.size());
        // 导出的文件名称集合
        List<String> fileNames = new ArrayList<>(orgAndFileName.size());
        // HashMap iteration order is unspecified, so when two organisations share a base name,
        // which one keeps the plain name is not fixed.
        orgAndFileName.forEach((entityId, baseFileName) -> {
            // Example: organisations 101 and 102 both map to "Sales"; the first one stored keeps
            // "Sales" and the second becomes "Sales_102". Only names already stored are checked,
            // so a name whose workbook came back null does not force a suffix.
            String fileName = workbookMap.containsKey(baseFileName) ? baseFileName + "_" + entityId : baseFileName;
            Stopwatch stepStopwatch = Stopwatch.createStarted();
            // 导出时收集的浮动行区域信息
            Map<Long, Map<Integer, String>> floatRowRangeMap = new HashMap<>(16);
            // 获取 Excel 数据报表
            Workbook workbook = EbReportDataService.getInstance()
                    .createWorkbook(rpaSchemeId, entityId, fileName, floatRowRangeMap, formView);
            log.info(LOG_PREFIX + " createWorkbook fileName:{} cost:{}ms", fileName, stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
            // The same floatRowRangeMap instance goes first to createWorkbook and then to
            // createINIFile, so the workbook must be built before the INI. The reset makes the
            // next log show INI time only.
            stepStopwatch.reset().start();
            // Returning from the lambda skips only this organisation: it gets no INI and no entry
            // in fileNames.
            if (workbook == null) {
                return;
            }
            // The map is keyed by file name. A name already taken by an earlier organisation gets
            // the entity id appended above, so no entry is overwritten here.
            workbookMap.put(fileName, workbook);

            // 构建 INI 配置信息
            String iniContent = JqIniService.getInstance().createINIFile(rpaSchemeId, entityId, fileName, downloadFileName, floatRowRangeMap);
            log.info(LOG_PREFIX + " createINIFile fileName:{} cost:{}ms", fileName, stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
            iniFileMap.put(fileName, iniContent);

            // Names are added only after both parts exist, and in processing order; createZipFile
            // later writes its entries in this order.
            fileNames.add(fileName);
        });
        // Written before the empty check, so the cache receives "[]" when nothing was exported.
        formView.getPageCache().put("exportFileNames", JSONObject.toJSONString(fileNames));
        // Empty when the scheme has no organisation rows or every workbook came back null.
        if (MapUtils.isEmpty(workbookMap)) {
            formView.showTipNotification(ResManager.loadKDString("报表数据空，请先编制报表。", "RpaSchemeListPlugin_23",
                    "epm-eb-formplugin", new Object[]{}));
            return null;
        }

        // 生成压缩 zip 文件返回需要的结构
        Pair<String, String> zipFile = createZipFile(rpaSchemeId, workbookMap, iniFileMap, fileNames, downloadFileName);
        if (zipFile == null) {
            formView.showTipNotification(ResManager.loadKDString("导出内容为空，请确认方案配置了模板和组织。", "RpaSchemeListPlugin_21",
                    "epm-eb-formplugin", new Object[]{}));
        }
        return zipFile;
    }

    /**
     * 生成的下载文件名称
     *
     * @return 文件名称
     */
    private String getDownloadFileName() {
        // A new SimpleDateFormat is created on each call because instances are not thread-safe and
        // this service is a shared singleton.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }

    /**
     * 获取所有组织 Map<组织 id,组织对应的 Excel 名称>
     * |- entity.number
     * |- entity.name
     * |- period.number
     * |- period.name
     * |- datatype.number
     * |- datatype.name
     * |- version.number
     * |- version.name
     * |- fixvalue
     *
     * @param rpaSchemeId RPA 方案 ID
     * @return Map<组织id, 组织对应的 Excel 名称>
     */
    public Map<Long, String> getOrgAndFileName(long rpaSchemeId) {
        Map<Long, String> entityToFileNames = new HashMap<>(16);
        // Each row of the scheme's "entryentity" collection is one organisation to export.
        DynamicObject rpaScheme = RpaSchemeDao.getInstance().loadToDyObj(rpaSchemeId);
        DynamicObjectCollection entityList = (DynamicObjectCollection) rpaScheme.get("entryentity");

        // 文件名称信息
        Map<String, Object> nameFormat = getNameFormat(rpaScheme.getString("filename"));
        // The order of selectedFiled sets the order of the parts in the file name.
        List<BgmReportExportFileRulePlugin.FiledMember> selectedFiled = (List<BgmReportExportFileRulePlugin.FiledMember>) nameFormat.get("selectedFiled");
        String joiner = (String) nameFormat.get("joiner");
        String fixValue = (String) nameFormat.get("fixvalue");

        // 固定成员列信息
        String periodNumber = rpaScheme.getString("period.number");
        String periodName = rpaScheme.getString("period.name");
        String datatypeNumber = rpaScheme.getString("datatype.number");
        String datatypeName = rpaScheme.getString("datatype.name");
        String versionNumber = rpaScheme.getString("version.number");
        String versionName = rpaScheme.getString("version.name");
        entityList.forEach(entity -> {
            String entityNumber = entity.getString("entity.number");
            String entityName = entity.getString("entity.name");
            List<String> names = new ArrayList<>(10);
            for (BgmReportExportFileRulePlugin.FiledMember filedMember : selectedFiled) {
                String filedNumber = filedMember.getFiledNumber();
                String filedName;
                if ("fixvalue".equals(filedNumber)) {
                    filedName = fixValue;
                } else if ("entity.number".equals(filedNumber)) {
                    filedName = entityNumber;
                } else if ("entity.name".equals(filedNumber)) {
                    filedName = entityName;
                } else if ("period.number".equals(filedNumber)) {
                    filedName = periodNumber;
                } else if ("period.name".equals(filedNumber)) {
                    filedName = periodName;
                } else if ("datatype.number".equals(filedNumber)) {
                    filedName = datatypeNumber;
                } else if ("datatype.name".equals(filedNumber)) {
                    filedName = datatypeName;
                } else if ("version.number".equals(filedNumber)) {
                    filedName = versionNumber;
                } else if ("version.name".equals(filedNumber)) {
                    filedName = versionName;
                } else {
                    // An unknown field still adds an empty part. For example, [entity.name,
                    // unknown, period.name] gives entity name, joiner, joiner, period name, with
                    // nothing between the two joiners.
                    filedName = "";
                }
                names.add(filedName);
            }
            // Keyed by entity id, so a repeated organisation row overwrites the earlier one.
            // StringUtils.join writes null parts as empty strings.
            entityToFileNames.put(entity.getLong("entity.id"),
                    StringUtils.join(names, JoinerTypeEnum.getSignByIndex(joiner)));
        });
        return entityToFileNames;
    }


    /**
     * 获取保存到方案中的文件名称格式
     *
     * @param nameFormatInfo RPA 方案中记录文件名称格式相关信息的字符串
     * @return 文件名称格式类
     */
    private Map<String, Object> getNameFormat(String nameFormatInfo) {
        try {
            // Any failure here falls back to the default below, for example a missing or
            // unreadable stored format.
            return (Map<String, Object>) SerializationUtils.deSerializeFromBase64(nameFormatInfo);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // 未配置文件名格式默认设置组织名称
            Map<String, Object> rpaFile = new HashMap<>(4);
            // The default is a single entity.name part, so the file name is just the organisation
            // name; joiner "2" then never appears.
            List<BgmReportExportFileRulePlugin.FiledMember> fileFiled = Collections.singletonList(new BgmReportExportFileRulePlugin.FiledMember(
                    "entity.name", ResManager.loadKDString("组织名称", "BgmReportExportFileRulePlugin_04",
                    "epm-eb-formplugin", new Object[0]), true
            ));
            rpaFile.put("selectedFiled", fileFiled);
            rpaFile.put("joiner", "2");
            rpaFile.put("fixvalue", "");
            // "namesource" is not read by getOrgAndFileName.
            rpaFile.put("namesource", "filename");
            return rpaFile;
        }
    }

    /**
     * 创建要进行压缩的 zip 压缩包文件
     *
     * @param rpaSchemeId   RPA 方案 ID
     * @param workbookMap   Excel 的名称与 Workbook 数据对象的 Map
     * @param iniFileMap    Excel 的名称与初始化文件信息文本内容 Map
     * @param orgNameList   组织对应的 Excel 名称列表
     * @param downloadFileName 生成的 zip 文件名
     * @return Pair.of(生成的 zip 文件名, 生成的 zip 文件地址)
     */
    private Pair<String, String> createZipFile(long rpaSchemeId, Map<String, Workbook> workbookMap,
                                               Map<String, String> iniFileMap,
                                               List<String> orgNameList, String downloadFileName) {
        // The only path that returns null; write failures throw instead.
        if (CollectionUtils.isEmpty(orgNameList)) {
            return null;
        }
        Stopwatch totalStopwatch = Stopwatch.createStarted();
        // 创建文件
        RpaScheme rpaScheme = RpaSchemeDao.getInstance().loadToModel(rpaSchemeId);
        // The whole zip is built in memory, so memory use grows with the total size of all
        // workbooks.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // Entry names are encoded in UTF-8 so non-ASCII organisation names survive in the zip.
        ZipOutputStream zipOut = new ZipOutputStream(outStream, StandardCharsets.UTF_8);
        try {
            for (String orgName : orgNameList) {
                Stopwatch stepStopwatch = Stopwatch.createStarted();
                Workbook xssfWb = workbookMap.get(orgName);
                // Names with no workbook or no INI text are skipped rather than written as empty
                // entries.
                if (xssfWb == null) {
                    continue;
                }
                // 根据方案文件类型确定扩展名
                String excelExtension = RpaConstants.FileType.XLS.getValue().equals(rpaScheme.getFileType())
                        ? ".xls" : ".xlsx";
                String iniContent = iniFileMap.get(orgName);
                if (iniContent == null) {
                    continue;
                }
                // 完整的 Excel 压缩包文件名称
                String excelName = orgName + "/" + orgName + excelExtension;
                String iniFileName = orgName + "/" + orgName + ".ini";
                // 将 Excel 添加到 zip 中去的逻辑实现
                try {
                    // 根组织名称文件夹
                    zipOut.putNextEntry(new ZipEntry(orgName + "/"));

                    // 创建一个新的excel
                    zipOut.putNextEntry(new ZipEntry(excelName));
                    ByteArrayOutputStream excelOutput = new ByteArrayOutputStream();
                    if (RpaConstants.FileType.XLS.getValue().equals(rpaScheme.getFileType())) {
                        // 输出为 xls 文件
                        Workbook hssfWb = WorkbookFactory.create(false);
                        if (xssfWb instanceof XSSFWorkbook) {
                            ExcelUtils.xlsx2xls((XSSFWorkbook) xssfWb, (HSSFWorkbook) hssfWb);
                        }
                        if (xssfWb instanceof SXSSFWorkbook) {
                            ExcelUtils.xlsx2xls((SXSSFWorkbook) xssfWb, (HSSFWorkbook) hssfWb);
                        }
                        // The elapsed time starts with this organisation's loop step, so it
                        // includes more than the conversion.
                        log.info(LOG_PREFIX + " xlsx2xls cost:{}ms", stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
                        hssfWb.write(excelOutput);
                    } else {
                        xssfWb.write(excelOutput);
                    }
                    // The workbook is first written to a byte array and then copied into the zip
                    // entry in 1 KB chunks.
                    excelOutput.flush();
                    byte[] buf = new byte[1024];
                    ByteArrayInputStream excelInput = new ByteArrayInputStream(excelOutput.toByteArray());
                    int readLen;
                    while ((readLen = excelInput.read(buf)) != -1) {
                        zipOut.write(buf, 0, readLen);
                    }
                    zipOut.closeEntry();
                    excelInput.close();

                    // 创建一个新的INI文件配置文件
                    zipOut.putNextEntry(new ZipEntry(iniFileName));
                    byte[] buf2 = new byte[1024];
                    ByteArrayInputStream iniInput = new ByteArrayInputStream(
                            iniContent.getBytes(Charset.forName("GBK")));
                    while ((readLen = iniInput.read(buf2)) != -1) {
                        zipOut.write(buf2, 0, readLen);
                    }
                    zipOut.closeEntry();
                    iniInput.close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    // Rethrown so the outer handler turns it into a KDBizException; the error is
                    // therefore logged twice.
                    throw e;
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Any failure aborts the whole export, and the exception message is appended to the
            // business error.
            throw new KDBizException("system is error, please call manager." + e.getMessage());
        } finally {
            // zipOut.close writes the zip's central directory into outStream. Closing a
            // ByteArrayOutputStream has no effect, so that write still lands and toByteArray below
            // sees a complete archive.
            try {
                outStream.close();
                zipOut.close();
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
        // Reached only when every entry was written; the bytes are stored under the timestamp name
        // plus ".zip".
        ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());

        // 保存为临时文件并获取下载地址
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(downloadFileName + ".zip", inStream, 10000);
        log.info(LOG_PREFIX + " ZipFile cost:{}ms", totalStopwatch.elapsed(TimeUnit.MILLISECONDS));
        // The returned key is the name without ".zip"; the value is the cache download URL.
        return Pair.of(downloadFileName, url);
    }


}
