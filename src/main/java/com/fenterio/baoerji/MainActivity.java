/*
 * Main screen built around a circular menu of five entries: tapping an entry opens the matching
 * screen, and when the menu comes to rest the icon view shows a server-provided picture for the
 * entry it stopped on. On creation it initialises the push SDK, wires up the menu and starts a
 * background thread that fetches the menu picture entries. Each entry is posted through mhandler,
 * so Imglist is only ever appended on the main thread. Every resume rereads the stored user id
 * and, if the user is logged in, refreshes the user data in the background; failures come back
 * through the same handler. The resulting userId decides whether the "my" entry asks for a login
 * first.
 */
package com.fenterio.baoerji;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;

import com.igexin.sdk.PushManager;
import com.fenterio.baoerji.baoji.BaojiActivity;
import com.fenterio.baoerji.config.Config;
import com.fenterio.baoerji.config.UserConfig;
import com.fenterio.baoerji.getui.SGTIntentService;
import com.fenterio.baoerji.music.MusicActivity;
import com.fenterio.baoerji.my.MsgActivity;
import com.fenterio.baoerji.my.MyActivity;
import com.fenterio.baoerji.utils.AsyncImgLoader;
import com.fenterio.baoerji.utils.PreferenceHelper;
import com.fenterio.baoerji.utils.ViewInject;
import com.fenterio.baoerji.utils.XHttp;
import com.fenterio.baoerji.views.CircleMenuLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private CircleMenuLayout mCircleMenuLayout;
    private ImageView micon;
    /**
     * Becomes true once the first picture entry has arrived; until then menupicok does nothing.
     */
    private boolean ispic;
    private Map<String, String> params;

    /**
     * Index i of the three menu arrays describes the same entry, and turntoAct uses the same index
     * order: 0 news, 1 earphone burn-in, 2 music, 3 shop, 4 my.
     */
    private String[] mItemTexts = new String[]{"资讯", "煲耳机", "音乐 ", "商城",
            "我的"};
    private int[] mItemImgs = new  int[]{R.mipmap.ico_news_off,
            R.mipmap.ico_bj_off, R.mipmap.ico_music_off,
            R.mipmap.ico_shop_off, R.mipmap.ico_my_off};
    /**
     * Highlighted icons, in the same order as mItemImgs.
     */
    private int[] mItemImgsA = new int[]{R.mipmap.ico_news_on,
            R.mipmap.ico_bj_on, R.mipmap.ico_music_on,
            R.mipmap.ico_shop_on, R.mipmap.ico_my_on};
    /**
     * Picture entries with "name" and "src" keys, kept in the order the server lists them;
     * position i is used for menu entry i.
     */
    private ArrayList<HashMap<String, String>> Imglist;

    /**
     * 0 means not logged in; refreshed from preferences on every resume.
     */
    private int userId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        PushManager.getInstance().initialize(this.getApplicationContext());
        PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), SGTIntentService.class);
        findViews();
        initViews();
        initOper();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getUserInfo();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the login screen that turntoAct starts are handled. Result code
        // Config.LoginAct continues to the personal page the user asked for, 6 opens
        // BaojiActivity, and any other code is ignored.
        if (requestCode == Config.MainAct) {
            switch (resultCode) {
                case Config.LoginAct:
                    startActivity(new Intent(this, MyActivity.class));
                    break;

                case 6:
                    startActivity(new Intent(this, BaojiActivity.class));
                    break;
            }
        }
    }

    /**
     * Receives background results on the main thread: what 1 carries one picture entry map in obj,
     * and what 2 means the user refresh failed and shows a toast.
     */
    private Handler mhandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    // 菜单图片在主线程加入列表
                    Imglist.add((HashMap<String, String>) msg.obj);
                    ispic = true;
                    break;
                case 2:
                    ViewInject.toast(getBaseContext(), "更新用户信息失败");
                    break;
            }
        }

        ;
    };

    private void findViews() {
        mCircleMenuLayout = (CircleMenuLayout) findViewById(R.id.ciclemenu);
        micon = (ImageView) findViewById(R.id.iv_icon);
    }

    private void initViews() {
        params = new HashMap<>();

        // Off icons, labels and on icons are passed together, so all three arrays must have the
        // same length.
        mCircleMenuLayout.setMenuItemIconsAndTexts(mItemImgs, mItemTexts, mItemImgsA);
        mCircleMenuLayout
                .setOnMenuItemClickListener(new CircleMenuLayout.OnMenuItemClickListener() {
                    public void itemClick(int pos) {
                        turntoAct(pos);
                    }
                });

        // noFling reports the position the menu came to rest on, and that position indexes
        // Imglist.
        mCircleMenuLayout.setOnScorllListener(new CircleMenuLayout.onScrollListener() {

            @Override
            public void noFling(int pos) {
                menupicok(pos);
            }
        });
    }

    private void initOper() {
        // The list must exist before downloadImgs starts, because the handler appends to it as
        // entries arrive.
        Imglist = new ArrayList<>();
        downloadImgs();
    }

    private void turntoAct(int pos) {
        switch (pos) {
            case 0://资讯
                Intent intent2 = new Intent(this, BrowserActivity.class);
                intent2.putExtra("URL", "http://www.app-host.example/m/news/index");
                startActivity(intent2);
                break;
            case 1://煲耳机
                startActivity(new Intent(this, BaojiActivity.class));
                break;
            case 2://音乐
                startActivity(new Intent(this, MusicActivity.class));
                break;
            case 3://商城
                Intent intent = new Intent(this, BrowserActivity.class);
                intent.putExtra("URL", "http://www.app-host.example/m/mall/index");
                startActivity(intent);
                break;
            case 4://我的
                // With no stored login the login screen is started for a result, so
                // onActivityResult can carry on to the personal page after a successful login.
                if (userId == 0) {
                    startActivityForResult(new Intent(this, LoginActivity.class), Config.MainAct);
                } else {
                    startActivity(new Intent(this, MyActivity.class));
                }
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("MAIN", "=========onNewIntent========" + UserConfig.userId + "======");
        // A pending push opens the message list only for a logged-in user, and only once: the PUSH
        // flag in the "config" preferences is cleared right after MsgActivity starts.
        if (UserConfig.userId > 0) {
            boolean ispush = PreferenceHelper.readBoolean(getBaseContext(), "config", "PUSH", false);
            Log.e("MAIN", "=========onNewIntent====" + ispush + "==========");
            if (ispush) {
                startActivity(new Intent(this, MsgActivity.class));
                PreferenceHelper.write(getBaseContext(), "config", "PUSH", false);
            }
        }
    }

    private void getUserInfo() {
        // The id is stored as a string; the default "0" parses to 0, so a fresh install counts as
        // logged out.
        userId = Integer.parseInt(PreferenceHelper.readString(this, "config_user", "userId", "0"));
        if (userId > 0) {
            // Cached user fields are loaded before the network refresh, so they are available even
            // if the refresh fails.
            UserConfig.read(this);
            updateUser();
        }
    }

    private void updateUser() {
        params.clear();
        params.put("userId",String.valueOf(userId));
        // The copy gives the background request its own map, so a later params.clear() cannot
        // change it mid-request.
        final Map<String, String> userparams = new HashMap<>(params);
        new Thread(new Runnable() {
            @Override
            public void run() {
                XHttp.get("http://www.app-host.example/api/member/index", userparams, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure and an unparsable body both end up as the what 2
                        // toast. A good response is written into UserConfig directly on the
                        // callback thread, without posting any message.
                        mhandler.sendEmptyMessage(2);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            UserConfig.write(MainActivity.this,new JSONObject(response.body().string()));
                        } catch (JSONException e) {
                            mhandler.sendEmptyMessage(2);
                        }
                    }
                });
            }
        }).start();
    }

    private void downloadImgs() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Every element needs both a "name" and a "src" key. A missing key throws,
                    // which ends the loop, but entries already posted are kept.
                    JSONArray jsonarr = XHttp.getJsonArr("http://www.app-host.example/api/config/menu");
                    for (int i = 0; i < jsonarr.length(); i++) {
                        JSONObject object = jsonarr.getJSONObject(i);
                        HashMap<String, String> itempic = new HashMap<>();
                        String pname = object.getString("name");
                        String purl = object.getString("src");
                        itempic.put("name", pname);
                        itempic.put("src", purl);
                        // Posting the entry instead of adding it here keeps every change to
                        // Imglist on the main thread, where menupicok reads it.
                        mhandler.obtainMessage(1, itempic).sendToTarget();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void menupicok(int i) {
        // 服务器给的图片可能少于菜单项
        if (ispic && i < Imglist.size()) {
            // src is appended directly to the site root, so it has to start with a slash.
            final String url = "http://www.app-host.example" + Imglist.get(i).get("src");
            // 只显示最后停下那一项的图片；下载过的图片直接从缓存返回，不再回调
            micon.setTag(url);
            Bitmap bitmap = AsyncImgLoader.newInstance().loadImg(url,
                    new AsyncImgLoader.ImageCallback() {

                        @Override
                        public void imageLoaded(Bitmap bitmap,
                                                String imageUrl) {
                            if (imageUrl.equals(micon.getTag())) {
                                micon.setImageBitmap(bitmap);
                            }
                        }
                    });
            // A bitmap returned at once is the cached case and is shown here; otherwise the result
            // is null and the callback sets the picture later.
            if (bitmap != null) {
                micon.setImageBitmap(bitmap);
            }
        }
    }
}
