package lv.ldif;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;

/** A line number reader for LDIF streams.
 * A line beginning with a single space continues the previous line and is
 * appended to it without that space.
 *
 */

public class LdifStreamReader extends LineNumberReader {
    /**
     * One physical line is held in advance so readLine can tell whether it is continued.
     */
    private String nextLine;
    private String currentLine = "";
    private int lineCount = 0;
    private int concatLines = 0;

    public LdifStreamReader(Reader reader) throws IOException {


        super(reader);
        nextLine = super.readLine();

    }

    /**
     * Read a logical LDIF line, with any continuation lines joined to it.
     *
     * @return     A String containing the contents of the line, not including
     *             any line-termination characters, or null if the end of the
     *             stream has been reached
     *
     * @exception  IOException  If an I/O error occurs
     */
    public String readLine() throws IOException {
        if (nextLine == null)
            return null;

        currentLine = nextLine;
        concatLines = 0;
        // Pulls physical lines while they begin with a space, each one appended to currentLine.
        do {
            nextLine = super.readLine();
            lineCount++;
        } while (nextLineContinues());
        return currentLine;
    }

    /**
     * Get the current line number.
     * adjusted for LDIF line continuations: the physical line on which the last logical line
     * starts.
     *
     * @return The current line number
     */
    public int getLineNumber() {
        // Both import passes key entries by this number, so it must come out the same each time
        // the file is read.
        return lineCount - concatLines;
    }

    /**
     * @return true if the next line begins with a blank, in which case it is appended to
     * the current line without the blank.
     */
    private boolean nextLineContinues() {
        int len;
        if (nextLine == null)
            return false;
        len = nextLine.length();

        // An empty line never continues, so a blank line still ends an LDIF entry.
        if ((len > 0) && ((nextLine.charAt(0) == ' '))) {
            currentLine += nextLine.substring(1);
            concatLines++;
            return true;
        }

        return false;
    }
}
