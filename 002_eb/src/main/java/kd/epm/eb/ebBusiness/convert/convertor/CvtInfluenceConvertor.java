/*
 * Defines the influence types used for translation differences caused by period changes, as an
 * enum that pairs a string code with a multi-language display name. Each constant gets its name
 * from a private static factory method. getText asks the stored bridge for its description on each
 * call rather than keeping a fixed string.
 */
package kd.epm.eb.ebBusiness.convert.convertor;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public class CvtInfluenceConvertor {

    /** 增减变动折算差影响类型
     *  NOTHING     无
     *  BOP         期初
     *  CPCHANGES   本期增减变动折算差
     *  FYCHANGES   本年增减变动折算差
     */
    public enum ChangeTypeSort{
        /**
         * The codes "0" to "3" are what getValue returns, so they identify a type independently of
         * the display text.
         */
        NOTHING("0",getNOTHING()),
        BOP("1",getBOP()),
        CPCHANGES("2",getCPCHANGES()),
        FYCHANGES("3",getFYCHANGES());
        /** 编码 */
        private String value;
        /** 名称 */
        private MultiLangEnumBridge text;

        ChangeTypeSort(String value, MultiLangEnumBridge text) {
            this.value = value;
            this.text = text;
        }

        public String getValue() {
            return value;
        }

        /**
         * The description is resolved through the bridge at call time, not when the constant is
         * created.
         */
        public String getText() {
            return text.getDescription();
        }


        /**
         * Each factory builds a bridge from a default Chinese text, a resource key and the
         * resource group "epm-eb-spread", so the displayed name can be looked up by key.
         */
        private static MultiLangEnumBridge getNOTHING() {
            return new MultiLangEnumBridge("无","CvtInfluenceConvertor_0", "epm-eb-spread");
        }

        private static MultiLangEnumBridge getBOP() {
            return new MultiLangEnumBridge("期初","CvtInfluenceConvertor_1", "epm-eb-spread");
        }

        private static MultiLangEnumBridge getCPCHANGES() {
            return new MultiLangEnumBridge("本期增减变动折算差","CvtInfluenceConvertor_2", "epm-eb-spread");
        }

        private static MultiLangEnumBridge getFYCHANGES() {
            return new MultiLangEnumBridge("本年增减变动折算差","CvtInfluenceConvertor_3", "epm-eb-spread");
        }
    }

}
