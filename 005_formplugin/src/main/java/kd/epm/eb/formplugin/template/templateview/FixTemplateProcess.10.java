package kd.epm.eb.formplugin.template.templateview;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.report.mob.MobReportSettingPlugin;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;

public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport, BeforeF7SelectListener, EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {

    private List<IDimension> allDims;
    private static final List<String> symbol = new ArrayList<>(Arrays.asList("+", "-"));

    private IModelCacheHelper modelCacheHelper;

    private String getNumberName(String numberName, Boolean isPeriod) {
        // This takes whichever of "+" or "-" appears in the string, in list order, if any.
        String symbolStrng = symbol.stream().filter(e -> numberName.contains(e)).findAny().orElse(null);
        String result;
        String spreadShowType = getPageCache().get("spreadShowType");
        //成员为期间展示码才判断
        if (StringUtils.isNotEmpty(symbolStrng) && isPeriod) {
            result = numberName.substring(0, numberName.indexOf(symbolStrng));
        } else if (spreadShowType != null && !"4".equals(spreadShowType) && !("1".equals(spreadShowType)) && !("2".equals(spreadShowType))) {
            String[] arr = numberName.split(":");
            result = arr[arr.length - 1];
        } else {
            result = numberName;
        }
        return result;
    }

    protected Object getSpreadDataModelService() {
        return new SpreadJsAction(this, this.getSpreadKey()) {
            public void updateCellValue(SpreadEvent event) {
                Spread spread = (Spread) event.getSource();
                String key = spread.getKey();
                // Edits posted by the "spread_cache" spread are ignored completely. They neither
                // update cell values nor mark the template as changed.
                if ("spread_cache".equals(key)) {
                    return;
                } else {
                    super.updateCellValue(event);
                }

                boolean valueChanged = false;
                SpreadPostDataInfo data = event.getPostData();
                for (LinkedHashMap<String, Object> e : data.getValues()) {
                    Integer r = (Integer) e.get("r");
                    Integer c = (Integer) e.get("c");
                    Object val = e.get("v");
                    // Map values are skipped and do not count as a change. Only scalar values
                    // reach cellValueUpdate.
                    if (val instanceof Map) {
                        continue;
                    }

                    ECell eCell = new ECell();
                    eCell.setRow(r);
                    eCell.setCol(c);

                    CellValueEvent cellValueEvent = new CellValueEvent(null, val, eCell);
                    ((AbstractSpreadPlugin)this.plugin).cellValueUpdate(cellValueEvent);
                    valueChanged = true;
                }

                // The template is flagged as changed only if at least one scalar value was
                // applied. The model is re-cached in either case.
                if (valueChanged) {
                    FixTemplateProcess.this.setTemplateChange(true);
                }

                FixTemplateProcess.this.cacheTemplateModel();
            }

            public void askExecute(SpreadEvent event) {
                super.askExecute(event);
                Spread spread = (Spread) event.getSource();
                SpreadPostDataInfo data = spread.getPostDataInfo();
                if (data.getInvokeParams() != null && data.getInvokeParams().size() > 0) {
                    LinkedHashMap<String, Object> param = data.getInvokeParams();
                    String method = (String) param.get("method");
                    boolean deleteCol = "deleteCol".equals(method);
                    boolean deleteRow = "deleteRow".equals(method);
                    boolean insertCol = "insertCol".equals(method);
                    boolean insertRow = "insertRow".equals(method);
                    if (deleteCol || deleteRow) {
                        List<Integer> indexes;
                        if (param.get("data") instanceof List) {
                            indexes = (List) param.get("data");
                            // Indexes are processed from highest to lowest, so removing one row or
                            // column never shifts the position of an index still waiting to be
                            // removed. Deleting in ascending order would hit the wrong lines after
                            // the first one. This sorts the client's list in place.
                            indexes.sort(Comparator.reverseOrder());
                            // The helper returns a map from each original area range to its
                            // shifted range. The dimension views are then re-keyed with that map,
                            // and the model is cached so later requests see the new layout.
                            Map<String, String> originToAdjustedRanges = FixTemplateProcessHelper.insertDelRowCol(FixTemplateProcess.this.getspreadContainer(), indexes, deleteRow, false, FixTemplateProcess.this.getTemplateModel().getAreaRanges());
                            FixTemplateProcessHelper.adjustDimensionViews(FixTemplateProcess.this.getTemplateModel(), originToAdjustedRanges);
                            FixTemplateProcess.this.cacheTemplateModel();
                        }
                    } else if (insertCol || insertRow) {
                        List indexes;
                        if (param.get("data") instanceof List) {
                            indexes = (List) param.get("data");
                            Map<String, String> originToAdjustedRanges = FixTemplateProcessHelper.insertDelRowCol(FixTemplateProcess.this.getspreadContainer(), indexes, insertRow, true, FixTemplateProcess.this.getTemplateModel().getAreaRanges());
                            FixTemplateProcessHelper.adjustDimensionViews(FixTemplateProcess.this.getTemplateModel(), originToAdjustedRanges);
                            FixTemplateProcess.this.cacheTemplateModel();
                        } else if (param.get("data") instanceof HashMap) {
                            // A HashMap payload describes a contiguous block as a start index plus
                            // a count. Example: selectIndex 3 with count 2 expands to indexes [3,
                            // 4]. A null count or selectIndex fails on unboxing.
                            Integer selectIndex = (Integer) ((Map) param.get("data")).get("selectIndex");
                            Integer count = (Integer) ((Map) param.get("data")).get("count");
                            indexes = new ArrayList(count);

                            for (int i = 0; i < count; ++i) {
                                indexes.add(selectIndex + i);
                            }

                            Map<String, String> originToAdjustedRanges = FixTemplateProcessHelper.insertDelRowCol(FixTemplateProcess.this.getspreadContainer(), indexes, insertRow, true, FixTemplateProcess.this.getTemplateModel().getAreaRanges());
                            FixTemplateProcessHelper.adjustDimensionViews(FixTemplateProcess.this.getTemplateModel(), originToAdjustedRanges);
                            FixTemplateProcess.this.cacheTemplateModel();
                        }
                    }

                    // Any invoke call with non-empty params marks the template as changed,
                    // including methods other than insert or delete and payloads that are not a
                    // List.
                    FixTemplateProcess.this.setTemplateChange(true);
                }

            }
        };
    }

    private IDimension getDimByNumber(String dimNumber) {
        // Returns null for a null number and for any number not found among the dataset's
        // dimensions.
        if (dimNumber == null) return null;
        java.util.List<IDimension> dimensions = getAllDims();
        for (IDimension dim : dimensions) {
            if (dimNumber.equals(dim.getNumber())) return dim;
        }
        return null;
    }

    /**
     * 首次调用时加载数据集维度并转换为 IDimension，之后复用缓存的列表。
     */
    private java.util.List<IDimension> getAllDims() {
        // The dimension list is built on the first call only. Changing the model or dataset later
        // does not refresh it on this instance.
        if (allDims == null) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            java.util.List<Dimension> dims = modelCacheHelper.getDimensionList(getTemplateModel().getTemplateBaseInfo().getDatasetID());
            allDims = new java.util.ArrayList<>(16);
            dims.forEach(d -> {
                IDimension dim = new DefaultDimension();
                dim.setId(d.getId());
                dim.setNumber(d.getNumber());
                dim.setShortNumber(d.getShortNumber());
                dim.setName(d.getName());
                dim.setDSeq(d.getSeq());
                dim.setMemberModel(d.getMemberModel());
                allDims.add(dim);
            });
        }
        return allDims;
    }

    public void cellClick(SpreadSelector selector) {
        String pageId = this.getPageCache().get("pageid");
        String rect = null;
        if (this.getSpreadSelector() != null && (rect = this.getSpreadSelector().getRect()) != null) {
            IFormView mainPageView = this.getView().getMainView();
            IFormView childFormView = null;
            List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(rect, this.getTemplateModel().getAreaRanges());
            if (mainPageView != null && (childFormView = mainPageView.getView(pageId)) != null) {
                IDataModel imodel = childFormView.getModel();
                if ("eb_fixtemplateareasetting".equals(((FormView) childFormView).getFormId())) {
                    // A single-cell selection such as "A1:A1" has equal endpoints. Such a
                    // selection fills the start position only while the child form still holds a
                    // "startfocus" flag, and the flag is consumed so that only one click sets it.
                    // Multi-cell selections fill the area instead.
                    String[] startEndPos = rect.split(":");
                    if (startEndPos[0].equals(startEndPos[1])) {
                        IPageCache pageCache = childFormView.getPageCache();
                        if (pageCache != null) {
                            String startfocus = pageCache.get("startfocus");
                            if (StringUtils.isNotEmpty(startfocus)) {
                                imodel.setValue("startposition", startEndPos[0]);
                                pageCache.remove("startfocus");
                            }
                        }
                    } else {
                        imodel.setValue("area", rect);
                    }

                    this.getView().sendFormAction(childFormView);
                } else if (childFormView != null && "eb_floatsetting".equals(((FormView) childFormView).getFormId())) {
                    String row = this.getPageCache().get("row");
                    if (row != null) {
                        // Float settings need a cached row index. Without one, nothing is written
                        // and no form action is sent.
                        imodel.setValue("floatrange", rect, Integer.parseInt(row));
                        this.getView().sendFormAction(childFormView);
                    }
                } else if (childFormView != null && "eb_mobreportsetting".equals(((FormView) childFormView).getFormId())) {
                    ISheet sheet = this.getSheetCellDimMems(selector);
                    MobReportSettingPlugin plugin = new MobReportSettingPlugin();
                    this.getPageCache().put("rect", rect);
                    plugin.setView(childFormView);
                    plugin.fillSpreadAp(sheet);
                    this.getView().sendFormAction(childFormView);
                }
            } else {
                // When no settings child form is open, the hyperlink menu items are removed first
                // and then rebuilt for the current selection. This keeps stale items from a
                // previous click from lingering.
                this.getspreadContainer().deleteContextMenuItems(new String[]{"templateHyperLink", "clearTemplateHyperLink", "openHyperLinkTemplate"});
                // Hyperlink items are offered only when the selection overlaps exactly one area.
                if (areaSettings != null && areaSettings.size() == 1) {
                    IMultiAreaSetting area = areaSettings.get(0);
                    area.getAreaSheet();
                    List<String> rowDims = area.getRowdims();
                    List<String> colDims = area.getColdims();
                    String[] areaRange = area.getAreaRange().split(":");
                    Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
                    Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
                    // The value block starts after the header cells: one row per column dimension
                    // and one column per row dimension, counted from the data start point.
                    // Example: a start at (x=1, y=2) with 2 column dims and 1 row dim gives a
                    // value block starting at row 4, column 2.
                    int valueRowStart = dataPoint.y + colDims.size();
                    int valueColStart = dataPoint.x + rowDims.size();
                    int valueRowEnd = endPoint.y;
                    int valueColEnd = endPoint.x;
                    // The whole selection must lie inside the value block. A partial overlap adds
                    // no hyperlink items.
                    boolean include = valueRowStart <= selector.getStartRow() && valueColStart <= selector.getStartCol() && valueColEnd >= selector.getEndCol() && valueRowEnd >= selector.getEndRow();
                    if (include) {
                        if (!CollectionUtils.isEmpty(area.getFloatInfos())) {
                            boolean includeFloatRow = false;
                            for (MultiAreaSetting.FloatInfo floatInfo : area.getFloatInfos()) {
                                int floatRow = dataPoint.y + floatInfo.getRow_offset();
                                int floatEndRow = dataPoint.y + floatInfo.getRowEnd_offset();
                                // Float rows are given as offsets from the data start. Any overlap
                                // between the selection and a float row range suppresses the set
                                // and clear hyperlink items.
                                if (selector.getStartRow() <= floatEndRow && selector.getEndRow() >= floatRow) {
                                    includeFloatRow = true;
                                    break;
                                }
                            }

                            if (!includeFloatRow) {
                                this.getspreadContainer().addContextMenuItems("templateHyperLink", ResManager.loadKDString("设置模板超链接", "FixTemplateProcess_50", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                                this.getspreadContainer().addContextMenuItems("clearTemplateHyperLink", ResManager.loadKDString("清除模板超链接", "FixTemplateProcess_51", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                            }
                        } else {
                            this.getspreadContainer().addContextMenuItems("templateHyperLink", ResManager.loadKDString("设置模板超链接", "FixTemplateProcess_50", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                            this.getspreadContainer().addContextMenuItems("clearTemplateHyperLink", ResManager.loadKDString("清除模板超链接", "FixTemplateProcess_51", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                        }

                        Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = area.getCellHyperLinkMap();
                        if (cellHyperLinkInfo != null && cellHyperLinkInfo.size() > 0) {
                            for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet()) {
                                if (CollectionUtils.isNotEmpty(entry.getValue())) {
                                    // Hyperlink positions are relative to the data start, and only
                                    // the selection's top-left cell is matched. "Open" is offered
                                    // only for a saved template, one with an id that is neither
                                    // null nor zero. The loop stops at the first match.
                                    Optional<CellHyperLinkPOJO> first = entry.getValue().stream().filter((x) -> x.getR() + dataPoint.y == selector.getStartRow() && x.getC() + dataPoint.x == selector.getStartCol()).findFirst();
                                    if (first.isPresent()) {
                                        Long templateId = this.getTemplateId();
                                        if (templateId != null && templateId != 0L) {
                                            this.getspreadContainer().addContextMenuItems("openHyperLinkTemplate", ResManager.loadKDString("联查模板", "FixTemplateProcess_53", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The clear-cells toolbar item is locked while the selection overlaps any area, and
            // unlocked otherwise.
            if (areaSettings != null && areaSettings.size() > 0) {
                this.getspreadContainer().lockToolbarItems(Lists.newArrayList(new ToolBarItemsEnum[]{ToolBarItemsEnum.CLEARCELLS}), new ArrayList(16));
            } else {
                this.getspreadContainer().lockToolbarItems(new ArrayList(16), Lists.newArrayList(new ToolBarItemsEnum[]{ToolBarItemsEnum.CLEARCELLS}));
            }

        }
    }


}
