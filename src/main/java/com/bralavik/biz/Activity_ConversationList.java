package com.bralavik.biz;

import com.bralavik.biz.utils.ActivityBase;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

/**
 * Conversation list: a screen around Fragment_Main_Chat.
 */
@EActivity(R.layout.conversationlist)
public class Activity_ConversationList extends ActivityBase
{
	@AfterViews
	void initView()
	{
		Init();

		getSupportFragmentManager().beginTransaction()
				.add(R.id.flConversationList, new Fragment_Main_Chat_())
				.commit();
	}
}
