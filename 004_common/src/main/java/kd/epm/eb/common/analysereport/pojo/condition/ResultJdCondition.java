/*
 * A JudgeCondition that also carries what to show in a cell when it applies: description text,
 * whether to display the number, and a graph value. Validation and quote selection are inherited
 * unchanged.
 */
package kd.epm.eb.common.analysereport.pojo.condition;

/**
 * 带单元格描述的判断条件
 */
public class ResultJdCondition extends JudgeCondition {
    /**
     * 单元格描述
     */
    private String word;
    /**
     * 数值显示
     */
    private boolean numberDisplay;
    /**
     * 图形
     */
    private String graph;

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public boolean getNumberDisplay() {
        return numberDisplay;
    }

    public void setNumberDisplay(boolean numberDisplay) {
        this.numberDisplay = numberDisplay;
    }

    public String getGraph() {
        return graph;
    }

    public void setGraph(String graph) {
        this.graph = graph;
    }
}
