package com.bralavik.biz;

import android.app.Application;

import com.bralavik.biz.utils.CommonEnum;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.leancloud.ChatManager;

import koc.common.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BizApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Iconify.with(new FontAwesomeModule());

        // 保养项目信息文件：第一次启动时从 res/raw 复制到 files 目录
        File file = new File(getFilesDir(), "maintenance_infodata.json");
        if (!file.exists()) {
            try {
                InputStream in = getResources().openRawResource(R.raw.maintenance_infodata);
                OutputStream out = new FileOutputStream(file);
                out.write(FileUtils.readStream(in));
                out.close();
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        CommonEnum.PATH.Maintenance_InfoData = file.getAbsolutePath();

        // 从启动起统计聊天未读消息
        ChatManager.getInstance();
    }
}
