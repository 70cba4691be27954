/*
 * Presents a three-page swipeable introduction whose page indicator is a RadioGroup kept in step
 * with the ViewPager. addview must fill list before the adapter is built from it. The button on
 * the last page records in the "config" preferences that the introduction was seen, then closes
 * the screen.
 */
package com.fenterio.baoerji;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenterio.baoerji.adapter.GudieViewPageradapter;
import com.fenterio.baoerji.utils.PreferenceHelper;

import java.util.ArrayList;

public class GudieActivity extends AppCompatActivity {
    private ViewPager vp_guide;
    private ArrayList<View> list;
    private GudieViewPageradapter adapter;
    private RadioGroup rg_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gudie);
        vp_guide = (ViewPager) findViewById(R.id.vp_guide);
        rg_btn = (RadioGroup) findViewById(R.id.rg_btn);
        list = new ArrayList<>();
        addview();
        adapter = new GudieViewPageradapter(list);
        vp_guide.setAdapter(adapter);
        vp_guide.setCurrentItem(0);
        //设置引导页标识
        ((RadioButton)rg_btn.getChildAt(0)).setChecked(true);
        //跟随viewpage改变
        vp_guide.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // The child index is used as the page index, so the RadioGroup needs a RadioButton at
            // each of positions 0 to 2; checking one inside the group unchecks the one before.
            @Override
            public void onPageSelected(int position) {
                (( RadioButton) rg_btn.getChildAt(position)).setChecked(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void addview() {
        View v1 = getLayoutInflater().inflate(R.layout.guide1, null);
        View v2 = getLayoutInflater().inflate(R.layout.guide2, null);
        View v3 = getLayoutInflater().inflate(R.layout.guide3, null);
        Button btn= ( Button ) v3.findViewById(R.id.btn_go);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores isFirstOpen as false in the "config" preference file, then finishes,
                // returning to whichever screen started this one.
                PreferenceHelper.write(getBaseContext(),"config","isFirstOpen",false);
                finish();
            }
        });
        // The explicit indices fix the page order: guide1, guide2 and guide3 become positions 0, 1
        // and 2, which the indicator listener relies on.
        list.add(0,v1);
        list.add(1,v2);
        list.add(2,v3);
    }
}
