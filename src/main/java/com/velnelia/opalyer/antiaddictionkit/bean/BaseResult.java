/*
 * Generic envelope for every kit reply, parsed with a TypeToken such as BaseResult<LoginResult>.
 * isOk only compares code with CODE_OK, so a reply without a code (left 0) counts as failure.
 */
package com.velnelia.opalyer.antiaddictionkit.bean;

/**
 * The server's reply: {"code":..,"msg":..,"errorMsg":..,"data":..}. Code 200 is success.
 */
public class BaseResult<T> {

    public static final int CODE_OK = 200;

    private int code;
    private String msg;
    private String errorMsg;
    private T data;

    public boolean isOk() {
        return code == CODE_OK;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public T getData() {
        return data;
    }
}
