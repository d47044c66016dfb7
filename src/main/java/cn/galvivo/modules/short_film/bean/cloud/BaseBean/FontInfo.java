/*
 * Refers to a font file by path, etag and cloud code.
 */
package cn.galvivo.modules.short_film.bean.cloud.BaseBean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.short_film.util.DraftPathUtil;
import cn.galvivo.util.Md5Util;

public class FontInfo implements BaseBean {
    public String path;
    public String etag;

    public String cloud_code;

    /**
     * Stores the three values exactly as given, with no derivation.
     */
    public FontInfo(String path, String etag, String cloud_code) {
        this.path = path;
        this.etag = etag;
        this.cloud_code = cloud_code;
    }

    /**
     * Builds every field from one input path. The stored path is that input with its base stripped
     * and a gz suffix added. The etag comes from Md5Util.fileMd5 on the absolute form of the same
     * input. The cloud code is left empty.
     */
    public FontInfo(String path) {
        this.path = DraftPathUtil.appendGzSuffix(DraftPathUtil.stripBasePath(path));
        this.etag = Md5Util.fileMd5(DraftPathUtil.toAbsolutePath(path));
        this.cloud_code = "";
    }

}
