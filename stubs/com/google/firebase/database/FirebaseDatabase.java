/*
 * Stand-in for com.google.firebase.database.FirebaseDatabase (firebase-database, a server, not served
 * here): one in-memory JSON tree per process that does the work the app asks of the Realtime Database.
 *
 * - Values are written through jackson-databind the way Firebase maps beans: public getters and fields
 *   out, setters (or the field behind a getter) in, unknown properties ignored, nulls left out; a key
 *   with '/', '.', '#', '$', '[' or ']' is refused with a DatabaseException, in a path too. In the
 *   tree, whole numbers are Long, other numbers Double, lists become children "0", "1", ...; null or
 *   an empty map removes the node, and nodes left empty go too.
 * - DataSnapshot.getValue() gives String, Boolean, Long, Double, HashMap, or ArrayList for children
 *   keyed 0..n that are not too sparse; getValue(Class) converts that through jackson.
 * - Children are ordered by key (integer keys first, numerically, then the rest as strings), or by
 *   Query.orderByChild; limitToLast keeps the last n of that order.
 * - Every callback (value, single value, child and completion listeners) is posted to the main
 *   looper, as on a device: a test must idle it, e.g.
 *   org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle().
 *   Value listeners get the data at registration, then again after each write that changes what they
 *   see; child listeners get onChildAdded for each existing child, then added, changed, moved and
 *   removed events, until Query.removeEventListener drops them. Writes themselves apply at once, so
 *   a read right after a write sees it.
 * - FirebaseApp.resetForTests() (or resetForTests() here) empties the tree and drops every listener.
 */
package com.google.firebase.database;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.google.firebase.StandInTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    static final ObjectMapper MAPPER = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(MapperFeature.USE_GETTERS_AS_SETTERS)
            .serializationInclusion(JsonInclude.Include.NON_NULL)
            .addMixIn(android.os.Parcelable.class, ParcelableMixIn.class)
            .build();

    /** Parcelable's default getStability() is no bean property: Firebase stores only the class's own. */
    interface ParcelableMixIn {
        @com.fasterxml.jackson.annotation.JsonIgnore
        int getStability();
    }

    /** Firebase's key order: keys that are 32-bit integers first, numerically, then strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asIndex(a);
            Integer ib = asIndex(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            }
            if (ia != null) {
                return -1;
            }
            if (ib != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    /** The tree: null, a leaf (String, Boolean, Long, Double) or a TreeMap of children. */
    private Object root;
    private final List<Registration> registrations = new ArrayList<Registration>();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    /** Empties the tree and drops every listener (FirebaseApp.resetForTests() calls this). */
    public static void resetForTests() {
        synchronized (INSTANCE) {
            INSTANCE.root = null;
            for (Registration r : INSTANCE.registrations) {
                r.active = false;
            }
            INSTANCE.registrations.clear();
        }
    }

    // ---- tree values ----

    static Integer asIndex(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) {
            return null;
        }
        long n = Long.parseLong(key);
        return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? Integer.valueOf((int) n) : null;
    }

    static TreeMap<String, Object> newNode() {
        return new TreeMap<String, Object>(KEY_ORDER);
    }

    /** Maps any value the app writes (leaf, Map, List, bean) into a tree node, or null. */
    static Object toNode(Object value) {
        if (value == null) {
            return null;
        }
        try {
            return fromJson(MAPPER.valueToTree(value));
        } catch (IllegalArgumentException e) {
            throw new DatabaseException("Failed to write a value of " + value.getClass() + ": " + e.getMessage(), e);
        }
    }

    private static Object fromJson(JsonNode n) {
        if (n == null || n.isNull() || n.isMissingNode()) {
            return null;
        }
        if (n.isObject() || n.isArray()) {
            TreeMap<String, Object> map = newNode();
            if (n.isObject()) {
                Iterator<Map.Entry<String, JsonNode>> fields = n.fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> f = fields.next();
                    if (f.getKey().isEmpty() || f.getKey().matches(".*[/.#$\\[\\]].*")) {
                        throw new DatabaseException("Invalid key: " + f.getKey()
                                + ". Keys must not be empty or contain '/', '.', '#', '$', '[' or ']'");
                    }
                    Object child = fromJson(f.getValue());
                    if (child != null) {
                        map.put(f.getKey(), child);
                    }
                }
            } else {
                for (int i = 0; i < n.size(); i++) {
                    Object child = fromJson(n.get(i));
                    if (child != null) {
                        map.put(String.valueOf(i), child);
                    }
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (n.isBoolean()) {
            return n.booleanValue();
        }
        if (n.isIntegralNumber()) {
            return n.longValue();
        }
        if (n.isNumber()) {
            double d = n.doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15) {
                return (long) d;
            }
            return d;
        }
        return n.asText();
    }

    static Object deepCopy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        TreeMap<String, Object> copy = newNode();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            copy.put(e.getKey(), deepCopy(e.getValue()));
        }
        return copy;
    }

    /** The Java form of a node: children keyed 0..n (not too sparse) as ArrayList, others as HashMap. */
    static Object toJava(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = (Map<String, Object>) node;
        int max = -1;
        boolean list = true;
        for (String key : map.keySet()) {
            Integer i = asIndex(key);
            if (i == null || i < 0) {
                list = false;
                break;
            }
            max = Math.max(max, i);
        }
        if (list && max < 2 * map.size()) {
            ArrayList<Object> out = new ArrayList<Object>();
            for (int i = 0; i <= max; i++) {
                out.add(toJava(map.get(String.valueOf(i))));
            }
            return out;
        }
        HashMap<String, Object> out = new HashMap<String, Object>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), toJava(e.getValue()));
        }
        return out;
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        if (value == null && !(node instanceof Map)) {
            return node;
        }
        TreeMap<String, Object> map = node instanceof TreeMap ? (TreeMap<String, Object>) node : newNode();
        String key = path.get(i);
        Object child = put(map.get(key), path, i + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    // ---- queries ----

    private static int rank(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Boolean) {
            return 1;
        }
        if (v instanceof Number) {
            return 2;
        }
        if (v instanceof String) {
            return 3;
        }
        return 4;
    }

    private static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return ra < rb ? -1 : 1;
        }
        if (ra == 1) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        if (ra == 2) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (ra == 3) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    /** What a query sees now: a copy of the data, with its children ordered and limited as asked. */
    private Object view(Query q) {
        Object data = get(root, q.path);
        if (!(data instanceof Map) || (q.orderBy == null && q.limit <= 0)) {
            return deepCopy(data);
        }
        List<Map.Entry<String, Object>> entries =
                new ArrayList<Map.Entry<String, Object>>(((Map<String, Object>) data).entrySet());
        if (q.orderBy != null) {
            final List<String> by = DatabaseReference.split(q.orderBy);
            // The entries come in key order and the sort is stable, so equal values stay in key order.
            Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    return compareValues(get(a.getValue(), by), get(b.getValue(), by));
                }
            });
        }
        if (q.limit > 0 && entries.size() > q.limit) {
            entries = entries.subList(entries.size() - q.limit, entries.size());
        }
        LinkedHashMap<String, Object> out = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : entries) {
            out.put(e.getKey(), deepCopy(e.getValue()));
        }
        return out;
    }

    // ---- reads, writes and listeners ----

    static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        Object last;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }
    }

    void write(List<String> path, Object node) {
        List<Runnable> events = new ArrayList<Runnable>();
        synchronized (this) {
            root = put(root, path, 0, node);
            for (Registration r : registrations) {
                if (!overlaps(r.query.path, path)) {
                    continue;
                }
                Object now = view(r.query);
                if (now == null ? r.last == null : now.equals(r.last)) {
                    continue;
                }
                events.add(eventsFor(r, r.last, now));
                r.last = now;
            }
        }
        for (Runnable e : events) {
            StandInTask.postToMain(e);
        }
    }

    void readOnce(final Query q, final ValueEventListener listener) {
        final Object now;
        synchronized (this) {
            now = view(q);
        }
        StandInTask.postToMain(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(q.getRef(), now));
            }
        });
    }

    void listen(Query q, ValueEventListener valueListener, ChildEventListener childListener) {
        final Registration r = new Registration(q, valueListener, childListener);
        Runnable first;
        synchronized (this) {
            r.last = view(q);
            registrations.add(r);
            first = eventsFor(r, null, r.last);
        }
        StandInTask.postToMain(first);
    }

    /** Drops the registrations of this listener at the query's path; their pending events are not delivered. */
    synchronized void unlisten(Query q, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if ((r.valueListener == listener || r.childListener == listener) && r.query.path.equals(q.path)) {
                r.active = false;
                it.remove();
            }
        }
    }

    private static boolean overlaps(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    private static Map<String, Object> children(Object view) {
        return view instanceof Map ? (Map<String, Object>) view : Collections.<String, Object>emptyMap();
    }

    private static String previous(List<String> keys, String key) {
        int i = keys.indexOf(key);
        return i > 0 ? keys.get(i - 1) : null;
    }

    /** The events that take a listener from what it saw (before) to what it sees now (after). */
    private static Runnable eventsFor(final Registration r, final Object before, final Object after) {
        final DatabaseReference ref = r.query.getRef();
        if (r.valueListener != null) {
            return new Runnable() {
                @Override
                public void run() {
                    if (r.active) {
                        r.valueListener.onDataChange(new DataSnapshot(ref, after));
                    }
                }
            };
        }
        final Map<String, Object> b = children(before);
        final Map<String, Object> a = children(after);
        final List<String> bKeys = new ArrayList<String>(b.keySet());
        final List<String> aKeys = new ArrayList<String>(a.keySet());
        final List<String> by = r.query.orderBy == null ? null : DatabaseReference.split(r.query.orderBy);
        return new Runnable() {
            @Override
            public void run() {
                ChildEventListener l = r.childListener;
                for (String k : bKeys) {
                    if (r.active && !a.containsKey(k)) {
                        l.onChildRemoved(new DataSnapshot(ref.child(k), b.get(k)));
                    }
                }
                for (String k : aKeys) {
                    if (r.active && !b.containsKey(k)) {
                        l.onChildAdded(new DataSnapshot(ref.child(k), a.get(k)), previous(aKeys, k));
                    }
                }
                for (String k : aKeys) {
                    if (r.active && by != null && b.containsKey(k)
                            && compareValues(get(a.get(k), by), get(b.get(k), by)) != 0
                            && !String.valueOf(previous(aKeys, k)).equals(String.valueOf(previous(bKeys, k)))) {
                        l.onChildMoved(new DataSnapshot(ref.child(k), a.get(k)), previous(aKeys, k));
                    }
                }
                for (String k : aKeys) {
                    if (r.active && b.containsKey(k) && !a.get(k).equals(b.get(k))) {
                        l.onChildChanged(new DataSnapshot(ref.child(k), a.get(k)), previous(aKeys, k));
                    }
                }
            }
        };
    }
}
