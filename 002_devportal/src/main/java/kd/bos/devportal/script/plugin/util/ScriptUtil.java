/*
 * Maps a plugin type number to the full name of its script plugin base class. The array is indexed
 * by that number, so slot 0 stays empty and positions 1 to 12 line up with the ScriptType values.
 */
package kd.bos.devportal.script.plugin.util;

/**
 * 脚本工具：插件类型序号（ScriptType 的取值）对应的脚本插件基类
 */
public class ScriptUtil {
    private static final String[] PLUGIN_CLASSES = {
        null,
        "kd.bos.script.plugin.ScriptFormPlugin",
        "kd.bos.script.plugin.ScriptBillPlugin",
        "kd.bos.script.plugin.ScriptListPlugin",
        "kd.bos.script.plugin.ScriptOperationPlugin",
        "kd.bos.script.plugin.ScriptTestCasePlugin",
        "kd.bos.script.plugin.ScriptToolPlugin",
        "kd.bos.script.plugin.ScriptWorkflowPlugin",
        "kd.bos.script.plugin.ScriptWebApiPlugin",
        "kd.bos.script.plugin.ScriptMobBillPlugin",
        "kd.bos.script.plugin.ScriptConvertPlugin",
        "kd.bos.script.plugin.ScriptWriteBackPlugin",
        "kd.bos.script.plugin.ScriptPrintPlugin",
    };

    /**
     * @param index 插件类型序号，1 起
     * @return 该类型脚本插件基类的全名
     * @throws NumberFormatException 序号不在范围内
     */
    public static String getClassFullNameByIndex(int index) {
        // With 13 slots, the accepted range is 1 through 12; 0 and 13 both throw. For example, 9
        // returns the mobile bill plugin class.
        if (index < 1 || index >= PLUGIN_CLASSES.length) {
            throw new NumberFormatException("script type " + index);
        }
        return PLUGIN_CLASSES[index];
    }
}
