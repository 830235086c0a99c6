/*
 * Saves centralized control schemes: each ContralVO becomes a ContralDao that holds member ranges
 * as JSON strings, display text and expanded member-number lists, which the shared
 * CentralizedMapper then persists. An enabled scheme, and any scheme whose status is changed,
 * first goes through checkCondition. That method converts the dao to a ContralBO and compares its
 * account, entity and dimension ranges with every other scheme of the same model and business
 * model, throwing KDBizException on an overlap. The import path builds daos the same way but skips
 * all validation and saves the whole batch in one mapper call.
 */
package kd.epm.eb.common.central;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.control.BgControlCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Eager singleton reached through getInstance; the private constructor stops other instances, and
 * the mapper is shared as a static.
 */
public class CentralizedServiceImpl {

    private static final Log log = LogFactory.getLog(CentralizedServiceImpl.class);
    private static final CentralizedServiceImpl instance = new CentralizedServiceImpl();

    /**
     * Entity name used only for the number-uniqueness lookup in saveContral.
     */
    private static final String ENTITYNAME = "eb_centralized_entity";

    private static final CentralizedMapper mapper = CentralizedMapper.getInstance();


    public static CentralizedServiceImpl getInstance() {

        return instance;
    }

    private CentralizedServiceImpl() {
        ;
    }

    /**
     * Checks the number's format first, then its uniqueness within the model, then that every cell
     * is complete; it builds the dao and runs the overlap check only when the scheme is enabled.
     * Returns the same VO it was given, with its id set from the saved dao.
     */
    public ContralVO saveContral(ContralVO contralVO) {
        String number = contralVO.getNumber();
        QFilter qFilter = new QFilter("model", "=", contralVO.getModelId());
        qFilter.and(new QFilter("number", "=", number));
        // A non-empty tips string means the number breaks the rule, and its text becomes the error
        // message.
        String tips = NumberCheckUtils.checkNumberRule(number);
        if (StringUtils.isNotEmpty(tips)) {
            throw new KDBizException(tips);
        }
        // The filter limits the lookup to the same model and number; the scheme's own id is passed
        // along with it.
        boolean exist = NumberCheckUtils.checkNumberExist(ENTITYNAME, qFilter.toArray(), contralVO.getId());
        if (exist) {
            throw new KDBizException(ResManager.loadKDString("编码已存在", "CentralizedServiceImpl_0", "epm-eb-common", new Object[0]));
        }

        //保存归口管控方案
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(contralVO.getModelId());

        // View ids are keyed by dimension number and are used below to expand ranges in the
        // business model's view; a dimension missing from this map gives a null view id.
        Map<String, Long> viewIds = modelCache.getViewsByBusModel(contralVO.getBussinessModelId());

        ContralDao contralDao = new ContralDao();
        contralDao.setNumber(contralVO.getNumber());
        contralDao.setDescription(contralVO.getDescription());
        contralDao.setBussmodelId(contralVO.getBussinessModelId());
        contralDao.setModelId(contralVO.getModelId());
        contralDao.setDimensionId(contralVO.getControlDimension().getId());
        contralDao.setEnable(contralVO.isEnable());
        contralDao.setAccounts(CentralizedUtils.toRangeJsonString(contralVO.getAccountMembers()));
        contralDao.setAccountNames(CentralizedUtils.toRangeStringShow(contralVO.getAccountMembers()));
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        Long id = contralVO.getId();
        // An id of 0 marks a new scheme, so the creator and create date are stamped only then,
        // while the modifier and modify date are stamped on every save.
        if (id == 0L) {
            contralDao.setCreatedate(now);
            contralDao.setCreater(userId);
        }
        contralDao.setId(id);
        contralDao.setModifier(userId);
        contralDao.setModifydate(now);
        // The empty list is attached to the dao first and filled through the same reference in the
        // loop below.
        ArrayList<ContralCellDao> daoCells = new ArrayList<>();
        contralDao.setCells(daoCells);
        Dimension controlDimension = contralVO.getControlDimension();
        String dimName = controlDimension.getName();
        List<ContralCell> cells = contralVO.getCells();
        for (ContralCell cell : cells) {
            ContralCellDao cellDao = new ContralCellDao();
            Long targetEntity = cell.getTargetEntity();
            List<Member> members = cell.getMembers();
            List<Member> orgMemberDtos = cell.getOrgMembers();
            // Every cell needs a non-zero target entity and at least one member; an organization
            // range is also required unless the control dimension is Entity.
            if (targetEntity == null || targetEntity == 0L) {
                throw new KDBizException(ResManager.loadKDString("请输入归口组织单据体数据。", "CentralizedServiceImpl_1", "epm-eb-common", new Object[0]));
            }
            if (CollectionUtils.isEmpty(members)) {
                throw new KDBizException(ResManager.loadKDString("请输入管控范围单据体数据。", "CentralizedServiceImpl_2", "epm-eb-common", new Object[0]));
            }

            if (!SysDimensionEnum.Entity.getNumber().equals(controlDimension.getNumber())) {// 管控维度不是组织维度才有组织范围设置
                if (CollectionUtils.isEmpty(orgMemberDtos)) {
                    throw new KDBizException(ResManager.loadKDString("请输入组织范围单据体数据。", "CentralizedServiceImpl_3", "epm-eb-common", new Object[0]));
                }
            }
            cellDao.setTargetEntity(targetEntity);
            cellDao.setDimensionrange(CentralizedUtils.toRangeJsonString(members));
            // Display text is the dimension name, a colon and the member names: a dimension named
            // Dept with members A and B gives "Dept:A,B".
            cellDao.setDimensionrangeShow(dimName + ":" + CentralizedUtils.toRangeStringShow(members));
            // Stores the expanded member numbers plus any property numbers after "##", in the
            // format built by CentralizedUtils.toRangeNumbers.
            String rangenumbers = CentralizedUtils.toRangeNumbers(modelCache, contralVO.getControlDimension().getNumber(), viewIds.get(contralVO.getControlDimension().getNumber()), members);
            cellDao.setRangenumbers(rangenumbers);
            // Entity range fields are filled only when organization members exist, so for an
            // Entity-controlled scheme without them they stay unset.
            if (orgMemberDtos != null && !orgMemberDtos.isEmpty()) {
                cellDao.setEntityRange(CentralizedUtils.toRangeJsonString(orgMemberDtos));
                String orgrangenumbers = CentralizedUtils.toRangeNumbers(modelCache, SysDimensionEnum.Entity.getNumber(), viewIds.get(SysDimensionEnum.Entity.getNumber()), orgMemberDtos);
                cellDao.setEntityRangeNumbers(orgrangenumbers);
            }
            daoCells.add(cellDao);
        }

        //检查保存的数据的逻辑准确性
        if (contralDao.isEnable()) {
            checkCondition(contralDao, modelCache);
        }
        // The mapper returns the saved dao, and its id is copied back so the caller's VO carries
        // the stored id.
        contralDao = mapper.saveContral(contralDao);
        contralVO.setId(contralDao.getId());
        return contralVO;
    }



    /**
     * Builds daos exactly as saveContral does but runs no number, cell or overlap check. Each
     * scheme uses the cache of its own model, and all daos are saved together by one mapper call
     * after the loop.
     */
    public void saveImportContral(List<ContralVO> contralVos) {
        List<ContralDao> contralDaos = new ArrayList<>(contralVos.size());
        for (ContralVO contralVO : contralVos) {
            //保存归口管控方案
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(contralVO.getModelId());

            Map<String, Long> viewIds = modelCache.getViewsByBusModel(contralVO.getBussinessModelId());

            ContralDao contralDao = new ContralDao();
            contralDao.setNumber(contralVO.getNumber());
            contralDao.setDescription(contralVO.getDescription());
            contralDao.setBussmodelId(contralVO.getBussinessModelId());
            contralDao.setModelId(contralVO.getModelId());
            contralDao.setDimensionId(contralVO.getControlDimension().getId());
            contralDao.setEnable(contralVO.isEnable());
            contralDao.setAccounts(CentralizedUtils.toRangeJsonString(contralVO.getAccountMembers()));
            contralDao.setAccountNames(CentralizedUtils.toRangeStringShow(contralVO.getAccountMembers()));
            Long userId = UserUtils.getUserId();
            Date now = TimeServiceHelper.now();
            Long id = contralVO.getId();
            if (id == 0L) {
                contralDao.setCreatedate(now);
                contralDao.setCreater(userId);
            }
            contralDao.setId(id);
            contralDao.setModifier(userId);
            contralDao.setModifydate(now);
            ArrayList<ContralCellDao> daoCells = new ArrayList<>();
            contralDao.setCells(daoCells);
            Dimension controlDimension = contralVO.getControlDimension();
            String dimName = controlDimension.getName();
            List<ContralCell> cells = contralVO.getCells();
            for (ContralCell cell : cells) {
                ContralCellDao cellDao = new ContralCellDao();
                Long targetEntity = cell.getTargetEntity();
                List<Member> members = cell.getMembers();
                List<Member> orgMembers = cell.getOrgMembers();

                cellDao.setTargetEntity(targetEntity);
                cellDao.setDimensionrange(CentralizedUtils.toRangeJsonString(members));
                cellDao.setDimensionrangeShow(dimName + ":" + CentralizedUtils.toRangeStringShow(members));
                String rangenumbers = CentralizedUtils.toRangeNumbers(modelCache, contralVO.getControlDimension().getNumber(), viewIds.get(contralVO.getControlDimension().getNumber()), members);
                cellDao.setRangenumbers(rangenumbers);
                // As in saveContral, entity range fields are set only for a non-empty organization
                // list.
                if (orgMembers != null && !orgMembers.isEmpty()) {
                    cellDao.setEntityRange(CentralizedUtils.toRangeJsonString(orgMembers));
                    String orgrangenumbers = CentralizedUtils.toRangeNumbers(modelCache, SysDimensionEnum.Entity.getNumber(), viewIds.get(SysDimensionEnum.Entity.getNumber()), orgMembers);
                    cellDao.setEntityRangeNumbers(orgrangenumbers);
                }
                daoCells.add(cellDao);
            }

            // The centralized cache of each scheme's model is cleared inside the loop, before the
            // batch save below runs.
            contralDaos.add(contralDao);
            //清空被覆盖的缓存
            BgControlCache.clearCentralized(contralVO.getModelId());
        }
        //保存Dao
        mapper.saveImportContral(contralDaos);
    }

    /**
     * 修改启用禁用
     *
     * @param pkId
     */
    public void changeContralStatus(Object pkId, Long modelId, boolean status) {
        //开启转移再次则需要校验方案是否具备可转移的合理性
        ContralDao contral = mapper.getContral(Long.valueOf(pkId.toString()));
        // Loads the stored scheme by pkId and checks it against the given model's cache; nothing
        // is written here, and a conflict surfaces as a KDBizException.
        checkCondition(contral, ModelCacheContext.getOrCreate(modelId));
    }

    /**
     * 检查合并转移方案是否可生效
     * 规则二选一：规则一：组织0，科目重复,维度范围错误。  规则二：组织重复,维度范围错误。
     *
     * @param contralDao
     */
    private void checkCondition(ContralDao contralDao, IModelCacheHelper modelCache) {
        //先转换为BO
        ContralBO contralBO = CentraliTransUtils.dao2bo(modelCache, contralDao);

        //获取auth数据
        List<Set<String>> emptyControl = contralBO.getEmptyControl();
        // Each entry pairs an entity set with the list of member sets that belong to it.
        List<Pair<Set<String>, List<Set<String>>>> controlMembers = contralBO.getControlMembers();
        // Whether this scheme controls the Entity dimension; this decides how newControlMembers is
        // shaped and which cross-dimension rules apply.
        boolean isCurrEntity = SysDimensionEnum.Entity.getNumber().equals(contralBO.getControlDimension().getNumber());

        //兼容控制数据,将组织为0的合并成一个空的对象
        List<Pair<Set<String>, Set<String>>> newControlMembers = new ArrayList<>(16);//这里是组织和维度存一起
        if (isCurrEntity) {
            //空组织重复
            //这里判断emptyControl是否为空，如果为空则直接跳过后续逻辑
            if (emptyControl.isEmpty() || emptyControl.stream().allMatch(k -> k.isEmpty())) {
                // When all empty-control sets are empty, no comparison with other schemes is made.
                return;
            }
            //维度重复
            rebuildList(contralBO, emptyControl);
            // rebuildList has already thrown if any two of these entity sets overlap; each set
            // then becomes its own pair.
            for (Set<String> strings : emptyControl) {
                newControlMembers.add(new Pair<>(strings, new HashSet<>(0)));
            }
        } else {
            //维度重复成员
            Set<String> emptyResult = null;
            // emptyResult stays null when there is no empty-control range, which turns off the
            // self-overlap check below.
            if (CollectionUtils.isNotEmpty(emptyControl)) {
                emptyResult = rebuildList(contralBO, emptyControl);
                newControlMembers.add(new Pair<>(new HashSet<>(0), emptyResult));
            }
            if (CollectionUtils.isNotEmpty(controlMembers)) {
                for (Pair<Set<String>, List<Set<String>>> controlMember : controlMembers) {
                    List<Set<String>> value = controlMember.getValue();
                    // result1 is the union of this entity group's member sets, after rebuildList
                    // has checked that they do not overlap one another.
                    Set<String> result1 = rebuildList(contralBO, value);
                    //非空组织可报错，空组织只报两个冲突，将来需要确定空组织对应的属性冲突时，需要单独处理异常信息，当前冲突一直
                    if (CollectionUtils.isNotEmpty(emptyResult)) {
                        // A member in both an unrestricted range and an entity-specific range is a
                        // conflict within the scheme: emptyResult {A,B} and result1 {B,C} throw
                        // with [B].
                        checkContains(contralBO.getControlDimension().getNumber(), emptyResult, result1);
                    }
                    //维度和组织冲突
                    newControlMembers.add(new Pair<>(controlMember.getKey(), result1));
                }
            }
        }
        //科目范围
        Set<String> controlAccounts = contralBO.getControlAccounts();
        //维度
        Dimension controlDimension = contralBO.getControlDimension();

        //获取对应模型中的配置数据
        List<ContralDao> allDaos = mapper.getContralByModelId(contralDao.getModelId(),contralDao.getBussmodelId());
        // Compares against every stored scheme of the same model and business model.
        for (ContralDao otherDao : allDaos) {
            //自身不进行校验
            if (otherDao.getId().equals(contralDao.getId()) || otherDao.getDimensionId() == 0L) {
                // Skips the scheme itself and any scheme whose dimension id is 0.
                continue;
            }
            //先判断科目是否有相同的，如果没有则直接跳过
            Set<String> accountMembers = CentralizedUtils.mbgRangeString(otherDao.getAccounts());
            // mbgRangeString builds a new set, so retainAll changes no stored data. For example,
            // other accounts {1001, pro=7} and current {1001} leave {1001}, so the check goes on.
            accountMembers.retainAll(controlAccounts);
            if (accountMembers.isEmpty()) {
                continue;
            }
            Long dimensionId = otherDao.getDimensionId();
            kd.epm.eb.common.cache.impl.Dimension dimension = modelCache.getDimension(dimensionId);
            boolean daoIsEntity = SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber());
            // Two non-Entity schemes sharing an account but controlling different dimensions are
            // rejected at once, without comparing their member ranges.
            if (!daoIsEntity && !isCurrEntity && !controlDimension.getId().equals(dimensionId)) {
                throw new KDBizException(ResManager.loadResFormat("当前归口方案与%1方案含有相同科目：%2，但控制的维度不同，代表含有相同范围，请仔细检查，重新设置。", "CentralizedServiceImpl_5", "epm-eb-common", new Object[]{otherDao.getNumber(), accountMembers.toString()}));
            }

            //判断是否组织和成员都有相同，有相同的则报错
            List<ContralCellDao> cells = otherDao.getCells();
            if (CollectionUtils.isEmpty(cells)) {
                continue;
            }
            for (ContralCellDao cellDao : cells) {
                //获取对应的组织和维度
                Set<String> entityMember = CentraliTransUtils.getAllDetailMember(modelCache, "Entity", cellDao.getEntityRange());
                Set<String> allDetailMember = CentraliTransUtils.getAllDetailMember(modelCache, dimension.getNumber(), cellDao.getDimensionrange());
                Pair<Set<String>, Set<String>> cellPair = null;

                //如果当前字段没有维度定义，则把组织作为成员赋值给另一个构造对象
                if (daoIsEntity) {
                    // For an Entity-controlled other scheme, its dimension range holds the
                    // entities themselves. An empty range is skipped, and a non-empty one goes
                    // into the key so it lines up with this scheme's pairs.
                    if (allDetailMember.isEmpty()) {
                        continue;
                    }
                    cellPair = new Pair<>(allDetailMember, new HashSet<>(0));
                } else {
                    //正常返回
                    cellPair = new Pair<>(entityMember, allDetailMember);
                }

                //判断是否包含
                for (Pair<Set<String>, Set<String>> pair : newControlMembers) {
                    //当前控制的值不能包含原控制的，原控制的成员不能包含当前的，判断collections
                    //组织和维度成员同时相同才报错
                    if ((checkContains(cellPair.getKey(), pair.getKey()) && checkContains(cellPair.getValue(), pair.getValue()))
                            || (daoIsEntity && !isCurrEntity && checkContains(pair.getKey(), cellPair.getKey()))
                            || (!daoIsEntity && isCurrEntity && checkContains(cellPair.getKey(), pair.getKey()))) {
                        // Throws when both the entity sets and the member sets intersect (two
                        // empty sets count as a match, but an empty set never matches a non-empty
                        // one), or when exactly one scheme is Entity-controlled and their entity
                        // sets intersect. Example: ({E1},{D1,D2}) against ({E1,E2},{D2}) throws.
                        throw new KDBizException(ResManager.loadResFormat("当前归口方案与%1方案含有相同科目%2，并且含有相同的维度成员范围，请仔细检查，重新设置。", "CentralizedServiceImpl_6", "epm-eb-common", new Object[]{otherDao.getNumber(), accountMembers.toString()}));
                    }
                }
            }
        }
    }

    /**
     * 两个入参都为空时返回true，否则判断是否有交集
     *
     * @param key
     * @param key1
     * @return boolean
     */
    private boolean checkContains(Set<String> key, Set<String> key1) {
        // Two empty sets count as overlapping; one empty and one non-empty do not. So {} and {}
        // give true, {} and {A} give false, and {A,B} and {B} give true.
        if (key.isEmpty() && key1.isEmpty()) {
            return true;
        }
        // Intersects a copy so the caller's set is left unchanged.
        HashSet<String> strings = new HashSet<>(key);
        strings.retainAll(key1);
        return !strings.isEmpty();
    }

    /**
     * 判断入参list中是否有交叉的元素，有的话抛异常
     *
     * @param result1
     * @param result2
     */
    private void checkContains(String dimNumber, Set<String> result1, Set<String> result2) {
        // Copies result1 before retainAll; any shared members are listed in the error together
        // with the dimension number.
        HashSet<String> strings = new HashSet<>(result1);
        strings.retainAll(result2);
        if (!strings.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("当前归口方案与自身归口范围相同，控制维度为：%1，相同范围成员为%2，请仔细检查，重新设置。", "CentralizedServiceImpl_4", "epm-eb-common", new Object[]{dimNumber, strings.toString()}));
        }
    }


    /**
     * Builds the union of the sets, checking each new set against everything gathered before it,
     * so the first overlap throws. For example, [{A},{B},{A,C}] throws at the third set with [A].
     * An empty list returns an empty set.
     */
    private Set<String> rebuildList(ContralBO contralBO, List<Set<String>> emptyControl) {
        //汇总维度，遇见第一个重复，直接报错给出本次重复的所有元素
        Set<String> result = new HashSet<>();
        for (Set<String> strings : emptyControl) {
            //判断是否有重复值，如果有，则直接取出来抛异常。
            checkContains(contralBO.getControlDimension().getNumber(), result, strings);
            result.addAll(strings);
        }
        return result;
    }


    /**
     * Loads the stored scheme by id and converts it with its own toVO.
     */
    public ContralVO getContral(Long id) {
        ContralDao contral = mapper.getContral(id);
        ContralVO contralVO = contral.toVO();
        return contralVO;
    }
}
