/*
 * Stores Flickr accounts in the "flickr" preferences. On top of the base account list, it keeps
 * each user's authentication token under the key "at:" plus the username. The token is written
 * with Java object serialization, Base64-encoded into a string preference, and read back the same
 * way.
 */
package com.google.tv.mediabrowser.service.flickr;

import android.content.Context;
import android.util.Base64;

import com.google.tv.mediabrowser.service.AuthenticationToken;
import com.google.tv.mediabrowser.service.helper.AbstractAccountPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FlickrPreferences extends AbstractAccountPreferences {

    /**
     * Key prefix for the serialized authentication token of an account
     */
    private static final String AUTH_TOKEN_PREFIX = "at:";

    public FlickrPreferences(Context context) {
        super(context, "flickr");
    }

    /**
     * Add an account to the preferences
     * 
     * @param authenticationToken the token of the account to add
     */
    public void addAccount(AuthenticationToken authenticationToken) {
        String username = authenticationToken.getUsername();
        super.addAccount(username);
        // The token's username keys both the account list and the token entry, so adding the same
        // user again overwrites the stored token.
        mSharedPreferences.edit().putString(AUTH_TOKEN_PREFIX + username, serialize(authenticationToken)).commit();
    }

    @Override
    public void removeAccount(String username) {
        // The token entry goes first; the base class then removes the name, status and timestamp.
        mSharedPreferences.edit().remove(AUTH_TOKEN_PREFIX + username).commit();
        super.removeAccount(username);
    }

    /**
     * Get the stored authentication token of the given user.
     * 
     * @param username the user to return the token for
     * @return null if no token found
     */
    protected AuthenticationToken getAuthenticationToken(String username) {
        String key = AUTH_TOKEN_PREFIX + username;
        // The contains check makes an absent user return null instead of reaching deserialize.
        if (mSharedPreferences.contains(key)) {
            return deserialize(mSharedPreferences.getString(key, ""));
        }
        return null;
    }

    private String serialize(AuthenticationToken token) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream stream = new ObjectOutputStream(bytes);
            stream.writeObject(token);
            stream.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Reverses serialize: Base64-decode, then read one object. A corrupt or incompatible entry
     * throws a RuntimeException wrapping the cause. An object of another type makes the cast throw
     * ClassCastException.
     */
    private AuthenticationToken deserialize(String base64) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
            ObjectInputStream inputStream = new ObjectInputStream(stream);
            Object object = inputStream.readObject();
            inputStream.close();
            return (AuthenticationToken) object;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
