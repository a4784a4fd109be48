/*
 * STAND-IN. The IBM i native DB2 JDBC driver is not served by any registry. This stand-in
 * registers a java.sql.Driver for jdbc:db2: URLs and hands each connection on to an H2 in-memory
 * database in DB2 mode, which first runs the MTBLIB.BLOBTEST schema shipped with the main code.
 */
package com.ibm.db2.jdbc.app;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class DB2Driver implements Driver {
	private static final String H2_URL = "jdbc:h2:mem:db2local;MODE=DB2;NON_KEYWORDS=DESC;"
			+ "INIT=RUNSCRIPT FROM 'classpath:com/renbetix/util/system/io/blobtest.sql'";

	static {
		try {
			DriverManager.registerDriver(new DB2Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		return acceptsURL(url) ? DriverManager.getConnection(H2_URL, info) : null;
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith("jdbc:db2:");
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
