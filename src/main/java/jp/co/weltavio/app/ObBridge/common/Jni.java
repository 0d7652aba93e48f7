/*
 * Builds command lines from a fixed table of names, and sorts reply lines by matching their heads
 * against a second table whose index is the type number every parser passes to body. Most parsers
 * look only at the buffer's first CR-terminated line, while analyzeData walks every line. Parsers
 * write into arrays and StringBuffers the caller owns and leave slots they cannot fill as they
 * were. They report 0 for a line they read and a non-zero code for a line of another type.
 */
package jp.co.weltavio.app.ObBridge.common;

/**
 * The bridge's line protocol, in plain Java. A command is one ASCII line, NAME or NAME:payload
 * (sendCommand adds the CR); each reply is a CR-terminated line of the same form. README.md has
 * the table of both.
 */
public final class Jni
{
	/**
	 * Command names by the id createSendMessage takes.
	 */
	private static final String[] COMMANDS = { "PROTOCOL", "REQUEST", "START", "STOP", "ALIVE",
			"ACTIVATE", "HELLO", "TIMESTAMP", "RESUME", "CONFIG", "RESET", "ENABLE", "IDLIST",
			"FINISH", "DISABLE", "PAUSE", "ABORT", "OFFRESET", "FILTER", "RELEASE", "STATUS" };

	/**
	 * Reply heads by the type analyzeType gives. A head ending in ':' carries a payload; the others
	 * are the whole line.
	 */
	private static final String[] REPLIES = { "OK", "EN:", "DT:", "AD:", "FIN", "NG:CMD",
			"NG:STATE", "NG:PARAM", "NG:PROTO", "CAN:", "VER:", "OI:", "OL:", "OD:", "NOLOG", "ST:" };

	private Jni()
	{
	}

	/**
	 * An unknown id gives an empty message, which sendCommand refuses with -500.
	 */
	public static String createSendMessage(int id, String payload)
	{
		// An out-of-range id returns "" instead of indexing past the table.
		if (id < 0 || id >= COMMANDS.length)
		{
			return "";
		}
		// payload must be non-null, and an empty one sends the bare name: (2, "") gives START and
		// (0, "05") gives PROTOCOL:05.
		return payload.length() == 0 ? COMMANDS[id] : COMMANDS[id] + ":" + payload;
	}

	/**
	 * The type of the first message in the buffer, or -1 when it is of none.
	 */
	public static int analyzeType(String buffer)
	{
		// Only the text before the first CR counts, so later replies in the same buffer never
		// change the type.
		String line = firstLine(buffer);
		// Heads are tried in table order and the first match wins. The index found is the number
		// callers hard-code, such as 9 in CanDataAnalyze and 15 in analyzeObLinkInfo, so moving an
		// entry renumbers them all.
		for (int type = 0; type < REPLIES.length; type++)
		{
			String head = REPLIES[type];
			// Payload heads match as a prefix, bare heads only as the whole line: "EN:0007" is
			// type 1, while "OKAY" and "NG:CMD,1" are -1.
			if (head.endsWith(":") ? line.startsWith(head) : line.equals(head))
			{
				return type;
			}
		}
		return -1;
	}

	public static String analyzeVersion(String buffer)
	{
		// Type 10 is the VER: head. An empty version and a line of another type both come back as
		// null.
		String text = body(firstLine(buffer), 10);
		return text == null || text.length() == 0 ? null : text;
	}

	/**
	 * The enable bits of a single-word unit: 8 hex digits, or null.
	 */
	public static String analyzeEnable(String buffer)
	{
		// Type 1 is EN:. "EN:12345" fails the eight-digit pattern and gives null, as does any line
		// of another type.
		return hexDigits(body(firstLine(buffer), 1), 8);
	}

	/**
	 * The enable bits of a two-word unit: 16 hex digits, low word last, or null.
	 */
	public static String analyzeEnable2(String buffer)
	{
		// The same EN: line as analyzeEnable, checked for 16 digits instead, so an eight-digit
		// reply gives null here.
		return hexDigits(body(firstLine(buffer), 1), 16);
	}

	/**
	 * The status reply's values in order into values; its text into text. 1 when it is no status
	 * reply.
	 */
	public static int analyzeObLinkInfo(String buffer, int[] values, StringBuffer text)
	{
		String status = body(firstLine(buffer), 15);
		if (status == null)
		{
			return 1;
		}
		// text is appended to, not cleared, so the caller must supply an empty buffer to get just
		// this reply.
		text.append(status);
		String[] fields = status.split(",");
		// Stops at the shorter of values and fields: surplus fields are dropped, and slots past
		// the last field keep their values, as does a slot whose field is not decimal. "ST:40,x"
		// into {0, 0, 0} gives {40, 0, 0}.
		for (int i = 0; i < values.length && i < fields.length; i++)
		{
			values[i] = decimal(fields[i], values[i]);
		}
		return 0;
	}

	/**
	 * Reads every data reply in the buffer; slot n takes the nth value when bit n of flags is set.
	 */
	public static String analyzeDataAndAlldata(String buffer, int[] values, int flags)
	{
		// Word 1 is zero, so slots 32 and above are never written through this call.
		return analyzeData(buffer, values, new int[] { flags, 0 });
	}

	/**
	 * As analyzeDataAndAlldata, with two words of flags: word 0 for slots 0 to 31, word 1 above.
	 */
	public static String analyzeDataAndAlldata2(String buffer, int[] values, int[] flags)
	{
		// flags must hold one word per 32 slots of values, for example two words for 48 slots.
		return analyzeData(buffer, values, flags);
	}

	/**
	 * The four values into values[1] to values[4] and the count of trouble codes into values[0];
	 * the codes, comma-separated, into troubleCodes.
	 */
	public static int analyzeOfflineDataInfo(String buffer, int[] values, StringBuffer troubleCodes)
	{
		String info = body(firstLine(buffer), 11);
		if (info == null)
		{
			return 1;
		}
		String[] fields = info.split(",");
		// values needs at least five slots. Fields 0 to 3 are decimal and are trimmed before
		// parsing.
		for (int i = 0; i < 4; i++)
		{
			values[i + 1] = Integer.parseInt(fields[i].trim());
		}
		// Each field after the fourth is one trouble code: "OI:10,20,30,40,A,B" gives values {2,
		// 10, 20, 30, 40} and appends "A,B". With exactly four fields nothing is appended and the
		// count is 0.
		for (int i = 4; i < fields.length; i++)
		{
			troubleCodes.append(i > 4 ? "," : "").append(fields[i].trim());
		}
		values[0] = fields.length - 4;
		return 0;
	}

	/**
	 * One list entry: id and count into values, its 17-digit time into time. Non-zero for the line
	 * that ends the list or one that does not parse.
	 */
	public static int analyzeOfflineList(String buffer, int[] values, StringBuffer time)
	{
		// Type 12 is OL:. The END line and every malformed line both give 1, so the result alone
		// cannot tell them apart.
		String entry = body(firstLine(buffer), 12);
		if (entry == null || entry.equals("END"))
		{
			return 1;
		}
		String[] fields = entry.split(",");
		// Needs exactly three fields with a 17-digit time: "OL:0002,6," followed by 17 digits
		// gives values {2, 6}.
		if (fields.length != 3 || !fields[2].matches("\\d{17}"))
		{
			return 1;
		}
		// The id is hex and the count decimal, so "0010" is id 16.
		values[0] = Integer.parseInt(fields[0], 16);
		values[1] = Integer.parseInt(fields[1]);
		time.append(fields[2]);
		return 0;
	}

	/**
	 * One record: its id into values[0], the channel values after it, its 17-digit time into
	 * time. 2 for the line that ends the records, -1 for an empty record to pass over, 1 for a bad
	 * one.
	 */
	public static int analyzeOfflineData(String buffer, int[] values, StringBuffer time)
	{
		String record = body(firstLine(buffer), 13);
		if (record == null)
		{
			return 1;
		}
		if (record.equals("END"))
		{
			return 2;
		}
		// A bare "OD:" is the empty record. It is tested after END, so only an empty payload gets
		// -1.
		if (record.length() == 0)
		{
			return -1;
		}
		String[] fields = record.split(",");
		// The field count ties the record to the caller's array: id and time plus values.length -
		// 1 channels, so a 49-slot array needs 50 fields. Here the time is field 1, unlike a list
		// entry, where it comes last.
		if (fields.length != values.length + 1 || !fields[1].matches("\\d{17}"))
		{
			return 1;
		}
		// Channel i comes from field i + 1, because the time takes field 1.
		values[0] = Integer.parseInt(fields[0], 16);
		for (int i = 1; i < values.length; i++)
		{
			values[i] = Integer.parseInt(fields[i + 1].trim());
		}
		time.append(fields[1]);
		return 0;
	}

	/**
	 * The payload of a reply line of the given type, or null when the line is of another.
	 */
	static String body(String line, int type)
	{
		// Package-private, and called by CanDataAnalyze as well. The head's length is cut off, so
		// body("OI:1,2", 11) is "1,2" and a bare head gives "".
		return analyzeType(line) == type ? line.substring(REPLIES[type].length()) : null;
	}

	private static String firstLine(String buffer)
	{
		// A buffer with no CR is taken whole as one line.
		int cr = buffer.indexOf('\r');
		return cr < 0 ? buffer : buffer.substring(0, cr);
	}

	private static String hexDigits(String text, int digits)
	{
		// Takes null and gives null, so callers pass body's result straight in. The pattern is
		// built as [0-9A-Fa-f]{8} or {16} and must match the whole text.
		return text != null && text.matches("[0-9A-Fa-f]{" + digits + "}") ? text : null;
	}

	/**
	 * A field that does not parse keeps the value it replaces.
	 */
	private static int decimal(String field, int previous)
	{
		try
		{
			// Surrounding spaces are trimmed, so " 42" reads as 42, while an empty field keeps
			// previous.
			return Integer.parseInt(field.trim());
		}
		catch (NumberFormatException e)
		{
			return previous;
		}
	}

	/**
	 * DT lines carry values only; AD lines carry the unit's name first, which is returned (null
	 * when no AD line was read).
	 */
	private static String analyzeData(String buffer, int[] values, int[] flags)
	{
		String name = null;
		// Every line is applied in order, so when several DT and AD replies set the same slot, the
		// later one wins.
		for (String line : buffer.split("\r"))
		{
			int type = analyzeType(line);
			// Types 2 and 3 are DT: and AD:. All other lines, unknown ones included, are skipped.
			if (type != 2 && type != 3)
			{
				continue;
			}
			// The -1 limit keeps trailing empty fields, so positions still line up with slots, and
			// an empty field keeps its slot's value through decimal.
			String[] fields = body(line, type).split(",", -1);
			int first = 0;
			if (type == 3)
			{
				// The name from the last AD line read is what the method returns.
				name = fields[0];
				first = 1;
			}
			// A line shorter than values leaves its higher slots as they were.
			for (int slot = 0; slot < values.length && slot + first < fields.length; slot++)
			{
				// Slot n tests bit n % 32 of word n / 32. With flags {0x1, 0}, "AD:UNIT,55,2500"
				// returns UNIT and sets values[0] to 55, leaving values[1] unchanged.
				if (((flags[slot / 32] >>> (slot % 32)) & 1) != 0)
				{
					values[slot] = decimal(fields[slot + first], values[slot]);
				}
			}
		}
		return name;
	}
}
