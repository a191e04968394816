/*
 * Bottom navigation bar that inflates its own layout into itself and keeps one tab highlighted.
 * The constructor looks up each tab's container, marker, label and icon once, then calls
 * Channel(0) so the home tab starts selected. Channel first returns the previously selected tab to
 * its plain state and then highlights the new one. It remembers the index, so repeating the same
 * index does nothing. The tab containers are public so code outside the class can reach them; the
 * marker, label and icon views stay private to Channel.
 */
package com.bralavik.biz;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Module_Footer extends LinearLayout {
    public Module_Footer(Context context) {
        // Delegates with null attributes, so creation from code and from XML share one setup path.
        this(context, null);
    }

    public Module_Footer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot is true, so the layout's children become children of this LinearLayout and
        // the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.module_footer, this, true);

        vFooter_Order = findViewById(R.id.vFooter_Order);
        vFooter_Home = findViewById(R.id.vFooter_Home);
        vFooter_User = findViewById(R.id.vFooter_User);
        vFooter_Chat = findViewById(R.id.vFooter_Chat);
        vFooter_QRCode = findViewById(R.id.vFooter_QRCode);
        vFooter_Serve = findViewById(R.id.vFooter_Serve);

        vFooter_Order_Current = findViewById(R.id.vFooter_Order_Current);
        vFooter_Home_Current = findViewById(R.id.vFooter_Home_Current);
        vFooter_User_Current = findViewById(R.id.vFooter_User_Current);
        vFooter_Chat_Current = findViewById(R.id.vFooter_Chat_Current);
        vFooter_Serve_Current = findViewById(R.id.vFooter_Serve_Current);

        txtFooter_Order_Text = (TextView) findViewById(R.id.txtFooter_Order_Text);
        txtFooter_Home_Text = (TextView) findViewById(R.id.txtFooter_Home_Text);
        txtFooter_User_Text = (TextView) findViewById(R.id.txtFooter_User_Text);
        txtFooter_Chat_Text = (TextView) findViewById(R.id.txtFooter_Chat_Text);
        txtFooter_Serve_Text = (TextView) findViewById(R.id.txtFooter_Serve_Text);

        imgFooter_Order_Icon = (ImageView) findViewById(R.id.imgFooter_Order_Icon);
        imgFooter_User_Icon = (ImageView) findViewById(R.id.imgFooter_User_Icon);
        imgFooter_Chat_Icon = (ImageView) findViewById(R.id.imgFooter_Chat_Icon);
        imgFooter_Home_Icon = (ImageView) findViewById(R.id.imgFooter_Home_Icon);
        imgFooter_Serve_Icon = (ImageView) findViewById(R.id.imgFooter_Serve_Icon);

        // intLastChannelIndex is still -1 here, so the reset switch matches nothing and only the
        // home tab gets highlighted.
        Channel(0);
    }

    /**
     * -1 means nothing selected yet; it matches no case in Channel.
     */
    private int intLastChannelIndex = -1;

    /**
     * Index map: 0 home, 1 order, 2 user, 3 serve. Any other index still resets the previous tab
     * and is recorded, but matches no case in the second switch, leaving no tab highlighted.
     */
    public void Channel(int ChannelIndex) {
        // Selecting the current tab again is a no-op, so callers may call Channel repeatedly.
        if (intLastChannelIndex != ChannelIndex) {
            //释放上一次选中
            switch (intLastChannelIndex) {
                // Each case undoes what the matching case below set: it hides the marker, restores
                // the plain label color and swaps back to the plain icon.
                case 0:
                    vFooter_Home_Current.setVisibility(View.INVISIBLE);
                    txtFooter_Home_Text.setTextColor(Color.parseColor("#a9a9a9"));
                    imgFooter_Home_Icon.setImageResource(R.drawable.main_footer_home);
                    break;
                case 1:
                    vFooter_Order_Current.setVisibility(View.INVISIBLE);
                    txtFooter_Order_Text.setTextColor(Color.parseColor("#a9a9a9"));
                    imgFooter_Order_Icon.setImageResource(R.drawable.main_footer_order);
                    break;
                case 2:
                    vFooter_User_Current.setVisibility(View.INVISIBLE);
                    txtFooter_User_Text.setTextColor(Color.parseColor("#a9a9a9"));
                    imgFooter_User_Icon.setImageResource(R.drawable.main_footer_member);
                    break;
                case 3:
                    vFooter_Serve_Current.setVisibility(View.INVISIBLE);
                    txtFooter_Serve_Text.setTextColor(Color.parseColor("#a9a9a9"));
                    imgFooter_Serve_Icon.setImageResource(R.drawable.main_footer_user);
                    break;
            }
            //设置选中
            switch (ChannelIndex) {
                // Highlighting shows the marker, sets the accent label color and uses the _c icon
                // variant.
                case 0:
                    vFooter_Home_Current.setVisibility(View.VISIBLE);
                    txtFooter_Home_Text.setTextColor(Color.parseColor("#e2582e"));
                    imgFooter_Home_Icon.setImageResource(R.drawable.main_footer_home_c);
                    break;
                case 1:
                    vFooter_Order_Current.setVisibility(View.VISIBLE);
                    txtFooter_Order_Text.setTextColor(Color.parseColor("#e2582e"));
                    imgFooter_Order_Icon.setImageResource(R.drawable.main_footer_order_c);
                    break;
                case 2:
                    vFooter_User_Current.setVisibility(View.VISIBLE);
                    txtFooter_User_Text.setTextColor(Color.parseColor("#e2582e"));
                    imgFooter_User_Icon.setImageResource(R.drawable.main_footer_member_c);
                    break;
                case 3:
                    vFooter_Serve_Current.setVisibility(View.VISIBLE);
                    txtFooter_Serve_Text.setTextColor(Color.parseColor("#e2582e"));
                    imgFooter_Serve_Icon.setImageResource(R.drawable.main_footer_user_c);
                    break;
            }
            // Recorded only after both switches, so the next call knows which tab to reset.
            intLastChannelIndex = ChannelIndex;
        }
    }

    public View vFooter_Order;

    public View vFooter_Home;

    public View vFooter_User;

    public View vFooter_Chat;

    public View vFooter_QRCode;
    public View vFooter_Serve;

    private View vFooter_Order_Current;

    private View vFooter_Home_Current;
    private View vFooter_User_Current;
    private View vFooter_Chat_Current;
    private View vFooter_Serve_Current;

    private TextView txtFooter_Order_Text;

    private TextView txtFooter_Home_Text;
    private TextView txtFooter_User_Text;
    private TextView txtFooter_Chat_Text;
    private TextView txtFooter_Serve_Text;

    private ImageView imgFooter_Order_Icon;
    private ImageView imgFooter_User_Icon;
    private ImageView imgFooter_Chat_Icon;
    private ImageView imgFooter_Home_Icon;
    private ImageView imgFooter_Serve_Icon;
}
