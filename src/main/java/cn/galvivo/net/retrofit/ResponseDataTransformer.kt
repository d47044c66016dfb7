package cn.galvivo.net.retrofit

import cn.galvivo.bean.BaseResponse
import cn.galvivo.net.exception.ApiException
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer

/**
 * Unwraps the data of each response, failing the stream with an [ApiException]
 * when the response state is not 200.
 */
class ResponseDataTransformer<T> : ObservableTransformer<BaseResponse<T>, T?> {
    override fun apply(upstream: Observable<BaseResponse<T>>): ObservableSource<T?> {
        // Throwing inside map ends the stream with onError, and no later responses are unwrapped.
        return upstream.map { tBaseResponse ->
            if (tBaseResponse.state != 200) {
                // A null msg is replaced with fixed fallback text, so the error always carries the
                // state code and a message.
                throw ApiException(tBaseResponse.state, tBaseResponse.msg ?: "服务器错误")
            }
            tBaseResponse.data
        }
    }
}
