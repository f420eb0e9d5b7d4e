// Stand-in for altbeacon's Identifier: a beacon id part, a UUID (kept lower-case) or a number (0-65535).
package org.altbeacon.beacon;

import java.util.regex.Pattern;

public class Identifier {
    private static final Pattern UUID_PATTERN = Pattern.compile("^[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}$");
    private static final Pattern DECIMAL_PATTERN = Pattern.compile("^0|[1-9][0-9]*$");

    private final String value;
    private final Integer number;

    private Identifier(String value, Integer number) {
        this.value = value;
        this.number = number;
    }

    /**
     * Only dashed UUIDs and decimals 0-65535 parse in this stub. Altbeacon's parse also takes
     * 0x-prefixed hex strings, which here throw IllegalArgumentException.
     */
    public static Identifier parse(String stringValue) {
        if (stringValue == null)
            throw new NullPointerException("Identifiers cannot be constructed from null pointers but \"stringValue\" is null.");
        if (UUID_PATTERN.matcher(stringValue).matches())
            return new Identifier(stringValue.toLowerCase(), null);
        if (DECIMAL_PATTERN.matcher(stringValue).matches()) {
            int number = Integer.parseInt(stringValue);
            if (number > 65535)
                throw new IllegalArgumentException("Decimal formatted integers must be between 0 and 65535. Value: " + stringValue);
            return new Identifier(stringValue, number);
        }
        throw new IllegalArgumentException("Unable to parse Identifier: " + stringValue);
    }

    public int toInt() {
        if (number == null)
            throw new UnsupportedOperationException("Only supported for Identifiers with max byte length of 2");
        return number;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && value.equals(((Identifier) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
