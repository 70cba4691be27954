/*
 * Shows the locally stored songs sorted by the first pinyin letter of each title, with an A–Z plus
 * "#" index bar, a search box, a manage mode for deleting several songs at once, a bottom mini
 * player and a popup playlist. onCreate only finds views and attaches click listeners. Each
 * onResume, through initOper, reloads the songs from BJsqlDBmanager, sorts them and writes them
 * back, rebuilds the adapters and restores the saved song name and artist. The one list object is
 * shared by the song adapter, MusicplayManager, the popup's pmlist and the row positions kept in
 * delist, so any change to it is followed by adapter notifications and, where it matters, a new
 * manager.init call.
 */
package com.fenterio.baoerji.music;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.stuxuhai.jpinyin.PinyinHelper;
import com.fenterio.baoerji.MyApplication;
import com.fenterio.baoerji.R;
import com.fenterio.baoerji.adapter.IndexMadapter;
import com.fenterio.baoerji.adapter.MusicAdapter;
import com.fenterio.baoerji.adapter.QueryshowAdapter;
import com.fenterio.baoerji.adapter.SPmusicAdapter;
import com.fenterio.baoerji.db.BJsqlDBmanager;
import com.fenterio.baoerji.utils.AcManager;
import com.fenterio.baoerji.utils.PreferenceHelper;
import com.fenterio.baoerji.utils.Total;
import com.fenterio.baoerji.utils.ViewInject;
import com.fenterio.baoerji.utils.music.Audio;
import com.fenterio.baoerji.utils.music.MplayState;
import com.fenterio.baoerji.utils.music.MusicService;
import com.fenterio.baoerji.utils.music.MusicplayManager;
import com.fenterio.baoerji.viewholder.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

//播放器页面activity
public class PlayActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

	private String TAG = "PlayActivity";
	private LinearLayout ll_search, delete;
	private RelativeLayout spcot, review;
	private Spinner spin;
	private TextView mang, spsname, spsartist, slenow, tvspnum;
	private CheckBox sleall;
	private PopupWindow popspnow;
	private SPmusicAdapter spadapter;
	private ImageView back, home, spstsp, spnext, splist, spiv, spmodel;
	private EditText search;// 搜索输入栏
	private ImageView ico_search;
	/**
	 * Songs loaded from the database and sorted in place; row positions in lvmusic equal indexes
	 * in this list, which the play and delete paths depend on.
	 */
	private ArrayList<Audio> list;
	private ArrayList<Audio> pmlist;
	private MusicAdapter adapter;
	private IndexMadapter indexAdapter;
	private ArrayList<String> instrlist;
	private ListView lvmusic, lvindex, lvsearch;
	private int indexnow;
	/**
	 * Positions in list of the rows marked for deletion. It is created only when magerAudiolist
	 * enters manage mode, and the select-all and row-check paths expect it to exist by then.
	 */
	private ArrayList<Integer> delist;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initOper is not called here but from onResume, so the list and adapters are rebuilt each
		// time the screen comes back to the front.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play);
		findViews();
		initViews();
		// Total.startTime in onResume and Total.uploadPagetime in onPause bracket each visible
		// period of this page.
		Total.uploadPageshow("3", "1", "", "","","");

	}

	private void findViews() {
		ll_search = (LinearLayout) findViewById(R.id.ll_search);
		delete = (LinearLayout) findViewById(R.id.ll_delete);
		spcot = (RelativeLayout) findViewById(R.id.re_playbtm);
		review = (RelativeLayout) findViewById(R.id.review);
		spin = (Spinner) findViewById(R.id.spin);
		mang = (TextView) findViewById(R.id.btn_mugl);
		spsname = (TextView) findViewById(R.id.tv_sname);
		spsartist = (TextView) findViewById(R.id.tv_sartist);
		sleall = (CheckBox) findViewById(R.id.cb_selectall);
		slenow = (TextView) findViewById(R.id.tv_mgseleted);
		search = (EditText) findViewById(R.id.et_search);
		ico_search = (ImageView) findViewById(R.id.mu_search);
		back = (ImageView) findViewById(R.id.iv_back);
		home = (ImageView) findViewById(R.id.iv_home);
		spstsp = (ImageView) findViewById(R.id.iv_spstsp);
		spnext = (ImageView) findViewById(R.id.iv_spnext);
		splist = (ImageView) findViewById(R.id.iv_splist);
		spiv = (ImageView) findViewById(R.id.iv_spic);
		lvmusic = (ListView) findViewById(R.id.lv_music);
		lvindex = (ListView) findViewById(R.id.lv_indexm);
		lvsearch = (ListView) findViewById(R.id.lv_search);
	}

	private void initViews() {
		ico_search.setOnClickListener(this);
		delete.setOnClickListener(this);
		mang.setOnClickListener(this);
		back.setOnClickListener(this);
		home.setOnClickListener(this);
		spstsp.setOnClickListener(this);
		spnext.setOnClickListener(this);
		splist.setOnClickListener(this);
		sleall.setOnClickListener(this);
		spiv.setOnClickListener(this);
		lvindex.setOnItemClickListener(this);
		lvmusic.setOnItemClickListener(this);
		lvsearch.setOnItemClickListener(this);
	}

	/**
	 * Runs on every onResume. Order matters: sortlist must run before MusicAdapter and
	 * MusicplayManager receive list, so all of them see the same sorted positions.
	 */
	private void initOper() {

		// 本地歌曲列表初始化
		list = BJsqlDBmanager.getIntance(getBaseContext()).queryAll(getBaseContext());
		// 搜索框监听
		search.addTextChangedListener(new TextChangeListener());
		// spin选择
		spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// 音乐列表使用Comparator进行排序
		sortlist();
		// 音乐列表listView初始化
		adapter = new MusicAdapter(PlayActivity.this, list);
		lvmusic.setAdapter(adapter);
		// IndexMadapter索引栏适配器及list集合
		instrlist = new ArrayList<>();
		// Codes 65 to 90 give "A" to "Z", and "#" is appended, giving 27 entries. Index bar
		// position 0 is "A", 25 is "Z" and 26 is "#", the mapping that onItemClick reverses.
		for (int i = 65; i < 91; i++) {
			String t = String.valueOf((char) i).toUpperCase();
			instrlist.add(t);
		}
		instrlist.add("#");
		indexAdapter = new IndexMadapter(instrlist, getBaseContext());
		lvindex.setAdapter(indexAdapter);


		// 初始化播放器列表
		if (!MusicplayManager.checkUI()) {
			Log.e(TAG, "========init=====");
			MusicplayManager manager = MusicplayManager.getInstance(list);
			manager.init(list);
		}
		// Defaults to -1 when nothing is saved. The play button reads it again and starts playback
		// only for a saved index of 0 or more.
		indexnow = PreferenceHelper.readInt(getBaseContext(), "config", "SPCNOWINDEX", -1);
		// The placeholders "歌名" and "歌手" are shown when no song has been saved yet.
		String songname = PreferenceHelper.readString(getBaseContext(), "config", "SPCNOWMNAME", "歌名");
		String songauthor =PreferenceHelper.readString(getBaseContext(), "config", "SPCNOWMAUTHOR", "歌手");
		// 播放器播放的UI显示
		if (MusicplayManager.checkUI()) {
			spstsp.setImageResource(R.mipmap.bjpause);
		} else {
			spstsp.setImageResource(R.mipmap.bjplay);
		}
		spsname.setText(songname);
		spsartist.setText(songauthor);
		// 通过服务回调当前播放的歌曲，刷新播放界面UI
		MyApplication.service.setbackobjectListener(new MusicService.backobjectListener() {
			@Override
			public void backaudio(Audio audio) {
				spCgUI(audio);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		initOper();
		Total.startTime();
	}

	// 下首歌播放时当前播放器UI刷新
	private void spCgUI(Audio audio) {

		// A null artist is shown as an empty string rather than being passed to setText.
		spsname.setText(audio.getTitle());
		if (audio.getArtist() == null) {
			spsartist.setText("");
		} else {
			spsartist.setText(audio.getArtist());
		}

		Log.e(TAG, "=========" +audio.getAlbum() + "===" + audio.getArtistKey()+ "=" + audio.getComposer() + "=" + audio.getMimeType()
				+ "=" + audio.getDisplayName() + "==" + audio.getAlbumKey() + "===" + audio.getTitleKey() + "==");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.iv_home:
				// The activity adds itself to AcManager.list before finishall so that it is closed
				// along with the others.
				AcManager.list.add(this);
				AcManager.finishall();
				break;
			case R.id.iv_spic:
				Intent spintent = new Intent(PlayActivity.this, MusicSpnowActivity.class);
				startActivity(spintent);
				AcManager.list.add(this);
				break;
			case R.id.iv_splist:
				// The popup toggles. Each time it opens, popSpnowInit builds a new PopupWindow and
				// replaces the old reference.
				if (popspnow != null) {
					if (popspnow.isShowing()) {
						popspnow.dismiss();
					} else {
						popSpnowInit();
					}
				} else {
					popSpnowInit();
				}
				break;
			case R.id.iv_spnext:
				MusicplayManager manager1 = MusicplayManager.getInstance(list);
				manager1.next();
				break;
			case R.id.iv_spstsp:
				// When checkUI() is true this button pauses. Otherwise it resumes from the saved
				// index and does nothing if none was saved.
				if (MusicplayManager.checkUI()) {
					MusicplayManager manager = MusicplayManager.getInstance(list);
					manager.pause();
					spstsp.setImageResource(R.mipmap.bjplay);
				} else {
					indexnow = PreferenceHelper.readInt(getBaseContext(), "config", "SPCNOWINDEX", -1);
					if (indexnow >= 0) {
						MusicplayManager manager = MusicplayManager.getInstance(list);
						manager.start(indexnow);
						spstsp.setImageResource(R.mipmap.bjpause);
					}
				}
				break;
			case R.id.mu_search:
				spin.setVisibility(View.GONE);
				ico_search.setVisibility(View.GONE);
				ll_search.setVisibility(View.VISIBLE);
				mang.setText("取消");
				break;
			case R.id.btn_mugl:
				magerAudiolist();
				break;
			case R.id.cb_selectall:
				// Select-all refills delist with every index. For example, 5 songs give
				// [0,1,2,3,4] and the label "已选5首". Clearing first keeps rows that were checked by
				// hand from being counted twice.
				if (sleall.isChecked()) {
					// 先清空已单独选中的项，避免重复计入
					delist.clear();
					for (int i = 0; i < list.size(); i++) {
						delist.add(i);
					}
					adapter.setCheckAll(true);
					slenow.setText("已选" + delist.size() + "首");
				} else {
					delist.clear();
					adapter.setCheckAll(false);
					adapter.setSignlist(delist);
					slenow.setText("已选" + delist.size() + "首");
				}
				break;
			case R.id.ll_delete:
				// Positions are turned into Audio objects before anything is removed, because
				// removing by index would shift later positions and delete the wrong songs.
				ArrayList<Audio> deletelist = new ArrayList<>();
				for (int i = 0; i < delist.size(); i++) {
					Audio audio = list.get(delist.get(i));
					deletelist.add(audio);
				}
				BJsqlDBmanager audioDB = BJsqlDBmanager.getIntance(getApplicationContext());
				boolean isok = audioDB.delete(deletelist);
				// On failure the screen stays in manage mode with the selection kept.
				if (!isok) {
					Log.e(TAG, "删除失败");
					break;
				} else {
					list.removeAll(deletelist);
					sortlist();
					adapter.notifyDataSetChanged();
					// Still in manage mode with slenow shown, so this call takes the exit-manage
					// branch and clears delist.
					magerAudiolist();
				}
				break;

			case R.id.spmodel:
				MusicplayManager manager2 = MusicplayManager.getInstance(list);

				// Cycles the play mode by adding one to the current type and wrapping to RECYLE
				// once it passes RECICLEONE. Any result that is neither RECICLEONE nor RECYLE is
				// applied as SPRANDOM.
				int model = manager2.getType();
				model++;
				if (model > MplayState.RECICLEONE) {
					model = MplayState.RECYLE;
				}
				if (model == MplayState.RECICLEONE) {
					spmodel.setImageResource(R.mipmap.spone);
					manager2.chType(MplayState.RECICLEONE);
					ViewInject.toast(getBaseContext(), "单曲循环");
				} else if (model == MplayState.RECYLE) {
					spmodel.setImageResource(R.mipmap.sporder);
					manager2.chType(MplayState.RECYLE);
					ViewInject.toast(getBaseContext(), "顺序播放");
				} else {
					spmodel.setImageResource(R.mipmap.spmess);
					manager2.chType(MplayState.SPRANDOM);
					ViewInject.toast(getBaseContext(), "随机播放");
				}
				break;
			default:
				break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ViewHolder holder;
		switch (parent.getId()) {
			// 歌名列表
			case R.id.lv_music:
				// In manage mode a tap toggles the row's checkbox instead of playing the song.
				if (adapter.isCandelete()) {
					holder = (ViewHolder) view.getTag();

					if (holder.cb.isChecked()) {
						holder.cb.setChecked(false);
						// The cast to Integer makes remove drop the value. For position 3 it
						// removes the entry equal to 3, not the element at index 3.
						delist.remove((Integer) position);
					} else {
						holder.cb.setChecked(true);
						delist.add(position);
					}
					adapter.setSignlist(delist);
					slenow.setText("已选" + delist.size() + "首");
				} else {
					// The manager is re-initialised with list before starting, so the tapped row
					// position points at the same song inside the player.
					MusicplayManager manager = MusicplayManager.getInstance(list);
					manager.init(list);
					manager.start(position);
					spstsp.setImageResource(R.mipmap.bjpause);
				}
				break;
			// 索引栏列表
			case R.id.lv_indexm:
				// The adapter's map goes from an index letter to the first row with that letter.
				// For position + 65, tapping position 2 gives "C".
				Map<String, Integer> map = adapter.getIndexmap();
				String index = String.valueOf((char)(position+65));
				if (position == 26) {
					index = "#";
				}
				boolean isfound = true;
				Log.e(TAG, "MAP====," + map + "===,index====" + index);
				// Steps forward to the next entry that has songs. For example, tapping "C" with no
				// C titles but some D titles scrolls to the first D row. Position 26 maps to "#".
				// Past that nothing matches, isfound becomes false and the list does not scroll.
				while (!map.containsKey(index)) {
					position++;
					index = String.valueOf((char)(position+65));
					if (position == 26) {
						index = "#";
						continue;
					} else {
						// Position 27 tries one more key, the character after "Z" plus one, before
						// position 28 ends the search with isfound false.
						if (position > 27) {
							isfound = false;
							break;
						} else {
							continue;
						}
					}
				}
				if (isfound) {
					int pos = map.get(index);
					lvmusic.setSelection(pos);
					indexAdapter.notifyDataSetChanged();
					// Only the tapped index row is highlighted. The notify call above redraws the
					// others first.
					view.setBackgroundColor(getResources().getColor(R.color.lan2));
				}
				break;
			// 搜索结果：播放该歌曲在list中的位置（已从列表移除的不播放）
			case R.id.lv_search:
				// indexOf relies on Audio.equals, so the search result must compare equal to an
				// entry of list to be played.
				int found = list.indexOf(parent.getItemAtPosition(position));
				if (found >= 0) {
					MusicplayManager searchmanager = MusicplayManager.getInstance(list);
					searchmanager.init(list);
					searchmanager.start(found);
					spstsp.setImageResource(R.mipmap.bjpause);
				}
				break;
			// 点击歌曲进行播放
			case R.id.lvspnow:
				// pmlist is the same object as list, so a popup row position is also the song's
				// index in list.
				MusicplayManager manager = MusicplayManager.getInstance(pmlist);
				manager.init(pmlist);
				manager.start(position);
				spstsp.setImageResource(R.mipmap.bjpause);
				break;

			default:
				break;
		}

	}

	// 本地歌曲列表排序
	private void sortlist() {
		// Sorts by the key from getIndexAlpha. Collections.sort is stable, so songs that share a
		// letter keep their previous relative order.
		Collections.sort(list, new Comparator<Audio>() {

			@Override
			public int compare(Audio lhs, Audio rhs) {
				String index1 = getIndexAlpha(lhs);
				String index2 = getIndexAlpha(rhs);
				return index1.compareTo(index2);
			}
		});
		// The stored rows are then replaced with the sorted list, meaning every resume and every
		// delete rewrites the whole table.
		BJsqlDBmanager audiodb = BJsqlDBmanager.getIntance(getApplicationContext());
		audiodb.deleteAll();
		audiodb.addAll(getBaseContext(), list);
	}
	// 管理列表UI变化及模块选择
	private void magerAudiolist() {
		// 进入管理UI并初始化选择集合
		if ("管理".equals(mang.getText().toString())) {
			sleall.setVisibility(View.VISIBLE);
			slenow.setVisibility(View.VISIBLE);
			delete.setVisibility(View.VISIBLE);
			spcot.setVisibility(View.INVISIBLE);
			spin.setVisibility(View.GONE);
			ico_search.setVisibility(View.GONE);
			mang.setText("取消");
			adapter.setCandelete(true);
			// A new, empty selection is made on every entry into manage mode.
			delist = new ArrayList<>();
			// 退出管理UI
		} else if (slenow.isShown()) {
			sleall.setVisibility(View.GONE);
			spcot.setVisibility(View.VISIBLE);
			delete.setVisibility(View.GONE);
			slenow.setVisibility(View.GONE);
			spin.setVisibility(View.VISIBLE);
			ico_search.setVisibility(View.VISIBLE);
			mang.setText("管理");
			adapter.setCandelete(false);
			adapter.setCheckAll(false);
			delist.clear();
			// 退出搜索UI
		} else {
			spin.setVisibility(View.VISIBLE);
			delete.setVisibility(View.GONE);
			slenow.setVisibility(View.GONE);
			ll_search.setVisibility(View.GONE);
			ico_search.setVisibility(View.VISIBLE);
			mang.setText("管理");
			contorlvUI(false);
		}
	}
	// listview切换
	private void contorlvUI(boolean show) {
		if(show){
			lvsearch.setVisibility(View.VISIBLE);
			lvmusic.setVisibility(View.GONE);
			lvindex.setVisibility(View.GONE);
		}else{
			lvsearch.setVisibility(View.GONE);
			lvmusic.setVisibility(View.VISIBLE);
			lvindex.setVisibility(View.VISIBLE);
		}
	}

	// 查询搜索栏
	class TextChangeListener implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Queries the database on every text change and installs a new QueryshowAdapter,
			// switching to the result list even when the text becomes empty.
			BJsqlDBmanager audioDB = BJsqlDBmanager.getIntance(getApplicationContext());
			ArrayList<Audio> queryList = audioDB.queryfrDB(getApplicationContext(), s.toString());
			QueryshowAdapter queryshowAdapter = new QueryshowAdapter(getBaseContext(),queryList);
			lvsearch.setAdapter(queryshowAdapter);
			contorlvUI(true);

		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}

	// 播放器播放列表弹框出现
	private void popSpnowInit() {
		// The window is dimmed to 0.7 alpha while the popup is open, and the dismiss listener sets
		// it back to 1.
		final WindowManager.LayoutParams params = getWindow().getAttributes();
		// 背景灰化
		params.alpha = 0.7f;
		getWindow().setAttributes(params);

		// 加载popupwindow布局view，加载控件
		View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.popmulist, null);
		spmodel = (ImageView) view.findViewById(R.id.spmodel);
		tvspnum = (TextView) view.findViewById(R.id.tvspnum);
		ListView lvnpnow = (ListView) view.findViewById(R.id.lvspnow);

		// popupwindow初始化操作,如button点击等操作
		spmodel.setOnClickListener(this);
		lvnpnow.setOnItemClickListener(this);
		popOpera(spmodel, lvnpnow);

		// 设置popupwindow弹出动作

		popspnow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, 650, true);
		popspnow.setBackgroundDrawable(new BitmapDrawable());

		int[] location = new int[2];
		spcot.getLocationOnScreen(location);
		// The popup's bottom edge is placed on the top of the mini player bar. For a bar at y =
		// 1700 the popup is drawn at y = 1050.
		popspnow.showAtLocation(spcot, Gravity.NO_GRAVITY, location[0], location[1] - popspnow.getHeight());

		// 设置其它区域可触摸
		popspnow.setOutsideTouchable(true);
		popspnow.setTouchable(true);
		// 设置popupwindow消失的监听，使用该方法将背景色恢复
		popspnow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.alpha = 1f;
				getWindow().setAttributes(params);
			}
		});

	}

	// popupwindow的初始化及点击等操作
	private void popOpera(final ImageView spmodel, ListView lvnpnow) {

		// Re-initialises the manager with list and shows the icon that matches its current mode.
		// Any type other than RECICLEONE or RECYLE gets the random icon.
		MusicplayManager manager = MusicplayManager.getInstance(list);
		manager.init(list);
		int type = manager.getType();
		if(type==MplayState.RECICLEONE){
			spmodel.setImageResource(R.mipmap.spone);
		}else if(type==MplayState.RECYLE){
			spmodel.setImageResource(R.mipmap.sporder);
		}else{
			spmodel.setImageResource(R.mipmap.spmess);
		}
		// pmlist is the same object as list, not a copy, so removing a row from the playlist also
		// removes it from the list behind lvmusic, whose adapter is told.
		pmlist = list;
		spadapter = new SPmusicAdapter(getBaseContext(), pmlist);
		tvspnum.setText("播放列表（" + pmlist.size() + "）");
		lvnpnow.setAdapter(spadapter);

		// 当点击播放列表的删除时，播放的UI回调
		spadapter.setIndexCurrentClickListener(new SPmusicAdapter.IndexCurrentClickListener() {
			@Override
			public void indexcurrent(int index) {
				// Removing from pmlist also removes the song from list, so both adapters are
				// notified, the count is updated and the manager is re-initialised with the
				// shorter list.
				pmlist.remove(index);
				spadapter.notifyDataSetChanged();
				adapter.notifyDataSetChanged();
				tvspnum.setText("播放列表（" + pmlist.size() + "）");
				MusicplayManager manager = MusicplayManager.getInstance();
				manager.init(pmlist);
			}
		});

	}

	//得到该首歌曲的索引数据
	private String getIndexAlpha(Audio audio) {
		// Takes the first character of the title's short pinyin. For example, "nh" gives "N".
		String muname = audio.getTitle();
		char index = PinyinHelper.getShortPinyin(muname).charAt(0);
		String currentindex = String.valueOf(index).toUpperCase();
		// Anything that is not an ASCII letter, such as a title starting with "1", maps to "|".
		// Its code 124 is greater than that of "Z", so these songs sort after every letter.
		if (index < 'A' || (index > 'Z' && index < 'a') || index > 'z') {
			currentindex = "|";
		}
		return currentindex;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume sets the listener again.
		MyApplication.service.setbackobjectListener(null);
		Total.uploadPagetime("3", "1", "", "","","");
	}


}
