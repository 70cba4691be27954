/*
 * Shows stored messages from the local database and lets the user open type-2 messages in a
 * browser screen or clear them all. initOper loads the list and attaches the adapter and item
 * clicks only when the query returned a list. Clearing goes through a confirmation dialog whose
 * buttons send their clicks to the activity's onClick, which tells them apart by view id.
 */
package com.fenterio.baoerji.my;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenterio.baoerji.BrowserActivity;
import com.fenterio.baoerji.R;
import com.fenterio.baoerji.adapter.MsgAdapter;
import com.fenterio.baoerji.db.BJsqlDBmanager;
import com.fenterio.baoerji.entity.MsgEntity;
import com.fenterio.baoerji.utils.AcManager;
import com.fenterio.baoerji.utils.Total;

import java.util.ArrayList;

public class MsgActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView back;
    private Dialog dialog;
    private TextView delall;
    private ListView lvmsg;
    private MsgAdapter adapter;
    /**
     * The same list is given to the adapter and indexed by position on item clicks.
     */
    private ArrayList<MsgEntity> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg);
        findViews();
        initViews();
        initOper();
        Total.uploadPageshow("5", "1", "", "", "", "");
    }

    private void initOper() {
        list = BJsqlDBmanager.getIntance(getBaseContext()).queryAllmsg(getBaseContext());
        // The adapter is built even when the query returns null, but it is attached to the
        // ListView only when the list is not null.
        adapter = new MsgAdapter(getBaseContext(), list);
        if (list != null) {
            operapdapter();
        }
    }

    private void initViews() {
        back.setOnClickListener(this);
        delall.setOnClickListener(this);
    }

    private void findViews() {
        back = (ImageView) findViewById(R.id.iv_back);
        delall = (TextView) findViewById(R.id.deleteall);
        lvmsg = (ListView) findViewById(R.id.lvmsg);
    }

    private void operapdapter() {
        lvmsg.setAdapter(adapter);
        lvmsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MsgEntity msg = list.get(position);
                // Only type 2 opens a page, with the message id appended as the query value; for
                // example, id 7 makes the URL end with "?id=7". Taps on other types do nothing.
                if (msg.getType()==2){
                    String url = "http://www.app-host.example/m/notify/detail?id=" + msg.getId();
                    Log.e("MSG","======="+url+"=====");
                    Intent detail = new Intent(MsgActivity.this, BrowserActivity.class);
                    detail.putExtra("URL", url);
                    startActivity(detail);
                    // Recorded in AcManager.list after the browser starts, while this activity
                    // stays open.
                    AcManager.list.add(MsgActivity.this);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.deleteall:
                showaddialog();
                break;
            // The dialog's views share this listener. Confirm calls deleteAllmsg, empties the
            // in-memory list and refreshes the adapter before closing the dialog.
            case R.id.tvaddok:
                BJsqlDBmanager.getIntance(getBaseContext()).deleteAllmsg();
                list.clear();
                adapter.notifyDataSetChanged();
                closedialog();
                break;
            case R.id.tvaddcancel:
                closedialog();
                break;
        }
    }

    private void showaddialog() {
        // A new Dialog is built on each tap of the delete button and stored in the field that
        // closedialog reads.
        dialog = new Dialog(this, R.style.Dialog);
        View view = LayoutInflater.from(getBaseContext()).inflate(
                R.layout.dialog_showinfo, null);
        TextView addok = (TextView) view.findViewById(R.id.tvaddok);
        TextView addcancel = (TextView) view.findViewById(R.id.tvaddcancel);
        TextView show = (TextView) view.findViewById(R.id.tvshow);
        show.setText("是否确定清空消息？");
        addok.setOnClickListener(this);
        addcancel.setOnClickListener(this);
        // Taps outside the dialog do not close it, so the user answers with one of its buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);
        dialog.show();
    }

    private void closedialog() {
        // Avoids dismissing a dialog that is no longer shown.
        if (dialog.isShowing()) {
            dialog.dismiss();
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
        Total.uploadPagetime("5", "1", "", "", "", "");
    }
}
