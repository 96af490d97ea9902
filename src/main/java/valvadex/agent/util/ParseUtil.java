package valvadex.agent.util;

import io.kubernetes.client.custom.Quantity;

import java.math.BigDecimal;

/**
 * Turns Kubernetes quantity texts ("3900m", "0.5", "16Gi", "100M") into plain numbers.
 */
public class ParseUtil {

	/**
	 * Cores to millicores: "4" is 4000, "3900m" is 3900, "0.5" is 500.
	 */
	public static long parseCpu(String cpu) {
		// Fractions below a millicore are cut, not rounded: "0.0005" gives 0.
		return number(cpu).movePointRight(3).longValue();
	}

	/**
	 * Bytes; binary suffixes Ki Mi Gi Ti, decimal k M G T, a plain number is bytes.
	 */
	public static long parseMemory(String memory) {
		// A fractional byte count is cut: "0.5" gives 0.
		return number(memory).longValue();
	}

	public static long parseEphemeralStorage(String storage) {
		return number(storage).longValue();
	}

	private static BigDecimal number(String quantity) {
		return Quantity.fromString(quantity).getNumber();
	}
}
