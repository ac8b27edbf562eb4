package com.valdetec.swiftapp.service;

/**
 * A web-service sync handler for records of type T: the endpoint its request goes to, and how
 * the decrypted JSON reply is stored.
 */
public interface WsHandler<T> {

    String getEndpoint();

    void handleResponse(String json);
}
