package com.nortafen.m2m.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.nortafen.m2m.internal.log.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class M2mURI {
    private final Type type;
    private final List<String> pathSegments;
    private final String query;
    private final Map<String,String> queryParams;
    private final String fragment;

    private M2mURI(Type type, List<String> pathSegments, String query, String fragment) {
        this.type = type;
        // parse never passes null, so every instance exposes a read-only list; getPathSegments can
        // hand it out without a copy.
        this.pathSegments = pathSegments == null ? Collections.<String>emptyList() : Collections.unmodifiableList(pathSegments);
        this.query = query;
        this.queryParams = TextUtils.isEmpty(query) ? Collections.<String,String>emptyMap() :
                Collections.unmodifiableMap(parseQuery(query));
        this.fragment = fragment;
    }

    /**
     * Parse an M2M uri string
     * @return a M2MUri object created from the uri string
     */
    public static M2mURI parse(final String uri) throws IllegalArgumentException {
        Log.verbose("M2MURI", "parse m2m uri " + uri);
        if (uri==null || !uri.startsWith("m2m://")) throw new IllegalArgumentException();
        String body = uri.substring("m2m://".length());
        String fragment = null;
        String query = null;

        //pull the fragment out
        int fdex = body.indexOf('#');
        // The fragment is removed before the query is searched, so in "x#a?b" the "?b" stays in
        // the fragment and is not read as a query.
        if (fdex>=0) {
            fragment = body.substring(fdex+1);
            body = body.substring(0,fdex);
        }

        // parse the query string
        int qdex = body.indexOf('?');
        if (qdex>=0) {
            query = body.substring(qdex+1);
            body = body.substring(0,qdex);
        }

        // uri body should be just type_id and path now
        Type type = null;
        LinkedList<String> pathSegments = new LinkedList<String>();
        int typeDelim = body.indexOf('/');
        String typeId;
        if (typeDelim == -1) {
            typeId = body;
            type = Type.fromTypeId(typeId);
        } else {
            typeId = body.substring(0,typeDelim);
            type = Type.fromTypeId(typeId);
            // The pre-increment moves past the slash that ended the type id, so the first segment
            // starts just after it; empty middle segments such as in "a//b" are kept as "".
            int pathDelim = body.indexOf('/', ++typeDelim);
            while (pathDelim != -1) {
                pathSegments.add(body.substring(typeDelim,pathDelim));
                typeDelim = pathDelim+1;
                pathDelim = body.indexOf('/',typeDelim);
            }
            // The text after the last slash is always added, even when empty; the loop below drops
            // trailing empties.
            pathSegments.add(body.substring(typeDelim));
        }
        // The type is checked only after the path is split, so an unknown id fails with the id in
        // the message whatever the path holds.
        if (type == null) throw new IllegalArgumentException("Unknown M2M URI type \"" + typeId +"\"");

        // clean up empty path segments at the end
        while (!pathSegments.isEmpty() && pathSegments.getLast().length()==0) {
            pathSegments.removeLast();
        }

        return new M2mURI(type,pathSegments,query,fragment);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("m2m://");
        sb.append(type.type_id);
        for (String seg : pathSegments) {
            sb.append('/').append(seg);
        }
        // The raw, undecoded query is written back, so escapes such as %20 survive a
        // parse/toString round trip.
        if (query != null) sb.append('?').append(query);
        if (fragment != null) sb.append('#').append(fragment);
        return sb.toString();
    }

    private static Map<String,String> parseQuery(final String queryString) {
        final HashMap<String,String> params = new HashMap<String, String>();
        int end = 0;
        // Each '&'-delimited piece is parsed, including empty ones: "x=1&&y" also stores the key
        // "" with value "".
        for (int delim = queryString.indexOf('&'); delim != -1; delim = queryString.indexOf('&',end)) {
            parseParam(queryString.substring(end,delim),params);
            end = delim+1;
        }
        // A trailing '&' leaves end equal to the length, so no empty last piece is parsed.
        if (end < queryString.length()) parseParam(queryString.substring(end),params);
        return params;
    }

    private static void parseParam(final String p, final Map<String,String> params) {
        final String key;
        final String val;
        int eq = p.indexOf('=');
        // A bare key maps to itself, so "?debug" gives debug=debug; a later duplicate key replaces
        // an earlier one.
        if (eq == -1) {
            key = val = decode(p);
        } else {
            key = decode(p.substring(0, eq));
            // Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c".
            val = decode(p.substring(++eq));
        }
        params.put(key,val);
    }

    protected static String decode(final String s) {
        try {
            // URLDecoder turns '+' into a space and throws IllegalArgumentException on a bad
            // escape such as "%zz", which reaches the caller of parse.
            return URLDecoder.decode(s,"utf-8");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public Type getType() {
        return this.type;
    }

    public String getQueryParam(final String key) {
        return queryParams.get(key);
    }

    public List<String> getPathSegments() {
        return pathSegments;
    }

    public boolean hasQueryParams() {
        return queryParams.size()>0;
    }

    /**
     * Returns true if the intent can be handled by some activity on this android device, otherwise false.
     */
    public static boolean isIntentHandled(Context context, Intent intent) {
        // Flags of 0 ask for all matching activities; a null or empty list both mean false.
        final List<ResolveInfo> resolves = context.getPackageManager().queryIntentActivities(intent,0);
        return resolves != null && resolves.size()>0;
    }

    public enum Type {
        OPEN_APP(""),
        INTERSTITIAL("interstitial"),
        BEACONS("beacons");
        private static final Map<String,Type> typesById;
        static {
            // Ids are stored as declared (all lower case), which is why fromTypeId lowercases its
            // argument before the lookup.
            Map<String,Type> m = new HashMap<String, Type>();
            for (Type t : values()) {
                m.put(t.type_id,t);
            }
            typesById = Collections.unmodifiableMap(m);
        }

        public final String type_id;

        Type(String id) {
            this.type_id = id;
        }

        public static Type fromTypeId(String type_id) {
            // Lowercasing uses the default locale; parse always passes a non-null id.
            return typesById.get(type_id.toLowerCase());
        }

    }
}
