/*
 * Stand-in for the Kakao login SDK (com.kakao.sdk:v2-user), which no registry here serves. There is no
 * Kakao account behind it: nobody is signed in, so a login ends cancelled by the user and no user is found.
 */
package com.kakao.sdk.common.model;

/** An error the SDK raises on the phone, such as the user leaving the login page. */
public class ClientError extends RuntimeException {
    public ClientError(String message) {
        super(message);
    }
}
