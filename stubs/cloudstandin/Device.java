package cloudstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One camera of the cloud stand-in (a device, not rebuilt): its settings, alarm switches and
 * recorded alarm events, the camera calls that the cloud relays to it, and the two LAN ports that
 * the app reaches directly on the camera's own loopback address: 446 for the time stamp (only
 * when the camera is on the app's LAN) and 8888 for snapshots.
 */
class Device {
	static final String[] IMAGE_KEYS = { "brightness", "contrast", "hue", "saturation", "sharpness", "gamma", "backlightCompensation" };
	private static final int[][] IMAGE_RANGES = { { 0, 255, 128 }, { 0, 255, 128 }, { -180, 180, 0 }, { 0, 255, 128 }, { 0, 7, 3 }, { 100, 300, 100 }, { 0, 2, 1 } };
	private static final List<String> FLIP_MODES = Arrays.asList("none", "horizontal", "vertical", "both");
	private static final int[][] RESOLUTIONS = { { 320, 240 }, { 640, 480 }, { 1280, 720 } };

	final String serial;
	final String key;
	final String registerId;
	final String privateIP;
	final String publicIP = "127.0.0.1";
	final boolean lan;
	String timeZone;
	boolean online;

	// set once the camera is bound to an account
	String cuid;
	CloudStandIn.Account owner;
	String nickname;
	long groupId;
	final String clientId;
	final String directKey;

	final Map<String, Integer> image = new LinkedHashMap<String, Integer>();
	String flip = "none";
	boolean avcCapture = true;
	int width = 640;
	int height = 480;
	boolean irEnabled = false;
	String irMode = "auto";
	boolean pirAlarm = true;
	boolean audioAlarm = true;
	/** Alarm events, each {local time in ms, type}. */
	final List<Object[]> events = new ArrayList<Object[]>();

	private HttpServer timestampPort;
	private HttpServer snapshotPort;

	Device(String serial, String privateIP, String timeZone, boolean lan) {
		this.serial = serial;
		this.privateIP = privateIP;
		this.timeZone = timeZone;
		this.lan = lan;
		this.key = CloudStandIn.randomToken();
		this.registerId = CloudStandIn.randomToken();
		this.clientId = "client-" + serial;
		this.directKey = CloudStandIn.randomToken();
		resetImage();
	}

	private void resetImage() {
		for (int i = 0; i < IMAGE_KEYS.length; i++) image.put(IMAGE_KEYS[i], IMAGE_RANGES[i][2]);
		flip = "none";
	}

	JSONObject imageSetting() {
		JSONObject data = new JSONObject(image);
		CloudStandIn.put(data, "flip", CloudStandIn.json("mode", flip));
		return data;
	}

	/** A camera call relayed by the cloud; a set answers with the state it leaves. */
	synchronized JSONObject call(String uri, boolean isRO, JSONObject param) throws CloudStandIn.Failure {
		if (!online) throw new CloudStandIn.Failure(503, "The iCamera is offline.");
		String path = uri.startsWith("/v2/") ? uri.substring(4) : uri;
		if (path.equals("video/common/constraints")) {
			JSONObject filter = new JSONObject();
			for (int i = 0; i < IMAGE_KEYS.length; i++)
				CloudStandIn.put(filter, IMAGE_KEYS[i], CloudStandIn.json("min", IMAGE_RANGES[i][0], "max", IMAGE_RANGES[i][1]));
			CloudStandIn.put(filter, "flip", CloudStandIn.json("mode", new JSONArray(FLIP_MODES)));
			return CloudStandIn.json("filter", filter);
		}
		if (path.equals("video/common/setting")) {
			if (!isRO) {
				for (String k : IMAGE_KEYS) if (param.has(k)) setImage(k, param.optInt(k));
				if (param.has("flip")) setFlip(param.optJSONObject("flip").optString("mode"));
			}
			return imageSetting();
		}
		if (path.equals("video/common/default_setting")) {
			resetImage();
			return imageSetting();
		}
		if (path.equals("video/common/flip")) {
			if (!isRO) setFlip(param.optString("mode"));
			return CloudStandIn.json("mode", flip);
		}
		if (path.startsWith("video/common/")) {
			String name = path.substring("video/common/".length());
			String k = name.equals("backlight_compensation") ? "backlightCompensation" : name;
			if (!image.containsKey(k)) throw new CloudStandIn.Failure(404, "No such camera call: " + uri);
			if (!isRO) setImage(k, param.optInt("value"));
			return CloudStandIn.json("value", image.get(k));
		}
		if (path.equals("video/avc/capture")) {
			if (!isRO) avcCapture = param.optBoolean("enabled");
			return CloudStandIn.json("enabled", avcCapture);
		}
		if (path.equals("video/avc/resolution")) {
			if (!isRO) {
				int w = param.optInt("width"), h = param.optInt("height");
				boolean valid = false;
				for (int[] r : RESOLUTIONS) valid |= r[0] == w && r[1] == h;
				if (!valid) throw new CloudStandIn.Failure(400, "Unsupported resolution " + w + "x" + h + ".");
				width = w;
				height = h;
			}
			return CloudStandIn.json("width", width, "height", height);
		}
		if (path.equals("io/ir/status")) {
			if (!isRO) {
				String mode = param.optString("mode");
				if (!mode.equals("auto") && !mode.equals("manual")) throw new CloudStandIn.Failure(400, "Unknown IR mode " + mode + ".");
				irEnabled = param.optBoolean("enabled");
				irMode = mode;
			}
			return CloudStandIn.json("enabled", irEnabled, "mode", irMode);
		}
		if (path.equals("event/pir/alarm")) {
			if (!isRO) pirAlarm = param.optBoolean("enabled");
			return CloudStandIn.json("enabled", pirAlarm);
		}
		if (path.equals("event/audio/alarm")) {
			if (!isRO) audioAlarm = param.optBoolean("enabled");
			return CloudStandIn.json("enabled", audioAlarm);
		}
		throw new CloudStandIn.Failure(404, "No such camera call: " + uri);
	}

	private void setImage(String k, int value) throws CloudStandIn.Failure {
		int i = Arrays.asList(IMAGE_KEYS).indexOf(k);
		if (value < IMAGE_RANGES[i][0] || value > IMAGE_RANGES[i][1])
			throw new CloudStandIn.Failure(400, k + " must lie in " + IMAGE_RANGES[i][0] + ".." + IMAGE_RANGES[i][1] + ".");
		image.put(k, value);
	}

	private void setFlip(String mode) throws CloudStandIn.Failure {
		if (!FLIP_MODES.contains(mode)) throw new CloudStandIn.Failure(400, "Unknown flip mode " + mode + ".");
		flip = mode;
	}

	/** What the camera sees now, as a JPEG: a frame in a colour of its own. */
	byte[] snapshot() throws IOException {
		// This stub returns a JPEG that is one flat colour taken from the serial's hash, at a
		// quarter of the set resolution (640x480 gives 160x120), unlike a real camera, whose
		// snapshot shows the captured scene.
		BufferedImage img = new BufferedImage(width / 4, height / 4, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Math.abs(serial.hashCode()) & 0xffffff));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** Opens or closes the LAN ports as the camera comes online or goes offline. */
	synchronized void setOnline(boolean online) throws IOException {
		this.online = online;
		if (online && snapshotPort == null) {
			if (lan) {
				timestampPort = HttpServer.create(new InetSocketAddress(privateIP, 446), 0);
				timestampPort.createContext("/v2/device/system/timestamp", new com.sun.net.httpserver.HttpHandler() {
					public void handle(HttpExchange exchange) throws IOException {
						CloudStandIn.reply(exchange, 200, CloudStandIn.json("data", CloudStandIn.json("timeStamp", System.currentTimeMillis())));
					}
				});
				timestampPort.start();
			}
			snapshotPort = HttpServer.create(new InetSocketAddress(privateIP, 8888), 0);
			snapshotPort.createContext("/v2/video/snapshot", new com.sun.net.httpserver.HttpHandler() {
				public void handle(HttpExchange exchange) throws IOException {
					Map<String, String> q = CloudStandIn.query(exchange);
					String cid = q.get("cid"), ts = q.get("ts");
					String k = cid == null ? null : cid.equals(clientId) && cuid != null ? directKey : cid.equals("admin") && cuid == null ? "admin" : null;
					boolean fresh = ts != null && ts.matches("\\d+") && Long.parseLong(ts) >= System.currentTimeMillis();
					if (k == null || !fresh || !CloudStandIn.base64sha1(cid + k + ts).equals(q.get("hv")))
						CloudStandIn.reply(exchange, 403, CloudStandIn.json("error", "Access denied."));
					else
						CloudStandIn.reply(exchange, 200, "image/jpeg", snapshot());
				}
			});
			snapshotPort.start();
		} else if (!online && snapshotPort != null) {
			if (timestampPort != null) timestampPort.stop(0);
			snapshotPort.stop(0);
			timestampPort = null;
			snapshotPort = null;
		}
	}
}
