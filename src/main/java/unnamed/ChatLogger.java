/*
 * Lazily created singleton that appends chat log text to a file named after today's date and
 * prunes older dated files when first created.
 */
package unnamed;

import cn.fenbedex.corelib.core.utils.DateUtils;

/**
 * 聊天logger
 */
public class ChatLogger {
    private static ChatLogger instance;
    private String fileName;
    private int index = 0;

    public static ChatLogger getInstance() {
        if (instance == null) {
            instance = new ChatLogger();
        }
        return instance;
    }

    private ChatLogger() {
        // The name is fixed once here, so a process running past midnight keeps writing to the
        // first day's file.
        fileName = defaultFileName();
        // remove the logs written 7 to 13 days ago
        for (int i = 7; i < 14; i++) {
            FileUtils.deleteFile(fileNameForDay(-i));
        }
    }

    public void write(String log) {
        try {
            FileUtils.appendText(fileName, log);
        } catch (Exception ignored) {
        }
    }

    private String defaultFileName() {
        return fileNameForDay(0);
    }

    private String fileNameForDay(int day) {
        // Int arithmetic: day -13 gives -1,123,200,000 ms, which stays within int range.
        long time = System.currentTimeMillis() + day * 24 * 3600 * 1000;
        String dateString = DateUtils.formatDate(time);
        String fileName = "chat_log_" + dateString + ".txt";
        return fileName;
    }
}
