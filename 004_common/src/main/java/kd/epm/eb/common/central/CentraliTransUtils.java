/*
 * Turns a stored centralized-control scheme into the structure used for checking. doj2dao copies a
 * form record and its orgrange rows into a ContralDao, and dao2bo expands each row's entity range
 * and control-dimension range into detail member numbers through getAllDetailMember. Before
 * grouping, checkSelf compares every pair of rows and throws a KDBizException when their control
 * ranges overlap where their entity ranges also overlap, or at all when the control dimension is
 * Entity. dao2bo then sorts the rows into those that name no entity and disjoint entity groups,
 * and each group carries every control range that applies to it.
 */
package kd.epm.eb.common.central;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 类名  : CentraliTransUtils
 * 描述  : 管控归口相关工具类
 */
public class CentraliTransUtils {

    /**
     * 描述: 根据DB对象获取BO
     */
    public static ContralBO dao2bo(IModelCacheHelper modelCache, ContralDao contralDao) {
        //准备管控科目
        String accounts = contralDao.getAccounts();
        // The account range string is parsed into member tokens but not expanded to detail
        // members, unlike the cell ranges below.
        Set<String> members = CentralizedUtils.mbgRangeString(accounts);
        ContralBO currentBo = new ContralBO();
        currentBo.setControlAccounts(members);
        Dimension dimension = modelCache.getDimension(contralDao.getDimensionId());
        currentBo.setControlDimension(new kd.epm.eb.common.model.Dimension(dimension.getId(),
                dimension.getName(), dimension.getNumber()));
        List<ContralCellDao> cells = contralDao.getCells();
        // A scheme with no range rows is rejected before any range is expanded.
        if (cells == null || cells.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请输入管控范围单据体数据。", "CentralizedServiceImpl_2",
                                                             "epm-eb-common", new Object[0]));
        }
        // empty collects the control ranges of rows that name no entity; controls holds disjoint
        // entity groups, each paired with the control ranges of every row covering those entities.
        List<Set<String>> empty = new ArrayList<>();
        ArrayList<Pair<Set<String>, List<Set<String>>>> controls = new ArrayList<>();
        // result is a scratch set reused for each intersection and cleared before every use.
        HashSet<String> result = new HashSet<>();
        //假如主体成员和归口成员放大的成员一致,则返回错误
        checkSelf(modelCache, dimension.getNumber(), cells);
        for (int i = 0; i < cells.size(); i++) {
            // 对某一个列
            ContralCellDao cellDao = cells.get(i);
            //获取实体范围中的主体成员
            Set<String> entityMember = getAllDetailMember(modelCache, "Entity",
                    cellDao.getEntityRange());
            //获取归口范围中的成员,全部明细,包含自身
            Set<String> allDetailMember = getAllDetailMember(modelCache, dimension.getNumber(),
                    cellDao.getDimensionrange());
            //实体成员都没有选择,代表全部主体
            if (entityMember.isEmpty() && StringUtils.isEmpty(cellDao.getEntityRange())) {
                empty.add(allDetailMember);
            } else {
                // Each existing group is split by the new row's entities. Example: after row one
                // gives ({A,B},[{X}]), a row with entities {B,C} and range {Y} yields ({A},[{X}]),
                // then ({B},[{X},{Y}]), then ({C},[{Y}]).
                if (!controls.isEmpty()) {
                    ArrayList<Pair<Set<String>, List<Set<String>>>> newcontrol = new ArrayList<>();
                    for (int j = 0; j < controls.size(); j++) {
                        Pair<Set<String>, List<Set<String>>> pair = controls.get(j);
                        Set<String> key = pair.getKey();
                        result.clear();
                        result.addAll(entityMember);
                        result.retainAll(key);
                        //判断是否有交集
                        if (!result.isEmpty()) {
                            List<Set<String>> value = pair.getValue();
                            // entityMember and key are changed in place, so the row keeps only
                            // entities not yet placed and the old group keeps only entities
                            // outside the overlap.
                            entityMember.removeAll(result);
                            key.removeAll(result);
                            // When the overlap covers the whole group, the same pair is kept and
                            // its range list grows, so no new group is needed.
                            if (key.isEmpty()) {
                                //前半部分没有差集
                                value.add(allDetailMember);
                                newcontrol.add(pair);
                            } else {
                                //前半部分有差集
                                newcontrol.add(new Pair<>(key, value));
                                // The overlap is copied because result is cleared on the next
                                // pass, and the range list is copied so the shrunk group keeps
                                // only its old ranges.
                                HashSet<String> strings = new HashSet<>(result);
                                ArrayList<Set<String>> newvalue = new ArrayList<>(value);
                                newvalue.add(allDetailMember);
                                newcontrol.add(new Pair<>(strings, newvalue));
                            }
                        } else {
                            newcontrol.add(pair);
                        }
                        // Groups are disjoint, so once all of the row's entities are placed, the
                        // remaining groups cannot overlap it and are copied unchanged.
                        if (entityMember.isEmpty()) {
                            //主体成员已分配完,其余组合保持不变
                            newcontrol.addAll(controls.subList(j + 1, controls.size()));
                            break;
                        }
                    }
                    // Entities found in no existing group start a new group holding just this
                    // row's range.
                    if (!entityMember.isEmpty()) {
                        ArrayList<Set<String>> es = new ArrayList<>(16);
                        es.add(allDetailMember);
                        newcontrol.add(new Pair<>(entityMember, es));
                    }
                    // The rebuilt list keeps the old group order, with any new group for leftover
                    // entities at the end.
                    controls = newcontrol;
                } else {
                    ArrayList<Set<String>> es = new ArrayList<>(16);
                    es.add(allDetailMember);
                    controls.add(new Pair<>(entityMember, es));
                }
            }
        }
        currentBo.setEmptyControl(empty);
        currentBo.setControlMembers(controls);
        return currentBo;
    }

    /**
     * 描述: 根据范围字符串以及维度编码获取全部明细成员
     */
    public static Set<String> getAllDetailMember(IModelCacheHelper modelCache, String dimNumber, String dimensionrange) {
        // A null or blank range yields an empty, mutable set, which callers such as checkSelf then
        // narrow with retainAll.
        if (dimensionrange == null || StringUtils.isEmpty(dimensionrange)) {
            return new HashSet<>(0);
        }
        Set<String> dimNumbers = new HashSet<>(200);
        Set<String> dimMembers = CentralizedUtils.mbgRangeString(dimensionrange);
        MemberPropCache propCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
        // Tokens starting with "pro" name a property value, with its id after "="; all other
        // tokens are taken as member numbers of dimNumber.
        Set<String> proMembers = dimMembers.stream().filter(k -> k.startsWith("pro")).collect(Collectors.toSet());
        Set<String> members = dimMembers.stream().filter(k -> !k.startsWith("pro")).collect(Collectors.toSet());
        proMembers.forEach(proMember ->{
            Long propvalueId = IDUtils.toLong(proMember.split("=")[1]);
            // Property-value tokens are resolved against the Entity dimension whatever dimNumber
            // is, adding the numbers of the members that carry that value.
            members.addAll(propCache.getMembersByPropValues(modelCache.getDimension("Entity").getId(), propvalueId)
                    .stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
        });
        proMembers.stream()
                .map(k -> propCache.getMembersByPropValues(modelCache.getDimension("Entity").getId(),
                        IDUtils.toLong(k.split("=")[1]))).collect(Collectors.toSet());
        members.forEach(number -> {
            // Each number is expanded to all detail members of dimNumber; a number with no match
            // in the cache is kept as given, so the result still names it.
            List<Member> memberList = modelCache.getMember(dimNumber, number, RangeEnum.ALL_DETAIL.getIndex());
            if (memberList == null || memberList.size() < 1) {
                dimNumbers.add(number);
            } else {
                for (Member member : memberList) {
                    dimNumbers.add(member.getNumber());
                }
            }
        });
        return dimNumbers;
    }

    /**
     * 描述: doj转dao
     */
    public static ContralDao doj2dao(DynamicObject entity) {
        // A null record maps to null, not to an empty DAO.
        if (entity == null) {
            return null;
        }
        ContralDao contralDao = new ContralDao();
        contralDao.setId(entity.getLong("id"));
        contralDao.setNumber(entity.getString("number"));
        contralDao.setDescription(entity.getLocaleString("description"));
        contralDao.setModelId(entity.getLong("model.id"));
        contralDao.setDimensionId(entity.getLong("dimension.id"));
        contralDao.setBussmodelId(entity.getLong("bussmodel.id"));
        contralDao.setAccounts(entity.getString("account"));
        contralDao.setEnable(entity.getBoolean("status"));
        DynamicObjectCollection orgrange = entity.getDynamicObjectCollection("orgrange");
        ArrayList<ContralCellDao> cells = new ArrayList<>();
        contralDao.setCells(cells);
        // Each orgrange row becomes one ContralCellDao holding its target entity id and the raw
        // range strings, which are expanded only later in dao2bo.
        for (DynamicObject dynamicObject : orgrange) {
            ContralCellDao cellDao = new ContralCellDao();
            cellDao.setTargetEntity(dynamicObject.getLong("entity.id"));
            cellDao.setDimensionrange(dynamicObject.getString("dimensionrange"));
            cellDao.setEntityRange(dynamicObject.getString("entityrange"));
            cells.add(cellDao);
        }

        return contralDao;
    }

    /**
     * 描述: 检测归口成员与自身归口范围类是否有交集.
     */
    private static void checkSelf(IModelCacheHelper modelCache, String dimNumber, List<ContralCellDao> cells) {
        //列之间的归口成员
        for (int i = 0; i < cells.size(); i++) {
            // Every unordered pair of rows is compared once, so n rows give n*(n-1)/2 comparisons,
            // each expanding the entity ranges and possibly both control ranges.
            for (int j = i + 1; j < cells.size(); j++) {
                ContralCellDao c1 = cells.get(i);
                ContralCellDao c2 = cells.get(j);
                Set<String> entityMember1 = getAllDetailMember(modelCache, SysDimensionEnum.Entity.getNumber(), c1.getEntityRange());
                Set<String> entityMember2 = getAllDetailMember(modelCache, SysDimensionEnum.Entity.getNumber(), c2.getEntityRange());
                // After retainAll, entityMember1 holds only the shared entities, which the error
                // message reports.
                entityMember1.retainAll(entityMember2);
                //主体有交集,或者就是按照实体归口
                if (!entityMember1.isEmpty() || SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                    //开始具体判断归口成员是否有交集,哪一列不包含不需要判断
                    Set<String> allDetailMember1 = getAllDetailMember(modelCache, dimNumber, c1.getDimensionrange());
                    Set<String> allDetailMember2 = getAllDetailMember(modelCache, dimNumber, c2.getDimensionrange());
                    // Any shared detail member of the control dimension makes the pair a clash.
                    allDetailMember1.retainAll(allDetailMember2);
                    if (!allDetailMember1.isEmpty()) {
                        //报错:归口方案之间存在相同归口范围
                        String errMsg;
                        // For a non-Entity control dimension the message lists both the shared
                        // control members and the shared entities; for Entity it lists only the
                        // shared members.
                        if (!SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                            //这里自身包含了主体
                            //如果两个归口成员除了当前归口维度以外存在相同,则也提示相同
                            String showDim = dimNumber + "、" + SysDimensionEnum.Entity.getNumber();
                            errMsg = ResManager.loadResFormat("当前归口方案与自身归口范围相同，控制维度为：%1，相同范围成员为%2、%3，请仔细检查，重新设置。",
                                                              "CentralizedServiceImpl_7", "epm-eb-common"
                                                              , showDim, allDetailMember1.toString(), entityMember1.toString());
                        } else {
                            errMsg = ResManager.loadResFormat("当前归口方案与自身归口范围相同，控制维度为：%1，相同范围成员为%2，请仔细检查，重新设置。",
                                                              "CentralizedServiceImpl_4", "epm-eb-common"
                                                              , dimNumber, allDetailMember1.toString());
                        }
                        throw new KDBizException(errMsg);
                    }
                }
            }
        }
    }
}
