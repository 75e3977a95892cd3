package com.dalmetor.hobo.device.sensors;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * This class handles serialization/deserialization of sensor objects to/from JSON.
 * The concrete class name is stored next to the serialized sensor so that the
 * right subclass is restored on deserialization.
 *
 */
public class SensorJsonAdapter<Sensor> implements JsonSerializer<Sensor>, JsonDeserializer<Sensor> {

	@Override
	public Sensor deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		try {
			// A non-object element throws ClassCastException here rather than JsonParseException.
			JsonObject serializedSensor = JsonObject.class.cast(json);
			// The name comes from the "sensorClass" property written by serialize. A name that no
			// longer resolves raises JsonParseException, while a missing property fails with
			// NullPointerException.
			Type sensorType = Class.forName(serializedSensor.get("sensorClass").getAsString());
			return context.deserialize(serializedSensor.get("sensor"), sensorType);
		} catch (ClassNotFoundException e) {
			throw new JsonParseException("Unable to determine type of serialized object",e);
		}
	}

	@Override
	public JsonElement serialize(Sensor src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject serializedSensor = new JsonObject();
		String className = src.getClass().getName();
		// Output shape is {"sensorClass": ..., "sensor": ...}; deserialize expects exactly these
		// two keys.
		serializedSensor.addProperty("sensorClass", className);
		serializedSensor.add("sensor", context.serialize(src));
		return serializedSensor;
	}
}
