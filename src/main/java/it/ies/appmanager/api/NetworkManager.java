/*
 * Wraps a Retrofit service whose single POST endpoint returns RxJava observables. The singleton
 * keeps the finished "Basic" header and sends it with every call. getReleases wraps the JSON text
 * in an application/json body and subscribes on the IO scheduler. Callers must call initInstance
 * before any request.
 */
package it.ies.appmanager.api;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Calls to the licensing host (json_licensing_endpoint) with the service's Basic auth. One
 * instance per process: initInstance builds it on the first call and then hands back the same one.
 */
public class NetworkManager {

    private static NetworkManager instance;

    private final LicensingService service;
    private final String auth;

    interface LicensingService {
        /**
         * The path is resolved against the base URL, and Retrofit's builder rejects a base URL
         * that does not end in "/". With a Response wrapper, non-2xx replies are emitted as
         * values, and only transport failures reach onError.
         */
        @POST("licensing/releases")
        Observable<Response<ResponseBody>> getReleases(@Header("Authorization") String auth, @Body RequestBody body);
    }

    private NetworkManager(String baseUrl, String encodedAuth) {
        service = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(LicensingService.class);
        // encodedAuth must already be the Base64 credentials; only the scheme prefix is added
        // here.
        auth = "Basic " + encodedAuth;
    }

    /**
     * synchronized so concurrent first calls build a single instance. Arguments passed after the
     * first call are ignored, so a different base URL has no effect.
     */
    public static synchronized NetworkManager initInstance(String baseUrl, String encodedAuth) {
        if (instance == null) instance = new NetworkManager(baseUrl, encodedAuth);
        return instance;
    }

    /**
     * The release catalogue for the JSON request ({user, pwd, ProductType}); answered off the main thread.
     */
    public Observable<Response<ResponseBody>> getReleases(String json) {
        // No observeOn is applied, so results arrive on an IO thread and a caller must switch
        // threads before touching views.
        return service.getReleases(auth, RequestBody.create(MediaType.parse("application/json"), json))
                .subscribeOn(Schedulers.io());
    }
}
