// Stand-in for the Hytale server API (com.hypixel.hytale.codec.KeyedCodec): a codec bound to a document / event-data key.
package com.hypixel.hytale.codec;

public class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;

    public KeyedCodec(String key, Codec<T> codec) {
        this.key = key;
        this.codec = codec;
    }

    // Stand-in internal.
    public String getKey() {
        return key;
    }

    // Stand-in internal.
    public Codec<T> getCodec() {
        return codec;
    }
}
