/*
 * Lists stored earphone records and opens the scheduling screen for the chosen one. The list is
 * read from the database only once the DBNONULL2 preference is true. A tap is refused when
 * MusicplayManager.checkUI() is true and the item's isbj is 0. Opening a record passes its name as
 * ERJINAME, calls MusicplayManager.startBJ and registers this activity in AcManager.list.
 */
package com.fenterio.baoerji.my;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenterio.baoerji.R;
import com.fenterio.baoerji.adapter.BjschedulAdapter;
import com.fenterio.baoerji.baoji.SchedulActivity;
import com.fenterio.baoerji.db.BJsqlDBmanager;
import com.fenterio.baoerji.entity.ErjiEntity;
import com.fenterio.baoerji.utils.AcManager;
import com.fenterio.baoerji.utils.PreferenceHelper;
import com.fenterio.baoerji.utils.Total;
import com.fenterio.baoerji.utils.ViewInject;
import com.fenterio.baoerji.utils.music.MusicplayManager;

import java.util.ArrayList;

public class ErjiActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private ImageView back, home;
    private ListView lvbj;
    /**
     * Backs the adapter and is indexed by position in onItemClick, so both read the same list.
     */
    private ArrayList<ErjiEntity> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_erji);
        findViews();
        initViews();
        Total.uploadPageshow("5", "1", "", "", "", "");
    }


    private void initViews() {
        back.setOnClickListener(this);
        home.setOnClickListener(this);
        lvbj.setOnItemClickListener(this);
        initlist();
        BjschedulAdapter adapter = new BjschedulAdapter(getBaseContext(), list);
        lvbj.setAdapter(adapter);
    }

    private void initlist() {
        // Until the flag is true the database is not queried and the list starts empty.
        if (!PreferenceHelper.readBoolean(getBaseContext(), "config", "DBNONULL2", false)) {
            list = new ArrayList<>();
       } else {
            list = BJsqlDBmanager.getIntance(getBaseContext()).queryAllerji(getBaseContext());
        }
    }

    private void findViews() {
        back = (ImageView) findViewById(R.id.iv_back);
        home = (ImageView) findViewById(R.id.iv_home);
        lvbj = (ListView) findViewById(R.id.lvbj);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_home:
                // Home registers this activity in AcManager.list before AcManager.finishall runs;
                // back only finishes this screen.
                AcManager.list.add(this);
                AcManager.finishall();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ErjiEntity erjiEntity = list.get(position);
        // Both conditions must hold to block a tap; when checkUI() is false, any item opens.
        if (MusicplayManager.checkUI() && erjiEntity.getIsbj() == 0) {
            ViewInject.toast(getBaseContext(), "非当前煲机耳机，不可进入");
        } else {
            String name = erjiEntity.getErjiname();
            Intent intent = new Intent(this, SchedulActivity.class);
            intent.putExtra("ERJINAME", name);
            startActivity(intent);
            // startBJ is called after the new screen starts, with true for every item opened here.
            MusicplayManager.startBJ(true, getBaseContext());
            // This activity is not finished here; it is only recorded in AcManager.list.
            AcManager.list.add(this);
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
