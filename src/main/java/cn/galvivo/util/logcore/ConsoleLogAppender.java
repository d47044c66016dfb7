/*
 * Sink that prints each formatted log line to standard output on the appender's background thread.
 */
package cn.galvivo.util.logcore;

public class ConsoleLogAppender extends AbstractLogAppender {
    @Override
    protected void write(String message, LogEvent event) {
        System.out.println(message);
    }
}
