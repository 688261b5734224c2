/*
 * Shared string constants: the API base address and script name, request key names, the app folder
 * name, a store link, a CPU architecture key and an audio version tag.
 */
package utils;

public class Constant {


	public static final String API_URL = "http://sounds.example/soundapi/";

	public static final String key_token = "accesstoken";

	public static final String key_audio_version = "audioversion";

	public static final String API_GET_SOUNDS = "getSounds.php";

	public static final String APP_FOLDER_NAME = "MusicalVideoMakerAndEditor";
	public static final String APP_MARKET = "market://details?id=com.valmevo.videomaker";

	public static final String CPU_ARCHITECTURE = "cpu-architecture";
	public static final String AUDIO_VERSION = "v1";
}
