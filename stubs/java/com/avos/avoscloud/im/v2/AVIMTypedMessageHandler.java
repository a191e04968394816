// Stand-in for LeanCloud's realtime IM SDK (not served by any registry; its service can't be
// reached): a small in-process replacement with only the members the app calls.
package com.avos.avoscloud.im.v2;

public abstract class AVIMTypedMessageHandler<T extends AVIMTypedMessage> {
	public AVIMTypedMessageHandler() {
	}

	// 在 UI 线程调用
	public abstract void onMessage(T message, AVIMConversation conversation, AVIMClient client);
}
