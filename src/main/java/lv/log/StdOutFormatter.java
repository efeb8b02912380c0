package lv.log;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Provides a formatter class which will not alter the
 * format of a message. Used for System.out output.
 */

public class StdOutFormatter extends SimpleFormatter {
    @Override
    public String format(LogRecord record) {
        // CONFIG records are written exactly as given, with no timestamp or line break added.
        // Records at every other level get SimpleFormatter's layout.
        if (record.getLevel() != Level.CONFIG)
            return super.format(record);
        else
            return record.getMessage(); // no format change
    }
}
