package cn.galvivo.net.retrofit;

import static org.junit.Assert.assertEquals;

import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.modules.main.model.bean.MessageCount;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.exception.ApiException;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;

import com.google.gson.JsonObject;

import io.reactivex.Observable;

import org.junit.Test;
import org.junit.runner.RunWith;

import retrofit2.Response;

/**
 * The envelope as the Retrofit api reads it: BaseResponse types keep state and data, other types
 * get only the data, and the transformers end a stream whose state is not 200.
 */
@RunWith(StubServerRunner.class)
public class RetrofitEnvelopeTest {
    private final StubServer server = StubServer.get();

    @Test
    public void aBaseResponseKeepsTheStateAndTheRefusalsReason() throws Exception {
        ServerApi.requestPhoneCode("13800001234", "login");
        String code = server.store().smsCodes.get("13800001234");
        ColorVApiService api = RetrofitManager.getInstance().getApi();

        Response<BaseResponse<EmptyResponse>> ok = api.checkSmsCode("13800001234", code).execute();
        Response<BaseResponse<EmptyResponse>> refused = api.checkSmsCode("13800001234", "999999x").execute();

        assertEquals(200, ok.body().state);
        assertEquals(400, refused.body().state);
        assertEquals("验证码错误", refused.body().data.error_msg);
    }

    @Test
    public void aPlainTypeGetsOnlyTheData() throws Exception {
        server.route("GET", "user/messages/new", call -> {
            JsonObject data = new JsonObject();
            data.addProperty("like_count", 3);
            return data;
        });

        MessageCount count = RetrofitManager.getInstance().getApi().getMessageCount().execute().body();

        assertEquals(3, count.like_count);
    }

    @Test
    public void theTransformersFailTheStreamOnAnyStateButOk() {
        BaseResponse<String> refused = new BaseResponse<>();
        refused.state = 403;
        BaseResponse<String> ok = new BaseResponse<>();
        ok.state = 200;
        ok.data = "x";

        Observable.just(refused).compose(new ResponseDataTransformer<String>()).test()
                .assertError(e -> e instanceof ApiException && ((ApiException) e).getState() == 403
                        && "服务器错误".equals(e.getMessage()));
        Observable.just(ok).compose(new ResponseDataTransformer<String>()).test().assertValue("x");
    }
}
