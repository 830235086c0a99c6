/*
 * Builds an MDX SELECT string for one query by sorting its dimensions onto row, column and filter
 * axes. It then writes the columns crossed with the measures ON COLUMNS, the rows ON ROWS from
 * BudgetCube, and the filters as a WHERE tuple. getAxis does the sorting using the optional
 * relation's row and column sets, the param config's optimize dimensions and each dimension's
 * member count. After that it fills an empty row or column axis from the filters or the columns.
 */
package kd.epm.eb.olap.impl.query.kd.mdx;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IRelation;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.query.kd.param.IParamConfig;
import kd.epm.eb.olap.impl.query.param.QueryParameter;

public class MdxStrategy implements IMdxStrategy {
	
	private IKDCube cube = null;
	protected IKDCube getCube() {return cube;}
	
	private IKDProperties properties = null;
	protected IKDProperties getProperties() {return properties;}
	
	private IParamConfig paramConfig = null;
	protected IParamConfig getParamConfig() {return paramConfig;}
	
	public MdxStrategy(IKDCube cube, IKDProperties properties, IParamConfig paramConfig) {
		
		this.cube = cube;
		this.properties = properties;
		this.paramConfig = paramConfig;
	}
	
	@Override
	public String transMdx(QueryParameter queryParameter, IKDQuery query) {
		
		return transMdx(queryParameter, query, null);
	}

	@Override
	public String transMdx(QueryParameter queryParameter, IKDQuery query, IRelation relation) {
		
		// Returns null rather than throwing when the parameter, cube, query or param config is
		// missing; properties is not checked.
		if (queryParameter == null || getCube() == null || query == null || getParamConfig() ==null) {
			return null;
		}

		MdxStrategy.Axis axis = getAxis(query, relation);
		List<Dimension> rows = axis.getRows();
		List<Dimension> cols = axis.getCols();
		List<Dimension> filters = axis.getFilters();

		StringBuilder sb = new StringBuilder();
		// NON EMPTY is written on both axes only when a relation is given and reports one, so
		// without a relation empty tuples stay in the result.
		boolean hasRelation = relation != null && relation.hasRelation();
		if (hasRelation) {
			sb.append(" SELECT NON EMPTY ");
		} else {
			sb.append(" SELECT ");
		}
		MdxUtils.appendSet(sb, cols);
		sb.append(" * ");
		MdxUtils.appendMeasures(sb);
		if (hasRelation) {
			sb.append(" ON COLUMNS, NON EMPTY ");
		} else {
			sb.append(" ON COLUMNS,");
		}

		MdxUtils.appendSet(sb, rows);
		sb.append(" ON ROWS from BudgetCube");

		if (filters != null && !filters.isEmpty()) {
			StringBuilder filterSb = new StringBuilder();
			MdxUtils.appendTuple(filterSb, filters);
			if (filterSb.length() > 0) {
				sb.append(" where ").append(filterSb);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Places dimensions in query order and sets the Entity dimension to list mode on the query's
	 * own Dimension object. Throws KDBizException if rows or columns end up empty.
	 */
	private Axis getAxis(IKDQuery query, IRelation relation) {
		
		Axis axis = new Axis();
		
		for (Dimension dim : query.getDimension()) {
			//忽略优化维度
			if (getParamConfig().hasOptimizeDimension(dim.getNumber())) {
				continue;
			}
			//organization 默认列表展示
			if (SysDimensionEnum.Entity.getNumber().equals(dim.getNumber())) {
				dim.setTreeModel(false);
			}
			Set<String> row = relation != null ? relation.getRowDims() : null;
			Set<String> col = relation != null ? relation.getColDims() : null;
			//行维度有值，直接放行执行
			if (row != null && row.contains(dim.getShortNumber())) {
				axis.getRows().add(dim);
			}
			//列维度有值，放入cols中
			else if (col != null && col.contains(dim.getShortNumber())) {
				axis.getCols().add(dim);
			}
			//当前维度只选中一个成员，放入过滤器中
			else if (dim.getMembers().size() == 1) {
				axis.getFilters().add(dim);
			}
			//科目，用户自定义维度
			else if (SysDimensionEnum.Account.getNumber().equals(dim.getNumber())
					|| BgDimensionServiceHelper.hasUserDefinedDimension(dim)) {
				//如果有行维度，则放入cols中
				if (row != null && !row.isEmpty()) {
					axis.getCols().add(dim);
				}
				//如果无任何行，列维度但有这些维度则放入row
				else {
					axis.getRows().add(dim);
				}
			}
			else {
				axis.getCols().add(dim);
			}
		}
		
		Dimension dim = null;
		//默认放在row，FIRST
		if (axis.getRows().isEmpty() && !axis.getFilters().isEmpty()) {
			List<Dimension> tmpList = new ArrayList<>();
			int size = axis.getFilters().size();
			for (int index = 0; index < size; index++) {
				dim = axis.getFilters().get(index);
				if (axis.getRows().isEmpty())
					axis.getRows().add(dim);
				else
					tmpList.add(dim);
			}
			axis.getFilters().clear();
			axis.getFilters().addAll(tmpList);
		}
		
		//默认放在CLOS，FIRST
		if (axis.getCols().isEmpty() && !axis.getFilters().isEmpty()) {
			List<Dimension> tmpList = new ArrayList<>();
			int size = axis.getFilters().size();
			for (int index = 0; index < size; index++) {
				dim = axis.getFilters().get(index);
				if (axis.getCols().isEmpty())
					axis.getCols().add(dim);
				else
					tmpList.add(dim);
			}
			axis.getFilters().clear();
			axis.getFilters().addAll(tmpList);
		}
		
		//行维度为空，列维度多于一个时取最后一个放入行
		if (axis.getRows().isEmpty() && axis.getCols().size() > 1) {
			axis.getRows().add(axis.getCols().remove(axis.getCols().size() - 1));
		}
		
		//行无维度：mdx执行报错
		if (axis.getRows().isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("olap查询错误，mdx构造错误，行维度不能为空。", "MdxStrategy_0", "epm-eb-olap", new Object[] {}));
		}
		if (axis.getCols().isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("olap查询错误，mdx构造错误，列维度不能为空。", "MdxStrategy_1", "epm-eb-olap", new Object[] {}));
		}
		return axis;
	}
	
	/**
	 * Mutable holder for the three axis lists; each starts as an empty LinkedList, and each setter
	 * replaces its list outright.
	 */
	public static class Axis {
        private List<Dimension> rows = new LinkedList<>();

        public void setRows(List<Dimension> rows) {
        	this.rows = rows;
        }

        public List<Dimension> getRows() {
            return rows;
        }


        private List<Dimension> cols = new LinkedList<>();

        public void setCols(List<Dimension> cols) {
            this.cols = cols;
        }

        public List<Dimension> getCols() {
            return cols;
        }


        private List<Dimension> filters = new LinkedList<>();

        public void setFilters(List<Dimension> filters) {
        	this.filters = filters;
        }
        public List<Dimension> getFilters() {
            return filters;
        }
    }

}
