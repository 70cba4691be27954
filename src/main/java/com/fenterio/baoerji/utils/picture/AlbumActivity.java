/*
 * Screen that shows every image from the album helper's buckets in one grid and lets the user pick
 * one to crop. Ticking an image adds it to the shared Bimp.tempSelectBitmap list, and in
 * single-select mode a tick opens CutpicActivity at once. When cropping returns, the cropped file
 * path goes back to this screen's caller with result code 222 and the screen closes. The ok and
 * preview buttons are hidden, and among the buttons only back acts on a click.
 */
package com.fenterio.baoerji.utils.picture;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenterio.baoerji.R;
import com.fenterio.baoerji.adapter.AlbumGridViewAdapter;
import com.fenterio.baoerji.config.Config;
import com.fenterio.baoerji.my.MyInfoActivity;

import java.util.ArrayList;
import java.util.List;

/**从相册中选择图片 */
public class AlbumActivity extends AppCompatActivity implements View.OnClickListener {
	// 显示手机里的所有图片的列表控件
    private GridView myGrid;
	// 返回按钮
	private Button back;
	// 完成按钮
	private Button ok;
    // 预览按钮
    private Button preview;
	// 标题
	private Button abname;
    private TextView myText;

    /**
     * Static bucket list, replaced each time this screen is created.
     */
    public static List<ImageBucket> contentList;

	/**
	 * Every image of every bucket in bucket order; grid positions index into this list.
	 */
	private ArrayList<ImageItem> dataList;
	private AlbumHelper helper;
    private AlbumGridViewAdapter gridImageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        findViews();
        initViews();
    }

    private void initViews() {
        back.setOnClickListener(this);
        ok.setOnClickListener(this);
        abname.setOnClickListener(this);
        preview.setOnClickListener(this);

        helper = AlbumHelper.getHelper();
        // The helper is given the application context before it lists the buckets.
        helper.init(getApplicationContext());

        contentList = helper.getImagesBucketList(false);
        dataList = new ArrayList<ImageItem>();
        // Merges the buckets: buckets of 3 and 2 images give 5 grid cells, and the second bucket
        // starts at position 3.
        for (int i = 0; i < contentList.size(); i++) {
            dataList.addAll(contentList.get(i).imageList);
        }
        ok.setVisibility(View.GONE);
        preview.setVisibility(View.GONE);

        // Passing Bimp.tempSelectBitmap means the adapter and the click listener below work on one
        // selection list.
        gridImageAdapter = new AlbumGridViewAdapter(this, dataList, Bimp.tempSelectBitmap, false);
        myGrid.setAdapter(gridImageAdapter);
        // myText is shown in place of the grid when dataList is empty.
        myGrid.setEmptyView(myText);

        gridImageAdapter.setOnItemClickListener(new AlbumGridViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final ToggleButton view, int position, boolean isChecked, Button chooseBt, boolean ismore) {
                // The selection list grows and shrinks with each toggle, and chooseBt is shown
                // only for checked items.
                if (isChecked) {
                    chooseBt.setVisibility(View.VISIBLE);
                    Bimp.tempSelectBitmap.add(dataList.get(position));
                } else {
                    Bimp.tempSelectBitmap.remove(dataList.get(position));
                    chooseBt.setVisibility((View.GONE));
                }

                /*单选时选中即进入裁剪*/
                if (!ismore && isChecked) {
                    // Single-select hides the choose button and opens cropping, which reads the
                    // first selected image.
                    chooseBt.setVisibility(View.GONE);
                    startActivityForResult(new Intent(AlbumActivity.this, CutpicActivity.class), Config.AlbumAct);
                }
            }
        });
    }


    private void findViews() {
        back = (Button) findViewById(R.id.back);
        ok = (Button) findViewById(R.id.ok);
        abname = (Button) findViewById(R.id.albumall);
        preview = (Button) findViewById(R.id.preview);
        myGrid = (GridView) findViewById(R.id.myGrid);
        myText = (TextView) findViewById(R.id.myText);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the cropping request finished with Config.CutpicAct is handled; any other result
        // code leaves this screen open.
        if (requestCode == Config.AlbumAct) {
            switch (resultCode) {
                case Config.CutpicAct:
                    //返回裁剪后的图片路径
                    String path = data.getStringExtra("IMGPATH");

                    // setResult ignores the intent's target class; the caller gets the path under
                    // IMGPATH with code 222.
                    Intent intent = new Intent(AlbumActivity.this, MyInfoActivity.class);
                    intent.putExtra("IMGPATH", path);
                    Log.e("AlbumActivity", "======" + path + "=====");
                    setResult(222, intent);
                    finish();
                    break;
            }
        }
    }
}
