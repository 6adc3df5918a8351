/*
 * Supplies Java Sound with one stand-alone output device: a MixerProvider whose mixer and lines
 * are dynamic proxies that answer by method name. The mixer offers a single source data line
 * format and hands out a new line proxy on each getLine. Each line keeps the format it is opened
 * with; on write it sleeps for the time the bytes would take to play, then reports them all
 * written. Any call not named falls back to common, which answers by return type.
 */
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * The tests' phone speaker: a sound mixer whose one output line takes the sound at the pace it
 * would be played and drops it, so that the phone's MIDI player works on a machine without a
 * sound card.
 */
public class Speaker extends MixerProvider {
	/**
	 * Mixer.Info's constructor is protected, hence the empty anonymous subclass.
	 */
	private static final Mixer.Info INFO = new Mixer.Info("Speaker", "tests", "the tests' phone speaker", "1") {
	};
	private static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat(44100, 16, 2, true, false));
	private static final Mixer MIXER = (Mixer) Proxy.newProxyInstance(Speaker.class.getClassLoader(),
			new Class<?>[] {Mixer.class}, (proxy, method, args) -> {
				switch (method.getName()) {
				case "getMixerInfo":
					return INFO;
				case "getSourceLineInfo":
					return new Line.Info[] {LINE};
				case "getTargetLineInfo":
				case "getSourceLines":
				case "getTargetLines":
					return method.getReturnType() == Line.Info[].class ? new Line.Info[0] : new Line[0];
				case "isLineSupported":
					return ((Line.Info) args[0]).getLineClass().isAssignableFrom(SourceDataLine.class);
				case "getLine":
					return line();
				default:
					return common(method.getReturnType(), LINE);
				}
			});

	private static SourceDataLine line() {
		AudioFormat[] format = {((DataLine.Info) LINE).getFormats()[0]};
		return (SourceDataLine) Proxy.newProxyInstance(Speaker.class.getClassLoader(),
				new Class<?>[] {SourceDataLine.class}, (proxy, method, args) -> {
					switch (method.getName()) {
					case "open":
						if (args != null && args.length > 0) {
							format[0] = (AudioFormat) args[0];
						}
						return null;
					case "getFormat":
						return format[0];
					case "write":
						int bytes = (Integer) args[2];
						// The sleep lasts bytes * 1000 / (frame size * frame rate) ms. In the
						// default 16-bit stereo format a frame is 4 bytes, so 4096 bytes at 44100
						// frames a second sleep 4096000 / 176400 = 23 ms.
						Thread.sleep(bytes * 1000L / (format[0].getFrameSize() * (long) format[0].getFrameRate()));
						return bytes;
					case "getBufferSize":
					case "available":
						return 4096;
					default:
						return common(method.getReturnType(), LINE);
					}
				});
	}

	private static Object common(Class<?> type, Line.Info info) {
		if (type == boolean.class) {
			return Boolean.TRUE;
		} else if (type == int.class) {
			return 0;
		} else if (type == long.class) {
			return 0L;
		} else if (type == float.class) {
			return 0f;
		} else if (type == Control[].class) {
			return new Control[0];
		} else if (type == Line.Info.class) {
			return info;
		}
		return null;
	}

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] {INFO};
	}

	public Mixer getMixer(Mixer.Info info) {
		return MIXER;
	}
}
