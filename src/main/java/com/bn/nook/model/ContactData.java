/*
 * Holds one contact's id, full name, email, email count, source flag and an optional Facebook id,
 * and can be serialized and sorted. Equality and hashing use only the id and the Android-provider
 * flag, while ordering uses the full name, so two contacts can be equal yet sort apart.
 */
package com.bn.nook.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.Collator;

public class ContactData implements Serializable, Comparable {
    private long mId;
    private String mFullName;
    private int mEmailCount;
    private boolean mIsFromAndroidProvider;
    private String mEmail;
    private String mFacebookId;

    public ContactData(long id, String fullName, int emailCount, boolean isFromAndroidProvider) {
        mId = id;
        mFullName = fullName;
        mEmailCount = emailCount;
        mIsFromAndroidProvider = isFromAndroidProvider;
    }

    /**
     * Id stays 0 and the provider flag stays false here, so any two contacts built this way are
     * equal under equals.
     */
    public ContactData(String fullName, String email) {
        mFullName = fullName;
        mEmail = email;
    }

    protected ContactData(long id, String fullName) {
        mId = id;
        mFullName = fullName;
    }

    public long getId() {
        return mId;
    }

    public String getFullName() {
        return mFullName;
    }

    public boolean isFromAndroidProvider() {
        return mIsFromAndroidProvider;
    }

    public String getFacebookId() {
        return mFacebookId;
    }

    public void setFacebookId(String facebookId) {
        mFacebookId = facebookId;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public int getEmailCount() {
        return mEmailCount;
    }

    public String toString() {
        return "id=" + mId + " fullName=" + mFullName + " email=" + mEmail + " emailCount=" + mEmailCount + " isFromAndroidProvider=" + mIsFromAndroidProvider;
    }

    /**
     * Name and email are ignored: a contact with id 5 from the Android provider equals any other
     * with id 5 and the flag set.
     */
    public boolean equals(Object obj) {
        return (obj != null && obj instanceof ContactData)
                && mId == ((ContactData) obj).getId()
                && mIsFromAndroidProvider == ((ContactData) obj).isFromAndroidProvider();
    }

    /**
     * Matches equals by mixing only the id, truncated to int, with the hash of the flag's text
     * "true" or "false".
     */
    public int hashCode() {
        return Long.valueOf(mId).intValue() + String.valueOf(mIsFromAndroidProvider).hashCode();
    }

    public int compareTo(Object obj) {
        if (obj == null) {
            return 0;
        }
        // Two non-empty names are ordered by the default locale's Collator.
        if (!TextUtils.isEmpty(mFullName) && !TextUtils.isEmpty(((ContactData) obj).getFullName())) {
            return Collator.getInstance().compare(mFullName, ((ContactData) obj).getFullName());
        }
        // Otherwise an empty or null name sorts first: "" against "Ann" gives 0 - 1 = -1, and two
        // empty names give 0.
        return (TextUtils.isEmpty(mFullName) ? 0 : 1) - (TextUtils.isEmpty(((ContactData) obj).getFullName()) ? 0 : 1);
    }
}
