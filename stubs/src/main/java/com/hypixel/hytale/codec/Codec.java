// Stand-in for the Hytale server API (com.hypixel.hytale.codec.Codec): a value codec; here the field codecs of UI page data.
package com.hypixel.hytale.codec;

import java.util.function.Function;

public interface Codec<T> {
    Codec<String> STRING = text(value -> value);
    Codec<Float> FLOAT = text(value -> Float.valueOf(value.trim()));
    Codec<Boolean> BOOLEAN = text(value -> Boolean.valueOf(value.trim()));

    // Stand-in internal: decodes a value the client sent as text (UI event data).
    default T decodeText(String text) {
        throw new UnsupportedOperationException("this codec does not decode text");
    }

    private static <T> Codec<T> text(Function<String, T> parse) {
        return new Codec<>() {
            @Override
            public T decodeText(String text) {
                return parse.apply(text);
            }
        };
    }
}
