/*
 * Subscribes on the io scheduler and delivers on the Android main thread, as
 * BaseResponseTransformer does, but keeps the whole response. ResponseCheckTransformer sees the
 * full BaseResponse on an io thread instead of it being unwrapped to its data.
 */
package cn.galvivo.net.retrofit;

import cn.galvivo.bean.BaseResponse;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 后台数据返回转换器
 */

public class ObjectResponseTransformer<T extends BaseResponse<Object>> implements ObservableTransformer<T, T> {

    @Override
    public ObservableSource<T> apply(Observable<T> upstream) {
        return upstream.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .compose(new ResponseCheckTransformer<T>())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
