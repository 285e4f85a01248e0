// Stand-in for the Firebase Auth sign-in result: callers only receive it, so it has no members.
package com.google.firebase.auth;

public interface AuthResult {}
