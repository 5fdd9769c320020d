// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the stand-in's JSON tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class DatabaseReference {

    private final File file;
    private final String path;

    DatabaseReference(File file, String path) {
        this.file = file;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(file, path + "/" + pathString);
    }

    /**
     * Keys here are a dash plus a random UUID, so they don't sort by creation time, unlike
     * Firebase's push IDs, which do.
     */
    public DatabaseReference push() {
        return child("-" + UUID.randomUUID());
    }

    public String getKey() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Writes the file at once and returns an already completed Task, unlike Firebase, which
     * completes only after the server confirms the write.
     */
    public Task<Void> setValue(Object value) {
        try {
            JSONObject root = file.exists()
                    ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    : new JSONObject();
            JSONObject node = root;
            String[] keys = path.split("/");
            for (int i = 0; i < keys.length - 1; i++) {
                JSONObject next = node.optJSONObject(keys[i]);
                if (next == null) {
                    next = new JSONObject();
                    node.put(keys[i], next);
                }
                node = next;
            }
            node.put(keys[keys.length - 1], toJson(value));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** Writes an object as Firebase does: one field for each public getter. */
    private static Object toJson(Object value) throws Exception {
        Object wrapped = JSONObject.wrap(value);
        if (wrapped != null) {
            return wrapped;
        }
        JSONObject json = new JSONObject();
        for (Method method : value.getClass().getMethods()) {
            String name = method.getName();
            if (name.startsWith("get") && name.length() > 3 && method.getParameterCount() == 0
                    && !Modifier.isStatic(method.getModifiers()) && method.getDeclaringClass() != Object.class) {
                json.put(Character.toLowerCase(name.charAt(3)) + name.substring(4), toJson(method.invoke(value)));
            }
        }
        return json;
    }
}
