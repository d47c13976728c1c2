/*
 * Stub implementations that do nothing.
 */
public class Placeholder {
	public static boolean isReady() { return false; }
	public static void reset() {}
	public static void setLevel(int level) { setLevel(level, false); }
	public static void setLevel(int level, boolean differentScreen) {}
	public static int getStatus() { return -1; }
	public static int getCount(int level, int differentScreen) { return 0; }
	public static void setFlag(boolean flag) {}
}
