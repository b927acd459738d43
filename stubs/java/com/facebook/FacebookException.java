// Stand-in for the Facebook sign-in SDK: no such service here. The error type of FacebookCallback.
package com.facebook;

/**
 * Unlike the SDK's, this exception takes no message or cause.
 */
public class FacebookException extends RuntimeException {
}
