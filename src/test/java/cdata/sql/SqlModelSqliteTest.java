package cdata.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** The "Sqlite" form: the text SqlBuilder writes for the cache runs on SQLite itself. */
class SqlModelSqliteTest {
    private static String lite(String sql) throws Exception {
        return SqlBuilder.createBuilder("Sqlite").build(SqlParser.Parse(sql).getStatement());
    }

    @Test
    void sqliteFormRunsOnSqlite() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite::memory:"); Statement st = c.createStatement()) {
            st.execute(lite("CREATE TABLE [My T] (id INTEGER NOT NULL PRIMARY KEY, name VARCHAR(20), flag BIT)"));
            st.execute(lite("CREATE TABLE u (id INT, x VARCHAR(10))"));
            st.execute(lite("INSERT INTO [My T] (id, name, flag) VALUES (1, 'a''b', TRUE), (2, 'c', FALSE)"));
            st.execute(lite("INSERT INTO u (id, x) VALUES (1, 'one')"));
            ResultSet rs = st.executeQuery(lite("SELECT t.id, CASE WHEN t.flag = TRUE THEN 'yes' ELSE 'no' END AS f, u.x || '!' AS x "
                    + "FROM [My T] t LEFT OUTER JOIN u ON t.id = u.id WHERE t.name LIKE 'a%' OR t.id IN (2, 3) ORDER BY t.id DESC LIMIT 5"));
            StringBuilder rows = new StringBuilder();
            while (rs.next()) rows.append(rs.getInt(1)).append(rs.getString("f")).append(rs.getString("x")).append(';');
            assertEquals("2nonull;1yesone!;", rows.toString());
        }
    }
}
