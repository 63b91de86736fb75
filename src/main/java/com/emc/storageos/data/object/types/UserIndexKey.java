/*
 * Key of a user within a namespace: the encoding puts the namespace first, so the users of one
 * namespace sort together by name.
 */
package com.emc.storageos.data.object.types;

import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;

/**
 * The key of a user of a namespace: the users of a namespace sort together, by name. The user
 * name routes the key.
 */
public class UserIndexKey extends SchemaKeyBase {
    private final String user;
    private final String namespace;

    private UserIndexKey(String user, String namespace) {
        super(SchemaKeyType.USER_KEY, OrderedKeyCodec.writer().writeString(namespace).writeStringPrefix(user).toByteString());
        this.user = user;
        this.namespace = namespace;
    }

    public static UserIndexKey createIndexKey(String user, String namespace) {
        // A null namespace is stored as an empty one, so both give the same key.
        return new UserIndexKey(user, namespace == null ? "" : namespace);
    }

    static UserIndexKey decode(SchemaKey key) {
        OrderedKeyCodec.Reader reader = OrderedKeyCodec.reader(key.getKey());
        String namespace = reader.readString();
        // The namespace is read first because it was written first, while the constructor takes
        // the user first.
        return new UserIndexKey(reader.readString(), namespace);
    }

    @Override
    public String getKVRoutingKey() {
        // Routing ignores the namespace, so one user name in several namespaces routes to one
        // table.
        return user;
    }

    @Override
    public String toString() {
        return "USER_KEY:" + namespace + "/" + user;
    }
}
