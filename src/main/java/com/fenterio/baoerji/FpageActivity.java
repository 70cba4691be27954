/*
 * Shows a splash layout, waits two seconds on a worker thread, then opens MainActivity and closes
 * itself; destroying the activity during that wait interrupts it so MainActivity is never opened.
 */
package com.fenterio.baoerji;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class FpageActivity extends AppCompatActivity {
    private Thread thread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fpage);
        initview();
    }

    // 离开时不再打开主页
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting makes the pending sleep throw InterruptedException, so the catch runs
        // instead of startActivity; once the two seconds have passed the interrupt changes
        // nothing.
        thread.interrupt();
    }

    private void initview() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    startActivity(new Intent(FpageActivity.this,MainActivity.class));
                    finish();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
}
