/*
 * Opened from BjdetailActivity's iv_ask button. Back closes only this screen, while home hands the
 * tracked activities to AcManager.finishall. A page view is reported on creation, and page timing
 * is bracketed by Total.startTime in onResume and Total.uploadPagetime in onPause.
 */
package com.fenterio.baoerji.baoji;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.fenterio.baoerji.R;
import com.fenterio.baoerji.utils.AcManager;
import com.fenterio.baoerji.utils.Total;

public class BjpaceActivity extends AppCompatActivity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bjpace);
        findViews();
        Total.uploadPageshow("2","1","","","","");
    }

    private void findViews() {
        ImageView ivback = (ImageView) findViewById(R.id.iv_back);
        ImageView ivhome = (ImageView) findViewById(R.id.iv_home);

        ivback.setOnClickListener(this);
        ivhome.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_home:
                // Adds itself before finishall, so it is closed along with BjdetailActivity, which
                // added itself when it opened this screen.
                AcManager.list.add(this);
                AcManager.finishall();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Total.startTime();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Total.uploadPagetime("2","1","","","","");
    }
}
