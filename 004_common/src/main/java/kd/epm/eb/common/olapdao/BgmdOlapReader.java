/*
 * Iterates an OlapDataReader's rows as Object[] arrays. Each row passes through the registered
 * ValueConverters in registration order. close shuts the reader and its connection together.
 * hasNext advances the reader, so each hasNext must be followed by exactly one next; calling
 * hasNext twice skips a row.
 */
package kd.epm.eb.common.olapdao;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.epm.eb.common.olapdao.valueConverter.ValueConverter;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * @description: OLAP reader
 */
public class BgmdOlapReader implements AutoCloseable, Iterator {

    private OlapConnection conn = null;
    protected OlapDataReader reader = null;

    protected List<ValueConverter> valueConverters;

    public BgmdOlapReader(OlapConnection conn, OlapDataReader reader) {
        this.conn = conn;
        this.reader = reader;
    }

    @Override
    public void close() {
        ShrekOlapUtils.close(reader);
        ShrekOlapUtils.close(conn);
    }

    @Override
    public boolean hasNext() {
        if (reader != null) {
            return reader.next();
        }
        return false;
    }

    public void registerValueConverter(ValueConverter valueConverter){
        // The list is created on first registration, so with no converters next returns rows
        // unchanged.
        if (valueConverters == null){
            valueConverters = new LinkedList<>();
        }
        valueConverters.add(valueConverter);
    }

    @Override
    public Object[] next() {
        Object[] values = null;

        if (reader != null) {
            // A new array is sized from the field count for each row, so converters may keep or
            // replace it.
            values = new Object[reader.getFieldCount()];
            reader.getValues(values);
        }

        if (valueConverters != null && values != null){
            for (ValueConverter valueConverter : valueConverters) {
                // Each converter receives the previous converter's output.
                values = valueConverter.convert(values);
            }
        }

        return values;
    }

    @Override
    public void forEachRemaining(Consumer action) {
        // Rows can only be consumed through an explicit hasNext/next loop.
        throw new UnsupportedOperationException("forEachRemaining");
    }

}
