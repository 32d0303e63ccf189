/* Stand-in for MPAndroidChart 3.1 (not on Maven Central): DefaultValueFormatter, the value with the given number of decimals. */
package com.github.mikephil.charting.formatter;

public class DefaultValueFormatter extends ValueFormatter {
    private final int digits;

    public DefaultValueFormatter(int digits) { this.digits = digits; }

    /**
     * Unlike the library's formatter, this adds no thousands separator, so 1234.5 stays 1234.5.
     */
    @Override public String getFormattedValue(float value) { return String.format(java.util.Locale.US, "%." + digits + "f", value); }
}
