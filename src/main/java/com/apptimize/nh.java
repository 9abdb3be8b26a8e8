package com.apptimize;

enum nh {
    y
}
