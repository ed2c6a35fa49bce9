package com.dalvaren.smartAPLink;

/**
 * A command sent to the device as JSON: its id and its payload.
 */
class ApLinkCommand<T> {
    /**
     * fastjson serializes through the getters, so "id" and "payload" are the JSON keys the device
     * sees.
     */
    private int id;
    private T payload;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public T getPayload() {
        return payload;
    }

    public void setPayload(T payload) {
        this.payload = payload;
    }
}
