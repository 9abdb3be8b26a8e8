/*
 * Wraps another JSONObject converter for DrawableLayer types and adds a step in each direction.
 * convert lets the delegate build the entity, then passes the whole JSON object as a map to
 * setFields. reverse lets the delegate build the JSON, then has the entity write its own fields
 * into it. The target type comes from the delegate.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonEntityConverter<E extends DrawableLayer> implements Converter<JSONObject, E> {

  private Converter<JSONObject, E> delegate;

  /**
   * Returns the raw type, so callers lose E unless they cast.
   */
  public static <E extends DrawableLayer> JsonEntityConverter of(Converter<JSONObject, E> delegate) {
    return new JsonEntityConverter<E>(delegate);
  }

  private JsonEntityConverter(Converter<JSONObject, E> delegate) {
    this.delegate = delegate;
  }

  @Override
  public JSONObject reverse(E entity) throws JSONException {
    JSONObject json = delegate.reverse(entity);
    entity.writeFields(json);
    return json;

  }

  @Override
  public E convert(JSONObject json) throws JSONException, ConversionException {
    E entity = delegate.convert(json);
    entity.setFields(JsonUtil.toMap(json));
    return entity;
  }

  @Override
  public Class<JSONObject> getSourceType() {
    return JSONObject.class;
  }

  @Override
  public Class<? extends E> getTargetType() {
    return delegate.getTargetType();
  }
}
