/*
 * Carries a user name, a token string and a map of extra string values, and can cross process
 * boundaries either as a Parcelable or through Java serialization; sendResponseBack delivers it
 * through receivedAuthenticationToken.
 */
package com.google.tv.mediabrowser.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AuthenticationToken implements Parcelable, Serializable {
    private final String username;
    private final String token;
    /**
     * The map is stored as passed in, not copied, so later changes by the caller show through
     * getExtraValues. For Java serialization the map must itself be serializable.
     */
    private final Map<String, String> extraValues;

    public AuthenticationToken(String username, String token,
            Map<String, String> extraValues) {
        this.username = username;
        this.token = token;
        this.extraValues = extraValues;
    }

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }

    public Map<String, String> getExtraValues() {
        return extraValues;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(token);
        // createFromParcel reads the fields back in this same order, so the two methods must
        // change together.
        dest.writeMap(extraValues);
    }

    public static final Parcelable.Creator<AuthenticationToken> CREATOR
        = new Parcelable.Creator<AuthenticationToken>() {
        @Override
        public AuthenticationToken createFromParcel(Parcel in) {
            String username = in.readString();
            String token = in.readString();
            // The map is read with the creator's class loader, and it comes back as a HashMap
            // whatever map type was written.
            HashMap<String, String> map = in.readHashMap(getClass().getClassLoader());
            return new AuthenticationToken(username, token, map);

        }

        @Override
        public AuthenticationToken[] newArray(int size) {
            return new AuthenticationToken[size];
        }
    };

}
