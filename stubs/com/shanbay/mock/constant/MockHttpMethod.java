package com.shanbay.mock.constant;

/**
 * Stand-in for the shanbay mock-api library (not served by Maven Central): the HTTP methods a mock
 * api can match.
 */
public enum MockHttpMethod {
    GET, POST, PUT, DELETE
}
