/*
 * One instance handles one format: the type given at construction picks parseSrt or parseAss for
 * every file. Both append to the one list that parse returns. Times from both formats go through
 * millis, which differs only in the fraction scale.
 */
package media.player.text.core;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the cues of an SRT or ASS/SSA file, in file order. */
public class SubtitleParser {
    public static final int SRT = 0, ASS = 1;
    private static final Pattern SRT_TIME = Pattern.compile(
            "(\\d+):(\\d\\d):(\\d\\d)[,.](\\d{3})\\s*-->\\s*(\\d+):(\\d\\d):(\\d\\d)[,.](\\d{3})");
    private static final Pattern ASS_TIME = Pattern.compile("(\\d+):(\\d\\d):(\\d\\d)\\.(\\d\\d)");
    private final int type;

    /**
     * Package-private; any type other than SRT is read as ASS.
     */
    SubtitleParser(int type) { this.type = type; }

    /** The cues of the file at path (a "file://" prefix is allowed); an empty list when it can't be read. */
    public ArrayList<SubtitleCue> parse(String path) {
        ArrayList<SubtitleCue> cues = new ArrayList<>();
        // Only the prefix is stripped; the rest must be a plain file path.
        if (path.startsWith("file://")) path = path.substring(7);
        // The file is read as UTF-8 whatever its own encoding. On a read error mid-file, the cues
        // found so far are still returned.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            if (type == SRT) parseSrt(in, cues); else parseAss(in, cues);
        } catch (IOException e) {
            SubtitleLog.error("Subtitle", "cannot read " + path, e);
        }
        return cues;
    }

    /**
     * Groups g to g+3 are hours, minutes, seconds and fraction. SRT example: 01:02:03,456 gives
     * (62*60+3)*1000+456 = 3723456. ASS centiseconds are scaled by 10, so 0:00:05.25 gives 5250.
     */
    private static long millis(Matcher m, int g, int fractionScale) {
        return ((Long.parseLong(m.group(g)) * 60 + Long.parseLong(m.group(g + 1))) * 60 + Long.parseLong(m.group(g + 2))) * 1000
                + Long.parseLong(m.group(g + 3)) * fractionScale;
    }

    private static void parseSrt(BufferedReader in, ArrayList<SubtitleCue> cues) throws IOException {
        // start -1 means no cue is open; lines outside a cue, such as the cue number, are skipped.
        long start = -1, end = 0;
        StringBuilder text = new StringBuilder();
        for (String line; (line = in.readLine()) != null; ) {
            Matcher m = SRT_TIME.matcher(line);
            // find accepts the timing anywhere on the line. Both times are kept until a blank line
            // closes the cue.
            if (m.find()) {
                start = millis(m, 1, 1);
                end = millis(m, 5, 1);
            } else if (line.trim().isEmpty()) {
                // A timing with no text lines produces no cue.
                if (start >= 0 && text.length() > 0) cues.add(new SubtitleCue(start, end, text.toString()));
                start = -1;
                text.setLength(0);
            } else if (start >= 0) {
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }
        // Closes the last cue when the file ends without a blank line.
        if (start >= 0 && text.length() > 0) cues.add(new SubtitleCue(start, end, text.toString()));
    }

    /** "Dialogue: Layer,Start,End,Style,Name,MarginL,MarginR,MarginV,Effect,Text"; override tags dropped. */
    private static void parseAss(BufferedReader in, ArrayList<SubtitleCue> cues) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.startsWith("Dialogue:")) continue;
            // The limit of 10 keeps commas inside the text field in f[9].
            String[] f = line.substring(9).split(",", 10);
            if (f.length < 10) continue;
            Matcher s = ASS_TIME.matcher(f[1].trim()), e = ASS_TIME.matcher(f[2].trim());
            // Lines whose times don't match are skipped. Braced override tags are removed, and
            // both \N and \n become line breaks.
            if (s.matches() && e.matches())
                cues.add(new SubtitleCue(millis(s, 1, 10), millis(e, 1, 10),
                        f[9].replaceAll("\\{[^}]*\\}", "").replace("\\N", "\n").replace("\\n", "\n")));
        }
    }
}
