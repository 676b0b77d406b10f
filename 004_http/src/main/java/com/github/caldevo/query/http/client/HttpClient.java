/*
 * Contract for sending a POST request with headers and a string body to a URL, getting a string
 * back.
 */
package com.github.caldevo.query.http.client;

import java.util.Map;

public interface HttpClient {

    String post(String url, Map<String,Object> header, String body);
}
