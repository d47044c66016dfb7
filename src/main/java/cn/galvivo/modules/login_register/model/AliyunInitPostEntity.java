package cn.galvivo.modules.login_register.model;

import cn.galvivo.bean.BaseBean;

/**
 * Body of the phone auth setup: the number to check, the OS and the auth SDK's version.
 */
public class AliyunInitPostEntity implements BaseBean {

    public String mobile;
    public String osType;
    public String sdkVersion;

}
