/*
 * Reads the province, city and district tree from the app's XML resource with a pull parser and
 * returns the provinces in file order. One loop over parse events keeps the current province name,
 * city name and their child sets. A start tag opens a fresh set or adds a district to the current
 * city's set, and an end tag wraps the gathered set into a City or Province. City ids count from 1
 * across the whole file, not per province.
 */
package com.fenterio.baoerji.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.fenterio.baoerji.R;
import com.fenterio.baoerji.entity.City;
import com.fenterio.baoerji.entity.County;
import com.fenterio.baoerji.entity.Province;

import org.xmlpull.v1.XmlPullParser;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 解析省市区数据(res/xml/province_data.xml)，保持文件中的顺序
 */
public class PullXmlPraser {

    public static Set<Province> getResourcedata(Context context) {
        Set<Province> provinces = new LinkedHashSet<>();
        Set<City> cities = null;
        Set<County> counties = null;
        String pn = null;
        String cn = null;
        // Pre-incremented at each city end tag, so the first city in the file gets 1, the second
        // 2, and numbering goes on through later provinces.
        int cid = 0;
        XmlResourceParser parser = context.getResources().getXml(R.xml.province_data);
        try {
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    switch (parser.getName()) {
                        case "province":
                            pn = parser.getAttributeValue(null, "name");
                            cities = new LinkedHashSet<>();
                            break;
                        case "city":
                            cn = parser.getAttributeValue(null, "name");
                            counties = new LinkedHashSet<>();
                            break;
                        case "district":
                            // A district tag outside any city meets a null set; the exception is
                            // caught below and parsing stops there.
                            counties.add(new County(parser.getAttributeValue(null, "name")));
                            break;
                    }
                } else if (type == XmlPullParser.END_TAG) {
                    switch (parser.getName()) {
                        case "province":
                            // Built at the end tag, so the province holds every city closed since
                            // its start tag.
                            provinces.add(new Province(pn, cities));
                            break;
                        case "city":
                            cities.add(new City(++cid, cn, counties));
                            break;
                    }
                }
                type = parser.next();
            }
        } catch (Exception e) {
            // Parse errors are only logged: the method never throws and returns the provinces
            // completed before the error.
            e.printStackTrace();
        } finally {
            // Runs whether parsing finished or failed, so the resource parser is always released.
            parser.close();
        }
        return provinces;
    }
}
