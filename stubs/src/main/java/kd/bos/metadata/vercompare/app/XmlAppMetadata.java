// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.vercompare.app;

import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

import kd.bos.dataentity.entity.LocaleString;

/** The compare of an app's metadata files (its root element is the one design); the current app's name and number. */
public class XmlAppMetadata extends kd.bos.metadata.vercompare.XmlCompareBase {
    private final XcAppMetadata app = new XcAppMetadata();

    @Override
    protected Map<String, Element> designs(Document file) {
        Map<String, Element> map = new LinkedHashMap<>();
        Element root = file.getRootElement();
        map.put(root.getName(), root);
        if (app.base == null) app.base = toApp(root);
        if (app.serializer.appMetadata.number == null) {
            app.serializer.appMetadata.number = text(root, "Number");
            app.serializer.appMetadata.name = new LocaleString(text(root, "Name"));
        }
        return map;
    }

    public XcAppMetadata getXcAppMetadata() { return app; }

    public static class XcAppMetadata {
        private final BaseSerializer serializer = new BaseSerializer();
        public BaseSerializer getBaseSerializer() { return serializer; }
        private kd.bos.metadata.devportal.AppMetadata base;
        private kd.bos.metadata.devportal.AppMetadata merged;
        /** The merged app (after buildXml). */
        public kd.bos.metadata.devportal.AppMetadata getAppMetadata() { return merged; }
        public LastSerializer getLastSerializer() { return new LastSerializer(base); }
    }

    /** The serializer of the merged app, and the app of the current file. */
    public static class LastSerializer {
        private final kd.bos.metadata.devportal.AppMetadata base;
        LastSerializer(kd.bos.metadata.devportal.AppMetadata base) { this.base = base; }
        public kd.bos.metadata.dao.MetadataSerializer getSerializer() { return new kd.bos.metadata.dao.MetadataSerializer("AppModel"); }
        public kd.bos.metadata.devportal.AppMetadata getBaseAppMetadata() { return base; }
    }

    @Override
    protected void writeDesigns(Document file, Map<String, Element> designs) {
        app.merged = toApp(file.getRootElement());
    }

    /** An app file's root as the app: its number, name and menus (the AppMenuElement items: Id, ParentId, Number, Name). */
    private static kd.bos.metadata.devportal.AppMetadata toApp(Element root) {
        kd.bos.metadata.devportal.AppMetadata meta = new kd.bos.metadata.devportal.AppMetadata();
        meta.setId(text(root, "Id"));
        meta.getAppElement().setNumber(text(root, "Number"));
        meta.getAppElement().setName(new LocaleString(text(root, "Name")));
        Element items = root.element("Items");
        if (items != null) for (Element e : items.elements("AppMenuElement")) {
            kd.bos.entity.devportal.AppMenuElement menu = new kd.bos.entity.devportal.AppMenuElement();
            menu.setId(text(e, "Id"));
            menu.setParentId(text(e, "ParentId"));
            menu.setNumber(text(e, "Number"));
            menu.setName(new LocaleString(text(e, "Name")));
            meta.getAppMenus().add(menu);
        }
        return meta;
    }

    public static class BaseSerializer {
        private final AppMetadata appMetadata = new AppMetadata();
        public AppMetadata getAppMetadata() { return appMetadata; }
        public DesignAppMetaL getDesignAppMetaL() { return new DesignAppMetaL(appMetadata.name == null ? null : appMetadata.name.toString(), appMetadata.number); }
    }

    /** The app's name and number as its language row holds them. */
    public static class DesignAppMetaL {
        private final String name;
        private final String number;
        DesignAppMetaL(String name, String number) { this.name = name; this.number = number; }
        public String getName() { return name; }
        public String getNumber() { return number; }
    }

    public static class AppMetadata {
        LocaleString name;
        String number;
        public LocaleString getName() { return name; }
        public String getNumber() { return number; }
    }
}
