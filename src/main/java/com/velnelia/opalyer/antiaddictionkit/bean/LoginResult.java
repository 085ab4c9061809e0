package com.velnelia.opalyer.antiaddictionkit.bean;

/**
 * A signed-in (or newly registered) account. Age 0 means the real name is not verified.
 */
public class LoginResult {

    private long uid;
    private String userName;
    private String password;
    private int age;

    public long getUid() {
        return uid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getAge() {
        return age;
    }
}
