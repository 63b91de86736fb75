package com.emc.storageos.objcontrol.object.shared.cors;

import java.util.ArrayList;
import java.util.List;

/**
 * One CORS rule of a bucket: the origins, methods and request headers it allows, and how long a
 * browser may cache the answer (seconds, as text; null when not given).
 */
public class KeypoolCorsRule {
    public List<String> origins = new ArrayList<>();
    public List<String> methods = new ArrayList<>();
    public List<String> headers = new ArrayList<>();
    public String maxAge;
}
