package org.jalvirix.storage;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Subclass it anonymously to keep the generic type: new TypeRef&lt;List&lt;String&gt;&gt;() {}
 */
public abstract class TypeRef<T> {
    private final Type type;

    protected TypeRef() {
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
