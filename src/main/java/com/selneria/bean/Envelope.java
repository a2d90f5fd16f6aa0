/*
 * Pairs a Region with an arbitrary content object in a serializable container. Java serialization
 * of an Envelope succeeds only if the region and the content are themselves serializable.
 */
package com.selneria.bean;

import java.io.Serializable;

public class Envelope implements Serializable {

    private static final long serialVersionUID = 1L;

    private Region region;

    /**
     * Null until setContent is called.
     */
    private Object content = null;

    public Envelope(Region region) {
        this.region = region;
    }

    public Object getContent() {
        return this.content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public Region getRegion() {
        return this.region;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    @Override
    public String toString() {
        return "Envelope [region=" + this.region + ", content=" + this.content + "]";
    }
}
