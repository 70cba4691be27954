/*
 * Crop screen for the first image in Bimp.tempSelectBitmap. It shows that bitmap in a clip layout;
 * on ok it clips it, writes the clip as a PNG beside the source file and returns the new path
 * under IMGPATH with result code Config.CutpicAct. The back button, the system back key and a
 * saved crop each clear the shared selection, while a failed save keeps both the selection and the
 * screen.
 */
package com.fenterio.baoerji.utils.picture;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.fenterio.baoerji.R;
import com.fenterio.baoerji.config.Config;
import com.fenterio.baoerji.my.MyInfoActivity;
import com.fenterio.baoerji.utils.ViewInject;
import com.fenterio.baoerji.views.ClipImageLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CutpicActivity extends AppCompatActivity implements View.OnClickListener {

    private Button back;
    private Button ok;

    /**
     * Starts as the source image path and is replaced by the saved crop's path.
     */
    private String picpath;

    private ClipImageLayout show;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cutpic);
        findViews();
        initViews();
        // Runs after findViews because it fills the clip view show.
        showbitmap();
    }

    private void initViews() {
        back.setOnClickListener(this);
        ok.setOnClickListener(this);
    }

    private void findViews() {
        back = (Button) findViewById(R.id.back);
        ok = (Button) findViewById(R.id.ok);
        show = (ClipImageLayout) findViewById(R.id.iv_show);
    }

    // 显示选中的图片以供裁剪
    private void showbitmap() {

        // At least one image must be selected; if its bitmap is null, the view stays empty and
        // picpath stays unset.
        Bitmap bitmp = Bimp.tempSelectBitmap.get(0).getBitmap();
        if (bitmp != null) {
            show.setHorizontalPadding(150);
            show.setImgBitmap(bitmp);
            picpath = Bimp.tempSelectBitmap.get(0).getImagePath();

        }
    }

    private void cutpic() {
        Bitmap bitmap = show.clip();
        try {
            File file = saveMyBitmap(bitmap);
            picpath = file.getPath();
        } catch (IOException e) {
            // Saving failed: say so and stay on this screen.
            e.printStackTrace();
            ViewInject.toast(getBaseContext(), "存储失败");
            return;
        }
        // The selection is cleared only after a save, so the next pick starts empty.
        Bimp.tempSelectBitmap.clear();
        setResult(Config.CutpicAct, new Intent(CutpicActivity.this, MyInfoActivity.class).putExtra("IMGPATH", picpath));
        finish();
    }

    @Override
    public void onBackPressed() {
        // The system back key clears the selection like the back button.
        Bimp.tempSelectBitmap.clear();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                Bimp.tempSelectBitmap.clear();
                finish();
                break;
            case R.id.ok:
                cutpic();
                break;

        }
    }

    public File saveMyBitmap(Bitmap bitmap) throws IOException {
        File f = new File(
                picpath.substring(0, picpath.length() - 5) + System.currentTimeMillis() + ".png");
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect.
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)) {
                byte[] buffer = baos.toByteArray();
                fOut.write(buffer);

                fOut.flush();
            } else ViewInject.toast(getBaseContext(), "存储失败");
        } catch (FileNotFoundException e) {
            throw e;// 文件建不了，交给调用者
        } finally {
            // Runs on every path, including a failed open where fOut is still null.
            if (fOut != null)
                fOut.close();
        }
        return f;
    }
}
