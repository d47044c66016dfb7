/*
 * Plain data holder for an app update's version, package path, checksum and upgrade link; title
 * and info carry preset default text.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

public class UpdateDetail implements BaseBean{
    public String title = "新版本升级";
    public String info="已在wifi下为您下载新版本安装包";
    public String detail;
    public String version;
    public String apk_path;
    public String apk_md5;
    public String intro;
    public String upgrade;
    public String upgrade_url;
}
