package components.base.license;

import java.util.ArrayList;

/**
 * The licence keys of an agent with their validity.
 */
public class LicenseKeyList extends ArrayList<LicenseKeyList.LicenseKey> {

	private static final long serialVersionUID = 1L;

	public static class LicenseKey {
		public String key;
		public boolean valid;

		public LicenseKey() {
		}

		public LicenseKey(String key, boolean valid) {
			this.key = key;
			this.valid = valid;
		}
	}

	public synchronized void setAllInvalid() {
		for (LicenseKey k : this)
			k.valid = false;
	}

	public synchronized void setAllValid() {
		for (LicenseKey k : this)
			k.valid = true;
	}
}
