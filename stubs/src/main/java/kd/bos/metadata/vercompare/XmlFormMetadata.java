// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.vercompare;

import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.form.FormMetadata;

/** The compare of a page's deploy files (DeployMetadata with its form and entity designs); the current page read back. */
public class XmlFormMetadata extends XmlCompareBase {
    private final Form form = new Form();
    private boolean layout;

    @Override
    protected Map<String, Element> designs(Document file) throws Exception {
        Map<String, Element> map = new LinkedHashMap<>();
        Element metas = file.getRootElement().element("DesignMetas");
        if (metas == null) throw new IllegalArgumentException("not a deploy file: " + file.getRootElement().getName());
        for (Element meta : metas.elements()) {
            Element design = DocumentHelper.parseText(text(meta, "DataXml")).getRootElement();
            map.put(design.getName(), design);
            if (entity.baseEntity == null && "EntityMetadata".equals(design.getName())) entity.baseEntity = (kd.bos.metadata.entity.EntityMetadata) read(design);
            if (form.serializer.formMetadata == null && "FormMetadata".equals(design.getName())) {
                form.serializer.formMetadata = (FormMetadata) new DcxmlSerializer(new DomainModelBinder(DomainModelType.getDomainModelType(text(design, "ModelType"))))
                        .deserializeFromString(design.asXML(), null);
                form.serializer.formMetaL.number = text(meta, "Number");
                form.serializer.formMetaL.name = text(design, "Name");
            }
        }
        return map;
    }

    public Form getForm() { return form; }
    public void setLayout(boolean layout) { this.layout = layout; }
    public boolean isLayout() { return layout; }

    /** The current page. */
    public static class Form {
        private final BaseSerializer serializer = new BaseSerializer();
        public BaseSerializer getBaseSerializer() { return serializer; }
        private FormMetadata merged;
        /** The merged form (after buildXml). */
        public FormMetadata getFormMetadata() { return merged; }
        public LastSerializer getLastSerializer() { return new LastSerializer(serializer.formMetadata, null); }
    }

    public static class BaseSerializer {
        private FormMetadata formMetadata;
        private final DesignMetaL formMetaL = new DesignMetaL();
        public FormMetadata getFormMetadata() { return formMetadata; }
        public DesignMetaL getDesignFormMetaL() { return formMetaL; }
    }

    /** A design's name and number as its language row holds them. */
    public static class DesignMetaL {
        String name;
        String number;
        public String getName() { return name; }
        public String getNumber() { return number; }
    }

    private final Entity entity = new Entity();
    /** The entity of the page: merged, and as the current file holds it. */
    public Entity getEntity() { return entity; }

    private static Object read(Element design) {
        return new DcxmlSerializer(new DomainModelBinder(DomainModelType.getDomainModelType(text(design, "ModelType"))))
                .deserializeFromString(design.asXML(), null);
    }

    /** The merged designs go back into their metas' DataXml, and are read as the merged form and entity. */
    @Override
    protected void writeDesigns(Document file, Map<String, Element> designs) throws Exception {
        for (Element meta : file.getRootElement().element("DesignMetas").elements()) {
            String name = DocumentHelper.parseText(text(meta, "DataXml")).getRootElement().getName();
            Element design = designs.get(name);
            if (design == null) continue;
            meta.element("DataXml").setText(design.asXML());
            if ("FormMetadata".equals(name)) form.merged = (FormMetadata) read(design);
            if ("EntityMetadata".equals(name)) entity.merged = (kd.bos.metadata.entity.EntityMetadata) read(design);
        }
    }

    public static class Entity {
        private kd.bos.metadata.entity.EntityMetadata merged;
        private kd.bos.metadata.entity.EntityMetadata baseEntity;
        public kd.bos.metadata.entity.EntityMetadata getEntityMetadata() { return merged; }
        public LastSerializer getLastSerializer() { return new LastSerializer(null, baseEntity); }
    }

    /** The serializer of the merged metadata, and the metadata of the current file. */
    public static class LastSerializer {
        private final FormMetadata formBase;
        private final kd.bos.metadata.entity.EntityMetadata entityBase;
        LastSerializer(FormMetadata formBase, kd.bos.metadata.entity.EntityMetadata entityBase) { this.formBase = formBase; this.entityBase = entityBase; }
        public kd.bos.metadata.dao.MetadataSerializer getMetadataSerializer() {
            return new kd.bos.metadata.dao.MetadataSerializer(formBase == null || formBase.getModelType() == null ? "BillFormModel" : formBase.getModelType());
        }
        public kd.bos.metadata.AbstractMetadata getFormBaseMeta() { return formBase; }
        public kd.bos.metadata.AbstractMetadata getEntityBaseMeta() { return entityBase; }
    }
}
