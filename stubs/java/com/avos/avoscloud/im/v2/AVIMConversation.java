// Stand-in for LeanCloud's realtime IM SDK (not served by any registry; its service can't be
// reached): a small in-process replacement with only the members the app calls.
// Each conversation's history is kept in memory, oldest first.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AVIMConversation {
	private static final Map<String, List<AVIMMessage>> histories = new HashMap<String, List<AVIMMessage>>();
	private static long lastTimestamp = 0;

	private final AVIMClient client;
	private final String conversationId;

	AVIMConversation(AVIMClient client, String conversationId) {
		this.client = client;
		this.conversationId = conversationId;
	}

	public String getConversationId() {
		return conversationId;
	}

	// 最新的 limit 条，旧→新
	public void queryMessages(int limit, AVIMMessagesQueryCallback callback) {
		queryMessages(null, Long.MAX_VALUE, limit, callback);
	}

	// timestamp 之前的 limit 条，旧→新
	public void queryMessages(String msgId, long timestamp, int limit,
			final AVIMMessagesQueryCallback callback) {
		// msgId is ignored and only timestamp bounds the page, unlike LeanCloud, which uses both.
		final List<AVIMMessage> result = new ArrayList<AVIMMessage>();
		synchronized (histories) {
			List<AVIMMessage> history = history();
			int end = 0;
			while (end < history.size() && history.get(end).timestamp < timestamp) {
				end++;
			}
			result.addAll(history.subList(Math.max(0, end - limit), end));
		}
		AVIMClient.post(new Runnable() {
			@Override
			public void run() {
				callback.done(result, null);
			}
		});
	}

	public void sendMessage(AVIMMessage message, final AVIMConversationCallback callback) {
		synchronized (histories) {
			message.messageId = UUID.randomUUID().toString();
			message.from = client.getClientId();
			message.conversationId = conversationId;
			// 时间戳严格递增，按时间戳翻页不会漏掉消息
			lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
			message.timestamp = lastTimestamp;
			history().add(message);
		}
		AVIMClient.post(new Runnable() {
			@Override
			public void run() {
				callback.done(null);
			}
		});
		AVIMMessageManager.deliver(message, conversationId, client);
	}

	private List<AVIMMessage> history() {
		List<AVIMMessage> history = histories.get(conversationId);
		if (history == null) {
			history = new ArrayList<AVIMMessage>();
			histories.put(conversationId, history);
		}
		return history;
	}
}
