// Stand-in for an HTTP upload library under short names (request method), written for this project; hands on to android-async-http.
package com.c.a.c.b;

public enum d {
    POST
}
