/*
 * Encodes a user's id as Base64 of its decimal digits without line breaks; for id 42, the bytes of
 * "42" encode to NDI=. Also exposes a key computed once at class load by scrambling a string
 * character by character.
 */
package com.telleza.app.util;

import android.util.Base64;

import com.telleza.api.model.User;

public class UserIdCodec {

    public static String encodeUserId(User user) {
        return android.util.Base64.encodeToString( user.getId( ).toString( ).getBytes( ), Base64.NO_WRAP );
    }

    private static String key = scramble( "" );

    public static String getKey( ) {
        return key;
    }

    // Each character is XORed with 0x400
    private static String scramble( String text ) {
        char[ ] data = text.toCharArray( );

        for ( int i = 0; i < data.length; i++ ) {
            data[ i ] ^= 1024;
        }

        return String.valueOf( data );
    }
}
