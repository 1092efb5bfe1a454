package com.adventnet.ndr.streamtodb.pgsql.config;

/**
 * Immutable, builder-pattern configuration for the PostgreSQL COPY bulk
 * ingestion engine.
 *
 * <p>All fields have defaults. Use the {@link Builder} to override individual settings:
 *
 * <pre>{@code
 * CopyIngestionConfig cfg = CopyIngestionConfig.builder()
 *         .delimiter('|')
 *         .includeHeader(true)
 *         .copyBufferSize(1 << 20)   // 1 MiB
 *         .build();
 * }</pre>
 *
 * <p><b>Thread safety:</b> This class is immutable and safe to share across
 * threads. The {@link Builder} is <em>not</em> thread-safe.
 *
 */
public final class CopyIngestionConfig {

    // ── Fields ───────────────────────────────────────────────────────────────

    private final String copyFormat;
    private final char   delimiter;
    private final String nullRepresentation;
    private final boolean includeHeader;
    private final String encoding;
    private final int copyBufferSize;

    // ── Private constructor (invoked only by Builder) ────────────────────────

    private CopyIngestionConfig(final Builder builder) {
        // Values are copied from the builder, so later builder changes never affect a built
        // config.
        this.copyFormat        = builder.copyFormat;
        this.delimiter         = builder.delimiter;
        this.nullRepresentation = builder.nullRepresentation;
        this.includeHeader     = builder.includeHeader;
        this.encoding          = builder.encoding;
        this.copyBufferSize    = builder.copyBufferSize;

        // The check runs in the constructor, so build() throws IllegalArgumentException and no
        // instance ever holds a smaller buffer. Only the buffer size is validated. String fields
        // are passed through as given, including null.
        if (copyBufferSize < 4096) {
            throw new IllegalArgumentException(
                    "copyBufferSize must be >= 4096");
        }
    }

    // ── Accessors ────────────────────────────────────────────────────────────

    /** The PostgreSQL {@code FORMAT} keyword value (e.g. {@code "TEXT"}, {@code "CSV"}). */
    public String  getCopyFormat()         { return copyFormat; }

    /** The column delimiter character used in the COPY command. */
    public char    getDelimiter()          { return delimiter; }

    /** The string that represents SQL {@code NULL} in the input data. */
    public String  getNullRepresentation() { return nullRepresentation; }

    /** Whether the first line of input should be treated as a header row. */
    public boolean isIncludeHeader()       { return includeHeader; }

    /** The character encoding named in the COPY command. */
    public String  getEncoding()           { return encoding; }

    /** The internal I/O buffer size (bytes) passed to {@link org.postgresql.copy.CopyManager#copyIn}. */
    public int     getCopyBufferSize()     { return copyBufferSize; }

    @Override
    public String toString() {
        // The ingestor constructor logs this text at INFO, so it should stay free of anything that
        // must not appear in logs.
        return "CopyIngestionConfig{"
                + "format=" + copyFormat
                + ", delimiter='" + delimiter + '\''
                + ", null='" + nullRepresentation + '\''
                + ", header=" + includeHeader
                + ", encoding=" + encoding
                + ", bufferSize=" + copyBufferSize
                + '}';
    }

    // ── Builder ──────────────────────────────────────────────────────────────

    /**
     * Returns a new {@link Builder} pre-populated with default values.
     *
     * @return a fresh builder
     */
    public static Builder builder() {
        // Each call returns an independent builder holding the defaults below.
        return new Builder();
    }

    /**
     * Builder for {@link CopyIngestionConfig}.
     *
     * <p>Created via {@link CopyIngestionConfig#builder()}.
     */
    public static final class Builder {

        private String  copyFormat         = "TEXT";
        /**
         * This overrides PostgreSQL's TEXT-format default of tab, so input rows must be
         * comma-separated.
         */
        private char    delimiter          = ',';
        private String  nullRepresentation = "";
        private boolean includeHeader      = false;
        private String  encoding           = "UTF-8";
        /**
         * 512 * 1024 = 524288, well above the 4096 minimum.
         */
        private int     copyBufferSize     = 512 * 1024; // 512 KiB

        private Builder() { /* use CopyIngestionConfig.builder() */ }

        /** @param v the COPY format keyword (e.g. {@code "TEXT"}, {@code "CSV"}) */
        public Builder copyFormat(final String v)         { this.copyFormat = v; return this; }

        /** @param v the column delimiter character */
        public Builder delimiter(final char v)            { this.delimiter = v; return this; }

        /** @param v the SQL-NULL representation string */
        public Builder nullRepresentation(final String v) { this.nullRepresentation = v; return this; }

        /** @param v {@code true} if the first row is a header */
        public Builder includeHeader(final boolean v)     { this.includeHeader = v; return this; }

        /** @param v the character encoding (e.g. {@code "UTF-8"}) */
        public Builder encoding(final String v)           { this.encoding = v; return this; }

        /** @param v the COPY I/O buffer size in bytes (must be &ge; 4096) */
        public Builder copyBufferSize(final int v)        { this.copyBufferSize = v; return this; }

        /** Builds a new immutable {@link CopyIngestionConfig} from this builder. */
        public CopyIngestionConfig build() {
            // A builder may be reused. Each build() returns a separate immutable config.
            return new CopyIngestionConfig(this);
        }
    }
}
