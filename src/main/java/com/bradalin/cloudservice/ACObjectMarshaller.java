/*
 * Converts ACObject trees to and from JSON bytes with Jackson's streaming API. marshal walks the
 * tree recursively, writing nested ACObjects as JSON objects and lists as arrays. unmarshal reads
 * tokens into the caller's ACObject, with unmarshallObject, unmarshalField and unmarshalValue
 * calling one another so that each consumes exactly the tokens of one object, field or scalar.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACObject;
import com.bradalin.utils.LogUtil;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.MappingJsonFactory;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

public class ACObjectMarshaller {
    private static final String TAG = "ZObjectMarshaller";

    /**
     * flush pushes the generator's buffered output into the StringWriter before the text is read,
     * and getBytes() encodes it with the platform default charset.
     */
    public static byte[] marshal(ACObject o) throws Exception {
        JsonFactory jf = new MappingJsonFactory();
        StringWriter sw = new StringWriter();
        JsonGenerator jg = jf.createGenerator(sw);
        marshalObject(o, jg);
        jg.flush();
        LogUtil.d(TAG, sw.toString());
        return sw.toString().getBytes();
    }

    /**
     * Key order follows getKeys. Elements that are not ACObjects are written by the
     * MappingJsonFactory codec, so keys a=1 and b=[x], with x holding c=true, give
     * {"a":1,"b":[{"c":true}]}.
     */
    private static void marshalObject(ACObject obj, JsonGenerator jg) throws IOException {
        jg.writeStartObject();
        for (String key : obj.getKeys()) {
            Object value = obj.get(key);
            if (value instanceof ACObject) {
                jg.writeFieldName(key);
                marshalObject((ACObject) value, jg);
            } else if (value instanceof List<?>) {
                jg.writeArrayFieldStart(key);
                for (Object v : (List<?>) value) {
                    if (v instanceof ACObject) {
                        marshalObject((ACObject) v, jg);
                    } else {
                        jg.writeObject(v);
                    }
                }
                jg.writeEndArray();
            } else {
                jg.writeObjectField(key, value);
            }
        }
        jg.writeEndObject();
    }

    public static void unmarshal(ACObject obj, byte[] bytes) throws IOException {
        // Null input leaves obj unchanged and raises nothing.
        if (null == bytes) {
            return;
        }
        MappingJsonFactory jf = new MappingJsonFactory();
        JsonParser jp = jf.createParser(new StringReader(new String(bytes)));
        JsonToken t = jp.nextToken();
        if (JsonToken.START_OBJECT == t) {
            unmarshallObject(obj, jp);
        } else if (JsonToken.START_ARRAY == t) {
            while (true) {
                t = jp.nextToken();
                LogUtil.d(TAG, "START_ARRAY--t:" + t);
                if (JsonToken.END_ARRAY == t) {
                    break;
                } else if (JsonToken.START_OBJECT == t) {
                    ACObject o = new ACObject();
                    unmarshallObject(o, jp);
                    obj.add("defaultKey", o);
                } else {
                    Object value = unmarshalValue(t, jp);
                    LogUtil.d(TAG, "START_ARRAY:" + "----" + value);
                    obj.add("defaultKey", value);
                }
            }
        } else {
            // Empty input, where nextToken returns null, and a top-level scalar both end here.
            throw new IOException("wrong json format");
        }
    }

    /**
     * Expects the parser to have just passed START_OBJECT. Each token up to END_OBJECT is taken as
     * a field name, and unmarshalField consumes that field's whole value, so the next loop step
     * sees the next name or the closing brace.
     */
    private static void unmarshallObject(ACObject o, JsonParser jp)
            throws IOException {
        JsonToken t = null;
        while (true) {
            t = jp.nextToken();
            if (JsonToken.END_OBJECT == t) {
                break;
            } else {
                unmarshalField(o, jp);
            }
        }
    }

    private static void unmarshalField(ACObject o, JsonParser jp)
            throws IOException {
        // The name is read while the parser still sits on the FIELD_NAME token, before nextToken
        // moves on to the value.
        String key = jp.getCurrentName();
        LogUtil.d(TAG, "key:" + key);
        JsonToken t = jp.nextToken();
        LogUtil.d(TAG, "t:" + t);
        if (JsonToken.START_OBJECT == t) {
            ACObject obj = new ACObject();
            LogUtil.d(TAG, "unmarshallObject");
            unmarshallObject(obj, jp);
            LogUtil.d(TAG, "START_OBJECT" + key);
            o.put(key, obj);
        } else if (JsonToken.START_ARRAY == t) {
            // Array elements are passed one by one to add under the same key, while objects and
            // scalars use put; an empty array makes no add call.
            while (true) {
                t = jp.nextToken();
                LogUtil.d(TAG, "START_ARRAY--t:" + t);
                if (JsonToken.END_ARRAY == t) {
                    break;
                } else if (JsonToken.START_OBJECT == t) {
                    // similar to  START_OBJECT
                    ACObject obj = new ACObject();
                    unmarshallObject(obj, jp);
                    o.add(key, obj);
                } else {
                    // similar to a scalar value
                    Object value = unmarshalValue(t, jp);
                    LogUtil.d(TAG, "START_ARRAY:" + key + "----" + value);
                    o.add(key, value);
                }
            }
        } else {
            // scalar value
            Object value = unmarshalValue(t, jp);
            LogUtil.d(TAG, "else:" + key + "----" + value);
            o.put(key, value);
        }
    }

    /**
     * Integers become Long and decimals Double, so 7 gives 7L and 2.5 gives 2.5; JSON null and any
     * other token give null.
     */
    private static Object unmarshalValue(JsonToken t, JsonParser jp) throws IOException {
        Object obj = null;
        if (JsonToken.VALUE_STRING == t) {
            obj = jp.getValueAsString();
        } else if (JsonToken.VALUE_TRUE == t || JsonToken.VALUE_FALSE == t) {
            obj = jp.getValueAsBoolean();
        } else if (JsonToken.VALUE_NUMBER_INT == t) {
            obj = jp.getValueAsLong();
        } else if (JsonToken.VALUE_NUMBER_FLOAT == t) {
            obj = jp.getValueAsDouble();
        }
        return obj;
    }
}
