/*
 * Stand-in for the Kakao login SDK (com.kakao.sdk:v2-user), which no registry here serves. There is no
 * Kakao account behind it: nobody is signed in, so a login ends cancelled by the user and no user is found.
 */
package com.kakao.sdk.user.model;

/** A Kakao user: the id and the account's details. */
public class User {
    private Long id;
    private Account kakaoAccount;

    public Long getId() {
        return id;
    }

    public Account getKakaoAccount() {
        return kakaoAccount;
    }
}
