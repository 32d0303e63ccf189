/* Stand-in for MPAndroidChart 3.1 (not on Maven Central): ValueFormatter. */
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {
    /**
     * Abstract here, while the library's returns String.valueOf(value).
     */
    public abstract String getFormattedValue(float value);
}
