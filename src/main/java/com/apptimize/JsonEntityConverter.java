package com.apptimize;

import org.json.JSONObject;

public class JsonEntityConverter<E extends DrawableLayer> implements Converter<JSONObject, E> {

  private Converter<JSONObject, E> delegate;

  public static <E extends DrawableLayer> JsonEntityConverter of(Converter<JSONObject, E> delegate) {
    return new JsonEntityConverter<E>(delegate);
  }

  private JsonEntityConverter(Converter<JSONObject, E> delegate) {
    this.delegate = delegate;
  }

  @Override
  public JSONObject serialize(E entity) {
    JSONObject json = delegate.serialize(entity);
    entity.writeFields(json);
    return json;

  }

  @Override
  public E deserialize(JSONObject json) {
    E entity = delegate.deserialize(json);
    entity.setFields(JsonUtils.extractFields(json));
    return entity;
  }

  @Override
  public Class<JSONObject> getJsonClass() {
    return JSONObject.class;
  }

  @Override
  public Class<? extends E> getEntityClass() {
    return delegate.getEntityClass();
  }
}
