/*
 * Stand-in for the Kakao login SDK (com.kakao.sdk:v2-user), which no registry here serves. There is no
 * Kakao account behind it: nobody is signed in, so a login ends cancelled by the user and no user is found.
 */
package com.kakao.sdk.user.model;

/** The user's nickname and profile picture. */
public class Profile {
    private String nickname;
    private String profileImageUrl;

    public String getNickname() {
        return nickname;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }
}
