package com.dalmetor.hobo.api;

import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.name.Named;
import com.dalmetor.hobo.R;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.protobuf.ProtoConverterFactory;

/**
 * Guice configuration for the web service client.
 */
public final class ApiConfig extends AbstractModule {

    @Override
    protected void configure() {
        bind(APIManager.class).to(HoboMobileAPIManager.class);
        // One token cache for the whole app: HoboLinkOAuthTokenManager is a @Singleton.
        bind(OAuthTokenManager.class).to(HoboLinkOAuthTokenManager.class);
    }

    /**
     * A new builder for every injection, since callers set the base URL on it from the settings
     * before each build. Protocol buffer bodies are tried before JSON: the Gson converter accepts
     * every type.
     */
    @Provides @Named("hoboLinkRetrofit") public Retrofit.Builder hoboLinkRetrofit() {
        return new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(ProtoConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create());
    }

    /**
     * The same as hoboLinkRetrofit, with the OAuth access token added to every request.
     */
    @Provides @Named("v3Retrofit") public Retrofit.Builder v3Retrofit(OAuthTokenInterceptor tokenInterceptor) {
        return hoboLinkRetrofit()
                .client(new OkHttpClient.Builder().addInterceptor(tokenInterceptor).build());
    }

    /**
     * The name the app gives the firmware service.
     */
    @Provides @Named("appName") public String appName(Context appContext) {
        return appContext.getString(R.string.app_name);
    }
}
