/*
 * Parses a '#'-separated list of key:value entries into a PairList lazily, on the first call to
 * getPairs, and returns the same list on every later call.
 */
package kd.epm.eb.ebBusiness.util;

import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.PairList;

/**
 *@Description 序列化分割，不用转数组转map
 */
public class SerialSpliter {

    private String serial;
    /**
     * This flag is set even when serial is empty, so parsing is attempted at most once.
     */
    private boolean hasParse = false;
    private PairList<String,String> pairs = new PairList<String,String>();

    //例如：param='1001:12#1002:13';
    public SerialSpliter(String serial){
        this.serial = serial;
    }

    public PairList<String,String> getPairs() {
        parse();
        return pairs;
    }

    private void parse(){
        if(!hasParse && StringUtils.isNotEmpty(serial)){
            // For the sample string, the result is the pairs (1001, 12) and (1002, 13), in input
            // order.
            String[] split = serial.split(String.valueOf('#'));
            for (String s : split) {
                // Only the first two pieces are kept, so "a:b:c" yields (a, b).
                String[] temp = s.split(":");
                pairs.addPair(temp[0],temp[1]);
            }
        }
        hasParse = true;
    }

}
