// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** The main entities: the entity objects (bos_entityobject) of the store. */
public class MainEntityInfoQuery {
    public List<MainEntityInfo> getMainEntityInfoList() { return list(null); }

    public List<MainEntityInfo> getMainEntityInfoList(String[] numbers, kd.bos.lang.Lang lang) { return list(Arrays.asList(numbers)); }

    private List<MainEntityInfo> list(List<String> numbers) {
        List<MainEntityInfo> infos = new ArrayList<>();
        for (DynamicObject row : standin.Store.get().rows("bos_entityobject")) {
            String number = row.getString("number");
            if (numbers == null || numbers.contains(number)) infos.add(new MainEntityInfo(number, "number", "name"));
        }
        return infos;
    }
}
