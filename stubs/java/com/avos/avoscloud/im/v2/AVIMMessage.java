// Stand-in for LeanCloud's realtime IM SDK (not served by any registry; its service can't be
// reached): a small in-process replacement with only the members the app calls.
package com.avos.avoscloud.im.v2;

public class AVIMMessage {
	// 由 AVIMConversation.sendMessage 填写
	String messageId;
	String from;
	String conversationId;
	long timestamp;

	public String getMessageId() {
		return messageId;
	}

	public String getFrom() {
		return from;
	}

	public String getConversationId() {
		return conversationId;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
