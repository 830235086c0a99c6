/*
 * Produces a number absent from numberSet by appending "copy", then "copy1", "copy2" and so on,
 * cutting the base so the result fits maxLen. It throws KDBizException once the suffix alone
 * reaches maxLen or all 100,001 suffixes are taken.
 */
package kd.epm.eb.common.utils;

import java.util.Set;

import kd.bos.exception.KDBizException;

public class GenCopyUtils {

    public static String generateCopy(String number, Set<String> numberSet,int maxLen){
        int counter = 0;
        do{
            String successor = "copy"+ (counter==0?"":counter);
            if(successor.length()>=maxLen){
                //后缀已经过长
                break;
            }
            if ((number.length() + successor.length()) > maxLen) {
                // Example: "ABCDEFGH" with maxLen 10 becomes "ABCDEF" + "copy"; the shortened base
                // is kept for later tries.
                number = number.substring(0, (maxLen - successor.length()));
            }
            String copyNumber = number + successor;
            if(!numberSet.contains(copyNumber)){
                return copyNumber;
            }
        }while (++counter<=100_000);
        String format = String.format("generateCopy has execute over %s times. please verify if the params are correct. number[%s],maxLen[%s]", counter, number, maxLen);
        throw new KDBizException(format);
    }
}
