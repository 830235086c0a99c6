/*
 * Builds a BaseF7Parameter step by step and returns it from build. The no-argument constructor and
 * "left" create a LeftTreeF7Parameter, "single" creates a SingleTreeF7Parameter, and any other
 * value raises an exception. Setter order matters: setKeepTree(true) clears the filters, and
 * afterwards setqFilters adds nothing, while setOnlyNeedLeaf takes effect only once keep-tree is
 * already set.
 */
package kd.epm.eb.common.utils.MemberF7;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.entity.memberF7.BaseF7Parameter;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;

public class ParameterF7Builder {

    private String parameterCata = "left" ;

    private BaseF7Parameter f7Parameter;

    /**
     *默认 左树右list
     * */
    public ParameterF7Builder(){
        f7Parameter =new LeftTreeF7Parameter();
    }

    /**
     * 确定树形
     * */
    public ParameterF7Builder(String parameterCata){
        this.parameterCata = parameterCata;
        if("left".equals(this.parameterCata)){
            f7Parameter =new LeftTreeF7Parameter();
        }else if("single".equals(this.parameterCata)){
            f7Parameter =new SingleTreeF7Parameter();
        }else{
            throw new KDBizException(ResManager.loadKDString("未知参数。","ParameterF7Builder_0","epm-eb-common"));
        }
    }


    /**
     * The cast is unchecked, so asking for the wrong subtype fails with a ClassCastException where
     * the result is assigned.
     */
    public <T> T build() {
        return (T)f7Parameter;
    }


    public ParameterF7Builder setKeepTree(boolean keepTree){
        if(keepTree){
            // Keep-tree mode discards filters already added; MemberF7ServiceHelper also clears
            // them again when it builds the list filters.
            f7Parameter.getqFilters().clear();
        }
        this.f7Parameter.setKeepTree(keepTree);
        return this;
    }

    public ParameterF7Builder setOnlyNeedLeaf(boolean onlyLeaf){
        // Ignored unless keep-tree was set earlier in the chain.
        if(this.f7Parameter.isKeepTree()) {
            this.f7Parameter.setOnlyLeaf(onlyLeaf);
        }
        return this;
    }


    public ParameterF7Builder setqFilters(List<QFilter> qFilters){
        if(!this.f7Parameter.isKeepTree()){//如果 上面为true  已经清空了 所以add 不会有效果
            this.f7Parameter.getqFilters().addAll(qFilters);
        }
        return this;
    }

    public ParameterF7Builder setDataSetIds(List<Long> dataSetIds){
        // A null list is ignored, and ids are appended to any already held, not replaced.
        if(dataSetIds!=null){
            this.f7Parameter.getDataSetIds().addAll(dataSetIds);
        }
        return this;
    }


    public ParameterF7Builder setOpenAnalyseView(boolean open){
        this.f7Parameter.setOpenAnalyseView(open);
        return this;
    }
    public ParameterF7Builder setDefauteViewid(Long viewid){
        if(viewid==null){
            // A null view id becomes 0, which MemberF7ServiceHelper reads as no caller-chosen
            // view.
            viewid = 0L;
        }
        this.f7Parameter.setViewId(viewid);
        return this;
    }

    public ParameterF7Builder setForceDisableView(boolean forceDisableView){
        this.f7Parameter.setForceDisableView(forceDisableView);
        return this;
    }


}
