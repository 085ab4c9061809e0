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

    public void setwIndex(String wIndex) {
        this.wIndex = wIndex;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getLoginPicPath() {
        return loginPicPath;
    }

    public void setLoginPicPath(String loginPicPath) {
        this.loginPicPath = loginPicPath;
    }

    public String getAgeTipPicPath() {
        return ageTipPicPath;
    }

    public void setAgeTipPicPath(String ageTipPicPath) {
        this.ageTipPicPath = ageTipPicPath;
    }

    public String getShowText() {
        return showText;
    }

    public void setShowText(String showText) {
        this.showText = showText;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
