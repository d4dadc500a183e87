/*
 * Declares the backend's REST endpoints as a Retrofit interface. The login posts each give a
 * Single with the login result, and the content reads give RxJava Observables of books, units and
 * videos, each on a path relative to the base URL.
 */
package com.nortazo.wowvideoapp.download.backendapi;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The backend's REST API. Paths are relative to the base URL setting (see WOWApiServiceInstance);
 * every call but the logins needs the bearer token the logins return.
 */
public interface WOWApiService {
    /**
     * The credentials go out as the JSON request body, converted by the Gson factory that the
     * service builder adds.
     */
    @POST("api/login")
    Single<WOWApiModel.LoginResult> login(@Body WOWApiModel.Credentials credentials);

    @POST("api/login/facebook")
    Single<WOWApiModel.LoginResult> loginFb(@Body WOWApiModel.CredentialsFb credentials);

    @POST("api/login/google")
    Single<WOWApiModel.LoginResult> loginGoogle(@Body WOWApiModel.CredentialsGoogle credentials);

    @POST("api/login/apple")
    Single<WOWApiModel.LoginResult> loginApple(@Body WOWApiModel.CredentialsApple credentials);

    @GET("api/books")
    Observable<List<WOWApiModel.Book>> getAllBooks();

    /**
     * The int argument fills the {bookId} path segment. A book's units and its bonus units come
     * from separate endpoints of the same book.
     */
    @GET("api/books/{bookId}")
    Observable<WOWApiModel.Book> getBook(@Path("bookId") int bookId);

    @GET("api/books/{bookId}/units")
    Observable<List<WOWApiModel.Unit>> getAllBookUnits(@Path("bookId") int bookId);

    @GET("api/books/{bookId}/bonus-units")
    Observable<List<WOWApiModel.Unit>> getBookBonusUnits(@Path("bookId") int bookId);

    @GET("api/books/{bookId}/videos")
    Observable<List<WOWApiModel.Video>> getAllBookVideos(@Path("bookId") int bookId);

    @GET("api/units/{unitId}/videos")
    Observable<List<WOWApiModel.Video>> getAllUnitVideos(@Path("unitId") int unitId);
}
