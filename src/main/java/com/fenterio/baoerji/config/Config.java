package com.fenterio.baoerji.config;

/**
 * Request and result codes passed between screens.
 */
public class Config {
    public static final int MainAct = 1;
    public static final int LoginAct = 3;
    public static final int RegisterAct = 4;
    public static final int MyInfoAct = 7;
    public static final int AlbumAct = 8;
    public static final int CutpicAct = 9;
}
