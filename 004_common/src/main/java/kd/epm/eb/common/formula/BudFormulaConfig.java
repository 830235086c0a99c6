/*
 * Formula configuration for a budget data reference: a model, a dataset and a map from dimension
 * number to the chosen member. toString renders these as call text headed by getType(), which the
 * constructor sets to VBud.
 */
package kd.epm.eb.common.formula;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.pojo.BasedataPojo;

public class BudFormulaConfig extends AcctFormulaConfig{

    private BasedataPojo model;
    private BasedataPojo dataset;
    private Map<String, BasedataPojo> dimMembers = new LinkedHashMap<>(16);

    public BudFormulaConfig(){
        super();
        setType("VBud");
    }

    public String getModelNum(){
        return this.model == null ? "" : this.model.getNumber();
    }

    public BasedataPojo getModel() {
        return model;
    }

    public BasedataPojo getDataset() {
        return dataset;
    }

    public void setModel(BasedataPojo model) {
        this.model = model;
    }

    public String getDatasetNum() {
        return this.dataset == null ? "" : this.dataset.getNumber();
    }

    public void setDataset(BasedataPojo dataset) {
        this.dataset = dataset;
    }

    public Map<String, BasedataPojo> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(Map<String, BasedataPojo> dimMembers) {
        this.dimMembers = dimMembers;
    }

    @Override
    public String toString() {
        // Example: model M1, dataset C1 and dimMembers {Entity→E01, Period→null} give
        // VBud("Model.M1","Cube.C1","Entity.E01","Period."). A missing model or dataset leaves its
        // number empty.
        StringBuilder sb = new StringBuilder();
        sb.append(this.getType()).append('(');
        sb.append("\"Model.").append(this.getModelNum()).append("\",");
        sb.append("\"Cube.").append(this.getDatasetNum()).append("\",");
        this.dimMembers.forEach((dimNum,member)->{
            sb.append("\"")
                    .append(dimNum).append('.')
                    .append(member != null && member.getNumber() != null ? member.getNumber() : "")
                    .append("\",");
        });
        // The model and cube entries always end with a comma, so the last character is always a
        // comma and replacing it with ')' closes the list.
        sb.setCharAt(sb.length()-1,')');
        return sb.toString();
    }


}
