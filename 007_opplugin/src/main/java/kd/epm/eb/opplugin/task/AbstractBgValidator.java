/*
 * Checks each data entity's number and name before a save, collects the messages and raises a
 * single KDBizException for each check that fails. validate first calls the subclass's
 * setEntityInfo, which has to set the entity number. It then runs the number check and the name
 * check as their flags allow, and both flags start true. Each check walks getDataEntities. It
 * applies a rule or blank test first, then asks whether the value already exists under the entity
 * number. Subclasses override the rule and existence hooks to narrow or change these checks.
 */
package kd.epm.eb.opplugin.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.NameCheckUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;

public abstract class AbstractBgValidator extends AbstractValidator {

    /**
     * Form key used by every existence query. It is null until setEntityInfo sets it, and both
     * checks throw NullPointerException while it is empty.
     */
    private String entityNumber = null;

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    private boolean checkNumber = true;

    public void setCheckNumber(boolean checkNumber) {
        this.checkNumber = checkNumber;
    }

    public boolean isCheckNumber() {
        return checkNumber;
    }

    private boolean checkName = true;

    public void setCheckName(boolean checkName) {
        this.checkName = checkName;
    }

    public boolean isCheckName() {
        return checkName;
    }

    @Override
    public void validate() {
        // Must run first, because checkNumber and checkName read entityNumber and stop on an empty
        // value.
        setEntityInfo();
        if (isCheckNumber())
        {checkNumber();}
        if (isCheckName())
        {checkName();}
    }

    protected abstract void setEntityInfo();

    /**
     * Every data entity is checked, so each row of a batch save gets a number check.
     */
    protected void checkNumber() {
        if (StringUtils.isEmpty(getEntityNumber()))
        {throw new NullPointerException("entityNumber is null.");}
        // Messages from all rows are appended with no separator and thrown together after the
        // loop.
        StringBuilder msg = new StringBuilder();
        ExtendedDataEntity[] datas = this.getDataEntities();
        if (datas != null && datas.length > 0)
        {for (ExtendedDataEntity data : datas) {DynamicObject obj = data.getDataEntity();
            // A rule failure skips the existence query for this and any later row.
            String check = checkNumberRule(obj);
            if(StringUtils.isNotEmpty(check))
            {msg.append(check);}
            if (msg.length() == 0) {
                boolean exist = checkNumber(getEntityNumber(), obj);
                if (exist)
                    {msg.append(
                        ResManager.loadKDString("编码已存在，请重新输入", "AbstractBgValidator_0", "epm-eb-opplugin", new Object[] {}));}
            }}}
        if (msg.length() > 0)
            {throw new KDBizException(msg.toString());}
    }

    /**
     * 检查编码的规则
     * @param obj 实体实例
     * @return 错误信息，规则通过时为空
     */
    protected String checkNumberRule(DynamicObject obj) {
        // Returns the message instead of throwing, so checkNumber appends it to the messages from
        // the other rows.
        if (obj == null)
            {return ResManager.loadKDString("编码不能为空", "AbstractBgValidator_1", "epm-eb-opplugin", new Object[] {});}
        return NumberCheckUtils.checkNumberRule(obj.getString("number"));
    }


    /**
     * 检查编码是否存在
     * @param entityNumber 实体
     * @param obj 实体实例
     * @return 编码已存在时为 true
     */
    protected boolean checkNumber(String entityNumber, DynamicObject obj) {
        if (StringUtils.isEmpty(entityNumber) || obj == null) {
            // Missing input is reported as an existing number, so checkNumber rejects the row
            // rather than letting it through.
            return true;
        }
        Long id = obj.getLong("id");
        String number = obj.getString("number");
        // The lookup uses getEntityNumber() rather than the entityNumber argument, and passes the
        // id as text.
        return NumberCheckUtils.checkNumberExist(getEntityNumber(), number, String.valueOf(id));
    }


    /**
     * As with checkNumber, every data entity is checked, and a blank name skips the
     * existence query.
     */
    protected void checkName() {
        if (StringUtils.isEmpty(getEntityNumber())) {throw new NullPointerException("entityNumber is null.");}
        StringBuilder msg = new StringBuilder();
        ExtendedDataEntity[] datas = this.getDataEntities();
        if (datas != null && datas.length > 0) {
            for (ExtendedDataEntity data : datas) {
            DynamicObject obj = data.getDataEntity();
            // A null entity also lands in this branch, so checkName(obj) below is never reached
            // with a null in this base flow.
            if (obj == null || StringUtils.isEmpty(obj.getString("name"))) {
                msg.append(
                    ResManager.loadKDString("名称为空，请重新输入", "AbstractBgValidator_2", "epm-eb-opplugin", new Object[] {}));}
            if (msg.length() == 0) {
                boolean exist = checkName(obj);
                if (exist) {msg.append(
                    ResManager.loadKDString("名称已存在，请重新输入", "AbstractBgValidator_3", "epm-eb-opplugin", new Object[] {}));}}}
        }
        if (msg.length() > 0)
            {throw new KDBizException(msg.toString());}
    }


    /**
     * 检查名称是否存在
     * @param obj 实例
     * @return 名称已存在时为 true
     */
    protected boolean checkName(DynamicObject obj) {
        Long id = obj.getLong("id");
        String name = obj.getString("name");
        // The query is scoped only by form key and receives the row's id together with the name.
        return NameCheckUtils.checkNameExist(getEntityNumber(), id, name);
    }

}
