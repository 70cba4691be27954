/*
 * Mutable state record filled from an Android Bundle by setData and read back through getters.
 * setData copies each key and then sets the boolean isbjover from whether over equals 1. getOver
 * writes that flag back into over. getProgress recomputes progress from bjtime on every call, so a
 * value given to setProgress lasts only until the next getProgress.
 */
package com.fenterio.baoerji.entity;

import android.os.Bundle;

public class ErjiEntity {

	private int id= 0;
	private int progress = 0 ;
	private int over = 0 ;
	private int isbj = 0 ;
	private String erjiname;
	private boolean isbjover ;
	private String bjtime = "0" ;
	private String bjmodlenow = "1";
	private String bjnowtime = "0" ;
	
	public void setData(Bundle b){
		id=b.getInt("id");
		progress=b.getInt("progress");
		over=b.getInt("over");
		erjiname=b.getString("erjiname");
		bjtime = b.getString("bjtime");
		bjmodlenow=b.getString("bjmodlenow");
		bjnowtime=b.getString("bjnowtime");
		isbj=b.getInt("isbj");
		
		// Any other value of over clears the flag, including 0 when the "over" key is absent.
		if(over == 1){
			setIsbjover(true);
		}else{
			setIsbjover(false);
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getProgress() {
		 // Parses bjtime and scales it against 3000 as a percentage, truncated by the cast: "1500"
		 // gives 50 and "100" gives 3. A null or non-numeric bjtime makes Integer.parseInt throw
		 // NumberFormatException.
		 progress = (int)((float)Integer.parseInt(bjtime)/3000*100);
		return progress;
	}


	public void setProgress(int progress) {
		this.progress = progress;
	}

	public boolean isbjover() {
		return isbjover;
	}

	public void setIsbjover(boolean isbjover) {
		this.isbjover = isbjover;
	}


	public int getOver() {
		if (isbjover()) {
			over = 1;
		}
		return over;
	}




	public String getErjiname() {
		return erjiname;
	}

	public void setErjiname(String erjiname) {
		this.erjiname = erjiname;
	}

	public String getBjtime() {
		return bjtime;
	}

	public void setBjtime(String bjtime) {
		this.bjtime = bjtime;
	}

	public String getBjmodlenow() {
		return bjmodlenow;
	}

	public void setBjmodlenow(String bjmodlenow) {
		this.bjmodlenow = bjmodlenow;
	}

	public String getBjnowtime() {
		return bjnowtime;
	}

	public void setBjnowtime(String bjnowtime) {
		this.bjnowtime = bjnowtime;
	}

	public int getIsbj() {
		return isbj;
	}

	public void setIsbj(int isbj) {
		this.isbj = isbj;
	}
}
