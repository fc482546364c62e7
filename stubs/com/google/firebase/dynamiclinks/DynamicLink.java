/*
 * Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links), which no
 * registry here serves. Links are built locally: the long link carries the parameters in its query,
 * and the short link is the domain prefix plus a hash of the long link.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** A deep link with the app, store and preview details that travel with it. */
public class DynamicLink {
    /** Opens the link in this Android app (the current app's package). */
    public static class AndroidParameters {
        private final String packageName;

        private AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        public static class Builder {
            private final String packageName = FirebaseApp.getInstance().getApplicationContext().getPackageName();

            public AndroidParameters build() {
                return new AndroidParameters(packageName);
            }
        }
    }

    /** Opens the link in the iOS app with this bundle id, or its App Store page. */
    public static class IosParameters {
        private final String bundleId;
        private final String appStoreId;

        private IosParameters(String bundleId, String appStoreId) {
            this.bundleId = bundleId;
            this.appStoreId = appStoreId;
        }

        public static class Builder {
            private final String bundleId;
            private String appStoreId;

            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public Builder setAppStoreId(String appStoreId) {
                this.appStoreId = appStoreId;
                return this;
            }

            public IosParameters build() {
                return new IosParameters(bundleId, appStoreId);
            }
        }
    }

    /** Title, description and image shown when the link is shared. */
    public static class SocialMetaTagParameters {
        private final String title;
        private final String description;
        private final Uri imageUrl;

        private SocialMetaTagParameters(String title, String description, Uri imageUrl) {
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
        }

        public static class Builder {
            private String title;
            private String description;
            private Uri imageUrl;

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                this.imageUrl = imageUrl;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(title, description, imageUrl);
            }
        }
    }

    public static class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;
        private IosParameters iosParameters;
        private SocialMetaTagParameters socialMetaTagParameters;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        public Builder setIosParameters(IosParameters iosParameters) {
            this.iosParameters = iosParameters;
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters socialMetaTagParameters) {
            this.socialMetaTagParameters = socialMetaTagParameters;
            return this;
        }

        /**
         * Short link = domain prefix + "/" + the first 4 characters (Suffix.SHORT) of the URL-safe
         * Base64 SHA-256 of the long link. Fails when no domain prefix was set.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            if (domainUriPrefix == null) {
                return Tasks.forException(new IllegalArgumentException("No domain uri prefix was set for the dynamic link"));
            }
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(longLink().getBytes(StandardCharsets.UTF_8));
                String path = Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP).substring(0, 4);
                final Uri shortLink = Uri.parse(prefix() + "/" + path);
                return Tasks.forResult((ShortDynamicLink) () -> shortLink);
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }

        /** domain prefix + "/?" + link, apn, ibi, isi, st, sd, si, each given parameter once. */
        private String longLink() {
            Uri.Builder query = new Uri.Builder().appendQueryParameter("link", link.toString());
            if (androidParameters != null) {
                query.appendQueryParameter("apn", androidParameters.packageName);
            }
            if (iosParameters != null) {
                appendIfSet(query, "ibi", iosParameters.bundleId);
                appendIfSet(query, "isi", iosParameters.appStoreId);
            }
            if (socialMetaTagParameters != null) {
                appendIfSet(query, "st", socialMetaTagParameters.title);
                appendIfSet(query, "sd", socialMetaTagParameters.description);
                if (socialMetaTagParameters.imageUrl != null) {
                    query.appendQueryParameter("si", socialMetaTagParameters.imageUrl.toString());
                }
            }
            return prefix() + "/?" + query.build().getEncodedQuery();
        }

        private String prefix() {
            return domainUriPrefix.endsWith("/") ? domainUriPrefix.substring(0, domainUriPrefix.length() - 1) : domainUriPrefix;
        }

        private static void appendIfSet(Uri.Builder query, String name, String value) {
            if (value != null) {
                query.appendQueryParameter(name, value);
            }
        }
    }
}
