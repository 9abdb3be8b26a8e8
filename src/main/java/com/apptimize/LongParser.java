package com.apptimize;

/**
 * Just a simple parser for the string containing key.
 */
final class LongParser implements Parser<Long> {

        @Override
        public Long parse(String stringKey) {
            return Long.valueOf(stringKey);
        }
    }
