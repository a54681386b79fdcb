/*
 * Settings menu whose entries open other screens: the race list, the user's basket, liberation and
 * about. initView must run before initUI and listeners, because both use the views it looks up.
 * initUI shows the global basketing and liberation cards only for user type 1.
 */
package com.valtemex.ppa.ppa.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.utility.PPAPreference;
import com.valtemex.ppa.ppa.utility.PPAUtility;

public class SettingsActivity extends AppCompatActivity {
    TextView txtBasketing,txtGlobalBasketing,txtnotification,txtliberation,txttitle,txtAbout;
    Context mContext;
    ImageView imgback;
    String usertype;
    CardView globalBasketingCard,liberationcard,myNotification,myBasketingCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initView();
        initUI();
        setCustomfonts();
        listeners();
    }

    private void initUI() {
        mContext=this;
        // The user type is stored in preferences as a string and compared with 1, ignoring case.
        // For any other type, the two cards keep the visibility the layout gives them.
        usertype=PPAPreference.getSharedInstance().getpreferenceString("kUserType");
        if(usertype.equalsIgnoreCase("1")){
            globalBasketingCard.setVisibility(View.VISIBLE);
            liberationcard.setVisibility(View.VISIBLE);
        }
    }

    private void listeners() {
        // The global basketing entry opens the race list screen.
        txtGlobalBasketing.setOnClickListener(view -> startActivity(new Intent(mContext, RaceList.class)));

        txtBasketing.setOnClickListener(view -> startActivity(new Intent(mContext, MyBasketActivity.class)));

        // The notification entry does nothing when tapped.
        txtnotification.setOnClickListener(view -> { });

        txtliberation.setOnClickListener(view -> startActivity(new Intent(mContext, LiberationActivity.class)));

        imgback.setOnClickListener(view -> finish());
        txtAbout.setOnClickListener(view -> startActivity(new Intent(mContext, AboutActivity.class)));
    }
    private void setCustomfonts() {
        // Regular Poppins goes to four menu entries and bold to the title; the liberation entry
        // keeps the font from the layout.
        PPAUtility.setFontName(this,txtBasketing,"Poppins_Regular.ttf");
        PPAUtility.setFontName(this,txtGlobalBasketing,"Poppins_Regular.ttf");
        PPAUtility.setFontName(this,txtnotification,"Poppins_Regular.ttf");
        PPAUtility.setFontName(this,txttitle,"Poppins_Bold.ttf");
        PPAUtility.setFontName(this,txtAbout,"Poppins_Regular.ttf");

    }
    private void initView() {
        txtBasketing= findViewById(R.id.tv_userBasketing);
        txtAbout= findViewById(R.id.tv_about);
        txtGlobalBasketing= findViewById(R.id.tv_globalBasketing);
        txtnotification= findViewById(R.id.tv_notification);
        txtliberation= findViewById(R.id.tv_liberation);
        txttitle= findViewById(R.id.tv_title);
        imgback= findViewById(R.id.iv_back);
        globalBasketingCard= findViewById(R.id.card2);
        myBasketingCard= findViewById(R.id.card1);
        liberationcard= findViewById(R.id.card3);
        myNotification= findViewById(R.id.card4);

    }
}
