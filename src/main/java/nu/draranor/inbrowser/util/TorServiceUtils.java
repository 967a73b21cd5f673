package nu.draranor.inbrowser.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Looks up running processes in /proc.
 */
public class TorServiceUtils {

    /**
     * Returns the id of a running process whose command (the first argument in
     * /proc/&lt;pid&gt;/cmdline) equals command, or -1 if there is none.
     */
    public static int findProcessId(String command) {
        File[] entries = new File("/proc").listFiles();
        if (entries == null) {
            return -1;
        }
        for (File entry : entries) {
            if (!entry.getName().matches("\\d+")) {
                continue;
            }
            // The arguments in cmdline are separated by NUL bytes; a process that has exited
            // meanwhile can no longer be read and is skipped.
            byte[] buffer = new byte[4096];
            int read;
            try (FileInputStream in = new FileInputStream(new File(entry, "cmdline"))) {
                read = in.read(buffer);
            } catch (IOException e) {
                continue;
            }
            int end = 0;
            while (end < read && buffer[end] != 0) {
                end++;
            }
            if (new String(buffer, 0, end).equals(command)) {
                return Integer.parseInt(entry.getName());
            }
        }
        return -1;
    }
}
