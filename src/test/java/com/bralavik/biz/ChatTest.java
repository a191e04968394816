/*
 * Drives the app's chat screens while signed in as the master employee, with messages injected
 * from member IM clients. Each test signs in, starts a fresh main screen and opens the
 * conversation list, a member or group chat, or the image browser through the app's navigation
 * helpers. It then checks the rendered rows, the unread counts ChatManager keeps, the toasts, and
 * what the member side can query back. Background work is awaited by running the main looper until
 * a condition holds.
 */
package com.bralavik.biz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMAudioMessage;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.bralavik.biz.utils.APPUtils;
import com.leancloud.ChatManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import koc.common.asynctask.AsyncTaskUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

/** Conversation list, member chat, group chat, image browser; the unread rules. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Two conversation ids: C1 serves as the member chat and C2 as the second or group
     * conversation.
     */
    static final String C1 = "5a1b2c3d4e5f600000000001", C2 = "5a1b2c3d4e5f600000000002";
    /**
     * The main screen started in setUp; every test navigates from it.
     */
    Activity main;

    @Before
    public void setUp() {
        // Signing in before each test sets the user data that the screens read.
        AppDriver.signIn(AppDriver.MASTER);
        // One app on this device: only employee 1's IM client (opened by Main) is online.
        for (int i = 2; i <= 4; i++) AVIMClient.getInstance("EMPLOYEE#" + i).close(null);
        // Unread counts are shared static state, so clearing them keeps one test's messages from
        // showing up as another test's badges.
        ChatManager.getInstance().getReadCountList().clear();
        // Drops any handler left by an earlier chat screen before new screens register theirs.
        ChatManager.setActivityMessageHandler(null);
        main = AppDriver.start(Activity_Main_.class, new Intent());
    }

    @After
    public void tearDown() {
        // Both are static on ChatManager and would otherwise outlive this test's activities.
        ChatManager.setActivityMessageHandler(null);
        ChatManager.setUnReadMessagelistener(null);
    }

    @Test
    public void conversationListShowsUnreadAndRowOpensChat() {
        // One unread message must show the conversation marker on the main screen, then a badge of
        // 1 on the list row.
        say("2001", C1, text("今天能保养吗"));
        View marker = main.findViewById(R.id.txtHeader_Conversation);
        assertEquals(View.VISIBLE, marker.getVisibility());
        marker.performClick();
        Activity list = AppDriver.follow(main);
        // The list loads in the background, so its row appears only after the looper has run.
        AppDriver.waitUntil(() -> row(list, C1) != null);
        View row = row(list, C1);
        assertEquals("陈先生", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
        assertEquals("1", badge(row));

        // Clicking the row must clear both its badge and the stored count, and open the member
        // chat with the id under Objectid.
        row.performClick();
        assertEquals(View.GONE, row.findViewById(R.id.txtUnReadCount).getVisibility());
        assertFalse(ChatManager.getInstance().getReadCountList().containsKey(C1));
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(Activity_ConvesationInfo_.class.getName(), open.getComponent().getClassName());
        assertEquals(C1, open.getStringExtra("Objectid"));
    }

    @Test
    public void unreadCountsPerConversationAndLiveOnTheList() {
        // Here the list is already open when the messages arrive, so the badges must update live.
        APPUtils.ConversationList_To(main);
        Activity list = AppDriver.follow(main);
        AppDriver.waitUntil(() -> row(list, C2) != null);
        say("2001", C1, text("a"));
        say("2001", C1, text("b"));
        say("2002", C2, text("c"));
        // Two messages in C1 and one in C2 must give separate counts of 2 and 1.
        AppDriver.waitUntil(() -> "2".equals(badge(row(list, C1))) && "1".equals(badge(row(list, C2))));

        // Opening C1 removes only its own count, and C2 stays at "1".
        row(list, C1).performClick();
        assertEquals("1", ChatManager.getInstance().getReadCountList().get(C2));
        assertNull(ChatManager.getInstance().getReadCountList().get(C1));
    }

    @Test
    public void listReloadsReplaceItsRowsAndARowNeedsNoLastMessage() throws Exception {
        // Puts an answer for im/conversation_list in the server's next map; it lists only C2, with
        // no last message, and the row must show empty content.
        AppDriver.server.next.put("im/conversation_list", new JSONObject("{flag:'0',data:[{ObjectID:'" + C2
                + "',Name:'刘女士',UpdatedAt:'2024-05-01 10:00:00'}]}")); // new: no message yet
        APPUtils.ConversationList_To(main);
        Activity list = AppDriver.follow(main);
        AppDriver.waitUntil(() -> row(list, C2) != null);
        assertEquals("", ((TextView) row(list, C2).findViewById(R.id.txtContent)).getText().toString());

        // The app's private static executor; its completed-task count shows when the reloads have
        // finished.
        ThreadPoolExecutor calls = ReflectionHelpers.getStaticField(AsyncTaskUtils.class, "EXECUTOR");
        long done = calls.getCompletedTaskCount();
        say("2001", C1, text("a"), text("b")); // two reloads at once
        // Waits for at least two more completed tasks since done was read.
        AppDriver.waitUntil(() -> calls.getCompletedTaskCount() >= done + 2);
        // Overlapping reloads must replace the rows rather than append, so C1 is listed exactly
        // once.
        assertEquals(1, listed(list, C1));
        ListView lv = list.findViewById(R.id.lvList);
        int count = lv.getAdapter().getCount();

        // A failing answer must show its msg as a toast and leave the rows as they were.
        AppDriver.server.next.put("im/conversation_list", new JSONObject("{flag:'1',msg:'列表加载失败'}"));
        say("2002", C2, text("c"));
        AppDriver.waitUntil(() -> "列表加载失败".equals(AppDriver.toast()));
        assertEquals(count, lv.getAdapter().getCount());
    }

    @Test
    public void chatsIgnoreMessagesAndSendsUntilTheirConversationIsKnown() {
        // With no active network, both chats must stay without a conversation through the checks
        // below.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Activity.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null); // the conversation info isn't asked for
        // The group chat first, then the member chat, each opened from main and checked before its
        // conversation is set.
        APPUtils.ConversationGroup_To(main, 3, C2);
        sayAndSendBeforeLoad(AppDriver.follow(main), C2);
        APPUtils.ConversationInfo_To(main, 1, C1);
        sayAndSendBeforeLoad(AppDriver.follow(main), C1);
    }

    private void sayAndSendBeforeLoad(Activity chat, String conversation) {
        // Precondition: the chat's conversation field is still null.
        assertNull(ReflectionHelpers.getField(chat, "conversation"));
        say("2001", conversation, text("在吗"));
        AppDriver.type(chat, R.id.etTextMessage, "在的");
        chat.findViewById(R.id.txtTextSend).performClick();
        // Neither the incoming message nor the send may add a row, and the typed text stays in the
        // box.
        assertEquals("在的", ((EditText) chat.findViewById(R.id.etTextMessage)).getText().toString());
        assertEquals(0, ((ListView) chat.findViewById(R.id.listview)).getAdapter().getCount());
    }

    @Test
    public void memberChatShowsHistoryReceivesAndSendsText() {
        // Sent before the chat opens, so it must arrive as part of the history.
        say("2001", C1, text("我的车今天能做保养吗"));
        Activity chat = chat(C1);
        assertTrue(AppDriver.texts(lastRow(chat)).contains("我的车今天能做保养吗"));
        assertTrue(AppDriver.shows(chat, "陈先生"));
        assertTrue(AppDriver.shows(chat, "粤A"));

        say("2001", C1, text("十点到"));
        AppDriver.waitUntil(() -> AppDriver.texts(lastRow(chat)).contains("十点到"));
        assertEquals("1", ChatManager.getInstance().getReadCountList().get(C1)); // shown, not counted
        // A message in another conversation must not reach this chat's rows.
        say("2002", C2, text("另一个会话"));
        assertTrue(AppDriver.texts(lastRow(chat)).contains("十点到"));

        EditText input = chat.findViewById(R.id.etTextMessage);
        input.setText("可以，请过来");
        chat.findViewById(R.id.txtTextSend).performClick();
        // The box empties once the send is done, so the member-side query below sees the message.
        AppDriver.waitUntil(() -> input.getText().length() == 0);
        assertTrue(AppDriver.texts(lastRow(chat)).contains("可以，请过来"));
        AVIMTextMessage sent = (AVIMTextMessage) last(C1);
        assertEquals("可以，请过来", sent.getText());
        // The sender is employee 1's client, the one left online in setUp.
        assertEquals("EMPLOYEE#1", sent.getFrom());
    }

    @Test
    public void olderPageLoadsWhenScrolledToTop() {
        // Sixteen messages exceed one page, so the chat first shows only the newest 15.
        for (int i = 1; i <= 16; i++) say("2002", C2, text("旧消息" + i + "号"));
        Activity chat = chat(C2);
        ListView lv = chat.findViewById(R.id.listview);
        assertEquals(15, lv.getAdapter().getCount());
        assertEquals("旧消息16号", ((AVIMTextMessage) lv.getAdapter().getItem(14)).getText());

        // Scrolling to the top and handing the list's own scroll listener an idle state acts like
        // a scroll that stops there.
        lv.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(lv, "mOnScrollListener");
        scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        AppDriver.waitUntil(() -> lv.getAdapter().getCount() > 15);
        // With the older page loaded, index count-16 is the item just before the 15 first shown,
        // which is the oldest message.
        assertEquals("旧消息1号", ((AVIMTextMessage) lv.getAdapter().getItem(lv.getAdapter().getCount() - 16)).getText());
    }

    @Test
    public void imageFromGalleryAndCameraIsSent() throws Exception {
        Activity chat = chat(C1);
        // Opens the image panel, then the gallery button, which must ask for a document.
        chat.findViewById(R.id.btnImageSend).performClick();
        chat.findViewById(R.id.txtAddImageBtn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // A result with no data must end in a toast, not a send.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, null);
        assertEquals("return intent is null", AppDriver.toast());
        File picked = picture(new File(chat.getCacheDir(), "picked.png"));
        // A file URI to a real PNG must become an image message, shown as the newest sent row.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppDriver.waitUntil(() -> shown(lastRow(chat), R.id.chat_send_image));
        assertTrue(last(C1) instanceof AVIMImageMessage);

        // Registers an activity for ACTION_IMAGE_CAPTURE, so the camera button finds something to
        // start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.name = "Camera";
        camera.activityInfo.applicationInfo = new ApplicationInfo();
        camera.activityInfo.applicationInfo.packageName = "camera";
        shadowOf(chat.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Kept so the wait below can tell the new image message apart from the gallery one.
        AVIMMessage first = last(C1);
        chat.findViewById(R.id.txtAddCameraBtn).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(chat).getNextStartedActivityForResult();
        // Writes the picture to the EXTRA_OUTPUT path the app passed, then returns OK with no data
        // intent.
        picture(new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(chat).receiveResult(shot.intent, Activity.RESULT_OK, null);
        AppDriver.waitUntil(() -> last(C1) != first && last(C1) instanceof AVIMImageMessage);
    }

    @Test
    public void voiceRecordingIsSentWithItsDuration() throws Exception {
        Activity chat = chat(C1);
        // Switches to voice input, which must make the record button visible.
        chat.findViewById(R.id.imgVioceSend).performClick();
        View record = chat.findViewById(R.id.btnVoiceSend);
        assertEquals(View.VISIBLE, record.getVisibility());
        // The recording's target path, read from the button's private field.
        String path = ReflectionHelpers.getField(record, "savePath");
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        new FileOutputStream(path).close(); // the recorder's file (Robolectric's recorder writes none)
        // A duration of 12600 ms must show as 13 in the row and travel as 12.6 seconds on the
        // message.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "12600");
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AppDriver.waitUntil(() -> AppDriver.texts(lastRow(chat)).contains("13 \""));
        AVIMAudioMessage sent = (AVIMAudioMessage) last(C1);
        assertEquals(12.6, sent.getDuration(), 0.001);
        // played from the local copy, renamed to the message id
        String played = ReflectionHelpers.getField(lastRow(chat).findViewById(R.id.chat_send_playBtn), "path");
        assertTrue(played.endsWith(sent.getMessageId()) && new File(played).exists());
    }

    @Test
    public void callButtonDialsTheMember() {
        Activity chat = chat(C1);
        // The phone button must open the dialer with the member's number rather than place the
        // call.
        chat.findViewById(R.id.imgPhone).performClick();
        Intent dial = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13912340000", dial.getDataString());
    }

    @Test
    public void chatWithoutAKnownConversationCloses() {
        APPUtils.ConversationList_To(main);
        Activity list = AppDriver.follow(main);
        // The right header button opens a chat with no known conversation, which must finish
        // itself and show the not-found toast.
        list.findViewById(R.id.rightHButton).performClick();
        Activity chat = AppDriver.follow(list);
        AppDriver.waitUntil(chat::isFinishing);
        assertEquals("会话不存在", AppDriver.toast());

        // Started with an empty intent, the member chat is already finishing after setup.
        assertTrue(AppDriver.start(Activity_ConvesationInfo_.class, new Intent()).isFinishing());
    }

    @Test
    public void groupChatShowsSenderAndSends() {
        APPUtils.ConversationGroup_To(main, 3, C2);
        Activity group = AppDriver.follow(main);
        // The group info has loaded once the address label appears.
        AppDriver.waitUntil(() -> AppDriver.shows(group, "地址: "));
        say("2002", C2, text("群里有人吗"));
        AppDriver.waitUntil(() -> AppDriver.texts(lastRow(group)).contains("群里有人吗"));
        // Incoming group rows must name their sender.
        assertEquals("刘女士", ((TextView) lastRow(group).findViewById(R.id.chat_from_name)).getText().toString());

        EditText input = group.findViewById(R.id.etTextMessage);
        input.setText("有的");
        group.findViewById(R.id.txtTextSend).performClick();
        AppDriver.waitUntil(() -> input.getText().length() == 0);
        assertTrue(AppDriver.texts(lastRow(group)).contains("有的"));
        assertEquals("有的", ((AVIMTextMessage) last(C2)).getText());
    }

    @Test
    public void chatImageOpensFullScreenAndATapClosesIt() throws Exception {
        Activity chat = chat(C1);
        // An image message from the member, built from a local PNG.
        say("2001", C1, new AVIMImageMessage(picture(new File(chat.getCacheDir(), "car.png")).getPath()));
        AppDriver.waitUntil(() -> shown(lastRow(chat), R.id.chat_from_image));
        lastRow(chat).findViewById(R.id.chat_from_image).performClick();
        Activity browser = AppDriver.follow(chat);
        assertTrue(browser instanceof Activity_ImageBrowser);
        ImageView image = browser.findViewById(R.id.imageView);
        AppDriver.waitUntil(() -> image.getDrawable() != null);
        // A tap on the content area must close the browser.
        browser.findViewById(R.id.relContent).performClick();
        assertTrue(browser.isFinishing());
    }

    // ---- helpers

    private Activity chat(String conversation) {
        // Opens a member chat from main and waits until its conversation is set, after which
        // receiving and sending work.
        APPUtils.ConversationInfo_To(main, 1, conversation);
        Activity chat = AppDriver.follow(main);
        AppDriver.waitUntil(() -> ReflectionHelpers.getField(chat, "conversation") != null);
        return chat;
    }

    /** The member's own client says something, then goes offline again; the app gets it after. */
    private static void say(String member, String conversation, AVIMTypedMessage... messages) {
        // The member's client by id; it is opened before sending and closed right after.
        AVIMClient client = AVIMClient.getInstance("MEMBER#" + member);
        client.open(null);
        for (AVIMTypedMessage message : messages)
            client.getConversation(conversation).sendMessage(message, new AVIMConversationCallback() {
                @Override
                public void done(AVIMException e) {
                }
            });
        client.close(null);
        // Idling runs the app's main-thread handling of the delivered messages before say returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AVIMTextMessage text(String s) {
        AVIMTextMessage m = new AVIMTextMessage();
        m.setText(s);
        return m;
    }

    /** The newest message of a conversation, as the member's side sees it. */
    private static AVIMMessage last(String conversation) {
        final AVIMMessage[] out = new AVIMMessage[1];
        // Asking for one message returns the newest; MEMBER#0 is used here only for reading.
        AVIMClient.getInstance("MEMBER#0").getConversation(conversation).queryMessages(1, new AVIMMessagesQueryCallback() {
            @Override
            public void done(List<AVIMMessage> messages, AVIMException e) {
                // An empty history gives null.
                out[0] = messages.isEmpty() ? null : messages.get(0);
            }
        });
        // The query answer comes back through the main looper, so out[0] is set only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        return out[0];
    }

    /** The list row of a conversation, as the list's adapter draws it (null while not listed). */
    private static View row(Activity list, String conversation) {
        ListView lv = list.findViewById(R.id.lvList);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object item = lv.getAdapter().getItem(i);
            // Rows are matched by the ObjectID of the adapter's JSON items, and the returned view
            // is the row's clickable part.
            if (item instanceof JSONObject && conversation.equals(((JSONObject) item).optString("ObjectID")))
                return lv.getAdapter().getView(i, null, lv).findViewById(R.id.linConversationTo);
        }
        return null;
    }

    /** How many of the list's rows are this conversation's. */
    private static int listed(Activity list, String conversation) {
        ListView lv = list.findViewById(R.id.lvList);
        int n = 0;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object item = lv.getAdapter().getItem(i);
            if (item instanceof JSONObject && conversation.equals(((JSONObject) item).optString("ObjectID"))) n++;
        }
        return n;
    }

    private static String badge(View row) {
        TextView badge = row == null ? null : (TextView) row.findViewById(R.id.txtUnReadCount);
        // A missing row or a hidden badge gives "", so waits can compare against "2" or "1"
        // without null checks.
        return badge != null && badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** The newest message's row, as the chat's adapter draws it. */
    private static View lastRow(Activity chat) {
        ListView lv = chat.findViewById(R.id.listview);
        // A fresh view for the last position reflects the adapter's current data even before the
        // list lays itself out again.
        return lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
    }

    private static boolean shown(View row, int id) {
        View view = row.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Writes a real 40x30 PNG for the image paths to decode, creating its parent folders first.
     */
    private static File picture(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
