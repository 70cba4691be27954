/*
 * Shows the user's nickname, signature and avatar from UserConfig above a seven-item grid, and
 * each grid item opens another screen. initlist turns the parallel arrays strs and imgs into maps
 * keyed "tv" and "img", which GvmyAdapter displays. onResume copies the UserConfig values into the
 * views again, and onClick handles the back, home and avatar taps. Total.startTime and
 * Total.uploadPagetime bracket each visible period of the screen.
 */
package com.fenterio.baoerji.my;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenterio.baoerji.BrowserActivity;
import com.fenterio.baoerji.R;
import com.fenterio.baoerji.adapter.GvmyAdapter;
import com.fenterio.baoerji.config.UserConfig;
import com.fenterio.baoerji.utils.AcManager;
import com.fenterio.baoerji.utils.AsyncImgLoader;
import com.fenterio.baoerji.utils.Total;
import com.fenterio.baoerji.views.RoundImgView;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * 我的界面
 */
public class MyActivity extends AppCompatActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private ImageView iv_back;
	private ImageView iv_home;
	private GridView gv;
	private RoundImgView iv_usertx;
	private TextView username;
	private TextView usersign;
	// gv布局的数据
	private String strs[] = { "我的收藏", "我的耳机", "修改密码", "我的消息", "个人资料",
			"手机绑定", "基本设置" };
	/**
	 * Icons for the grid, paired with strs by index. Both arrays must keep seven entries to match
	 * the loop bound in initlist and the positions handled in onItemClick.
	 */
	private int imgs[] = { R.mipmap.icon_sz, R.mipmap.icon_ej,
			R.mipmap.icon_lock, R.mipmap.icon_xiaoxi, R.mipmap.icon_my,
			R.mipmap.icon_phone, R.mipmap.icon_setting };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my);
		findviews();
		initviews();
		// Empties AcManager.list whenever this screen is created. Later this screen and
		// MyInfoActivity add themselves to it, and the home buttons then call
		// AcManager.finishall().
		AcManager.list.clear();
		Total.uploadPageshow("5", "1", "", "", "", "");
	}

	private void findviews() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_home = (ImageView) findViewById(R.id.iv_home);
		iv_usertx = (RoundImgView) findViewById(R.id.iv_usertx);
		username = (TextView) findViewById(R.id.tv_username);
		usersign = (TextView) findViewById(R.id.tv_usersign);
		gv = (GridView) findViewById(R.id.Gv);
	}

	/**
	 * 初始化视图
	 */
	private void initviews() {
		iv_back.setOnClickListener(this);
		iv_home.setOnClickListener(this);
		iv_usertx.setOnClickListener(this);
		GvmyAdapter adapter = new GvmyAdapter(this, initlist());
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the user sees a nickname, signature or avatar that
		// MyInfoActivity saved into UserConfig on coming back.
		syncuser();
		Total.startTime();
	}

	/**
	 * 同步用户信息
	 */
	private void syncuser() {
		// 昵称
		username.setText(UserConfig.nickname);
		usersign.setText(UserConfig.signature);
		// An empty thumbnail path skips the avatar. Otherwise the view first shows the bitmap that
		// loadImg returns, and the callback replaces it when loading completes.
		if (!"".equals(UserConfig.userHeaderThumb)) {
			// 头像
			final String url = "http://www.app-host.example" + UserConfig.userHeaderThumb;
			iv_usertx.setImageBitmap(AsyncImgLoader.newInstance().loadImg(url,
					new AsyncImgLoader.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap imgBitmap, String loadurl) {
							// Only a bitmap for the URL requested here may replace the avatar.
							if (loadurl.equals(url)) {
								iv_usertx.setImageBitmap(imgBitmap);
							}
						}
					}));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			this.finish();
			break;
		case R.id.iv_home:
			// The screen adds itself first so that finishall acts on it along with every activity
			// already in the list.
			AcManager.list.add(this);
			AcManager.finishall();
			break;
		case R.id.iv_usertx:
			Intent intent = new Intent(this, MyInfoActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化Grideview的数据
	 */
	private LinkedList initlist() {
		LinkedList list = new LinkedList<>();
		// The bound 7 equals the length of strs and imgs. Adding a grid entry means changing both
		// arrays, this bound and the switch in onItemClick.
		for (int i = 0; i < 7; i++) {
			HashMap<String, Object> map = new HashMap<>();
			map.put("tv", strs[i]);
			map.put("img", imgs[i]);
			list.add(map);
		}
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		// The position is the index into strs, so case 0 is the first label and case 6 the last.
		switch (position) {
		case 0:// 我的收藏
			intent.setClass(this, BrowserActivity.class);
			intent.putExtra("URL", "http://www.app-host.example/m/collection");
			break;
		case 1:// 我的耳机
			intent.setClass(this, ErjiActivity.class);
			break;
		case 2:// 修改密码
			intent.setClass(this, ChangepwActivity.class);
			break;
		case 3:// 我的消息
			intent.setClass(this, MsgActivity.class);
			break;
		case 4:// 个人资料
			intent.setClass(this, MyInfoActivity.class);
			intent.putExtra("PWTITLE", "修改密码");
			break;
		case 5:// 手机绑定
			intent.setClass(this, BindnotActivity.class);
			break;
		case 6:// 基本设置
			intent.setClass(this, SettingActivity.class);
			break;
		default:
			break;
		}
		startActivity(intent);
		// Registered only after the next screen is started, so the home button there can also
		// finish this one.
		AcManager.list.add(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Total.uploadPagetime("5", "1", "", "", "", "");
	}

}
