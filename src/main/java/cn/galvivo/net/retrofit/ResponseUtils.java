/*
 * Success needs state 200 and non-null data; state 200 with null data still fails.
 */
package cn.galvivo.net.retrofit;

import cn.galvivo.bean.BaseResponse;

public class ResponseUtils {

    public static <T> boolean isSuccess(BaseResponse<T> response) {
        return !(response == null || response.state != 200 || response.data == null);
    }
}
