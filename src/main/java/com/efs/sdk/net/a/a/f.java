/*
 * Declares callbacks that take b and d objects, and one that maps a key, two optional strings and
 * a stream to a nullable stream; nested a gives two strings per index plus a count, c, e and b
 * extend it, and b adds a byte array that may be null or throw IOException.
 */
package com.efs.sdk.net.a.a;

import java.io.IOException;
import java.io.InputStream;

import androidx.annotation.Nullable;

public interface f {
    void a(b exchange);

    void a(d status);

    @Nullable
    InputStream a(String key, @Nullable String value, @Nullable String extra, @Nullable InputStream inputStream);

    void a();

    public interface b extends c {
        @Nullable
        byte[] d() throws IOException;

        String b();

        String c();
    }

    public interface a {
        String a(int index);

        String b(int index);

        int e();
    }

    public interface d extends e {
    }

    public interface e extends a {
        int b();

        String a();
    }

    public interface c extends a {
        String a();
    }
}
