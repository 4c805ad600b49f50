/*
 * Builds the show parameters for the business object detail page; the caller is the one that opens
 * them.
 */
package kd.bos.newdevportal.entity;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

/**
 * 业务对象详情
 */
public class EntityDetailPlugIn extends AbstractFormPlugin {

    private static final String FORMID_BUSINESSOBJ = "bos_devpn_businessobj";

    /**
     * 打开业务对象详情的参数
     *
     * @param bizAppId     所属应用id
     * @param entityNumber 业务对象编码
     */
    public static FormShowParameter show(String bizAppId, String entityNumber) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORMID_BUSINESSOBJ);
        // entityId is the Form metadata id looked up by the object's number; the number and the
        // app id are also passed as params for the detail page.
        parameter.setCustomParam("entityId", MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form));
        parameter.setCustomParam("number", entityNumber);
        parameter.setCustomParam("bizappid", bizAppId);
        // The detail page opens in a new window.
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        return parameter;
    }
}
