/*
 * Plugs Gson into Retrofit for both directions. The factory looks up a Gson TypeAdapter for each
 * declared body type and wraps it either in a response converter, which parses the server's text
 * into that type, or in a request converter, which serializes an argument into a JSON request
 * body. One Gson instance, passed to create or built fresh, is shared by every converter the
 * factory makes.
 */
package com.dravaren.basesdk.network.base;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.Buffer;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class CustomGsonConverterFactory extends Converter.Factory {
    private final Gson gson;

    public static CustomGsonConverterFactory create() {
        return create(new Gson());
    }

    public static CustomGsonConverterFactory create(Gson gson) {
        return new CustomGsonConverterFactory(gson);
    }

    private CustomGsonConverterFactory(Gson gson) {
        // Failing here makes a null Gson show up when the factory is built rather than on the
        // first call.
        if (gson == null) throw new NullPointerException("gson == null");
        this.gson = gson;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // The adapter is resolved once here, when Retrofit asks for a converter, and then reused
        // for every response of that type.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonResponseConverter<>(gson, adapter);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonRequestConverter<>(gson, adapter);
    }


    class GsonResponseConverter<T> implements Converter<ResponseBody, T> {
        private final Gson gson;
        private final TypeAdapter<T> adapter;
        private final MediaType mediaType = MediaType.parse("application/json; charset=UTF-8"); //UTF-8
        private final Charset charset = Charset.forName("UTF-8"); //UTF-8

        GsonResponseConverter(Gson gson, TypeAdapter<T> adapter) {
            this.gson = gson;
            this.adapter = adapter;
        }

        @Override
        public T convert(ResponseBody value) throws IOException {
            // Reads the whole body into memory as one String before any parsing starts.
            String response = value.string();
            MediaType mediaType = value.contentType();
            // The charset comes from Content-Type, otherwise UTF-8: for example, application/json;
            // charset=GBK gives GBK, while a bare application/json or a missing header gives
            // UTF-8.
            Charset charset = mediaType != null ? mediaType.charset(this.charset) : this.charset;
            // The text is encoded again with the declared charset, which the reader then decodes.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(response.getBytes(charset));
            InputStreamReader reader = new InputStreamReader(inputStream, charset);
            JsonReader jsonReader = gson.newJsonReader(reader);
            // Text that is not valid JSON for the target type makes adapter.read throw, and that
            // exception becomes the call's failure.
            return adapter.read(jsonReader);
        }
    }

    class GsonRequestConverter<T> implements Converter<T, RequestBody> {
        private final Gson gson;
        private final TypeAdapter<T> adapter;
        private final MediaType mediaType = MediaType.parse("application/json; charset=UTF-8"); //UTF-8
        private final Charset charset = Charset.forName("UTF-8"); //UTF-8

        GsonRequestConverter(Gson gson, TypeAdapter<T> adapter) {
            this.gson = gson;
            this.adapter = adapter;
        }

        @Override
        public RequestBody convert(T value) throws IOException {
            Buffer buffer = new Buffer();
            // The writer encodes UTF-8 straight into the okio Buffer, with no intermediate String.
            OutputStreamWriter writer = new OutputStreamWriter(buffer.outputStream(), charset);
            JsonWriter jsonWriter = gson.newJsonWriter(writer);
            adapter.write(jsonWriter, value);
            // Closing the JsonWriter flushes the OutputStreamWriter into the buffer; without it,
            // readByteString could return a partial body.
            jsonWriter.close();
            // The media type always declares UTF-8, which matches the writer's encoding above.
            return RequestBody.create(mediaType, buffer.readByteString());
        }
    }
}
