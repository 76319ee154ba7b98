package com.teldebex.yyzdwristband.bean;

/**
 * An EventBus message: a numeric type telling the receivers what happened and the payload that
 * goes with it (a reading, a device, a ResultMsg, a map, or null).
 */
public class EventMsg<T> {

    private int type;
    private T msg;

    /**
     * T is erased at runtime, so a receiver decides from type what msg holds before using it. msg
     * may be null.
     */
    public EventMsg(int type, T msg) {
        this.type = type;
        this.msg = msg;
    }

    public int getType() {
        return type;
    }

    public T getMsg() {
        return msg;
    }
}
