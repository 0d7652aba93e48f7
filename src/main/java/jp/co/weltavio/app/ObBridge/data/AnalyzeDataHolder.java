/*
 * Holds one shared reference to the last CAN event parsed. Both accessors lock the holder, so a
 * reader on another thread sees the latest one set, or null before any.
 */
package jp.co.weltavio.app.ObBridge.data;

/**
 * Keeps the latest event data read from the bridge's CAN data replies.
 */
public final class AnalyzeDataHolder
{
	private ObBridgeEvData analyzeData = null;

	public final synchronized ObBridgeEvData getAnalyzeData()
	{
		return this.analyzeData;
	}

	public final synchronized void setAnalyzeData(ObBridgeEvData data)
	{
		this.analyzeData = data;
	}
}
