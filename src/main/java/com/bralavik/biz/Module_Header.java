package com.bralavik.biz;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralavik.biz.utils.APPUtils;

/**
 * Top bar: back, title (android:text) or search box (android:tag="search"), loading and the
 * unread-chat marker. Children declared inside the element in a screen layout follow these views.
 */
public class Module_Header extends LinearLayout {
    public Module_Header(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        if (getBackground() == null) {
            setBackgroundColor(Color.parseColor("#e2582e"));
        }
        LayoutInflater.from(context).inflate(R.layout.module_header, this, true);

        txtHeader_Title = (TextView) findViewById(R.id.txtHeader_Title);
        txtHeader_Search_Value = (EditText) findViewById(R.id.txtHeader_Search_Value);
        pbHeader_Loading = findViewById(R.id.pbHeader_Loading);
        txtHeader_Conversation = findViewById(R.id.txtHeader_Conversation);

        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        txtHeader_Title.setText(a.getText(0));
        a.recycle();

        // 搜索模式：显示搜索框，隐藏标题
        if ("search".equals(String.valueOf(getTag()))) {
            txtHeader_Title.setVisibility(View.GONE);
            txtHeader_Search_Value.setVisibility(View.VISIBLE);
        }

        txtHeader_Conversation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                APPUtils.ConversationList_To((Activity) getContext());
            }
        });
    }

    public void Loading_Show() {
        pbHeader_Loading.setVisibility(View.VISIBLE);
    }

    public void Loading_Hide() {
        pbHeader_Loading.setVisibility(View.GONE);
    }

    public void Conversation_Show() {
        txtHeader_Conversation.setVisibility(View.VISIBLE);
    }

    public void Conversation_Hide() {
        txtHeader_Conversation.setVisibility(View.GONE);
    }

    public TextView txtHeader_Title;

    public EditText txtHeader_Search_Value;

    private View pbHeader_Loading;
    private View txtHeader_Conversation;
}
