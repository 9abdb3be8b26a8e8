package com.apptimize;

import java.util.Arrays;
import java.util.List;

// a selection of attribute scopes, read together
class PropertyKey {
    final List<AttributeScope> scopes;

    PropertyKey(AttributeScope... scopes) {
        // Arrays.asList wraps the given array: the list is fixed-size, and changes to the array
        // show through.
        this.scopes = Arrays.asList(scopes);
    }
}
