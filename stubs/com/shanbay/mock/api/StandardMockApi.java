package com.shanbay.mock.api;

import com.shanbay.mock.constant.MockHttpMethod;

/**
 * Stand-in for the shanbay mock-api library: one api to mock, by HTTP method and url pattern
 * (a regular expression), answered with the content of a data file of its suite.
 */
public class StandardMockApi {
    private final MockHttpMethod method;
    private final String urlPattern;
    private String successDataFile;

    public StandardMockApi(MockHttpMethod method, String urlPattern) {
        this.method = method;
        this.urlPattern = urlPattern;
    }

    public StandardMockApi setSuccessDataFile(String successDataFile) {
        this.successDataFile = successDataFile;
        return this;
    }

    public boolean matches(String httpMethod, String url) {
        return method.name().equalsIgnoreCase(httpMethod) && url.matches(".*" + urlPattern + ".*");
    }

    public String getSuccessDataFile() {
        return successDataFile;
    }
}
