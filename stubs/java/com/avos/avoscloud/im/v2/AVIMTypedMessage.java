// Stand-in for LeanCloud's realtime IM SDK (not served by any registry; its service can't be
// reached): a small in-process replacement with only the members the app calls.
package com.avos.avoscloud.im.v2;

public abstract class AVIMTypedMessage extends AVIMMessage {
	public abstract int getMessageType();
}
