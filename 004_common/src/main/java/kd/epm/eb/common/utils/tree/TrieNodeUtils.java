/*
 * Builds and queries a prefix tree of codes, where each edge is either one character or one piece
 * of the code split on splitSign. The keys may be taken back to front. insert and search must use
 * the same splitSign and isReverse for one tree, since those two choose the keys. search answers
 * true when some stored code matches a leading run of the query's keys, so with isReverse it acts
 * as a suffix match.
 */
package kd.epm.eb.common.utils.tree;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TrieNodeUtils {




    public static class TrieNode {
        /**
         * Set on the last node of each inserted code; search never checks this flag on the root
         * itself.
         */
        private boolean isEndOfWord = false;
        private Map<String, TrieNode> children = new HashMap<>(16);
    }


    public static void insert(String number, TrieNode root,String splitSign,boolean isReverse) {
        TrieNode curr = root;

        // A null or empty splitSign means one key per character; otherwise String.split treats
        // splitSign as a regular expression.
        if(StringUtils.isEmpty(splitSign)){
            char[] chars = number.toCharArray();
            if(isReverse){
                for (int i = chars.length - 1; i >= 0; i--) {
                    String key = String.valueOf(chars[i]);
                    curr.children.putIfAbsent(key, new TrieNode());
                    curr = curr.children.get(key);
                }
            }else {
                for (char number1 : chars) {
                    String key = String.valueOf(number1);
                    curr.children.putIfAbsent(key, new TrieNode());
                    curr = curr.children.get(key);
                }
            }
        }else {
            String[] split = number.split(splitSign);
            List<String> strings = Arrays.asList(split);
            if(isReverse){
                // Arrays.asList is backed by the array, so reversing it in place works without a
                // copy.
                Collections.reverse(strings);
            }
            for (String key : strings) {
                // Empty pieces from a leading or doubled separator are skipped, so "/a//b" stores
                // only the keys a and b.
                if(StringUtils.isEmpty(key)){
                    continue;
                }
                curr.children.putIfAbsent(key, new TrieNode());
                curr = curr.children.get(key);
            }
        }

        curr.isEndOfWord = true;
    }



    /**
     * Walks the query's keys from the root and stops at the first node that ends a stored code.
     * With splitSign "/" and "a/b" inserted, searching "a/b/c" returns true at b, and "a/c"
     * returns false at c. With isReverse, "x/a/b" gives the keys b, a and returns true.
     */
    public static boolean search(String number, TrieNode root,String splitSign,boolean isReverse) {
        TrieNode curr = root;

        if(StringUtils.isEmpty(splitSign)){
            char[] chars = number.toCharArray();
            if(isReverse){
                for (int i = chars.length - 1; i >= 0; i--) {
                    String key = String.valueOf(chars[i]);
                    if(StringUtils.isEmpty(key)){
                        continue;
                    }
                    if(!curr.children.containsKey(key)) {
                        return false;
                    }
                    curr = curr.children.get(key);
                    if(curr.isEndOfWord){
                        return true;
                    }
                }
            }else {
                for (char number1 : chars) {
                    String key = String.valueOf(number1);
                    if(StringUtils.isEmpty(key)){
                        continue;
                    }
                    if(!curr.children.containsKey(key)) {
                        return false;
                    }
                    curr = curr.children.get(key);
                    if(curr.isEndOfWord){
                        return true;
                    }
                }
            }

        }else {
            String[] split = number.split(splitSign);
            List<String> strings = Arrays.asList(split);
            if(isReverse){
                Collections.reverse(strings);
            }
            for (String key : strings) {
                if(StringUtils.isEmpty(key)){
                    continue;
                }
                if(!curr.children.containsKey(key)) {
                    return false;
                }
                curr = curr.children.get(key);

                if(curr.isEndOfWord){
                    return true;
                }
            }

        }

        // Reached when the query's keys run out before any stored code ends, for example searching
        // "a" when only "a/b" was inserted.
        return false;
    }



}
