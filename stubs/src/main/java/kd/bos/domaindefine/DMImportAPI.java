// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.domaindefine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Imports a meta-model zip (as DMImpExpUtil writes it): each .xml entry becomes a row of its entity;
 * the rows are handed to the check first, then saved into the stand-in store (a row with the same
 * number is replaced), and the import is recorded in bos_devp_dmimport.
 */
public class DMImportAPI {
    public void importZip(String fileName, String desc, InputStream in, Consumer<Object> check) throws IOException, org.dom4j.DocumentException {
        List<DynamicObject> rows = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory() || !entry.getName().endsWith(".xml")) continue;
                rows.add(read(zip.readAllBytes()));
            }
        }
        check.accept(rows);
        for (DynamicObject row : rows) {
            String entity = row.getDataEntityType().getName();
            DynamicObject old = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingleFromCache(entity, new QFilter[] {new QFilter("number", "=", row.getString("number"))});
            if (old != null) row.setPkValue(old.getPkValue());
            standin.Store.get().save(entity, row);
        }
        DynamicObject record = new DynamicObject(new DynamicObjectType("bos_devp_dmimport"));
        record.set("billno", String.valueOf(standin.Store.get().newId()));
        record.set("filename", fileName);
        record.set("desc", desc);
        record.set("count", rows.size());
        record.set("createdate", new Date());
        standin.Store.get().save("bos_devp_dmimport", record);
    }

    private DynamicObject read(byte[] xml) throws org.dom4j.DocumentException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
            return toRow(root.getTagName(), root);
        } catch (Exception e) {
            throw new org.dom4j.DocumentException(e.getMessage(), e);
        }
    }

    private DynamicObject toRow(String entity, Element el) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        for (Element field : children(el)) {
            List<Element> sub = children(field);
            if (sub.isEmpty()) {
                row.set(field.getTagName(), field.getTextContent());
            } else if ("row".equals(sub.get(0).getTagName())) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(field.getTagName());
                for (Element r : sub) rows.add(toRow(field.getTagName(), r));
            } else {
                OrmLocaleValue v = new OrmLocaleValue();
                for (Element l : sub) v.put(l.getTagName(), l.getTextContent());
                row.set(field.getTagName(), v);
            }
        }
        return row;
    }

    private static List<Element> children(Element el) {
        List<Element> list = new ArrayList<>();
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) list.add((Element) n);
        return list;
    }
}
