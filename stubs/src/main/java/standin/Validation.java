// Stand-in for the platform host (not the real platform): only what the program calls.
package standin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * An operation's service side before it runs: the form definition may name, per operation key,
 * "opplugins" {"delete": [class names]} (operation service plug-ins, which add validators) and
 * "validators" {"save": [class names]}. Each validator checks the form's data entity; its messages are
 * recorded, and an error stops the operation.
 */
public final class Validation {
    private Validation() { }

    public static boolean pass(StandInView view, FormDef def, String operateKey, DynamicObject data) {
        if (def == null) return true;
        List<AbstractValidator> validators = new ArrayList<>();
        for (String name : names(def.json.getJSONObject("validators"), operateKey)) validators.add((AbstractValidator) create(name));
        for (String name : names(def.json.getJSONObject("opplugins"), operateKey)) {
            AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) create(name);
            p.onPreparePropertys(new PreparePropertysEventArgs());
            AddValidatorsEventArgs e = new AddValidatorsEventArgs();
            p.onAddValidators(e);
            validators.addAll(e.getValidators());
        }
        boolean ok = true;
        for (AbstractValidator v : validators) {
            v.setDataEntities(new ExtendedDataEntity[] {new ExtendedDataEntity(data)});
            v.validate();
            for (String m : v.getMessages()) view.record("validation " + operateKey + ": " + m);
            ok &= !v.hasError();
        }
        if (!ok) view.record("operation " + operateKey + " failed");
        return ok;
    }

    private static List<String> names(JSONObject byKey, String operateKey) {
        if (byKey == null || byKey.getJSONArray(operateKey) == null) return new ArrayList<>();
        return byKey.getJSONArray(operateKey).toJavaList(String.class);
    }

    private static Object create(String name) {
        try {
            return Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + name, e);
        }
    }
}
