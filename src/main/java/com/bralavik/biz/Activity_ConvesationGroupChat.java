/*
 * Runs a group chat screen for one conversation, chosen by the "Type" and "Objectid" intent
 * extras. PageInit asks the server for the conversation's name, photo, members and IM id, then
 * resolves that id to an AVIMConversation and loads its latest PAGE_SIZE messages into
 * MessageAdapter. When the list is scrolled to its top, older pages are added in front, and
 * ChatHandler appends live messages, but only between onResume and onPause. Text, voice and image
 * messages all go out through sendMsg, which renames a sent file to the message id inside the
 * voice or image cache directory. getView and the image click listener later look for the file
 * under that same name.
 */
package com.bralavik.biz;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avos.avoscloud.im.v2.AVIMReservedMessageType;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessageHandler;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMAudioMessage;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.leancloud.ChatManager;
import com.leancloud.LeancloudImageUtils;
import com.leancloud.LeancloudPhotoUtils;
import com.leancloud.PlayButton;
import com.leancloud.ProviderPathUtils;
import com.leancloud.RecordButton;
import com.bralavik.biz.utils.APPUtils;
import com.bralavik.biz.utils.ActivityBase;
import com.bralavik.biz.utils.InterfaceUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.cache.FileCache;
import koc.common.utils.CommonUtils;
import koc.common.utils.ReturnValue;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EActivity(R.layout.convesation_groupchat)
public class Activity_ConvesationGroupChat extends ActivityBase {

	/**
	 * Serves as the page size for the first load and for each older page. It is also the threshold
	 * in loadOldMessages: fewer loaded messages than this means there is no more history.
	 */
	static final int PAGE_SIZE = 20;

	@ViewById
	RecordButton btnVoiceSend;

	@ViewById
	EditText etTextMessage;

	@ViewById
	View txtTextSend;

	@ViewById
	TextView txtConversationName, txtAddress;

	@ViewById
	ListView listview;

	@ViewById
	ImageView imgPhoto;

	@ViewById
	View imgPhone;

	@ViewById
	View btnImageSend;

	@ViewById
	ImageView imgVioceSend;

	/**
	 * 这个activity是显示和进行群聊的
	 */
	public static final int CONVERSATION_TYPE_CONVER = 0x01;

	MessageAdapter adapter;
	/**
	 * PageInit runs only while this flag is true and clears it on its first pass, so each onResume
	 * after that skips the server query and the history reload.
	 */
	public  boolean Activity_ManagerInfo=true;
	
	private AVIMConversation conversation;
	/**
	 * Keeps a first load and an older-page query from overlapping. It is set before each query and
	 * cleared in the query callback, whether the query succeeded or failed.
	 */
	private AtomicBoolean isLoadingMessages = new AtomicBoolean(false);

	private JSONObject mConversationInfo;

	private JSONArray mParticipantsList;

	/**
	 * intType and strObjectId come from the intent in initView and are sent to the server
	 * unchanged. A negative type or an empty id closes the screen.
	 */
	private int intType = -1;
	private String strObjectId = "";

	/**
	 * Received and sent voice files live here under their message id, which is the name getView
	 * hands to PlayButton.
	 */
	private String vioceCacheDir = new FileCache(thisContext).getCacheDir() + "vioce/";

	private String imageCacheDir = new FileCache(thisContext).getCacheDir() + "image/";

	/**
	 * Sends only non-empty text. The field is cleared in finishSend, after the send succeeds, so
	 * text survives a failed send.
	 */
	@Click(R.id.txtTextSend)
	void SendTextMessage() {
		String strMassage = etTextMessage.getText().toString();
		if (!TextUtils.isEmpty(strMassage)) {
			sendText(strMassage);
		}
	}

	/**
	 * Switches between recording mode and typing mode. It closes the more-panel first. If the
	 * record button is showing, the text field comes back with focus and the keyboard; otherwise
	 * the record button replaces the field and the keyboard is hidden.
	 */
	@Click(R.id.imgVioceSend)
	void SendVioceMessage() {
		hideBottomLayout();
		if (btnVoiceSend.getVisibility() == View.VISIBLE) {
			imgVioceSend.setImageResource(R.drawable.chat_icon_voice);
			etTextMessage.setVisibility(View.VISIBLE);
			etTextMessage.requestFocus();
			btnVoiceSend.setVisibility(View.GONE);
			SoftInputFromWindowChanged(true);
		} else {
			imgVioceSend.setImageResource(R.drawable.chat_icon_keyborad);
			etTextMessage.setVisibility(View.GONE);
			btnVoiceSend.setVisibility(View.VISIBLE);
			SoftInputFromWindowChanged(false);
		}
	}

	@ViewById
	View linBottomImageMore;
	/**
	 * Mirrors the visibility of linBottomImageMore. Only showBottomLayout and hideBottomLayout
	 * change it, so keep the two in step through those methods.
	 */
	private boolean boolBottomMoreIsShow = false;

	/**
	 * Set once in initView and used twice: handed to the camera helper, and read back in
	 * onActivityResult for request code 1113.
	 */
	private String localImagePath = "";
	
	@Click(R.id.btnImageSend)
	void showBottomMore() {
		if (boolBottomMoreIsShow) {
			etTextMessage.requestFocus();
			SoftInputFromWindowChanged(true);
			hideBottomLayout();
		} else {
			imgVioceSend.setImageResource(R.drawable.chat_icon_voice);
			etTextMessage.setVisibility(View.VISIBLE);
			btnVoiceSend.setVisibility(View.GONE);
			SoftInputFromWindowChanged(false);
			showBottomLayout();
		}
	}

	@ViewById
	View txtAddImageBtn,txtAddCameraBtn;
	@Click({R.id.etTextMessage, R.id.txtAddImageBtn, R.id.txtAddCameraBtn})
	void BottomTo(View v) {
		switch (v.getId()) {
		case R.id.etTextMessage:
			hideBottomLayout();
			break;

		case R.id.txtAddImageBtn:
			APPUtils.SystemPhoto_To(thisActivity);
			break;
		case R.id.txtAddCameraBtn:
			APPUtils.SystemCamera_To(thisActivity, localImagePath);
			break;

		default:
			break;
		}
	}

	@AfterViews
	void initView() {
		Init();
		intType = getIntent().getIntExtra("Type", -1);
		strObjectId = getIntent().getStringExtra("Objectid");
		if (intType < 0 || TextUtils.isEmpty(strObjectId)) {
			finish();
			return;
		}
		etTextMessage.addTextChangedListener(TextMessageWatcher);
		new File(vioceCacheDir).mkdirs();
		new File(imageCacheDir).mkdirs();
		// The millisecond timestamp gives each screen instance its own camera output file name.
		localImagePath=imageCacheDir +"picture_"+System.currentTimeMillis();
		initRecordBtn();

		imeManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		adapter = new MessageAdapter(thisActivity, Activity_Main.EMPLOYEE_ID);
		listview.setOnScrollListener(ListView_ScrollListener);
		listview.setAdapter(adapter);
		handler = new ChatHandler(adapter);
	}

	public void initRecordBtn() {
		// The save path is fixed once per screen. After a successful send, sendMsg renames the
		// recording to its message id, which frees this path for the next recording.
		btnVoiceSend.setSavePath(new File(vioceCacheDir, "record_" + System.currentTimeMillis()).getAbsolutePath());
		btnVoiceSend.setRecordEventListener(new RecordButton.RecordEventListener() {
			@Override
			public void onFinishedRecord(String audioPath, int secs) {
				// The seconds value is not used here; getView reads the duration from the
				// AVIMAudioMessage instead.
				sendVioce(audioPath);
			}

			@Override
			public void onStartRecord() {
			}
		});
	}

	 /**
	  * Shows the send button only while the field holds text, and closes the more-panel on every
	  * edit.
	  */
	 private TextWatcher TextMessageWatcher = new TextWatcher() {
		  
  
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (TextUtils.isEmpty(s.toString())) {
				txtTextSend.setVisibility(View.GONE);
			} else {
				txtTextSend.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			hideBottomLayout();
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private void showBottomLayout() {
		linBottomImageMore.setVisibility(View.VISIBLE);
		boolBottomMoreIsShow = true;
	}

	private void hideBottomLayout() {
		linBottomImageMore.setVisibility(View.GONE);
		boolBottomMoreIsShow = false;
	}

	private ChatHandler handler;

	@Override
	protected void onResume() {
		super.onResume();
		PageInit();
		// The handler only receives messages while the screen is in front; onPause removes it
		// again.
		ChatManager.setActivityMessageHandler(handler);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ChatManager.setActivityMessageHandler(null);
	}

	/**
	 * If there is no network, the flag stays true, so the next onResume tries again. The loading
	 * header shown here is hidden by loadMessagesWhenInit's callback, not by this method.
	 */
	private void PageInit() {
		if (!APPUtils.Network_Check(thisActivity)|| !Activity_ManagerInfo) {
			return;
		}
		Activity_ManagerInfo = false;
		

		AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {

			@Override
			public void onCallEarliest() throws Exception {
				// Shows the loading indicator before the background query starts.
				mHeader.Loading_Show();
			}
		}, new Callable<ReturnValue>() {

			@Override
			public ReturnValue call() throws Exception {

				// Runs in the background. It only stores the response data; all view updates wait
				// for the callback.
				ContentValues params = new ContentValues();
				params.put("type", intType);
				params.put("objectid", strObjectId);
				JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://api.example/mobile/biz/im/conversation_info", params);

				ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
				if (!retValue.HasError) {
					mConversationInfo = jsonValue.optJSONObject("data");
				}
				return retValue;
			}
		}, new koc.common.asynctask.Callback<ReturnValue>() {

			@Override
			public void onCallback(ReturnValue pCallbackValue) {
				// Any error reported by checkJSONObject shows its message and closes the screen,
				// because nothing can be shown without the conversation info.
				if (pCallbackValue.HasError) {
					CommonUtils.showToask(thisContext, pCallbackValue.Message);
					thisActivity.finish();
				} else {

					APPUtils.ImageLoad(true, false, mConversationInfo.optString("Photo"), imgPhoto, -1, -1, true);

					txtConversationName.setText(mConversationInfo.optString("Name"));
					mHeader.txtHeader_Title.setText(mConversationInfo.optString("Name"));
					txtAddress.setText("地址: ");
					// findMessageFrom matches message senders against this member array by their
					// "ClientID".
					mParticipantsList = mConversationInfo.optJSONArray("Members");
					mConversationInfo.optInt("Type");
					String conversationId = mConversationInfo.optString("ObjectID");

					// conversation stays null until this line runs. sendMsg and ChatHandler both
					// check for that, so sending and live messages have no effect before it.
					conversation = Activity_Main.getIMClient().getConversation(conversationId);
					
					loadMessagesWhenInit();

				}
			}
		});
	}

	/**
	 * 过滤掉非 AVIMTypedMessage 类型的消息
	 */
	private List<AVIMTypedMessage> filterMessages(List<AVIMMessage> messages) {
		// Keeps the query's order and drops every message that is not an AVIMTypedMessage, because
		// the adapter can only show typed messages.
		List<AVIMTypedMessage> result = new ArrayList<AVIMTypedMessage>();
		for (AVIMMessage msg : messages) {
			if (msg instanceof AVIMTypedMessage) {
				result.add((AVIMTypedMessage) msg);
			}
		}
		return result;
	}

	/**
	 * Replaces the adapter's whole list with the newest page and scrolls to the bottom. On an
	 * error the list is left as it was, but the flag and the loading header are still reset.
	 */
	private void loadMessagesWhenInit() {
		if (!isLoadingMessages.get()) {
			isLoadingMessages.set(true);
			conversation.queryMessages(PAGE_SIZE, new AVIMMessagesQueryCallback() {
				@Override
				public void done(List<AVIMMessage> messages, AVIMException e) {
					if (filterException(e)) {
						List<AVIMTypedMessage> typedMessages = filterMessages(messages);
						adapter.setMessageList(typedMessages);
						adapter.notifyDataSetChanged();
						scrollToLast();
					}
					isLoadingMessages.set(false);
					mHeader.Loading_Hide();
				}
			});
		}
	}

	private AbsListView.OnScrollListener ListView_ScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Older history is loaded only when scrolling stops with the first row visible at the
			// top, not on each scroll event.
			if (scrollState == SCROLL_STATE_IDLE) {
				if (view.getChildCount() > 0) {
					int position = view.getFirstVisiblePosition();
					if (position == 0) {
						loadOldMessages();
					}
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	private void loadOldMessages() {
		if (!isLoadingMessages.get()) {
			// Fewer than PAGE_SIZE messages means the first load already returned the whole
			// history. Once older pages have been added, the list is always at least this long,
			// and an exhausted history just returns an empty page.
			if (adapter.getMessageList().size() < PAGE_SIZE) {
				return;// 数据不够，没必要再查询
			}
			isLoadingMessages.set(true);
			AVIMTypedMessage firstMsg = adapter.getMessageList().get(0);

			// The oldest shown message's timestamp, with a null message id, marks where the older
			// page must end.
			long time = firstMsg.getTimestamp();
			mHeader.Loading_Show();
			conversation.queryMessages(null, time, PAGE_SIZE, new AVIMMessagesQueryCallback() {
				@Override
				public void done(List<AVIMMessage> messages, AVIMException e) {
					mHeader.Loading_Hide();
					if (filterException(e)) {
						List<AVIMTypedMessage> typedMessages = filterMessages(messages);
						if (typedMessages.size() != 0) {
							// The older page goes in front of the current list, so the list stays
							// ordered from oldest to newest.
							List<AVIMTypedMessage> newMessages = new ArrayList<AVIMTypedMessage>();
							newMessages.addAll(typedMessages);
							newMessages.addAll(adapter.getMessageList());
							adapter.setMessageList(newMessages);
							adapter.notifyDataSetChanged();
							// Keeps the user near where they were reading. With 20 rows shown and
							// 20 older ones returned, the list grows to 40 and row 19 is selected,
							// the last of the new page, just above the previous first row.
							listview.setSelection(typedMessages.size() - 1);
						}
					}
					isLoadingMessages.set(false);
				}
			});
		}
	}

	/**
	 * Holds the messages oldest first and draws them with two row layouts. Rows whose sender
	 * matches selfId use the send layout; all others use the from layout.
	 */
	class MessageAdapter extends BaseAdapter {
		List<AVIMTypedMessage> messageList = new LinkedList<AVIMTypedMessage>();
		private Context context;
		private String selfId;
		private final int TYPE_FROM = 0;
		private final int TYPE_SEND = 1;

		public MessageAdapter(Context context, String selfId) {
			this.context = context;
			this.selfId = selfId;
		}

		public void setMessageList(List<AVIMTypedMessage> messageList) {
			// Takes the given list itself, not a copy; later addMessage calls add to that same
			// list.
			this.messageList = messageList;
		}

		public List<AVIMTypedMessage> getMessageList() {
			return messageList;
		}

		@Override
		public int getCount() {
			return messageList.size();
		}

		@Override
		public AVIMTypedMessage getItem(int position) {
			return messageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			AVIMTypedMessage item = messageList.get(position);
			// A message whose sender equals selfId uses the "send" layout (TYPE_SEND), and every
			// other message uses the "from" layout. getViewTypeCount must stay 2 to match these
			// two values.
			if (item.getFrom().equals(selfId)) {
				return TYPE_SEND;
			} else {
				return TYPE_FROM;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// ListView recycles rows only within the same view type, so a recycled convertView
			// already holds the ViewHolder for this type.
			final AVIMTypedMessage message = getItem(position);
			int viewType = getItemViewType(position);

			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				switch (viewType) {
				case TYPE_FROM:
					convertView = LayoutInflater.from(context).inflate(R.layout.chatinfo_from_msg, parent, false);
					viewHolder.createDate = (TextView) convertView.findViewById(R.id.chat_from_createDate);
					viewHolder.content = (TextView) convertView.findViewById(R.id.chat_from_content);
					viewHolder.playButton = (PlayButton) convertView.findViewById(R.id.chat_from_playBtn);
					viewHolder.fromName = (TextView) convertView.findViewById(R.id.chat_from_name);
					viewHolder.fromIcon = (ImageView) convertView.findViewById(R.id.chat_from_icon);
					viewHolder.duration = (TextView) convertView.findViewById(R.id.chat_from_uration);
					viewHolder.image = (ImageView) convertView.findViewById(R.id.chat_from_image);
					viewHolder.audioGroup = convertView.findViewById(R.id.chat_from_audio);
					convertView.setTag(viewHolder);
					break;
				case TYPE_SEND:
					// The send layout sets no fromName or fromIcon, so those holder fields stay
					// null for sent rows.
					convertView = LayoutInflater.from(context).inflate(R.layout.chatinfo_send_msg, null);
					viewHolder.createDate = (TextView) convertView.findViewById(R.id.chat_send_createDate);
					viewHolder.content = (TextView) convertView.findViewById(R.id.chat_send_content);
					viewHolder.image = (ImageView) convertView.findViewById(R.id.chat_send_image);
					viewHolder.audioGroup= convertView.findViewById(R.id.chat_send_audio);
					viewHolder.duration= (TextView) convertView.findViewById(R.id.chat_send_duration);
					viewHolder.playButton = (PlayButton) convertView.findViewById(R.id.chat_send_playBtn);
					convertView.setTag(viewHolder);
					break;
				}
			} else {
				switch (viewType) {
				case TYPE_FROM:
					viewHolder = (ViewHolder) convertView.getTag();
					break;
				case TYPE_SEND:
					viewHolder = (ViewHolder) convertView.getTag();
					break;
				}
			}

			// 显示发送者的名字和头像
			if (viewType == TYPE_FROM) {
				// The sender's name and photo come from the member list. If the list is not loaded
				// yet or the sender is not in it, those views are left untouched.
				JSONObject messageFrom = findMessageFrom(message.getFrom());
				if (messageFrom != null) {
					if (viewHolder.fromName != null) {
						viewHolder.fromName.setText(messageFrom.optString("Name"));
					}
					if (viewHolder.fromIcon != null) {
						LeancloudPhotoUtils.displayImageCacheElseNetwork(viewHolder.fromIcon, null,
								messageFrom.optString("Photo"));
					}
				}
			}

			Date date = new Date(message.getTimestamp());
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM月dd日 HH:mm:ss");
			final String time = simpleDateFormat.format(date);
			// A time header appears on the first row and wherever a message comes more than 10
			// minutes after the one before it. With 10:00:00 then 10:10:01, the gap is 601000 ms,
			// which is over 600000, so the header shows; a gap of exactly 10 minutes hides it.
			if (position == 0) { // firstItem
				viewHolder.createDate.setVisibility(View.VISIBLE);
				viewHolder.createDate.setText(time);
			} else {
				AVIMTypedMessage frontMessage = getItem(position - 1);
				if (message.getTimestamp() - frontMessage.getTimestamp() > 10 * 60 * 1000) {
					// 10分钟
					viewHolder.createDate.setVisibility(View.VISIBLE);
					viewHolder.createDate.setText(time);
				} else {
					viewHolder.createDate.setVisibility(View.GONE);
				}
			}

			AVIMReservedMessageType messageType = AVIMReservedMessageType
					.getAVIMReservedMessageType(message.getMessageType());
			switch (messageType) {
			// Each case sets all three content views, text, audio group and image, because a
			// recycled row may still show another message type.
			case TextMessageType:
				String text = ((AVIMTextMessage) message).getText();
				viewHolder.content.setText(text);
				viewHolder.content.setVisibility(View.VISIBLE);
				viewHolder.audioGroup.setVisibility(View.GONE);
				viewHolder.image.setVisibility(View.GONE);
				break;
			case ImageMessageType:
				AVIMImageMessage imageMessage = (AVIMImageMessage) message;
				// The cache path is the same name sendMsg gives the compressed file, so the
				// sender's own images can load from disk.
				LeancloudPhotoUtils.displayImageCacheElseNetwork(viewHolder.image,imageCacheDir +message.getMessageId(), imageMessage.getFileUrl());
				// The message is stored as the view's tag so ImageBrowser_ToListener can read it
				// on click.
				viewHolder.image.setTag(imageMessage);
				viewHolder.image.setOnClickListener(ImageBrowser_ToListener );
				viewHolder.content.setVisibility(View.GONE);
				viewHolder.audioGroup.setVisibility(View.GONE);
				viewHolder.image.setVisibility(View.VISIBLE);
				break;
			case AudioMessageType:
				AVIMAudioMessage audioMessage = (AVIMAudioMessage) message;
				//format double by round half
				long Duration=Math.round(audioMessage.getDuration());
				viewHolder.duration.setText(Duration+" \"");
				viewHolder.playButton.setLeftSide(viewType == TYPE_FROM);
				// This is the file name sendMsg gives a recording after it has been sent.
				String path = new File(vioceCacheDir, message.getMessageId()).getAbsolutePath();
				viewHolder.playButton.setPath(path);
				calculateWidth(viewHolder.playButton, Duration);
				viewHolder.content.setVisibility(View.GONE);
				viewHolder.audioGroup.setVisibility(View.VISIBLE);
				viewHolder.image.setVisibility(View.GONE);
				break;
			}

			return convertView;
		}

		/**
		 * Does a linear search by "ClientID". It returns null if the member list is not loaded yet
		 * or if no member matches.
		 */
		private JSONObject findMessageFrom(String fromClientId) {
			if (mParticipantsList == null) {
				return null;
			}
			for (int i = 0; i < mParticipantsList.length(); i++) {
				JSONObject object = mParticipantsList.optJSONObject(i);
				if (fromClientId.equals(object.optString("ClientID")))
					return object;
			}
			return null;
		}

		private class ViewHolder {
			ImageView fromIcon, image;
			TextView createDate, content, fromName, duration;
			PlayButton playButton;
			View audioGroup;
		}

		/**
		 * New messages go at the end, the newest position, and the list redraws at once.
		 */
		public void addMessage(AVIMTypedMessage message) {
			messageList.add(message);
			notifyDataSetChanged();
		}

		// calculate audio width
		private void calculateWidth(View playButton, long Duration) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) playButton.getLayoutParams();
			// Width grows with the recording length. Up to 10 s the weight is the layout's 0, also
			// in a recycled row. 11–20 s gives weight 1, 21–30 s weight 2 and 31–40 s weight 3;
			// e.g. a 25 s clip gets weight 2. Above 40 s the current weight is reapplied unchanged.
			if (Duration <= 10) {
				params.weight = 0;
			} else if (Duration <= 20) {
				params.weight = 1;
			} else if (Duration <= 30) {
				params.weight = 2;
			} else if (Duration <= 40) {
				params.weight = 3;
			}
			playButton.setLayoutParams(params);
		}
	}

	/**
	 * Keeps the adapter it was built with and appends matching live messages to it.
	 */
	public class ChatHandler extends AVIMTypedMessageHandler<AVIMTypedMessage> {
		private MessageAdapter adapter;

		public ChatHandler(MessageAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void onMessage(AVIMTypedMessage message, AVIMConversation conversation, AVIMClient client) {
			// The handler receives messages for any conversation, so only messages for the one
			// opened here are appended. Until PageInit has set the conversation none is appended;
			// the first load then brings them from the history.
			if (Activity_ConvesationGroupChat.this.conversation != null
					&& conversation.getConversationId().equals(Activity_ConvesationGroupChat.this.conversation.getConversationId())) {
				adapter.addMessage(message);
				scrollToLast();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the handler from AVIMMessageManager for AVIMTypedMessage when the screen is
		// destroyed.
		AVIMMessageManager.unregisterMessageHandler(AVIMTypedMessage.class, handler);
	}

	// the InputMethodManager to control the input method IME
	private InputMethodManager imeManager;

	// control the input method IME
	private void SoftInputFromWindowChanged(boolean isShow) {
		// Fetches the input manager on demand, in case this is called before initView has set it.
		if (imeManager == null)
			imeManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (isShow) {
			// Showing the keyboard toggles the soft input and then scrolls to the newest message.
			// Hiding uses the decor view's window token.
			imeManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			scrollToLast();
		} else {
			imeManager.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 发送文本消息
	 */
	public void sendText(String strMassage) {
		// Text messages carry no file, so sendMsg gets null for the path and the cache directory
		// and skips the rename.
		final AVIMTextMessage textMsg = new AVIMTextMessage();
		textMsg.setText(strMassage);

		sendMsg(textMsg, null, null);
	}

	/**
	 * 发送录音消息
	 */
	public void sendVioce(final String localAudioPath) {
		try {
			// The AVIMAudioMessage constructor can throw IOException on the recorded path; the
			// user then sees its message and nothing is sent.
			AVIMAudioMessage message = new AVIMAudioMessage(localAudioPath);
			sendMsg(message, localAudioPath, vioceCacheDir);
		} catch (IOException exception) {
			if (exception != null)
				exception.printStackTrace();
			CommonUtils.showToask(thisContext, exception.getMessage());
		}
	}

	/**
	 * 发送图片
	 */
	public void sendImage(final String imagePath) {
		// The picked or captured image is compressed into a new file with a uuid name in the image
		// cache. That copy is sent, and the source file is left untouched.
		final String newPath = new File(imageCacheDir, LeancloudImageUtils.uuid()).getAbsolutePath();
		LeancloudPhotoUtils.compressImage(imagePath, newPath);
		try {
			AVIMImageMessage imageMsg = new AVIMImageMessage(newPath);
			sendMsg(imageMsg, newPath, imageCacheDir);
		} catch (IOException exception) {
			CommonUtils.showToask(thisContext, exception.getMessage());
		}
	}

	/**
	 * 发送消息，成功后把本地文件移到以消息 id 命名的缓存文件
	 */
	private void sendMsg(final AVIMTypedMessage msg, final String localFilePath, final String FileCacheDir) {
		// Nothing is sent before PageInit has set the conversation; the typed text stays.
		if (conversation == null)
			return;
		// On success the local file is renamed to its message id inside the given cache directory,
		// which is the name getView and the image browser look for. A failed rename is only
		// logged. The message is then added to the list and the input is reset.
		conversation.sendMessage(msg, new AVIMConversationCallback() {
			@Override
			public void done(AVIMException e) {
				if (e != null) {
					// The send error is logged only when filterException accepts it, but the toast
					// and stack trace appear for every error.
					if (filterException(e)) {
						Log.e("send messae failed", e.getMessage());
					}
					CommonUtils.showToask(thisContext, e.getMessage());
					e.printStackTrace();
				} else {
					if (localFilePath != null) {
						File tmpFile = new File(localFilePath);
						File newFile = new File(FileCacheDir, msg.getMessageId());
						boolean result = tmpFile.renameTo(newFile);
						if (!result) {
							Log.e("Send Vioce File", "move file failed, can't use local cache");
						}
					}
					adapter.addMessage(msg);
					finishSend();
				}
			}
		});
	}

	/**
	 * 发送完成后的逻辑处理
	 */
	public void finishSend() {
		// Clears the text field after every successful send, including voice and image sends.
		etTextMessage.setText(null);
		scrollToLast();
	}

	private void scrollToLast() {
		// Scrolls to the last row, which is the newest message because the adapter keeps the
		// oldest first.
		listview.smoothScrollToPosition(listview.getCount() - 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled or failed results are ignored. Request codes not handled below do nothing.
		if (resultCode != RESULT_OK)
			return;

		Uri uri = null;
		switch (requestCode) {
		case 1111:
		case 1112:
			if (intent == null) {
				CommonUtils.showToask(thisContext, "return intent is null");
				return;
			}
			// Both codes read the picked image from the intent's data URI. Code 1112 also keeps
			// lasting read or write access to that URI, limited to the grant flags the intent
			// carries.
			if (requestCode == 1111) {
				uri = intent.getData();
			} else {
				uri = intent.getData();
				// 保留对返回 uri 的读写权限
				int takeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				getContentResolver().takePersistableUriPermission(uri, takeFlags);
			}

			// Turns the content URI into a file path so that sendImage can compress it.
			String localSelectPath = ProviderPathUtils.getPath(thisActivity, uri);
			
			sendImage(localSelectPath);

			hideBottomLayout();
			break;

		case 1113:
			// Sends the file at localImagePath, the path handed to the camera helper.
			sendImage(localImagePath);
			hideBottomLayout();
			break;
		default:
			break;

		}
	}

    	private View.OnClickListener ImageBrowser_ToListener= new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			// Reads the AVIMImageMessage that getView stored as the tag, then opens the image
    			// browser with the cache path by message id and the remote URL.
    			AVIMImageMessage msg=(AVIMImageMessage) v.getTag();
    			if(msg!=null){
	    			APPUtils.ImageBrowser_To(thisActivity, imageCacheDir +msg.getMessageId() ,msg.getFileUrl());
    			}
    		}
    	};
}
