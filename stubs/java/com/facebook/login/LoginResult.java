// Stand-in for the Facebook SDK (a sign-in service): the (unread) result of a successful login.
package com.facebook.login;

public final class LoginResult
{
}
