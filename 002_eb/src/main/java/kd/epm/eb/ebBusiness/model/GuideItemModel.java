/*
 * Holds the settings of one step in an on-screen guide and turns them into nested maps for a
 * client. The full constructor sets every field in one call, while the no-argument one leaves
 * strings null and ints zero. getGuideItemData then copies the current field values into a fresh
 * structure on each call.
 */
package kd.epm.eb.ebBusiness.model;

import java.util.HashMap;
import java.util.Map;

public class GuideItemModel {
    private String icourl;
    private String title;
    private String content;
    private String step;
    private int  tiptop;
    private int  tipleft;
    private String pageId;
    private String key;
    private int showPos;
    private String extendPic;
    private int alltop;
    private int allleft;
    private int  arrowOffset;

    public GuideItemModel() {
    }

    public GuideItemModel(String icourl, String title, String content, String step, int tiptop, int tipleft, String pageId, String key, int showPos, String extendPic, int alltop, int allleft,int arrowOffset) {
        this.icourl = icourl;
        this.title = title;
        this.content = content;
        this.step = step;
        this.tiptop = tiptop;
        this.tipleft = tipleft;
        this.pageId = pageId;
        this.key = key;
        this.showPos = showPos;
        this.extendPic = extendPic;
        this.alltop = alltop;
        this.allleft = allleft;
        this.arrowOffset =arrowOffset;
    }

    /**
     * Builds a two-level map. The inner tip map holds icon, title, content, step, arrowOffset and
     * an offset map of tiptop and tipleft. The outer map holds pageId, key, showPos, extendPic and
     * its own offset map of alltop and allleft. Both offset maps use the same top and left keys,
     * so they are told apart only by where they sit.
     */
    public Map<String, Object> getGuideItemData() {
        Map<String, Object> guideItem = new HashMap<>();
        Map<String, Object> tip = new HashMap<>();
        tip.put("icourl", icourl);
        tip.put("title", title);
        tip.put("content", content);
        tip.put("step", step);
        Map<String, Object> offset = new HashMap<>();
        offset.put("top", tiptop);
        offset.put("left", tipleft);
        tip.put("offset", offset);
        tip.put("arrowOffset", arrowOffset);

        guideItem.put("tip", tip);
        guideItem.put("pageId", pageId);
        guideItem.put("key", key);
        guideItem.put("showPos", showPos);
        guideItem.put("extendPic", extendPic);
        Map<String, Object> alloffset = new HashMap<>();
        alloffset.put("top", alltop);
        alloffset.put("left", allleft);
        guideItem.put("offset", alloffset);
        return guideItem;
    }

}
