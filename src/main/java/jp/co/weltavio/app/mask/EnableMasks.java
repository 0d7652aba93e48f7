/*
 * Two masks, word 0 then word 1, covering 32 + 16 = 48 channels.
 */
package jp.co.weltavio.app.mask;

/**
 * The channel bits the app can read, low word first: every bit of the 48 but bit 23 of word 0 and
 * bits 1 and 2 of word 1, the slots the offline log leaves out.
 */
public final class EnableMasks
{
	/**
	 * ~0x800000 is 0xFF7FFFFF; 0xFFF9 is binary 1111111111111001, and bits 16 to 31 of word 1 stay
	 * clear.
	 */
	public static final int[] SUPPORTED_BITS = { ~0x800000, 0xFFF9 };

	private EnableMasks()
	{
	}
}
