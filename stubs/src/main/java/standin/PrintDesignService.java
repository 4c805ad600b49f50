// Stand-in for the platform host (not the real platform): the print designer's service, a server not had here.
package standin;

import java.util.Map;

import kd.bos.service.IFormDesignService;

/** The old print is closed when the setting "oldPrintClose" is true; a new template needs no finishing here. */
public class PrintDesignService implements IFormDesignService {
    @Override
    public boolean isOldPrintClose() { return Boolean.parseBoolean(Store.get().setting("oldPrintClose", "false")); }

    @Override
    public void afterCreateTpl(Map<String, Object> result) { }
}
