/*
 * Checks ParseUtil's cpu, memory and ephemeral-storage parsers on whole, fractional and suffixed
 * values.
 */
package valvadex.agent.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Kubernetes quantities as the statistics count them: cpu in millicores, memory and storage in bytes. */
class ParseUtilTest {
	@Test
	void cpuInMillicores() {
		assertEquals(4000, ParseUtil.parseCpu("4"));
		assertEquals(3900, ParseUtil.parseCpu("3900m"));
		// A fraction of a core: 0.5 x 1000 = 500 millicores.
		assertEquals(500, ParseUtil.parseCpu("0.5"));
	}

	@Test
	void bytesWithBinaryAndDecimalSuffixes() {
		assertEquals(1024, ParseUtil.parseMemory("1Ki"));
		// Ki is 1024 and k is 1000; 16Gi below is 16 << 30 = 17179869184, and a bare number is
		// taken as bytes.
		assertEquals(1000, ParseUtil.parseMemory("1k"));
		assertEquals(16L << 30, ParseUtil.parseMemory("16Gi"));
		assertEquals(100_000_000, ParseUtil.parseMemory("100M"));
		assertEquals(512, ParseUtil.parseMemory("512"));
		assertEquals(95L << 30, ParseUtil.parseEphemeralStorage("95Gi"));
	}
}
