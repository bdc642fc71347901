/*
 * Holds validation state as public static fields shared by every caller, so a value set by one
 * caller is seen by all. The class is Runnable and keeps one static slot for its worker thread.
 * The byte and int status fields start at -1 until something sets them.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class GameValidator implements Runnable {

	public static byte resultCode = -1;
	public static byte checkCode = -1;
	public static String token = null;
	public static String gameId = null;
	public static byte statusCode = -1;
	public static byte[] payload;
	private static String validationUrl = "http://wap.portal.example/m/gamevalid";
	public static String serverResponse = null;
	public static boolean enabled = true;
	/**
	 * Final fixes only the reference: the 20 bytes stay writable, and the one array is shared by
	 * the whole class.
	 */
	public static final byte[] buffer = new byte[20];
	public static byte flags = 0;
	public static int retryLimit = 999;
	public static MapScreen validationTask;
	public static int initialState = -1;
	public static int readyState = -1;
	public static int doneState = -1;
	public static int counter;
	public static int retryCount = 0;
	public static int offset;
	public static byte[] responseBytes;
	public static int lastCode = -1;
	public static boolean running = false;
	public static byte errorCode = -1;
	public static int lastResult = -1;
	/**
	 * Package-private and static, so the class has a single worker slot, which starts as null.
	 */
	static Thread worker = null;
	public static boolean verified;

	static {
		// The static initializer fills a 16-entry table where index n holds the lowercase
		// hexadecimal digit for n, so index 10 holds 'a' and index 15 holds 'f'.
		char[] hexDigits = new char[16];
		hexDigits[0] = '0';
		hexDigits[1] = '1';
		hexDigits[2] = '2';
		hexDigits[3] = '3';
		hexDigits[4] = '4';
		hexDigits[5] = '5';
		hexDigits[6] = '6';
		hexDigits[7] = '7';
		hexDigits[8] = '8';
		hexDigits[9] = '9';
		hexDigits[10] = 'a';
		hexDigits[11] = 'b';
		hexDigits[12] = 'c';
		hexDigits[13] = 'd';
		hexDigits[14] = 'e';
		hexDigits[15] = 'f';
	}

	public static final GameBase getCallback() { return null; }
	public static final byte[] buildRequest(int a, int b, int c, int d) { return null; }
	public static final void setCheckCode(byte code) {}
	public final void run() {}
	public final void setState(int newState) {}
	public final void reset() {}
	public static final int computeChecksum(int a, int b, int c, int d) { return 0; }
	public static final int hashBytes(byte[] data) { return 0; }
	public static final byte[] loadResourceBytes(String name) { return null; }
	public static final byte[] decodeHexChars(char[] chars) { return null; }
	public static final byte[] readStringBytes(String s) { return null; }
	public static final int getStatus() { return 0; }
	public static final int checkVersion(String verStr) { return 0; }

	private static String fetchUrlContent(String url) { return null; }
	private static String transformString(String s, int mask) { return null; }
	private static String normalizeString(String s) { return null; }
	private static String extractField(String s) { return null; }
	private static String replaceToken(String s, String token, String value) { return null; }
	private static String trimString(String s) { return null; }
	private static DataInputStream openStream(byte[] data) { return null; }
	private static void closeQuietly(InputStream is) {}
	private static byte[] postRequest(String url, String method, byte[] data, boolean flag) { return null; }
}
