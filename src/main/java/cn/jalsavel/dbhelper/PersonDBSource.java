/*
 * Hands out one shared SQLite connection to person.db in the application data folder. It opens the
 * connection lazily and reopens it if it has been closed. Every new connection runs schema.sql
 * before it is cached, so the script runs again on each reopen and must tolerate tables that
 * already exist.
 */
package cn.jalsavel.dbhelper;

import cn.jalsavel.cs.util.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 本地个人库（SQLite）：应用数据目录下的 person.db，整个程序共用一个连接。
 * 第一次取连接时按 schema.sql 建表。
 */
public class PersonDBSource {

	private static final String DB_NAME = "person.db";

	private static final String SCHEMA = "/cn/jalsavel/dbhelper/schema.sql";

	private static Connection connection;

	public static synchronized Connection getConnection() throws SQLException {
		if (connection == null || connection.isClosed()) {
			File dir = new File(FileUtil.getFilePath());
			dir.mkdirs();
			Connection conn = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, DB_NAME).getPath());
			try {
				createSchema(conn);
			} catch (SQLException e) {
				// Closing and rethrowing keeps a connection without its schema from being cached.
				conn.close();
				throw e;
			}
			connection = conn;
		}
		return connection;
	}

	private static void createSchema(Connection conn) throws SQLException {
		String sql;
		try (InputStream in = PersonDBSource.class.getResourceAsStream(SCHEMA)) {
			sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// A missing resource gives a null stream from getResourceAsStream; the error that
			// follows is wrapped here as well.
			throw new SQLException("cannot read " + SCHEMA, e);
		}
		try (Statement st = conn.createStatement()) {
			// Splitting on every ';' means no statement in the script may contain a semicolon of
			// its own.
			for (String one : sql.split(";")) {
				// Chunks holding only comments or whitespace, such as the text after the last ';',
				// are skipped.
				if (one.replaceAll("--[^\n]*", "").trim().length() > 0) {
					st.execute(one);
				}
			}
		}
	}
}
