/*
 * Request body holding a mobile number, access code and OS type.
 */
package cn.galvivo.modules.login_register.model;

import cn.galvivo.bean.BaseBean;

public class AliyunVerifyPostEntity implements BaseBean {

    public String mobile;
    public String accessCode;
    public String osType;

}
