package com.leancloud;

import java.util.UUID;

public class LeancloudImageUtils {
	// 唯一文件名
	public static String uuid() {
		return UUID.randomUUID().toString();
	}
}
