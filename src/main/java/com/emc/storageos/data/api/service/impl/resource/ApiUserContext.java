package com.emc.storageos.data.api.service.impl.resource;

import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.objcontrol.object.shared.HeadType;

import java.util.Set;

/**
 * Who calls the object API and through which head. Built per call from the caller's credential;
 * the namespace is the one the caller acts in, null where it is not known.
 */
public class ApiUserContext {
    private final Credential _credential;
    private final HeadType _headType;
    private final String _namespace;

    public ApiUserContext(Credential credential, HeadType headType, String namespace) {
        _credential = credential;
        _headType = headType;
        _namespace = namespace;
    }

    /**
     * A context for a user known by id alone, as the bucket administration calls have it.
     */
    public ApiUserContext(String uid, Set<String> groups, HeadType headType, String namespace) {
        this(uid == null ? null : new Credential(uid, groups), headType, namespace);
    }

    public Credential getCredential() {
        return _credential;
    }

    public HeadType getHeadType() {
        return _headType;
    }

    @Override
    public String toString() {
        return "ApiUserContext[" + _credential + ", head=" + _headType + ", namespace=" + _namespace + "]";
    }
}
