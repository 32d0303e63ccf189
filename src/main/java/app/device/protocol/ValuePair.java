/*
 * When constructed, reads two ints through ByteUtil.readInt from byte positions 0 and 4 of the
 * given array and exposes them.
 */
package app.device.protocol;

public class ValuePair
{
    int firstValue = 0;
    int secondValue = 0;

    public ValuePair(byte[] data)
    {
        firstValue = ByteUtil.readInt(data, 0);
        secondValue = ByteUtil.readInt(data, 4);
    }

    public int getFirstValue()
    {
        return this.firstValue;
    }

    public int getSecondValue()
    {
        return this.secondValue;
    }
}
