// Stand-in for the game's Util: the platform only prints the files it is asked to open.
package net.minecraft;

public class Util {
    public static OS m_137581_() { return OS.LINUX; }

    public enum OS {
        LINUX;

        public void m_137644_(java.io.File file) { System.out.println("Would open " + file); }
    }
}
