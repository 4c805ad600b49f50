/*
 * Looks up a form template row by its number in bos_devp_formtemplate, creates the class named in
 * its templateclass column through its no-argument constructor, and fills the new instance's
 * template id and config page from that same row. Callers then use the returned subclass in two
 * steps: builderMetadata turns a configuration map into metadata, and saveMetadata persists it.
 * The base class itself keeps only the two values read at lookup.
 */
package kd.bos.devportal.formtemplate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 表单模板：按模板编码取得模板的实现类，由它给出配置页面、根据配置信息构建并保存元数据。
 * 模板登记在 bos_devp_formtemplate（number 模板编码，configpage 配置页面，templateclass 实现类）。
 */
public abstract class FormTemplateUtil {

    private static final String BOS_DEVP_FORMTEMPLATE = "bos_devp_formtemplate";

    private String templateId;

    private String configPage;

    /**
     * 按模板编码创建模板实现
     */
    public static FormTemplateUtil getTemplateUtil(String templateNumber)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(BOS_DEVP_FORMTEMPLATE,
                "id,number,configpage,templateclass", new QFilter[] {new QFilter("number", "=", templateNumber)});
        // A number with no matching row stops here with a business error naming that number,
        // before any class is loaded.
        if (template == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("模板【%s】不存在。", "FormTemplateUtil_0",
                    "bos-devportal-plugin"), templateNumber));
        }
        Class<?> clazz = Class.forName(template.getString("templateclass"));
        FormTemplateUtil util;
        // Any reflective failure of the constructor, including an exception thrown inside it, is
        // rethrown as InstantiationException with only the message, so callers face just the
        // checked exceptions the signature declares.
        try {
            util = (FormTemplateUtil) clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new InstantiationException(e.getMessage());
        }
        // These fields are set only here, after construction, so an instance made with new instead
        // of through getTemplateUtil has both values null.
        util.templateId = template.getString("id");
        util.configPage = template.getString("configpage");
        return util;
    }

    public String getTemplateId() {
        return templateId;
    }

    /**
     * 模板的配置页面标识
     */
    public String getConfigPage() {
        return configPage;
    }

    /**
     * 根据配置信息（名称、编码、字段等）构建元数据
     */
    public abstract AbstractMetadata builderMetadata(Map<String, Object> metaInfo);

    /**
     * 保存元数据，params 含 bizapp、bizunit
     */
    public abstract void saveMetadata(AbstractMetadata metadata, Map<String, Object> params);
}
