/*
 * Builds hashable keys from one or more member values, for use in maps that group rows. One
 * factory reads the values live from chosen positions of a Row, and the other takes a fixed list;
 * one value gets a single-value variant, and any other count gets a multi-value variant. Single
 * keys compare and hash by their one value and multi keys by each value in order, so a key read
 * from a Row equals a list key holding equal values.
 */
package kd.epm.eb.ebBusiness.sql;

import com.google.common.base.Preconditions;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.builder.ToStringBuilder;

public abstract class MemberGroupKey
{

    public abstract Object getValue(int index);

    /**
     * An empty index array or list is not rejected and yields a multi-value key with no values,
     * whose hash is 1.
     */
    public static MemberGroupKey create(int[] colIndexes, Row row) {
        Preconditions.checkNotNull(colIndexes);
        Preconditions.checkNotNull(row);
        if (colIndexes.length == 1) {
            return new SingleMemberGroupKey(colIndexes[0], row);
        } else {
            return new MultiMemberGroupKey(colIndexes, row);
        }
    }

    public static MemberGroupKey create(List<Object> members) {
        Preconditions.checkNotNull(members);
        if (members.size() == 1) {
            return new SingleValueGroupKey(members.get(0));
        } else {
            return new MultiValueGroupKey(members);
        }
    }

    private static abstract class AbstractSingleMemberGroupKey
            extends MemberGroupKey
    {

        protected abstract Object getValue();

        @Override
        public Object getValue(int index) {
            // A single key has only position 0; any other index throws a localized
            // IllegalArgumentException.
            if (index != 0) {
                throw new IllegalArgumentException(ResManager.loadKDString("维度编码异常", "MemberGroupKey_0",
                        "epm-eb-spread", new Object[0]));
            }
            return getValue();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Any single key type matches, so a Row-backed key equals a fixed-value key holding an
            // equal value.
            if (!(o instanceof AbstractSingleMemberGroupKey)) {
                return false;
            }
            AbstractSingleMemberGroupKey that = (AbstractSingleMemberGroupKey) o;
            Object thisValue = getValue();
            Object thatValue = that.getValue();
            // Two null values count as equal.
            if (thisValue == null) {
                return thatValue == null;
            }
            return thisValue.equals(thatValue);
        }

        @Override
        public int hashCode() {
            Object thisValue = getValue();
            // Hashes as the value itself, with 0 for null, which keeps it consistent with equals.
            return thisValue == null ? 0 : thisValue.hashCode();
        }

        @Override
        public String toString() {
            Object value = getValue();
            // Returns null, not the text "null", for a null value.
            return value == null ? null : value.toString();
        }
    }

    private final static class SingleMemberGroupKey
            extends AbstractSingleMemberGroupKey
    {

        private int _colIndex;
        private Row _row;

        SingleMemberGroupKey(int colIndex, Row row) {
            _colIndex = colIndex;
            _row = row;
        }

        @Override
        protected Object getValue() {
            // Read on every call, so the key follows later changes to that Row cell; while such a
            // key sits in a hash map its cell must not change, or the key can no longer be found.
            return _row.getValue(_colIndex);
        }
    }

    private final static class SingleValueGroupKey
            extends AbstractSingleMemberGroupKey
    {

        private Object _value;

        SingleValueGroupKey(Object value) {
            _value = value;
        }

        @Override
        protected Object getValue() {
            return _value;
        }
    }

    private static abstract class AbstractMultiMemberGroupKey
            extends MemberGroupKey
    {

        protected abstract int size();

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof AbstractMultiMemberGroupKey)) {
                return false;
            }
            AbstractMultiMemberGroupKey that = (AbstractMultiMemberGroupKey) o;
            // Only this key's length is walked, comparing values position by position with null
            // equal to null.
            int size = size();
            for (int i = 0; i < size; ++i) {
                Object thisValue = getValue(i);
                Object thatValue = that.getValue(i);
                if (thisValue == null) {
                    if (thatValue != null) {
                        return false;
                    }
                } else if (!thisValue.equals(thatValue)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = 1;

            int size = size();
            for (int i = 0; i < size; ++i) {
                Object thisValue = getValue(i);
                int singleValueHashCode;
                if (thisValue == null) {
                    singleValueHashCode = 0;
                } else {
                    singleValueHashCode = thisValue.hashCode();
                }
                // Same scheme as java.util.List.hashCode: start at 1 and fold in each value with
                // 31, so for values A and B the hash is 31 * (31 + hash(A)) + hash(B).
                result = 31 * result + singleValueHashCode;
            }
            return result;
        }

        @Override
        public String toString() {
            // Values are appended in order, without field names, in the builder's default style.
            ToStringBuilder builder = new ToStringBuilder(this);
			int size = size();
			for (int i = 0; i < size; ++i) {
				Object thisValue = getValue(i);
				builder.append(thisValue);
			}
            return builder.toString();
        }
    }

    private final static class MultiMemberGroupKey
            extends AbstractMultiMemberGroupKey
    {

        private int[] _colIndexes;
        private Row _row;

        MultiMemberGroupKey(int[] colIndexes, Row row) {
            _colIndexes = colIndexes;
            _row = row;
        }

        @Override
        protected int size() {
            return _colIndexes.length;
        }

        @Override
        public Object getValue(int index) {
            // Position i maps through _colIndexes to a Row position, so indexes {2, 0} make
            // getValue(0) read Row position 2.
            return _row.getValue(_colIndexes[index]);
        }
    }

    private final static class MultiValueGroupKey
            extends AbstractMultiMemberGroupKey
    {

        private List<Object> _values;

        MultiValueGroupKey(List<Object> values) {
            // The list is kept as given, so later changes to it change the key.
            _values = values;
        }

        @Override
        protected int size() {
            return _values.size();
        }

        @Override
        public Object getValue(int index) {
            return _values.get(index);
        }
    }
}
