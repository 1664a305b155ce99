/*
 * KeyRegistry calls buildKey once per register or isRegistered call and matches keys with
 * Key.equals, so the same state must build equal keys.
 */
package com.telleza.app.key;

public interface KeyProvider {

    Key buildKey();

}
