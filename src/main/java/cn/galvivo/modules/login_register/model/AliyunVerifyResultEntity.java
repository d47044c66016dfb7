/*
 * Token check reply; the bind screen binds only on result "PASS" with a non-null token.
 */
package cn.galvivo.modules.login_register.model;

import cn.galvivo.bean.BaseBean;

public class AliyunVerifyResultEntity implements BaseBean {

    public String result;
    public String token;
}
