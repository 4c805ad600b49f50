// Stand-in for the platform host (not the real platform): the program's start.
package standin;

import java.nio.file.Path;

/**
 * Opens a form through the stand-in host on a data file, replays the steps, prints the transcript.
 * Usage: Runner --data DATA.json [--params JSON] FORMID [--params JSON] [STEP ...]  (steps: see Host.step)
 */
public class Runner {
    public static void main(String[] args) throws Exception {
        int i = 0;
        if (args.length > 1 && "--data".equals(args[0])) {
            Store.load(Path.of(args[1]));
            i = 2;
        }
        // the custom parameters the caller (e.g. the designer) passes to the form it opens, before or after FORMID
        java.util.Map<String, Object> params = null;
        if (i + 1 < args.length && "--params".equals(args[i])) {
            params = com.alibaba.fastjson.JSON.parseObject(args[i + 1]);
            i += 2;
        }
        if (i >= args.length) {
            System.err.println("usage: Runner --data DATA.json [--params JSON] FORMID [--params JSON] [STEP ...]");
            System.exit(2);
        }
        Host host = new Host();
        String formId = args[i++];
        if (i + 1 < args.length && "--params".equals(args[i])) {
            params = com.alibaba.fastjson.JSON.parseObject(args[i + 1]);
            i += 2;
        }
        if (params == null) {
            host.open(formId);
        } else {
            kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
            p.setFormId(formId);
            p.setCustomParams(params);
            host.open(p, null);
        }
        try {
            for (; i < args.length; i++) {
                host.record("> " + args[i]);
                host.step(args[i]);
            }
        } finally {
            host.transcript().forEach(System.out::println);
        }
    }
}
