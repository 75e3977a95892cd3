/*
 * Runs logins through a retained fragment: callers supply an Observable of credentials, each
 * credentials emission goes to APIManager.loginAuthentication, and the results are published
 * through loggedIn. The login chain is subscribed in onCreate and released in onDestroy.
 */
package com.dalmetor.hobo.api;

import android.os.Bundle;

import com.google.inject.Inject;

import java8.util.Optional;

import roboguice.fragment.provided.RoboFragment;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class LoginFragment extends RoboFragment {
    @Inject private APIManager apiManager;
    private Subscription login;
    /**
     * Holds the latest credentials source, so a source supplied before the chain subscribes is
     * still picked up.
     */
    private final BehaviorSubject<Observable<AuthenticateRequest>> loginSource = BehaviorSubject.create();
    /**
     * Subscribers only receive results emitted after they subscribe.
     */
    private final PublishSubject<Optional<HoboLinkUser>> loggedIn = PublishSubject.create();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);//Keep this fragment across configuration changes.
        subscribeToLogin();
    }

    @Override
    public void onDestroy() {
        login.unsubscribe();
        super.onDestroy();
    }

    public void credentialsSource(Observable<AuthenticateRequest> credentials) {
        loginSource.onNext(credentials);
    }

    public Observable<Optional<HoboLinkUser>> loggedIn() {
        return loggedIn;
    }

    private void subscribeToLogin() {
        // switchOnNext drops the old credentials source when a new one arrives, while flatMap lets
        // requests already sent run on to their results.
        login = Observable.switchOnNext(loginSource).flatMap(new Func1<AuthenticateRequest, Observable<Optional<HoboLinkUser>>>() {
            @Override
            public Observable<Optional<HoboLinkUser>> call(AuthenticateRequest authenticateRequest) {
                return apiManager.loginAuthentication(authenticateRequest);
            }
        }).subscribe(loggedIn);
    }

    /**
     * Drops the current login subscription and subscribes again.
     */
    public void cancel() {
        // loginSource replays its latest source, so the new subscription starts listening to that
        // same source again.
        login.unsubscribe();
        subscribeToLogin();
    }
}
