/*
 * Entry screen of the headphone feature. onResume reads the current headphone name from the
 * "config" preferences and shows it; when the stored value equals the placeholder default, it
 * shows a "none yet" text instead. Tapping the name opens SchedulActivity for that name. The add
 * link opens a dialog whose OK button stores a new erji row, marks the database as non-empty and
 * opens SchedulActivity for the new name. Every path into SchedulActivity also starts playback
 * through MusicplayManager and registers this activity with AcManager.
 */
package com.fenterio.baoerji.baoji;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenterio.baoerji.R;
import com.fenterio.baoerji.db.BJsqlDBmanager;
import com.fenterio.baoerji.utils.AcManager;
import com.fenterio.baoerji.utils.PreferenceHelper;
import com.fenterio.baoerji.utils.Total;
import com.fenterio.baoerji.utils.ViewInject;
import com.fenterio.baoerji.utils.music.MusicplayManager;

/**
 * 煲耳机首页：当前煲机耳机，添加耳机
 */
public class BaojiActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView back;
    private TextView curname, adderji;
    private EditText addnam;
    private Dialog dialog;
    //当前煲机名称，未保存时为占位 "煲机进度名称"
    private String erjiname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baoji);
        findViews();
        initViews();
        Total.uploadPageshow("2", "1", "", "", "", "");
    }

    private void findViews() {
        back = (ImageView) findViewById(R.id.iv_back);
        curname = (TextView) findViewById(R.id.tv_curname);
        adderji = (TextView) findViewById(R.id.tv_adderji);
    }

    private void initViews() {
        back.setOnClickListener(this);
        curname.setOnClickListener(this);
        adderji.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume rather than once in onCreate, so a name stored while another screen
        // was open shows when the user comes back.
        erjiname = PreferenceHelper.readString(getBaseContext(), "config", "CURBJNAME", "煲机进度名称");
        curname.setText("煲机进度名称".equals(erjiname) ? "暂无煲机耳机" : erjiname);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_curname:
                // The placeholder means no headphone has been stored, so there is nothing to open.
                if (!"煲机进度名称".equals(erjiname)) {
                    toSchedul(erjiname);
                }
                break;
            case R.id.tv_adderji:
                showaddialog();
                break;
            // tvaddok and tvaddcancel belong to the dialog layout; they reach this switch because
            // showaddialog sets this activity as their listener, and addnam and dialog are set
            // when that dialog is built.
            case R.id.tvaddok:
                String name = addnam.getText().toString().trim();
                // The input is trimmed, so an empty or spaces-only name is refused with a toast.
                // Names are not checked for duplicates; with repeated names, queryfrDBerji returns
                // the row with the lowest id.
                if ("".equals(name)) {
                    ViewInject.toast(getBaseContext(), "请输入耳机名称");
                } else {
                    BJsqlDBmanager.getIntance(getBaseContext()).addErji(name);
                    PreferenceHelper.write(getBaseContext(), "config", "DBNONULL2", true);
                    dialog.dismiss();
                    toSchedul(name);
                }
                break;
            case R.id.tvaddcancel:
                dialog.dismiss();
                break;
        }
    }

    /**
     * Adds this activity to AcManager.list, so AcManager.finishall can close it together with
     * other registered screens.
     */
    private void toSchedul(String name) {
        Intent intent = new Intent(this, SchedulActivity.class);
        intent.putExtra("ERJINAME", name);
        startActivity(intent);
        MusicplayManager.startBJ(true, getBaseContext());
        AcManager.list.add(this);
    }

    private void showaddialog() {
        // A new dialog and view are built on each tap, replacing the addnam and dialog fields.
        dialog = new Dialog(this, R.style.Dialog);
        View v = LayoutInflater.from(getBaseContext()).inflate(R.layout.dialog_adderji, null);
        addnam = (EditText) v.findViewById(R.id.eterjiname);
        v.findViewById(R.id.tvaddok).setOnClickListener(this);
        v.findViewById(R.id.tvaddcancel).setOnClickListener(this);
        // Only the two buttons close the dialog, so the OK and cancel cases always find a dialog
        // to dismiss.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(v);
        dialog.show();
    }
}
