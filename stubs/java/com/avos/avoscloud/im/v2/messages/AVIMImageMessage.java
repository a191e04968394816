// Stand-in for LeanCloud's realtime IM SDK (not served by any registry; its service can't be
// reached): a small in-process replacement with only the members the app calls.
// "Uploading" copies the file into the stand-in's own folder; the file URL is a file: URL of the copy.
package com.avos.avoscloud.im.v2.messages;

import android.net.Uri;

import com.avos.avoscloud.im.v2.AVIMReservedMessageType;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import koc.common.utils.FileUtils;

public class AVIMImageMessage extends AVIMTypedMessage {
	private final String fileUrl;

	public AVIMImageMessage(String localPath) throws IOException {
		fileUrl = upload(localPath);
	}

	public String getFileUrl() {
		return fileUrl;
	}

	@Override
	public int getMessageType() {
		return AVIMReservedMessageType.ImageMessageType.getType();
	}

	// 复制到 tmpdir/avim-files/（Android 上 tmpdir 是应用的 cache 目录），返回副本的 file: URL
	static String upload(String localPath) throws IOException {
		File dir = new File(System.getProperty("java.io.tmpdir"), "avim-files");
		dir.mkdirs();
		File copy = new File(dir, UUID.randomUUID().toString());
		InputStream in = new FileInputStream(localPath);
		try {
			OutputStream out = new FileOutputStream(copy);
			try {
				out.write(FileUtils.readStream(in));
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return Uri.fromFile(copy).toString();
	}
}
