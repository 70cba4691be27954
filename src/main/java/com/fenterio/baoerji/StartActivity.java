/*
 * Splash screen. On each resume it opens the guide on a first run; otherwise it waits two seconds
 * on a background thread, then opens MainActivity and finishes. Pausing interrupts the wait, so
 * leaving the screen does not open the main screen, and returning starts the delay again.
 */
package com.fenterio.baoerji;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fenterio.baoerji.utils.PreferenceHelper;

public class StartActivity extends AppCompatActivity {
    private Thread thread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fpage);
    }

    private void tomain() {
        // The default true means a missing flag counts as a first run; nothing here writes the
        // flag.
        boolean isfirst =PreferenceHelper.readBoolean(this,"config","isFirstOpen",true);
        Intent fintent=new Intent();
        if (isfirst) {
            // This screen is not finished here, so it stays beneath the guide screen.
            fintent.setClass(this, GudieActivity.class);
            startActivity(fintent);
        } else {
            initview();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        tomain();
    }

    // 离开或暂停时不再打开主页，回来时onResume重新计时
    @Override
    protected void onPause() {
        super.onPause();
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void initview() {
        thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // An interrupt from onPause during the sleep goes to the catch block, which
                    // skips both startActivity and finish.
                    Thread.sleep(2000);
                    startActivity(new Intent(StartActivity.this,MainActivity.class));
                    finish();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
}
