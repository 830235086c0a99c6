/*
 * Stores a tree of nodes in the page cache and reads it back: on write the tree becomes JSON, is
 * compressed and Base64-encoded through GZIPUtils and SerializationUtils, and on read those steps
 * run in reverse. Write and read must use the same cache key, and stats records progress for each.
 * nodeShowType builds the display text of one node from its number and name fields.
 */
package kd.epm.eb.common.member.f7;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public class F7TreeUtils {

    private static final Log log = LogFactory.getLog(F7TreeUtils.class);

    /**
     * 根节点数据缓存（JSON序列化后压缩为base64存入页面缓存）
     */
    public static void cacheTreeNodeData(@NotNull IPageCache pageCache, @NotNull String cacheKey,
                                         TreeNode root, @NotNull LogStats stats) {
        // A null root removes the key instead of storing anything, so a later read returns null.
        if (root != null) {
            stats.addInfo("begin-cache-node");
            String _cacheTreeNode = JSON.toJSONString(root);
            stats.addInfo("before-zip-size=" + _cacheTreeNode.length());
            try {
                // If compression fails the error is only logged and the plain JSON string is
                // cached instead.
                _cacheTreeNode = SerializationUtils.serializeToBase64(GZIPUtils.compress(_cacheTreeNode));
            } catch (Exception ex) {
                log.error("gzip-compress-error:", ex);
            }
            pageCache.put(cacheKey, _cacheTreeNode);
            stats.add("end-cache-node. cacheSize=" + _cacheTreeNode.length());
        } else {
            pageCache.remove(cacheKey);
        }
    }

    /**
     * 获取缓存的树
     */
    public static TreeNode getCacheTreeNodeData(@NotNull IPageCache pageCache, @NotNull String cacheKey, @NotNull LogStats stats) {
        stats.addInfo("begin-parse-node");
        TreeNode node = null;
        String _cacheTreeNode = pageCache.get(cacheKey);
        if (_cacheTreeNode != null) {
            try {
                // If decompression fails the cached string is kept as is and handed to the JSON
                // parser, so a value cached as plain JSON can still be read.
                _cacheTreeNode = GZIPUtils.uncompressToString(
                        (byte[]) SerializationUtils.deSerializeFromBase64(_cacheTreeNode));
            } catch (Exception ex) {
                log.error("gzip-uncompress-error:", ex);
            }
            try {
                // A parse failure is logged and leaves node null; a missing key, a removed key and
                // unreadable data all give null.
                node = JSON.parseObject(_cacheTreeNode, TreeNode.class);
            } catch (Exception ex) {
                log.error("json-parse-error:", ex);
            }
        }

        stats.add("end-parse-node");
        return node;
    }

    /**
     * 表单模型层级关系树 的文本
     */
    public static String nodeShowType(@NotNull Map<String, Object> nodeData, ShowTypeEnum showType) {
        // Any show type other than NUMBER or NAME, null included, shows number then name; for
        // number 1001 and name Cash the text is 1001 Cash.
        String[] showTypes = F7Constant.DEFAULT_SHOW_FIELDS;
        if (showType == ShowTypeEnum.NUMBER) {
            showTypes = F7Constant.SHOW_NUMBER;
        } else if (showType == ShowTypeEnum.NAME) {
            showTypes = F7Constant.SHOW_NAME;
        }
        String[] shows = new String[showTypes.length];
        for (int i = 0; i < showTypes.length; i++) {
            shows[i] = (String) nodeData.get(showTypes[i]);
        }
        return StringUtils.join(shows, ' ');
    }
}
