package com.renritia.trackimo.models;

/**
 * Payload wrapper of an APIResponse: the "model" object holds the result under "data".
 */
public class Model<T> {

    private T data;

    public T getData() {
        return data;
    }
}
