/*
 * Wraps one JDBC connection to an H2 database file with the given name in the data folder, opened
 * in the constructor and held until Close. Every statement goes through prepare: values are bound
 * as parameters, while table names, columns and where clauses are joined into the SQL text. Any
 * SQLException comes out as IllegalStateException. The Create methods have no existence check, so
 * creating a table that already exists fails.
 */
package torlalor;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

/**
 * The local settings store: an embedded H2 database in the data folder. Callers pass table names
 * and where clauses; the recent saves table keeps its ids contiguous from 1, in the order added.
 */
public class MasterDatabase {

    private final Connection conn;

    public MasterDatabase(String name) {
        try {
            conn = DriverManager.getConnection("jdbc:h2:" + new File(AppPaths.dataDir(), name).getAbsolutePath());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Looks only in the store's own schema: H2's INFORMATION_SCHEMA has a SETTINGS table too. */
    public boolean DoesTableExist(String table) {
        // H2 stores unquoted names in upper case, so the name is upper-cased in the root locale,
        // which keeps letters such as i from changing under a Turkish locale.
        try (ResultSet rs = conn.getMetaData().getTables(null, conn.getSchema(), table.toUpperCase(Locale.ROOT), null)) {
            return rs.next();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The settings table: one named value per row. */
    public void CreateTable(String table) {
        update("CREATE TABLE " + table + " (id INT PRIMARY KEY, name VARCHAR, setting VARCHAR)");
    }

    /** First-run defaults: the layout version of this store. */
    public void CreateSettings(String table) {
        update("INSERT INTO " + table + " (id, name, setting) VALUES (?, ?, ?)", 1, "schema", "1");
    }

    public void CreateSaveTable(String table) {
        update("CREATE TABLE " + table + " (id INT PRIMARY KEY, fullpath VARCHAR, racename VARCHAR)");
    }

    public int GetNumberOfRecords(String table) {
        // COUNT(*) always returns one row, so the parsed text is never null here.
        return Integer.parseInt(query("SELECT COUNT(*) FROM " + table));
    }

    /** The column of the first row matching the where clause, or null. */
    public String GetString(String table, String column, String where) {
        // Without ORDER BY in the where clause, the database decides which matching row comes
        // first.
        return query("SELECT " + column + " FROM " + table + " " + where);
    }

    /** Deletes the matching saves, then renumbers the rest 1..n in their old order. */
    public void DeleteSave(String table, String where) {
        update("DELETE FROM " + table + " " + where);
        // Example: ids 1, 2, 4, 5 after deleting 3 become 1, 2, 3, 4.
        try (PreparedStatement ps = conn.prepareStatement("SELECT id FROM " + table + " ORDER BY id");
             ResultSet rs = ps.executeQuery()) {
            // Ascending, each id only moves down to a number already freed.
            for (int id = 1; rs.next(); id++) {
                update("UPDATE " + table + " SET id = ? WHERE id = ?", id, rs.getInt(1));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The caller picks the id; passing the record count plus one keeps the ids contiguous.
     */
    public void AddSave(String table, int id, String fullPath, String raceName) {
        update("INSERT INTO " + table + " (id, fullpath, racename) VALUES (?, ?, ?)", id, fullPath, raceName);
    }

    /** The path of the save at this 0-based position, oldest first. */
    public String GetSavePath(String table, int index) {
        // Position 0 is the lowest id; a position past the end gives null.
        return query("SELECT fullpath FROM " + table + " ORDER BY id LIMIT 1 OFFSET ?", index);
    }

    /** Closes the store, so that its changes reach the file before the program ends. */
    public void Close() {
        try {
            conn.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private PreparedStatement prepare(String sql, Object... args) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        // JDBC parameters count from 1.
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
        return ps;
    }

    private void update(String sql, Object... args) {
        try (PreparedStatement ps = prepare(sql, args)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private String query(String sql, Object... args) {
        try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
            // Only the first column of the first row is read; no rows gives null.
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
