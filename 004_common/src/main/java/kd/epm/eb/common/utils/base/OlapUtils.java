/*
 * Reads FMONEY cell values for a model from the shrek OLAP cube and turns them into CellPojo
 * lists, and also offers lookups that resolve the dataset, the per-dimension view ids and the
 * cached members for an account. getCellPojoList finds the dataset through
 * getDatasetByAccountMember using the first account member and checks that every dataset dimension
 * has members. It then builds a SelectCommandInfo with one filter per dimension and maps each
 * returned cell back to dimension numbers, formatting values with getNumberString. Model data
 * comes from ModelCacheContext per model id, and the view maps from getViewMap feed the getMember
 * overloads.
 */
package kd.epm.eb.common.utils.base;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.pojo.OlapPojo;
import kd.epm.eb.common.shrek.service.ShrekCubeServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;

import kotlin.Pair;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class OlapUtils {
    
    private static final Log log = LogFactory.getLog(OlapUtils.class);
    
    /**
     * One measure name serves both for selecting the measure and for reading metric entries back
     * from the CellSet.
     */
    public static final String FMONEY = "FMONEY";

    public static List<CellPojo> getCellPojoList( OlapPojo olapPojo ) {
        Long modelIdLong = olapPojo.getModelIdLong();
        Map<String, Set<String>> dimensionAndMemberNumberSetMap = olapPojo.getDimensionAndMemberNumberSetMap();
        // When only the single-member map is supplied, each entry is wrapped in a one-element set
        // and the new map is stored back on olapPojo. This changes the caller's pojo, and later
        // calls reuse the stored map.
        if ( null == dimensionAndMemberNumberSetMap ){
            dimensionAndMemberNumberSetMap = new LinkedHashMap<>( 16 );
            olapPojo.setDimensionAndMemberNumberSetMap( dimensionAndMemberNumberSetMap );
            Map<String, String> dimensionAndMemberNumberMap = olapPojo.getDimensionAndMemberNumberMap();
            for( Map.Entry<String, String> entry : dimensionAndMemberNumberMap.entrySet() ){
                Set<String> memberNumberStringSet = new LinkedHashSet<>( 1 ) ;
                memberNumberStringSet.add( entry.getValue() ) ;
                dimensionAndMemberNumberSetMap.put( entry.getKey() , memberNumberStringSet ) ;
            }
        }

        // 根据科目取得数据集
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // Expects the account dimension to hold at least one member number. The dataset is chosen
        // from the first account member in iteration order only, and that dataset is then used for
        // every other account member too.
        Set<String> accountMemberStringSet = dimensionAndMemberNumberSetMap.get( SysDimensionEnum.Account.getNumber() ) ;
        Dataset dataSet = getDatasetByAccountMember(modelIdLong, accountMemberStringSet.iterator().next() );
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSet.getId());
        // 数据集的任一维度未指定成员时，无法取数
        for ( Dimension dimension : dimensionList ){
            // Example: if the dataset has Account, Entity and Period, a map lacking Period, or
            // holding an empty set for it, returns an empty list before any cube connection is
            // opened. Dimensions outside the dataset may still be in the map and are queried as
            // dims.
            Set<String> strings = dimensionAndMemberNumberSetMap.get(dimension.getNumber());
            if ( CollectionUtils.isEmpty( strings ) ){
                return Collections.emptyList();
            }
        }

        // 从shrek读取数据
        OlapConnection olapConnection = ShrekCubeServiceHelper.getConnection(modelCacheHelper.getModelobj(), dataSet);
        // The key order is fixed once here. The loop below pairs dimensionNumberStringList.get(i)
        // with membersKey.getKey(i), so this list must stay in the order given to addDims.
        List<String> dimensionNumberStringList = new ArrayList<>(dimensionAndMemberNumberSetMap.keySet());
        SelectCommandInfo selectCommandInfo = new SelectCommandInfo();
        selectCommandInfo.addDims( dimensionNumberStringList.toArray( new String[0] ) )
                .addMeasures(new String[]{FMONEY});
        // 添加过滤条件，需要时转成叶子成员
        dimensionAndMemberNumberSetMap.forEach((dimensionNumberString, memberNumberStringSet) -> {
            // With the leaf flag set, each given member is looked up under its dimension's view
            // for the dataset and replaced by the leaf members among getAllMembers. If no leaf is
            // found, no filter is added for that dimension. The return skips the plain filter
            // below.
            if ( Boolean.TRUE.equals(olapPojo.getLeafMemberBoolean()) ){
                // 按视图取成员，收集其下的叶子成员编码
                Set<String> finalMemberNumberStringSet = new LinkedHashSet<>( 16 ) ;
                Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(dataSet.getId());
                for( String memberNumberString : memberNumberStringSet ){
                    Member member = modelCacheHelper.getMember(dimensionNumberString, viewMap.get( dimensionNumberString ), memberNumberString ) ;
                    List<Member> memberList = member.getAllMembers();
                    if (CollectionUtils.isEmpty(memberList)) {
                        continue;
                    }
                    for ( Member itemMember : memberList ) {
                        if (itemMember.isLeaf()) {
                            finalMemberNumberStringSet.add( itemMember.getNumber() );
                        }
                    }
                }
                if ( CollectionUtils.isNotEmpty( finalMemberNumberStringSet ) ) {
                    selectCommandInfo.addFilter( dimensionNumberString, finalMemberNumberStringSet.toArray( new String[0] ) );
                }
                return ;
            }
            // An empty set adds no filter. Since dataset dimensions were already checked above,
            // this can only happen for extra dimensions outside the dataset.
            if ( CollectionUtils.isNotEmpty( memberNumberStringSet ) ) {
                selectCommandInfo.addFilter( dimensionNumberString, memberNumberStringSet.toArray( new String[0] ) );
            }
        });
        CellSet cellSet = new OlapCommand(olapConnection, selectCommandInfo).ExecuteCellSet();

        // 获取数据,这样获取数据有一个坑，只能获取有数据的交叉点，无数据的交叉点获取不到
        Iterator<Pair<MembersKey,Object>> iterator = cellSet.getMetricEntries(FMONEY);
        List<CellPojo> cellPojoList = new ArrayList<>( 16 );
        while(iterator.hasNext()){
            Pair<MembersKey,Object> pair = iterator.next();
            MembersKey membersKey = pair.getFirst();
            CellPojo cellPojo = new CellPojo() ;
            Map<String,String> itemDimensionAndMemberStringMap = new LinkedHashMap<>( 16 );
            cellPojo.setDimensionAndMemberStringMap( itemDimensionAndMemberStringMap );
            // Each cell's map lists every queried dimension with the member number at the same
            // position in the key.
            int dimensionNumberStringListSizeInt = dimensionNumberStringList.size();
            for ( int i = 0 ; i < dimensionNumberStringListSizeInt ; i ++ ) {
                itemDimensionAndMemberStringMap.put( dimensionNumberStringList.get(i) , membersKey.getKey(i) ) ;
            }
            // The measure value is normalized by getNumberString, so 100.00 is stored as "100".
            cellPojo.setValueString( getNumberString(pair.getSecond()) );
            cellPojoList.add(cellPojo);
        }
        return cellPojoList ;
    }

    /**
     * 根据科目获取数据集
     */
    public static Dataset getDatasetByAccountMember( Long modelIdLong , String accountMemberNumberString ){
        // Resolves the account member by number through the model cache without a view id, then
        // delegates to the id overload.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountMemberNumberString) ;
        return getDatasetByAccountMember( accountMember.getId() ) ;
    }

    /**
     * 根据科目成员id获取数据集
     */
    public static Dataset getDatasetByAccountMember( Long accountMemberIdLong ){
        // Takes two steps: the account member id is mapped to a dataset id, which is then loaded
        // through the same DatasetServiceHelper instance.
        DatasetServiceHelper datasetServiceHelper = DatasetServiceHelper.getInstance();
        Long dateSetIdLong = datasetServiceHelper.queryDatasetByAccountId(accountMemberIdLong);
        return datasetServiceHelper.getDataSet(dateSetIdLong);
    }

    /**
     * 使用BigDecimal规范字符串中所带的0
     */
    public static String getNumberString(Object numberObject) {
        if(numberObject == null){
            return null;
        }
        // Non-String values go through toString first. A blank string is returned unchanged, and a
        // non-numeric string makes the BigDecimal constructor throw NumberFormatException.
        String string = ObjUtils.getString( numberObject ) ;
        if( StringUtils.isBlank( string ) ){
            return string ;
        }
        // Example: "12.3400" becomes "12.34", and "100.00" strips to 1E+2, which toPlainString
        // prints as "100" rather than in scientific notation.
        return new BigDecimal(string).stripTrailingZeros().toPlainString();
    }

    /**
     * 根据模型id和成员编码key-value返回视图map
     */
    public static Map<String, Long> getViewMap(Long modelIdLong, Map<String, String> dimensionAndMemberNumberMap) {
        // Only the account entry is read. A missing entry gives null, which the overload turns
        // into an empty map.
        return getViewMap(modelIdLong, dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber()));
    }

    /**
     * 根据模型id和科目成员编码返回视图map
     */
    public static Map<String, Long> getViewMap(Long modelIdLong, String accountMemberNumberString) {
        // Views come from the account member's dataset, keyed by dimension number. A blank number
        // and an unknown member both give an empty immutable map, the latter after an info log
        // line.
        if (StringUtils.isBlank(accountMemberNumberString)) {
            return Collections.emptyMap();
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountMemberNumberString);
        if (accountMember == null) {
            log.info("Could not find account member by: " + accountMemberNumberString);
            return Collections.emptyMap();
        }
        return modelCacheHelper.getViewsByDataSet(accountMember.getDatasetId());
    }

    /**
     * 根据模型Id，维度Number，视图map和成员Number返回cache成员
     */
    public static Member getMember(Long modelIdLong, String dimensionNumberString, Map<String, Long> viewMap, String memberNumberString) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // 对视图id进行判空处理
        Long viewIdLong = LambdaUtils.get(() -> {
            if (MapUtils.isEmpty(viewMap)) {
                return null;
            }
            return viewMap.get(dimensionNumberString);
        });
        return modelCacheHelper.getMember(dimensionNumberString, viewIdLong, memberNumberString);
    }

    /**
     * 根据缓存助手，维度Number，视图map和成员Number返回cache成员
     */
    public static Member getMember(IModelCacheHelper modelCacheHelper, String dimensionNumberString, Map<String, Long> viewMap, String memberNumberString) {
        // Resolves the view the same way as the model-id overload, but uses a caller-supplied
        // cache helper instead of fetching one on each call.
        if (MapUtils.isEmpty(viewMap)) {
            return modelCacheHelper.getMember(dimensionNumberString, null, memberNumberString);
        }
        return modelCacheHelper.getMember(dimensionNumberString, viewMap.get(dimensionNumberString), memberNumberString);
    }

    /**
     * 获取科目成员
     */
    public static Member getAccountMember(IModelCacheHelper modelCacheHelper, Map<String, String> dimensionAndMemberNumberMap) {
        // Uses the lookup without a view id. A map with no account entry passes null as the member
        // number.
        return modelCacheHelper.getMember(
                SysDimensionEnum.Account.getNumber(), 
                dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber())
        );
    }
    
}
