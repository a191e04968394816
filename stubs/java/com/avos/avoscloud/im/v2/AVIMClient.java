// Stand-in for LeanCloud's realtime IM SDK (not served by any registry; its service can't be
// reached): a small in-process replacement with only the members the app calls.
// A client is "open" from open() until close(); sent messages reach the handlers on behalf of
// every other open client.
package com.avos.avoscloud.im.v2;

import android.os.Handler;
import android.os.Looper;

import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AVIMClient {
	private static final Map<String, AVIMClient> clients = new LinkedHashMap<String, AVIMClient>();

	private final String clientId;
	private boolean opened = false;

	private AVIMClient(String clientId) {
		this.clientId = clientId;
	}

	public static synchronized AVIMClient getInstance(String clientId) {
		AVIMClient client = clients.get(clientId);
		if (client == null) {
			client = new AVIMClient(clientId);
			clients.put(clientId, client);
		}
		return client;
	}

	public String getClientId() {
		return clientId;
	}

	public void open(final AVIMClientCallback callback) {
		setOpened(true, callback);
	}

	public void close(final AVIMClientCallback callback) {
		setOpened(false, callback);
	}

	/**
	 * Always succeeds with a null exception, unlike the real SDK, which reaches its server and can
	 * fail.
	 */
	private void setOpened(boolean value, final AVIMClientCallback callback) {
		synchronized (AVIMClient.class) {
			opened = value;
		}
		if (callback != null) {
			post(new Runnable() {
				@Override
				public void run() {
					callback.done(AVIMClient.this, null);
				}
			});
		}
	}

	public AVIMConversation getConversation(String conversationId) {
		return new AVIMConversation(this, conversationId);
	}

	static synchronized List<AVIMClient> openClients() {
		List<AVIMClient> list = new ArrayList<AVIMClient>();
		for (AVIMClient client : clients.values()) {
			if (client.opened) {
				list.add(client);
			}
		}
		return list;
	}

	// 所有回调都在 UI 线程执行
	static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
