/*
 * Stand-in for the Naver login SDK (com.navercorp.nid:oauth), which no registry here serves. There is no
 * Naver account behind it: nobody is signed in, so a login ends cancelled by the user and there is no token.
 */
package com.navercorp.nid.profile.data;

/** The signed-in user's id, e-mail, name and picture. */
public class NidProfile {
    private String id;
    private String email;
    private String name;
    private String profileImage;

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getProfileImage() {
        return profileImage;
    }
}
