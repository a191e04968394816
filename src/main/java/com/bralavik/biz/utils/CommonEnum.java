package com.bralavik.biz.utils;

public class CommonEnum {
    public static class PATH {
        // 保养项目信息文件（BizApplication 启动时放到 files 目录）
        public static String Maintenance_InfoData;
    }
}
