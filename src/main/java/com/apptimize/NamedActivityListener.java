/*
 * Base class for activity listeners that keeps a name, computed once by Preferences.describe when
 * the instance is built.
 */
package com.apptimize;

    public abstract class NamedActivityListener implements ActivityListener2 {
        String name;

        public NamedActivityListener() {
            super();
            this.name = Preferences.describe(this);
        }

        public String getName() {
            return this.name;
        }
    }
