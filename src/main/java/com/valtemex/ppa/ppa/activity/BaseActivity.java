/*
 * Main screen holding five fragments in a ViewPager, with a TabLayout whose icons and labels come
 * from two parallel resource arrays. A menuFragment extra of favoritesMenuItem sets a flag that
 * makes the pager open on the Result tab instead of Home. Back returns to the first tab before it
 * finishes the activity. Each resume checks whether location is enabled and, if not, calls
 * PPAStoreRoom.locationShow.
 */
package com.valtemex.ppa.ppa.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.valtemex.ppa.ppa.FragmentBottomPager.FragmentGallery;
import com.valtemex.ppa.ppa.FragmentBottomPager.FragmentHome;
import com.valtemex.ppa.ppa.FragmentBottomPager.FragmentLoftUpdate;
import com.valtemex.ppa.ppa.FragmentBottomPager.FragmentMember;
import com.valtemex.ppa.ppa.FragmentBottomPager.FragmentResult;
import com.valtemex.ppa.ppa.PPAStoreRoom;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.activity.base.PPAActivity;
import com.valtemex.ppa.ppa.adapter.BaseActivityFragmentAdapter;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends PPAActivity {

    TabLayout tabLayout;
    ViewPager myViewPager;
    TextView txtGallery, txtResult, txtFanicer, txtLoft, txtHome;
    boolean isfromnotification = false;


    /**
     * IconResID and IconTxt are read pairwise by index, and their order must match the fragment
     * order in setViewPager (Home, Loft, Gallery, Fanciers, Result); the loop runs over
     * IconResID.length, so the adapter needs at least five pages.
     */
    int[] IconResID = {R.drawable.selector_one, R.drawable.selector_two, R.drawable.selector_three,
            R.drawable.selector_four, R.drawable.selector_five};


    int[] IconTxt = {R.string.nav_home, R.string.nav_Loft, R.string.nav_gallery,
            R.string.nav_fanciers, R.string.nav_result};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // Runs before setViewPager because it sets isfromnotification, which decides the starting
        // page.
        checknotification();
        intiView();
        setViewPager();
        // setupWithViewPager creates one tab per adapter page, so it must come after setViewPager
        // and before setTabLayoutIcon, whose getTabAt calls need those tabs to exist.
        tabLayout.setupWithViewPager(myViewPager);
        setTabLayoutIcon();

    }

    private void checknotification() {
        String action = getIntent().getStringExtra("menuFragment");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Only the exact extra value favoritesMenuItem sets the flag; any other non-null value
        // leaves it false.
        if (action != null) {
            if (action.equals("favoritesMenuItem")) {
                Fragment newFragment = new FragmentResult();
                ft.replace(android.R.id.content, newFragment);
                isfromnotification = true;
            }
        } else {
            Fragment newFragment = new FragmentHome();
            ft.replace(android.R.id.content, newFragment);
        }
    }

    private void intiView() {
        myViewPager = findViewById(R.id.myViewPager);
        tabLayout = findViewById(R.id.TabLayout);
    }

    @SuppressLint("ResourceAsColor")
    private void setTabLayoutIcon() {
        for (int i = 0; i < IconResID.length; i++) {
            tabLayout.getTabAt(i).setIcon(IconResID[i]);
            tabLayout.getTabAt(i).setText(IconTxt[i]);
        }
    }

    private void setViewPager() {
        myViewPager.beginFakeDrag();

        List<Fragment> list = new ArrayList<>();
        Fragment fragmentHome = new FragmentHome();
        Fragment fragmentloft = new FragmentLoftUpdate();
        Fragment fragmengallary = new FragmentGallery();
        Fragment fragmentfanicer = new FragmentMember();
        Fragment fragmentResult = new FragmentResult();
        list.add(fragmentHome);
        list.add(fragmentloft);
        list.add(fragmengallary);
        list.add(fragmentfanicer);
        list.add(fragmentResult);

        BaseActivityFragmentAdapter adapter = new BaseActivityFragmentAdapter(
                getSupportFragmentManager(), list);
        myViewPager.setAdapter(adapter);
        if (isfromnotification) {
            // Index 4 is fragmentResult, the fifth entry added to the list above.
            myViewPager.setCurrentItem(4);
        }
    }

    @Override
    public void onBackPressed() {

        // From any tab other than Home, back jumps to Home; only on Home does it close the
        // activity.
        if (myViewPager.getCurrentItem() != 0) {
            myViewPager.setCurrentItem(0);
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checking on every resume repeats the location check each time the screen comes back, for
        // example after leaving the app and returning.
        checkLocationEnabled();

    }

    private void checkLocationEnabled() {

        if (!PPAStoreRoom.isLocationEnabled(this)) {
            PPAStoreRoom.locationShow(this, true);
        }

    }

}
