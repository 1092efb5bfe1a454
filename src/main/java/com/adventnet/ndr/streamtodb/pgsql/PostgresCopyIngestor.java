package com.adventnet.ndr.streamtodb.pgsql;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ndr.streamtodb.pgsql.config.CopyIngestionConfig;
import com.adventnet.ndr.streamtodb.pgsql.io.StringBuilderReader;
import com.adventnet.netflow.utils.CustomStrBuilder;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

/**
 * Native PostgreSQL COPY-based ingestor for deduplicated FlowMeta batches.
 *
 * <p>It delegates entirely to PostgreSQL's {@code COPY} command via the pgJDBC
 * {@link org.postgresql.copy.CopyManager} API.
 *
 * <p><b>Thread safety:</b> This class is thread-safe. The underlying
 * {@link CopyIngestionConfig} is immutable, and each {@link #ingest} call
 * acquires and releases its own database {@link Connection}.
 *
 */
public final class PostgresCopyIngestor {

    /**
     * Shares the logger name with the translator, so COPY timings and dedup translation messages
     * go to the same output.
     */
    private static final Logger PGLOGGER =
            Logger.getLogger("com.adventnet.ndr.dedup");

    // ── Fields ───────────────────────────────────────────────────────────────

    private final CopyIngestionConfig config;

    // ── Holder ───────────────────────────────────────────────────────────────

    private static final class Holder {
        /**
         * The holder idiom builds the default-config instance on the first getInstance call, and
         * class initialisation guarantees this happens only once.
         */
        private static final PostgresCopyIngestor INSTANCE =
                new PostgresCopyIngestor(CopyIngestionConfig.builder().build());
    }

    /**
     * Returns the singleton instance of {@code PostgresCopyIngestor}.
     *
     * @return the singleton instance
     */
    public static PostgresCopyIngestor getInstance() {
        return Holder.INSTANCE;
    }

    // ── Constructor ──────────────────────────────────────────────────────────

    ///  Creates a new {@code PostgresCopyIngestor} with the given configuration.
    public PostgresCopyIngestor(final CopyIngestionConfig config) {
        // Failing fast here means a null config never reaches buildCopySql or executeCopy.
        this.config = Objects.requireNonNull(config, "config");
        PGLOGGER.log(Level.INFO,
                "PostgresCopyIngestor initialised with config: {0}", config);
    }

    // ── Public API ───────────────────────────────────────────────────────────

    /**
     * Bulk-loads the content of {@code data} into the specified PostgreSQL
     * table using the native {@code COPY} command.
     *
     * @param tableName  the target table name (may include schema prefix)
     * @param data       the CSV data to load; must not be {@code null}
     * @param copySQLQry  the COPY SQL query(may include schema prefix); may be {@code null} in which case {@link #buildCopySql(String)} is used to generate
     * the SQL query.
     * @return the number of rows successfully copied
     * @throws SQLException if a database access error occurs
     * @throws IOException  if a read I/O error occurs during data transfer
     * @throws NullPointerException if {@code tableName} or {@code data} is null
     */
    public long ingest(final String tableName, final CustomStrBuilder data, final String copySQLQry)
            throws SQLException, IOException {

        Objects.requireNonNull(tableName, "tableName must not be null");
        Objects.requireNonNull(data, "data must not be null");

        // An empty batch returns 0 without borrowing a connection.
        if (data.length() == 0) {
            PGLOGGER.log(Level.INFO,
                    "ingest: empty data for table '{0}', skipping", tableName);
            return 0L;
        }

        // A caller-supplied statement is used verbatim, so the configured delimiter, NULL string,
        // header and encoding apply only to generated SQL. The buffer size from config applies in
        // both cases.
        final String copySql = copySQLQry != null ? copySQLQry : buildCopySql(tableName);
        return executeCopy(copySql, data);
    }

    // ── Internal Methods ─────────────────────────────────────────────────────

    /**
     * Acquires a database connection, unwraps it to
     * {@link BaseConnection}, creates a {@link CopyManager}, and
     * executes the COPY command via a {@link StringBuilderReader} that wraps
     * the provided {@link CustomStrBuilder}.
     */
    private long executeCopy(final String copySql, final CustomStrBuilder data)
            throws SQLException, IOException {

        final long startMs = System.currentTimeMillis();

        // Try-with-resources returns the connection on every exit, including when copyIn throws.
        try (final Connection conn = RelationalAPI.getInstance().getConnection()) {
            // CopyManager needs pgJDBC's BaseConnection. unwrap throws SQLException if the pooled
            // connection does not wrap one.
            final BaseConnection baseConn = conn.unwrap(BaseConnection.class);
            final CopyManager copyMgr = new CopyManager(baseConn);

            final StringBuilderReader reader = new StringBuilderReader(data);
            // The returned count is the row count PostgreSQL reports for the COPY.
            final long rowsCopied = copyMgr.copyIn(copySql, reader, config.getCopyBufferSize());

            final long elapsedMs = System.currentTimeMillis() - startMs;
            // The table name is parsed back out of the SQL only for the log line, because a
            // caller-supplied statement may not match any tableName.
            final String tableName = extractTableName(copySql);
            // Math.max keeps the rate finite when the copy takes under 1 ms. For example, 50000
            // rows in 250 ms logs 200000 rows/s.
            PGLOGGER.log(Level.INFO,
                    "COPY completed: table={0}, rows={1}, elapsed={2}ms, throughput={3} rows/s",
                    new Object[] {tableName, rowsCopied, elapsedMs,
                            String.format("%.0f", (rowsCopied * 1000.0) / Math.max(elapsedMs, 1)) });

            return rowsCopied;
        }
    }

    /**
     * Constructs a {@code COPY … FROM STDIN WITH (…)} SQL statement from the
     * configuration and the target table name.
     *
     * @param tableName the target table
     * @return the COPY SQL string
     */
    public String buildCopySql(final String tableName) {
        // Single quotes are doubled so the value stays inside its literal. For example, a
        // delimiter ' becomes ''.
        final String delim  = escapeSqlLiteral(String.valueOf(config.getDelimiter()));
        final String nullRep = escapeSqlLiteral(config.getNullRepresentation());
        final String header = config.isIncludeHeader() ? "TRUE" : "FALSE";

        // The table name, format and encoding are inserted unescaped. With defaults and table t
        // this yields COPY t FROM STDIN WITH (FORMAT TEXT, DELIMITER ',', NULL '', HEADER FALSE,
        // ENCODING 'UTF-8').
        return String.format(
                "COPY %s FROM STDIN WITH "
                        + "(FORMAT %s, DELIMITER '%s', NULL '%s', "
                        + "HEADER %s, ENCODING '%s')",
                tableName,
                config.getCopyFormat(),
                delim,
                nullRep,
                header,
                config.getEncoding());
    }

    /**
     * Escapes a string value for safe inclusion in a SQL string literal by
     * doubling any single-quote characters.
     *
     * @param value the raw string
     * @return the SQL-safe string
     */
    private static String escapeSqlLiteral(final String value) {
        return value.replace("'", "''");
    }

    /**
     * Extracts the table name from a COPY SQL statement for logging purposes.
     *
     * @param copySql the COPY SQL statement
     * @return the table name token
     */
    private static String extractTableName(final String copySql) {
        // For "COPY public.flows FROM STDIN ..." this returns "public.flows". A string with no
        // whitespace is returned whole.
        final String[] parts = copySql.split("\\s+");
        return parts.length > 1 ? parts[1] : copySql;
    }
}
