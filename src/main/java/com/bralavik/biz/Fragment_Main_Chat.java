package com.bralavik.biz;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.leancloud.ChatManager;
import com.bralavik.biz.utils.APPUtils;
import com.bralavik.biz.utils.FragmentBase;
import com.bralavik.biz.utils.InterfaceUtils;
import com.bralavik.biz.utils.PullToRefreshUtils;
import com.bralavik.biz.utils.UserData;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.Map;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;
import koc.common.utils.CommonUtils;
import koc.common.utils.ReturnValue;
import koc.common.utils.StringUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EFragment(R.layout.main_chat)
public class Fragment_Main_Chat extends FragmentBase {

	@ViewById(R.id.mHeader)
	Module_Header mHeader;

	@ViewById(R.id.txtHeader_Conversation)
	TextView txtHeader_Conversation;

	@ViewById
	ListView lvList;

	@ViewById
	PtrFrameLayout ptrPullToRefresh;

	Map<String, String> unReadList;

	private JSONArray mConversationList;

	@Click(R.id.rightHButton)
	void CreateConcersation() {
		APPUtils.ConversationInfo_To(thisActivity, 1, "asd");
	};

	@AfterViews
	void initView() {
		Init(mHeader);

		txtHeader_Conversation.setVisibility(View.VISIBLE);
		
		lvList.addFooterView(LayoutInflater.from(thisContext).inflate(
				R.layout.listview_footer_tendp, null));
		lvList.setAdapter(mConversationList_Adapter);

		// 加载皮肤轮廓
		PullToRefreshUtils.setPullToRefreshUtils(thisActivity,
				ptrPullToRefresh);
		ptrPullToRefresh.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						content, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				UserData.Reload.Activity_Concersation = true;
				PageInit();
				ptrPullToRefresh.postDelayed(new Runnable() {
					@Override
					public void run() {
						ptrPullToRefresh.refreshComplete();
					}
				}, 1500);
			}
		});

		UserData.Reload.Activity_Concersation = true;
	}

	private BaseAdapter mConversationList_Adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mConversationList == null ? 0 : mConversationList.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return mConversationList.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject mValue = getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(thisContext).inflate(
						R.layout.conversationlist_listview, null);
				holder.txtName = (TextView) convertView
						.findViewById(R.id.txtName);
				holder.txtTime = (TextView) convertView
						.findViewById(R.id.txtTime);
				holder.txtContent = (TextView) convertView
						.findViewById(R.id.txtContent);
				holder.imgPhoto = (ImageView) convertView
						.findViewById(R.id.imgPhoto);
				holder.txtUnReadCount = (TextView) convertView
						.findViewById(R.id.txtUnReadCount);
				holder.linConversationTo = convertView
						.findViewById(R.id.linConversationTo);
				holder.linConversationTo
						.setOnClickListener(ConversationInfoTO_Listener);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.txtName.setText(mValue.optString("Name"));
			holder.txtTime.setText(mValue.optString("UpdatedAt").substring(5,
					16));
			JSONObject lastMessage = mValue.optJSONObject("LastMessage");
			holder.txtContent.setText(lastMessage == null ? "" : lastMessage
					.optString("Message"));
			APPUtils.ImageLoad(true, false, mValue.optString("Photo"),
					holder.imgPhoto, -1, -1, true);

			String conversationid = mValue.optString("ObjectID");
			holder.linConversationTo.setTag(conversationid);
			holder.txtUnReadCount.setTag(conversationid);
			bindUnReadCount(holder.txtUnReadCount);

			return convertView;
		}

		class ViewHolder {
			ImageView imgPhoto;
			TextView txtName, txtTime, txtContent, txtUnReadCount;
			View linConversationTo;
		}
	};

	private View.OnClickListener ConversationInfoTO_Listener = new View.OnClickListener() {
		// 会话信息页面转换
		@Override
		public void onClick(View v) {
			v.findViewById(R.id.txtUnReadCount).setVisibility(View.GONE);
			String ObjectID = (String) v.getTag();

			// 取消会话未读数量
			ChatManager.getInstance().removeUnRead(ObjectID);

			APPUtils.ConversationInfo_To(thisActivity, 1, ObjectID);
		}
	};

	private void PageInit() {
		if (!APPUtils.RightCode_Check(thisActivity))
			return;

		if (!UserData.Reload.Activity_Concersation)
			return;

		UserData.Reload.Activity_Concersation = false;

		// 获取未读会话列表
		unReadList = ChatManager.getInstance().getReadCountList();

		AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
			@Override
			public void onCallEarliest() throws Exception {
				mHeader.Loading_Show();
			}
		}, new Callable<ReturnValue>() {
			@Override
			public ReturnValue call() throws Exception {
				JSONObject jsonValue = InterfaceUtils.Common_Query(
						thisContext,
						"http://cgi.example/mobile/biz/im/conversation_list",
						null);
				ReturnValue retValue = InterfaceUtils
						.checkJSONObject(jsonValue);
				if (!retValue.HasError) {
					retValue.ReturnObject = jsonValue.optJSONArray("data");
				}
				return retValue;
			}
		}, new Callback<ReturnValue>() {
			@Override
			public void onCallback(ReturnValue pCallbackValue) {
				mHeader.Loading_Hide();
				if (pCallbackValue.HasError) {
					CommonUtils.showToask(thisContext,
							pCallbackValue.Message);
				} else {
					JSONArray jsonValue = (JSONArray) pCallbackValue.ReturnObject;
					mConversationList = new JSONArray();
					for (int i = 0; i < jsonValue.length(); i++) {
						mConversationList.put(jsonValue.optJSONObject(i));
					}

					mConversationList_Adapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void bindUnReadCount(TextView view) {
		String conversationid = (String) view.getTag();
		if (!unReadList.containsKey(conversationid)) {
			view.setVisibility(View.GONE);
		} else {
			String strCount = unReadList.get(conversationid);
			int intCount = StringUtils.ToInt(strCount);
			if (intCount <= 0) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
				view.setText(strCount);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ChatManager.setUnReadMessagelistener(unReadMessageListener);
		PageInit();
	}

	@Override
	public void onPause() {
		super.onPause();
		ChatManager.setUnReadMessagelistener(null);
	}

	// 监听未读件数变化事件
	private ChatManager.UnReadMessageListener unReadMessageListener = new ChatManager.UnReadMessageListener() {
		@Override
		public void unReadChanged() {
			UserData.Reload.Activity_Concersation = true;
			PageInit();
		}
	};
}
