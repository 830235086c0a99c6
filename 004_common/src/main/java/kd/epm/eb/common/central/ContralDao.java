/*
 * Holds a control scheme as stored: number, localized description, model, control dimension,
 * account range string, audit data, enable flag and string-form cells. toVO turns it into a
 * ContralVO. It looks up the model cache by model ID and resolves each range string into Member
 * lists through CentralizedUtils.mbgRangeString. The model ID, the dimension ID and the cells must
 * be set before toVO is called.
 */
package kd.epm.eb.common.central;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;

public class ContralDao {

    /**
     * 编码
     */
    private String number;
    /**
     * 名称
     */
    private ILocaleString description;
    /**
     * 模型
     */
    private Long modelId;
    /**
     * 管控维度
     */
    private Long dimensionId;

    /**
     * 管控科目
     */
    private String accounts;
    private String accountNames;

    private Long creater;
    private Long modifier;
    private Date createdate;
    private Date modifydate;

    /**
     * String-form cells that toVO converts one by one, keeping their list order.
     */
    private List<ContralCellDao> cells;
    private Long id;
    private boolean enable;
    private Long bussmodelId;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getDescription() {
        return description;
    }

    public void setDescription(ILocaleString description) {
        this.description = description;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getAccounts() {
        return accounts;
    }

    public void setAccounts(String accounts) {
        this.accounts = accounts;
    }

    public Long getCreater() {
        return creater;
    }

    public void setCreater(Long creater) {
        this.creater = creater;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getCreatedate() {
        return createdate;
    }

    public void setCreatedate(Date createdate) {
        this.createdate = createdate;
    }

    public Date getModifydate() {
        return modifydate;
    }

    public void setModifydate(Date modifydate) {
        this.modifydate = modifydate;
    }

    public List<ContralCellDao> getCells() {
        return cells;
    }

    public void setCells(List<ContralCellDao> cells) {
        this.cells = cells;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public String getAccountNames() {
        return accountNames;
    }

    public void setAccountNames(String accountNames) {
        this.accountNames = accountNames;
    }

    public Long getBussmodelId() {
        return bussmodelId;
    }

    public void setBussmodelId(Long bussmodelId) {
        this.bussmodelId = bussmodelId;
    }

    /**
     * Copies the scalar fields and wraps the cached control dimension in a model Dimension. It
     * then resolves the account range against the Account dimension and converts each cell.
     */
    public ContralVO toVO() {

        // One cache helper, fetched by modelId, serves every lookup below, so modelId has to be
        // set first.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        ContralVO contralVO = new ContralVO();
        contralVO.setId(id);
        contralVO.setNumber(number);
        contralVO.setDescription(description);
        contralVO.setEnable(enable);
        Dimension dimension = modelCache.getDimension(dimensionId);
        // The cache Dimension is copied into a model Dimension that carries only its ID, name and
        // number.
        contralVO.setControlDimension(
                new kd.epm.eb.common.model.Dimension(dimension.getId(), dimension.getName(), dimension.getNumber()));
        contralVO.setModelId(modelId);
        contralVO.setBussinessModelId(bussmodelId);

        contralVO.setAccountMembers(CentralizedUtils.mbgRangeString(modelCache, SysDimensionEnum.Account.getNumber(),
                accounts));

        // Sized to the cell count and attached to the VO before it is filled; a null cells list
        // makes this line throw NullPointerException.
        List<ContralCell> cellVOs = new ArrayList<>(cells.size());
        contralVO.setCells(cellVOs);
        for (ContralCellDao cell : cells) {
            ContralCell contralCell = new ContralCell();
            contralCell.setTargetEntity(cell.getTargetEntity());
            // The cell's range is read as members of the control dimension, using the dimension
            // number just stored on the VO.
            contralCell.setMembers(CentralizedUtils.mbgRangeString(modelCache,
                    contralVO.getControlDimension().getNumber(), cell.getDimensionrange()));
            String entityRange = cell.getEntityRange();
            // When the entity range is empty, orgMembers stays null, and ContralCell.getOrgMembers
            // then returns an empty list.
            if (StringUtils.isNotEmpty(entityRange)) {
                contralCell.setOrgMembers(CentralizedUtils.mbgRangeString(modelCache,
                        SysDimensionEnum.Entity.getNumber(), entityRange));
            }
            cellVOs.add(contralCell);
        }
        return contralVO;

    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }

}
