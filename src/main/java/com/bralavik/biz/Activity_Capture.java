package com.bralavik.biz;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bralavik.biz.utils.APPUtils;
import com.bralavik.biz.utils.ActivityBase;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import koc.common.utils.CommonUtils;

/**
 * QR scanner: decodes the camera's preview frames; the first text goes to APPUtils.QRCode_Result.
 */
public class Activity_Capture extends ActivityBase implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;
    private Camera.Size previewSize;
    private SurfaceHolder surfaceHolder;
    private boolean boolDecoded = false;
    private QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
        Init();

        ((SurfaceView) findViewById(R.id.svCapture)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            previewSize = camera.getParameters().getPreviewSize();
            camera.setPreviewCallback(this);
            startPreview();
        } catch (Exception e) {
            CommonUtils.showToask(thisContext, "未检测到可用设备");
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview() {
        if (camera == null || surfaceHolder == null) return;
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }

    // 每一帧预览数据（NV21）：取亮度平面解码二维码
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (boolDecoded) return;
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
                previewSize.width, previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            boolDecoded = true;
            APPUtils.QRCode_Result(thisActivity, result.getText());
            finish();
        } catch (ReaderException e) {
            // 本帧没有二维码，等下一帧
        } finally {
            reader.reset();
        }
    }
}
