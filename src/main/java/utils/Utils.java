/*
 * Static helpers for the activities: copying an asset into a file, taking a URL's last path
 * segment, probing whether the sound API's host accepts a TCP connection, and showing a short
 * toast.
 */
package utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class Utils {

	public static void copyAsset(AssetManager assetManager, String assetPath,
			String destPath) throws IOException {
		InputStream in = assetManager.open(assetPath);
		try {
			// Opened inside the outer try so the asset stream is closed even when the destination
			// can't be created.
			OutputStream out = new FileOutputStream(destPath);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static String getFileNameFromUrl(String url) {
		// The segment comes back decoded, so ".../bob/Rain%20on%20Roof.wav" gives "Rain on
		// Roof.wav".
		return Uri.parse(url).getLastPathSegment();
	}

	/*
	 * Whether the sound server can be reached: connects to the host and port of the sound API URL
	 */
	public static boolean isOnline() {
		try {
			URL url = new URL(System.getProperty("api.url", Constant.API_URL));
			Socket socket = new Socket();
			try {
				// Only a TCP connect within 3000 ms is tried, with no HTTP request; a URL without
				// a port uses its scheme's default, 80 for http.
				socket.connect(new InetSocketAddress(url.getHost(),
						url.getPort() == -1 ? url.getDefaultPort() : url.getPort()), 3000);
				return true;
			} finally {
				socket.close();
			}
		} catch (IOException e) {
			// A refused or timed-out connect, an unknown host and a malformed URL all count as
			// offline.
			return false;
		}
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
