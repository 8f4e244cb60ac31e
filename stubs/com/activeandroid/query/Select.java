// Stand-in for ActiveAndroid's Select query builder (not served by Maven Central):
// Select().from(Model class).where(clause, args).orderBy(order).executeSingle(), with "?" arguments bound.
package com.activeandroid.query;

import android.database.Cursor;
import com.activeandroid.Model;
import java.util.ArrayList;
import java.util.List;

/**
 * Offers only executeSingle, over all columns, unlike ActiveAndroid's From, which also has execute
 * returning a list; null when no row matches.
 */
public class Select {
    public <T extends Model> From from(Class<T> table) {
        return new From(table);
    }

    public static class From {
        private final Class<? extends Model> table;
        private String where;
        private String orderBy;
        private final List<String> arguments = new ArrayList<>();

        From(Class<? extends Model> table) {
            this.table = table;
        }

        public From where(String clause, Object... args) {
            where = clause;
            for (Object arg : args) arguments.add(String.valueOf(arg));
            return this;
        }

        public From orderBy(String order) {
            orderBy = order;
            return this;
        }

        /** The first matching row, or null when none matches. */
        @SuppressWarnings("unchecked")
        public <T extends Model> T executeSingle() {
            try (Cursor cursor = Model.database(table).query(Model.tableName(table), null, where,
                    arguments.toArray(new String[0]), null, null, orderBy, "1")) {
                return cursor.moveToFirst() ? (T) Model.load(table, cursor) : null;
            }
        }
    }
}
