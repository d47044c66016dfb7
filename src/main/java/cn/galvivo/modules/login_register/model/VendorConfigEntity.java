/*
 * Reply to the auth init request; the bind screen walks VendorConfigDTOs.VendorConfigDTO and
 * copies each entry's four string fields into an SDK VendorConfig before asking the SDK for a
 * token.
 */
package cn.galvivo.modules.login_register.model;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class VendorConfigEntity implements BaseBean {

    public String RequestId;
    public String Code;
    public VendorConfigDTOsBean VendorConfigDTOs;
    public String Message;

    public static class VendorConfigDTOsBean implements BaseBean {

        public List<VendorConfigDTOBean> VendorConfigDTO;

        public static class VendorConfigDTOBean implements BaseBean {
            public String KeyParam;
            public String VendorKey;
            public String VendorAccessId;
            public String VendorAccessSecret;
        }
    }
}
