/*
 * Holds one page (form metadata) row of the portal list. The constructor fixes six core fields
 * that have only getters; every other field starts as null or 0 until its setter runs. The string
 * collect flag and the int isCollected flag are set separately, and nothing here keeps them in
 * step.
 */
package kd.bos.newdevportal.bean;

import java.util.Date;

/**
 * 开发门户列表中的一个页面（表单元数据）
 */
public class DynamicFormInfo {

    /** 表单id */
    private String formId;

    /** 编码 */
    private String number;

    /** 名称 */
    private String name;

    /** 模型类型 */
    private String modelType;

    /** 所属应用id */
    private String bizApp;

    /** 修改人id */
    private String modifier;

    /** 修改时间 */
    private Date modifyDate;

    /** 所属云id */
    private String bizCloud;

    /** 所属功能分组id */
    private String bizUnitId;

    /** 原页面（继承、扩展的来源页面id） */
    private String sourcePage;

    /** 实体id（basedatafield） */
    private String entityId;

    /** 主数据id */
    private String masterid;

    /** 开发商标识 */
    private String isv;

    /** 终端：0 PC，1 移动 */
    private String client;

    /** 是否收藏（"1"收藏） */
    private String collect;

    /** 所属功能分组名称 */
    private String function;

    /** 是否收藏（1收藏） */
    private int isCollected;

    /** 是否启用（1启用） */
    private int enable;

    /** 页面类型 */
    private int type;

    /**
     * formId is not among these arguments and stays null until setFormId.
     */
    public DynamicFormInfo(String number, String name, String modelType, String bizApp, String modifier,
            Date modifyDate) {
        this.number = number;
        this.name = name;
        this.modelType = modelType;
        this.bizApp = bizApp;
        this.modifier = modifier;
        this.modifyDate = modifyDate;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getModelType() {
        return modelType;
    }

    public String getBizApp() {
        return bizApp;
    }

    public String getModifier() {
        return modifier;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public String getBizCloud() {
        return bizCloud;
    }

    public void setBizCloud(String bizCloud) {
        this.bizCloud = bizCloud;
    }

    public String getBizUnitId() {
        return bizUnitId;
    }

    public void setBizUnitId(String bizUnitId) {
        this.bizUnitId = bizUnitId;
    }

    public String getSourcePage() {
        return sourcePage;
    }

    public void setSourcePage(String sourcePage) {
        this.sourcePage = sourcePage;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getMasterid() {
        return masterid;
    }

    public void setMasterid(String masterid) {
        this.masterid = masterid;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    /**
     * client has a setter but no getter in this class.
     */
    public void setClient(String client) {
        this.client = client;
    }

    /**
     * Kept apart from isCollected; a caller that sets one must set the other itself if both are
     * read.
     */
    public String getCollect() {
        return collect;
    }

    public void setCollect(String collect) {
        this.collect = collect;
    }

    public int getIsCollected() {
        return isCollected;
    }

    public void setIsCollected(int isCollected) {
        this.isCollected = isCollected;
    }

    /**
     * 0 until set, so an unset row reads as not enabled.
     */
    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    /**
     * 0 until setType is called.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }
}
