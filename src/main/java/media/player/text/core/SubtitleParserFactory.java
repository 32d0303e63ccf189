/*
 * Hands out one shared factory that builds a SubtitleParser for the SRT or ASS type codes and
 * returns null for any other code.
 */
package media.player.text.core;

/** Makes the parser for a subtitle format: 0 = SRT, 1 = ASS/SSA. */
public final class SubtitleParserFactory {
    private static final SubtitleParserFactory INSTANCE = new SubtitleParserFactory();

    public static SubtitleParserFactory getInstance() { return INSTANCE; }

    public SubtitleParser create(int type) {
        return type == SubtitleParser.SRT || type == SubtitleParser.ASS ? new SubtitleParser(type) : null;
    }
}
