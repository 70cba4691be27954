/*
 * Shows and drives the playback progress of one stored entry, whose name arrives in the "ERJINAME"
 * intent extra. The entry is loaded through BJsqlDBmanager, and its minutes are shown against
 * TOTALTIME as a percent. Playback runs through the MusicplayManager singleton, and the CicleView
 * ring reports elapsed minutes through onchange. The handler then adds those minutes to bjtime and
 * rewrites the text views. The minute text in ertime is shared state: savedata, onPause, onDestroy
 * and bjaudioexit parse it back by stripping its two-character unit suffix. They write it to the
 * database or pass it on, so it must always hold a number followed by that suffix.
 */
package com.fenterio.baoerji.baoji;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenterio.baoerji.BrowserActivity;
import com.fenterio.baoerji.R;
import com.fenterio.baoerji.config.UserConfig;
import com.fenterio.baoerji.db.BJsqlDBmanager;
import com.fenterio.baoerji.entity.ErjiEntity;
import com.fenterio.baoerji.utils.AcManager;
import com.fenterio.baoerji.utils.BaojiUtils;
import com.fenterio.baoerji.utils.PreferenceHelper;
import com.fenterio.baoerji.utils.SystemTool;
import com.fenterio.baoerji.utils.Total;
import com.fenterio.baoerji.utils.ViewInject;
import com.fenterio.baoerji.utils.music.MusicplayManager;
import com.fenterio.baoerji.views.CicleView;

public class SchedulActivity extends AppCompatActivity implements View.OnClickListener, CicleView.TimeUpdateListener {
    private ImageView back,bjop,news,mall;
    private TextView more,erpercent,ertime,bjstart,bjnamedetail,bjcu,showselect;
    private RelativeLayout bjdetail;
    private CicleView bjprogress;
    //接收页面传值
    private String erjiname;
    private boolean dialogmodel;
    private PopupWindow popmenu;
    private Dialog dialog;
    private TextView addnam;
    private ErjiEntity erjiEntity;
    /**
     * Total length in minutes, and the 100% mark: percent is minutes*100/10800, so 2700 minutes
     * gives 25.
     */
    private final int TOTALTIME=10800;//总时间
    /**
     * Base minutes loaded from the database; the minutes the ring reports are added to it for
     * display.
     */
    private int bjtime;//当前获取的时间 （分钟）：最终相加的时间
    /**
     * Last minute count the ring reported; onResume subtracts it from bjtime so the reloaded total
     * is not counted twice.
     */
    private int lastmin;//进度环至今计的分钟

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedul);
        findViews();
        initViews();
        initOper();
        Total.uploadPageshow("2", "1", "", "", "", ""); //页面浏览
    }

    /**
     * Does nothing beyond reading the extra when no name is passed. When the stored bjtime is "0",
     * baojiUIDatacg is not called and the layout keeps its own initial visibility.
     */
    private void initOper(){
        if (getIntent()!= null){
            erjiname=getIntent().getStringExtra("ERJINAME");
            bjnamedetail.setText(erjiname);
        }
        if (erjiname!=null){
            erjiEntity= BJsqlDBmanager.getIntance(getBaseContext()).queryfrDBerji(getBaseContext(),erjiname);
            erpercent.setText(""+erjiEntity.getProgress());
            // The stored time is a string; any non-numeric value other than "0" makes parseInt
            // throw NumberFormatException.
            if (!"0".equals(erjiEntity.getBjtime())){
                bjtime=Integer.parseInt(erjiEntity.getBjtime());
                ertime.setText(""+bjtime+"分钟");
                 int percent = (int) ((bjtime*1.0f)/(TOTALTIME*1.0f)*100);
                erpercent.setText(""+percent);
                baojiUIDatacg(true);
            }
            bjprogress.setProgress(erjiEntity.getProgress(),0); // 设置进度
        }
    }
    private void initViews(){
        back.setOnClickListener(this);
        more.setOnClickListener(this);
        bjop.setOnClickListener(this);
        news.setOnClickListener(this);
        mall.setOnClickListener(this);
        bjstart.setOnClickListener(this);
        bjdetail.setOnClickListener(this);
        bjprogress.settimeUpdateListener(this);
    }
    private void findViews(){
        back=(ImageView)findViewById(R.id.iv_back);
        bjop=(ImageView)findViewById(R.id.iv_bjop);
        news=(ImageView)findViewById(R.id.iv_news);
        mall=(ImageView)findViewById(R.id.iv_shop);
        more=(TextView)findViewById(R.id.iv_more);

        erpercent=(TextView)findViewById(R.id.tv_percent);
        ertime=(TextView)findViewById(R.id.tv_schedultime);
        bjstart=(TextView)findViewById(R.id.tv_bjstart);
        bjnamedetail=(TextView)findViewById(R.id.tv_bjnamedetail);
        bjcu = (TextView)findViewById(R.id.tv_bjcu);
        showselect=(TextView) findViewById(R.id.showselect);
        bjdetail=(RelativeLayout)findViewById(R.id.baojidetail);
        bjprogress=(CicleView)findViewById(R.id.bjprogress);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_bjstart:
                // Playback starts only when SystemTool.checkErjiplug passes, otherwise a toast
                // reports that nothing is connected. baojiUIDatacg then reads the new playing
                // state to pick the running look.
                if (SystemTool.checkErjiplug(getBaseContext())){
                    MusicplayManager musicplayManager = MusicplayManager.getInstance(null);
                    musicplayManager.start();
                    baojiUIDatacg(true);
                }else {
                    ViewInject.toast(getBaseContext(), "当前未连接耳机");
                }
                break;
            case R.id.iv_more:
                // Toggles the menu: a showing popup is dismissed, otherwise a new one is built,
                // since popInit never reuses the old window.
                if (popmenu!=null){
                    if (popmenu.isShowing()){
                        popmenu.dismiss();
                    }else {
                        popInit();
                    }
                }else {popInit();}
                break;
            // dialogmodel selects the dialog: false is the rename form, true the delete
            // confirmation; tvaddok reads it later.
            case R.id.llchangename:
                dialogmodel=false;
                showaddialog();
                break;
            case R.id.lldelete:
                dialogmodel=true;
                showaddialog();
                break;
            case R.id.iv_news:
                Intent browserintent = new Intent(SchedulActivity.this, BrowserActivity.class);
                browserintent.putExtra("URL", "http://www.shop-app.example/m/news/index");
                startActivity(browserintent);
                break;
            case R.id.iv_shop:
                Intent browserintent2 = new Intent(SchedulActivity.this, BrowserActivity.class);
                browserintent2.putExtra("URL", "http://www.shop-app.example/m/mall/index");
                startActivity(browserintent2);
                break;
            case R.id.iv_bjop:
                if (SystemTool.checkErjiplug(getBaseContext())){
                    bjoperation();
                }else {
                    ViewInject.toast(getBaseContext(), "当前未连接耳机");
                }
                break;
            case R.id.baojidetail:
                // Saves the current minutes before leaving, with isbj set from whether playback is
                // running. The detail screen opens only when UserConfig.userId is nonzero, and
                // this activity is then added to AcManager.list.
                if (bjtime!=0){
                    savedata(MusicplayManager.checkUI()?1:0);
                }
                if (UserConfig.userId!=0){
                    Intent intent=new Intent(SchedulActivity.this,BjdetailActivity.class);
                    intent.putExtra("ERJINAME",erjiname);
                    startActivity(intent);
                    AcManager.list.add(this);
                }
                break;
            case R.id.tvaddok:
                // Rename path: the old erjiname is still in place when compared with CURBJNAME, so
                // the preference follows the rename only if this entry was the current one.
                // popmenu is non-null here because the dialog was opened from it.
                if (!dialogmodel){
                    ContentValues values1=new ContentValues();
                    values1.put("erjiname",addnam.getText().toString().trim());
                   if (BJsqlDBmanager.getIntance(getBaseContext()).updataeErji(erjiEntity,values1) >-1){
                       if (erjiname.equals(PreferenceHelper.readString(getBaseContext(),"config","CURBJNAME",""))) PreferenceHelper.write(getBaseContext(),"config","CURBJNAME",values1.getAsString("erjiname"));
                       erjiname=values1.getAsString("erjiname");
                       bjnamedetail.setText(erjiname);
                       closedialog();
                       popmenu.dismiss();
                   }
                }else {
                    // Deletion is refused while playback runs. After a delete, playback stops,
                    // CURBJNAME is reset to the placeholder title, and the screen closes.
                    if (!MusicplayManager.checkUI()){
                        if (BJsqlDBmanager.getIntance(getBaseContext()).delete(erjiEntity)){
                            closedialog();
                            popmenu.dismiss();
                            MusicplayManager musicplayManager=MusicplayManager.getInstance(null);
                            musicplayManager.stop();
                            PreferenceHelper.write(getBaseContext(),"config","CURBJNAME","煲机进度名称");
                            finish();

                        }
                    }else {ViewInject.toast(getBaseContext(),"正在煲机，请先删除该进度");}
                }
            break;
            case R.id.tvaddcancel:
                closedialog();
                break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The minutes counted in the background since the screen was left are stored first.
        BaojiUtils.settag(false);
        // Reloads from the database every time the screen returns. The stored minutes hold those the
        // ring has counted so far, so bjtime, the base its count is added to, is the rest.
        if(erjiname!=null){
            erjiEntity=BJsqlDBmanager.getIntance(getBaseContext()).queryfrDBerji(getBaseContext(),erjiname);
            erpercent.setText(""+erjiEntity.getProgress());
            if (!"0".equals(erjiEntity.getBjtime())){
                bjtime=Integer.parseInt(erjiEntity.getBjtime()); //在数据库中获取是的分钟
                ertime.setText(""+bjtime+"分钟");
                int percent = (int) ((bjtime*1.0f)/(TOTALTIME*1.0f)*100);
                erpercent.setText(""+percent);
                bjtime-=lastmin;
                baojiUIDatacg(true);
            }
        }
    }

    /**
     * 程序进到后台统计上传接口
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Turns the shown minutes into seconds for the upload, e.g. "120分钟" gives 120, then 7200.
        String timems = ertime.getText().toString();
        int nowtime=Integer.parseInt(timems.substring(0,timems.length()-2));
        int i = nowtime*60;
        Total.uploadBJtime(i);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with settag(false) in onResume. When playback is still running, the total and the
        // minutes added since the stored base go to BaojiUtils, e.g. base 100 and text "130分钟"
        // pass 130 and 30.
        BaojiUtils.settag(true);
         if (MusicplayManager.checkUI()){
             String timems = ertime.getText().toString();
             int nowtime=Integer.parseInt(timems.substring(0,timems.length()-2));
             int timeout=nowtime-bjtime;
             BaojiUtils.init(getBaseContext(),erjiname,nowtime,timeout);
         }
    }

    /**
     * MusicplayManager start pause 控制
     */
    private void bjoperation(){
        // Toggles playback, then baojiUIDatacg refreshes the controls from the new state and
        // persists it.
        if (!MusicplayManager.checkUI()){
            Log.e("CHECK","++++++true++++++");
            MusicplayManager musicplayManager = MusicplayManager.getInstance(null);
            musicplayManager.start();
        }else {
            Log.e("CHECK", "++++++false++++++");
            MusicplayManager musicplayManager = MusicplayManager.getInstance(null);
            musicplayManager.pause();
        }
        baojiUIDatacg(true);
    }
    private void popInit(){
        View popview= LayoutInflater.from(getBaseContext()).inflate(R.layout.popmenu,null);
        LinearLayout changename=(LinearLayout)popview.findViewById(R.id.llchangename);
        LinearLayout delete=(LinearLayout)popview.findViewById(R.id.lldelete);
        changename.setOnClickListener(this);
        delete.setOnClickListener(this);

        popmenu=new PopupWindow(popview, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
        popmenu.setBackgroundDrawable(new BitmapDrawable());
        popmenu.showAsDropDown(more);

    }
    private void showaddialog(){
        // A new Dialog is built each time. Both layouts must contain tvaddok and tvaddcancel,
        // handled in onClick, and addnam is set only in rename mode.
        dialog=new Dialog(this,R.style.Dialog);
        View v;
        if (!dialogmodel){
            v= LayoutInflater.from(getBaseContext()).inflate(R.layout.dialog_adderji,null);
            addnam=(EditText)v.findViewById(R.id.eterjiname);

        }else {
            v=LayoutInflater.from(getBaseContext()).inflate(R.layout.dialog_showinfo,null);
        }
        TextView addok=(TextView)v.findViewById(R.id.tvaddok);
        TextView addcancel=(TextView)v.findViewById(R.id.tvaddcancel);

        addok.setOnClickListener(this);
        addcancel.setOnClickListener(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(v);
        dialog.show();

    }
    private void closedialog(){
        // Expects showaddialog to have run first, since dialog starts out null.
        if (dialog.isShowing()){
            dialog.dismiss();
        }
    }

    /**
     * 页面作处理
     * @param flag
     */
    private void baojiUIDatacg(boolean flag){
        // flag only switches between the running controls and the start button. The play or pause
        // look below always follows MusicplayManager.checkUI(), whatever flag is.
        if (flag){
            bjdetail.setVisibility(View.VISIBLE);
            bjop.setVisibility(View.VISIBLE);
            news.setVisibility(View.VISIBLE);
            mall.setVisibility(View.VISIBLE);
            showselect.setVisibility(View.VISIBLE);
            bjstart.setVisibility(View.GONE);
        }else {
            bjdetail.setVisibility(View.GONE);
            bjop.setVisibility(View.GONE);
            showselect.setVisibility(View.GONE);
            news.setVisibility(View.GONE);
            mall.setVisibility(View.GONE);
            bjstart.setVisibility(View.VISIBLE);
        }
        // Not playing: the ring stops and savedata(0) writes the current minutes and percent, so
        // each call in this state also persists progress.
        if (!MusicplayManager.checkUI()){
            bjop.setImageResource(R.mipmap.bjplay);
            bjcu.setText("[暂停]");
            bjprogress.setIswork(false,60000);
            erjiEntity.setIsbj(0);

            savedata(0);

        }else {
            bjop.setImageResource(R.mipmap.bjpause);

            bjcu.setText("[正在煲机]");
            bjprogress.setIswork(true,60000);
           erjiEntity.setIsbj(1);

            ContentValues values=new ContentValues();
            values.put("isbj",1);
            BJsqlDBmanager.getIntance(getBaseContext()).updataeErji(erjiEntity,values);
            // The ring is reset from the percent text, so erpercent must hold a plain integer
            // here. startCicle gets 60000*60*3*60 = 648,000,000 ms, which is 10800 minutes and
            // matches TOTALTIME.
            bjprogress.setProgress(Integer.parseInt(erpercent.getText().toString().trim()), 0);
            bjprogress.startCicle(60000*60*3*60);
        }
        // CURBJNAME is rewritten on every call, marking this entry as the current one.
        PreferenceHelper.write(getBaseContext(),"config","CURBJNAME",erjiname);//保存当前煲机名称
    }

    /**
     * 业务区
     */
    private void savedata(int isbj){
        // Stores the shown total as bjtime and the part added since the base as bjnowtime, e.g.
        // base 100 and "130分钟" store "130" and "30".
        String timems=ertime.getText().toString();
        int nowtime=Integer.parseInt(timems.substring(0,timems.length()-2));
        int progress=Integer.parseInt(erpercent.getText().toString().trim());

        ContentValues contentValues=new ContentValues();
        contentValues.put("isbj",isbj);
        contentValues.put("bjtime",""+nowtime);
        contentValues.put("bjmodlenow",erjiEntity.getBjmodlenow());
        contentValues.put("bjnowtime",""+(nowtime-bjtime));
        contentValues.put("progress",""+progress);
        BJsqlDBmanager.getIntance(getBaseContext()).updataeErji(erjiEntity,contentValues);
    }
    private final int TIME_TAG=1;
    /**
     * Created on the activity's thread, so the text updates posted by onchange run there even if
     * the ring reports from another thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case TIME_TAG:
                    int uptomin = (int)msg.obj;
                    lastmin = uptomin;
                    ertime.setText(""+(bjtime+uptomin)+"分钟");
                    // Evaluated left to right as total/10800*1.0*100 and then truncated, so 5400
                    // minutes gives 50 and 10799 gives 99.
                    int percent = (int) ((bjtime+uptomin)*1.0F/TOTALTIME*1.0f*100);
                    erpercent.setText("" + percent);
                    // Finishing stops playback first so that bjaudioexit, through baojiUIDatacg,
                    // sees the stopped state and shows the paused look.
                    if ((bjtime+uptomin) == TOTALTIME || percent == 100) {//退出条件 煲机结束 100%
                        MusicplayManager musicplayManager = MusicplayManager.getInstance(null);
                        musicplayManager.stop();
                        bjaudioexit(); //结束
                    }
                    break;
            }

        }
    };
    @Override
    public void onchange(int uptomin) {
        // Only posts the count; all UI and state changes happen in the handler.
        Message msg = handler.obtainMessage();
        msg.what = TIME_TAG;
        msg.obj = uptomin;
        handler.sendMessage(msg);

    }

    /**
     * Writes the final totals with isbj 0. The closing baojiUIDatacg(true) then takes the
     * not-playing branch, which saves once more through savedata(0).
     */
    private void bjaudioexit() {
        bjprogress.setIswork(false, 60000);
        erjiEntity.setIsbj(0);
        String timems = ertime.getText().toString();
        int nowtime = Integer.parseInt(timems.substring(0, timems.length() - 2));
        ContentValues values = new ContentValues();
        values.put("isbj", 0);
        values.put("bjtime", nowtime);
        values.put("bjmodlenow", erjiEntity.getBjmodlenow());
        values.put("bjnowtime", "" + (nowtime - bjtime));
        BJsqlDBmanager.getIntance(getBaseContext()).updataeErji(erjiEntity, values);
        baojiUIDatacg(true);

    }

}
