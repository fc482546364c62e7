/*
 * Stand-in for the Naver login SDK (com.navercorp.nid:oauth), which no registry here serves. There is no
 * Naver account behind it: nobody is signed in, so a login ends cancelled by the user and there is no token.
 */
package com.navercorp.nid.profile;

/** How a profile call ends: the answer, refused by the server, or an error on the phone. */
public interface NidProfileCallback<T> {
    void onSuccess(T result);

    void onFailure(int httpStatus, String message);

    void onError(int errorCode, String message);
}
