/*
 * Reads one level byte at offset + 1 and maps it to its position in a fixed five-entry table of
 * levels.
 */
package app.device.protocol;

public class LevelTable
{
    int level;
    int[] levels;

    public LevelTable() {
        this.level = 0;
        this.levels = new int[]{63, 66, 69, 72, 75};
    }

    private void reset() {
        this.level = 0;
    }

    public void parse(byte[] data, int offset)
    {
        if (data == null || data.length < 8) {
            this.reset();
            return;
        }
        this.level = data[offset + 1] & 255;
    }

    /**
     * Scans the whole table and keeps the last matching position. Level 72 gives 2, while a level
     * not in the table, such as 70, gives 0.
     */
    public int indexOfLevel()
    {
        int n = 0;
        int index = 0;
        while (true)
        {
            if (n >= this.levels.length)
            {
                return index;
            }
            if (this.levels[n] == this.level)
            {
                index = n;
            }
            n = n + 1;
        }
    }

    /**
     * Throws for any n outside 0 to 4.
     */
    public int levelAt(int n) {
        return this.levels[n];
    }
}
