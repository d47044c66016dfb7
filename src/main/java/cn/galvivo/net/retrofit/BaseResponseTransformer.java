/*
 * Makes a BaseResponse stream subscribe and dispose on the io scheduler. ResponseDataTransformer
 * then turns each BaseResponse<T> into its T on an io thread, and subscribers receive that T on
 * the Android main thread.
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
 * 该类应该只适用于返回 BaseResponse 的接口的这里使用过。
 */

public class BaseResponseTransformer<T> implements ObservableTransformer<BaseResponse<T>, T> {

    @Override
    public ObservableSource<T> apply(Observable<BaseResponse<T>> baseResponseObservable) {
        return baseResponseObservable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .compose(new ResponseDataTransformer<T>())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
