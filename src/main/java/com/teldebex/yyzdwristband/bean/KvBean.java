package com.teldebex.yyzdwristband.bean;

/**
 * A key with its display value; toString gives the value, so an ArrayAdapter shows it.
 */
public class KvBean {

    private String key;
    private String value;

    public KvBean(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * The key is what to keep when an entry is picked. The value is only shown.
     */
    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return value;
    }
}
