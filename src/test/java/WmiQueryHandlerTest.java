/*
 * Checks how WmiQueryHandler turns single WMI result cells into strings, ints and booleans. row
 * builds a one-row WbemcliUtil result by calling its non-public add method through reflection. It
 * adds one value per constant of the five-constant enum P, so each cell can hold a chosen Java
 * type or null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import com.sun.jna.platform.win32.COM.WbemcliUtil;

import org.junit.Test;

public class WmiQueryHandlerTest
{
	enum P { A, B, C, D, E }

	/** A result of one row as WbemcliUtil fills it. */
	private static WbemcliUtil.WmiResult<P> row(Object a, Object b, Object c, Object d, Object e) throws Exception
	{
		WbemcliUtil.WmiResult<P> r = WbemcliUtil.INSTANCE.new WmiResult<P>(P.class);
		// add is found by its (int, int, Enum, Object) signature, and setAccessible is needed
		// because it is not public.
		Method add = r.getClass().getDeclaredMethod("add", int.class, int.class, Enum.class, Object.class);
		add.setAccessible(true);
		Object[] v = { a, b, c, d, e };
		for (P p : P.values())
			add.invoke(r, 0, 0, p, v[p.ordinal()]);
		return r;
	}

	@Test
	public void conversions() throws Exception
	{
		WbemcliUtil.WmiResult<P> r = row(null, Integer.valueOf(7), Short.valueOf((short) 3), "12345", Boolean.TRUE);
		// A null cell reads as an empty string, 0 or false; the numeric string "12345" is parsed
		// to 12345, and TRUE reads as 1.
		assertEquals("", WmiQueryHandler.getString(r, P.A, 0));
		assertEquals("7", WmiQueryHandler.getString(r, P.B, 0));
		assertEquals(0, WmiQueryHandler.getInt(r, P.A, 0));
		assertEquals(7, WmiQueryHandler.getInt(r, P.B, 0));
		assertEquals(3, WmiQueryHandler.getInt(r, P.C, 0));
		assertEquals(12345, WmiQueryHandler.getInt(r, P.D, 0));
		assertEquals(1, WmiQueryHandler.getInt(r, P.E, 0));
		assertTrue(WmiQueryHandler.getBoolean(r, P.E, 0));
		assertFalse(WmiQueryHandler.getBoolean(r, P.A, 0));
	}

}
