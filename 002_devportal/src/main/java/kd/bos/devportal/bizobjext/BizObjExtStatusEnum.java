/*
 * Status codes for business object extensions, each pairing an integer value with a display name
 * localized through a multi-language bridge.
 */
package kd.bos.devportal.bizobjext;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * Constants are declared in the order 0, 3, 2, 1, so ordinal() differs from getValue().
 */
public enum BizObjExtStatusEnum {
    INIT(0,  new MultiLangEnumBridge("初始状态", "BizObjExtStatusEnum_0","bos-devportal-plugin")),
	PUBLISHED(3,  new MultiLangEnumBridge("已发布", "BizObjExtStatusEnum_3","bos-devportal-plugin")),
	TOBEPUBLISH(2,  new MultiLangEnumBridge("待发布", "BizObjExtStatusEnum_2","bos-devportal-plugin")),
	TOBETEST(1,  new MultiLangEnumBridge("待测试", "BizObjExtStatusEnum_1","bos-devportal-plugin"));

	BizObjExtStatusEnum(int value,MultiLangEnumBridge bridge){
		this.value = value;
		this.bridge = bridge;
	}

	public int value;
	private MultiLangEnumBridge bridge = null;

	public int getValue() {
		return value;
	}

	public String getName() {
		return bridge.loadKDString();
	}

}
