/*
 * Edits the user's profile: nickname, signature, sex, a province, city and district address, and
 * the avatar. submit sends only changed text and address fields on a worker thread. The avatar
 * comes from the camera (then the crop screen) or the album, returns through onActivityResult, and
 * is uploaded by submitpic. Both worker threads post to handler with what set to a handlerKey
 * ordinal. handler dismisses the progress dialog and, on success, saves the values locally and
 * reloads UserConfig. pname, cname and dname hold the spinner choice in progress; strprovice,
 * strcity and strdistrict hold the confirmed address that submit and INFOSuccess use.
 */
package com.fenterio.baoerji.my;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenterio.baoerji.R;
import com.fenterio.baoerji.config.Config;
import com.fenterio.baoerji.config.UserConfig;
import com.fenterio.baoerji.entity.City;
import com.fenterio.baoerji.entity.County;
import com.fenterio.baoerji.entity.Province;
import com.fenterio.baoerji.utils.AcManager;
import com.fenterio.baoerji.utils.AsyncImgLoader;
import com.fenterio.baoerji.utils.PreferenceHelper;
import com.fenterio.baoerji.utils.PullXmlPraser;
import com.fenterio.baoerji.utils.Total;
import com.fenterio.baoerji.utils.ViewInject;
import com.fenterio.baoerji.utils.XHttp;
import com.fenterio.baoerji.utils.picture.AlbumActivity;
import com.fenterio.baoerji.utils.picture.Bimp;
import com.fenterio.baoerji.utils.picture.CutpicActivity;
import com.fenterio.baoerji.utils.picture.ImageItem;
import com.fenterio.baoerji.views.RoundImgView;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MyInfoActivity extends AppCompatActivity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {
	/**
	 * Request code for the camera intent. The album and crop screens use Config.MyInfoAct instead.
	 */
	private static final int TAKE_PICTURE = 1;
	private RelativeLayout re_tx;
	private RelativeLayout re_address;
	private RelativeLayout re_phone;
	private RoundImgView iv_tx;
	private ImageView iv_back;
	private ImageView iv_home;
	private EditText et_name;
	private EditText et_sign;
	private TextView tv_address;
	private Button btn_ok;
	private RadioButton rb_boy;
	private RadioButton rb_girl;
	/**
	 * The sex value sent by the last submit, 1 or 2, which INFOSuccess stores. It stays 0 if
	 * neither radio button was checked.
	 */
	private int sexshow = 0;
	// 用于上传信息的数据
	private Map<String, String> params;
	private ProgressDialog prodialog;
	/**
	 * One field serves both the avatar-source dialog and the address dialog, so closedialog and
	 * closeAddressDialog each dismiss whichever was shown last.
	 */
	private Dialog dialog;
	/**
	 * Path of the newly picked or cropped avatar, set in onActivityResult before submitpic and
	 * read again by IMGSuccess.
	 */
	private String path = null;
	/* Spinner */
	private Spinner provincespinner;
	private Spinner cityspinner;
	private Spinner countyspinner;
	private Set<Province> provinces = null;
	private List<String> Listprovince;
	private List<String> Listcity;
	private List<String> Listcounty;
	private ArrayAdapter<String> provinceadapter;
	private ArrayAdapter<String> cityadapter;
	private ArrayAdapter<String> countyadapter;
	private String pname;
	private String cname;
	private String dname;
	private String strprovice;
	private String strcity;
	private String strdistrict;
	/* 拍照的图片文件名 */
	private String IMAGE_FILE_NAME = System.currentTimeMillis() + ".jpg";

	/**
	 * Each ordinal is sent as Message.what and mapped back with values()[msg.what] in handler.
	 */
	private enum handlerKey {
		UPDATEIMG, UPDATEINFO, ERROR
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myinfo);
		findViews();
		initViews();
		syncuser();
		Total.uploadPageshow("5", "1", "", "", "", "");
	}

	private void initViews() {
		iv_back.setOnClickListener(this);
		iv_home.setOnClickListener(this);
		re_tx.setOnClickListener(this);
		re_address.setOnClickListener(this);
		re_phone.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
		et_name.setOnClickListener(this);
		params = new HashMap<>();
		prodialog = new ProgressDialog(this);
	}

	/**
	 * 初始化视图
	 */
	private void findViews() {
		re_tx = (RelativeLayout) findViewById(R.id.re_tx);
		re_address = (RelativeLayout) findViewById(R.id.re_address);
		re_phone = (RelativeLayout) findViewById(R.id.re_phone);
		iv_tx = (RoundImgView) findViewById(R.id.iv_tx);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_home = (ImageView) findViewById(R.id.iv_home);
		et_name = (EditText) findViewById(R.id.et_name);
		et_sign = (EditText) findViewById(R.id.et_sign);
		tv_address = (TextView) findViewById(R.id.et_address);
		rb_boy = (RadioButton) findViewById(R.id.rb_boy);
		rb_girl = (RadioButton) findViewById(R.id.rb_girl);
		btn_ok = (Button) findViewById(R.id.btn_ok);
	}

	/**
	 * 同步用户信息
	 */
	private void syncuser() {
		// 名字
		et_name.setText(UserConfig.nickname);
		// 签名
		et_sign.setText(UserConfig.signature);
		// 地址
		tv_address.setText(UserConfig.province + UserConfig.city + UserConfig.district);
		// 性别
		if (!"".equals(UserConfig.sex) && !"1".equals(UserConfig.sex)) {
			rb_girl.setChecked(true);
		} else {
			rb_boy.setChecked(true);
		}
		// 用于地址
		pname = UserConfig.province;
		cname = UserConfig.city;
		dname = UserConfig.district;
		// The confirmed address starts equal to the stored one, so submit sends no address fields
		// until the user confirms a different choice.
		strprovice = pname;
		strcity = cname;
		strdistrict = dname;

		if (!"".equals(UserConfig.userHeaderThumb)) {
			// 头像
			final String url = "http://www.app-host.example" + UserConfig.userHeaderThumb;
			iv_tx.setImageBitmap(AsyncImgLoader.newInstance().loadImg(url,
					new AsyncImgLoader.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap imgBitmap, String loadurl) {
							if (loadurl.equals(url)) {
								iv_tx.setImageBitmap(imgBitmap);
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
			AcManager.list.add(this);
			AcManager.finishall();
			break;
		case R.id.btn_ok:// 提交
			submit();
			break;
		case R.id.re_tx: // 头像
			showpopdialog();// 显示选项框
			break;
		case R.id.et_name:
			et_name.setCursorVisible(true);
			break;
		case R.id.re_address:// 地址
			showAddressDialog();
			break;
		case R.id.re_phone:// 电话
			startActivity(new Intent(MyInfoActivity.this, BindnotActivity.class));
			AcManager.list.add(this);
			break;
		case R.id.tvaddok:// 地址确定
			// Confirming copies the spinner choice into the confirmed address. Cancel leaves the
			// confirmed address as it was, but pname, cname and dname keep the last spinner
			// choice, so reopening the dialog starts from there.
			tv_address.setText(pname + cname + dname);
			strprovice = pname;
			strcity = cname;
			strdistrict = dname;
			closeAddressDialog();
			break;
		case R.id.tvaddcancel: // 地址取消按钮
			closeAddressDialog();
			break;
		case R.id.tv_tp:// 拍照
			// The camera is launched before the source dialog is dismissed. The result arrives
			// later in onActivityResult under TAKE_PICTURE.
			tphoto();
			closedialog();
			break;
		case R.id.tv_selefpic:// 从相册选择照片
			// The album result also comes back under Config.MyInfoAct, the same request code the
			// crop screen uses.
			startActivityForResult(new Intent(this, AlbumActivity.class),Config.MyInfoAct);
			closedialog();
			break;

		default:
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
		AcManager.list.add(this);
		Total.uploadPagetime("5", "1", "", "", "", "");
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
		case TAKE_PICTURE:
			if (resultCode == RESULT_OK) {
				// Rebuilds the exact DCIM file path given to the camera in tphoto. This works
				// because IMAGE_FILE_NAME is fixed for the lifetime of this activity instance.
				File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				final File tempFile = new File(path, IMAGE_FILE_NAME);
				String fpath = Uri.fromFile(tempFile).getPath();
				Log.e("fpath", fpath);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at a quarter of each dimension: a 4000×3000 photo becomes 1000×750, one
				// sixteenth of the pixels.
				options.inSampleSize = 4;
				Bitmap bm = BitmapFactory.decodeFile(fpath, options);
				ImageItem imit = new ImageItem();
				imit.setBitmap(bm);
				imit.setImagePath(fpath);
				// Bimp.tempSelectBitmap is cleared first so it holds just this photo when the crop
				// screen opens.
				Bimp.tempSelectBitmap.clear();
				if (Bimp.tempSelectBitmap.add(imit)) {
					getTX();
				}
			}
			break;
		case Config.MyInfoAct:
			// Both result codes carry the image path in the IMGPATH extra. Any other result code
			// leaves this case without uploading.
			if (resultCode == 222) {
				path = data.getStringExtra("IMGPATH");
				Bitmap bt = BitmapFactory.decodeFile(path);
				iv_tx.setImageBitmap(bt);
			} else if (resultCode == Config.CutpicAct) {
				path = data.getStringExtra("IMGPATH");
				Bitmap bt = BitmapFactory.decodeFile(path);
				iv_tx.setImageBitmap(bt);
			} else {
				break;// 没有裁剪出图片（取消），不上传
			}
			submitpic(path);// 提交图片
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 拍照
	 */
	private void tphoto() {
		Intent tpintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		final File tempFile = new File(path, IMAGE_FILE_NAME);
		// 指定照片保存路径（指定一个完整的带有文件名的路径）
		Uri uri = Uri.fromFile(tempFile);
		// With EXTRA_OUTPUT the camera writes the full image to this file, which is why
		// onActivityResult reads the file rather than the returned intent.
		tpintent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(tpintent, TAKE_PICTURE);
	}
	/**
	 * 跳转到裁剪界面返回数据
	 */
	private void getTX() {
		// The crop result returns under Config.MyInfoAct and is uploaded from there.
		startActivityForResult(new Intent(this, CutpicActivity.class),Config.MyInfoAct);
	}
	/**
	 * 头像来源选择框
	 */
	private void showpopdialog() {
		dialog = new Dialog(this, R.style.Dialog);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_dotx,null);
		dialog.setContentView(view);
		TextView tp = (TextView) view.findViewById(R.id.tv_tp);
		TextView spic = (TextView) view.findViewById(R.id.tv_selefpic);
		tp.setOnClickListener(this);
		spic.setOnClickListener(this);
		dialog.show();
	}

	/**
	 * 关闭dialog
	 */
	private void closedialog() {
		// Assumes showpopdialog has already created dialog. This is only reached from that
		// dialog's own buttons.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * 头像上传成功
	 */
	private void IMGSuccess(){
		// 设头像
		Bitmap bt = BitmapFactory.decodeFile(path);
		iv_tx.setImageBitmap(bt);
	}

	/**
	 * 个人信息更新成功
	 */
	private void INFOSuccess(){
		// 保存在本地
		UserConfig.updateone2(getBaseContext(), "nickname", et_name.getText().toString().trim());
		UserConfig.updateone2(getBaseContext(), "signature", et_sign.getText().toString().trim());
		UserConfig.updateone2(getBaseContext(), "sex", sexshow + "");
		UserConfig.updateone2(getBaseContext(), "province", strprovice);
		UserConfig.updateone2(getBaseContext(), "city", strcity);
		UserConfig.updateone2(getBaseContext(), "district", strdistrict);
		// 更新内存中的个人信息
		UserConfig.read(getBaseContext());
	}

	/**
	 * 信息提交
	 */
	private void submit() {
		// params is reused for every submit. It is cleared so that fields sent last time are not
		// resent.
		params.clear();
		// 用户id
		params.put("userId", UserConfig.userId + "");
		// The untrimmed text is compared but the trimmed text is sent. A nickname "Tom " against a
		// stored "Tom" counts as changed and sends "Tom".
		if (!et_name.getText().toString().equals(UserConfig.nickname)) {
			params.put("nickname", et_name.getText().toString().trim());
		}
		if (!et_sign.getText().toString().equals(UserConfig.signature)) {
			params.put("brief", et_sign.getText().toString().trim());
		}
		// Sex is sent whenever a radio button is checked, even if it is unchanged, together with
		// userId.
		if (rb_boy.isChecked()) {
			params.put("sex", "1");
			sexshow = 1;
		} else if (rb_girl.isChecked()) {
			params.put("sex", "2");
			sexshow = 2;
		}
		if (!strprovice.equals(UserConfig.province)) {
			params.put("province", strprovice);
		}
		if (!strcity.equals(UserConfig.city)) {
			params.put("city", strcity);
		}
		if (!strdistrict.equals(UserConfig.district)) {
			params.put("district", strdistrict);
		}
		prodialog.setMessage("正在加载");
		prodialog.show();
		// 提交
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = XHttp.postJson("http://www.app-host.example/api/member/update",
							params);
					Message msg = new Message();
					// A code of "1000" posts UPDATEINFO. Any other code posts ERROR with the
					// server's message. An exception, including a missing "code" or "message" key,
					// posts ERROR with a fixed text.
					if ("1000".equals(jsonObject.getString("code"))) {
						msg.what = handlerKey.UPDATEINFO.ordinal();
						msg.obj = jsonObject.getString("message");
						handler.sendMessage(msg);
					} else {
						msg.what = handlerKey.ERROR.ordinal();
						msg.obj = jsonObject.getString("message");
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.obtainMessage(handlerKey.ERROR.ordinal(), "更新失败").sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * 头像图片修改网络请求
	 * 
	 * @param path 图片路径
	 */
	private void submitpic(final String path) {
		prodialog.setMessage("正在加载");
		prodialog.show();

		// 提交
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = XHttp.postJsonImg("http://www.app-host.example/api/member/header",
							path);
					Message msg = new Message();
					if ("1000".equals(jsonObject.getString("code"))) {
						/* 保存userHeader和userHeaderThumb生成的地址 */
						PreferenceHelper.write(getBaseContext(),"config_user", "userHeader",jsonObject.getString("userHeader"));
						PreferenceHelper.write(getBaseContext(),"config_user", "userHeaderThumb",jsonObject.getString("userHeaderThumb"));
						/* 更新内存中用户信息 */
						UserConfig.read(MyInfoActivity.this);
						msg.what = handlerKey.UPDATEIMG.ordinal();
						handler.sendMessage(msg);
					} else {
						msg.what = handlerKey.ERROR.ordinal();
						msg.obj = jsonObject.getString("message");
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.obtainMessage(handlerKey.ERROR.ordinal(), "上传失败").sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * 地址选择框
	 */
	private void showAddressDialog() {
		dialog = new Dialog(this, R.style.Dialog);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_selecaddress, null);
		// The spinners are filled before the view is attached to the dialog.
		addressInitView(view);
		dialog.setContentView(view);
		TextView addok = (TextView) view.findViewById(R.id.tvaddok);
		TextView addcancel = (TextView) view.findViewById(R.id.tvaddcancel);
		addok.setOnClickListener(this);
		addcancel.setOnClickListener(this);
		dialog.show();
	}

	/**
	 * 关闭dialog
	 */
	private void closeAddressDialog() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.sp1:
			pname = parent.getItemAtPosition(position).toString();
			// Choosing a province rebuilds the city list from the saved tree. The spinner then
			// selects the pending city, or index 0 when indexOf returns -1 because that city is
			// not in the new province.
			Listcity = SGetList(2, provinces, pname, null);
			cityadapter.clear();
			cityadapter = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_dropdown_item,
					Listcity);
			cityspinner.setAdapter(cityadapter);
			cityspinner.setSelection(Math.max(0, Listcity.indexOf(cname)));
			break;
		case R.id.sp2:
			cname = parent.getItemAtPosition(position).toString();
			// Choosing a city rebuilds the county list the same way, keeping the pending district
			// when it exists under this city.
			Listcounty = SGetList(3, provinces, pname, cname);
			countyadapter.clear();
			countyadapter = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_dropdown_item,Listcounty);
			countyspinner.setAdapter(countyadapter);
			countyspinner.setSelection(Math.max(0, Listcounty.indexOf(dname)));
			break;
		case R.id.sp3:
			dname = parent.getItemAtPosition(position).toString();
			break;

		default:
			break;
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * i selects the level: 1 returns every province name, 2 the cities of province pn, and 3 the
	 * counties of city cn in pn. It stops at the first province whose name matches and returns an
	 * empty list when nothing matches. pn must be non-null for i ≥ 2, and cn for i = 3.
	 */
	private List<String> SGetList(int i, Set<Province> pvs, String pn, String cn) {
		List<String> list = new LinkedList<>();
		for (Province province : pvs) {
			// 一级列表
			if (i == 1) {
				list.add(province.getPn());
				continue;
			}
			if (pn.equals(province.getPn())) {
				// 二级列表
				for (City city : province.getcColls()) {
					if (i == 2) {
						list.add(city.getCn());
						continue;
					}
					if (cn.equals(city.getCn()) && i == 3) {
						// 三级列表
						for (County county : city.getCountyColls()) {
							list.add(county.getDname());
						}
						return list;
					}
				}
				return list;
			}
		}
		return list;
	}

	private void addressInitView(View view) {
		provincespinner = (Spinner) view.findViewById(R.id.sp1);
		cityspinner = (Spinner) view.findViewById(R.id.sp2);
		countyspinner = (Spinner) view.findViewById(R.id.sp3);

		// The province tree is parsed again each time the address dialog opens. The first lists
		// come from the pending names, which syncuser seeds from UserConfig.
		provinces = PullXmlPraser.getResourcedata(this);
		Listprovince = SGetList(1, provinces, null, null);
		Listcity = SGetList(2, provinces, pname, null);
		Listcounty = SGetList(3, provinces, pname, cname);

		provinceadapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_dropdown_item, Listprovince);
		provinceadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		cityadapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_dropdown_item,Listcity);
		cityadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		countyadapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_dropdown_item,Listcounty);
		countyadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		provincespinner.setAdapter(provinceadapter);
		cityspinner.setAdapter(cityadapter);
		countyspinner.setAdapter(countyadapter);
		// 先选中已保存的省
		provincespinner.setSelection(Math.max(0, Listprovince.indexOf(pname)));

		// Listeners are attached after the adapters and initial selection are set up.
		provincespinner.setOnItemSelectedListener(this);
		cityspinner.setOnItemSelectedListener(this);
		countyspinner.setOnItemSelectedListener(this);
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views. The worker threads in submit and submitpic post only through this handler.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Every reply, success or error, ends the progress dialog shown by submit or
			// submitpic.
			if (prodialog.isShowing()) {
				prodialog.dismiss();
			}
			switch (handlerKey.values()[msg.what]) {
			case UPDATEIMG:// 修改头像成功
				IMGSuccess();
				break;
			case UPDATEINFO://更新个人信息成功
				INFOSuccess();
				break;
			case ERROR:
				ViewInject.toast(MyInfoActivity.this, msg.obj.toString());
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
}
