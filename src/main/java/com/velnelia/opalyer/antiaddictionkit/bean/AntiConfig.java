/*
 * Holds the sign-in settings sent by the game script: a window index, a style, two picture paths,
 * a text and a size. It has no setters or constructor, so only reflection such as Gson parsing
 * fills it; absent numbers stay 0.
 */
package com.velnelia.opalyer.antiaddictionkit.bean;

/**
 * The sign-in configuration the game script sends ("callLogin", "callRegisterOnlyInterface").
 */
public class AntiConfig {

    private String wIndex;
    private String style;
    private String loginPicPath;
    private String ageTipPicPath;
    private String showText;
    private int width;
    private int height;

    public String getwIndex() {
        return wIndex;
    }

    public String getStyle() {
        return style;
    }

    public String getLoginPicPath() {
        return loginPicPath;
    }

    public String getAgeTipPicPath() {
        return ageTipPicPath;
    }

    public String getShowText() {
        return showText;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
