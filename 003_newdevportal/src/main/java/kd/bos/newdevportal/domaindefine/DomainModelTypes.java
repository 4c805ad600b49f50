/*
 * Loads the catalogue of domain model types once per class from the DomainModelType.xml resource
 * and keeps it in a static list. The children of the root element are wrapped in a List element so
 * the serializer can bind them to this class's list property, whose item type comes from the
 * annotation on getList. Five ids are left out and the remaining names are localized. Two types
 * built in code are then appended. getElementType searches the categories of one type for an
 * element.
 */
package kd.bos.newdevportal.domaindefine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.domainmodel.Category;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;

/***
 * 领域模型类型
 */
public class DomainModelTypes {
    /**
     * Shared result. The first call to getDomainModelTypeList fills it, and every later call
     * returns this same list object, so all callers see one list.
     */
    private static List<DomainModelType> domainModelTypeList = new ArrayList<>(10);

    /**
     * Receives the deserialized types and serves only as the binding target while loading.
     */
    private List<DomainModelType> list = new ArrayList<>();

    /**
     * 领域模型类型列表
     *
     * @return 领域模型类型列表
     */
    @CollectionPropertyAttribute(collectionItemPropertyType = DomainModelType.class)
    public List<DomainModelType> getList() {
        return this.list;
    }

    /**
     * 从DomainModelType.xml文件中读取所有领域模型类型
     *
     * @return 领域模型类型列表
     */
    public static List<DomainModelType> getDomainModelTypeList() {
        // Loading happens only while the list is empty, so after a successful load the file is not
        // read again.
        if (domainModelTypeList.isEmpty()) {
            try {
                List<IDataEntityType> list = new ArrayList<>();
                list.add(OrmUtils.getDataEntityType(DomainModelTypes.class));
                list.add(OrmUtils.getDataEntityType(DomainModelType.class));

                DcxmlSerializer ser = new DcxmlSerializer(new ListDcxmlBinder(false, list));

                URL url = Property.class.getResource("/DomainModelType.xml");
                String xml = readInputStream(url);
                // The first replacement opens a List element right after the root tag and the
                // second closes it before the root end tag, which makes the items children of the
                // list property.
                xml = xml.replace("<DomainModelTypes>", "<DomainModelTypes><List>");
                xml = xml.replace("</DomainModelTypes>", "</List></DomainModelTypes>");

                DomainModelTypes data = (DomainModelTypes) ser.deserializeFromString(xml, null);

                for (DomainModelType domainModelType : data.getList()) {
                    // 跳过以下模型
                    if (domainModelType.getId().equals("QuerySourceModel") || domainModelType.getId().equals("ParameterFormModel_public") || domainModelType.getId().equals("ReportModel")
                            || domainModelType.getId().equals("BaseEntityModel") || domainModelType.getId().equals("BillEntityModel")) {
                        continue;
                    }
                    // Each name is replaced by a localized string whose resource key is
                    // "DomainModelTypes_" plus the type id, with the name from the file as the
                    // default text.
                    domainModelType.setName((ResManager.getLocaleString(domainModelType.getName().toString(), "DomainModelTypes_" + domainModelType.getId(), "bos-devportal-new-plugin")));
                    domainModelTypeList.add(domainModelType);
                }

                // The report form type and the mobile form type get only an id and a localized
                // name, and they are placed after all the types from the file.
                DomainModelType reportFormModel = new DomainModelType();
                reportFormModel.setId("ReportFormModel");
                reportFormModel.setName(ResManager.getLocaleString("报表模型", "DomainModelTypes_0", "bos-devportal-new-plugin"));

                domainModelTypeList.add(reportFormModel);

                DomainModelType mobileFormModel = new DomainModelType();
                mobileFormModel.setId("MobileFormModel");
                mobileFormModel.setName(ResManager.getLocaleString("移动表单模型", "DomainModelTypes_1", "bos-devportal-new-plugin"));

                domainModelTypeList.add(mobileFormModel);

                return domainModelTypeList;
            } catch (IOException ex) {
                // A read failure is rethrown as a KDException with code 001 and a localized
                // message.
                throw new KDException(ex, new ErrorCode("001", ResManager.loadKDString("DomainModelType.xml文件不存在。", "DomainModelTypes_2", "bos-devportal-new-plugin")));
            }
        }
        return domainModelTypeList;
    }

    /**
     * 获取元素类型
     *
     * @param domainModelType 领域模型
     * @param categoryid      分类id
     * @param elementid       元素类型id
     * @return 元素类型
     */
    public static ElementType getElementType(DomainModelType domainModelType, String categoryid, String elementid) {
        // Searches the categories in order and returns the element whose category id and element
        // id both match, or null when none does. categoryid and elementid must be non-null, since
        // equals is called on them.
        for (Category category : domainModelType.getCategories()) {
            for (ElementType elementType : category.getElementTypes()) {
                if (categoryid.equals(category.getId()) && elementid.equals(elementType.getId())) {
                    return elementType;
                }
            }
        }
        return null;
    }

    private static String readInputStream(URL url) throws IOException {
        // Reads the whole resource in 1024-byte chunks, then decodes it as UTF-8 after skipping a
        // leading byte order mark, which would otherwise reach the XML parser as a character
        // before the root element.
        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream stream = url.openStream()) {
            while ((len = stream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
        }

        bos.close();

        byte[] bytes = bos.toByteArray();
        int start = 0;

        // 跳过UTF-8 BOM
        if (bytes[0] == (byte) 0xEF
                && bytes[1] == (byte) 0xBB
                && bytes[2] == (byte) 0xBF) {
            start = 3;
        }

        return new String(bos.toByteArray(), start, bytes.length - start, StandardCharsets.UTF_8);
    }
}
