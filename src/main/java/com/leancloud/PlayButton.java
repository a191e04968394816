package com.leancloud;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/** 点击播放 setPath 的语音文件；同一时间只播一条 */
public class PlayButton extends TextView implements View.OnClickListener {
	private static MediaPlayer player;
	private String path;

	public PlayButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	/** 收到的消息（左侧）内容靠左，发出的靠右 */
	public void setLeftSide(boolean leftSide) {
		setGravity((leftSide ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public void onClick(View v) {
		if (player != null) {
			player.release();
		}
		player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.prepare();
			player.start();
		} catch (Exception e) {
			// 文件不存在或无法播放
			e.printStackTrace();
			player.release();
			player = null;
		}
	}
}
