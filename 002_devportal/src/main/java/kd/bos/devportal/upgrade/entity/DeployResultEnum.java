/*
 * Three deployment outcome levels. Each pairs the lowercase code that result records store and
 * compare with a multi-language description.
 */
package kd.bos.devportal.upgrade.entity;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum DeployResultEnum {

    SUCCESS("success", new MultiLangEnumBridge("成功", "DeployResultEnum_0", "bos-devportal-plugin")),

    WARN("warn", new MultiLangEnumBridge("成功(有警告)", "DeployResultEnum_1", "bos-devportal-plugin")),

    FAIL("fail", new MultiLangEnumBridge("失败", "DeployResultEnum_2", "bos-devportal-plugin"));

    private String code;
    private MultiLangEnumBridge desc;

    DeployResultEnum(String code, MultiLangEnumBridge desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        // The bridge supplies the displayed text; callers compare outcomes by getCode, not by this
        // text.
        return this.desc.loadKDString();
    }

}
