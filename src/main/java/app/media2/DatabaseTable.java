/*
 * Builds the SQL and runs the queries for one SQLite table whose rows map to Entity subclasses.
 * Subclasses supply column definitions, optional foreign keys, indexes and an order, and implement
 * createEntity to turn a cursor row into an entity. Selections are plain SQL strings built by the
 * static where and andAll helpers, which return null for missing parts so those conditions drop
 * out when joined. Reads go through queryRaw, which hands back a cursor already on its first row
 * or null, and then through readEntity, readAll or readIds, which close it. Inserts go through
 * insertInto, while updates and deletes select the row by _id.
 */
package app.media2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ads.request.Logger2;
import app.ads.request.Taggable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Base for one SQLite table per ContentType. Every table gets an autoincrement "_id" primary key,
 * and an _id of 0 always means "no row". defaultOrderBy is the table's order: every query path
 * that uses it passes it as the ORDER BY.
 */
abstract class DatabaseTable<T extends Entity> extends SchemaBase
        implements Taggable {
    /**
     * Content type this table stores. asOwnType, ensureId and deleteEntity compare an entity's
     * contentType with it, so entities of another type are turned into null or 0, or ignored.
     */
    @NonNull
    final ContentType tableSpec;
    /**
     * A null projection makes SQLiteDatabase.query return every column; _id comes first because
     * createTableSql declares it first, which readEntity relies on.
     */
    private static final String[] allColumns = null;
    /**
     * Projection for id-only reads; readIds expects the id in column 0.
     */
    protected static final String[] idColumns = {"_id"};
    @NonNull
    private final ColumnGroup[] indexes;
    @NonNull
    private final String tableName;
    /**
     * A null LIMIT means no limit; the null selection, group-by and having constants below
     * likewise leave those clauses out of the query.
     */
    private static final String noLimit = null;
    @NonNull
    private final ColumnPair[] foreignKeys;
    /**
     * ORDER BY text for list queries; when null, those queries run without an ORDER BY unless a
     * caller passes one.
     */
    @Nullable
    private final String defaultOrderBy;
    @NonNull
    private final TorrentDatabase library;
    @NonNull
    private final ColumnDef[] columns;
    private static final String noSelection = null;
    private static final String noGroupBy = null;
    private static final String noHaving = null;

    /**
     * Column 0 must hold _id. A zero id yields null. When closeCursor is false the cursor stays open so
     * the caller can keep iterating.
     */
    private Entity readEntity(Cursor cursor, boolean closeCursor) {
        Entity entity = null;
        if (cursor != null) {
            try {
                long id = cursor.getLong(0);
                if (id != 0L) {
                    // Passes offset 1 because column 0 holds _id, so the entity's own columns
                    // begin at index 1.
                    entity = createEntity(cursor, id, 1);
                }
            } catch (Exception exception) {
                logException(exception);
            }
            // readRow passes false so readAll can still advance the cursor; single-row reads close
            // it here, also after a failed read.
            if (closeCursor) {
                cursor.close();
            }
        }
        return entity;
    }

    private Cursor queryColumns(String projection[]) {
        return queryUnfiltered(projection, noGroupBy, defaultOrderBy);
    }

    @Nullable
    private Cursor queryUnfiltered(String projection[], String groupBy, String orderBy) {
        return queryGroup(noSelection, projection, groupBy, orderBy);
    }

    @NonNull
    private String indexColumnList(@NonNull ColumnGroup group) {
        StringBuilder list = new StringBuilder();
        String names[] = group.columns;
        int i = names.length;
        for (int j = 0; j < i; j++) {
            String name = names[j];
            // Puts a separator before every name except the first.
            if (list.length() > 0)
                list.append(", ");
            list.append(quoteIdentifier(name));
        }

        return list.toString();
    }

    private Entity readDescending(String selection, @NonNull String column) {
        return readCursor(queryDescending(selection, column));
    }

    /**
     * Descending order with LIMIT 1 picks the row with the largest value in column among the
     * rows matching selection.
     */
    @Nullable
    private Cursor queryDescending(String selection, @NonNull String column) {
        return queryOrdered(selection, column + " DESC");
    }

    private Entity readWhere(String selection) {
        return readCursor(queryWhere(selection));
    }

    private Entity readCursor(Cursor cursor) {
        return readEntity(cursor, true);
    }

    private Entity readById(long id) {
        return readByIdColumns(id, allColumns);
    }

    /**
     * A zero id runs no query, so the result is null.
     */
    private Entity readByIdColumns(long id, String projection[]) {
        return readCursor(queryById(id, projection));
    }

    /**
     * Every read and write asks the owning database for its handle on each call; a null handle
     * makes queries return null and writes return false.
     */
    @Nullable
    SQLiteDatabase writableDatabase() {
        return library.getDatabase();
    }

    @NonNull
    private static String wrapParens(@NonNull String clause) {
        return "(" + clause + ")";
    }

    @NonNull
    private String indexName(@NonNull ColumnGroup group) {
        StringBuilder name;
        name = new StringBuilder("index_" + tableName);
        String names[] = group.columns;
        int i = names.length;
        for (int j = 0; j < i; j++) {
            String column = names[j];
            name.append("_");
            name.append(column);
        }

        return quoteIdentifier(name.toString());
    }

    /**
     * Inserts only entities whose id is 0; an entity that already has an id is left alone and
     * false is returned. On success the new rowid becomes the entity's id, which later
     * updateEntity and deleteEntity calls select by.
     */
    private boolean insertInto(@Nullable SQLiteDatabase db, @NonNull Entity entity) {
        if (db == null) {
            return false;
        }
        long id = entity.getId();
        if (id != 0L) {
            return false;
        } else {
            ContentValues values = new ContentValues();
            entity.fillValues(values);
            Exception exception = null;
            long rowId = 0L;
            try {
                // insertOrThrow reports failure by throwing, so the cause is kept here and logged
                // below.
                rowId = db.insertOrThrow(tableName, null, values);
            } catch (Exception ex) {
                exception = ex;
                // id is 0 here, so a thrown insert falls into the failure branch below.
                rowId = id;
            }
            // AUTOINCREMENT rowids start at 1, so any value at or below 0 counts as a failed
            // insert.
            if (rowId > 0L) {
                entity.assignId(rowId);
                return true;
            } else {
                logWarning("failed to add row to " + tableName);
                if (exception != null)
                    logException(exception);
                return false;
            }
        }
    }

    /**
     * Reports success only when exactly one row changed. A selection that matches no row or
     * several rows returns false, and so does a thrown error, since rows then stays 0.
     */
    private boolean updateRows(@NonNull ContentValues values, @Nullable String selection) {
        boolean updated;
        SQLiteDatabase db;
        updated = false;
        db = writableDatabase();
        if (db == null) {
            return false;
        }
        int rows = 0;
        try {
            rows = db.update(tableName, values, selection, null);
        } catch (Exception exception) {
            logException(exception);
        }
        if (rows == 1) {
            updated = true;
        }
        return updated;
    }

    /**
     * Combines conditions with AND; joinClauses handles null and empty parts.
     */
    protected static String andAll(String... clauses) {
        return joinClauses(" AND ", clauses);
    }

    @Nullable
    private static String joinClauses(@NonNull String separator, @Nullable String clauses[]) {
        String joined = null;
        if (clauses != null) {
            int i = clauses.length;
            for (int j = 0; j < i; j++) {
                String clause = clauses[j];
                if (TextUtils.isEmpty(clause))
                    continue;
                if (joined == null)
                    joined = clause;
                else
                    joined = (joined + separator) + clause;
            }

        }
        return parenthesized(joined);
    }

    protected DatabaseTable(@NonNull TorrentDatabase database, @NonNull ContentType contentType, @NonNull ColumnDef columnDefs[]) {
        this(database, contentType, columnDefs, null, null);
    }

    protected DatabaseTable(@NonNull TorrentDatabase database, @NonNull ContentType contentType, @NonNull ColumnDef columnDefs[], @Nullable ColumnPair foreignKeyPairs[], @Nullable ColumnGroup indexGroups[]) {
        // Passes noHaving, which is null, as the order, so tables built through this constructor
        // have no default order.
        this(database, contentType, columnDefs, foreignKeyPairs, indexGroups, noHaving);
    }

    protected DatabaseTable(@NonNull TorrentDatabase database, @NonNull ContentType contentType, @NonNull ColumnDef columnDefs[], @Nullable ColumnPair foreignKeyPairs[], @Nullable ColumnGroup indexGroups[], @Nullable String orderBy) {
        library = database;
        defaultOrderBy = orderBy;
        // The content type's key serves as the table name in every statement.
        tableName = contentType.key;
        columns = columnDefs;
        // Null foreign keys or indexes become empty arrays, so createTableSql, createIndexSql,
        // dropIndexSql and queryGrouped can loop over them without null checks.
        if (indexGroups == null)
            indexGroups = new ColumnGroup[0];
        indexes = indexGroups;
        if (foreignKeyPairs == null)
            foreignKeyPairs = new ColumnPair[0];
        foreignKeys = foreignKeyPairs;
        tableSpec = contentType;
    }

    @Nullable
    private T asOwnType(@NonNull Entity entity) {
        T t;
        if (tableSpec.equals(entity.contentType)) {
            t = (T) entity;
        } else {
            t = null;
        }
        return t;
    }


    protected DatabaseTable(@NonNull TorrentDatabase database, @NonNull ContentType contentType, @NonNull ColumnDef columnDefs[], @NonNull ColumnGroup indexGroups[]) {
        this(database, contentType, columnDefs, null, indexGroups);
    }

    public void logWarning(String message) {
        Logger2.logError(this, message);
    }

    @Nullable
    private static String comparison(String column, @NonNull String operator, @Nullable Object value, boolean quote) {
        return comparisonWithEscape(column, operator, value, quote, false);
    }

    /**
     * A null value or empty column gives null, so the condition vanishes when joined. quote sends
     * the value through sqlLiteral; without it the value's text is inserted verbatim.
     */
    @Nullable
    private static String comparisonWithEscape(String column, @NonNull String operator, @Nullable Object value, boolean quote, boolean escape) {
        String clause = null;
        if (value == null)
            return null;
        if (TextUtils.isEmpty(column))
            return null;
        // Example: column "_id", operator " = " and value 42 with quote gives _id = 42, because
        // sqlLiteral adds quotes only to Strings; parenthesized then makes it (_id = 42).
        clause = column + operator + (quote ?   sqlLiteral(value) : value.toString());
        if (escape)
            clause = clause + " ESCAPE '%'";
        return parenthesized(clause);
    }

    protected static String whereEquals(@NonNull String column, @NonNull Object value) {
        return comparison(column, " = ", value, true);
    }

    /**
     * Only String values get parentheses; other objects come back as their toString text, and null
     * stays null.
     */
    @Nullable
    protected static String parenthesized(@Nullable Object value) {
        String text = null;
        if (value == null) {
            text = null;
        } else {
            text = value.toString();
            if (value instanceof String)
                text = wrapParens(text);
        }
        return text;
    }

    protected static String whereGreaterThanZero(@NonNull String column) {
        // Comparing with the number 0 gives (column > 0), with no quotes around the 0.
        return comparison(column, " > ", 0, true);
    }

    protected static String whereNot(String clause) {
        // An empty or null clause yields null rather than NOT (), so the negation drops out of a
        // join.
        if (TextUtils.isEmpty(clause))
            return null;
        return  "NOT (" + clause + ")";
    }

    protected static String whereNotEquals(@NonNull String column, @NonNull Object value) {
        return comparison(column, " != ", value, true);
    }

    @Nullable
    private Cursor queryWhere(String selection) {
        return queryFirstWith(selection, allColumns);
    }

    @Nullable
    private Cursor queryOrdered(String selection, String orderBy) {
        // LIMIT 1 combined with the given order picks the first matching row.
        return queryOrder(selection, allColumns, noGroupBy, orderBy, "1");
    }

    @Nullable
    private Cursor queryFirst(String selection, String projection[], String orderBy) {
        return queryOrder(selection, projection, noGroupBy, orderBy, "1");
    }

    @Nullable
    private Cursor queryRaw(SQLiteDatabase db, String selection, String projection[], String groupBy, String orderBy, String limit, boolean distinct) {
        Cursor cursor = null;
        if (db != null)
            try {
                cursor = db.query(distinct, tableName, projection, selection, null, groupBy, null, orderBy, limit);
            } catch (Exception exception) {
                logException(exception);
                cursor = null;
            }
        Cursor result = cursor;
        if (cursor != null)
            if (!CursorReader.moveToFirst(cursor)) {
                cursor.close();
                result = null;
            } else {
                result = cursor;
            }
        return result;
    }

    protected static String whereEqualsUnquoted(@NonNull String column, @NonNull String value) {
        // The value goes into the SQL exactly as given, without the quoting whereEquals applies.
        return comparison(column, " = ", value, false);
    }

    @Nullable
    private Cursor queryInDefaultOrder(String selection, String projection[], String limit) {
        return queryOrder(selection, projection, noGroupBy, defaultOrderBy, limit);
    }

    @Nullable
    private Cursor queryGroup(String selection, String projection[], String groupBy, String orderBy) {
        return queryOrder(selection, projection, groupBy, orderBy, noLimit);
    }

    @Nullable
    private Cursor queryOrder(String selection, String projection[], String groupBy, String orderBy, String limit) {
        return queryDistinctRaw(selection, projection, groupBy, orderBy, limit, false);
    }

    @Nullable
    private Cursor queryDistinctRaw(String selection, String projection[], String groupBy, String orderBy, String limit, boolean distinct) {
        return queryRaw(writableDatabase(), selection, projection, groupBy, orderBy, limit, distinct);
    }

    @Nullable
    private Cursor queryAll() {
        return queryColumns(allColumns);
    }

    @Nullable
    protected Cursor queryFirstWith(String selection, String projection[]) {
        return queryFirst(selection, projection, defaultOrderBy);
    }

    /**
     * Uses defaultOrderBy when set, otherwise the first index's columns. With neither, it runs an
     * unordered query.
     */
    @Nullable
    protected Cursor queryGrouped(String selection) {
        String orderBy = null;
        if (defaultOrderBy == null) {
            orderBy = null;
            // fall back to the first index's columns as ordering
            if (indexes.length > 0)
                orderBy = indexColumnList(indexes[0]);
        } else {
            orderBy = defaultOrderBy;
        }
        if (orderBy == null)
            return queryWhereAll(selection);
        else
            return queryGroupedBy(selection, orderBy);
    }

    @Nullable
    protected Cursor queryGroupedBy(String selection, @NonNull String orderBy) {
        // orderBy goes into the ORDER BY only; no GROUP BY and no limit are applied.
        return queryOrder(selection, allColumns, noGroupBy, orderBy, noLimit);
    }

    @Nullable
    private Cursor queryById(long id, String projection[]) {
        String selection;
        Cursor cursor = null;
        if (id != 0L) {
            selection = whereEquals("_id", id);
            // Passes noHaving (null) as the order. The lookup needs no order because _id is the
            // primary key and matches at most one row.
            cursor = queryFirst(selection, projection,  noHaving);

        }
        return cursor;
    }

    @NonNull
    protected List<T> readAll(@Nullable Cursor cursor) {
        ArrayList entities = new ArrayList();
        if (cursor != null) {
            do {
                T rowEntity = readRow(cursor);
                if (rowEntity != null) {
                    entities.add(rowEntity);
                }
            } while (CursorReader.moveToNext(cursor));
            cursor.close();
        }
        return entities;
    }

    @Nullable
    String selectedColumns(@Nullable String names[]) {
        if (names != null) {
            HashSet requested;
            requested = new HashSet(Arrays.asList(names));
            if (requested.contains("_id")) {
                StringBuilder list = new StringBuilder(quoteIdentifier("_id"));
                ColumnDef defs[] = columns;
                int i = defs.length;

                for (int j = 0; j < i; j++) {
                    ColumnDef column = defs[j];
                    if (column == null || !requested.contains(column.name))
                        continue;
                    list.append(", ");
                    list.append(quoteIdentifier(column.name));
                }

                return list.toString();
            }
        }
        return null;
    }

    @NonNull
    protected abstract Entity createEntity(@NonNull Cursor cursor, long id, int offset);

    @NonNull
    Collection<Long> loadIds() {
        return readIds(queryColumns(idColumns));
    }

    @Nullable
    T readRow(@NonNull Cursor cursor) {
        Entity entity = null;
        Entity row = readEntity(cursor, false);
        if (row != null) {
            entity = asOwnType(row);
        }
        return (T) entity;
    }

    @Nullable
    private static String sqlLiteral(@Nullable Object value) {
        String literal = null;
        if (value == null) {
            literal = null;
        } else if (value instanceof String) {
            literal = value.toString();
            StringBuilder  quoted = new StringBuilder();
            quoted.append("'");
            quoted.append(literal.replace("'", "''"));
            quoted.append("'");
            literal = quoted.toString();
        } else {
            literal = value.toString();
        }
        return literal;
    }

    @NonNull
    String createIndexSql() {
        StringBuilder sql;
        sql = new StringBuilder();
        ColumnGroup groups[] = indexes;
        int i = groups.length;

        for (int j = 0; j < i; j++) {
            ColumnGroup group = groups[j];
            if (group == null)
                continue;
            sql.append("CREATE");
            if (group.unique)
                sql.append(" UNIQUE");
            sql.append(" INDEX IF NOT EXISTS ");
            sql.append(indexName(group));
            sql.append(" ON ");
            sql.append(quoteIdentifier(tableName));
            sql.append(" ");

            sql.append(wrapColumnList(indexColumnList(group)));
            sql.append(";\n");
        }

        return sql.toString();
    }

    @NonNull
    String createTableSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + quoteIdentifier(tableName) + " (" + quoteIdentifier("_id") + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL");
        ColumnDef defs[] = columns;
        int i = defs.length;

        for (int j = 0; j < i; j++) {
            ColumnDef column = defs[j];
            if (column != null) {
                sql.append(", ");
                sql.append(quoteIdentifier(column.name));
                sql.append(" ");
                sql.append(column.sqlType);
            }
        }

        ColumnPair keys[] = foreignKeys;
        int k = keys.length;

        for (int l = 0; l < k; l++) {
            ColumnPair key = keys[l];
            if (key != null) {
                sql.append(", ");
                sql.append("FOREIGN KEY");
                sql.append(wrapColumns(key.first));
                sql.append(" REFERENCES ");
                sql.append(quoteIdentifier(key.second));
                sql.append(wrapColumns("_id"));
                // ON DELETE CASCADE removes this table's rows when the row they reference is
                // deleted; SQLite enforces this only while foreign keys are switched on.
                sql.append(" ON DELETE CASCADE");
                sql.append(" ON UPDATE NO ACTION");
            }
        }

        sql.append(")");
        sql.append(";\n");
        return sql.toString();
    }

    @NonNull
    String dropIndexSql() {
        StringBuilder sql;
        sql = new StringBuilder();
        ColumnGroup groups[] = indexes;
        int i = groups.length;

        for (int j = 0; j < i; j++) {
            ColumnGroup group = groups[j];
            if (group == null)
                continue;
            sql.append("DROP INDEX IF EXISTS ");
            sql.append(indexName(group));
            sql.append(";\n");
        }

        return sql.toString();
    }

    public void logException(Throwable throwable) {
        Logger2.logErrorThrowable(this, throwable);
    }

    @Nullable
    public T findById(long id) {
        T t = null;
        Entity entity = readById(id);
        if (entity != null) {
            t = asOwnType(entity);
        }
        return t;
    }

    /**
     * An empty or null selection returns 0 without querying. Otherwise it returns the first
     * matching id in the default order, or 0 when nothing matches.
     */
    protected long firstIdWhere(@Nullable String selection) {
        List ids;
        long id = 0L;
        Cursor cursor = TextUtils.isEmpty(selection) ? null : queryInDefaultOrder(selection, idColumns, "1");
        ids = readIds(cursor);
        if (!ids.isEmpty()) {
            Long first = (Long) ids.get(0);
            id = first.longValue();
        }
        return id;
    }

    /**
     * Returns 0 for an entity of another type. Otherwise it tries the insert, which is a no-op
     * when the entity already has an id, and returns the resulting positive id. When the entity
     * still has no positive id, its id is set through setEntityId(0) and read again.
     */
    long ensureId(@NonNull Entity entity) {
        Long real = 0L;
        if (!tableSpec.equals(entity.contentType)){
            return 0;
        }
        insertDefault(entity);
        long id = entity.getId();
        long noId = 0L;
        if (id <= 0){
            entity.setEntityId(noId);
            real = entity.getId();
        }else{
            real = id;
        }
        return real;
    }

    @NonNull
    protected List<Long> readIds(@Nullable Cursor cursor) {
        ArrayList ids = new ArrayList();
        if (cursor != null) {
            do {
                try {
                    long id = cursor.getLong(0);
                    if (id != 0L) {
                        ids.add(Long.valueOf(id));
                    }
                } catch (Exception ex) {
                    logException(ex);
                }

            } while (CursorReader.moveToNext(cursor));
            cursor.close();
        }
        return ids;
    }

    @NonNull
    protected Collection<Long> idsWhere(@Nullable String selection) {
        Cursor cursor = null;
        if (!TextUtils.isEmpty(selection)) {
            cursor = queryInDefaultOrder(selection, idColumns, noLimit);
        }
        return readIds(cursor);
    }

    @Nullable
    protected T findByColumn(@NonNull String selection, @NonNull String column) {
        T t = null;
        Entity entity = readDescending(selection, column);
        if (entity != null) {
            t = asOwnType(entity);
        }
        return t;
    }

    @Nullable
    protected T findWhere(@NonNull String selection) {
        T t = null;
        Entity entity = readWhere(selection);
        if (entity != null) {
            t = asOwnType(entity);
        }
        return t;
    }

    private boolean insertDefault(@NonNull Entity entity) {
        SQLiteDatabase db = writableDatabase();
        return insertInto(db, entity);
    }

    boolean updateEntity(@NonNull Entity entity) {
        // Writes every value the entity fills into the row with the entity's _id; entities without
        // an id are refused. onReset runs only after exactly one row changed.
        long id = entity.getId();
        boolean updated;
        if (id == 0L) {
            return false;
        } else {
            ContentValues values = new ContentValues();
            entity.fillValues(values);
            String selection = whereEquals("_id", id);
            updated = updateRows(values, selection);
            if (updated) {
                entity.onReset();
            } else {
                logWarning("failed to update " + tableName + " row #" + id);
            }
            return updated;
        }
    }

    /**
     * Rows matching a selection whose values are bound as arguments, in the table's order (the
     * defaultOrderBy, as the other queries use it). The cursor is always closed.
     */
    @NonNull
    protected List<T> findAllWhere(@NonNull String selection, @NonNull String... args) {
        // Calls db.query directly so that args are bound to ? placeholders. Because queryRaw is
        // not involved, the cursor is moved to its first row here to match what readAll expects.
        SQLiteDatabase db = writableDatabase();
        Cursor cursor = null;
        if (db != null) {
            try {
                cursor = db.query(tableName, allColumns, selection, args, noGroupBy, noHaving, defaultOrderBy);
            } catch (Exception exception) {
                logException(exception);
            }
        }
        if (cursor != null && !CursorReader.moveToFirst(cursor)) {
            cursor.close();
            cursor = null;
        }
        return readAll(cursor);
    }

    @Nullable
    protected Cursor queryWhereAll(String selection) {
        return queryWhereColumns(selection, noLimit);
    }

    @NonNull
    public List<T> findAll() {
        return readAll(queryAll());
    }

    protected int countWhere(String selection) {
        // Counts by loading all columns of the matching rows and reading the cursor's count. A
        // null cursor, which also stands for no rows, gives 0.
        int count = 0;
        Cursor cursor = queryWhereAll(selection);
        if (cursor != null) {
            count = CursorReader.getCount(cursor);
            cursor.close();
        }
        return count;
    }

    @Nullable
    protected Cursor queryWhereColumns(String selection, String limit) {
        return queryInDefaultOrder(selection, allColumns, limit);
    }

    void deleteEntity(@NonNull Entity entity) {
        // Ignores entities of another type and entities without an id. Otherwise the owning
        // database deletes the row, selected by _id.
        String selection;
        long id;
        if (!tableSpec.equals(entity.contentType)){
            return;
        }
        id = entity.getId();
        if (id == 0L) {
            return;
        } else {
            selection = whereEquals("_id", id);
        }
        if (selection != null){
            library.deleteRows(tableName, selection);
        }
        return;
    }

    @Override
    public String tag() {
        return Logger2.tagOf(this);
    }

}
