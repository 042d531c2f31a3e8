package com.galvedor;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The log. Types: 1 error, 2 warning, 3 info, 5-7 detail.
 */
public interface ILog {
	
	/**
	 * Logs the text, then each object; a Throwable among them is printed with its stack trace. The text is no
	 * format pattern.
	 */
	static void log(int type, Class<?> source, String text, Object... objects) {
		String level = switch (type) {
			case 1 -> "ERROR  ";
			case 2 -> "WARNING";
			case 3 -> "INFO   ";
			default -> "DETAIL" + type;
		};
		StringBuilder sb = new StringBuilder(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date())).append(' ')
				.append(level).append(' ').append(source.getSimpleName()).append(": ").append(text);
		for (Object o : objects) {
			if (!(o instanceof Throwable)) {
				sb.append(' ').append(o);
			}
		}
		synchronized (System.out) {
			System.out.println(sb);
			for (Object o : objects) {
				if (o instanceof Throwable t) {
					t.printStackTrace(System.out);
				}
			}
		}
	}
}
