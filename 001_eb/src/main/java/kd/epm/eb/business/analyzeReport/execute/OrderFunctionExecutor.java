/*
 * Evaluates an order-style report function. It expands the configured dimension member ranges into
 * combinations and keeps the ones a filter condition accepts. It then sorts them and renders the
 * top groups as table rows or as one joined string. Before execution, selectParam and select
 * register the conditions, member groups and dimension members the function will read, so the OLAP
 * data later passed in the execution context covers them. execute then runs member filter, sort
 * and show in that order, each step feeding its output list to the next. All settings come from
 * the single OrderFunction held by the instance.
 */
package kd.epm.eb.business.analyzeReport.execute;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.business.analyzeReport.context.FunctionExecContext;
import kd.epm.eb.business.analyzeReport.context.VarParseContext;
import kd.epm.eb.business.analyzeReport.factory.ConditionExecutorFactory;
import kd.epm.eb.business.analyzeReport.service.AnalyseRptFuncUtil;
import kd.epm.eb.common.analysereport.constants.ConstantKeys;
import kd.epm.eb.common.analysereport.constants.FieldTypeEnum;
import kd.epm.eb.common.analysereport.constants.FunctionShowType;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.constants.SortWayEnum;
import kd.epm.eb.common.analysereport.pojo.condition.ConditionResult;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionResult;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionStrResult;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionTableResult;
import kd.epm.eb.common.analysereport.pojo.functions.OrderFunction;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FieldLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberFilter;
import kd.epm.eb.common.analysereport.pojo.functions.steps.ShowLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.SortWay;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 *
 *      order(维度成员、筛选条件、排序、显示方式)
 *
 */
public class OrderFunctionExecutor implements IFunctionExecutor {

    /**
     * Function settings holding the member filter, sort way and show layout steps; read by every
     * method and not replaced after construction.
     */
    private OrderFunction functionData;


    public OrderFunctionExecutor(OrderFunction functionData) {
        this.functionData = functionData;
    }

    public OrderFunction getFunctionData() {
        return functionData;
    }




    /**
     * Registers the inner conditions and member groups first, then adds the filter's member
     * numbers to the per-dataset dimension member sets of the parse context. A dimension gains
     * members only when it appears both in the dataset's reference set and in the filter range.
     * For example, a dataset referencing Entity and Account, with a filter covering only Entity,
     * gains Entity members alone. Existing sets are merged into, not replaced.
     */
    @Override
    public void selectParam(VarParseContext parseContext, DatasetSelContext selContext) {
        //获取内部选用的条件、成员组
        select(selContext);

        IModelCacheHelper modelCacheHelper = parseContext.getModelCacheHelper();
        Map<Long, Map<String, Set<String>>> allDimMemberNums = parseContext.getDimMemberNums();
        Map<Long, Set<String>> refFunctionDimOnDataset = selContext.getRefFunctionDimOnDataset();

        MemberFilter filter = functionData.getStepData(FunctionStepEnum.MEMBERFILTER);
        Map<String, Set<String>> membNumsOnFilter = AnalyseRptFuncUtil.parseMembRange2Set(filter, modelCacheHelper);

        refFunctionDimOnDataset.forEach((datasetId, dimNums) -> {
            Map<String, Set<String>> dimMembNums = allDimMemberNums
                    .computeIfAbsent(datasetId, key -> new HashMap<>(16));

            dimNums.forEach(dimNum -> {
                Set<String> membNums = membNumsOnFilter.get(dimNum);
                if (membNums != null) {
                    dimMembNums.computeIfAbsent(dimNum, key -> new HashSet<>(16))
                            .addAll(membNums);
                }
            });
        });

        // Emptying the shared reference map means later readers see only dimensions registered
        // after this function has taken its members.
        refFunctionDimOnDataset.clear();
    }

    /**
     * Collects everything the function evaluates at run time: the filter condition's
     * sub-conditions, the sort-accord member group, the sort condition's sub-conditions, and each
     * shown member group or condition. Dimension fields need nothing here. A shown condition is
     * selected only when an executor for its id is already in the selection context.
     */
    @Override
    public void select(DatasetSelContext selContext) {
        //选用内部函数的条件
        MemberFilter memberFilter = functionData.getMemberFilter();
        JudgeCondition filterCondition = memberFilter.getFilterCondition();
        if (filterCondition != null) {
            filterCondition.getConditionList().forEach(condition -> select(condition,selContext));
        }

        //选用内部函数的条件
        SortWay sortWay = functionData.getSortWay();
        select(sortWay.getSortAccord(), selContext);
        JudgeCondition sortCondition = sortWay.getSortCondition();
        if (sortCondition != null) {
            sortCondition.getConditionList().forEach(condition -> select(condition,selContext));
        }

        //选用内部函数的条件，成员组
        ShowLayout showLayout = functionData.getShowLayout();
        showLayout.getFieldLayoutList().forEach(fieldLayout -> {
            String fieldType = fieldLayout.getFieldType();
            String showField = fieldLayout.getShowField();
            if (FieldTypeEnum.DIMGROUP.getValue().equals(fieldType)) {
                // For member group and condition fields the show field holds the numeric id as
                // text.
                Long membGroupId = IDUtils.toLong(showField);
                select(membGroupId, selContext);
            } else if (FieldTypeEnum.CONDITION.getValue().equals(fieldType)) {
                Long conditionId = IDUtils.toLong(showField);
                IConditionExecutor executor = selContext.getConditionExecutorMap()
                        .get(conditionId);
                if (executor != null) {
                    executor.select(selContext);
                }
            }
        });
    }

    /**
     * Renders only the header row. In string mode the header is skipped, so the result is an empty
     * string; in table mode it is a one-row table.
     */
    @Override
    public FunctionResult executeNoData(FunctionExecContext execContext) {
        ShowLayout showLayout = functionData.getShowLayout();
        String[] tableHead = getTableHead(showLayout.getFieldLayoutList());
        List<String[]> dataList = new ArrayList<String[]>(16);
        dataList.add(tableHead);
        return dealShow(showLayout, dataList);
    }

    /**
     * The filter step's list of combinations is handed to the sort step, which empties it while
     * building its own list. Afterwards only the dimension order from the filter result is still
     * read.
     */
    @Override
    public FunctionResult execute(FunctionExecContext execContext) {
        IModelCacheHelper modelCacheHelper = execContext.getVarParseContext().getModelCacheHelper();

        //计算成员范围
        MemberFilter memberFilter = functionData.getMemberFilter();
        MemberFilterResult filterResult = dealMemberFilter(modelCacheHelper, memberFilter, execContext);

        //根据排序方式、条件，对成员范围进行排序
        SortWay sortWay = functionData.getSortWay();
        List<MemberGroupData> sortedMemberGroups = dealSortWay(filterResult.getDimNums(),
                filterResult.getDimMembNumGroups(), sortWay, execContext);

        //进行展示
        ShowLayout showLayout = functionData.getShowLayout();
        return dealShow(sortedMemberGroups, filterResult.getDimNums(), showLayout, execContext);
    }

    /**
     * Builds one row per kept member combination. Each field's value is wrapped in its pre and
     * back text and written into the column at its location, and fields sharing a location are
     * appended in layout order. The condition and member group contexts are created once and
     * reused for every cell; only the function dimension members are replaced before each
     * evaluation.
     */
    private FunctionResult dealShow(List<MemberGroupData> sortedMemberGroups, List<String> dimNums,
                                    ShowLayout showLayout, FunctionExecContext execContext) {
        // Trimming happens in place, so the sorted list passed in loses its surplus groups before
        // rows are built.
        int showAmount = showLayout.getShowAmount();

        //重新裁剪前N个成员组;相同的成员默认前面概率大，舍得靠后的
        cutShowDataList(showAmount, sortedMemberGroups);

        List<String[]> dataList = new ArrayList<String[]>(16);

        List<FieldLayout> fieldLayoutList = showLayout.getFieldLayoutList();

        // 维度索引
        Map<String, Integer> dimIndexMap = new HashMap<>(dimNums.size());
        // Maps each dimension number to its position inside every combination, which follows the
        // dimension order from the member filter; e.g. dims [Entity, Account] give Entity to 0 and
        // Account to 1.
        int index = 0;
        for(String dimNum : dimNums){
            dimIndexMap.put(dimNum,index);
            index ++;
        }

        Map<Long, Map<MembersKey, Object>> olapData = execContext.getOlapData();
        Map<Long, IDimGroupExecutor> dimMemberGroup = execContext.getVarParseContext().getDimMemberGroup();
        Map<Long, IConditionExecutor> conditionMap = execContext.getVarParseContext().getConditionMap();
        IModelCacheHelper modelCacheHelper = execContext.getVarParseContext().getModelCacheHelper();


        //条件执行上下文
        ConditionContext conditionContext = new ConditionContext();
        conditionContext.setMemberGroupMap(dimMemberGroup);
        conditionContext.setOlapData(olapData);
        conditionContext.setPageDimMembers(execContext.getPageDimNums());
        conditionContext.setModelCacheHelper(modelCacheHelper);


        //表头
        String[] tableHead = getTableHead(fieldLayoutList);
        dataList.add(tableHead);

        //成员组执行上下文
        DimGroupExecContext dimGroupExecContext = new DimGroupExecContext();
        dimGroupExecContext.setOlapData(olapData);
        dimGroupExecContext.setPageDimMembers(execContext.getPageDimNums());
        dimGroupExecContext.setModelId(modelCacheHelper.getModelobj().getId());
        dimGroupExecContext.setMemberGroupMap(dimMemberGroup);


        //不存在索引
        Set<Integer> notExsitIndex = new HashSet<>(16);
        // Every column index starts as empty, and the loop below removes each index some field
        // targets, leaving only gap columns. For fields at locations 0 and 2 the header has three
        // columns, and column 1 gets an empty string in every row.
        for(int i = 0; i< tableHead.length ; i++){
            notExsitIndex.add(i);
        }

        //循环遍历集合
        fieldLayoutList.forEach(field -> notExsitIndex.remove(field.getLocation()));

        // Rows follow the sorted order, so the first data row is the highest ranked combination.
        for(MemberGroupData dimMembGroup : sortedMemberGroups){

            //构建一行
            String[] rowValues  = new String[tableHead.length];

            //放入维度数据
            List<String> dimMemberNums = dimMembGroup.getDimMembNumGroup();

            //字段填充
            for(FieldLayout fieldLayout : fieldLayoutList){

                //需要展示的字段值
                String toShowVal = null;

                String fieldType = fieldLayout.getFieldType();

                String showField = fieldLayout.getShowField();

                //维度成员值
                if(FieldTypeEnum.DIMMENSION.getValue().equals(fieldType)){

                    toShowVal = selDimFieldVal(showField, dimIndexMap, dimMemberNums,modelCacheHelper);

                } else if(FieldTypeEnum.DIMGROUP.getValue().equals(fieldType)){ //成员组

                    toShowVal = selDimGroupFieldVal(showField, dimMemberGroup, dimIndexMap, dimMemberNums,dimGroupExecContext);
                } else if(FieldTypeEnum.CONDITION.getValue().equals(fieldType)){ // 条件

                    toShowVal = selConditionFieldVal(showField, conditionMap, dimIndexMap, dimMemberNums, conditionContext);
                }

                // A field whose lookup fails, or whose type matches none of the three kinds, still
                // contributes its pre and back text around an empty value.
                if(toShowVal == null){
                    toShowVal = "";
                }

                //进行前后加工
                toShowVal = fieldLayout.getPreText() + toShowVal + fieldLayout.getBackText();

                // The location is used directly as an array index; the header was sized from the
                // largest location, so every field location fits.
                int location = fieldLayout.getLocation();
                String showStr = rowValues[location];
                if(showStr == null){
                    showStr = toShowVal;
                } else {
                    showStr += toShowVal;
                }
                rowValues[location] = showStr;
            }

            //不存在值补空串
            notExsitIndex.forEach(colIndex -> rowValues[colIndex] = "");

            dataList.add(rowValues);
        }


        return dealShow(showLayout,dataList);
    }

    /**
     * Evaluates the condition with the row's member for every function dimension and returns its
     * text result. Returns null when no executor is registered for the id or the evaluation did
     * not succeed, and the caller turns that into an empty cell.
     */
    private String selConditionFieldVal(String showField, Map<Long, IConditionExecutor> conditionMap,
                                        Map<String, Integer> dimIndexMap, List<String> dimMemberNums,
                                        ConditionContext conditionContext) {
        Long conditionId = IDUtils.toLong(showField);
        IConditionExecutor conditionExecutor = conditionMap.get(conditionId);
        if(conditionExecutor != null){

            //重置函数内的维度成员
            Map<String, String> functionDimMembNums = new HashMap<String, String>(dimIndexMap.size());
            // Each evaluation gets a fresh map, so the shared context never exposes another row's
            // members.
            dimIndexMap.forEach((dimNum,membIndex) -> functionDimMembNums.put(dimNum, dimMemberNums.get(membIndex)));
            conditionContext.setFunctionDimMembers(functionDimMembNums);

            ConditionResult conditionResult = conditionExecutor.getResult(conditionContext);
            if(conditionResult.isSucceed()){
                return conditionResult.getResult();
            }
        }

        return null;
    }

    /**
     * Runs the member group for the row's combination and returns its display result. Returns null
     * when the id has no executor or the executor returns nothing.
     */
    private String selDimGroupFieldVal(String showField, Map<Long, IDimGroupExecutor> dimMemberGroup,
                                       Map<String, Integer> dimIndexMap, List<String> dimMemberNums,
                                       DimGroupExecContext dimGroupExecContext) {
        Long membGroupId = IDUtils.toLong(showField);
        //成员组对应的执行器
        IDimGroupExecutor executor = dimMemberGroup.get(membGroupId);
        if(executor != null){

            Map<String, String> functionDimMembNums = new HashMap<String, String>(dimIndexMap.size());
            dimIndexMap.forEach((dimNum,membIndex) -> functionDimMembNums.put(dimNum, dimMemberNums.get(membIndex)));

            //函数中维度成员找到，并设置了成员组值
            dimGroupExecContext.setFunctionDimMembs(functionDimMembNums);
            DimGroupResult groupVal = executor.execute(dimGroupExecContext);
            if(groupVal != null){
                return groupVal.getShowResult();
            }
        }

        return null;
    }

    /**
     * Here the show field is a dimension number, and the row's member number for it is resolved to
     * a name through the model cache. Returns null when the dimension is not among the filtered
     * ones or the member is not found.
     */
    private String selDimFieldVal(String showField, Map<String, Integer> dimIndexMap,
                                  List<String> dimMemberNums, IModelCacheHelper modelCacheHelper){

        Integer dimIndex = dimIndexMap.get(showField);
        if(dimIndex!=null){
            String membNumber = dimMemberNums.get(dimIndex);
            Member member = modelCacheHelper.getMember(showField, membNumber);
            if(member!=null){
                return member.getName();
            }
        }

        return null;
    }


    /**
     * Removes empty groups and keeps groups only until showAmount distinct sort keys have been
     * seen. Groups that tie with the last kept key stay, so the result can exceed showAmount rows.
     * With showAmount 2 and values 5, 5, 3, 3, 1 sorted descending, 5 opens the first key, 3 opens
     * the second, and 1 is dropped, leaving four groups.
     */
    private void cutShowDataList(int showAmount, List<MemberGroupData> sortedMemberGroups) {

        /**
         * 筛选出showAmount数量的,分组成员组
         */

        int count = 1;
        Iterator<MemberGroupData> iterator = sortedMemberGroups.iterator();
        MemberGroupData current = null;

        while(iterator.hasNext()){
            MemberGroupData next = iterator.next();
            //空成员删除
            if(next == null || next.isNull()){
                iterator.remove(); //会修改引用
                continue;
            }


            // The first non-empty group is always kept and counted as key one, even when
            // showAmount is zero or less.
            if(current ==null){
                current = next;
                continue;
            }

            // Only a change of key can end the list; equal neighbours pass untouched. Since
            // current is not moved on removal, a later group still equal to the last kept key
            // would be kept too.
            if(current.compareTo(next) != 0){
                if( count >= showAmount){
                    iterator.remove(); //会修改引用
                    continue;
                }

                current = next;
                count++;
            }
        }
    }

    /**
     * Table mode returns all rows, header first. String mode drops the header, concatenates each
     * row's cells with no separator and places the fill text between rows; e.g. rows [A,1] and
     * [B,2] with fill text ";" give "A1;B2".
     */
    private FunctionResult dealShow(ShowLayout showLayout, List<String[]> dataList) {

        //表格展示
        if(FunctionShowType.TABLE.getVal().equals(showLayout.getShowWay())){
            FunctionTableResult result = new FunctionTableResult();
            result.setTableRows(dataList);
            return result;
        }

        //字符串展示
        String fillWayText = showLayout.getFillWayText();
        StringBuilder sb = new StringBuilder();
        for(int seq=1 ; seq< dataList.size() ; seq++){
            String[] rowVal = dataList.get(seq);

            for(String val : rowVal){
                sb.append(val);
            }
            sb.append(fillWayText);
        }

        //长度大于0 且填充文本不为空，需要减去末尾的字符串
        if(sb.length() > 0 && StringUtils.isNotEmpty(fillWayText)) {
            sb.setLength(sb.length() -fillWayText.length());
        }

        FunctionStrResult result = new FunctionStrResult();
        result.setShowStr(sb.toString());
        return result;
    }

    /**
     * Sizes the header to the largest field location plus one, joins titles of fields sharing a
     * location with commas, and leaves unused locations as empty strings. Fields at locations 0, 0
     * and 2 titled A, B and C give the columns "A,B", "" and "C". An empty layout list yields one
     * empty column.
     */
    private String[] getTableHead(List<FieldLayout> fieldLayoutList) {
        Map<Integer,String> tableHead = new HashMap<>(fieldLayoutList.size());

        int maxIndex = 0;
        for(FieldLayout fieldLayout : fieldLayoutList){
            int location = fieldLayout.getLocation();
            if(maxIndex < location){
                maxIndex = location;
            }

            String title = tableHead.get(location);
            if(title == null){
                title = fieldLayout.getTitle();
            }else {
                title = title + "," + fieldLayout.getTitle();
            }
            tableHead.put(location,title);
        }

        String[] head = new String[maxIndex+1];
        for(int index=0 ; index< head.length ; index++){
            String title = tableHead.getOrDefault(index, "");
            head[index] = title;
        }

        return head;
    }

    /**
     * 根据排序方式及条件进行排序
     */
    private List<MemberGroupData> dealSortWay(List<String> dimNums, List<List<String>> dimMembNumsGroup,
                                              SortWay sortWay, FunctionExecContext execContext) {

        //创建排序
        SortWayEnum sortWayEnum = SortWayEnum.getSortWayByVal(sortWay.getSortWay());
        Function<List<String>, MemberGroupData> sortFunction ;

        //不排序 ；按成员编码拼接的字符串进行比较
        if(sortWayEnum == SortWayEnum.NULL){
            sortFunction =  memberNumsGroup -> new MemberGroupStrData();
        } else{
            boolean conditionResult = false;

            //有条件进行条件判断
            if(sortWay.getSortCondition() != null){
                IConditionExecutor conditionExecutor =  ConditionExecutorFactory.getExecutor(sortWay.getSortCondition());
                ConditionContext context = new ConditionContext();
                context.setMemberGroupMap( execContext.getVarParseContext().getDimMemberGroup() );
                context.setOlapData(execContext.getOlapData());
                context.setPageDimMembers(execContext.getPageDimNums());
                context.setModelCacheHelper(execContext.getVarParseContext().getModelCacheHelper());
                conditionResult = conditionExecutor.getBoolean(context);
            }

            //判断降序
            boolean bigValUp = true ;
            if(sortWayEnum == SortWayEnum.GROUPDOWN){
                bigValUp = false ;
            } else if(sortWayEnum == SortWayEnum.CONDITIONDOWN  && conditionResult){
                bigValUp = false ;
            } else if(sortWayEnum == SortWayEnum.CONDITIONUP  && !conditionResult){
                bigValUp = false ;
            }

            //排序依据的成员组
            Long sortAccord = sortWay.getSortAccord();

            // The lambda below needs an effectively final copy of the direction.
            boolean valUp = bigValUp;

            Map<Long, IDimGroupExecutor> dimMemberGroup = execContext.getVarParseContext().getDimMemberGroup();
            IDimGroupExecutor dimGroupExecutor = dimMemberGroup.get(sortAccord);

            // One context serves every combination, and the lambda overwrites its function
            // dimension members before each execution. This holds only because combinations are
            // evaluated one at a time.
            DimGroupExecContext dimGroupExecContext = new DimGroupExecContext();
            dimGroupExecContext.setPageDimMembers(execContext.getPageDimNums());
            dimGroupExecContext.setOlapData(execContext.getOlapData());
            dimGroupExecContext.setModelId(execContext.getVarParseContext().getModelCacheHelper().getModelobj().getId());
            dimGroupExecContext.setMemberGroupMap(dimMemberGroup);


            // Pairs dimension numbers with the combination's members by position, runs the
            // sort-accord member group and stores its calculated value as the sort key.
            sortFunction =  memberNumsGroup -> {


                Map<String, String> functionDimMembNums = new HashMap<String, String>();
                for( int i = 0 ; i< dimNums.size() && i < memberNumsGroup.size(); i++){
                    functionDimMembNums.put(dimNums.get(i) ,memberNumsGroup.get(i));
                }

                dimGroupExecContext.setFunctionDimMembs(functionDimMembNums);

                MemberGroupOLapData comparator = new MemberGroupOLapData();
                comparator.setBigValUp(valUp);
                DimGroupResult dimMemberGroupVal = dimGroupExecutor.execute(dimGroupExecContext);
                comparator.setOlapVal( dimMemberGroupVal.getToCalculateResult());
                return comparator;
            };

        }


        List<MemberGroupData> sortList = new ArrayList<MemberGroupData>(dimMembNumsGroup.size());

        Iterator<List<String>> iterator = dimMembNumsGroup.iterator();
        while(iterator.hasNext()){
            //成员组
            List<String> memberNumsGroup = iterator.next();
            // The wrapper is created before the member list is attached, because the string
            // wrapper derives its comparison string while the list is set.
            MemberGroupData memberGroupData = sortFunction.apply(memberNumsGroup);
            memberGroupData.setDimMembNumGroup(memberNumsGroup);
            sortList.add(memberGroupData);
            // Each combination is removed from the filter result once wrapped, so the caller's
            // list ends empty and only sortList references the combinations.
            iterator.remove();//删除，优化处理
        }

        // The sort that follows uses Collections.sort, which is stable, so combinations with equal
        // keys keep the order produced by the member filter.
        ConstantKeys.commonLog.info(String.format("%s-MemberRangeSize[Sorted:%s]",this.functionData.getNumber(),sortList.size()));

        //排序
        Collections.sort(sortList);

        // The sorted list is written out only when the execution carries the sortedDimMembs log
        // sign.
        if ( execContext.getLogSigns().contains("sortedDimMembs")){
            CommonServiceHelper.handleLog(ConstantKeys.commonLog, String.format("%s:%s-%s","AnalyseExec","sortedDimMembs",this.functionData.getNumber()),SerializationUtils.toJsonString(sortList));
        }

        return sortList;
    }

    /**
     * Sort wrapper for one member combination; this base form treats all groups as equal and never
     * empty, and subclasses supply the real key. Each list holds instances of one subclass only,
     * built by the same function, and the casts in the subclass comparisons rely on that.
     */
    private static class MemberGroupData implements Comparable<MemberGroupData>{

        private List<String> dimMembNumGroup;

        @Override
        public int compareTo(@NotNull MemberGroupData o) {
            return 0;
        }



        public boolean isNull() {
            return false;
        }

        public List<String> getDimMembNumGroup() {
            return dimMembNumGroup;
        }

        public void setDimMembNumGroup(List<String> dimMembNumGroup) {
            this.dimMembNumGroup = dimMembNumGroup;
        }
    }

    private static class MemberGroupStrData extends MemberGroupData {

        private String memberStr;

        private MemberGroupStrData(){

        }

        @Override
        public void setDimMembNumGroup(List<String> dimMembNumGroup) {
            super.setDimMembNumGroup(dimMembNumGroup);

            // Keeps the joined member numbers as the comparison key; e.g. [E01, A02] becomes
            // "E01,A02".
            memberStr = String.join(",",dimMembNumGroup);
        }

        /**
         * Missing strings sort first, and two missing strings are equal. Otherwise plain String
         * ordering applies character by character, so "A01,B10" sorts before "A01,B2".
         */
        @Override
        public int compareTo(@NotNull MemberGroupData o) {
            MemberGroupStrData target = (MemberGroupStrData)o;
            String memberStr1 = target.getMemberStr();

            if(memberStr == null && memberStr1 != null){
                return -1;
            }

            if(memberStr ==null){
                return 0;
            }

            if(memberStr1 == null){
                return 1;
            }

            //字母优先
            return memberStr.compareTo(memberStr1);
        }

        @Override
        public boolean isNull() {
            return StringUtils.isEmpty(memberStr);
        }

        public String getMemberStr() {
            return memberStr;
        }
    }

    /**
     * Sort wrapper keyed by the member group's calculated value, with the direction set per
     * instance.
     */
    private static class MemberGroupOLapData extends MemberGroupData{

        private BigDecimal olapVal;

        /**
         * true 按值升序；false 按值降序
         */
        private boolean bigValUp = true;

        private MemberGroupOLapData(){

        }

        public void setOlapVal(BigDecimal olapVal) {
            this.olapVal = olapVal;
        }

        /**
         * A missing value is replaced by zero on first read, so comparisons treat it as zero.
         */
        public BigDecimal getOlapVal() {
            if(olapVal == null){
                olapVal = BigDecimal.ZERO;
            }
            return olapVal;
        }

        @Override
        public boolean isNull() {
            // Values are compared with compareTo, so zero at any scale, such as 0.00, counts as
            // empty.
            return olapVal == null || olapVal.compareTo(BigDecimal.ZERO) == 0;
        }

        /**
         * Reverses the natural BigDecimal order when descending; e.g. 5 against 3 gives 1
         * ascending and -1 descending, which places 5 first.
         */
        @Override
        public int compareTo(@NotNull MemberGroupData o) {
            MemberGroupOLapData target = (MemberGroupOLapData)o;

            int result = getOlapVal().compareTo(target.getOlapVal());
            if(!bigValUp){
                result = result * -1;
            }
            return result;
        }

        public boolean isBigValUp() {
            return bigValUp;
        }

        public void setBigValUp(boolean bigValUp) {
            this.bigValUp = bigValUp;
        }
    }

    /**
     * Expands the filter's member ranges into combinations and keeps those the filter condition
     * accepts. Dimension numbers and their member lists are split into parallel lists in the map's
     * iteration order, so position i of every combination belongs to dimNums[i].
     */
    private MemberFilterResult dealMemberFilter(IModelCacheHelper modelCacheHelper, MemberFilter memberFilter,
                                                FunctionExecContext execContext) {

        //成员范围去笛卡尔积
        Map<String, List<String>> dimMembNums = AnalyseRptFuncUtil.parseMembRange2List(memberFilter, modelCacheHelper);

        List<String> dimNums = new ArrayList<>(dimMembNums.size());
        List<List<String>> allMembNums = new ArrayList<>(dimMembNums.size());

        dimMembNums.forEach((dimNum,members) -> {
            dimNums.add(dimNum);
            allMembNums.add(members);
        });

        //过滤执行器
        IConditionExecutor conditionExecutor = ConditionExecutorFactory.getExecutor(memberFilter.getFilterCondition());

        ConditionContext context = new ConditionContext();
        context.setMemberGroupMap( execContext.getVarParseContext().getDimMemberGroup() );
        context.setOlapData(execContext.getOlapData());
        context.setPageDimMembers(execContext.getPageDimNums());
        // The function dimension map is created once, and each iteration overwrites the entry of
        // every dimension, so no value from an earlier combination lingers.
        context.setFunctionDimMembers(new HashMap<>(dimNums.size()));
        context.setModelCacheHelper(execContext.getVarParseContext().getModelCacheHelper());

        List<List<String>> dimMembNumGroups = new ArrayList<>(16);
        int count;
        List<String> memberGroups;
        // Combinations are fetched by a 1-based sequence number until null comes back. count
        // therefore ends one past the number produced, which the log below corrects with count-1.
        for(count = 1; (memberGroups = CommonServiceHelper.getDescartes(count,allMembNums)) != null; count++){

            for( int i = 0; i< dimNums.size() ; i++){
                context.getFunctionDimMembers().put(dimNums.get(i),memberGroups.get(i));
            }

            //满足过滤条件的成员组保留
            if(conditionExecutor.getBoolean(context)){
                dimMembNumGroups.add(memberGroups);
            }
        }

        MemberFilterResult result = new MemberFilterResult();
        result.setDimNums(dimNums);
        result.setDimMembNumGroups(dimMembNumGroups);

        ConstantKeys.commonLog.info(String.format("%s-MemberRangeSize[Descartes:%s,Filtered:%s]",this.functionData.getNumber(),count-1,dimMembNumGroups.size()));

        // The raw member ranges and the accepted combinations are logged only when the matching
        // log signs are present.
        if ( execContext.getLogSigns().contains("dimMembNums")){
            CommonServiceHelper.handleLog(ConstantKeys.commonLog, String.format("%s:%s-%s","AnalyseExec","dimMembNums",this.functionData.getNumber()),SerializationUtils.toJsonString(dimMembNums));
        }

        if ( execContext.getLogSigns().contains("dimMembGroups")){
            CommonServiceHelper.handleLog(ConstantKeys.commonLog, String.format("%s:%s-%s","AnalyseExec","dimMembGroups",this.functionData.getNumber()),SerializationUtils.toJsonString(dimMembNumGroups));
        }

        return result;
    }


    /**
     * Parallel result of the member filter: dimNums[i] names the dimension of element i in every
     * combination list.
     */
    private static class MemberFilterResult {
        /**维度成员组*/
        private List<List<String>> dimMembNumGroups;

        //维度列表
        private List<String> dimNums;

        public List<List<String>> getDimMembNumGroups() {
            return dimMembNumGroups;
        }

        public void setDimMembNumGroups(List<List<String>> dimMembNumGroups) {
            this.dimMembNumGroups = dimMembNumGroups;
        }

        public List<String> getDimNums() {
            return dimNums;
        }

        public void setDimNums(List<String> dimNums) {
            this.dimNums = dimNums;
        }
    }



}
