/*
 * Shows one chat conversation and lets the user send text, voice and image messages into it.
 * initView reads Type and Objectid from the starting intent and builds the list adapter and the
 * incoming-message handler. Each onResume calls PageInit, which fetches the conversation's details
 * once, fills the header views, resolves the conversation through the IM client and loads the
 * latest page of history. Scrolling to the top pages in older history, and ChatHandler appends
 * incoming messages for the same conversation. On success, sendMsg moves any local voice or image
 * file into the cache under the message id, the path MessageAdapter reads when drawing a row.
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
import org.json.JSONObject;

@EActivity(R.layout.convesationinfo)
public class Activity_ConvesationInfo extends ActivityBase {

	// 会话[车] 客户 [客户] 客服 [客服]
	public static final int CONVERSATION_TYPE_CONVER = 1;
	public static final int CONVERSATION_TYPE_USER = 2;
	public static final int CONVERSATION_TYPE_ENGINEER = 3;

	/**
	 * Gate for PageInit: it becomes false when the details request starts, and nothing here sets
	 * it back, so later onResume calls do not repeat the request.
	 */
	public boolean Activity_ManagerInfo = true;

	/**
	 * Number of messages asked for per history query; loadOldMessages also uses it as the minimum
	 * list size before paging, so a shorter list is treated as the whole history.
	 */
	static final int PAGE_SIZE = 15;
	static final int PAGE_SIZE_MAX = 100;

	@ViewById
	ImageView imgPhoto;
	@ViewById
	TextView txtConversationName, txtCarName, txtCarLicense;
	@ViewById
	ImageView imgCarLogo;

	@ViewById
	ListView listview;
	@ViewById
	EditText etTextMessage;
	@ViewById
	View txtTextSend, imgPhone;

	@ViewById
	ImageView imgVioceSend;
	@ViewById
	RecordButton btnVoiceSend;
	@ViewById
	View btnImageSend;
	@ViewById
	View linBottomImageMore;

	@ViewById
	View txtAddImageBtn, txtAddCameraBtn;

	/**
	 * Guards both history loads so that a scroll at the top does not start a second query while
	 * one is running; each query's callback clears it whether or not the query failed.
	 */
	private AtomicBoolean isLoadingMessages = new AtomicBoolean(false);

	MessageAdapter adapter;

	private InputMethodManager imeManager;
	/**
	 * Filled from the starting intent and sent as the type and objectid parameters of the details
	 * request.
	 */
	private int intType = -1;
	private String strObjectId = "";

	/**
	 * Set on the background thread from the response's data field, then read in the UI callback
	 * that runs after it.
	 */
	private JSONObject mConversationInfo;

	private ChatHandler handler;
	private AVIMConversation conversation;

	/**
	 * Cache subfolders for voice and image files, both created in initView; sent files are renamed
	 * to their message id inside them, and the adapter looks files up by that name.
	 */
	private String vioceCacheDir = new FileCache(thisContext).getCacheDir()
			+ "vioce/";
	private String imageCacheDir = new FileCache(thisContext).getCacheDir()
			+ "image/";
	/**
	 * Target path handed to the camera in BottomTo and read again in onActivityResult for case
	 * 1113; initView fixes it once.
	 */
	private String localImagePath = "";

	/**
	 * Changed only by showBottomLayout and hideBottomLayout, so showBottomMore can toggle the
	 * image panel from it.
	 */
	private boolean boolBottomMoreIsShow = false;

	/**
	 * Keeps the send button in step with the input: it is visible only while there is text, so
	 * finishSend clearing the field also hides it.
	 */
	private TextWatcher TextMessageWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (TextUtils.isEmpty(s.toString())) {
				txtTextSend.setVisibility(View.GONE);
			} else {
				txtTextSend.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Any edit closes the image panel.
			hideBottomLayout();
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private AbsListView.OnScrollListener ListView_ScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Older history loads only once scrolling has stopped with the first row in view; an
			// empty list has no child views and never triggers it.
			if (scrollState == SCROLL_STATE_IDLE) {
				if (view.getChildCount() > 0
						&& view.getFirstVisiblePosition() == 0) {
					// load more
					loadOldMessages();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	/**
	 * getView stores each image message as its view's tag; the browser gets the cached path built
	 * from the message id plus the remote URL.
	 */
	private View.OnClickListener ImageBrowser_ToListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AVIMImageMessage msg = (AVIMImageMessage) v.getTag();
			if (msg != null) {
				APPUtils.ImageBrowser_To(thisActivity, imageCacheDir
						+ msg.getMessageId(), msg.getFileUrl());
			}
		}
	};

	@Click(R.id.txtTextSend)
	void SendTextMessage() {
		// Empty input sends nothing; the field is cleared by finishSend only after a successful
		// send, so failed text stays in place.
		String strMassage = etTextMessage.getText().toString();
		if (!TextUtils.isEmpty(strMassage))
			sendText(strMassage);
	}

	/**
	 * Toggles between keyboard and voice input, using the record button's visibility as the state;
	 * the icon shows the mode the next tap switches to.
	 */
	@Click(R.id.imgVioceSend)
	void SendVioceMessage() {
		hideBottomLayout();
		// 显示键盘
		if (btnVoiceSend.getVisibility() == View.VISIBLE) {
			imgVioceSend.setImageResource(R.drawable.chat_icon_voice);

			etTextMessage.setVisibility(View.VISIBLE);
			etTextMessage.requestFocus();

			btnVoiceSend.setVisibility(View.GONE);
			SoftInputFromWindowChanged(true);
		}
		// 显示语音
		else {
			imgVioceSend.setImageResource(R.drawable.chat_icon_keyborad);

			etTextMessage.setVisibility(View.GONE);

			btnVoiceSend.setVisibility(View.VISIBLE);
			SoftInputFromWindowChanged(false);
		}
	}

	/**
	 * A second tap closes the panel and opens the keyboard; the first tap forces text mode with
	 * the keyboard closed, then opens the panel.
	 */
	@Click(R.id.btnImageSend)
	void showBottomMore() {
		// 显示更多 图片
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

	@Click({ R.id.etTextMessage, R.id.txtAddImageBtn, R.id.txtAddCameraBtn,
			R.id.imgPhone })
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
		case R.id.imgPhone:
			APPUtils.CallPhone(thisContext, (String) v.getTag());
			break;
		}
	}

	@AfterViews
	void initView() {
		Init();

		intType = getIntent().getIntExtra("Type", -1);
		strObjectId = getIntent().getStringExtra("Objectid");

		// Both extras must be present and Type non-negative; otherwise the screen closes before
		// any adapter or handler exists.
		if (intType >= 0 && !TextUtils.isEmpty(strObjectId)) {
			etTextMessage.addTextChangedListener(TextMessageWatcher);

			// The folders must exist before recording, camera or send code writes into them; the
			// camera path is "picture_" followed by the current time in milliseconds.
			new File(vioceCacheDir).mkdirs();
			new File(imageCacheDir).mkdirs();
			// 创建图片本地路径
			localImagePath = imageCacheDir + "picture_"
					+ System.currentTimeMillis();

			initRecordBtn();

			imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

			// Rows whose sender equals Activity_Main.EMPLOYEE_ID are drawn as sent by this user.
			this.adapter = new MessageAdapter(thisActivity, Activity_Main.EMPLOYEE_ID);
			this.listview.setOnScrollListener(ListView_ScrollListener);
			this.listview.setAdapter(this.adapter);
			// The handler only holds the adapter here; it starts receiving messages once onResume
			// registers it.
			handler = new ChatHandler(adapter);
		} else {
			finish();
		}
	}

	/**
	 * Every recording is saved to this one path under the voice cache; after a successful send,
	 * sendMsg moves the file to a name built from the message id.
	 */
	public void initRecordBtn() {
		btnVoiceSend.setSavePath(new File(vioceCacheDir, "record_"
				+ System.currentTimeMillis()).getAbsolutePath());
		btnVoiceSend
				.setRecordEventListener(new RecordButton.RecordEventListener() {

					@Override
					public void onStartRecord() {
					}

					// The recorded length in secs is not passed on; the audio message is built
					// from the file alone.
					@Override
					public void onFinishedRecord(String audioPath, int secs) {
						sendVioce(audioPath);
					}
				});
	}

	private void showBottomLayout() {
		linBottomImageMore.setVisibility(View.VISIBLE);

		boolBottomMoreIsShow = true;
	}

	private void hideBottomLayout() {
		linBottomImageMore.setVisibility(View.GONE);

		boolBottomMoreIsShow = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and clearing in onPause limits message delivery through ChatManager to
		// the time this screen is in front.
		PageInit();
		ChatManager.setActivityMessageHandler(handler);

	}

	@Override
	protected void onPause() {
		super.onPause();
		ChatManager.setActivityMessageHandler(null);
	}

	/**
	 * Runs the request only when the network check passes and the gate is still set; if the
	 * network check fails, the gate stays set and a later resume can try again.
	 */
	private void PageInit() {
		if (APPUtils.Network_Check(thisActivity) && Activity_ManagerInfo) {
			Activity_ManagerInfo = false;

			AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {

				/**
				 * 在后台任务执行最早执行，UI线程
				 */
				@Override
				public void onCallEarliest() throws Exception {
					// The loading indicator shown here is hidden in loadMessagesWhenInit's
					// callback; on error the screen closes instead.
					mHeader.Loading_Show();
				}
			}, new Callable<ReturnValue>() {

				/**
				 * 后台线程
				 */
				@Override
				public ReturnValue call() throws Exception {

					ContentValues params = new ContentValues();
					params.put("type", intType);
					params.put("objectid", strObjectId);

					// Runs off the UI thread; mConversationInfo is set only when checkJSONObject
					// reports no error.
					JSONObject jsonValue = InterfaceUtils.Common_Query(
							thisContext,
							"http://cgi.service.example/mobile/biz/im/conversation_info", params);
					ReturnValue retValue = InterfaceUtils
							.checkJSONObject(jsonValue);

					if (!retValue.HasError) {
						mConversationInfo = jsonValue.optJSONObject("data");
					}

					return retValue;
				}

			}, new koc.common.asynctask.Callback<ReturnValue>() {

				@Override
				public void onCallback(ReturnValue pCallbackValue) {
					// Any error from the info request closes the screen. This is because
					// conversation stays null without the returned ObjectID, so nothing could be
					// loaded or sent.
					if (pCallbackValue.HasError) {
						CommonUtils.showToask(thisContext,
								pCallbackValue.Message);
						thisActivity.finish();

					} else {

						APPUtils.ImageLoad(true, false,
								mConversationInfo.optString("Photo"),
								imgPhoto, -1, -1, true);

						// Types 1, 2 and 3 all fill the same name, licence, car name and brand
						// logo views; any other value leaves those views as laid out, but the
						// photo, phone tag and conversation are still set.
						int type = mConversationInfo.optInt("Type");
						switch (type) {
						case CONVERSATION_TYPE_CONVER:
						case CONVERSATION_TYPE_USER:
						case CONVERSATION_TYPE_ENGINEER:

							txtConversationName.setText(mConversationInfo
									.optString("Name"));
							mHeader.txtHeader_Title
									.setText(mConversationInfo.optString("Name"));

							txtCarLicense.setText(mConversationInfo
									.optString("License"));
							txtCarName.setText(mConversationInfo
									.optString("Car_Name"));
							APPUtils.ImageLoad(true, false,
									mConversationInfo.optString("Brand_Photo"),
									imgCarLogo, -1, -1, true);
							break;
						}

						imgPhone.setTag(mConversationInfo.optString("Phone"));
						String conversationId = mConversationInfo
								.optString("ObjectID");

						// The conversation is only assigned here, after the info request succeeds.
						// ChatHandler, sendMsg and the load methods all read it; until then the
						// first two do nothing.
						conversation = Activity_Main.getIMClient()
								.getConversation(conversationId);

						// Starts the first history load with the conversation just resolved.
						loadMessagesWhenInit();

					}
				}
			});

		}
	}

	/**
	 * Keeps only AVIMTypedMessage instances, in their original order, because the adapter handles
	 * nothing else; an empty input gives an empty list.
	 */
	private List<AVIMTypedMessage> filterMessages(List<AVIMMessage> messages) {
		List<AVIMTypedMessage> typedMessages = new ArrayList<AVIMTypedMessage>();
		for (AVIMMessage message : messages) {
			if (message instanceof AVIMTypedMessage) {
				typedMessages.add((AVIMTypedMessage) message);
			}
		}
		return typedMessages;
	}

	/**
	 * Fetches the latest PAGE_SIZE messages, replaces the whole list and scrolls to the bottom; a
	 * query that filterException rejects leaves the list unchanged, and the loading indicator is
	 * hidden in either case.
	 */
	private void loadMessagesWhenInit() {
		if (!isLoadingMessages.get()) {
			isLoadingMessages.set(true);
			conversation.queryMessages(PAGE_SIZE, new AVIMMessagesQueryCallback() {

				@Override
				public void done(List<AVIMMessage> list, AVIMException e) {
					if (filterException(e)) {
						List<AVIMTypedMessage> typedMessages = filterMessages(list);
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

	/**
	 * Pages backwards from the earliest shown message. Nothing happens unless at least PAGE_SIZE
	 * messages are listed, so a first load that returned 9 messages never pages further.
	 */
	private void loadOldMessages() {
		if (!isLoadingMessages.get()) {
			if (adapter.getMessageList().size() >= PAGE_SIZE) {
				isLoadingMessages.set(true);
				AVIMTypedMessage firstMsg = adapter.getMessageList().get(0);
				// The earliest message's timestamp is the upper bound of the query, so each page
				// holds messages older than everything already shown.
				long time = firstMsg.getTimestamp();
				mHeader.Loading_Show();
				conversation.queryMessages(null, time, PAGE_SIZE,
						new AVIMMessagesQueryCallback() {

							@Override
							public void done(List<AVIMMessage> list, AVIMException e) {
								mHeader.Loading_Hide();
								if (filterException(e)) {
									List<AVIMTypedMessage> typedMessages = filterMessages(list);
									// Older messages go in front of the current ones. Selecting
									// the last of the new batch keeps the previous first row just
									// below: with 15 older messages the selection is row 14, and
									// the old first row is now row 15.
									if (typedMessages.size() != 0) {
										List<AVIMTypedMessage> newMessages = new ArrayList<AVIMTypedMessage>();
										newMessages.addAll(typedMessages);
										newMessages.addAll(adapter
												.getMessageList());

										adapter.setMessageList(newMessages);
										adapter.notifyDataSetChanged();
										listview.setSelection(typedMessages
												.size() - 1);

									}
								}
								isLoadingMessages.set(false);
							}
						});
			}

		}
	}

	/**
	 * Scrolls to the newest row; used after loads, sends and incoming messages, and when the
	 * keyboard opens.
	 */
	private void scrollToLast() {
		listview.smoothScrollToPosition(listview.getCount() - 1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AVIMMessageManager.unregisterMessageHandler(AVIMTypedMessage.class,
				handler);
	}

	/**
	 * 软键盘的显示与隐藏
	 * 
	 * @param isShow
	 *            true 显示 false 隐藏
	 */
	private void SoftInputFromWindowChanged(boolean isShow) {
		// Fetches the manager lazily in case initView returned before assigning it.
		if (imeManager == null) {
			imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		}

		if (isShow) {
			// 显示键盘
			imeManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			// Opening the keyboard shrinks the visible list, so the list scrolls back to the
			// newest message.
			scrollToLast();
		} else {
			// 关闭键盘
			imeManager.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Text carries no local file, so both path arguments are null and sendMsg skips the file move.
	 */
	public void sendText(String strMassage) {
		AVIMTextMessage textMsg = new AVIMTextMessage();
		textMsg.setText(strMassage);
		sendMsg(textMsg, null, null);
	}

	public void sendVioce(String localAudioPath) {
		try {
			// Building the audio message reads the recorded file and can throw IOException;
			// nothing is sent then, and the error shows as a toast.
			AVIMAudioMessage message = new AVIMAudioMessage(localAudioPath);
			sendMsg(message, localAudioPath, vioceCacheDir);
		} catch (IOException e) {
			if (e != null) {
				e.printStackTrace();
			}
			CommonUtils.showToask(thisContext, e.getMessage());
		}
	}

	public void sendImage(String imagePath) {
		// Compresses the chosen picture into a uuid-named file in the image cache and sends that
		// copy; the source file, including the camera's localImagePath, is left where it is.
		String newPath = new File(imageCacheDir, LeancloudImageUtils.uuid())
				.getAbsolutePath();
		LeancloudPhotoUtils.compressImage(imagePath, newPath);
		try {
			AVIMImageMessage imageMsg = new AVIMImageMessage(newPath);
			sendMsg(imageMsg, newPath, imageCacheDir);
		} catch (IOException e) {
			CommonUtils.showToask(thisContext, e.getMessage());
		}
	}

	/**
	 * localFilePath and FileCacheDir are either both null (text) or both set (audio or image). A
	 * null path skips the rename step.
	 */
	private void sendMsg(final AVIMTypedMessage msg,
			final String localFilePath, final String FileCacheDir) {
		// Nothing is sent before PageInit has set the conversation; the typed text stays.
		if (conversation == null)
			return;
		conversation.sendMessage(msg, new AVIMConversationCallback() {
			public void done(AVIMException e) {
				// A failed send never reaches the list; the toast always shows, and only the log
				// line depends on filterException.
				if (e != null) {
					if (filterException(e)) {
						Log.e("send messae failed", e.getMessage());
					}
					CommonUtils.showToask(thisContext, e.getMessage());
					e.printStackTrace();
				} else {
					// move the local file into the cache dir, named by message id
					if (localFilePath != null) {
						File tmpFile = new File(localFilePath);
						// The new name matches what getView reads: the image cache folder plus the
						// message id for images, and the voice cache folder plus the message id
						// for audio.
						File newFile = new File(FileCacheDir, msg.getMessageId());
						boolean result = tmpFile.renameTo(newFile);
						// A failed move is only logged; the message is still added to the list.
						if (!result) {
							Log.e("Send Vioce File",
									"move file failed, can't use local cache");
						}
					}
					// Only successful sends reach the list and clear the input.
					adapter.addMessage(msg);
					finishSend();
				}
			}
		});
	}

	public void finishSend() {
		// Clearing the field also hides the send button through TextMessageWatcher.
		etTextMessage.setText(null);
		scrollToLast();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled results do nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1111:
			case 1112:
				// For 1111 and 1112 the picked item's Uri comes in the returned intent; for 1112
				// the grant flags on that intent are made persistable before the path is resolved.
				if (intent == null) {
					CommonUtils.showToask(thisContext, "return intent is null");
				} else {
					Uri uri;
					if (requestCode == 1111) {
						uri = intent.getData();
					} else {
						uri = intent.getData();
						// Masking keeps only the two grant bits; an intent that grants read alone
						// yields just FLAG_GRANT_READ_URI_PERMISSION.
						int takeFlags = intent.getFlags()
								& (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						getContentResolver().takePersistableUriPermission(uri,
								takeFlags);
					}
					// Turns the content Uri into a file path that sendImage can compress.
					String localSelectPath = ProviderPathUtils
							.getPath(thisActivity, uri);
					sendImage(localSelectPath);
					hideBottomLayout();
				}
				break;
			case 1113:
				// Reads the camera path fixed in initView, since the camera was told to write
				// there, rather than anything in the intent.
				sendImage(localImagePath);
				hideBottomLayout();
				break;
			}

		}
	}



	/**
	 * Receives typed messages for any conversation and passes to the adapter only those whose
	 * conversation id matches the one this screen shows.
	 */
	public class ChatHandler extends AVIMTypedMessageHandler<AVIMTypedMessage> {

		private MessageAdapter adapter;

		public ChatHandler(MessageAdapter adapter) {
			super();
			this.adapter = adapter;
		}

		@Override
		public void onMessage(AVIMTypedMessage message,
				AVIMConversation conversation, AVIMClient client) {
			// Until PageInit has set the conversation none is appended; the first load then
			// brings them from the history.
			if (Activity_ConvesationInfo.this.conversation != null
					&& conversation.getConversationId()
					.equals(Activity_ConvesationInfo.this.conversation
							.getConversationId())) {
				adapter.addMessage(message);
				scrollToLast();
			}

		}

	}

	/**
	 * Holds the listed messages, oldest first, and draws each as a received or a sent row.
	 * setMessageList swaps the list reference and leaves notifying to the caller, while addMessage
	 * appends and refreshes by itself.
	 */
	class MessageAdapter extends BaseAdapter {

		List<AVIMTypedMessage> messageList = new LinkedList<AVIMTypedMessage>();
		private Context context;
		private String selfId;
		// there are two view type
		private final int TYPE_FROM = 0;
		private final int TYPE_SEND = 1;

		public MessageAdapter(Context context, String selfId) {
			this.context = context;
			this.selfId = selfId;
		}



		public void setMessageList(List<AVIMTypedMessage> messageList) {
			this.messageList = messageList;
		}

		public List<AVIMTypedMessage> getMessageList() {
			return this.messageList;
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

		/**
		 * Rows are split by sender id; ListView recycles a view only for rows of the same type, so
		 * getView can reuse a row's ViewHolder without checking its layout.
		 */
		@Override
		public int getItemViewType(int position) {
			return messageList.get(position).getFrom().equals(selfId) ? TYPE_SEND
					: TYPE_FROM;
		}

		/**
		 * Must equal the number of distinct values getItemViewType returns, here 0 and 1.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;  
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AVIMTypedMessage message = this.getItem(position);
			int viewType = getItemViewType(position);
			ViewHolder viewHolder = null;
			// A new row is inflated for its type, and its child views are looked up once and kept
			// in a ViewHolder set as the view's tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();

				switch (viewType) {
				case TYPE_FROM:
					convertView = LayoutInflater.from(context).inflate(
							R.layout.chatinfo_from_msg, parent, false);
					viewHolder.createDate = (TextView) convertView
							.findViewById(R.id.chat_from_createDate);
					viewHolder.content = (TextView) convertView
							.findViewById(R.id.chat_from_content);
					viewHolder.playButton = (PlayButton) convertView
							.findViewById(R.id.chat_from_playBtn);
					viewHolder.duration = (TextView) convertView
							.findViewById(R.id.chat_from_uration);
					viewHolder.image = (ImageView) convertView
							.findViewById(R.id.chat_from_image);
					viewHolder.audioGroup = convertView
							.findViewById(R.id.chat_from_audio);

					convertView.setTag(viewHolder);
					break;
				case TYPE_SEND:
					convertView = LayoutInflater.from(context).inflate(
							R.layout.chatinfo_send_msg, null);
					viewHolder.createDate = (TextView) convertView
							.findViewById(R.id.chat_send_createDate); 
					viewHolder.content = (TextView) convertView
							.findViewById(R.id.chat_send_content);
					viewHolder.image = (ImageView) convertView
							.findViewById(R.id.chat_send_image);
					viewHolder.audioGroup = convertView
							.findViewById(R.id.chat_send_audio);
					viewHolder.duration = (TextView) convertView
							.findViewById(R.id.chat_send_duration);
					viewHolder.playButton = (PlayButton) convertView
							.findViewById(R.id.chat_send_playBtn);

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

			Date date = new Date(message.getTimestamp());
			String time = new SimpleDateFormat("MM月dd日 HH:mm:ss").format(date);

			// The date header shows on the first row and wherever the gap to the previous message
			// exceeds 600000 ms; a message at 12:10:01 after one at 12:00:00 gets a header, one at
			// exactly 12:10:00 does not.
			if(position ==0){ 
				viewHolder.createDate.setVisibility(View.VISIBLE);
				viewHolder.createDate.setText(time);
			}
			else if (message.getTimestamp() - getItem(position - 1).getTimestamp() > 10 * 60 * 1000) {  
				viewHolder.createDate.setVisibility(View.VISIBLE);
				viewHolder.createDate.setText(time);
			}
			else {
				viewHolder.createDate.setVisibility(View.GONE);  
				
			}

			AVIMReservedMessageType type = AVIMReservedMessageType
					.getAVIMReservedMessageType(message.getMessageType());
			// Each branch sets the visibility of all three content views, because a recycled row
			// may have shown another kind of message.
			switch (type) {
			case TextMessageType:
				String text = ((AVIMTextMessage) message).getText();
				viewHolder.content.setText(text);

				viewHolder.content.setVisibility(View.VISIBLE);
				viewHolder.audioGroup.setVisibility(View.GONE);
				viewHolder.image.setVisibility(View.GONE);
				break;
			case ImageMessageType:

				AVIMImageMessage imageMsg = (AVIMImageMessage) message;
				LeancloudPhotoUtils.displayImageCacheElseNetwork(
						viewHolder.image,
						imageCacheDir + imageMsg.getMessageId(),
						imageMsg.getFileUrl());
				// Read back by ImageBrowser_ToListener when the image is tapped.
				viewHolder.image.setTag(imageMsg);
				viewHolder.image.setOnClickListener(ImageBrowser_ToListener);

				viewHolder.content.setVisibility(View.GONE);
				viewHolder.audioGroup.setVisibility(View.GONE);
				viewHolder.image.setVisibility(View.VISIBLE);
				break;  
			case AudioMessageType:
				// The duration is rounded to a whole number, so 10.6 shows as 11 " and gets weight
				// 1 from calculateWidth.
				long Duration = Math.round(((AVIMAudioMessage) message)
						.getDuration());
				viewHolder.duration.setText(Duration + " \"");
				// Received rows draw the play button on the left side.
				viewHolder.playButton.setLeftSide(viewType == TYPE_FROM);
				// Playback reads the voice cache file named by the message id, the name sendMsg
				// gives a sent recording.
				String path = new File(vioceCacheDir, message.getMessageId())
						.getAbsolutePath();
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
		 * New messages always go to the end, the newest position.
		 */
		public void addMessage(AVIMTypedMessage message) {
			messageList.add(message);
			notifyDataSetChanged();
		}

		private void calculateWidth(View playButton, long Duration) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) playButton
					.getLayoutParams();
			// Recordings of 10 s or less get the layout's weight 0, also in a recycled row. 11–20 s
			// gets weight 1, 21–30 s weight 2 and 31–40 s weight 3; longer ones keep whatever
			// weight the row had before.
			if (Duration > 10) {
				if (Duration <= 20) {
					params.weight = 1;
				} else if (Duration <= 30) {
					params.weight = 2;
				} else if (Duration <= 40) {
					params.weight = 3;
				}
			} else {
				params.weight = 0;
			}
			playButton.setLayoutParams(params);
		}

		/**
		 * Caches one row's child views; in each row, only the views that match the message kind
		 * are made visible.
		 */
		private class ViewHolder {
			TextView createDate;
			TextView content;
			TextView duration;
			PlayButton playButton;
			ImageView image;
			View audioGroup; 
		}
	}

}
