/*
 * Shows a share panel with a grid of two share targets and an optional line of text taken from the
 * Text extra. The grid is built from two parallel arrays of icons and names. Choosing any entry
 * closes the dialog, as tapping the close text or the outer layout does.
 */
package com.bralavik.biz;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;
import com.bralavik.biz.utils.ActivityBase;

import koc.common.module.Module_GridView;

public class Dialog_Share extends ActivityBase {
	
	private String shareText, shareTitle, shareUrl;
	private Bitmap shareIcon;
	
	/**
	 * Both arrays are indexed by the same grid position and must stay the same length, since
	 * getCount reads only the icon array.
	 */
	private int[] shareIconList = { R.drawable.icon_logo_weixin, R.drawable.icon_logo_pengyouquan };
	private String[] shareNameList = { "微信好友", "微信朋友圈" };
	
	private String title, text;
	private IconTextView itvTitle;
	private TextView txtText;
	private View viewText;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        Init();
        text = getIntent().getStringExtra("Text");
        
        Module_GridView mgvShareList = (Module_GridView) findViewById(R.id.mgvShareList);
        mgvShareList.setAdapter(ShareList_Adapter);
        mgvShareList.setOnItemClickListener(Module_GridView_Listener);
        
        findViewById(R.id.txtClose).setOnClickListener(Back_OnClick);
        findViewById(R.id.relMain).setOnClickListener(Back_OnClick);
        
        itvTitle = (IconTextView) findViewById(R.id.itvTitle);
        txtText = (TextView) findViewById(R.id.txtText);
        viewText = findViewById(R.id.viewText);
        
        // {fa-share-alt} is an Iconify token that IconTextView draws as the share icon in front of
        // the title.
        itvTitle.setText("{fa-share-alt} ");
        // The text and its separator view are made visible only when a non-empty Text extra was
        // passed. Otherwise they keep their layout visibility.
        if(text != null && !TextUtils.isEmpty(text)){
        	viewText.setVisibility(View.VISIBLE);
        	txtText.setVisibility(View.VISIBLE);
        	txtText.setText(text);
        }
        
	}
    private BaseAdapter ShareList_Adapter = new BaseAdapter() {

    	@Override
		public int getCount() {
			return shareIconList == null ? 0 : shareIconList.length;
		}

		@Override
		public Object getItem(int position) {
			// No item object is used, because rows are bound straight from the two arrays by
			// position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(thisContext).inflate(R.layout.dialog_gridview_sharelist, null);
				holder.imgShareIcon = (ImageView) convertView.findViewById(R.id.imgShareIcon);
				holder.txtShareName = (TextView) convertView.findViewById(R.id.txtShareName);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.imgShareIcon.setImageResource(shareIconList[position]);
			holder.txtShareName.setText(shareNameList[position]);
			return convertView;
		}
		
		class ViewHolder {
			ImageView imgShareIcon;
			TextView txtShareName;
		}
	};
	
	private AdapterView.OnItemClickListener Module_GridView_Listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			finish();
		}
	};
}
