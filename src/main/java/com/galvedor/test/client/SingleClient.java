/*
 * Command-line entry point that starts one client. It parses option/value pairs over built-in
 * defaults and gathers every bad option into one error string, so that all of them are reported
 * together. If there are any, it prints the usage and exits with status 9. Otherwise it configures
 * the ClientManager singleton, builds a DestinationServer with redirects allowed and connects a
 * default client. Any exception thrown inside the try block is printed to standard error instead
 * of being rethrown.
 */
package com.galvedor.test.client;

import com.galvedor.SystemConfig;

import java.util.Locale;

public class SingleClient {
	public static void main(String[] args) {
		String host = "host.example";
		int port = 443;
		boolean secure = true;
		boolean verbose = true;
		String appId = "CarRental";
		String userId = "iiziRun Developer";
		String password = "secret";
		String language = null;
		String cmdLineErrors = "";

		// *** Parse command line
		int i = 0;
		// Each option consumes the token after it as its value; tokens not starting with "-" or
		// "/" are skipped silently.
		for (; i < args.length; ) {
			String arg = args[i++];
			if (arg.startsWith("-") || arg.startsWith("/")) {
				// An option given as the last token has no value, so it is recorded as an error
				// and parsing stops.
				if (i == args.length) {
					cmdLineErrors += "\n  * Option \"" + arg + "\" has no value specified";
					break;
				}

				String val = args[i++];
				// The first character is dropped and the rest lower-cased, so "-Port", "/PORT" and
				// "-p" all reach the port case.
				switch (arg.substring(1).toLowerCase()) {
					case "host", "h" -> {
						host = val;
						if (host.isEmpty())
							cmdLineErrors += "\n  * Invalid \"host\" cannot be empty string";
					}
					case "port", "p" -> {
						try {
							// A non-numeric value makes parseInt throw, and an out-of-range number
							// is thrown on purpose, so both land in the same error message.
							port = Integer.parseInt(val);
							if (port <= 0 || port > 65535)
								throw new Exception();
						} catch (Exception e) {
							cmdLineErrors += "\n  * Invalid \"port\" number: " + val + ", must be (1-65535)";
						}
					}
					case "secure", "ssl", "s", "sec", "secu", "secur", "ss", "se" -> {
						// Only true/false (any case) or 1/0 are accepted; anything else is
						// recorded as an error and the value is left unchanged.
						if (val.equalsIgnoreCase("true") || val.equals("1"))
							secure = true;
						else if (val.equalsIgnoreCase("false") || val.equals("0")) {
							secure = false;
						} else
							cmdLineErrors += "\n  * Invalid \"-SSL\" parameter: " + val + ", must be true/false or 1/0";
					}
					case "verbose", "v", "verb", "verbo", "ve", "ver", "verbos" -> {
						if (val.equalsIgnoreCase("true") || val.equals("1"))
							verbose = true;
						else if (val.equalsIgnoreCase("false") || val.equals("0")) {
							verbose = false;
						} else
							cmdLineErrors += "\n  * Invalid \"-verbose\" parameter: " + val + ", must be true/false or 1/0";
					}
					case "appid", "appi", "app", "a", "ap" -> {
						appId = val;
						if (appId.isEmpty())
							cmdLineErrors += "\n  * Parameter \"app\" cannot be empty";
					}
					case "user", "u", "us", "use" -> {
						userId = val;
						if (userId.isEmpty())
							cmdLineErrors += "\n  * Parameter \"" + arg + "\" cannot be empty";
					}
					case "password", "pw" -> {
						password = val;
						if (password.isEmpty())
							cmdLineErrors += "\n  * Parameter \"" + arg + "\" cannot be empty";
					}
					case "language", "l", "la", "lang", "lan", "langu", "langua", "languag" -> {
						language = val;
						if (language.isEmpty())
							cmdLineErrors += "\n  * Parameter \"" + arg + "\" cannot be empty";
						else
							language = Locale.forLanguageTag(language.replace('_', '-')).toLanguageTag();
					}
					default -> cmdLineErrors += "\n  * Unknown option \"" + arg + "\"";
				}
			}
		}
		// Status 9 signals a command-line error; nothing is contacted in that case.
		if (!cmdLineErrors.isEmpty()) {
			printErrors("\nERRORS:\n-------\n" + cmdLineErrors + "\n\n");
			System.exit(9);
		}

		// *** Create client
		ClientManager clientManager = ClientManager.getInstance();
		clientManager.setVerbose(verbose);
		// This call trims the app and user IDs and throws if they end up empty. A value of only
		// spaces passes the isEmpty checks above but is rejected here, outside the try block.
		clientManager.setRequestedApp(appId, language, userId, password);

		try {
			System.out.println(header());
			DestinationServer ds = new DestinationServer(host, port, secure, true);
			NonUIClient client = clientManager.createDefaultClient(ds);
			client.connect();
		} catch (Throwable e) {
			System.err.println("\nGot exception!");
			e.printStackTrace(System.err);
		}
	}

	private static String header() {
		StringBuilder header = new StringBuilder("\niizi Single Client tool, Version ").
				append(SystemConfig.VERSION_BUILD).append('\n');
		// The header starts as newline, title and newline, so its length is the title length plus
		// 2; the loop appends that length minus 2 dashes, making the underline exactly as long as
		// the title.
		for (int i = header.length() - 1; --i > 0; )
			header.append('-');
		return header.append("\n\n").append("(C) Copyright Example Software, 2024.\nAll rights reserved.").append('\n').toString();
	}

	/**
	 * The usage text is printed after the header and the collected errors, all to standard error.
	 */
	private static void printErrors(String msg) {
		System.err.println(header() + msg +
				"\nSYNTAX:\n-------\n" +
				"\nGeneral:\n\n" +
				"  -host -h                   host name, default \"host.example\"\n" +
				"  -port -p                   port number, default \"443\"\n" +
				"  -SSL -s -secure            secure mode: 0/1/false/true, default true\n" +
				"  -verbose -v                verbose mode: 0/1/false/true, default true\n" +
				"\nApplication:\n\n" +
				"  -app -a -appID             application ID to run, default \"CarRental\"\n" +
				"\nUser:\n\n" +
				"  -user -u                   user name, default \"iiziRun Developer\"\n" +
				"  -password -pw              password, default \"secret\"\n" +
				"  -language -l -lang         language code to use\n");
	}
}
