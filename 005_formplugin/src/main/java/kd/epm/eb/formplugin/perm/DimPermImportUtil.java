/*
 * Lays out the localized header rows of a dimension-member permission import workbook, and turns
 * permission records into the string, map and Y/N forms used around that sheet. transSheetName and
 * buildDimensionColumn both write labels from getLocalName onto row 4 of the sheet, through the
 * shared FileImportUtils helper. Their layout is three user columns, then one four-column block
 * per "#"-separated dimension starting at column 3, then the include, read, write and give
 * columns. getMemberStr and getPermMap read one DynamicObject into a member key string and a
 * permission map. validLevel, with findAllIndex, compares two level codes character by character
 * to decide a parent or child relation.
 */
package kd.epm.eb.formplugin.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 维度成员权限导入的工具类
 *
 */
public class DimPermImportUtil {

    /**
     * The only field, used for every row and cell lookup and for cell tips; the class keeps no
     * other state between calls.
     */
    private final  FileImportUtils fileImportUtils = FileImportUtils.getInstance();
    /**
     * Builds a fresh instance on every call instead of sharing one, so callers never share a
     * helper reference.
     */
    public static DimPermImportUtil getInstance() {
        return new DimPermImportUtil();
    }

    /**
     * Writes only the header labels and column widths on row 4 and no data rows. For dimensionStr
     * "A#B" the blocks take columns 3-6 and 7-10, and include, read, write and give land on
     * columns 11-14.
     */
    public void buildDimensionColumn(String dimensionStr, XSSFSheet sheetAt) {
        String[] split = dimensionStr.split("#");
        //行
        XSSFRow columnTitleRow = fileImportUtils.getRow(sheetAt,4);
        //列
        int index = 3;
        // Each pass advances index by four: number and name get width 3500, and the wider member
        // or property number and name columns get 6500.
        for(int i = 0;i < split.length;i++) {
            sheetAt.setColumnWidth(index,3500);
            XSSFCell dimensionNumberInfo = fileImportUtils.getCell(columnTitleRow,index++);
            sheetAt.setColumnWidth(index,3500);
            XSSFCell dimensionNameInfo = fileImportUtils.getCell(columnTitleRow,index++);
            sheetAt.setColumnWidth(index,6500);
            XSSFCell memberOrPropNumberInfo = fileImportUtils.getCell(columnTitleRow,index++);
            sheetAt.setColumnWidth(index,6500);
            XSSFCell memberOrPropNameInfo = fileImportUtils.getCell(columnTitleRow,index++);
            dimensionNumberInfo.setCellValue(getLocalName("dimensionNumber"));
            dimensionNameInfo.setCellValue(getLocalName("dimensionName"));
            memberOrPropNumberInfo.setCellValue(getLocalName("membOrPropNumber"));
            memberOrPropNameInfo.setCellValue(getLocalName("membOrPropName"));
        }
        // index now points just past the last dimension block; the last getCell below does not
        // increment it, so give stays on the fourth permission column.
        sheetAt.setColumnWidth(index,2500);
        XSSFCell includeInfo = fileImportUtils.getCell(columnTitleRow,index++);
        sheetAt.setColumnWidth(index,2500);
        XSSFCell readInfo = fileImportUtils.getCell(columnTitleRow,index++);
        sheetAt.setColumnWidth(index,2500);
        XSSFCell writeInfo = fileImportUtils.getCell(columnTitleRow,index++);
        sheetAt.setColumnWidth(index,2500);
        XSSFCell giveInfo = fileImportUtils.getCell(columnTitleRow,index);
        includeInfo.setCellValue(getLocalName("include"));
        readInfo.setCellValue(DimMembPermType.READ.getName());
        writeInfo.setCellValue(DimMembPermType.WRITE.getName());
        giveInfo.setCellValue(DimMembPermType.GIVE.getName());

    }

    /**
     *  首行名称
     * @param type
     * @return
     */
    public String getLocalName(String type) {
        // Any key not listed falls through to the default branch and keeps this initial empty
        // value, so callers get an empty label rather than null.
        String name = "";
        switch (type){
            // 体系
            case "model" : name = ResManager.loadKDString("体系*","DimMembPermImportPlugin_29","epm-eb-formplugin");break;
            // 业务模型
            case "bizModel" : name = ResManager.loadKDString("业务模型*","DimMembPermImportPlugin_30","epm-eb-formplugin");break;
            // 授权维度
            case "dimension" : name = ResManager.loadKDString("授权维度*","DimMembPermImportPlugin_31","epm-eb-formplugin");break;
            // 用户
            case "user" : name = ResManager.loadKDString("用户","DimMembPermImportPlugin_32","epm-eb-formplugin");break;
            // 用户组
            case "userGroup" : name = ResManager.loadKDString("用户组","DimMembPermImportPlugin_33","epm-eb-formplugin");break;
            // 用户类型
            case "userType" : name = ResManager.loadKDString("用户类型*","DimMembPermImportPlugin_34","epm-eb-formplugin");break;
            // 用户编码
            case "userNumber" : name = ResManager.loadKDString("编码*","DimMembPermImportPlugin_38","epm-eb-formplugin");break;
            // 维度编码
            case "dimensionNumber" : name = ResManager.loadKDString("维度编码*","DimMembPermImportPlugin_39","epm-eb-formplugin");break;
            // 维度成员编码
            case "memberNumber" : name = ResManager.loadKDString("维度成员编码*","DimMembPermImportPlugin_40","epm-eb-formplugin");break;
            // 包含下级
            case "include" : name = ResManager.loadKDString("包含下级","DimMembPermImportPlugin_41","epm-eb-formplugin");break;
            // 维度名称
            case "dimensionName" : name = ResManager.loadKDString("维度名称","DimMembPermImportPlugin_50","epm-eb-formplugin");break;
            // 维度成员编码/属性编码
            case "membOrPropNumber" : name = ResManager.loadKDString("维度成员编码/属性编码*","DimMembPermImportPlugin_56","epm-eb-formplugin");break;
            // 维度成员/属性名称
            case "membOrPropName" : name = ResManager.loadKDString("维度成员/属性名称","DimMembPermImportPlugin_57","epm-eb-formplugin");break;
            default: break;
        }
        return name;
    }

    /**
     *  填充字段为导入前国际化的示例字段
     */
    public void transSheetName(XSSFWorkbook sheets, String permType, String dimensionStr) {
        //sheet
        XSSFSheet sheetAt = sheets.getSheetAt(0);
        // Row 0 holds the model label in column 0 and a legend in columns 6-8 explaining the Y/N
        // values that translateToString produces.
        XSSFRow row0 = fileImportUtils.getRow(sheetAt,0);
        XSSFCell modelCell = fileImportUtils.getCell(row0,0);
        //第0行：体系 Y:有权，N:无权，其他:不处理
        modelCell.setCellValue(getLocalName("model"));
        XSSFCell yCell = fileImportUtils.getCell(row0,6);
        yCell.setCellValue(String.format("Y:%s", ResManager.loadKDString("有权","DimMembPermImportPlugin_46","epm-eb-formplugin")));
        // The "N" entry is written only for member permissions; the manage layout shows just the Y
        // and "other" entries.
        if ("member".equals(permType)) {
            XSSFCell nCell = fileImportUtils.getCell(row0,7);
            nCell.setCellValue(String.format("N:%s", ResManager.loadKDString("无权","DimMembPermImportPlugin_47","epm-eb-formplugin")));
        }
        XSSFCell otherCell = fileImportUtils.getCell(row0,8);
        otherCell.setCellValue(ResManager.loadKDString("其他:不处理","DimMembPermImportPlugin_48","epm-eb-formplugin"));
        // 行 4
        XSSFRow row4 = fileImportUtils.getRow(sheetAt,4);
        //列 0,1,2,
        XSSFCell userInfo = fileImportUtils.getCell(row4,0);
        userInfo.setCellValue(getLocalName("userType"));
        XSSFCell userCell = fileImportUtils.getCell(row4,1);
        userCell.setCellValue(getLocalName("userNumber"));
        XSSFCell userGroupCell = fileImportUtils.getCell(row4,2);
        userGroupCell.setCellValue(ResManager.loadKDString("名称","DimMembPermImportPlugin_49","epm-eb-formplugin"));
        // dimensionStr is read only in this branch, so it must be non-null here; the manage branch
        // ignores it.
        if("member".equals(permType)) {
            int dimStartIndex = 1;
            // With a "#" combination, every dimension gets its own four-column block, and
            // dimStartIndex becomes the block count. For "A#B#C" the blocks start at columns 3, 7
            // and 11.
            if (dimensionStr.contains("#")) {
                String[] split = dimensionStr.split("#");
                dimStartIndex = split.length;
                for(int i = 1 ; i <= split.length;i++) {
                    XSSFCell dimNumberCell = fileImportUtils.getCell(row4,3 + (i - 1) * 4);
                    dimNumberCell.setCellValue(getLocalName("dimensionNumber"));
                    XSSFCell dimNameCell = fileImportUtils.getCell(row4,4 + (i - 1) * 4);
                    dimNameCell.setCellValue(ResManager.loadKDString("维度名称","DimMembPermImportPlugin_50","epm-eb-formplugin"));
                    XSSFCell dimMemberNumberCell = fileImportUtils.getCell(row4,5 + (i - 1) * 4);
                    dimMemberNumberCell.setCellValue(getLocalName("membOrPropNumber"));
                    fileImportUtils.setCellTips(dimMemberNumberCell,ResManager.loadKDString("如果是属性成员，编码格式为属性编码!属性值编码","DimMembPermImportPlugin_67","epm-eb-formplugin"));
                    XSSFCell dimMemberNameCell = fileImportUtils.getCell(row4,6 + (i - 1) * 4);
                    dimMemberNameCell.setCellValue(getLocalName("membOrPropName"));
                }
            } else {
                // With a single dimension only column 5 is relabelled and given its tip; columns
                // 3, 4 and 6 keep whatever the sheet already holds.
                XSSFCell dimMemberNumberCell = fileImportUtils.getCell(row4,5);
                dimMemberNumberCell.setCellValue(getLocalName("membOrPropNumber"));
                // 鼠标移动时，提示信息
                fileImportUtils.setCellTips(dimMemberNumberCell,ResManager.loadKDString("如果是属性成员，编码格式为属性编码!属性值编码","DimMembPermImportPlugin_67","epm-eb-formplugin"));
            }

            XSSFRow row1 = fileImportUtils.getRow(sheetAt,1);
            XSSFCell bizModelCell = fileImportUtils.getCell(row1,0);
            bizModelCell.setCellValue(getLocalName("bizModel"));
            XSSFRow row2 = fileImportUtils.getRow(sheetAt,2);
            XSSFCell dimensionCell = fileImportUtils.getCell(row2,0);
            dimensionCell.setCellValue(getLocalName("dimension"));
            fileImportUtils.setCellTips(dimensionCell,ResManager.loadKDString("多个维度之间用英文逗号隔开，维度组合只能单个引入，维度组合中多个维度用#连接",
                    "DimMembPermImportPlugin_52","epm-eb-formplugin"));
            // Shifts the permission columns right by four for each extra dimension. With two
            // dimensions, (2 - 1) * 4 = 4 moves include from 7 to 11 and give from 10 to 14,
            // matching buildDimensionColumn.
            XSSFCell includeCell = fileImportUtils.getCell(row4,7 + (dimStartIndex - 1) * 4);
            includeCell.setCellValue(getLocalName("include"));
            XSSFCell readCell = fileImportUtils.getCell(row4,8 + (dimStartIndex - 1) * 4);
            readCell.setCellValue(DimMembPermType.READ.getName());
            XSSFCell writeCell = fileImportUtils.getCell(row4,9 + (dimStartIndex - 1) * 4);
            writeCell.setCellValue(DimMembPermType.WRITE.getName());
            XSSFCell giveCell = fileImportUtils.getCell(row4,10 + (dimStartIndex - 1) * 4);
            giveCell.setCellValue(DimMembPermType.GIVE.getName());
        } else if("manage".equals(permType)) {
            // The manage layout always has exactly one dimension block in columns 3-6, followed by
            // a single manage column at 7.
            XSSFCell dimNumberCell = fileImportUtils.getCell(row4,3);
            dimNumberCell.setCellValue(getLocalName("dimensionNumber"));
            XSSFCell dimNameCell = fileImportUtils.getCell(row4,4);
            dimNameCell.setCellValue(ResManager.loadKDString("维度名称","DimMembPermImportPlugin_50","epm-eb-formplugin"));
            XSSFCell dimMemberNumberCell = fileImportUtils.getCell(row4,5);
            dimMemberNumberCell.setCellValue(getLocalName("membOrPropNumber"));
            // 鼠标移动时，提示信息
            fileImportUtils.setCellTips(dimMemberNumberCell,ResManager.loadKDString("如果是属性成员，编码格式为属性编码!属性值编码","DimMembPermImportPlugin_67","epm-eb-formplugin"));
            XSSFCell dimMemberNameCell = fileImportUtils.getCell(row4,6);
            dimMemberNameCell.setCellValue(getLocalName("membOrPropName"));
            XSSFCell manageCell = fileImportUtils.getCell(row4,7);
            manageCell.setCellValue(DimMembPermType.MANAGER.getName());
        }
    }

    /**
     * 数据格式转换
     * @param dynamicObject
     */
    public String getMemberStr(DynamicObject dynamicObject,String dimensionStr) {
        StringBuilder builder = new StringBuilder();
        // One segment per "#"-separated dimension; the i-th dimension is read from the memberid
        // and ismember properties suffixed with i, so the object must carry those properties for
        // every index.
        String[] split = dimensionStr.split("#");
        for (int i = 0;i < split.length;i++){
            long memberId = dynamicObject.getLong("memberid" + i);
            boolean memberMember = dynamicObject.getBoolean("ismember" + i);
            // Each segment is "memberId!category_", where category is the Member index when
            // ismember is true and the Property index otherwise.
            builder.append(memberId).append("!").append(memberMember ? RangeF7PropertyCataEnum.Member.getIndex() : RangeF7PropertyCataEnum.Property.getIndex()).append("_");
        }
        // Drops the trailing "_" added after the last segment. For two dimensions the result is
        // "id0!c0_id1!c1".
        return builder.substring(0,builder.length() - 1);
    }

    public Map<String,Boolean>  getPermMap(DynamicObject dynamicObject,String dimensionStr,String permType) {
        Map<String,Boolean> map;
        // A manage record gets one "manage" entry. parseBoolean yields true only for the text
        // "true" in any letter case, so a null or other value gives false.
        if("manage".equals(permType)) {
            map = new HashMap<>(1);
            String manage = dynamicObject.getString(DimMembPermType.MANAGER.getBoxKey());
            map.put("manage",Boolean.parseBoolean(manage));
        } else {
            map = new HashMap<>(4);
            // Member records get four entries keyed extends, read, write and give, each cast
            // directly from the stored value.
            map.put("extends",(Boolean)dynamicObject.get(DimMembPermType.DATAPERMEXTENDS.getBoxKey()));
            map.put("read",(Boolean)dynamicObject.get(DimMembPermType.READ.getBoxKey()));
            map.put("write",(Boolean)dynamicObject.get(DimMembPermType.WRITE.getBoxKey()));
            map.put("give",(Boolean)dynamicObject.get(DimMembPermType.GIVE.getBoxKey()));
        }
        return map;

    }

    /**
     *  转换下类型
     * @param value
     * @return
     */
    public String translateToString(Boolean value) {
        // Maps TRUE to "Y" and FALSE to "N", matching the legend that transSheetName writes in row
        // 0.
        if(Boolean.TRUE.equals(value)){
            return "Y";
        }
        if(Boolean.FALSE.equals(value)){
            return "N";
        }
        // A null flag stays null instead of becoming "N".
        return null;
    }


    /**
     * 查找 ref 在 currentCode 中出现的所有位置
     * @param currentCode
     * @param ref
     */
    public List<Integer> findAllIndex(String currentCode,String ref) {
        List<Integer> list = new ArrayList<>(10);
        int index = -1;
        // Each search restarts one character after the previous hit, so overlapping matches count.
        // "aaa" with ref "aa" gives [0, 1], and "1002003" with ref "0" gives [1, 2, 4, 5].
        while ((index = currentCode.indexOf(ref,index + 1)) != -1) {
            list.add(index);
        }
        return list;
    }

    /**
     * 按层级编码判断上下级关系
     * @param currentCode
     * @param compareCode
     * @param validationType all,parent,child
     * @param propList
     * @param propFlag
     * @return
     */
    public boolean validLevel(String currentCode,String compareCode,String validationType,List<Integer> propList,boolean propFlag) {
        // With "all", two identical codes are not counted as related, so the method returns false
        // before any comparison.
        boolean all = "all".equals(validationType);
        if (all && currentCode.equals(compareCode)) {
            return false;
        }
        char[] codeA = currentCode.toCharArray();
        char[] codeB = compareCode.toCharArray();


        boolean isChild = "child".equals(validationType);
        boolean currentChild = false;
        boolean currentParent = false;
        // When propFlag is set, the positions of '0' in compareCode must be exactly the positions
        // in propList (same count, and no position missing from propList); otherwise the codes are
        // treated as unrelated.
        if (propFlag) {
            List<Integer> comparePropList = findAllIndex(compareCode,"0");
            if (propList.size() != comparePropList.size()) {
                return false;
            }
            comparePropList.removeAll(propList);
            if (CollectionUtils.isNotEmpty(comparePropList)) {
                return  false;
            }
        }
        // Only the first differing character decides: a larger character in currentCode marks it
        // the parent, a larger one in compareCode marks it the child. The loop runs over
        // currentCode's length, so compareCode must be at least that long.
        for (int i = 0; i < codeA.length; i++) {
            char a = codeA[i];
            char b = codeB[i];
            if (a > b) {
                currentParent = true;
                break;
            }
            if ( b > a) {
                currentChild = true;
                break;
            }
        }
        // For "child", and for "all", compareCode sorting higher at the first difference gives
        // true. Example: "12" against "13" differs at index 1 with '2' < '3', so currentChild is
        // set.
        if (all || isChild) {
            if (currentChild) {
                return true;
            }
        }
        // "child" without currentChild returns false here. Any other type, such as "parent",
        // returns true only when currentParent is set. For "all", codes that match over
        // currentCode's whole length end up false.
        if (!all && isChild || !currentParent) {
            return false;
        }
        return true;
    }
}
