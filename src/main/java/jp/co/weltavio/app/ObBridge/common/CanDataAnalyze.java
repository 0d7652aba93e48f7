/*
 * Splits a reply buffer at each CR and turns every CAN line into an ObBridgeEvData in the shared
 * AnalyzeDataHolder. Each good line replaces the one stored before it, so only the last survives,
 * and lines of any other type are passed over.
 */
package jp.co.weltavio.app.ObBridge.common;

import jp.co.weltavio.app.ObBridge.data.AnalyzeDataHolder;
import jp.co.weltavio.app.ObBridge.data.ObBridgeEvData;

/**
 * Reads the CAN data replies (CAN:id,byte,... in hex) of a buffer into the holder; the last one
 * read stays there.
 */
public final class CanDataAnalyze
{
	private CanDataAnalyze()
	{
	}

	public static void getEvData(String dataString, AnalyzeDataHolder holder)
	{
		for (String line : dataString.split("\r"))
		{
			// Type 9 is the CAN: head, so only those lines give text here and every other line
			// gives null.
			String can = Jni.body(line, 9);
			if (can == null)
			{
				continue;
			}
			String[] fields = can.split(",");
			try
			{
				ObBridgeEvData evData = new ObBridgeEvData();
				evData.id = Integer.parseInt(fields[0], 16);
				evData.data = new byte[fields.length - 1];
				for (int i = 1; i < fields.length; i++)
				{
					// Each field is read as hex and cast to byte, which keeps its low 8 bits:
					// "1FF" becomes 0xFF.
					evData.data[i - 1] = (byte) Integer.parseInt(fields[i], 16);
				}
				// Reached only when every field parsed, so a bad line, such as a bare "CAN:" whose
				// empty id fails to parse, leaves the holder's previous data in place.
				holder.setAnalyzeData(evData);
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
		}
	}
}
