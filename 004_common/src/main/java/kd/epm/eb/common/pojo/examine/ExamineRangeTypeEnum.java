package kd.epm.eb.common.pojo.examine;

/**
* @Description:评论范围类型枚举
*/
public enum ExamineRangeTypeEnum {
    /**
     * 成员组
     * */
    GROUP,
    /**
     * 维度
     * */
    DIMENSION
  }
