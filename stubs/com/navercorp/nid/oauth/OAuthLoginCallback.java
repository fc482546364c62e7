/*
 * Stand-in for the Naver login SDK (com.navercorp.nid:oauth), which no registry here serves. There is no
 * Naver account behind it: nobody is signed in, so a login ends cancelled by the user and there is no token.
 */
package com.navercorp.nid.oauth;

/** How a login ends: signed in, refused by the server or the user, or an error on the phone. */
public interface OAuthLoginCallback {
    void onSuccess();

    void onFailure(int httpStatus, String message);

    void onError(int errorCode, String message);
}
