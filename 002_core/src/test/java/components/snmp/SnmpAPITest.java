package components.snmp;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

/** Get and walk against the stand-in printer 1 (stubs/printer1.conf on 127.0.0.2, started by .ci/run). */
class SnmpAPITest {

	static final String PRINTER = "127.0.0.2";
	final SnmpAPI api = new SnmpAPI();

	static SnmpConfiguration config(SnmpVersionEnum version) {
		SnmpConfiguration c = new SnmpConfiguration();
		c.setVersion(version.getValue());
		c.setTimeout(1000);
		return c;
	}

	@Test
	void getAndWalkOverV1AndV2c() throws Exception {
		for (SnmpVersionEnum v : new SnmpVersionEnum[] { SnmpVersionEnum.V1, SnmpVersionEnum.V2c }) {
			SnmpRequest request = new SnmpRequest(PRINTER, config(v), false);
			try {
				assertEquals("JPBCS12345", api.snmpGet(request, ".1.3.6.1.2.1.43.5.1.1.17.1").getValue(), v.name());
				// an OID the printer does not know is left out, the others are answered
				request.addOID(".1.3.6.1.2.1.1.5.0");
				request.addOID(".1.3.6.1.2.1.43.99.1.0");
				SnmpResult both = api.snmpGet(request);
				assertEquals("NPI1A2B3C", both.getResultList().get(".1.3.6.1.2.1.1.5.0").getValue(), v.name());
				assertEquals(1, both.getResultList().size(), v.name());

				SnmpResult levels = api.snmpWalk(request, ".1.3.6.1.2.1.43.11.1.1.9");
				assertEquals(4, levels.getResultList().size(), v.name());
				assertEquals(2200, levels.getResultList().get(".1.3.6.1.2.1.43.11.1.1.9.1.2").getValueAsInt(), v.name());
			} finally {
				request.closeSession();
			}
		}
	}

	@Test
	void getOverV3WithAuthAndPriv() throws Exception {
		SnmpConfiguration c = config(SnmpVersionEnum.V3);
		c.setUserName("tester");
		c.setAuthPassword("authpass123");
		c.setPrivPassword("privpass123");
		SnmpRequest request = new SnmpRequest(PRINTER, c, false);
		try {
			assertEquals(48213L, api.snmpGet(request, ".1.3.6.1.2.1.43.10.2.1.4.1.1").getValueAsLong());
		} finally {
			request.closeSession();
		}
	}

	@Test
	void silentDeviceEndsInTimeout() throws Exception {
		// the device updater tells a timeout from other errors by the cause
		SnmpConfiguration c = config(SnmpVersionEnum.V2c);
		c.setTimeout(200);
		c.setRetries(0);
		SnmpRequest request = new SnmpRequest("127.0.0.8", c, false);
		try {
			SnmpException e = assertThrows(SnmpException.class, () -> api.snmpGet(request, ".1.3.6.1.2.1.1.5.0"));
			assertInstanceOf(TimeoutException.class, e.getCause());
		} finally {
			request.closeSession();
		}
	}
}
