/*
 * Builds a fixed tree of nineteen budget periods once, when the class loads, and exposes it
 * through static getters. The year is the root, with halves, then quarters, then months beneath
 * it. Each node owns one bit: the node at index i has bit 18 - i. Each node also carries masks
 * made by OR-ing bits down the tree (itself plus descendants), up the tree (itself plus ancestors)
 * and across its sibling group.
 */
package kd.epm.eb.common.bgmddatalock;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * ClassName: BgmdDataLockPeriodPolymer 
 */
public class BgmdDataLockPeriodPolymer {

    /**
     * The yeartotal node, index 0 of treeNodeSort.
     */
    private static BgmdDataLockPeriodTreeNode rootNode = null;

    /**
     * Nodes in index order: yeartotal, hf1, hf2, q1 to q4, then m01 to m12.
     */
    private static List< BgmdDataLockPeriodTreeNode > treeNodeSort = null;

    /**
     * Nodes keyed by lowercase code such as "q3"; it holds the same objects as treeNodeSort.
     */
    private static Map< String, BgmdDataLockPeriodTreeNode > treeNodeMap = null;

    


    static {
        // Runs once at class load, so the getters never return null.
        createNode();
    }


    public static BgmdDataLockPeriodTreeNode getRootNode() {
        return rootNode;
    }

    public static List< BgmdDataLockPeriodTreeNode > getTreeNodeSort() {
        return treeNodeSort;
    }

    public static Map< String, BgmdDataLockPeriodTreeNode > getTreeNodeMap() {
        return treeNodeMap;
    }

    private static void createNode() {

        int totalSize = 19;
        treeNodeSort = Lists.newArrayListWithExpectedSize( totalSize );
        treeNodeMap = Maps.newHashMapWithExpectedSize( totalSize );

        // 年占最高位，之后每个期间依次右移一位
        int beginInteger = 1;
        // 1 << 18 = 262144, the year's bit; each later index shifts one place right.
        beginInteger = beginInteger << ( totalSize - 1 );

        int i = 0;
        do {
            // For example, i = 3 (q1) gives 262144 >> 3 = 32768, bit 15, and i = 18 (m12) gives 1.
            int periods = beginInteger >> i;
            String periodNumber = BgmdDataLockPeriodPolymer.getPeriodNumber( i );
            String realNumber = BgmdDataLockPeriodPolymer.getRealNumber(i);
            BgmdDataLockPeriodTreeNode node = new BgmdDataLockPeriodTreeNode( periodNumber, i, periods );
            node.setRealNumber( realNumber );
            treeNodeSort.add( node );
            treeNodeMap.put( periodNumber, node );
            i++;
        } while ( i < totalSize ); // 19

        // 根节点 年
        rootNode = treeNodeSort.get( 0 );

        // Q4
        int offset = 6;
        // Walks parents from index 6 (q4) down to 0 (yeartotal), so that quarters are finished
        // before halves and halves before the year. A parent's OR reads each child's cascaded
        // mask, which must already be set; month children have none, so their getter falls back to
        // their own bit.
        do {
            // index from 0
            BgmdDataLockPeriodTreeNode parentNode = treeNodeSort.get( offset );
            String[] periodChildren = BgmdDataLockPeriodPolymer.getPeriodChildren( parentNode.getNumber() );
            if ( periodChildren != null ) {
                List< BgmdDataLockPeriodTreeNode > children = Lists.newArrayListWithExpectedSize( periodChildren.length );
                int periodsCascadeChildren = 0;
                for ( String periodChild : periodChildren ) {
                    BgmdDataLockPeriodTreeNode child = treeNodeMap.get( periodChild );
                    child.setParent( parentNode );
                    // For q1, the children m01, m02 and m03 hold bits 11, 10 and 9, giving 2048 |
                    // 1024 | 512 = 3584.
                    periodsCascadeChildren = periodsCascadeChildren | child.getPeriodsCascadeChildren();
                    children.add( child );
                }
                for ( BgmdDataLockPeriodTreeNode periodChild : children ) {
                    // Every child receives the whole group's mask, so a sibling's own bits are
                    // included in it too.
                    periodChild.setCheckPeriods( periodsCascadeChildren );
                }
                parentNode.setChildren( children );
                // For q1 this gives 3584 | 32768 = 36352.
                int v = periodsCascadeChildren | parentNode.getPeriods();
                parentNode.setPeriodsCascadeChildren( v );
            }

            offset--;
        } while ( offset >= 0 );


        // 设置自底向上 父级列表
        for ( BgmdDataLockPeriodTreeNode node : treeNodeSort ) {
            // Runs after all parents are linked. For m01 it ORs the bits of m01, q1, hf1 and year,
            // which are bits 11, 15, 17 and 18.
            int periodsCascadeParents = genPeriodsCascadeParents( node );
            node.setPeriodsCascadeParents( periodsCascadeParents );
        }


    }

    /**
     * Recurses up the parent chain; the depth is at most four, from a month up to the year.
     */
    private static int genPeriodsCascadeParents(  BgmdDataLockPeriodTreeNode node ) {
        int periods = node.getPeriods();
        BgmdDataLockPeriodTreeNode parent = node.getParent();
        if ( parent != null ) {
            periods |= genPeriodsCascadeParents( parent );
        }
        return periods;
    }


    /**
     * Returns null for month codes and unknown codes, and createNode relies on that null to skip
     * leaves; a null argument throws from the string switch.
     */
    public static String[] getPeriodChildren( String number ) {
        switch ( number ) {
            case "yeartotal":
                return new String[] { "hf1", "hf2" };
            case "hf1":
                return new String[] { "q1", "q2" };
            case "hf2":
                return new String[] { "q3", "q4" };
            case "q1":
                return new String[] { "m01", "m02", "m03" };
            case "q2":
                return new String[] { "m04", "m05", "m06" };
            case "q3":
                return new String[] { "m07", "m08", "m09" };
            case "q4":
                return new String[] { "m10", "m11", "m12" };
        }
        return null;
    }

    /**
     * Maps index 0 to 18 to its code and returns null outside that range.
     */
    public static String getPeriodNumber( int i ) {
        switch ( i ) {
            case 0:
                return "yeartotal";
            case 1:
                return "hf1";
            case 2:
                return "hf2";
            case 3:
                return "q1";
            case 4:
                return "q2";
            case 5:
                return "q3";
            case 6:
                return "q4";
            case 7:
                return "m01";
            case 8:
                return "m02";
            case 9:
                return "m03";
            case 10:
                return "m04";
            case 11:
                return "m05";
            case 12:
                return "m06";
            case 13:
                return "m07";
            case 14:
                return "m08";
            case 15:
                return "m09";
            case 16:
                return "m10";
            case 17:
                return "m11";
            case 18:
                return "m12";
        }
        return null;
    }


    /**
     * 批量锁定的实际编码
     */
    public static String getRealNumber( int i ) {
        switch ( i ) {
            case 0:
                return "";
            case 1:
                return ".HF1";
            case 2:
                return ".HF2";
            case 3:
                return ".Q1";
            case 4:
                return ".Q2";
            case 5:
                return ".Q3";
            case 6:
                return ".Q4";
            case 7:
                return ".M01";
            case 8:
                return ".M02";
            case 9:
                return ".M03";
            case 10:
                return ".M04";
            case 11:
                return ".M05";
            case 12:
                return ".M06";
            case 13:
                return ".M07";
            case 14:
                return ".M08";
            case 15:
                return ".M09";
            case 16:
                return ".M10";
            case 17:
                return ".M11";
            case 18:
                return ".M12";
        }
        return null;
    }

}
