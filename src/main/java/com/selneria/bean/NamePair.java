/*
 * A serializable pair of strings, a name and a value, each with a getter and setter;
 * ListNumsAdapter shows the name and the value side by side on one row.
 */
package com.selneria.bean;

import java.io.Serializable;

public class NamePair implements Serializable {

    private static final long serialVersionUID = 1L;

    public NamePair() {
    }

    public NamePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    private String name;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private String value;

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
