/*
 * Portal list entry for an entity's own form; the constructor passes all six values unchanged to
 * DynamicFormInfo.
 */
package kd.bos.newdevportal.bean;

import java.util.Date;

/**
 * 开发门户列表中的一个业务对象（实体自身的表单）
 */
public class EntityFormInfo extends DynamicFormInfo {

    public EntityFormInfo(String number, String name, String modelType, String bizApp, String modifier,
            Date modifyDate) {
        super(number, name, modelType, bizApp, modifier, modifyDate);
    }
}
