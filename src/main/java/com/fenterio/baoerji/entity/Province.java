/*
 * Serializable holder for one province: the name pn and an insertion-ordered set of City objects,
 * read and replaced through getcColls and setcColls.
 */
package com.fenterio.baoerji.entity;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class Province implements Serializable {
	private static final long serialVersionUID = 1L;

	// 省名
	private String pn;
	// 省份对应的市
	private Set<City> cityColls = new LinkedHashSet<City>();

	public Province() {
		super();
	}

	public Province(String pn, Set<City> cColls) {
		super();
		this.pn =pn;
		// Keeps the caller's set object itself in place of the default empty one.
		this.cityColls = cColls;
	}

	public String getPn() {
		return pn;
	}

	public void setPn(String pn) {
		this.pn = pn;
	}

	public Set<City> getcColls() {
		return cityColls;
	}

	public void setcColls(Set<City> cColls) {
		this.cityColls = cColls;
	}

	@Override
	public String toString() {
		return "Province [pn=" + pn + ", cColls=" + cityColls+ "]";
	}
}
