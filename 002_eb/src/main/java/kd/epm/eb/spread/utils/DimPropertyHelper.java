/*
 * Writes, refreshes and clears the custom-property cells that sit beside dimension members in a
 * spreadsheet template area, and maps header positions to dimension and property numbers. Each
 * property cell keeps its state in user-object keys (isproperty, dimnum, memnum, memname, typenum,
 * typename, properytnum). setCellProperty and setPropertyCellUserObject write those keys, the
 * reset methods blank them, and getUpdatePropertyCells reads them back. Refreshing runs
 * getPropertyDimMap to gather member numbers per dimension, then getNewPropertyDimMap to load
 * their values through queryMembersCustomProperties, and then rewrites each cell's text in the
 * chosen display format. The other helpers build header index maps, field keys and validation
 * messages for deleting properties and setting up templates.
 */
package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class DimPropertyHelper {

    public static final String CACHE_DIMPROPERTYSELECTED="CacheDimPropertySelected";


    /**
     * Fills the property cells for one member of dimension dimNum at (r, c) and returns a new
     * ECell for each one written. For a row partition the cell stays on row r and takes the
     * property's header index as its column. Otherwise it stays on column c and takes that index
     * as its row. Properties of the dimension with no matching header are skipped.
     */
    public static List<ECell> setCellProperty(int r, int c, String dimNum, Member member,
                                              MultiAreaManager multiAreaManager, List<PropertyObj> memEntitys,
                                              Boolean isRowPartition,int memberDisplayType) {
        List<ECell> ecellResult = new ArrayList<>();
        // A null dimension or manager, a missing property map or sheet, or a dimension with no
        // configured properties all give an empty list rather than an error.
        if(dimNum == null || multiAreaManager == null) return ecellResult;
        Map<String, List<PropertyObj>> propertyMap = multiAreaManager.getDimPropertys();
        ISheet eSheet = multiAreaManager.getData().getDataSheet();
        if(propertyMap == null || eSheet == null) return ecellResult;
        if(!propertyMap.containsKey(dimNum)) return ecellResult;
        Map<String, PropertyObj> memEntityMap = new HashMap(16);
        if(memEntitys != null) {
            // Keyed by property number; Collectors.toMap throws IllegalStateException if two
            // entries share a number.
            memEntityMap = memEntitys.stream().collect(Collectors.toMap(each -> each.getNumber(), each -> each));
        }
        List<IHeaderInfo> headers;
        if(isRowPartition) {
            headers = multiAreaManager.getRowHeaders();
        } else {
            headers = multiAreaManager.getColHeaders();
        }
        // Only Property headers whose reference dimension is dimNum are included, so properties of
        // other dimensions in the same header line are not written here.
        Map<String, Integer> propPosMap = getPropPosMap(headers, dimNum);
        ECell propertyCell;
        for (PropertyObj property : propertyMap.get(dimNum)) {
            Integer index = propPosMap.get(property.getNumber());
            if(index == null) continue;
            if(isRowPartition) {
                propertyCell = eSheet.getECell(r, index);
            } else {
                propertyCell = eSheet.getECell(index, c);
            }
            // Stays empty when the member has no value for this property, so the cell's
            // properytnum key is blanked as well.
            String propertyNum = "";
            // A null member is recorded with an empty member number, which getUpdatePropertyCells
            // later treats as empty and skips.
            String memNum = (member == null) ? "" : member.getNumber();
            if(memEntityMap.containsKey(property.getNumber())) {
                List<PropertyMemObj> memPropertys = memEntityMap.get(property.getNumber()).getPropertyValueEntries();
                if(memPropertys != null && memPropertys.size() > 0) {
                    // Only the first value entry is shown; queryMembersCustomProperties builds
                    // each PropertyObj with exactly one entry.
                    PropertyMemObj propertyMemObj = memPropertys.get(0);
                    // Display formats, for property Color with value RED named Red: NUMBER gives
                    // Color#RED, SIMNAMENUMBER or NAMEANDNUMBER gives Red Color#RED, and any other
                    // type gives Red.
                    if(MemberDisplayTypeEnum.NUMBER.getIndex()==memberDisplayType){
                        propertyCell.setValue(property.getNumber() + "#" +propertyMemObj.getNumber());
                    }else{
                        if(MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex()==memberDisplayType
                                || MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex()==memberDisplayType) {
                            propertyCell.setValue(propertyMemObj.getName() + " "+property.getNumber() + "#" + propertyMemObj.getNumber());
                        } else {
                            propertyCell.setValue(propertyMemObj.getName());
                        }
                    }
                    propertyNum = memPropertys.get(0).getNumber();
                } else {
                    propertyCell.setValue(null);
                }
            } else {
                propertyCell.setValue(null);
            }

            // Must run after the value is set, because setPropertyCellUserObject copies the cell's
            // current value into memname.
            setPropertyCellUserObject(propertyCell, dimNum, memNum, property.getNumber(), property.getName(), propertyNum);
            // A new ECell is returned for each property rather than the sheet cell itself.
            ECell cell = createCell(propertyCell);
            ecellResult.add(cell);
        }
        return ecellResult;
    }

    /**
     * 将维度成员的属性值写入属性列对应的单元格维度成员
     * @param cellDimMembers
     */
    public static void setCellDimMember(String dimNum, Map<String, Integer> propIndexes,
                                        Map<String, List<PropertyObj>> propertyMap, List<PropertyObj> memEntitys,
                                        List<CellDimMember> cellDimMembers) {
        // Overwrites, in place, the entries of cellDimMembers at each property's index with a
        // property member string typeNum#valueNum, e.g. Color#RED, or Color# when the member has
        // no value. propIndexes and propertyMap must be non-null and every index must lie within
        // cellDimMembers, since List.set throws otherwise.
        if (cellDimMembers != null && propertyMap.containsKey(dimNum)) {
            Map<String, PropertyObj> memEntityMap = new HashMap(16);
            if(memEntitys != null) {
                memEntityMap = memEntitys.stream().collect(Collectors.toMap(each -> each.getNumber(), each -> each));
            }
            Integer index = null;
            for (PropertyObj property : propertyMap.get(dimNum)) {
                // The assignment inside the condition looks up the index, and the check skips null
                // properties and properties that have no position in this header line.
                if(property == null || (index = propIndexes.get(property.getNumber())) == null) continue;
                String propertyNum = "";
                if(memEntityMap.containsKey(property.getNumber())) {
                    List<PropertyMemObj> memPropertys = memEntityMap.get(property.getNumber()).getPropertyValueEntries();
                    if(memPropertys != null && memPropertys.size() > 0) {
                        propertyNum = memPropertys.get(0).getNumber();
                    }
                }
                String memStr = String.format("%s#%s", property.getNumber(), propertyNum);
                CellDimMember cellProperty = new CellDimMember(true, memStr);
                cellProperty.setProperty(true);
                cellDimMembers.set(index, cellProperty);
            }
        }
    }

    /**
     * 清空属性列单元格的UserObject 信息
     */
    public static  void  resetPropertyCellUserObject(List<ECell> cells)
    {
        // Clears the value and the identity keys but leaves isproperty and memname, so
        // checkPropertyCell still reports the cell as a property cell, while
        // getUpdatePropertyCells skips it because its dimnum is empty.
        if(cells == null) return;
        for (ECell cell:cells
             ) {
            if(cell == null) continue;
            cell.setValue(null);
            cell.setUserObject("dimnum","");
            cell.setUserObject("memnum","");
            cell.setUserObject("typenum","");
            cell.setUserObject("typename","");
            cell.setUserObject("properytnum","");
        }
    }

    /**
     * 清空指定维度属性列单元格的UserObject 信息
     */
    public static  void  resetPropertyCellUserObject(String dimNumber, List<ECell> cells)
    {
        if(cells == null || dimNumber == null) return;
        for (ECell cell:cells
        ) {
            if(cell == null) continue;
            // Only cells whose dimnum equals dimNumber are cleared; cells of other dimensions keep
            // their contents.
            if(dimNumber.equals(cell.getUserObject("dimnum"))) {
                cell.setValue(null);
                cell.setUserObject("dimnum", "");
                cell.setUserObject("memnum", "");
                cell.setUserObject("typenum", "");
                cell.setUserObject("typename", "");
                cell.setUserObject("properytnum", "");
            }
        }
    }

    /**
     * Marks a cell as a property cell and records the dimension, member and property type it
     * shows. typeNum is the property number and propertyNum the selected value number. memname
     * stores the cell's current value, so the value must be set first.
     */
    public static void setPropertyCellUserObject(ECell propertyCell, String dimNum, String memNum, String typeNum,
                                       String typeName, String propertyNum) {
        if(propertyCell == null) return;
        propertyCell.setUserObject("isproperty", "1");
        propertyCell.setUserObject("dimnum", dimNum);
        propertyCell.setUserObject("memnum", memNum);
        propertyCell.setUserObject("memname", propertyCell.getValue());
        propertyCell.setUserObject("typenum", typeNum);
        propertyCell.setUserObject("typename", typeName);
        propertyCell.setUserObject("properytnum", propertyNum);
    }

    /**
     * Builds a new ECell with the row, column and value of the given cell and passes it whatever
     * getUserObject returns; the argument must not be null.
     */
    public static ECell createCell(ECell cell)
    {
        ECell eCell = new ECell();
        eCell.setRow(cell.getRow());
        eCell.setCol(cell.getCol());
        eCell.setValue(cell.getValue());
        eCell.setUserObject(cell.getUserObject());
        return eCell;
    }



    /**
     * Collects, for each dimension found in property cells, the distinct member numbers those
     * cells refer to. For example, cells for Entity/E1, Entity/E1 and Entity/E2 give Entity ->
     * [E1, E2]. Cells lacking dimnum or memnum are ignored, and ecellLists itself must be
     * non-null.
     */
    public static Map<String, List<String>> getPropertyDimMap(List<List<ECell>> ecellLists){
        Map<String, Set<String>> result = new HashMap<>(16);
        String dimnum = "";
        String memnum = "";
        Boolean isPropertyCell;
        for (List<ECell> cellList: ecellLists
             ) {
            if(cellList == null || cellList.size() == 0) continue;
            for (ECell cell:cellList
                 ) {
                if(cell == null) continue;
                isPropertyCell = checkPropertyCell(cell);
                if(!isPropertyCell) continue;

                if(cell.getUserObject("dimnum") == null || cell.getUserObject("memnum") == null) continue;
                dimnum = cell.getUserObject("dimnum").toString();
                memnum = cell.getUserObject("memnum").toString();
                if(result.containsKey(dimnum)) {
                    result.get(dimnum).add(memnum);
                } else {
                    Set<String> memList = new HashSet<String>();
                    memList.add(memnum);
                    result.put(dimnum, memList);
                }
            }
        }
        // Each set becomes a list for the query methods; list order is not fixed because it comes
        // from a HashSet.
        Map<String, List<String>> resultMap = result.entrySet().stream().collect(Collectors.toMap(kv -> kv.getKey(),
                kv -> kv.getValue().stream().collect(Collectors.toList())));
        return resultMap;
    }

    /**
     * Runs one member query per dimension and returns dimension number -> member number ->
     * properties, the shape getMatchPropertyObj expects. Null or empty input returns an empty map
     * without querying.
     */
    public static Map<String, Map<String, List<PropertyObj>>> getNewPropertyDimMap(Map<String, List<String>> dimMap, long modelId){
        Map<String, Map<String, List<PropertyObj>>> propertyMap = new HashMap<>(16);
        if(dimMap == null || dimMap.size() == 0) return propertyMap;
        for (Map.Entry<String, List<String>> kvPair : dimMap.entrySet() ) {
            Map<String, List<PropertyObj>> memEntitys = queryMembersCustomProperties(kvPair.getValue(), modelId, kvPair.getKey());
            propertyMap.put(kvPair.getKey(), memEntitys);
        }
        return propertyMap;
    }

    /**
     * Gathers members from the property cells, loads their current property values for modelId,
     * and rewrites the cells in memberDisplayType format.
     */
    public static List<ECell> getUpdatePropertyCells(List<List<ECell>> ecellLists, long modelId,int memberDisplayType) {
        Map<String, List<String>> dimMap = getPropertyDimMap(ecellLists);
        Map<String, Map<String, List<PropertyObj>>> propertyMap = getNewPropertyDimMap(dimMap, modelId);
        return getUpdatePropertyCells(ecellLists, propertyMap,memberDisplayType);
    }

    /**
     * Rewrites each property cell in place and returns every cell it touched, whether or not a
     * value was found. Cells with empty dimnum or memnum, or with no typenum, are left untouched
     * and are not returned.
     */
    public static List<ECell> getUpdatePropertyCells(List<List<ECell>> ecellLists, Map<String, Map<String, List<PropertyObj>>> propertyMap,int memberDisplayType) {
        List<ECell> updateECells = new ArrayList<ECell>(16);
        String dimnum = "";
        String memnum = "";
        String typenum = "";
        String oldMemnum = "";
        Boolean isPropertyCell;
        for (List<ECell> cellList: ecellLists
        ) {
            if(cellList == null || cellList.size() == 0) continue;
            for (ECell cell:cellList
            ) {
                if(cell == null) continue;
                isPropertyCell = checkPropertyCell(cell);
                if(!isPropertyCell) continue;
                // Empty here includes the text null, as checkUserObjectEmpty defines it, so cells
                // cleared by resetPropertyCellUserObject drop out at this point.
                if(checkUserObjectEmpty("dimnum", cell.getUserObject())
                        || checkUserObjectEmpty("memnum", cell.getUserObject())
                        || cell.getUserObject("typenum") == null)  continue;
                dimnum = cell.getUserObject("dimnum").toString();
                memnum = cell.getUserObject("memnum").toString();
                typenum = cell.getUserObject("typenum").toString();
                // An empty property number makes getMatchPropertyObj take any value entry of the
                // property instead of matching a stored one.
                oldMemnum = "";
                PropertyMemObj newPropertyMemObj = getMatchPropertyObj(dimnum, memnum, typenum, oldMemnum, propertyMap);
                if(newPropertyMemObj != null){

                    // Same choice of format as setCellProperty, except that the name and number
                    // are joined with a colon, e.g. Red:Color#RED.
                    if(MemberDisplayTypeEnum.NUMBER.getIndex()==memberDisplayType){
                        cell.setValue(typenum + "#" + newPropertyMemObj.getNumber());
                    }else{
                        if(MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex()==memberDisplayType
                                || MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex()==memberDisplayType) {
                            cell.setValue(newPropertyMemObj.getName()+":"+typenum + "#" + newPropertyMemObj.getNumber());
                        } else {
                            cell.setValue(newPropertyMemObj.getName());
                        }
                    }

                    setUserObjectValue("properytnum", newPropertyMemObj.getNumber(), cell.getUserObject());
                    updateECells.add(cell);
                } else {
                    if(cell != null) {
                        cell.setValue("");
                        setUserObjectValue("properytnum", "", cell.getUserObject());
                        updateECells.add(cell);
                    }
                }
            }
        }
        return updateECells;
    }

    /**
     * Writes the key only when a user object exists; a null user object is ignored.
     */
    public static void setUserObjectValue(String key, Object value, UserObject userObject) {
        if(userObject != null) {
            userObject.setUserObject(key, value);
        }
    }

    /**
     * Returns true when userObject is null, the key is absent, or its text is empty or equals null
     * in any case, e.g. NULL. Any other text returns false.
     */
    public static Boolean checkUserObjectEmpty(String key, UserObject userObject) {
        Boolean result = true;
        if( userObject != null && userObject.get(key) != null) {
            String value = userObject.get(key).toString();
            if(!StringUtils.isEmpty(value) &&  !value.equalsIgnoreCase("null")) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Looks up propertysMap[dimnum][memnum], then the property whose number equals typenum, then
     * either the value entry numbered properytnum or, when properytnum is empty, any entry.
     * Returns null at the first step that finds nothing.
     */
    public static PropertyMemObj getMatchPropertyObj(String dimnum, String memnum,String typenum, String properytnum,
                                                     Map<String, Map<String, List<PropertyObj>>> propertysMap) {
        PropertyMemObj propertyMem = null;
        if(propertysMap == null || !propertysMap.containsKey(dimnum) || !propertysMap.get(dimnum).containsKey(memnum))
            return propertyMem;
        List<PropertyObj> propertys = propertysMap.get(dimnum).get(memnum);
        PropertyObj property = propertys.stream().filter(temProperty -> {
            return temProperty.getNumber().equals(typenum);
        }).findAny().orElse(null);
        if(property != null) {
            if(!StringUtils.isEmpty(properytnum)) {
                propertyMem = property.getPropertyValueEntries().stream().filter(temMem -> {
                    return temMem.getNumber().equals(properytnum);
                }).findAny().orElse(null);
            } else {
                propertyMem = property.getPropertyValueEntries().stream().findAny().orElse(null);
            }
        }
        return propertyMem;
    }

    /**
     * 获取维度列和热区行列位置映射
     *
     * @param headerInfos
     * @return Map<String, Integer> dimsIndex    key : 维度编码  value : 索引位置
     */
    public static Map<String, Integer> getDimPosMap(List<IHeaderInfo> headerInfos) {
        Map<String, Integer> dimsIndex = new HashMap<>(16);
        IHeaderInfo headerInfo;
        if (headerInfos != null) {
            for (int i = 0; i < headerInfos.size(); i++) {
                headerInfo = headerInfos.get(i);
                // Index i is the header's position in the list; if two Dimension headers share a
                // number, the later position wins.
                if (headerInfo != null && "Dimension".equals(headerInfo.getType())) {
                    dimsIndex.put(headerInfo.getNumber(), i);
                }
            }
        }
        return dimsIndex;
    }

    /**
     * 获取指定维度的属性列和热区行列位置映射
     *
     * @param headerInfos
     * @return Map<String, Integer> dimsIndex    key : 属性编码  value : 索引位置
     */
    public static Map<String, Integer> getDimPropPosMap(String dimNumber, List<IHeaderInfo> headerInfos) {
        Map<String, Integer> dimsIndex = new HashMap<>(16);
        IHeaderInfo headerInfo;
        if (dimNumber != null && headerInfos != null) {
            for (int i = 0; i < headerInfos.size(); i++) {
                headerInfo = headerInfos.get(i);
                // Filters by both type and reference dimension. For example, headers [Entity,
                // Color(Entity), Account, Size(Account)] with dimNumber Entity give {Color=1}.
                if (headerInfo != null && "Property".equals(headerInfo.getType()) &&
                        dimNumber.equals(headerInfo.getRefDimension())) {
                    dimsIndex.put(headerInfo.getNumber(), i);
                }
            }
        }
        return dimsIndex;
    }

    /**
     * 获取属性列和热区行列位置映射
     *
     * @param headerInfos
     * @return Map<String, Integer> dimsIndex    key : 属性编码  value : 索引位置
     */
    public static Map<String, Integer> getPropPosMap(List<IHeaderInfo> headerInfos) {
        Map<String, Integer> dimsIndex = new HashMap<>(16);
        IHeaderInfo headerInfo;
        if (headerInfos != null) {
            for (int i = 0; i < headerInfos.size(); i++) {
                headerInfo = headerInfos.get(i);
                // Properties of every dimension are included, so equal property numbers under
                // different dimensions collapse to the last position.
                if (headerInfo != null && "Property".equals(headerInfo.getType())) {
                    dimsIndex.put(headerInfo.getNumber(), i);
                }
            }
        }
        return dimsIndex;
    }

    /**
     * 通过属性索引获取Map
     * @param headerInfos
     * @param dimNumber
     * @return  Map<String, Integer> propIndexes 属性相对索引
     */
    public static Map<String, Integer> getPropPosMap(List<IHeaderInfo> headerInfos, String dimNumber) {
        Map<String, Integer> dimsIndex = new HashMap<>(16);
        IHeaderInfo headerInfo;
        if (headerInfos != null && dimNumber != null) {
            for (int i = 0; i < headerInfos.size(); i++) {
                headerInfo = headerInfos.get(i);
                // Gives the same result as getDimPropPosMap with the arguments swapped.
                if (headerInfo != null && "Property".equals(headerInfo.getType()) &&
                        dimNumber.equals(headerInfo.getRefDimension())) {
                    dimsIndex.put(headerInfo.getNumber(), i);
                }
            }
        }
        return dimsIndex;
    }

    /**
     * 校验获取的热区成员是否满足热区列
     * @param dimPosMap
     * @param dimMembers
     * @return
     */
    public static Boolean isFullDimCells(Map<String, Integer> dimPosMap, List<CellDimMember> dimMembers) {
        // Returns false as soon as any dimension position holds no member; null arguments count as
        // full. Every position in dimPosMap must be below dimMembers.size().
        if(dimPosMap != null && dimMembers != null) {
            for (Map.Entry<String, Integer> dimPos : dimPosMap.entrySet()
            ) {
                if (dimMembers.get(dimPos.getValue()) == null) return false;
            }
        }
        return true;
    }

    /**
     * 根据单元格位置获取所在行/列的维度编码
     * @param multiAreaManager
     * @param row
     * @param col
     * @param isrow
     * @return
     */
    public static String getDimNumByPos(MultiAreaManager multiAreaManager, int row, int col, Boolean isrow)  {
        String dimNum = "";
        // The area gives the cell's position relative to its headers. Row headers are matched by
        // relative column and column headers by relative row, and isrow must be non-null.
        AreaInfo areaInfo = multiAreaManager.getAreaInfo(row, col);
        Map<String, Integer> dimPosMap  = new HashMap<>();
        int relativeIndex;
        if (isrow) {
            relativeIndex = areaInfo.getRelativecol();
            dimPosMap = getDimPosMap(multiAreaManager.getRowHeaders());
        } else {
            relativeIndex = areaInfo.getRelativerow();
            dimPosMap = getDimPosMap(multiAreaManager.getColHeaders());
        }
        // Positions come from getDimPosMap, so a property header at relativeIndex finds no match
        // and an empty string is returned.
        Optional<String> dimOption=dimPosMap.entrySet().stream().filter(kv -> kv.getValue() == relativeIndex).map(kv -> kv.getKey()).findFirst();
        if(dimOption.isPresent()) {
            dimNum = dimOption.get();
        }
        return  dimNum;
    }

    /**
     * 将单元格坐标按给定行列偏移移动到绝对位置
     * @param cell
     * @param row
     * @param col
     */
    public static void setCellAbsPos(ECell cell, int row, int col) {
        // Offsets are added, not assigned, so calling this twice shifts the cell twice.
        cell.setRow(cell.getRow() + row);
        cell.setCol(cell.getCol() + col);
    }

    /**
     * 校验是否是固定属性列
     * @param cell
     * @return
     */
    public static Boolean checkPropertyCell(ECell cell) {
        Boolean isProperty = false;
        // Only the exact text 1 under isproperty counts; a missing user object or any other value
        // returns false.
        if(cell != null && cell.getUserObject() != null && cell.getUserObject("isproperty") != null && "1".equals(cell.getUserObject("isproperty").toString())) {
            isProperty = true;
        }
        return isProperty;
    }

    /**
     * Returns the dimension whose position is the largest one not greater than pos. For example,
     * with {A=0, B=3}, pos 2 gives A and pos 3 or 7 gives B. When pos lies before the first
     * position the first dimension is returned, and a null or empty map gives an empty string.
     */
    public static String getDimNumByPos(Map<String, Integer> dimPosMap, int pos) {
        String dim = "";
        if(dimPosMap == null || dimPosMap.size() == 0) return dim;
        List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String,Integer>>(dimPosMap.entrySet());
        //然后通过比较器来实现排序
        list.sort(new Comparator<Map.Entry<String,Integer>>() {
            //升序排序
            public int compare(Map.Entry<String, Integer> o1,
                               Map.Entry<String, Integer> o2) {
                return o1.getValue().compareTo(o2.getValue());
            }
        });
        String befDim = null;
        for (Map.Entry<String, Integer> dimPosKV:list
             ) {
            // The first position past pos ends the search; befDim is still unset only when no
            // earlier dimension exists.
            if(dimPosKV.getValue() > pos) {
                return StringUtils.isEmpty(befDim) ?  dimPosKV.getKey() : befDim;
            }
            befDim = dimPosKV.getKey();
        }
        return befDim;
    }

    /**
     * Sums the property counts of the listed dimensions. Dimensions absent from propertyMap add
     * nothing, and dims must be non-null when the map is not empty.
     */
    public static int getPropertyCount(Map<String, List<PropertyObj>> propertyMap, List<String> dims) {
        int count = 0;
        if(propertyMap == null || propertyMap.size() == 0) return count;
        for (String dim: dims
             ) {
            if(propertyMap.get(dim) != null) {
                count += propertyMap.get(dim).size();
            }
        }
        return count;
    }

    /**
     * Counts the entries seen before dim in the map's iteration order, so the result is the
     * entry's ordinal in that order, not its stored value. An absent dim returns the map size, and
     * an empty map gives 0.
     */
    public static int getDimMapPos(Map<String, Integer> dimPosMap, String dim){
        int result = 0;
        if(dimPosMap == null || dimPosMap.size() == 0) return result;
        for (Map.Entry<String, Integer> kvPair : dimPosMap.entrySet() ) {
            if(dim.equals(kvPair.getKey())){
                return result;
            }
            result++;
        }
        return result;
    }

    /**
     * Loads the given members of one dimension and returns member number -> custom properties,
     * each property carrying the single value the member holds. A requested number that is not
     * found maps to an empty list. A loaded member whose type lacks propertyentry gets no entry at
     * all. memberNumbers must be non-null.
     */
    public static Map<String, List<PropertyObj>> queryMembersCustomProperties(List<String> memberNumbers, long modelId, String dimensionNum) {

        Map<String, DynamicObject> map = new HashMap<>(16);
        if(memberNumbers.size()>0) {
            QFBuilder qfBuilder = new QFBuilder("number", "in", memberNumbers);
            qfBuilder.add("model", "=", modelId);
            qfBuilder.add("dimension.number", "=", dimensionNum);

            String selectFileds = "number,propertyentry.propertyvalue";
            // The entity to load from is chosen from the dimension number; the filter limits rows
            // to the model, the dimension and the requested numbers.
            String memberKey = SysDimensionEnum.getMemberTreemodelByNumber(dimensionNum);
            Map<Object, DynamicObject> objectDynamicObjectMap =
                    BusinessDataServiceHelper.loadFromCache(
                            memberKey,
                            selectFileds,
                            qfBuilder.toArray());
            for (Map.Entry<Object, DynamicObject> objectDynamicObjectEntry : objectDynamicObjectMap.entrySet()) {
                DynamicObject object = objectDynamicObjectEntry.getValue();
                map.put(object.getString("number"), object);
            }
        }
        Map<String, List<PropertyObj>> properties = new HashMap<>(memberNumbers.size());

        for (String number : memberNumbers) {
            DynamicObject object = map.get(String.valueOf(number));
            List<PropertyObj> list = new ArrayList<>(16);
            if (object != null) {
                // The continue also skips the put below, so such a member is missing from the
                // result rather than mapped to an empty list.
                if(!object.getDynamicObjectType().getProperties().containsKey("propertyentry")) continue;
                DynamicObjectCollection propertyentry = object.getDynamicObjectCollection("propertyentry");  //自定义属性分录
                String propertyKey = "";
                List<String> propertyKeys = new ArrayList<>(16);
                for (DynamicObject dynamicObject : propertyentry) {
                    DynamicObject propertyValue = dynamicObject.getDynamicObject("propertyvalue");
                    // Rows without a value are skipped; the property is read through the value, so
                    // each value must reference one.
                    if(propertyValue == null) continue;
                    DynamicObject property = propertyValue.getDynamicObject("property");
                    PropertyObj propertyObj = new PropertyObj(property.getLong("id")
                            , property.getString("name")
                            , property.getString("number"));
                    List<PropertyMemObj> propertyValueEntries = new ArrayList<>(4);
                    propertyValueEntries.add(new PropertyMemObj(propertyValue.getLong("id")
                            , propertyValue.getString("name")
                            , propertyValue.getString("number")
                            , 10));
                    propertyObj.setPropertyValueEntries(propertyValueEntries);
                    // Property id and number form the dedup key, so a second row for the same
                    // property is dropped and only its first value is kept.
                    propertyKey =  property.getLong("id") + "#"+ property.getString("number");
                    if(!propertyKeys.contains(propertyKey)) {
                        list.add(propertyObj);
                        propertyKeys.add(propertyKey);
                    }
                }

            }

            properties.put(number, list);

        }
        return properties;
    }

    /**
     * 根据指定维度获取维度位置及存在属性位置集合
     *
     * @param headerInfos
     * @param dimNumber
     */
    public static int getDimAndPropPos(List<IHeaderInfo> headerInfos, String dimNumber, Map<String, Integer> propPosMap) {
        // Returns the list index of the Dimension header numbered dimNumber, or 0 when there is
        // none, which cannot be told apart from a header at index 0. It also fills propPosMap with
        // that dimension's property headers; for example, [Entity, Color(Entity)] returns 0 and
        // adds Color=1.
        int curDimHeaderIndex = 0;    //维度行列位置
        IHeaderInfo headerInfo;
        if (headerInfos != null && dimNumber != null) {
            for (int i = 0; i < headerInfos.size(); i++) {
                headerInfo = headerInfos.get(i);
                if (headerInfo != null) {
                    if ("Dimension".equals(headerInfo.getType()) && dimNumber.equals(headerInfo.getNumber())) {
                        curDimHeaderIndex = i;
                    } else if (propPosMap != null && "Property".equals(headerInfo.getType()) &&
                            dimNumber.equals(headerInfo.getRefDimension())) {
                        propPosMap.put(headerInfo.getNumber(), i);
                    }
                }
            }
        }
        return curDimHeaderIndex;
    }

    /**
     * 获取属性字段
     *
     * @param propertyNumber
     * @return
     */
    public static String getPropertySign(String propertyNumber, String seq, String panelSign) {
        // Builds a field key from the lower-cased property number followed by seq and panelSign
        // with no separators; for example, Color, 1 and A give eb_custompropertycolor1A. A null
        // number gives an empty string.
        if (propertyNumber == null) return "";
        return "eb_customproperty"+propertyNumber.toLowerCase()+seq+panelSign;
    }

    /**
     * 获取属性字段（附带序号，非动态值，用于固定隐藏字段）
     *
     * @param propertyNumber
     * @return
     */
    public static String getFixPropertySign(String propertyNumber, String seq) {
        // Underscore-separated variant; for example, Color and 2 give eb_customproperty_color_2. A
        // null number gives an empty string.
        if (propertyNumber == null) return "";
        return "eb_customproperty_"+propertyNumber.toLowerCase()+"_"+seq;
    }

    /**
     * 删除自定义属性前校验是否被预算模板引用
     * @return
     */
    public static String beforeDelPropertyByQuoteTemplate(String nodeId) {
        String msg = "";
        // nodeId is the property's id; the filter matches records whose nested entry rows
        // reference it, and each match yields a template number.
        QFilter qFilter = new QFilter("entryentity.subentryentity.customproperty.id", "=", IDUtils.toLong(nodeId));
        DynamicObjectCollection query = QueryServiceHelper.query("eb_dimproperty", "template.number", new QFilter[]{qFilter});
        // An empty string means no template uses the property.
        if (query == null || query.isEmpty()) {
            return msg;
        }
        List<String> collect = query.stream().map(e -> e.getString("template.number")).collect(Collectors.toList());
        String join = kd.epm.eb.common.utils.StringUtils.join(collect, ",");
        // The localized message lists the referencing template numbers joined by commas.
        msg = ResManager.loadResFormat("选中的自定义属性已被预算模板%1引用，不可删除", "DimPropertyHelper_0", "epm-eb-spread", join);
        return msg;
    }

    /**
     * 校验前端传入的自定义属性列表是否存在，不存在的抛异常提示
     * @param modelId
     * @param f7items
     */
    public static void checkPropertyIsExist(Long modelId, List<Map<String, String>> f7items) {
        // Null or empty input needs no check.
        if (CollectionUtils.isEmpty(f7items)) {
            return;
        }
        Set<String> numberSet = f7items.stream().map(e -> e.get("number")).collect(Collectors.toSet());
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("number", "in", numberSet);
        // Only properties of modelId whose numbers appear in the request are fetched.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_customproperty", "number", builder.toArrays());
        if (query == null) {
            return;
        }
        Set<String> existNumberSet = query.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        // Mutates the caller's list: items that exist are removed, leaving only the missing ones,
        // so f7items must be modifiable.
        f7items.removeIf(e -> existNumberSet.contains(e.get("number")));
        if (CollectionUtils.isNotEmpty(f7items)) {
            Set<String> delProNames = f7items.stream().map(e -> e.get("name")).collect(Collectors.toSet());
            String join = kd.epm.eb.common.utils.StringUtils.join(delProNames, ",");
            // The exception names each missing property by its name entry, joined by commas.
            throw new KDBizException(ResManager.loadResFormat("自定义属性%1已被删除，请重新设置模板", "DimPropertyHelper_1", "epm-eb-spread", join));
        }

    }

}
