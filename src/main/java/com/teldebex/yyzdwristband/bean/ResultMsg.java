package com.teldebex.yyzdwristband.bean;

/**
 * Outcome of a server request passed to the screens: errcode 0 is success, errmsg the text to
 * show, data an optional value (such as the page just loaded).
 */
public class ResultMsg {

    private int errcode;
    private String errmsg;
    private Object data;

    /**
     * For outcomes that carry only a code and text; data is then null.
     */
    public ResultMsg(int errcode, String errmsg) {
        this(errcode, errmsg, null);
    }

    public ResultMsg(int errcode, String errmsg, Object data) {
        this.errcode = errcode;
        this.errmsg = errmsg;
        this.data = data;
    }

    public int getErrcode() {
        return errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    /**
     * Null unless the three-argument constructor was given a value. Callers cast it to the type
     * they expect.
     */
    public Object getData() {
        return data;
    }
}
