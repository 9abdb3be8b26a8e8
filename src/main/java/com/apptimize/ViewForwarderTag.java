package com.apptimize;

// Access tag of the ViewEventForwarder constructor; always passed as null.
class ViewForwarderTag {
}
