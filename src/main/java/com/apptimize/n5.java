package com.apptimize;

class n5 {
    static boolean a;
}
