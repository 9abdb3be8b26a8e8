package com.apptimize;

// a code block test run: the campaign and the variant whose method runs
class TestRequest extends Campaign {
    TestRequest(String name, String variantName, boolean usesDefaultValue, String type, String campaignId) {
        // Mind the order: super takes type before variantName.
        super(name, type, variantName, usesDefaultValue, campaignId);
    }

    String getVariantName() {
        // The variant name is passed to super as the value, so this cast holds.
        return (String) getValue();
    }
}
