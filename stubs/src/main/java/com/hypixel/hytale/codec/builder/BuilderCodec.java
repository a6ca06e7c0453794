// Stand-in for the Hytale server API (com.hypixel.hytale.codec.builder.BuilderCodec): codec of an object made of keyed
// fields; encodes to a BSON document and decodes UI event data (key -> text) into a fresh object.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonString;
import org.bson.BsonValue;

public class BuilderCodec<T> implements Codec<T> {
    private final Supplier<T> constructor;
    private final List<FieldBuilder<T, ?>> fields;

    private BuilderCodec(Supplier<T> constructor, List<FieldBuilder<T, ?>> fields) {
        this.constructor = constructor;
        this.fields = List.copyOf(fields);
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> constructor) {
        return new Builder<>(constructor);
    }

    // Writes every field whose value is not null under its key.
    public BsonDocument encode(T value, ExtraInfo extraInfo) {
        BsonDocument document = new BsonDocument();
        for (FieldBuilder<T, ?> field : fields) {
            Object fieldValue = field.getter.apply(value);
            if (fieldValue != null) {
                document.put(field.codec.getKey(), toBson(fieldValue));
            }
        }
        return document;
    }

    // Stand-in internal: a new T with only the fields whose key is present in data set; values decoded from text.
    public T decode(Map<String, String> data) {
        T value = constructor.get();
        for (FieldBuilder<T, ?> field : fields) {
            String text = data.get(field.codec.getKey());
            if (text != null) {
                field.set(value, text);
            }
        }
        return value;
    }

    private static BsonValue toBson(Object value) {
        if (value instanceof BsonValue bson) {
            return bson;
        } else if (value instanceof Boolean b) {
            return new BsonBoolean(b);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return new BsonInt32(((Number) value).intValue());
        } else if (value instanceof Long l) {
            return new BsonInt64(l);
        } else if (value instanceof Number n) {
            return new BsonDouble(n.doubleValue());
        }
        return new BsonString(value.toString());
    }

    public static class Builder<T> {
        private final Supplier<T> constructor;
        private final List<FieldBuilder<T, ?>> fields = new ArrayList<>();

        private Builder(Supplier<T> constructor) {
            this.constructor = constructor;
        }

        public <F> FieldBuilder<T, F> append(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldBuilder<>(this, codec, setter, getter);
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(constructor, fields);
        }
    }

    public static class FieldBuilder<T, F> {
        private final Builder<T> builder;
        private final KeyedCodec<F> codec;
        private final BiConsumer<T, F> setter;
        private final Function<T, F> getter;

        private FieldBuilder(Builder<T> builder, KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
            this.builder = builder;
            this.codec = codec;
            this.setter = setter;
            this.getter = getter;
        }

        public Builder<T> add() {
            builder.fields.add(this);
            return builder;
        }

        private void set(T target, String text) {
            setter.accept(target, codec.getCodec().decodeText(text));
        }
    }
}
