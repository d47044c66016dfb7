/*
 * Holds a timeout, 3000 in the dev environment and 30 otherwise, and a bean with a scripts field.
 */
package cn.galvivo.net.retrofit;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.consts.AppConfig;

public class FakeRequestManager {

    public static final long timeout = AppConfig.isDevEnv ? 3000L : 30L;


    public FakeRequestManager() {}

    public class MyResponse implements BaseBean {
        String scripts;
    }
}
