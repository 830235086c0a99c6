/*
 * Wraps an OLAP CellSet so scripts can read and write the money measure by naming one member per
 * dimension, either as strings such as "Account@A1" or "Account.A1" or as ScriptMember objects.
 * Both get and set turn their arguments into a row key ordered like the dimensions list. Any
 * dimension the caller leaves out is filled from defaultMember, and the call is rejected if a
 * dimension is still missing. Reads are also checked against memberMap, which lists the members
 * loaded for each dimension; writes are not. Values changed through set stay in the CellSet until
 * save writes it to the connection with the fixed dimensions attached.
 */
package kd.epm.eb.common.ebComputing.member;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.script.ScriptFunction;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.epm.eb.common.ebComputing.ScriptMember;
import kd.epm.eb.common.ebcommon.common.enums.FacTabFieldDefEnum;

import kotlin.Pair;

//set时设置默认值，若精确指定了成员，则使用精确指定的。若未精确指定需要使用默认设置
@KSObject
public class ScriptCellSet {
    private CellSet cellSet;
    private List<DimensionFilterItem> fixDimensions;
    /**
     * Ordered non-fixed dimensions; the position of each name here is the slot it fills in every
     * row key.
     */
    private List<String> dimensions;
    private OlapConnection olapConnection;
    /**
     * Held as "dim@member" or "dim.member"; it only fills its dimension when the caller names no
     * member for it.
     */
    private String defaultMember;
    /**
     * Maps a dimension to the members loaded for it; a dimension with no entry is not checked on
     * reads.
     */
    private HashMap<String ,Set<String>> memberMap;
    private HashMap<String ,Integer> dimenisonIndexMap;

    public CellSet getCellSet() {
        return cellSet;
    }

    public List<DimensionFilterItem> getFixDimensions() {
        return fixDimensions;
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public OlapConnection getOlapConnection() {
        return olapConnection;
    }

    public String getDefaultMember() {
        return defaultMember;
    }

    public HashMap<String, Set<String>> getMemberMap() {
        return memberMap;
    }

    public HashMap<String, Integer> getDimenisonIndexMap() {
        return dimenisonIndexMap;
    }

    /**
     * When true, numeric zeros written by set are stored as null instead.
     */
    private boolean zeroToNull = true;

    public ScriptCellSet(OlapConnection olapConnection,
                         CellSet cellSet,
                         List<DimensionFilterItem> fixDimensions,
                         List<String> dimensions,
                         HashMap<String ,Set<String>> memberMap){
        this.olapConnection=olapConnection;
        this.cellSet=cellSet;
        this.fixDimensions=fixDimensions;
        this.dimensions=dimensions;
        // Must run after dimensions is assigned, since the index map is built from it.
        this.dimenisonIndexMap=initDimensionIndexMap();
        this.memberMap=memberMap;
    }

    /**
     * Maps each dimension name to its position, e.g. [Account, Entity, Period] gives Account=0,
     * Entity=1, Period=2; if a name repeats, its last position wins.
     */
    public final HashMap<String ,Integer> initDimensionIndexMap(){
        HashMap<String ,Integer> map=new HashMap<>();
        String[] dims = dimensions.toArray(new String[0]);
        for (int i = 0; i < dims.length; i++) {
            map.put(dims[i],i);
        }
        return map;
    }

    /**
     * Every argument is a member reference; the result is the money measure at the resolved row
     * key.
     */
    public Object get(Object... objects){
        String[] rowKeys = getRowKeys(objects,0);
        return cellSet.get(rowKeys, FacTabFieldDefEnum.FIELD_MONEY.getField());
    }

    /**
     * The first argument is the value and the rest are member references, e.g. set(100,
     * "Account@A1", entity) writes 100 at the key built from the remaining arguments.
     */
    public void set(Object... objects){
        String[] rowKeys = getRowKeys(objects,1);
        // While zeroToNull is on, a zero of any supported numeric type clears the cell rather than
        // storing 0.
        if(zeroToNull && isZero(objects[0])){
            cellSet.set(rowKeys, FacTabFieldDefEnum.FIELD_MONEY.getField(),null);
        }else{
            cellSet.set(rowKeys, FacTabFieldDefEnum.FIELD_MONEY.getField(),objects[0]);
        }
    }

    /**
     * Types other than the listed numeric wrappers, including null, count as non-zero, so they are
     * written unchanged.
     */
    private boolean isZero(Object value){
        if (value instanceof Integer){
            return value==Integer.valueOf(0) ;
        }else if (value instanceof Double){
            return ((Double) value).compareTo(0D) == 0;
        }else if(value instanceof Long){
            return value==Long.valueOf(0);
        }else if(value instanceof Float){
            return ((Float) value).compareTo(0F) == 0;
        }else if(value instanceof Short){
            return ((Short) value).compareTo((short)0) == 0;
        }else if(value instanceof BigInteger){
            return ((BigInteger) value).compareTo(BigInteger.ZERO) == 0;
        }else if(value instanceof BigDecimal){
            return ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0;
        }
        return false;
    }

    /**
     * A String is stored without checking; its format and dimension are validated only when
     * getRowKeys uses it. A ScriptMember is turned into "dim@member".
     */
    public void setDefaultMember(Object defaultMember){
        if(defaultMember instanceof String ) {
            this.defaultMember = defaultMember.toString();
        }else if(defaultMember instanceof ScriptMember){
            ScriptMember scriptMember = (ScriptMember)defaultMember;
            String dimNumber = scriptMember.getDimension().getNumber();
            String memberNumber = scriptMember.getNumber();
            this.defaultMember=dimNumber+"@"+memberNumber;
        }else{
            throw new IllegalArgumentException(String.format("cellSet setDefaultMember method param [%s] class type must be String or ScriptMember",defaultMember));
        }
    }

    @KSMethod
    public void setZeroToNull(boolean isNull){
        this.zeroToNull=isNull;
    }

    /**
     * Writes the cells held by cellSet under the non-fixed dimensions and the money measure,
     * through a writer that the try block closes.
     */
    public void save(){
        //创建保存命令信息对象
        SaveCommandInfo saveCommandInfo = new SaveCommandInfo();
        saveCommandInfo.setDimensions(this.dimensions.toArray(new String[0]));
        saveCommandInfo.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});

        // Only the first value of each fixed dimension filter is sent with the save.
        fixDimensions.forEach(f->{
            saveCommandInfo.addfixedDimension(new String[]{f.getName(), f.getValues().get(0)});
        });

        //使用保存命令信息构建Command对象
        OlapCommand olapCommand = new OlapCommand(olapConnection,saveCommandInfo);

        try (OlapDataWriter writer = olapCommand.CreateWriter()) {
            //向writer中去写入数据
            cellSet.Save(writer);
        }
    }

    /**
     * startIndex is 0 for get and 1 for set, which skips the value. Example with dimensions
     * [Account, Entity, Period] and defaultMember "Period@M01": get("Account@A1", "Entity.E1")
     * yields [A1, E1, M01]. A later argument for the same dimension overwrites an earlier one.
     */
    private String[] getRowKeys(Object[] objects,int startIndex){
        int rowKeyLength = dimensions.size();
        int realLength = objects.length-startIndex;
        // Fewer arguments than dimensions are allowed because the default member may fill a gap;
        // more can never fit.
        if(realLength>rowKeyLength){
            throw new IllegalArgumentException(String.format("cellSet get or set method params length is too long : %s",Arrays.toString(objects)));
        }
        String[] rowKeys = new String[rowKeyLength];
        for (int i = startIndex; i < objects.length; i++) {
            Object object = objects[i];
            if(object instanceof String){
                String[] dimMemberSplit = getDimMemberSplit(object.toString(), startIndex == 0);
                String dimNumber=dimMemberSplit[0];
                String memberNumber=dimMemberSplit[1];
                Integer dimIndex = dimenisonIndexMap.get(dimNumber);
                rowKeys[dimIndex] =memberNumber;
            }else if(object instanceof ScriptMember){
                ScriptMember scriptMember = (ScriptMember)object;
                String dimNumber = scriptMember.getDimension().getNumber();
                String memberNumber = scriptMember.getNumber();
                // Loaded-member checks apply only to reads, so set may create cells outside
                // memberMap.
                if(startIndex==0){
                    checkLoadMember(dimNumber,  memberNumber);
                }

                int dimIndex = dimenisonIndexMap.get(dimNumber);
                rowKeys[dimIndex]=memberNumber;
            }else{
                throw new IllegalArgumentException(String.format("cellSet get or set method param [%s] class type must be String or ScriptMember",object));
            }
        }
        // The default member is validated, and for reads checked against memberMap, on each call
        // even when its dimension was already given.
        if(defaultMember!=null){
            String[] dimMemberSplit = getDimMemberSplit(defaultMember,startIndex==0);
            int dimIndex = dimenisonIndexMap.get(dimMemberSplit[0]);
            if(rowKeys[dimIndex]==null){
                rowKeys[dimIndex]=dimMemberSplit[1];
            }
        }
        // Any slot still null means a dimension got neither an argument nor the default.
        for (int i = 0; i < rowKeys.length; i++) {
            String rowKey = rowKeys[i];
            if(rowKey==null){
                throw new IllegalArgumentException(String.format("cellSet get or set method param Dimension[%s] must be set member.",dimensions.get(i)));
            }
        }
        return rowKeys;
    }

    private String[] getDimMemberSplit(String dimMember,boolean isGet){
        String[] dimMemberSplit;
        if(dimMember.contains("@")){
            dimMemberSplit = dimMember.split("@");
        }else{
            dimMemberSplit = dimMember.split("\\.");
        }
        if(dimMemberSplit.length!=2){
            throw new IllegalArgumentException(String.format("cellSet get or set method param [%s] error,format: dimName@member .",dimMember));
        }
        String dimName =dimMemberSplit[0];
        if(dimName!=null &&!dimensions.contains(dimName)){
            throw new IllegalArgumentException(String.format("cellSet param error,Dimension[%s] is fixDimension.",dimName));
        }
        if(isGet){
            checkLoadMember(dimName,dimMemberSplit[1]);
        }
        return dimMemberSplit;
    }

    /**
     * Passes without error when the dimension has no entry in memberMap.
     */
    private void checkLoadMember(String dimName,String memberName){
        Set<String> members = memberMap.get(dimName);
        if(members==null) {
            return;
        }
        if(!members.contains(memberName)){
            throw  new IllegalArgumentException(String.format("cellSet getCellSet method not load Dimension[%s] Member[%s] data.",dimName,memberName));
        }
    }

    @KSMethod
    public void forEach(ScriptFunction func) {
        Iterator<ScriptCell> iter = iterator();
        ArrayList<ScriptCell> cells = new ArrayList<>();
        while (iter.hasNext()) {
            cells.add(iter.next());
        }

        int i = 0;
        for (ScriptCell cell : cells) {
            func.call(cell, i++);
        }
    }

    @Override
    public String toString() {
        return cellSet.toString();
    }

    /**
     * Walks the money measure entries of cellSet, wrapping each member key and value, together
     * with the dimension index map, into a ScriptCell.
     */
    private class ScriptCellIterator implements Iterator<ScriptCell>{
        private Iterator<Pair<MembersKey, Object>> iter;
        private ScriptCellIterator(){
            iter=cellSet.getMetricEntries(FacTabFieldDefEnum.FIELD_MONEY.getField());
        }
        @Override
        public boolean hasNext() {
            return iter.hasNext();
        }

        @Override
        public ScriptCell next() {
            Pair<MembersKey, Object> item = iter.next();
            return new ScriptCell(dimenisonIndexMap,item.component1(),item.component2());
        }
    }

    public Iterator<ScriptCell> iterator(){
        return new ScriptCellIterator();
    }
}
