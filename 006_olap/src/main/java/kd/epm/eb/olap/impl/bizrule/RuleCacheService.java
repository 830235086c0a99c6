/*
 * Keeps a local cache, per business model, of rule definitions plus a two-way map of their
 * off-successor links, and keeps it in step with a version string held in the shared Cache. A read
 * loads the model through initCache on a miss. It then compares the cached version with the shared
 * one and reloads on a mismatch. clearCache deletes the shared version, so every node's next read
 * sees a new version and reloads. update patches virtual members into the cached rule member sets
 * in place, and a background task only triggers Guava's cleanUp.
 */
package kd.epm.eb.olap.impl.bizrule;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.eventbus.event.VirtualMemberAddEvent;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.jetbrains.annotations.NotNull;

public class RuleCacheService {

    private static final Log log = LogFactory.getLog(RuleCacheService.class);

    public static final String CACHE_RULE_GRAPHNODE_Version_KEY = "epm:cacheRule:v";

    /**
     * The holder idiom creates the instance on the first getInstance call, under the JVM's
     * class-initialisation locking.
     */
    private static class InnerClass{
        private static RuleCacheService instance = new RuleCacheService();
    }

    public static RuleCacheService getInstance() {
        return InnerClass.instance;
    }

    /**
     * 最多缓存16个模型
     */
    private final static long MODEL_MAX_SIZE = 16L;
    /**
     * 2小时未访问，清空缓存
     */
    private final static long MODEL_OVER_TIME = 2L;


    /**
     * Holds at most 16 models, and an entry expires after 2 hours without access. The loader goes
     * through the singleton, so a miss on any id runs initCache for that id.
     */
    private static LoadingCache<Long, RuleCacheContext> caches = CacheBuilder.newBuilder().maximumSize(MODEL_MAX_SIZE)
            .expireAfterAccess(MODEL_OVER_TIME, TimeUnit.HOURS)
            .build(new CacheLoader<Long, RuleCacheContext>() {
                @Override
                public RuleCacheContext load(Long k) {
                    return RuleCacheService.getInstance().initCache(k);
                }
            });

    static {
        try {
            // Guava purges expired entries only as a side effect of cache access. This task calls
            // cleanUp every 30 minutes, starting after 10, so that idle models release their
            // memory.
            Executors.newSingleThreadScheduledExecutor()
                    .scheduleAtFixedRate(() -> {
                        log.info("定时清理规则缓存");
                        caches.cleanUp();
                    },  10, 30,
                            TimeUnit.MINUTES);
        } catch (Exception e) {
            log.warn("定时清理规则缓存任务失败", e);
        }
    }

    /**
     * 读取缓存
     */
    public RuleCacheContext listRuleFromLocalCache(Long bizModelId) {
        RuleCacheContext ruleContext;
        try {
            // get loads through initCache on a miss. A loader failure arrives as
            // ExecutionException and is rethrown as KDBizException with the same message.
            ruleContext = caches.get(bizModelId);
        } catch (ExecutionException ex) {
            log.error(ex.getMessage(), ex);
            throw new KDBizException(ex.getMessage());
        }

        String versionNum = getVersionFromRedis(bizModelId);
        // A different version means the shared key was removed and regenerated after this context
        // was built. The loader does not override reload, so refresh runs initCache in this thread
        // and the next get returns the rebuilt context.
        if(ruleContext != null && !ruleContext.getVersionId().equals(versionNum)){
            caches.refresh(bizModelId);
            try {
                ruleContext = caches.get(bizModelId);
            } catch (ExecutionException ex) {
                log.error(ex.getMessage(), ex);
                throw new KDBizException(ex.getMessage());
            }
        }

        if(ruleContext != null){
            return ruleContext;
        }
        return new RuleCacheContext();
    }

    private String getCacheKey(Long bizModelId){
         // Example: bizModelId 123 gives "epm:cacheRule:v123v3".
         return CACHE_RULE_GRAPHNODE_Version_KEY+bizModelId+"v3";
    }

    /**
     * Reads the version before loading rules. If a clear happens during the build, the context
     * keeps the older version, and the next read detects the mismatch.
     */
    public RuleCacheContext initCache(@NotNull Long bizModelId) {
        // Zero is rejected like a missing id. A null argument already fails here on unboxing.
        if(bizModelId.longValue() == 0L){
            throw new NullPointerException("getFromCache error.(bizModelId is null)");
        }
        RuleCacheContext ruleContext = new RuleCacheContext();
        String versionNum = getVersionFromRedis(bizModelId);
        log.info("规则缓存版本号：" + versionNum);
        ruleContext.setVersionId(versionNum);

        // 正常的规则定义
        List<RuleDto> ruleDtos = RuleService.getInstance().listRule(bizModelId, true, null);

        // Links are stored in both directions and keyed by rule id as a string. Example: rule 7
        // with offSuccessors "8,9" yields {"7":{8,9}, "8":{7}, "9":{7}}, and a later rule 8 with
        // "7" adds to the same sets.
        Map<String, Set<String>> offSuccessorMap = new HashMap<>();

        for (RuleDto ruleDto : ruleDtos) {
            try{
                String offSuccessors = ruleDto.getOffSuccessors();
                if(StringUtils.isEmpty(offSuccessors)){
                    continue;
                }
                String[] split = offSuccessors.split(",");

                // 当前id
                Set<String> ruleId = offSuccessorMap.computeIfAbsent(ruleDto.getId() + "", v -> new HashSet<>(16));
                ruleId.addAll(Arrays.asList(split));

                for (String s : split) {
                    Set<String> refRule = offSuccessorMap.computeIfAbsent(s, v -> new HashSet<>(16));
                    refRule.add(ruleDto.getId() + "");
                }

            }catch(Exception e){
            }
        }

        ruleContext.setRuleDtoList(ruleDtos);
        ruleContext.setOffSuccessorMap(offSuccessorMap);

        return ruleContext;
    }

    /**
     * 获取或更新redis缓存
     */
    private String getVersionFromRedis(Long bizModelId){
        // The first caller that finds no version generates one and stores it, so later readers on
        // every node compare against that string.
        String versionStr = Cache.get().get(getCacheKey(bizModelId));
        if(StringUtils.isNotEmpty(versionStr)){
            return versionStr;
        }
        String newVersionNum = DBServiceHelper.genStringId();
        Cache.get().set(getCacheKey(bizModelId), newVersionNum);
        return newVersionNum;
    }

    /**
     * 更新虚拟成员缓存
     */
    public void update(VirtualMemberAddEvent event) {
        if(event.getModelId() == null || event.getVirtualMemberMap() == null){
            return;
        }
        // Every business model under the event's model gets patched, up to 1000 keys.
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(
                "eb_businessmodel",
                new QFilter("model", "=", event.getModelId()).toArray(),
                null,
                1000);
        Map<String, Map<String, String>> virtualMemberMap = event.getVirtualMemberMap();// 返回的实体和虚拟成员
        Set<Map.Entry<String, Map<String, String>>> entries = virtualMemberMap.entrySet();
        for (Object bizModelId : pkIds) {
            try {
                // get also loads a model that is not cached yet, and the patch is then applied to
                // it. The primary keys are cast to Long to match the cache key type.
                RuleCacheContext ruleContext = caches.get((Long) bizModelId);
                if(ruleContext == null){
                    continue;
                }
                List<RuleDto> ruleDtoList = ruleContext.getRuleDtoList();
                for (RuleDto ruleDto : ruleDtoList) {
                    Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
                    Map<String, Map<String, Set<String>>> rightMembers = ruleDto.getRightMembers();
                    // Both the left members and each right item's member map are patched, so
                    // matching on either side sees the new virtual members.
                    appendIn(entries, leftMembers);
                    for (Map<String, Set<String>> value : rightMembers.values()) {
                        appendIn(entries, value);
                    }
                }
            } catch (ExecutionException e) {
                log.info(CommonServiceHelper.getStackTraceStr(e));
            }
        }
    }

    /**
     * Mutates the cached sets in place, so the additions last only until the context is rebuilt by
     * initCache. For each dimension in the event, every member k already in the rule's set brings
     * in its mapped value v. Example: event {Entity:{E1→V1}} turns the set {E1,E2} into
     * {E1,E2,V1}. A dimension that is absent or empty in the rule is left untouched.
     */
    private void appendIn(Set<Map.Entry<String, Map<String, String>>> entries, Map<String, Set<String>> leftMembers) {
        for (Map.Entry<String, Map<String, String>> entry : entries) {
            String dimNumber = entry.getKey();
            Set<String> strings = leftMembers.get(dimNumber);
            if (strings != null && !strings.isEmpty()) {
                entry.getValue().forEach((k, v) -> {
                    if (strings.contains(k)) {
                        strings.add(v);
                    }
                });
            }
        }
    }

    public void clearCache(Long bizModelId) {
        if(bizModelId == null){
            return;
        }
        // Removing the shared version makes the next getVersionFromRedis on any node generate a
        // new one, so other nodes' cached contexts mismatch and reload. The local entry is dropped
        // right away.
        Cache.get().remove(getCacheKey(bizModelId));
        caches.invalidate(bizModelId);
    }
}
