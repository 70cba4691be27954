/*
 * Holds one county or district name. It is Serializable, so it can be put in a Bundle or Intent as
 * an extra.
 */
package com.fenterio.baoerji.entity;

import java.io.Serializable;

/**
 * 区县
 */
public class County implements Serializable {
    private static final long serialVersionUID = 1L;
    // 区县名
    private String dname;

    public County(String dname) {
        super();
        this.dname = dname;
    }

    public String getDname() {
        return dname;
    }

    @Override
    public String toString() {
        return "County [dname=" + dname + "]";
    }
}
