// Stand-in for ActiveAndroid's Model (not served by Maven Central), on android.database.sqlite.
// A subclass names its table with @Table and its columns with @Column on fields; the table is
// created from those annotations the first time the class is used. Rows have an "id" primary key.
package com.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class Model {
    private static SQLiteDatabase database;
    private static final Set<Class<?>> created = new HashSet<>();

    private Long id;

    /** Opens (or creates) the app's database; called by the Application at start. */
    public static synchronized void open(Context context) {
        database = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
        created.clear();
    }

    public final Long getId() {
        return id;
    }

    /** Inserts the row, or updates it once it has an id. */
    public final void save() {
        SQLiteDatabase db = database(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                Object value = field.get(this);
                String name = field.getAnnotation(Column.class).name();
                if (value == null) values.putNull(name);
                else if (value instanceof Number) values.put(name, ((Number) value).longValue());
                else values.put(name, value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (id == null) id = db.insertOrThrow(tableName(getClass()), null, values);
        else db.update(tableName(getClass()), values, "id = ?", new String[] {id.toString()});
    }

    /** The database, with the table of this Model class created if it is not there yet. */
    public static synchronized SQLiteDatabase database(Class<?> type) {
        if (created.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(type))
                    .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(type)) {
                sql.append(", ").append(field.getAnnotation(Column.class).name())
                        .append(isInteger(field.getType()) ? " INTEGER" : " TEXT");
            }
            database.execSQL(sql.append(")").toString());
        }
        return database;
    }

    public static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    /** Builds a Model from the cursor's current row. */
    public static <T extends Model> T load(Class<T> type, Cursor cursor) {
        try {
            T model = type.getDeclaredConstructor().newInstance();
            ((Model) model).id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
            for (Field field : columns(type)) {
                int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                if (cursor.isNull(index)) field.set(model, null);
                else if (field.getType() == int.class || field.getType() == Integer.class) field.set(model, cursor.getInt(index));
                else if (field.getType() == long.class || field.getType() == Long.class) field.set(model, cursor.getLong(index));
                else field.set(model, cursor.getString(index));
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static boolean isInteger(Class<?> type) {
        return type == int.class || type == Integer.class || type == long.class || type == Long.class;
    }
}
