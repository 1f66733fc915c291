/*
 * Acts as a Retrofit converter factory that claims only responses declared as File and leaves
 * every other type to the factories after it. Every conversion streams the body into the same
 * target and then returns that File, so one instance serves one download at a time.
 */
package lv.inbox.mailapp.rest.retrofit.converter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/** Writes a response body whose declared type is File into the given file, and answers that file. */
public class FileConverterFactory extends Converter.Factory {
    private final File target;

    private FileConverterFactory(File target) {
        this.target = target;
    }

    public static FileConverterFactory create(File target) {
        return new FileConverterFactory(target);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (type != File.class) {
            // Returning null makes Retrofit try the next converter factory.
            return null;
        }
        return body -> {
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                // Copies the body in 8 KB chunks until read reports end of stream; the try block
                // closes both streams, even on failure.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return target;
        };
    }
}
