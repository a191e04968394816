package com.leancloud;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessageHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * 聊天消息分发：打开的聊天页面设置了 handler 时交给它，否则按会话计未读数。
 * 消息 handler 由 IM SDK 在 UI 线程调用，所以监听器也在 UI 线程收到通知。
 */
public class ChatManager {
	private static ChatManager instance;
	private static UnReadMessageListener unReadMessageListener;
	private static AVIMTypedMessageHandler<AVIMTypedMessage> activityMessageHandler;

	// 会话 id -> 未读数
	private final Map<String, String> readCountList = new HashMap<String, String>();

	private ChatManager() {
		AVIMMessageManager.registerMessageHandler(AVIMTypedMessage.class,
				new AVIMTypedMessageHandler<AVIMTypedMessage>() {
					@Override
					public void onMessage(AVIMTypedMessage message,
							AVIMConversation conversation, AVIMClient client) {
						if (activityMessageHandler != null) {
							activityMessageHandler.onMessage(message, conversation, client);
						} else {
							addUnRead(conversation.getConversationId());
						}
					}
				});
	}

	public static synchronized ChatManager getInstance() {
		if (instance == null) {
			instance = new ChatManager();
		}
		return instance;
	}

	public Map<String, String> getReadCountList() {
		return readCountList;
	}

	public void removeUnRead(String conversationId) {
		readCountList.remove(conversationId);
	}

	private void addUnRead(String conversationId) {
		String count = readCountList.get(conversationId);
		readCountList.put(conversationId,
				String.valueOf(count == null ? 1 : Integer.parseInt(count) + 1));
		if (unReadMessageListener != null) {
			unReadMessageListener.unReadChanged();
		}
	}

	public static void setUnReadMessagelistener(UnReadMessageListener listener) {
		unReadMessageListener = listener;
	}

	public static void setActivityMessageHandler(
			AVIMTypedMessageHandler<AVIMTypedMessage> handler) {
		activityMessageHandler = handler;
	}

	public interface UnReadMessageListener {
		void unReadChanged();
	}
}
