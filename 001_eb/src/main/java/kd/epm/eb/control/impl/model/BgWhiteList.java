/*
 * Holds a list configuration: a flag for whether the set is a blacklist, business org ids, the
 * whitelist strings, an extension business type and a cache version number that starts at 0.
 * CURR_VER is defined alongside it with the value 1.
 */
package kd.epm.eb.control.impl.model;

import java.util.HashSet;
import java.util.Set;

public class BgWhiteList {

    public static final int CURR_VER = 1;

    private boolean isBlack = false;

    private Set<String> bizOrgIds = null;

    /**
     * Created empty and handed out directly, so callers fill it through the getter; bizOrgIds
     * stays null until set.
     */
    private Set<String> whitelist = new HashSet<>();

    private String extBizType = null;

    private int cacheVer = 0;

    public void setBlack(boolean isBlack){
        this.isBlack = isBlack;
    }

    public boolean isBlack(){
        return this.isBlack;
    }

    public void setBizOrgIds(Set<String> bizOrgIds){
        this.bizOrgIds = bizOrgIds;
    }

    public Set<String> getBizOrgIds(){
        return this.bizOrgIds;
    }

    public Set<String> getWhitelist(){
        return this.whitelist;
    }

    public void setExtBizType(String extBizType){
        this.extBizType = extBizType;
    }

    public String getExtBizType(){
        return this.extBizType;
    }

    public void setCacheVer(int cacheVer){
        this.cacheVer = cacheVer;
    }

    public int getCacheVer(){
        return this.cacheVer;
    }

}
