// Stand-in for LeanCloud's realtime IM SDK (not served by any registry; its service can't be
// reached): a small in-process replacement with only the members the app calls.
// Uploaded like AVIMImageMessage; the duration is read from the file when the message is made.
package com.avos.avoscloud.im.v2.messages;

import android.media.MediaMetadataRetriever;

import com.avos.avoscloud.im.v2.AVIMReservedMessageType;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;

import java.io.IOException;

public class AVIMAudioMessage extends AVIMTypedMessage {
	private double duration = 0;

	public AVIMAudioMessage(String localPath) throws IOException {
		// 和图片一样"上传"（复制）；文件不存在时抛 IOException
		AVIMImageMessage.upload(localPath);
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(localPath);
			String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if (value != null) {
				duration = Long.parseLong(value) / 1000.0;
			}
		} catch (RuntimeException e) {
			// 读不出时长：0
		} finally {
			retriever.release();
		}
	}

	// 秒
	public double getDuration() {
		return duration;
	}

	@Override
	public int getMessageType() {
		return AVIMReservedMessageType.AudioMessageType.getType();
	}
}
