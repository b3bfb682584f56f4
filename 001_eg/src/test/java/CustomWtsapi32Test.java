import static org.junit.Assert.assertEquals;

import com.sun.jna.Memory;

import org.junit.Test;

public class CustomWtsapi32Test
{
	/** WTSINFOEX reads its union as level 1, so ConnectTime is filled (ClientUserDetails reads it). */
	@Test
	public void infoExReadsLevel1()
	{
		// The structures take the library's options, so they need wtsapi32 or its stand-in.
		try
		{
			org.junit.Assume.assumeNotNull(CustomWtsapi32.INSTANCE);
		}
		catch (LinkageError e)
		{
			org.junit.Assume.assumeNoException(e);
		}
		CustomWtsapi32.WTSINFOEX_LEVEL1_W level1 = new CustomWtsapi32.WTSINFOEX_LEVEL1_W();
		level1.write();
		level1.ConnectTime.getPointer().setLong(0, 132000000000000000L);
		Memory m = new Memory(8 + level1.size());
		m.clear();
		m.setInt(0, 1);
		m.write(8, level1.getPointer().getByteArray(0, level1.size()), 0, level1.size());
		CustomWtsapi32.WTSINFOEX info = new CustomWtsapi32.WTSINFOEX(m);
		assertEquals(132000000000000000L, info.Data.WTSInfoExLevel1.ConnectTime.getValue());
	}
}
