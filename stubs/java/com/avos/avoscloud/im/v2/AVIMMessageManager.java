// Stand-in for LeanCloud's realtime IM SDK (not served by any registry; its service can't be
// reached): a small in-process replacement with only the members the app calls.
package com.avos.avoscloud.im.v2;

import java.util.LinkedHashMap;
import java.util.Map;

public class AVIMMessageManager {
	private static final Map<AVIMTypedMessageHandler<?>, Class<? extends AVIMMessage>> handlers = new LinkedHashMap<AVIMTypedMessageHandler<?>, Class<? extends AVIMMessage>>();

	/**
	 * Keyed by handler, so re-registering a handler replaces its class; LeanCloud keeps handlers
	 * per message class.
	 */
	public static synchronized void registerMessageHandler(Class<? extends AVIMMessage> clazz,
			AVIMTypedMessageHandler<?> handler) {
		handlers.put(handler, clazz);
	}

	public static synchronized void unregisterMessageHandler(Class<? extends AVIMMessage> clazz,
			AVIMTypedMessageHandler<?> handler) {
		handlers.remove(handler);
	}

	// 代表发送者以外的每个已打开的客户端，把消息交给对应类型的 handler（UI 线程）
	@SuppressWarnings("unchecked")
	static synchronized void deliver(final AVIMMessage message, String conversationId, AVIMClient sender) {
		for (final AVIMClient client : AVIMClient.openClients()) {
			if (client == sender) {
				continue;
			}
			final AVIMConversation conversation = client.getConversation(conversationId);
			for (Map.Entry<AVIMTypedMessageHandler<?>, Class<? extends AVIMMessage>> entry : handlers.entrySet()) {
				if (!entry.getValue().isInstance(message) || !(message instanceof AVIMTypedMessage)) {
					continue;
				}
				final AVIMTypedMessageHandler<AVIMTypedMessage> handler = (AVIMTypedMessageHandler<AVIMTypedMessage>) entry.getKey();
				AVIMClient.post(new Runnable() {
					@Override
					public void run() {
						handler.onMessage((AVIMTypedMessage) message, conversation, client);
					}
				});
			}
		}
	}
}
