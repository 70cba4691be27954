/*
 * Settings screen with a push toggle, three rows that open help, feedback and about pages in
 * BrowserActivity, a back arrow and a logout button. findViews fills the fields and initViews then
 * makes this activity the click listener for every clickable view and loads the toggle state.
 * Logout starts a sign-out request on a background thread, clears the user through
 * UserConfig.exit, then closes activities through AcManager. Total records one page view when the
 * screen is created and measures the time it is visible between onResume and onPause, both under
 * module "5".
 */
package com.fenterio.baoerji.my;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.fenterio.baoerji.BrowserActivity;
import com.fenterio.baoerji.R;
import com.fenterio.baoerji.config.UserConfig;
import com.fenterio.baoerji.utils.AcManager;
import com.fenterio.baoerji.utils.PreferenceHelper;
import com.fenterio.baoerji.utils.Total;
import com.fenterio.baoerji.utils.XHttp;

import java.util.HashMap;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView iv_back;// 返回
    private ToggleButton tb_ts;// 推送
    private Button mexituser;
    private RelativeLayout mhelp;  //使用帮助
    private RelativeLayout mbugback;  //反馈问题
    private RelativeLayout mcominfo;  //关于公司

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Order matters: initViews dereferences the fields findViews fills, so swapping the two
        // calls gives a NullPointerException.
        this.findViews();
        this.initViews();
        // Module "5" is not "1", so Total sends only userId, module and wpage "1" and ignores the
        // empty strings.
        Total.uploadPageshow("5","1","","","","");
    }

    private void initViews() {
        iv_back.setOnClickListener(this);
        mhelp.setOnClickListener(this);
        mbugback.setOnClickListener(this);
        mcominfo.setOnClickListener(this);
        mexituser.setOnClickListener(this);
        // Shows the stored state; push is on until the user turns it off.
        tb_ts.setChecked(PreferenceHelper.readBoolean(getBaseContext(), "config", "noticeshow", true));
        // The listener is attached after setChecked, so loading the stored value does not write it
        // straight back.
        tb_ts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both branches store isChecked in "config" under "noticeshow", the same key
                // initViews reads on the next visit.
                if (isChecked) {
                    PreferenceHelper.write(getBaseContext(), "config", "noticeshow", true);
                } else {
                    PreferenceHelper.write(getBaseContext(), "config", "noticeshow", false);
                }
            }
        });
    }

    private void findViews() {
        iv_back = (ImageView) this.findViewById(R.id.iv_back);
        tb_ts = (ToggleButton) this.findViewById(R.id.tb_ts);
        mexituser= (Button) this.findViewById(R.id.btn_ok);
        mhelp= (RelativeLayout) this.findViewById(R.id.re_shiyongbz);
        mbugback= (RelativeLayout) this.findViewById(R.id.re_yijianback);
        mcominfo= (RelativeLayout) this.findViewById(R.id.re_aboutcom);
    }

    @Override
    public void onClick(View v) {
        // One Intent is built per click, but only the three browser rows use it, each with its own
        // "URL" extra.
        Intent intent=new Intent(this, BrowserActivity.class);
        switch (v.getId()) {
            case R.id.iv_back:
                this.finish();
                break;
            case R.id.btn_ok:
                // exit() runs before UserConfig.exit so that it captures the user id before that
                // id is cleared; the request itself goes out later on its own thread.
                exit();
                UserConfig.exit(getBaseContext());
                // Adds this screen to AcManager.list right before finishall is called on that
                // list.
                AcManager.list.add(this);
                AcManager.finishall();
                break;
            case R.id.re_shiyongbz:
                intent.putExtra("URL","http://www.app-host.example/m/help");
                startActivity(intent);
                break;
            case R.id.re_yijianback:
                intent.putExtra("URL","http://www.app-host.example/m/feedback");
                startActivity(intent);
                break;
            case R.id.re_aboutcom:
                intent.putExtra("URL","http://www.app-host.example/m/about");
                startActivity(intent);
                break;
        }

    }
    private void exit(){
        // Read now: UserConfig.exit clears the member before the thread runs.
        final int uid = UserConfig.userId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("uid", "" + uid);
                // clientid is read when the thread runs, not when exit() is called.
                params.put("clientid", UserConfig.clientid);
                try {
                    XHttp.postnoback("http://www.app-host.example/api/member/signout", params);

                } catch (Exception e) {
                    // A failed request is only printed; the local logout above goes ahead whatever
                    // the server answers.
                    e.printStackTrace();
                }
            }
        }).start();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Zeroes Total's seconds counter and starts it; onPause stops it and uploads the count.
        Total.startTime();

    }
    @Override
    protected void onPause() {
        super.onPause();
        // Stops the counter and sends the seconds since the last onResume under module "5".
        Total.uploadPagetime("5","1","","","","");
    }
}
