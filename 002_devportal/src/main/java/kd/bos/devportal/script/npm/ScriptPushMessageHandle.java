/*
 * Receives debug-protocol messages as JSON and forwards each one to the kingscripteditap control
 * of the page named in its debugId. It then pushes that page's pending client actions through the
 * push service. Delivery goes to the root page when the view has one, and to the whole global
 * session otherwise.
 */
package kd.bos.devportal.script.npm;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.sdk.kingscript.debug.client.messagepusher.WsMessagePusher;

import org.apache.commons.lang.StringUtils;

/**
 * ws消息处理类
 *
 */
public class ScriptPushMessageHandle implements WsMessagePusher {

	Log logger = LogFactory.getLog(ScriptPushMessageHandle.class);
	/**
	 * ws消息集中处理入口<br>
	 * 将json字符串解析为map，把调试响应发给对应页面的编辑器并推送页面动作<br>
	 * 
	 * @param json
	 *            客户端ws消息json字符串
	 */
	@Override
	public void pushMessage(String json) {
		this.logger.info(String.format("ScriptPushMessageHandle\u6536\u5230\u6d88\u606f\uff1a%s", json));
		if (StringUtils.isBlank(json)) {
			return;
		}
		Map<String, Object> msg = (Map<String, Object>) SerializationUtils.fromJsonString(json, Map.class);
		String debugId = (String) msg.get("debugId");
		// The page id is the text before the first underscore; for example, debugId "p1_3" targets
		// page "p1".
		String[] array = debugId.split("_");
		String pageId = array[0];
		// The view is fetched without plugins because it is only used to queue a control call and
		// collect actions.
		IFormView formView = SessionManager.getCurrent().getViewNoPlugin(pageId);
		String rootPageId = formView.getFormShowParameter().getRootPageId();
		IClientViewProxy proxy = (IClientViewProxy) formView.getService(IClientViewProxy.class);
		proxy.invokeControlMethod("kingscripteditap", "codeEditorDebugProtocolResponse",
				new Object[] { msg });
		PushMessage message = null;
		if (StringUtils.isNotBlank(rootPageId)) {
			this.logger.info(String.format("\u5f00\u59cb\u53d1\u9001ws\u6d88\u606f\uff0crootpageId:%s, pageId:%s", rootPageId, pageId));
			// When the editor sits in a child page, the root view absorbs the child's actions via
			// sendFormAction. This lets one push to the root page deliver them.
			if (!rootPageId.equals(pageId)) {
				IFormView rootView = SessionManager.getCurrent().getView(rootPageId);
			    rootView.sendFormAction(formView);
				message = new PushMessage(PushMessageRange.RootPage, rootPageId,
						JSON.toJSONString(rootView.getActionResult()));
			}else {
				message = new PushMessage(PushMessageRange.RootPage, rootPageId,
						JSON.toJSONString(formView.getActionResult()));
			}
		} else {
			// Without a root page, the actions go to every page of the current global session.
			String sessionId = RequestContext.get().getGlobalSessionId();
			message = new PushMessage(PushMessageRange.Session, sessionId,
					JSON.toJSONString(formView.getActionResult()));
		}
		PushServiceHelper.push(message);
	}

}
