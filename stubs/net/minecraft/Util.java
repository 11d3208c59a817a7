// Stand-in for the game's Util: the platform only reports the folders it is asked to open.
package net.minecraft;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Util {
    /** Stand-in only: every file the platform was asked to open. */
    public static final List<File> OPENED = new CopyOnWriteArrayList<>();

    public static OS m_137581_() { return OS.LINUX; }

    public enum OS {
        LINUX;

        public void m_137644_(File file) {
            OPENED.add(file);
            System.out.println("Would open " + file);
        }
    }
}
