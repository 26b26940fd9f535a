/*
 * Frames console text between a title line and a closing rule, with each line prefixed by a bar,
 * and reads answers from standard input one line at a time. waitYesOrNo turns an answer into a
 * plain return for yes, a DialogCanceledException for no, or a DialogClosedException at the end of
 * input. start and end only print the frame, so output printed between them appears inside it.
 */
package org.jalvirix.console;

import java.io.IOException;

import org.jalvirix.uio.UIOManager;
import org.jalvirix.utils.locale._AWU;
import org.jalvirix.utils.swing.dialog.DialogCanceledException;
import org.jalvirix.utils.swing.dialog.DialogClosedException;

/**
 * A dialog on the console: text on standard output, answers from standard input. The end of the
 * input closes it.
 */
public class ConsoleDialog {

    private final String title;

    public ConsoleDialog(final String title) {
        this.title = title;
    }

    public void start() {
        System.out.println("+--- " + title + " ---");
    }

    public void end() {
        System.out.println("+---");
    }

    public void println(final String line) {
        System.out.println("| " + line);
    }

    public void printLines(final String text) {
        // String.valueOf turns a null text into the line "null", and both Unix and Windows line
        // ends split.
        for (final String line : String.valueOf(text).split("\r?\n")) {
            println(line);
        }
    }

    public void waitToContinue() {
        println(_AWU.T.ConsoleDialog_continue());
        readLine();
    }

    public void waitYesOrNo(final int flags, final String yes, final String no) throws DialogCanceledException, DialogClosedException {
        // With cancel hidden there is no "no" to give, so any line, even an empty one, confirms;
        // only the end of input throws.
        if ((flags & UIOManager.BUTTONS_HIDE_CANCEL) != 0) {
            println(yes + ": " + _AWU.T.ConsoleDialog_continue());
            if (readLine() == null) {
                throw new DialogClosedException(title);
            }
            return;
        }
        // Any answer other than y or n asks again; case and surrounding spaces are ignored.
        while (true) {
            println(_AWU.T.ConsoleDialog_yesorno(yes, no));
            final String answer = readLine();
            if (answer == null) {
                throw new DialogClosedException(title);
            } else if (answer.trim().equalsIgnoreCase("y")) {
                return;
            } else if (answer.trim().equalsIgnoreCase("n")) {
                throw new DialogCanceledException(title);
            }
        }
    }

    /**
     * @return the next line of standard input, null at its end
     */
    private static String readLine() {
        final StringBuilder sb = new StringBuilder();
        try {
            int c;
            // Reads byte by byte up to the newline, which is not kept.
            while ((c = System.in.read()) != '\n') {
                if (c < 0) {
                    // Input that ends after some text gives that text as a last line; input that
                    // ends on an empty line gives null. For example, "y" and then end of input
                    // returns "y", and the next call returns null.
                    return sb.length() == 0 ? null : sb.toString();
                }
                if (c != '\r') {
                    sb.append((char) c);
                }
            }
        } catch (final IOException e) {
            return null;
        }
        return sb.toString();
    }
}
