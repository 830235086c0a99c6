/*
 * Field and entry keys for dimension mapping: the mapping type, the scheme, the source and target
 * dimension, their default values, and the four entries for source and target rows and their
 * defaults.
 */
package kd.epm.eb.common.ebcommon.common;

public class ISDimMappingConstant {

        public final static String DIMMAP_TYPE ="mappedtype";
        public final static String SCHEME ="scheme";
        public final static String TAG_DIM_DEF_VALUE = "tagdimdefvalue";
        public final static String SRC_DIM_DEF_VALUE = "srcdimdefvalue";
        /**
         * The target and source entries come in pairs, and each pair has a matching default-value
         * entry below.
         */
        public final static String DIMMAP_TARG_ENTRY ="isdimmaptargentry";
        public final static String DIMMAP_SRC_ENTRY ="isdimmapsrcentry";
        public final static String DIMMAP_TARG_DEF_ENTRY ="isdimmaptargdefval";
        public final static String DIMMAP_SRC_DEF_ENTRY ="isdimmapsrcdefval";
        public final static String SRC_DIMENSION ="srcdimension";
        public final static String TAG_DIMENSION ="tagdimension";

}
