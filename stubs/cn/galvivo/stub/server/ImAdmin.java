package cn.galvivo.stub.server;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * What the app's server does through Tencent IM's server API: make a group, add or remove a member,
 * send a message as some user (custom data, e.g. a red packet). The IM stand-in (com.tencent.ImCloud)
 * registers itself as the implementation when it loads; operations asked for before that run then.
 * Route files call run(); only strings, flags and bytes cross, so it works whether or not the app
 * runs in a sandbox of its own (tests).
 */
public final class ImAdmin {

    public interface Api {
        void createGroup(String groupId, String type, String name, String owner);

        void addGroupMember(String groupId, String user, boolean admin);

        void removeGroupMember(String groupId, String user);

        /** type is "C2C" or "Group"; to is the peer's IM id or the group id. */
        void sendCustomMessage(String from, String type, String to, byte[] data, String desc);
    }

    private static Api api;
    private static final List<Consumer<Api>> pending = new ArrayList<>();

    private ImAdmin() {
    }

    public static synchronized void register(Api implementation) {
        api = implementation;
        for (Consumer<Api> op : pending) {
            op.accept(api);
        }
        pending.clear();
    }

    public static synchronized void run(Consumer<Api> op) {
        if (api != null) {
            op.accept(api);
        } else {
            pending.add(op);
        }
    }
}
