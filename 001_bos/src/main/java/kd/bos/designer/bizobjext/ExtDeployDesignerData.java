/*
 * Designer data saver used when publishing an extension. After the normal save succeeds, it
 * rewrites the save-success text in the message to a publish-success text and marks the extension
 * published through DesignerDataUtil.updatePublishStatus.
 */
package kd.bos.designer.bizobjext;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.dao.DesignerData;
import kd.bos.metadata.AbstractMetadata;

public class ExtDeployDesignerData extends DesignerData {

	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

	@Override
	public Map<String, Object> save(Map<String, Object> content, Map<String, Object> oldContent) {
		 Map<String, Object> result = super.save(content, oldContent);
		if ((Boolean) result.get("success")) {
			String message=  (String) result.get("message");
			String s = ResManager.loadKDString("保存成功。", "MetadataWriter_7", "bos-metadata");
			// Only the matching text inside the message is replaced; the rest of the message is
			// kept.
			result.put("message",  message.replace(s, ResManager.loadKDString("发布成功。","ExtDeployDesignerData_0", "bos-designer-plugin")));
		}
		String id = (String) content.get("id");
		// Publish status is updated only when the save succeeded.
		if ((Boolean) result.get("success")) {
			DesignerDataUtil.updatePublishStatus(id);
		}
		return result;
	}

	@Override
	protected Map<String, Object> checkIsv(Map<String, Object> content, AbstractMetadata metadata, String currentIsv) {

		return null;
	}
}
