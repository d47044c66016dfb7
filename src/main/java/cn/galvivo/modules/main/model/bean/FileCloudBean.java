package cn.galvivo.modules.main.model.bean;

/**
 * file_size is 0 until set. path and absolute_path are kept as separate values.
 */
public class FileCloudBean {
//    文件名
    public String path;
//    实际路径
    public String absolute_path;
//    标记
    public String etag;
//    文件大小
    public long file_size;
//    本地任务id
    public String work_id;
}
