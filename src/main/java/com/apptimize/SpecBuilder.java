package com.apptimize;

public abstract class SpecBuilder<T extends SpecBuilder<T>> extends AbstractBuilder<T, SpecResult> {

    public SpecBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    public SpecResult build() {
        return new SpecResult(this);
    }

}
