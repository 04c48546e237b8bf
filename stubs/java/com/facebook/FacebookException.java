// Stand-in for the Facebook SDK (a sign-in service): the error type of FacebookCallback.onError.
package com.facebook;

public class FacebookException extends RuntimeException
{
}
