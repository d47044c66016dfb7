package com.shanbay.mock;

import com.shanbay.mock.api.StandardMockApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the shanbay mock-api library: the mock apis of one business area; their data files
 * are read from mockdata/[name]/ in the assets.
 */
public class MockApiSuite {
    private final String name;
    private final List<StandardMockApi> apis = new ArrayList<>();

    public MockApiSuite(String name) {
        this.name = name;
    }

    public void addMockApi(StandardMockApi api) {
        apis.add(api);
    }

    public String getName() {
        return name;
    }

    public List<StandardMockApi> getApis() {
        return apis;
    }
}
