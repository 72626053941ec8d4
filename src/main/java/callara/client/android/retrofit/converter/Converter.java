/*
 * Contract between the adapter and a body format: fromBody reads a received body into the target
 * type, and toBody serializes an outgoing object.
 */
package callara.client.android.retrofit.converter;

import java.lang.reflect.Type;

import callara.client.android.retrofit.mime.TypedInput;
import callara.client.android.retrofit.mime.TypedOutput;

/** Turns response bodies into objects and @Body objects into request bodies. */
public interface Converter {

    Object fromBody(TypedInput body, Type type) throws ConversionException;

    TypedOutput toBody(Object object);
}
