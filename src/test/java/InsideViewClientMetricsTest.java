/*
 * Feeds saved ping output to the client metrics parser through a cat command, so no network is
 * used. It then checks the loss percentage and the second derived value.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InsideViewClientMetricsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Ping output is read from a file: no ping is run. 20% loss leaves 4 replies: |5*2 - 3| / 3. */
	@Test
	public void lossIsAPercentage() throws Exception
	{
		File f = tmp.newFile("ping.txt");
		FileWriter w = new FileWriter(f);
		w.write("Reply from 127.0.0.1: bytes=32 time=3ms TTL=128\n"
				+ "    Packets: Sent = 5, Received = 4, Lost = 1 (20% loss),\n"
				+ "    Minimum = 1ms, Maximum = 3ms, Average = 2ms\n");
		w.close();
		ArrayList v = new InsideViewClientMetrics("").getValues("cat " + f.getAbsolutePath());
		assertEquals(20.0, ((Double) v.get(0)).doubleValue(), 0);
		// 7/3 has no exact double form, so this comparison allows 1e-9, while the 20.0 loss is
		// checked exactly.
		assertEquals(7.0 / 3, ((Double) v.get(1)).doubleValue(), 1e-9);
	}
}
