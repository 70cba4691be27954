/*
 * Serializable holder for one city: the name string cn plus an insertion-ordered set of County
 * objects, which toString prints along with the name.
 */
package com.fenterio.baoerji.entity;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class City implements Serializable {
    private static final long serialVersionUID = 1L;
    // 市名
    private String cn;
    // 城市对应的县
    private Set<County> countyColls=new LinkedHashSet<County>();

    public City() {
        super();
    }

    public City(int cid,String cn, Set<County> countyColls) {
        super();
        this.cn =cn;
        // Stores the caller's set object itself in place of the default empty LinkedHashSet, so
        // later changes to that set show here, and a null argument makes getCountyColls return
        // null.
        this.countyColls = countyColls;
    }

    public String getCn() {
        return cn;
    }

    public void setCn(String cn) {
        this.cn = cn;
    }

    public Set<County> getCountyColls() {
        return countyColls;
    }

    public void setCountyColls(Set<County> countyColls) {
        this.countyColls = countyColls;
    }

    @Override
    public String toString() {
        return "City [cn=" + cn + ", countyColls=" + countyColls + "]";
    }
}
