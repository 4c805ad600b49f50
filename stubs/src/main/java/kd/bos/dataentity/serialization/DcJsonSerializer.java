// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.PascalNameFilter;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.dataentity.entity.LocaleString;

/** Writes an object as JSON with Pascal-case property names; a text in several languages is written as its current text. */
public class DcJsonSerializer {
    private final ListDcxmlBinder binder;

    public DcJsonSerializer(ListDcxmlBinder binder) { this.binder = binder; }

    public String serializeToString(Object value, Object baseObject) {
        ValueFilter locale = (object, name, v) -> v instanceof LocaleString ? v.toString() : v;
        return JSON.toJSONString(value, new SerializeFilter[] {new PascalNameFilter(), locale});
    }
}
