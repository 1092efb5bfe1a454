package com.adventnet.ndr.streamtodb.pgsql.io;

import com.adventnet.netflow.utils.CustomStrBuilder;

import java.io.IOException;
import java.io.Reader;

/**
 * A {@link Reader} over the characters of a {@link CustomStrBuilder}, read in chunks straight
 * from the builder so the text is never copied whole. The builder must not change while it is
 * read.
 */
public final class StringBuilderReader extends Reader {

    private final CustomStrBuilder data;
    private int position = 0;

    public StringBuilderReader(final CustomStrBuilder data) {
        this.data = data;
    }

    @Override
    public int read(final char[] cbuf, final int off, final int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        final int remaining = data.length() - position;
        if (remaining <= 0) {
            return -1;
        }
        final int count = Math.min(len, remaining);
        data.getChars(position, position + count, cbuf, off);
        position += count;
        return count;
    }

    @Override
    public void close() {
        // Nothing to release: the builder belongs to the caller.
    }
}
