/*
 * Parses CR-terminated replies from a bridge link and chooses the next command to send, based on
 * the manager's current command state. Each complete message is classified by Jni.analyzeType.
 * Error types are then reported, and the message goes to a branch for the current state. That
 * branch calls back into the manager (sendConfig, sendRequest, startSession, disconnect and so on)
 * to move the exchange forward. The enable flags and masks parsed from one reply decide how later
 * data replies are analyzed and which channel values are copied into spare slots. Offline records
 * are appended as rows to a Shift_JIS CSV log, whose path is kept in preferences so it can be
 * deleted or handed on later.
 */
package jp.co.weltavio.app.ObBridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Timer;

import jp.co.weltavio.app.ObBridge.common.CanDataAnalyze;
import jp.co.weltavio.app.ObBridge.common.Jni;
import jp.co.weltavio.app.ObBridge.data.AnalyzeDataHolder;
import jp.co.weltavio.app.ObBridge.data.ObBridgeEvData;
import jp.co.weltavio.app.ObBridge.data.ObBridgeOfflineData;
import jp.co.weltavio.app.ObBridge.data.ObBridgeOfflineDataList;
import jp.co.weltavio.app.ObBridge.data.ObBridgeOfflineInfo;
import jp.co.weltavio.app.mask.EnableMasks;

public final class ObBridgeProtocolHandler
{
	/**
	 * Source of connection state, protocol, last message, masks and resources, and the target of
	 * every error, event and progress notification.
	 */
	final ObBridgeCommunicationService service;

	/**
	 * Holds the command state that receive branches on; the handler advances it only through the
	 * manager's send, set and disconnect calls.
	 */
	final ObBridgeManager manager;

	/**
	 * Latest decoded live values, 0x30 = 48 slots, filled by the data analyzers. Slots 24 to 27
	 * also receive copies of slots 8, 15, 11 and 17 for some protocols.
	 */
	private int[] dataValues;

	/**
	 * Filled by CanDataAnalyze.getEvData from each data reply handled in the SEND_FILTER branch.
	 */
	private AnalyzeDataHolder analyzeData;

	/**
	 * Offline rows written to the current log file. It is reset to 0 together with the stored file
	 * name.
	 */
	private int recordCount;

	/**
	 * Last non-null string returned by a data analyzer. A null result leaves the previous value in
	 * place.
	 */
	private String analyzeResult = "";

	/**
	 * Decoded text not yet consumed. It may hold a partial message, or several complete ones
	 * separated by CR.
	 */
	private String receiveBuffer = "";

	/**
	 * Single 32-bit enable word from the GET_STATUS or SET_PROTOCOL2 reply. Its bits 0x100,
	 * 0x8000, 0x800 and 0x20000 decide the slot copies in receive.
	 */
	private int enableFlags = 0;

	private int serviceMask = 0;

	/**
	 * enableFlags ANDed with the service mask. The single-word data analyzer receives it when the
	 * last message is empty.
	 */
	private int activeFlags = 0;

	/**
	 * Two enable words taken from a 16-hex-digit reply. Index 0 holds the low 32 bits.
	 */
	int[] enableWords = new int[2];

	/**
	 * Parsed from service.getMask2() in the same two-word layout as enableWords.
	 */
	int[] secondaryMask = new int[2];

	/**
	 * enableWords ANDed word by word with secondaryMask. The two-word data analyzer receives it.
	 */
	int[] maskedFlags = new int[2];

	/**
	 * At most one timeout is scheduled at a time, because startTimer cancels any previous one
	 * first.
	 */
	private Timer timer = null;

	/**
	 * Set when a type 2, 3 or 9 reply arrives in connection state 2 or 3; reset clears it.
	 */
	boolean replyPending = false;

	private SimpleDateFormat fileNameFormat;

	/**
	 * Same 17-digit pattern as parseTimestamp, so each CSV row's date is rewritten in the layout
	 * it was read in.
	 */
	private SimpleDateFormat timestampFormat;

	/**
	 * Starts with 48 zeroed values and removes any log file still named in preferences, then
	 * blanks that name. A new handler therefore never appends to an earlier run's log.
	 */
	public ObBridgeProtocolHandler(ObBridgeCommunicationService service, ObBridgeManager manager)
	{
		this.fileNameFormat = new SimpleDateFormat("yyyyMMddHHmm");
		this.timestampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

		this.service = service;
		this.manager = manager;
		this.dataValues = new int[0x30];
		this.analyzeData = new AnalyzeDataHolder();

		this.deleteOfflineFile();
		this.clearOfflineFileName();
	}

	/**
	 * Index is 1-based: getDataValue(1) returns dataValues[0] and getDataValue(48) returns
	 * dataValues[47]. An argument of 0 or 49 falls outside the array and returns 0 instead of
	 * throwing.
	 */
	public final int getDataValue(int n)
	{
		n--;
		if (n < 0 || n >= dataValues.length)
		{
			return 0;
		}
		return dataValues[n];
	}

	/**
	 * Full teardown: input, result, pending flag and timer are cleared, and the log file is
	 * deleted before its name is blanked. Deleting has to come first, because deleteOfflineFile
	 * finds the file through that stored name.
	 */
	public final void reset()
	{
		this.receiveBuffer = "";
		this.analyzeResult = "";
		this.replyPending = false;
		if (this.timer != null)
		{
			this.timer.cancel();
			this.timer = null;
		}
		this.deleteOfflineFile();
		this.clearOfflineFileName();
	}

	/**
	 * Stops the pending timeout, as a failed read needs.
	 */
	public final void stop()
	{
		if (this.timer != null)
		{
			this.timer.cancel();
			this.timer = null;
		}
	}

	/**
	 * Drops the unread input and the last values read.
	 */
	public final void clear()
	{
		this.receiveBuffer = "";
		this.analyzeResult = "";
		// A fresh array makes getDataValue return 0 for every index until the next data reply is
		// analyzed.
		this.dataValues = new int[0x30];
	}

	/**
	 * StopSession could not be sent: the clients are told, and the manager disconnects after it.
	 */
	public final void onCommunicationError()
	{
		// reset runs before the notification, so the timer and the log file are already gone when
		// clients receive -401.
		this.reset();
		this.service.notifyError(-401);
	}

	/**
	 * length bytes are decoded with the platform default charset and appended. One CR-terminated
	 * message is handled per loop pass.
	 */
	public final void receive(byte[] bytes, int length)
	{
		String str = new String(bytes, 0, length);

		// Bytes with no CR stay buffered until a later call supplies the rest of the message.
		this.receiveBuffer = this.receiveBuffer + str;
		while (this.receiveBuffer.indexOf("\r") != -1)
		{
			int type = Jni.analyzeType(this.receiveBuffer);
			int errorCode = 0;
			switch (type)
			{
				// Types 0, 1 and 10 to 15 set no error code and go straight to the state dispatch.
				case (0):
				case (1):
				{
					break;
				}
				case (2):
				case (3):
				case (9):
				{
					// Only in connection state 2 or 3 do these types mark a reply as pending and
					// restart the five-minute timeout. In any other state they just go on to the
					// dispatch.
					int connectionState = this.service.getConnectionState();

					if ((connectionState != 2) && (connectionState != 3))
					{
						break;
					}
					this.replyPending = true;
					this.startTimer();
					break;
				}
				case (4):
				{
					// reset has emptied the buffer, and the method returns at once, so no other
					// buffered message is handled.
					this.reset();
					this.service.notifyDisconnected();
					this.manager.disconnect();
					return;
				}
				case (5):
				{
					errorCode = -407;
					break;
				}
				case (6):
				{
					errorCode = -408;
					break;
				}
				case (7):
				{
					errorCode = -406;
					break;
				}
				case (8):
				{
					// In CONFIG, type 8 is not an error; the CONFIG branch reports it as event
					// (5, 3).
					if (this.manager.getCommandState() == ObBridgeManager.STATE_CONFIG)
						break;
					errorCode = -405;
					break;
				}
				case (10):
				case (11):
				case (12):
				case (13):
				case (14):
				case (15):
				{
					break;
				}
				default:
				{
					// An unrecognized type leaves the buffer untouched. The same text is
					// classified again on the next receive call.
					return;
				}
			}

			// Error mapping: type 5 gives -407, 6 gives -406 + ... see below; precisely 5 gives
			// -407, 6 gives -408, 7 gives -406, and 8 gives -405 except in CONFIG.
			if (errorCode != 0)
			{
				// Error -407 in WAITING, SET_PROTOCOL or STATUSREQ only discards the buffer and
				// clears the last message. Later replies then take the single-word (empty last
				// message) analysis paths.
				if (((errorCode == -407) && (this.manager.getCommandState() == ObBridgeManager.STATE_SET_PROTOCOL))
						|| ((errorCode == -407) && (this.manager.getCommandState() == ObBridgeManager.STATE_WAITING))
						|| ((errorCode == -407) && (this.manager.getCommandState() == ObBridgeManager.STATE_STATUSREQ)))
				{
					this.receiveBuffer = "";
					this.service.setLastMessage("");
				}
				else
				{
					// Outside connection state 2, or in STOP_SESSION, an error is fatal: reset,
					// disconnect and stop reading. Otherwise it is reported and the message is
					// still dispatched below.
					if ((this.service.getConnectionState() != 2)
							|| (this.manager.getCommandState() == ObBridgeManager.STATE_STOP_SESSION))
					{
						this.reset();
						this.service.notifyError(errorCode);
						this.manager.disconnect();
						return;
					}

					this.service.notifyError(errorCode);
					// A non-fatal error is reported, pending acks are cancelled, and the message
					// still reaches the state branch below.
					this.manager.cancelAcks();
				}
			}

			// In these four states only a type 0 reply does anything, through handleState. Other
			// types are consumed without effect.
			if (this.manager.getCommandState() == ObBridgeManager.STATE_REQUEST
					|| this.manager.getCommandState() == ObBridgeManager.STATE_START_SESSION
					|| this.manager.getCommandState() == ObBridgeManager.STATE_STOP_SESSION
					|| this.manager.getCommandState() == ObBridgeManager.STATE_ACTIVATE)
			{
				if (type == 0)
				{
					this.handleState();
				}
			}
			else if (this.manager.getCommandState() == ObBridgeManager.STATE_SET_PROTOCOL)
			{
				// Any reply in SET_PROTOCOL leads to sendConfig with the stored offline parameter,
				// or with "" if none was stored. This includes the -407 case, which has just
				// emptied the buffer.
				this.manager.cancelAcks();
				String offlineParam = new PrefStore(this.service.getApplicationContext()).context
						.getSharedPreferences("PrefObBridge", Context.MODE_PRIVATE)
						.getString("PrefOfflineParam", "");
				this.manager.sendConfig(offlineParam);
			}
			else if (this.manager.getCommandState() == ObBridgeManager.STATE_STATUSREQ)
			{
				if (type == 15)
				{
					this.manager.cancelAcks();
					// The substring runs to the last CR, so it covers every complete message still
					// in the buffer, not just the first.
					String infoString = this.receiveBuffer.substring(0, this.receiveBuffer.lastIndexOf("\r") + 1);
					if (!"".equals(this.service.getLastMessage()))
					{
						final int[] values = new int[6];
						Jni.analyzeObLinkInfo(infoString, values, new StringBuffer());
						// Only indexes 1, 2 and 4 of the six values are used. Without a last
						// message (no version seen in WAITING) nothing is parsed or stored.
						int speed = values[1];
						this.service.setSpeedValue(speed);
						int fuel = values[2];
						this.service.setFuelValue(fuel);
						int mileage = values[4];
						this.service.setDistanceValue(mileage);
						new PrefStore(this.service.getApplicationContext()).putIntSetting("PrefOblinkInfoMileage", mileage);
						this.service.notifyFuelSample();
					}
				}
				// The protocol is detected after any STATUSREQ reply, whether or not it was type
				// 15.
				this.manager.detectProtocol();
			}
			else if (this.manager.getCommandState() == ObBridgeManager.STATE_GET_STATUS
					|| this.manager.getCommandState() == ObBridgeManager.STATE_SET_PROTOCOL2)
			{
				// GET_STATUS and SET_PROTOCOL2 act only on a type 1 reply.
				if (type == 1)
				{
					this.handleEnableResponse();
				}
			}
			else if (this.manager.getCommandState() == ObBridgeManager.STATE_SEND_FILTER
					|| this.manager.getCommandState() == 10)
			{
				// Command state 10 is handled the same way as SEND_FILTER. Here a type 0 reply is
				// a state reply and is followed by event (7, 0).
				if (type == 0)
				{
					this.handleState();
					this.service.notifyBridgeEvent(7, 0);
				}
				else if (type != 5 && type != 6 && type != 7 && type != 8)
				{
					// Types 5 to 8 are the error replies and lead to event (7, 1). Every other
					// type is analyzed as data.
					String dataString = this.receiveBuffer.substring(0, this.receiveBuffer.lastIndexOf("\r") + 1);
					String result;
					// An empty last message selects the single-word analyzer with activeFlags. A
					// stored last message selects the two-word analyzer with maskedFlags.
					if ("".equals(this.service.getLastMessage()))
					{
						result = Jni.analyzeDataAndAlldata(dataString, this.dataValues, this.activeFlags);
					}
					else
					{
						result = Jni.analyzeDataAndAlldata2(dataString, this.dataValues, this.maskedFlags);
					}
					if (result != null)
					{
						this.analyzeResult = result;
					}
					// Worked example: with protocol 3 and enableFlags 0x8100, slot 24 takes slot
					// 8's value and slot 25 takes slot 15's. getDataValue(25) then equals
					// getDataValue(9). enableFlags is set only by the single-word GET_STATUS path
					// and by SET_PROTOCOL2.
					switch (this.service.getProtocol())
					{
						case (2):
						case (3):
						case (4):
						case (8):
						{
							if ((this.enableFlags & 0x100) == 256)
							{
								this.dataValues[24] = this.dataValues[8];
							}
							if ((this.enableFlags & 0x8000) == 32768)
							{
								this.dataValues[25] = this.dataValues[15];
							}
							break;
						}
					}
					// Protocol 8 falls into both switches, so it can fill all four spare slots, 24
					// to 27.
					switch (this.service.getProtocol())
					{
						case (8):
						case (9):
						{
							if ((this.enableFlags & 0x800) == 2048)
							{
								this.dataValues[26] = this.dataValues[11];
							}
							if ((this.enableFlags & 0x20000) == 131072)
							{
								this.dataValues[27] = this.dataValues[17];
							}
							break;
						}
					}
					CanDataAnalyze.getEvData(dataString, this.analyzeData);
				}
				else
				{
					this.service.notifyBridgeEvent(7, 1);
				}
			}
			else if (this.manager.getCommandState() == 13)
			{
				if (type == 0)
				{
					handleState();
				}
			}
			else if (this.manager.getCommandState() == ObBridgeManager.STATE_WAITING)
			{
				// In WAITING a type 10 reply stores the analyzed version as the last message,
				// which switches later replies to the two-word paths. The status request is sent
				// for any reply type.
				this.manager.cancelAcks();

				if (type == 10)
				{
					this.manager.cancelAcks();
					String protocol = Jni.analyzeVersion(this.receiveBuffer);
					if (protocol != null)
					{
						this.service.setLastMessage(protocol);
					}
				}

				this.manager.sendStatusRequest();
			}
			else if (this.manager.getCommandState() == ObBridgeManager.STATE_CONFIG)
			{
				// CONFIG reports event (5, 0) for a state reply, (5, 1) for error types 5 to 7 and
				// (5, 3) for type 8. Other types are ignored.
				if (type == 0)
				{
					this.service.notifyBridgeEvent(5, 0);
				}
				else if (type == 5 || type == 6 || type == 7)
				{
					this.service.notifyBridgeEvent(5, 1);
				}
				else if (type == 8)
				{
					this.service.notifyBridgeEvent(5, 3);
				}
			}
			else if (this.manager.getCommandState() == ObBridgeManager.STATE_FINISH)
			{
				// In FINISH any message removes the log file and blanks its stored name.
				deleteOfflineFile();
				clearOfflineFileName();
			}
			else if (this.manager.getCommandState() == ObBridgeManager.STATE_IDLIST)
			{
				// Type 11 fills the offline info from values 1 to 4; values[0] is not read. A
				// failure there is only printed: the state still returns to CONFIG and enable is
				// still sent.
				if (type == 11)
				{
					this.manager.cancelAcks();
					try
					{
						final ObBridgeOfflineInfo offlineInfo = this.service.getOfflineInfo();

						final int[] values = new int[5];
						final StringBuffer dataStringBuffer = new StringBuffer();
						Jni.analyzeOfflineDataInfo(this.receiveBuffer, values, dataStringBuffer);

						offlineInfo.firstValue = values[1];
						offlineInfo.secondValue = values[2];
						offlineInfo.thirdValue = values[3];
						offlineInfo.fourthValue = values[4];
						offlineInfo.troubleCodes = dataStringBuffer.toString();
					}
					catch (Exception e4)
					{
						e4.printStackTrace();
					}

					this.manager.setCommandState(ObBridgeManager.STATE_CONFIG);
					this.manager.sendEnable();
				}
				else if (type == 12)
				{
					// A failed list entry ends the list: back to CONFIG with event (5, 0).
					if (!this.readOfflineList())
					{
						// The buffer is emptied, so no further buffered list entries are read in
						// this call.
						this.manager.setCommandState(ObBridgeManager.STATE_CONFIG);
						this.service.notifyBridgeEvent(5, 0);
						this.receiveBuffer = "";
						this.clearOfflineFileName();
					}
				}
				else if (type == 13)
				{
					// readOfflineData returns 0 for a written row, 1 for a failure, and passes 2
					// and -1 through from the analyzer. A -1 has no effect here.
					final int nReadData = this.readOfflineData();
					if (nReadData == 0)
					{
						// Progress is reported on every tenth row, at counts 10, 20, 30 and so on.
						this.recordCount++;
						if (this.recordCount % 10 == 0)
						{
							this.service.notifyProgress(this.recordCount);
						}
					}
					else if (nReadData == -1)
					{

					}
					else if (nReadData == 1)
					{
						// On failure the partly written log is deleted before the finish command
						// is sent.
						this.deleteOfflineFile();
						this.clearOfflineFileName();
						this.manager.sendFinish();
						this.service.notifyBridgeEvent(5, 1);
					}
					else if (nReadData == 2)
					{
						// Code 2 keeps the file. The final count is reported, and the log path is
						// copied to PrefOfflineFileNameForApp before clearOfflineFileName blanks
						// the working name that deleteOfflineFile reads.
						this.service.notifyProgress(this.recordCount);
						final PrefStore prefStore = new PrefStore(this.service.getApplicationContext());
						prefStore.putOfflineFileNameForApp("PrefOfflineFileNameForApp", prefStore
								.getOfflineFileName());
						this.manager.sendAbort();
						this.receiveBuffer = "";
						this.clearOfflineFileName();
					}
				}
				else if (type == 14)
				{
					// Type 14 reports event (5, 2), returns to CONFIG and drops any buffered text.
					this.service.notifyBridgeEvent(5, 2);
					this.manager.setCommandState(ObBridgeManager.STATE_CONFIG);
					this.receiveBuffer = "";
				}
			}
			else
			{
				// In any other command state everything buffered is discarded.
				this.manager.cancelAcks();
				this.receiveBuffer = "";
			}

			// Consumes through the first CR: "A\rB\r" becomes "B\r", and the loop runs again. If a
			// branch emptied the buffer, indexOf returns -1, so substring(0) gives "" and the loop
			// ends.
			this.receiveBuffer = this.receiveBuffer.substring(this.receiveBuffer.indexOf("\r") + 1);
		}
	}

	/**
	 * Delegates to the holder filled by the most recent data reply.
	 */
	public final ObBridgeEvData getAnalyzeData()
	{
		return this.analyzeData.getAnalyzeData();
	}

	public final String getAnalyzeResult()
	{
		return this.analyzeResult;
	}

	/**
	 * GET_STATUS answers with sendRequest, SET_PROTOCOL2 with sendActivate. A reply that is null or
	 * does not parse sends nothing.
	 */
	private void handleEnableResponse()
	{
		// Both branches cancel pending acks first, even when the reply then fails to parse and
		// nothing is sent.
		this.manager.cancelAcks();

		if (this.manager.getCommandState() == ObBridgeManager.STATE_GET_STATUS)
		{
			String str = "";
			// A stored last message means the device gave a version, and so a two-word
			// (16-hex-digit) enable reply is expected.
			if (!"".equals(this.service.getLastMessage()))
			{
				String enableBits = Jni.analyzeEnable2(this.receiveBuffer);
				if (enableBits == null)
					return;
				// The raw 16-digit string is saved under PrefKeyEnable before any check, so it is
				// kept even if the link is dropped below.
				SharedPreferences.Editor edit = new PrefStore(this.service
						.getApplicationContext()).context.getSharedPreferences(
						"PrefObBridge", Context.MODE_PRIVATE).edit();
				edit.putString("PrefKeyEnable", enableBits);
				edit.commit();

				// Word 0 comes from the last 8 hex digits: "0000000100000002" gives enableWords[0]
				// = 2 and enableWords[1] = 1. The analyzer gives exactly 16 hex digits, or null for
				// a shorter or non-hex reply, which returned above.
				for (int i = 0; i < this.enableWords.length; i++)
					this.enableWords[i] = (int) Long
							.parseLong(enableBits.substring(
									8 * (this.enableWords.length - 1 - i),
									8 * (this.enableWords.length - i)), 16);

				// If neither word has a supported bit, the reply is fatal with -405 outside
				// connection state 2. In state 2 it carries on with empty flags.
				if ((this.enableWords[0] & EnableMasks.SUPPORTED_BITS[0]) == 0
						&& (this.enableWords[1] & EnableMasks.SUPPORTED_BITS[1]) == 0
						&& this.service.getConnectionState() != 2)
				{
					reset();
					this.service.notifyError(-405);
					this.manager.disconnect();
					return;
				}

				// For protocol 6, bit 0x8000 is cleared in the stored word itself, so it is also
				// missing from maskedFlags and from the request sent.
				if (this.manager.getProtocol() == 6)
					this.enableWords[0] = this.enableWords[0] & ~0x8000;

				this.service.setMode(this.enableWords[0]);

				String mask2 = this.service.getMask2();
				// getMask2 is read as 16 hex digits: characters 8 to 16 fill word 0 and 0 to 8
				// fill word 1.
				for (int i = 0; i < this.secondaryMask.length; i++)
					this.secondaryMask[i] = (int) Long.parseLong(mask2.substring(
							8 * (this.secondaryMask.length - 1 - i),
							8 * (this.secondaryMask.length - i)), 16);

				for (int i = 0; i < this.secondaryMask.length; i++)
					this.maskedFlags[i] = this.enableWords[i] & this.secondaryMask[i];

				// Word 0 ends up last. Masked words {2, 1} give "00000001" and then "00000002",
				// which is sent as "0000000100000002".
				str = "";
				for (int i = 0; i < this.secondaryMask.length; i++)
					str = String.format("%08X", this.maskedFlags[i]) + str;
			}
			else
			{
				String enableBits = Jni.analyzeEnable(this.receiveBuffer);
				if (enableBits == null)
					return;

				try
				{
					// Parsing as long and then casting lets an 8-digit value with the top bit set,
					// such as "80000000", become a negative int. Integer.parseInt would throw on
					// it instead.
					this.enableFlags = (int) Long.parseLong(enableBits, 16);
				}
				catch (NumberFormatException e2)
				{
					// A reply that is not hex drops the buffer and sends nothing. The empty buffer
					// then ends receive's loop.
					this.receiveBuffer = "";
					return;
				}

				// Only bit 0x800000 on its own, or no bits at all, counts as nothing enabled. For
				// example, 0x800000 outside connection state 2 disconnects with -405.
				if ((this.enableFlags & ~0x800000) == 0
						&& this.service.getConnectionState() != 2)
				{
					reset();
					this.service.notifyError(-405);
					this.manager.disconnect();
					return;
				}

				// For protocol 6, bit 0x8000 is cleared only in the mode passed to the service.
				// activeFlags below is still built from the unmodified enableFlags.
				int i = this.enableFlags;
				if (this.manager.getProtocol() == 6)
					i = i & ~0x8000;

				this.service.setMode(i);
				this.serviceMask = this.service.getMask();
				this.activeFlags = this.enableFlags & this.serviceMask;
				// Gives eight uppercase hex digits, for example 0x1F becomes "0000001F".
				str = String.format("%08X", this.activeFlags);
			}
			this.manager.sendRequest(str);
		}
		else if (this.manager.getCommandState() == ObBridgeManager.STATE_SET_PROTOCOL2)
		{
			String str = "";
			// The parser is chosen by the same last-message test as in GET_STATUS.
			if ("".equals(this.service.getLastMessage()))
				str = Jni.analyzeEnable(this.receiveBuffer);
			else
				str = Jni.analyzeEnable2(this.receiveBuffer);

			if (str == null)
				return;

			try
			{
				// For a 16-digit reply the cast keeps only the low 32 bits: "0000000100000002"
				// gives 0x100000002 and enableFlags 2. Sixteen digits with the top bit set
				// overflow long and take the catch.
				this.enableFlags = (int) Long.parseLong(str, 16);
			}
			catch (NumberFormatException e2)
			{
				this.receiveBuffer = "";
				return;
			}

			// In SET_PROTOCOL2, flags of 0 outside connection state 2 end the connection with -405.
			if (this.enableFlags == 0 && this.service.getConnectionState() != 2)
			{
				this.reset();
				this.service.notifyError(-405);
				this.manager.disconnect();
				return;
			}

			// Only the copy j is remapped, so enableFlags keeps the device's layout for the slot
			// copies in receive.
			int j = this.enableFlags;

			// move channels reported in shared bits to their own bits for these protocols
			switch (this.service.getProtocol())
			{
				case (2):
				case (3):
				case (4):
				case (8):
				{
					// Example for protocol 3: j = 0x8100 first becomes 0x1008000, then 0x3000000.
					// Protocol 8 also goes through the second switch.
					if ((j & 0x100) == 256)
					{
						j = j & ~0x100 | 0x1000000;
					}
					if ((j & 0x8000) == 32768)
					{
						j = j & ~0x8000 | 0x2000000;
					}
					break;
				}
			}

			switch (this.service.getProtocol())
			{
				case (8):
				case (9):
				{
					if ((j & 0x800) == 2048)
					{
						j = j & ~0x800 | 0x4000000;
					}
					if ((j & 0x20000) == 131072)
					{
						j = j & ~0x20000 | 0x8000000;
					}
					break;
				}
			}

			// The remapped mode is set before activation is requested.
			this.service.setMode(j);
			this.manager.sendActivate();
		}
	}

	/**
	 * Acts on a state reply according to the command state. From receive this runs only in
	 * REQUEST, START_SESSION, STOP_SESSION, ACTIVATE, SEND_FILTER, command state 10 and command
	 * state 13.
	 */
	private void handleState()
	{
		this.manager.cancelAcks();
		if (this.manager.getCommandState() == ObBridgeManager.STATE_SET_PROTOCOL)
		{
			this.manager.detectProtocol();
		}
		else if (this.manager.getCommandState() == ObBridgeManager.STATE_START_SESSION)
		{
			// Moves to SEND_FILTER and arms the same timeout as a pending reply.
			this.manager.setCommandState(ObBridgeManager.STATE_SEND_FILTER);
			this.service.setState(2);
			this.startTimer();
		}
		else if (this.manager.getCommandState() == ObBridgeManager.STATE_STOP_SESSION)
		{
			// Resetting before disconnecting deletes the log file and stops the timer first.
			this.reset();
			this.manager.disconnect();
		}
		else if (this.manager.getCommandState() == ObBridgeManager.STATE_REQUEST)
		{
			// REQUEST and ACTIVATE both go on to start the session.
			this.manager.startSession();
		}
		else if (this.manager.getCommandState() == ObBridgeManager.STATE_ACTIVATE)
		{
			this.manager.startSession();
		}
		else if (this.manager.getCommandState() == 13)
		{
			// Command state 13 reports event (5, 0) and returns to SEND_FILTER.
			this.service.notifyBridgeEvent(5, 0);
			this.manager.setCommandState(ObBridgeManager.STATE_SEND_FILTER);
		}
		else
		{
			this.manager.getCommandState();
		}
	}

	/**
	 * Replaces any scheduled timeout, so only the most recent reply or session start is timed.
	 */
	private void startTimer()
	{
		if (this.timer != null)
		{
			this.timer.cancel();
			this.timer = null;
		}
		// A daemon timer thread does not keep the process alive. The delay of 300000 ms is five
		// minutes.
		this.timer = new Timer(true);
		this.timer.schedule(new ReconnectTimeoutTask(this), 300000L);
	}

	/**
	 * An empty stored name means no log file exists. This method does not blank the name;
	 * clearOfflineFileName does that.
	 */
	public final void deleteOfflineFile()
	{
		String offlineFileName = new PrefStore(this.service.getApplicationContext()).getOfflineFileName();
		if ("".equals(offlineFileName))
		{
			return;
		}
		final File file = new File(offlineFileName);
		if (file.exists())
		{
			file.delete();
		}
	}

	/**
	 * Resetting recordCount here makes progress counts start again from 0 with each new log file.
	 */
	public final void clearOfflineFileName()
	{
		this.recordCount = 0;
		new PrefStore(this.service.getApplicationContext()).setOfflineFileName("");
	}

	/**
	 * Appends one list entry to the service's offline list. It returns false when the analyzer
	 * returns a non-zero result or when anything throws, which includes a timestamp that does not
	 * parse.
	 */
	private boolean readOfflineList()
	{
		boolean ret = true;

		this.manager.cancelAcks();
		try
		{
			final ObBridgeOfflineDataList offlineDataList = this.service.getOfflineDataList();
			final int[] values = new int[2];
			final StringBuffer dataStringBuffer = new StringBuffer();

			int readResult = Jni.analyzeOfflineList(this.receiveBuffer, values, dataStringBuffer);
			if (readResult == 0)
			{
				final ObBridgeOfflineData offlineData = new ObBridgeOfflineData();
				offlineData.id = values[0];
				offlineData.count = values[1];
				// The entry text is parsed as a 17-digit timestamp into epoch milliseconds in the
				// default time zone.
				offlineData.time = parseTimestamp(dataStringBuffer.toString());
				// The list is created the first time an entry arrives. Duplicate ids are all
				// added, but readOfflineData uses the first one it finds.
				if (offlineDataList.dataList == null)
				{
					offlineDataList.dataList = new ArrayList<ObBridgeOfflineData>();
				}
				offlineDataList.dataList.add(offlineData);
			}
			else
			{
				ret = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ret = false;
		}

		return ret;
	}

	/**
	 * Gives "label(unit)"; a unitId of 0 means no unit.
	 */
	private String formatLabel(final int labelId, final int unitId)
	{
		final Resources resources = this.service.getResources();
		if (unitId != 0)
		{
			return resources.getString(labelId) + "(" + resources.getString(unitId) + ")";
		}
		return resources.getString(labelId);
	}

	/**
	 * Writes one offline record as a CSV row, first creating the file and its header rows if no
	 * log file is named yet. It returns 0 when the row is written, 1 on any failure, and passes 2
	 * or -1 through from the analyzer.
	 */
	private int readOfflineData()
	{
		FileOutputStream fileOutputStream = null;
		OutputStreamWriter outputStreamWriter = null;
		BufferedWriter bw = null;

		this.manager.cancelAcks();
		// Only the first message, up to the first CR, is parsed here, unlike the data path, which
		// reads up to the last CR.
		String recordString = this.receiveBuffer.substring(0,
				this.receiveBuffer.indexOf("\r") + 1);
		// Index 0 holds the record id and 1 to 48 hold column values, so the array needs 49 slots.
		final int[] value = new int[49];
		final StringBuffer recordHeader = new StringBuffer();
		ObBridgeOfflineData found = null;
		int[] mask = null;
		String offlineFileNameForApp = null;
		try
		{
			int recordId;
			final ObBridgeOfflineDataList offlineDataList = this.service
					.getOfflineDataList();

			int readResult = Jni.analyzeOfflineData(recordString, value, recordHeader);
			if (readResult != 0)
			{
				// Every analyzer result other than 0, 2 and -1 counts as failure 1.
				if (readResult == 2)
				{
					return 2;
				}
				else if (readResult == -1)
				{
					return -1;
				}
				return 1;
			}

			recordId = value[0];

			// If no list entry was ever read, dataList is null. The loop then throws inside the
			// try, and the outer catch returns 1.
			for (ObBridgeOfflineData entry : offlineDataList.dataList)
			{
				if (entry.id == recordId)
				{
					found = entry;
					break;
				}
			}

			// A record whose id is not in the list is refused with 1 and nothing is written.
			if (found == null)
			{
				return 1;
			}

			try
			{
				PrefStore pref = new PrefStore(this.service.getApplicationContext());
				// mask[0] bit i-1 gates column i for columns 1 to 32, and mask[1] bit i-33 gates
				// columns 33 to 48.
				mask = pref.parseOfflineDataMask();
				offlineFileNameForApp = pref.getOfflineFileName();

				// without a current log file a new one is created with its header rows
				if ("".equals(offlineFileNameForApp))
				{
					final long currentTimeMillis = System.currentTimeMillis();
					// The file name is built to minute precision. The file lives in a LogManager
					// directory under external storage, which is created if missing.
					final String fileName = "OBLinkLog"
							+ this.fileNameFormat.format(Long.valueOf(currentTimeMillis)) + ".csv";
					final StringWriter sb = new StringWriter();
					sb.append(Environment.getExternalStorageDirectory().getPath());
					sb.append("/");
					sb.append("LogManager");
					sb.append("/");
					final File offlineFile = new File(sb.toString());
					if (!offlineFile.exists())
					{
						new File(sb.toString()).mkdirs();
					}
					sb.append(fileName);
					File fileTest = new File(sb.toString());
					// A file left from earlier in the same minute is deleted, so the append stream
					// below starts with an empty file.
					if (fileTest.exists())
					{
						fileTest.delete();
					}
					// The path is stored before the header is written. Rows are appended to it,
					// and deleteOfflineFile deletes it.
					pref.setOfflineFileName(sb.toString());

					offlineFileNameForApp = pref.getOfflineFileName();
					fileOutputStream = new FileOutputStream(sb.toString(), true);
					// Both the header and the rows use Shift_JIS.
					outputStreamWriter = new OutputStreamWriter(fileOutputStream, "Shift_JIS");
					bw = new BufferedWriter(outputStreamWriter);


					final Resources resources = this.service.getResources();
					final ObBridgeOfflineInfo offlineInfo = this.service.getOfflineInfo();
					// The trouble-code section is written only when the offline info holds codes.
					// Each code row starts with "-" in place of an ID.
					if (!"".equals(offlineInfo.troubleCodes))
					{
						bw.append("ID");
						bw.append(",");
						bw.append(resources.getString(R.string.DATE));
						bw.append(",");
						bw.append(this.formatLabel(R.string.TROUBLE_CODE, 0));
						bw.append("\n");

						String[] tcString = offlineInfo.troubleCodes.split(",");
						for (String troubleCode : tcString)
						{
							// The first letter found, searched in the order P, C, B, U, decides
							// the split. Only an entry whose letter is at index 17 is written, as
							// "-,<first 17 characters>,<rest>". Any other entry is skipped.
							int codeIndex = troubleCode.indexOf("P");
							if (codeIndex == -1)
							{
								codeIndex = troubleCode.indexOf("C");
							}
							if (codeIndex == -1)
							{
								codeIndex = troubleCode.indexOf("B");
							}
							if (codeIndex == -1)
							{
								codeIndex = troubleCode.indexOf("U");
							}
							if (codeIndex != -1)
							{
								if (codeIndex == 17)
								{
									bw.append("-");
									bw.append(",");
									bw.append(troubleCode.substring(0, codeIndex));
									bw.append(",");
									bw.append(troubleCode.substring(codeIndex));
									bw.append("\n");
								}
							}
						}
					}

					// The data header has ID, date and 45 labels, matching the 45 value columns
					// written per row. The header line gets no newline, because each row starts
					// with one.
					bw.append("ID");
					bw.append(",");
					bw.append(resources.getString(R.string.DATE));
					bw.append(",");
					bw.append(this.formatLabel(R.string.SPEED_E,
							R.string.SPEED_UNIT_SI));
					bw.append(",");
					bw.append(this.formatLabel(R.string.REVOLUTION_E,
							R.string.REV_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.WATER_TEMP_E,
							R.string.WATER_UNIT_SI));
					bw.append(",");
					bw.append(this.formatLabel(R.string.IGNITION_E,
							R.string.IGN_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.AF_CORRECT1_E,
							R.string.CORRECT_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.AF_LEARN1_E,
							R.string.LEARN_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.AIR_INTAKE_E,
							R.string.AIR_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.IN_TEMP_E,
							R.string.IN_TEMP_UNIT_SI));
					bw.append(",");
					bw.append(this.formatLabel(R.string.THROTTLE1_E,
							R.string.THROTTLE_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.IN_MANI_E,
							R.string.IN_MANI_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.O2_VOLT1_E,
							R.string.O2_VOLT_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.AIRFLOW1_E,
							R.string.AIRFLOW_UNIT));
					bw.append(",");

					bw.append(this.formatLabel(R.string.INJECTOR_E,
							R.string.INJECTOR_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.AF_CORRECT2_E,
							R.string.CORRECT_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.AF_LEARN2_E,
							R.string.LEARN_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.THROTTLE2_E,
							R.string.THROTTLE_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.O2_VOLT2_E,
							R.string.O2_VOLT_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.AIRFLOW2_E,
							R.string.AIRFLOW_UNIT));
					bw.append(",");

					bw.append(this.formatLabel(R.string.ACCEL1_E,
							R.string.ACCEL_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.ACCEL_VOLT1_E,
							R.string.ACCEL_VOLT_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.EG_OIL_TEMP_E,
							R.string.EG_OIL_TEMP_UNIT_SI));
					bw.append(",");
					bw.append(this.formatLabel(R.string.TM_OIL_TEMP_E,
							R.string.TM_OIL_TEMP_UNIT_SI));
					bw.append(",");
					bw.append(this.formatLabel(R.string.GEAR_POS_E,
							R.string.GEAR_POS_E));
					bw.append(",");
					bw.append(this.formatLabel(R.string.THROTTLE_VOLT1_E,
							R.string.THROTTLE_VOLT_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.THROTTLE_VOLT2_E,
							R.string.THROTTLE_VOLT_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.AIRFLOW_FREQ1_E,
							R.string.AIR_HZ_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.AIRFLOW_FREQ2_E,
							R.string.AIR_HZ_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.STEERING_ANGLE_E,
							R.string.STEERING_ANGLE_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.BRAKE_E,
							R.string.BRAKE_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.ACCEL2_E,
							R.string.ACCEL_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.ACCEL_VOLT2_E,
							R.string.ACCEL_VOLT_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.MILEAGE_E,
							R.string.DISTANCE_UNIT_SI));
					bw.append(",");
					bw.append(this.formatLabel(R.string.BATTERY_VOLT_E,
							R.string.BATTERY_VOLT_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.OUTSIDE_AIR_TEMP_E,
							R.string.OUTSIDE_AIR_TEMP_UNIT_SI));
					bw.append(",");
					bw.append(this.formatLabel(R.string.RIGHT_AND_LEFT_GRAVITY_E,
							R.string.GRAVITY_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.BACK_AND_FORTH_GRAVITY_E,
							R.string.GRAVITY_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.YAWRATE_E,
							R.string.YAWRATE_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.ENGINE_LOAD_E,
							R.string.ENGINE_LOAD_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.FUEL_PRESSURE_E,
							R.string.FUEL_PRESSURE_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.CATALYST_TEMP_E,
							R.string.CATALYST_TEMP_UNIT_SI));
					bw.append(",");
					bw.append(this.formatLabel(R.string.EXHAUST_TEMP_E,
							R.string.EXHAUST_TEMP_UNIT_SI));
					bw.append(",");
					bw.append(this.formatLabel(R.string.TARGET_AIRFUEL_E,
							R.string.TARGET_AIRFUEL_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.ACTUAL_AIRFUEL_E,
							R.string.ACTUAL_AIRFUEL_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.KNOCK_LEARN_CORRECT_E,
							R.string.KNOCK_LEARN_CORRECT_UNIT));
					bw.append(",");
					bw.append(this.formatLabel(R.string.KNOCK_CONTROL_E,
							R.string.KNOCK_CONTROL_UNIT));
					// The writer is closed in finally, before the row code reopens the file for
					// appending.
					bw.flush();
				}
			}
			catch (Exception e)
			{
				// A header failure returns 1, so receive deletes the file.
				e.printStackTrace();
				return 1;
			}
			finally
			{
				try
				{
					if (bw != null) bw.flush();
				}
				catch (Exception e)
				{
				}
				try
				{
					if (bw != null) bw.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (final Exception e2)
		{
			e2.printStackTrace();
			return 1;
		}

		// The file is reopened in append mode, whether it was just created or already existed.
		bw = null;
		try
		{
			fileOutputStream = new FileOutputStream(offlineFileNameForApp, true);
			outputStreamWriter = new OutputStreamWriter(fileOutputStream, "Shift_JIS");
			bw = new BufferedWriter(outputStreamWriter);

			bw.append("\n");

			bw.append(Integer.toString(found.id));
			bw.append(",");
			// A date that does not parse throws ParseException, which the catch below turns into
			// 1.
			bw.append(this.timestampFormat.format(Long.valueOf(parseTimestamp(recordHeader.toString()))));
			bw.append(",");
			// Value indexes are one above dataValues' because value[0] is the id. With mask bit
			// 0x100 under protocols 2, 3, 4 or 8, column 25 receives column 9's value. Column 9 is
			// then zeroed, so it writes "0".
			switch (this.service.getProtocol())
			{
				case (2):
				case (3):
				case (4):
				case (8):
				{
					if ((mask[0] & 0x100) != 0)
					{
						value[25] = value[9];
						value[9] = 0;
					}
					if ((mask[0] & 0x8000) != 0)
					{
						value[26] = value[16];
						value[16] = 0;
					}
					break;
				}
			}
			switch (this.service.getProtocol())
			{
				case (8):
				case (9):
				{
					if ((mask[0] & 0x800) != 0)
					{
						value[27] = value[12];
						value[12] = 0;
					}
					if ((mask[0] & 0x20000) != 0)
					{
						value[28] = value[18];
						value[18] = 0;
					}
					break;
				}
			}

			// Every column that is not enabled writes "0". Enabled values are fixed-point, scaled
			// by 10, 100, 1000 or 10000 as each case shows: for example, value[5] = 123 is written
			// as "12.3".
			for (int i = 1; i < 49; i++)
			{
				switch (i)
				{
					case (1):
					{
						if ((mask[0] & 1) != 0)
						{
							bw.append(Integer.toString(value[1]));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (2):
					{
						if ((mask[0] & 2) != 0)
						{
							bw.append(Integer.toString(value[2]));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (3):
					{
						if ((mask[0] & 4) != 0)
						{
							bw.append(Integer.toString(value[3]));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (4):
					{
						if ((mask[0] & 8) != 0)
						{
							bw.append(Integer.toString(value[4]));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (5):
					{
						if ((mask[0] & 16) != 0)
						{
							bw.append(Float.toString(value[5] / 10.0f));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (6):
					{
						if ((mask[0] & 32) != 0)
						{
							bw.append(Float.toString(value[6] / 10.0f));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (7):
					{
						if ((mask[0] & 64) != 0)
						{
							bw.append(Float.toString(value[7] / 1000.0f));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (8):
					{
						if ((mask[0] & 128) != 0)
						{
							// Unscaled columns that go through Float.toString, such as this one
							// and columns 37 and 41 to 44, gain a decimal: 5 is written as "5.0".
							bw.append(Float.toString(value[8]));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (9):
					{
						if ((mask[0] & 256) != 0)
						{
							bw.append(Integer.toString(value[9]));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (10):
					{
						if ((mask[0] & 512) != 0)
						{
							bw.append(Float.toString(value[10] / 100.0f));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (11):
					{
						if ((mask[0] & 1024) != 0)
						{
							// Column 11 is scaled according to protocol: 12345 is written as
							// "1.2345" under protocol 2 and as "12.345" otherwise.
							if (this.service.getProtocol() == 2)
							{
								bw.append(Float.toString(value[11] / 10000.0f));
							}
							else
							{
								bw.append(Float.toString(value[11] / 1000.0f));
							}
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (12):
					{
						if ((mask[0] & 2048) != 0)
						{
							bw.append(Float.toString(value[12] / 1000.0f));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (13):
					{
						if ((mask[0] & 4096) != 0)
						{
							bw.append(Float.toString(value[13] / 1000.0f));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (14):
					{
						if ((mask[0] & 8192) != 0)
						{
							bw.append(Float.toString(value[14] / 10.0f));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (15):
					{
						if ((mask[0] & 16384) != 0)
						{
							bw.append(Float.toString(value[15] / 10.0f));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (16):
					{
						if ((mask[0] & 32768) != 0)
						{
							bw.append(Integer.toString(value[16]));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (17):
					{
						if ((mask[0] & 65536) != 0)
						{
							if (this.service.getProtocol() == 2)
							{
								bw.append(Float.toString(value[17] / 10000.0f));
							}
							else
							{
								bw.append(Float.toString(value[17] / 1000.0f));
							}
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (18):
					{
						if ((mask[0] & 131072) != 0)
						{
							bw.append(Float.toString(value[18] / 1000.0f));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (19):
					{
						if ((mask[0] & 262144) != 0)
						{
							bw.append(Integer.toString(value[19]));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (20):
					{
						if ((mask[0] & 524288) != 0)
						{
							bw.append(Float.toString(value[20] / 1000.0f));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (21):
					{
						if ((mask[0] & 1048576) != 0)
						{
							bw.append(Integer.toString(value[21]));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (22):
					{
						if ((mask[0] & 2097152) != 0)
						{
							bw.append(Integer.toString(value[22]));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (23):
					{
						if ((mask[0] & 4194304) != 0)
						{
							bw.append(Integer.toString(value[23]));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (24):
					case (34):
					case (35):
					{
						// these columns are not written, not even their separator
						continue;
					}
					case (25):
					{
						if ((mask[0] & 16777216) != 0)
						{
							bw.append(Float.toString(value[25] / 1000.0f));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (26):
					{
						if ((mask[0] & 33554432) != 0)
						{
							bw.append(Float.toString(value[26] / 1000.0f));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (27):
					{
						if ((mask[0] & 67108864) != 0)
						{
							bw.append(Integer.toString(value[27]));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (28):
					{
						if ((mask[0] & 134217728) != 0)
						{
							bw.append(Integer.toString(value[28]));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (29):
					{
						if ((mask[0] & 268435456) != 0)
						{
							bw.append(Float.toString(value[29] / 10.0f));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (30):
					{
						if ((mask[0] & 536870912) != 0)
						{
							// Worked values: raw 0x8005 writes "5", raw 1 writes "ON" and raw 0
							// writes "OFF".
							int raw = value[30];
							int level = raw & ~0x8000;
							// without bit 15 the value is an on/off state, with it a level
							if ((raw >> 15) == 0)
							{
								bw.append(level == 0 ? "OFF" : "ON");
							}
							else
							{
								bw.append(Integer.toString(level));
							}
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (31):
					{
						if ((mask[0] & 1073741824) != 0)
						{
							bw.append(Integer.toString(value[31]));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (32):
					{
						// 0x80000000 is a negative int literal, but the non-zero test still picks
						// out bit 31 alone.
						if ((mask[0] & 0x80000000) != 0)
						{
							bw.append(Float.toString(value[32] / 1000.0f));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (33):
					{
						if ((mask[1] & 1) != 0)
						{
							bw.append(Float.toString(value[33] / 1000.0f));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (36):
					{
						if ((mask[1] & 8) != 0)
						{
							bw.append(Float.toString(value[36] / 1000.0f));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (37):
					{
						if ((mask[1] & 16) != 0)
						{
							bw.append(Float.toString(value[37]));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (38):
					{
						if ((mask[1] & 32) != 0)
						{
							bw.append(Float.toString(value[38] / 100.0f));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (39):
					{
						if ((mask[1] & 64) != 0)
						{
							bw.append(Float.toString(value[39] / 100.0f));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (40):
					{
						if ((mask[1] & 128) != 0)
						{
							bw.append(Float.toString(value[40] / 100.0f));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (41):
					{
						if ((mask[1] & 256) != 0)
						{
							bw.append(Float.toString(value[41]));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (42):
					{
						if ((mask[1] & 512) != 0)
						{
							bw.append(Float.toString(value[42]));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (43):
					{
						if ((mask[1] & 1024) != 0)
						{
							bw.append(Float.toString(value[43]));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (44):
					{
						if ((mask[1] & 2048) != 0)
						{
							bw.append(Float.toString(value[44]));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (45):
					{
						if ((mask[1] & 4096) != 0)
						{
							bw.append(Float.toString(value[45] / 100.0f));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (46):
					{
						if ((mask[1] & 8192) != 0)
						{
							bw.append(Float.toString(value[46] / 100.0f));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (47):
					{
						if ((mask[1] & 16384) != 0)
						{
							bw.append(Float.toString(value[47] / 10.0f));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
					case (48):
					{
						if ((mask[1] & 32768) != 0)
						{
							bw.append(Float.toString(value[48] / 10.0f));
						}
						else
						{
							bw.append("0");
						}
						break;
					}
				}

				// A comma follows every written column, including the last, so each data row ends
				// with a separator that the header lacks.
				bw.append(",");
			}
			// A row that can't reach the file, as on a full disk, fails here and is not counted.
			bw.flush();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 1;
		}
		finally
		{
			try
			{
				if (bw != null) bw.flush();
			}
			catch (Exception e)
			{
			}
			try
			{
				if (bw != null) bw.close();
			}
			catch (Exception e)
			{
			}
		}

		// The row was flushed without error before reaching this point, so receive counts it.
		return 0;
	}

	/**
	 * Uses a new formatter on each call with the same 17-digit pattern as timestampFormat. Text
	 * that does not match throws ParseException, which every caller catches as Exception.
	 */
	private static long parseTimestamp(final String s) throws ParseException
	{
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").parse(s).getTime();
	}
}
