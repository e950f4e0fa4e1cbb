/*
 * Builds the device paths of every serial driver listed in /proc/tty/drivers: serialDriverRoots
 * reads each driver's device root, and getAllDevicesPath lists the root's directory and keeps the
 * files whose path begins with it.
 */
package cc.dormerex.jni;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device files of the serial drivers that /proc/tty/drivers names.
 */
public class SerialPortFinder {

    private static final String DRIVERS = "/proc/tty/drivers";

    public String[] getAllDevicesPath() {
        List<String> paths = new ArrayList<>();
        for (String root : serialDriverRoots()) {
            // For the root /dev/ttyS this lists /dev and keeps entries such as /dev/ttyS0 and
            // /dev/ttyS1; a directory that cannot be listed gives null and is skipped.
            File[] files = new File(root).getParentFile().listFiles();
            if (files == null) continue;
            for (File file : files) {
                if (file.getAbsolutePath().startsWith(root)) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        return paths.toArray(new String[0]);
    }

    /**
     * A line of the drivers file reads: name, device root, major, minor range, type.
     */
    private List<String> serialDriverRoots() {
        List<String> roots = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(DRIVERS))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                // Fields are counted from the end, so the root stays four fields before the type;
                // for "serial /dev/ttyS 4 64-111 serial" that gives /dev/ttyS.
                if (fields.length >= 5 && "serial".equals(fields[fields.length - 1])) {
                    roots.add(fields[fields.length - 4]);
                }
            }
        } catch (IOException e) {
            // An unreadable drivers file leaves the roots found so far, so the caller gets a
            // shorter or empty array instead of an exception.
            e.printStackTrace();
        }
        return roots;
    }
}
