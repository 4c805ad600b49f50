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
