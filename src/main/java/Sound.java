/*
 * Stub implementations that do nothing.
 */
public class Sound {
	public static boolean isPlaying() { return false; }
	public static void stop() {}
	/**
	 * Engine sounds go through play with looping off, so they are silent as well.
	 */
	public static void playEngine(int sound) { play(sound, false); }
	public static void play(int sound, boolean loop) {}
	/**
	 * -1 reports that no sound is current.
	 */
	public static int getCurrent() { return -1; }
	public static int getCount(int level, int differentScreen) { return 0; }
	public static void setEnabled(boolean enabled) {}
}
