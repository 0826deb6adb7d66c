/*
 * Plain JDBC access to the AS2CERT table. Each call opens its own connection to the URL in system
 * property eas2.db.url, with a local H2 file as default, and H2 runs a classpath setup script on
 * every connect. Writes that carry a version go through updateVersion, which treats zero changed
 * rows as a concurrent change. Reads return an As2CertIterator that owns the connection and must
 * be closed by the caller.
 */
package de.ei.eas2.db;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Database {

    /**
     * where, orderBy and limit are joined into the SQL text as given, so orderBy and limit need
     * their own leading spaces. Values go in params, bound in order to the ? markers:
     * selectCerts("ALIAS = ?", "", "", alias) runs "SELECT * FROM AS2CERT WHERE ALIAS = ?".
     */
    public As2CertIterator selectCerts(String where, String orderBy, String limit, Object... params) throws SQLException {
        // The connection stays open here; the returned iterator owns it.
        Connection con = connect();
        return new As2CertIterator(con, prepare(con, "SELECT * FROM AS2CERT WHERE " + where + orderBy + limit, params).executeQuery());
    }

    public As2Cert getAs2Cert(String alias) {
        // Reads only the first matching row and returns null for an unknown alias; closing the
        // iterator closes the connection.
        try (As2CertIterator ci = selectCerts("ALIAS = ?", "", "", alias)) {
            return ci.next();
        } catch (IOException | SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] getAs2KeyStore4Alias(String alias) {
        As2Cert cert = getAs2Cert(alias);
        return cert == null ? null : cert.getKeyStore();
    }

    public void addAs2Cert(As2Cert cert) throws SQLException {
        update("INSERT INTO AS2CERT (ALIAS, NAME, DESCR, EMAILOCERT, PRIV, KEYSTORE) VALUES (?, ?, ?, ?, ?, ?)",
                cert.alias, cert.name, cert.commentCert, cert.emailOCert, cert.priv, cert.keyStore);
    }

    public void updAs2Cert(As2Cert cert) throws SQLException {
        // Name, description, e-mail and keystore are all overwritten, so callers pass a fully
        // loaded row. The row changes only if VERSION still equals the value read earlier, for
        // example 3, and then becomes 4.
        updateVersion("UPDATE AS2CERT SET NAME = ?, DESCR = ?, EMAILOCERT = ?, KEYSTORE = ?, VERSION = VERSION + 1"
                + " WHERE ALIAS = ? AND VERSION = ?", cert.name, cert.commentCert, cert.emailOCert, cert.keyStore, cert.alias, cert.version);
    }

    public void setAs2CertDefault(String alias, int n, int version) throws SQLException {
        // n is joined into the column name, DFLT1 or DFLT2. The version-checked set runs first, so
        // a stale version throws before other rows are cleared. The clearing then runs on a
        // separate connection and does not raise their versions.
        updateVersion("UPDATE AS2CERT SET DFLT" + n + " = 1, VERSION = VERSION + 1 WHERE ALIAS = ? AND VERSION = ?", alias, version);
        update("UPDATE AS2CERT SET DFLT" + n + " = 0 WHERE ALIAS <> ?", alias);
    }

    public void delAs2Cert(String alias, int version) throws SQLException {
        // A stale version or an unknown alias deletes nothing and throws.
        updateVersion("DELETE FROM AS2CERT WHERE ALIAS = ? AND VERSION = ?", alias, version);
    }

    public void resetAs2CertAlarmed(String alias) throws SQLException {
        update("UPDATE AS2CERT SET ALARMED = 0 WHERE ALIAS = ?", alias);
    }

    private Connection connect() throws SQLException {
        // H2's INIT runs eas2.sql on each new connection, so the script runs again on every call.
        return DriverManager.getConnection(System.getProperty("eas2.db.url", "jdbc:h2:./eas2db") + ";INIT=RUNSCRIPT FROM 'classpath:eas2.sql'");
    }

    private PreparedStatement prepare(Connection con, String sql, Object... params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // JDBC parameters count from 1, hence i + 1; setObject leaves the SQL type to the
            // driver, including byte[] for KEYSTORE.
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    private int update(String sql, Object... params) throws SQLException {
        try (Connection con = connect()) {
            // Returns the changed-row count that updateVersion tests.
            return prepare(con, sql, params).executeUpdate();
        }
    }

    private void updateVersion(String sql, Object... params) throws SQLException {
        // Zero rows means the ALIAS and VERSION pair no longer matched, for example because
        // another writer already raised version 3 to 4.
        if (update(sql, params) == 0) {
            throw new SQLException("Certificate changed meanwhile.");
        }
    }

    /**
     * Holds an open connection and its result set; close closes the connection, which in JDBC also
     * releases its statements and result sets.
     */
    public record As2CertIterator(Connection con, ResultSet rs) implements Closeable {

        public As2Cert next() throws SQLException {
            // Returns null once rows run out, so callers read until null.
            if (!rs.next()) {
                return null;
            }
            As2Cert cert = new As2Cert();
            cert.alias = rs.getString("ALIAS");
            cert.name = rs.getString("NAME");
            cert.commentCert = rs.getString("DESCR");
            cert.emailOCert = rs.getString("EMAILOCERT");
            // getInt returns 0 for SQL NULL, so unset flags read as 0.
            cert.priv = rs.getInt("PRIV");
            cert.dflt1 = rs.getInt("DFLT1");
            cert.dflt2 = rs.getInt("DFLT2");
            cert.alarmed = rs.getInt("ALARMED");
            cert.version = rs.getInt("VERSION");
            cert.keyStore = rs.getBytes("KEYSTORE");
            return cert;
        }

        @Override
        public void close() throws IOException {
            try {
                con.close();
            } catch (SQLException e) {
                // Wrapped because Closeable.close may only throw IOException.
                throw new IOException(e);
            }
        }
    }
}
