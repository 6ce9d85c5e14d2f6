package components.common.contacts;

/**
 * Base of all contacts (customer, client, location, recipients): name, address and communication data.
 */
public class Contact {
	public String contactId;
	public String contactNo;
	public int contactType;
	public String company = "";
	public String name1 = "";
	public String name2 = "";
	public String street = "";
	public String postalCode = "";
	public String city = "";
	public String country = "";
	public String phone = "";
	public String mail = "";

	private static String join(String sep, String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String p : parts) {
			if (p == null || p.trim().isEmpty())
				continue;
			if (sb.length() > 0)
				sb.append(sep);
			sb.append(p.trim());
		}
		return sb.toString();
	}

	/** The person's name, or the company when there is no name. */
	public String fqName() {
		String name = join(" ", name1, name2);
		return name.isEmpty() ? join(" ", company) : name;
	}

	/** Name with company. */
	public String fqName2() {
		String name = join(" ", name1, name2);
		return name.isEmpty() ? join(" ", company) : join(", ", name, company);
	}

	/** Name with company and communication data. */
	public String fqName3() {
		return join(", ", fqName2(), phone, mail);
	}

	public String getAddressPart1() {
		return join(", ", fqName2(), street);
	}

	public String getAddressPart2() {
		return join(" ", postalCode, city, country);
	}
}
