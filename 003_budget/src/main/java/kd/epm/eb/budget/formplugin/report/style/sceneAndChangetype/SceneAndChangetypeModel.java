/*
 * Serializable holder for how a report template treats its scene and change-type dimensions: which
 * template dimension each one sits in, the member numbers that must be locked, a change-type enum
 * value, two locking flags and a map of scene member names. Every method is a plain getter or
 * setter with no checks, so the fields stay null until someone sets them, except the flags and the
 * map.
 */
package kd.epm.eb.budget.formplugin.report.style.sceneAndChangetype;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.ebcommon.common.enums.DChangeTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.TemplateDimEnum;

public class SceneAndChangetypeModel implements Serializable {
    /**
     * Fixed at 1, and Java serialization compares it when reading back a stored instance.
     */
    private static final long serialVersionUID = 1L;
    private TemplateDimEnum SceneInWhere;              //场景被模板行维度
    private TemplateDimEnum ChangetypeInWhere;         //变动类型被模板行维度
    private String ChangeTypeMemNum;                  //变动类型必须锁定的成员编码
    private String SceneMemNum;                     // 场景必须锁定的成员编码
    private DChangeTypeEnum sceneMemenum;           // 场景成员编码
    /**
     * Defaults to true, so a model whose setter is never called reports that locking is needed.
     */
    private boolean isNeedLock = true;             // 场景成员是否锁定
    private boolean LockAll = false;               // 变动锁定还是仅仅隐藏
    /**
     * Starts as an empty map, so getSceneMem returns null only after setSceneMem is passed null.
     */
    private Map<String, String> sceneMem = new HashMap<>();       // 对应场景成员名称

    public TemplateDimEnum getSceneInWhere() {
        return SceneInWhere;
    }

    public void setSceneInWhere(TemplateDimEnum sceneInWhere) {
        SceneInWhere = sceneInWhere;
    }

    public TemplateDimEnum getChangetypeInWhere() {
        return ChangetypeInWhere;
    }

    public void setChangetypeInWhere(TemplateDimEnum changetypeInWhere) {
        ChangetypeInWhere = changetypeInWhere;
    }

    public String getChangeTypeMemNum() {
        return ChangeTypeMemNum;
    }

    public void setChangeTypeMemNum(String changeTypeMemNum) {
        ChangeTypeMemNum = changeTypeMemNum;
    }

    public String getSceneMemNum() {
        return SceneMemNum;
    }

    public void setSceneMemNum(String sceneMemNum) {
        SceneMemNum = sceneMemNum;
    }

    public DChangeTypeEnum getSceneMemenum() {
        return sceneMemenum;
    }

    public void setSceneMemenum(DChangeTypeEnum sceneMemenum) {
        this.sceneMemenum = sceneMemenum;
    }

    public boolean isLockAll() {
        return LockAll;
    }

    public void setLockAll(boolean lockAll) {
        LockAll = lockAll;
    }

    public boolean isNeedLock() {
        return isNeedLock;
    }

    public void setNeedLock(boolean needLock) {
        isNeedLock = needLock;
    }

    /**
     * Returns the live map, so entries a caller adds change this model.
     */
    public Map<String, String> getSceneMem() {
        return sceneMem;
    }

    /**
     * Stores the given reference without copying it, so later edits to the caller's map show up
     * here.
     */
    public void setSceneMem(Map<String, String> sceneMem) {
        this.sceneMem = sceneMem;
    }
}
