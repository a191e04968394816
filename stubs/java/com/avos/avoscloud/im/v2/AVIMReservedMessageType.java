// Stand-in for LeanCloud's realtime IM SDK (not served by any registry; its service can't be
// reached): a small in-process replacement with only the members the app calls.
package com.avos.avoscloud.im.v2;

public enum AVIMReservedMessageType {
	UnsupportedMessageType(0), TextMessageType(-1), ImageMessageType(-2), AudioMessageType(-3);

	private final int type;

	AVIMReservedMessageType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	// 未知类型返回 UnsupportedMessageType，从不返回 null
	public static AVIMReservedMessageType getAVIMReservedMessageType(int type) {
		for (AVIMReservedMessageType value : values()) {
			if (value.type == type) {
				return value;
			}
		}
		return UnsupportedMessageType;
	}
}
