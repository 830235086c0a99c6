/*
 * Builds a conversion context from a report template by collecting, for each dimension, the member
 * numbers that bound the conversion. The template constructors pass the model, currency and
 * fixed-scope values to the base class and then run addOtherScope. That method first calls
 * addCommonScope for view-point, page and page-property dimensions, then gathers members from the
 * row and column dimensions of every area. At every step a dimension already in scope is skipped,
 * so earlier sources win. If no area members were gathered and no area has both rows and columns,
 * the context is marked as not to be converted.
 */
package kd.epm.eb.ebBusiness.convert.ctx;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.Recorder;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.ebcommon.common.util.ConvertScopeUtil;
import kd.epm.eb.ebBusiness.permission.cache.MembRangeItem;
import kd.epm.eb.ebBusiness.serviceHelper.TemplateServiceHelper;
import kd.epm.eb.ebBusiness.template.model.AreaRangeEntry;
import kd.epm.eb.ebBusiness.template.model.ColDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.RowDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;

/**
 * <p>
 * 报表转换上下文
 * </p>
 * @see ICvtContext
 *
 */
public class ReportCvtContext extends CvtContext {

    /**
     * 报表转换上下文
     */
    public ReportCvtContext(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter, Object templateId) {
        super(modelVo, cvtCurrVo,fixScopeParameter);
        // Loads the template by id through TemplateServiceHelper, then takes the same path as the
        // TemplateModel constructor.
        TemplateModel templateModel = TemplateServiceHelper.getTemplateModelById(templateId);
        addOtherScope(templateModel);
    }
    public ReportCvtContext(SimpleVo modelVo,SimpleVo cvtCurrVo,FixScopeParameter fixScopeParameter,TemplateModel model){
    	super(modelVo,cvtCurrVo,fixScopeParameter);
        addOtherScope(model);
    }
    /**
     * Adds no template scope, so the context holds only what the base constructor sets up.
     */
    public ReportCvtContext(SimpleVo modelVo, SimpleVo cvtCurrVo,FixScopeParameter fixScopeParameter) {
        super(modelVo, cvtCurrVo,fixScopeParameter);
    }

    /**
     * Records the template id, then adds scope in a fixed order: view points, pages, page
     * properties. Each step checks containsScope first, so a dimension set by an earlier step or
     * by the base class is not replaced. The method is protected and can be overridden.
     */
    protected void addCommonScope(TemplateModel model) {
        //模板id
        setTemplateId(model.getId());

        //1.视点
        model.getViewPointDimensionEntries().forEach(v -> {
            String dimNum = v.getDimension().getNumber();
            // View-point dimensions are not filtered by isIncludeDim, unlike pages, and carry
            // exactly one member.
            if (!containsScope(dimNum)) {
                this.addScope(v.getDimension().getNumber(), Pair.onePair(dimNum, toStringArray(v.getMember().getNumber())));
            }
        });
        //2.页
        model.getPageDimensionEntries().forEach(p->{
            String dimNum = p.getDimension().getNumber();
            if (!containsScope(dimNum) && isIncludeDim(dimNum)) {
                List<String> scopeMembs = new ArrayList<>();
                p.getMembers().forEach(m -> {
                    // Each page member is expanded by its range (from getScope) through
                    // matchItems, and every matched member number is appended. The flag is false
                    // here and true for page properties.
                    MembRangeItem item = new MembRangeItem(m.getDataEntityNumber(),
                            Long.valueOf(m.getId()), m.getNumber(), RangeEnum.getRangeByVal(m.getScope()), false, Long.valueOf(model.getModelId()));
                    item.matchItems(c -> scopeMembs.add(c.number));
                });
                // A dimension whose ranges match nothing gets no scope entry at this step.
                if (!scopeMembs.isEmpty()) {
                    this.addScope(dimNum, Pair.onePair(dimNum, scopeMembs.toArray(new String[0])));
                }
            }
        });

        //3.页属性列维度
        model.getPagePropEntries().forEach(p->{
            String dimNum = p.getDimension().getNumber();
            if (!containsScope(dimNum) && isIncludeDim(dimNum))  {
                List<String> scopeMembs = new ArrayList<>();
                p.getAllMembProperties().forEach(m -> {
                    // Uses the dimension's member entity number rather than the member's own
                    // entity number, and passes true as the flag.
                    MembRangeItem item = new MembRangeItem(p.getDimension().getMemberEntityNumber(),
                            Long.valueOf(m.getId()), m.getNumber(), RangeEnum.getRangeByVal(m.getScope()), true, Long.valueOf(model.getModelId()));
                    item.matchItems(c -> scopeMembs.add(c.number));
                });
                if (!scopeMembs.isEmpty()) {
                    this.addScope(dimNum, Pair.onePair(dimNum, scopeMembs.toArray(new String[0])));
                }
            }
        });

    }

    /**
     * Runs addCommonScope first, so the containsScope checks below also skip dimensions it has
     * just filled.
     */
    private void addOtherScope(TemplateModel model) {

        this.addCommonScope(model) ;

        //4.区域维度和属性列 ctx = <HashMultimap<number,Lsit<number>>
        HashMultimap<String,String> set = HashMultimap.create();
        //5.区域维度交叉(列维度) boolean
        Recorder<Boolean> hasCross = new Recorder<>(false);
        List<AreaRangeEntry> areas = model.getAreaRangeEntries();
        areas.forEach(e->{
        	
        	List<RowDimensionEntry> rdes = e.getRowDimEntries();
        	rdes.forEach(r->{
        		String dimNum = r.getDimension().getNumber();
                // Area dimensions are only collected into the multimap during the loop, so the
                // same dimension found in several areas merges into one entry instead of being
                // skipped.
                if (!this.containsScope(dimNum) && isIncludeDim(dimNum)) {
                    r.getMembers().forEach(m -> set.put(r.getDimension().getNumber(), m.getNumber()));
                }
        	});
        	
        	List<ColDimensionEntry> cdes = e.getColDimEntries();
        	cdes.forEach(c->{
        		 String dimNum = c.getDimension().getNumber();
                 if (!this.containsScope(dimNum) && isIncludeDim(dimNum)) {
                     c.getMembers().forEach(m -> set.put(c.getDimension().getNumber(), m.getNumber()));
                 }
        	});
        	
        	// Once an area has both row and column dimensions the flag stays true, and later areas
        	// without them do not reset it.
        	if(!hasCross.getRecord()) hasCross.setRecord(!rdes.isEmpty() && !cdes.isEmpty());
        });
        //区域维度和属性作为是否转换的判断
        if (set.isEmpty() && !hasCross.getRecord()) {
            this.setWillBeNotConvert();
        } else {
            set.asMap().entrySet().forEach(e -> {
                // Each dimension's set of unique members becomes an array. The order follows the
                // hash set and is not the template order.
                this.addScope(e.getKey(), Pair.onePair(e.getKey(), e.getValue().toArray(new String[0])));
            });
        }
        // Runs in both branches, so the change-type dimension never remains in scope after
        // template processing.
        removeScope(DimTypesEnum.CHANGETYPE.getNumber());
    }

    /**
     * Delegates to ConvertScopeUtil. Subclasses can override this to change which dimensions may
     * be scoped from pages, page properties and areas.
     */
    protected boolean isIncludeDim(String dimNum) {
        return ConvertScopeUtil.isIncludeDim(dimNum);
    }



}
