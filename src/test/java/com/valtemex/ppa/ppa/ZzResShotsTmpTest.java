package com.valtemex.ppa.ppa;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;

import com.valtemex.ppa.ppa.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZzResShotsTmpTest {
    @Test
    public void shots() throws Exception {
        Activity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View v = LayoutInflater.from(a).inflate(R.layout.activity_base, null);
        TabLayout t = v.findViewById(R.id.TabLayout);
        int[] ic = {R.drawable.selector_one, R.drawable.selector_two, R.drawable.selector_three, R.drawable.selector_four, R.drawable.selector_five};
        int[] tx = {R.string.nav_home, R.string.nav_Loft, R.string.nav_gallery, R.string.nav_fanciers, R.string.nav_result};
        for (int i = 0; i < 5; i++) t.addTab(t.newTab().setIcon(ic[i]).setText(tx[i]), i == 1);
        v.measure(View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 540, 960);
        Bitmap b = Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFFFFFFFF);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/shots/base_tabs.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
}
