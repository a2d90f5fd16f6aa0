package com.selneria.bean;

import java.io.Serializable;

public class Envelope implements Serializable {

    private static final long serialVersionUID = 1L;

    private Region payload;

    private Object content = null;

    public Envelope(Region payload) {
        this.payload = payload;
    }

    public Object getContent() {
        return this.content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public Region getPayload() {
        return this.payload;
    }

    public void setPayload(Region payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return "_0OO00O0OO0O0 [_O0OO00OO0O00=" + this.payload + ", _O000O00OOOO0=" + this.content + "]";
    }
}
