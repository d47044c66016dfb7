package cn.galvivo.stub.server;

/**
 * A route file of the API server stand-in: one per part, named cn.galvivo.stub.server.PxxRoutes
 * (PushAndCrashRoutes ... StoryAndDramaRoutes) with a public no-argument constructor. StubServer finds each one by
 * that name when it starts and lets it register its endpoints; no shared list has to be edited.
 */
public interface Routes {

    /**
     * Adds this file's endpoints with server.route(method, pattern, handler).
     */
    void register(StubServer server);
}
